/*
 * Robolectric tests of the Audio514682 screen, started through Host. The first test checks what a
 * fresh launch shows: the toolbar title, one row per entry in the track-title array, the transport
 * controls, a hidden pause button, a zero total time and the no-track title. The second test grows
 * the playlist beyond the screen, plays the last row and scrolls back to the top. It then checks
 * that the go-to-current-track menu item brings that row back into view without showing a toast.
 */
package com.elroto.love.blackpink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
            // findViewHolderForAdapterPosition returns only rows that are laid out, so this
            // expects every title to fit on screen at launch.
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

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        Host host = new Host();
        Audio514682 activity = host.<Audio514682>launch(null).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        // Forty extra rows make the list longer than the screen, so its last row can be scrolled
        // out of view.
        for (int i = 0; i < 40; i++) {
            // Items are added straight to the playlist's list rather than through setPlaylist, so
            // the adapter is notified by hand on the next line.
            playlist.items.add(new AudioItem("track_01.wav", "Extra " + i, "", AudioItem.Type.ASSET));
        }
        list.getAdapter().notifyDataSetChanged();
        int last = playlist.size() - 1;
        list.scrollToPosition(last);
        // Each scroll is followed by host.idle so the list lays out before any row is looked up.
        host.idle();
        list.findViewHolderForAdapterPosition(last).itemView.performClick();
        // host.runServices runs before isPlaying is read, so the service has acted on the click.
        host.runServices();
        assertTrue(host.service(AudioService.class).isPlaying());
        list.scrollToPosition(0);
        host.idle();
        // With the list back at the top, the last row is no longer laid out, which gives the later
        // not-null check its meaning.
        assertNull(list.findViewHolderForAdapterPosition(last));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.idle();
        assertNotNull(list.findViewHolderForAdapterPosition(last));
        // A null latest toast means the menu action showed no toast at all.
        assertNull(ShadowToast.getLatestToast());
    }
}
