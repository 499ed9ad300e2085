package com.elroto.love.blackpink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio514682Test {

    @Test
    public void launchedScreenShowsTitlePlaylistAndControls() throws Exception {
        Audio514682 activity = new Host().<Audio514682>launch(null).get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio514682_activity_title), toolbar.getTitle().toString());

        String[] titles = activity.getResources().getStringArray(R.array.Audio514682_track_titles);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title);
            assertEquals(titles[i], title.getText().toString());
        }

        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.time_current, R.id.time_total}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
