/*
 * Sets up each screen in a fixed order. onCreate has the subclass set its layout, then installs
 * the toolbar as the action bar; onPostCreate runs after the subclass's own onCreate and hands the
 * toolbar theme's primary color to the status bar and to the subclass hook. Up navigation depends
 * on getParentClassNamesArray, whose names ActivityHelper resolves to classes in the app's
 * package, and the arrow shows only when the subclass also overrides isParentReachable. Pressing
 * the arrow opens the parent with CLEAR_TOP and finishes this screen.
 */
package com.elroto.love.blackpink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar with its title and an Up arrow
 * when a parent screen is reachable, and reports the toolbar's colors to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screen of an activity among the class names it lists.
     */
    public static class ActivityHelper {
        /**
         * @return true when the activity lists a screen of this app other than itself as its
         *         parent, so the Up arrow leads somewhere
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                // Names are tried in order, and the first one that loads as an Activity other than
                // this screen's own class wins; for example, "MainActivity" becomes
                // com.elroto.love.blackpink.MainActivity.
                for (String name : names) {
                    try {
                        // The context's package name serves as the Java package, so a class is
                        // found only when the two are the same.
                        Class<?> parent = Class.forName(activity.getPackageName() + "." + name);
                        if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                            return parent;
                        }
                    } catch (ClassNotFoundException e) {
                        // not a screen of this app
                    }
                }
            }
            return null;
        }
    }

    protected boolean isParentReachable() {
        // Off by default, so no Up arrow shows unless a subclass returns true, even when
        // getParentClassNamesArray lists a parent.
        return false;
    }

    /**
     * @return class names, relative to the package, of the screens that can be this one's parent
     */
    public String[] getParentClassNamesArray() {
        // With the empty default, findParent finds no parent and the Up press goes to the default
        // handling.
        return new String[0];
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * @return true to color the status bar with the toolbar's color
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets this screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen is created, with the toolbar's background color and its text color.
     */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
    }

    /**
     * Called when an ad that was held back may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, since the toolbar lives in the subclass's layout; a
        // layout without R.id.toolbar gets no action bar from this method.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the subclass's onCreate, so the views it inflates there can take the colors.
        if (isToolbarEnabled()) {
            int swatchColor = ThemeHelper.getPrimaryColor(this, ThemeHelper.getThemeResId(this, R.attr.toolbar_theme));
            // setStatusBarColor exists only from API 21, so older devices keep their status bar
            // color.
            if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(swatchColor);
            }
            // ThemeHelper picks the text color for the swatch, so the subclass gets a matching
            // pair.
            onToolbarSwatchReady(swatchColor, ThemeHelper.getTextColorFor(swatchColor));
        }
    }

    protected void setToolbarTitle(int titleResId) {
        // Sets both the activity's title and the action bar's; the action bar exists only when
        // onCreate installed the toolbar.
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean extra) {
        // By default returns what the platform's onCreateOptionsMenu returns for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ActivityHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP clears the screens above an existing parent on the back stack rather
                // than stacking a second copy over them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // This screen is finished in either case, so it never stays behind the parent it
                // opened.
                finish();
                return true;
            }
        }
        // When no parent is listed, or for any other item, the platform handles the press.
        return super.onOptionsItemSelected(item);
    }
}
