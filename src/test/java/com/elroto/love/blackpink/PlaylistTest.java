/*
 * Runs the screen's playlist features the way a user does: launch opens the screen through Host
 * with the shipped arrays, and the helpers read the adapter's playlist, its rows, the activated
 * mark, the stored mode preferences and the checked menu items. Every click is followed by idling
 * the main looper so posted work has run before anything is checked. The last test drives Playlist
 * directly with a fixed shuffle order to pin down next, previous and the repeat modes.
 */
package com.elroto.love.blackpink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The screen's playlist jobs, run as a user runs them, and the Playlist rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Host host = new Host();
    private Audio514682 activity;
    private RecyclerView list;

    private void launch() throws Exception {
        activity = host.<Audio514682>launch(null).get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private Playlist shown() {
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    /**
     * findViewHolderForAdapterPosition gives null for rows not laid out, so only rows on screen
     * can be read.
     */
    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Exactly one row, the current one, may be activated, and every row must be laid out.
     */
    private void assertMarked(int current) {
        for (int i = 0; i < shown().size(); i++) {
            assertEquals(i == current, row(i).isActivated());
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    /**
     * Checks the value stored under key in the screen's preference file, then rebuilds the options
     * menu so the item for that mode shows as checked.
     */
    private void assertMode(String key, String mode, int checkedId) {
        assertEquals(mode, activity.getSharedPreferences("com.elroto.love.blackpink.AudioActivity", 0).getString(key, null));
        activity.invalidateOptionsMenu();
        host.idle();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(checkedId).isChecked());
    }

    private String sharedText() {
        // Takes the next started activity off the queue; it must be an ACTION_SEND.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void localPlaylistIsShownCurrentTrackMarkedAndTapped() throws Exception {
        launch();
        // With the shipped arrays there is nothing to expand.
        assertFalse(Playlist.isExpandable(activity));
        assertEquals("track_03.wav", shown().getItem(2).uri);
        assertEquals("The third track of the playlist", ((TextView) row(2).findViewById(R.id.description)).getText().toString());
        // At launch the first track is current.
        assertMarked(0);

        row(2).performClick();
        assertEquals(2, shown().getCurrentIndex());
    }

    @Test
    public void longPressOpensRowMenuAndShareSendsListeningTo() throws Exception {
        launch();
        // A long press on row 1 opens a dialog titled with that row's title.
        row(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Second Song", shadowOf(menu).getTitle().toString());
        ListAdapter items = menu.getListView().getAdapter();
        // Entries are matched by label rather than position, so the share entry is clicked
        // wherever it sits.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(activity.getString(R.string.audio_context_menu_share))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        assertEquals("Listening to Second Song", sharedText());

        // The toolbar share uses the current track, still the first, not the long-pressed row.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to First Song", sharedText());
    }

    @Test
    public void shuffleButtonAndMenuSetAndShowTheMode() throws Exception {
        launch();
        ImageView button = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        List<Integer> order = shown().shuffleOrder;

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // When on, the shuffle indicator gets the same colour filter as the play button.
        assertEquals(((ImageView) activity.findViewById(R.id.play)).getColorFilter(), button.getColorFilter());
        // Turning shuffle on replaces the order with a new list.
        assertNotSame(order, shown().shuffleOrder);
        assertMode("PLAYLIST_MODE", "SHUFFLE", R.id.shuffle_mode_on);

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertMode("PLAYLIST_MODE", "SEQUENTIAL", R.id.shuffle_mode_off);

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertMode("PLAYLIST_MODE", "SHUFFLE", R.id.shuffle_mode_on);
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsTheMode() throws Exception {
        launch();
        ImageView button = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Each click moves to the next step, with its toast, icon resource and menu item;
        // ALL_TRACKS and OFF share an icon, and the third click brings the mode back to OFF.
        Object[][] cycle = {
                {"ONE_TRACK", R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp, R.id.repeat_mode_single},
                {"ALL_TRACKS", R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp, R.id.repeat_mode_all},
                {"OFF", R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp, R.id.repeat_mode_off}};
        for (Object[] step : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString((Integer) step[1]), ShadowToast.getTextOfLatestToast());
            // createdFromResId tells which drawable resource the icon was loaded from.
            assertEquals(step[2], shadowOf(button.getDrawable()).getCreatedFromResId());
            assertMode("REPEAT_MODE", (String) step[0], (Integer) step[3]);
        }
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertMode("REPEAT_MODE", "ONE_TRACK", R.id.repeat_mode_single);
    }

    @Test
    public void prevAndNextWithoutPlayerFollowPlayOrder() throws Exception {
        // bindService to AudioService fails, so next and prev are handled by the screen alone.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        launch();
        click(R.id.indicator_shuffle);
        List<Integer> order = shown().shuffleOrder;
        // Tapping the first track of the shuffle order makes it current.
        row(order.get(0)).performClick();

        click(R.id.next);
        assertEquals(order.get(1).intValue(), shown().getCurrentIndex());
        assertMarked(order.get(1));
        // The first prev returns to order.get(0); the second, at the start of the order, leaves it
        // there.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(order.get(0).intValue(), shown().getCurrentIndex());
        assertMarked(order.get(0));
    }

    @Test
    public void playOrderRepeatModesAndMatches() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = "a";
        expander.setTracks(new String[]{"x", "y", "z"}, null, null, null);
        Playlist playlist = expander.build();
        // matches holds for a playlist built from the same expander state and fails once the path
        // differs.
        assertTrue(playlist.matches(expander.build()));
        expander.path = "b";
        assertFalse(playlist.matches(expander.build()));
        playlist.shuffle();
        // shuffle yields a permutation of 0, 1, 2; only the set is checked since the order is
        // random.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(playlist.shuffleOrder));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Fixing the order 2, 0, 1 makes each move predictable: 2 plays first and 1 last.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        // from, repeat mode, move: what it returns and where it lands
        for (String move : new String[]{"2 OFF next: true 0", "1 OFF next: false 1", "1 ALL_TRACKS ended: true 2",
                "2 ALL_TRACKS prev: true 1", "2 OFF prev: false 2", "2 ONE_TRACK ended: true 2", "2 ONE_TRACK next: true 0"}) {
            // Traced: from 2, next goes to 0; from 1, the last, next with OFF does not move; with
            // ALL_TRACKS a track ending at 1 wraps to 2 and prev from 2 wraps to 1; with ONE_TRACK
            // an ending replays 2, but a manual next still goes on to 0.
            String[] parts = move.split(" ");
            playlist.setCurrentIndex(Integer.parseInt(parts[0]));
            playlist.repeatMode = Playlist.RepeatMode.valueOf(parts[1]);
            boolean moved = parts[2].equals("prev:") ? playlist.previous()
                    : playlist.next(parts[2].equals("next:") ? Playlist.Advance.MANUAL : Playlist.Advance.TRACK_ENDED);
            // The move string is the failure message, so a failing case names itself.
            assertEquals(move, parts[3] + " " + parts[4], moved + " " + playlist.getCurrentIndex());
        }
    }
}
