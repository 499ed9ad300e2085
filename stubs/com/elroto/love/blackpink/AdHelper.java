/*
 * Stand-in for the ad network, which is not rebuilt here: it loads no ad and hides the ad area, so
 * the screen shows no empty space where an ad would go.
 */
package com.elroto.love.blackpink;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
