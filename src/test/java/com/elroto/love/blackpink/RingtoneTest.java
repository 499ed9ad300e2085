/*
 * Drives the screen's feature of setting a track as a system sound. choose stands in for the row
 * context menu: its group picks ringtone, notification or alarm and its item id picks the row.
 * setUp installs FakeMediaProvider as the media store, mounts external storage, launches the
 * screen and records the service's RINGTONE_SET and ERROR local broadcasts. The permission paths
 * go through the write-settings app op and the WRITE_EXTERNAL_STORAGE request, answered by
 * setCanWrite and grantStorage, and assertSoundSet runs the started service and checks the
 * default, its media store row and the copied file.
 */
package com.elroto.love.blackpink;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from the row context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String PREFIX = "com.elroto.love.blackpink.SetRingtoneService.";
    /**
     * Index i holds the type of menu group i + 1, matching choose(i + 1, i) below.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

    /**
     * Every broadcast received during the test, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Host host;
    private Audio514682 activity;

    @Before
    public void setUp() throws Exception {
        // Registering FakeMediaProvider under MediaStore.AUTHORITY gives the media store queries
        // and inserts in these tests a provider to reach.
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(FakeMediaProvider.class).create(info);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = host.<Audio514682>launch(null).get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void eachKindIsCopiedRegisteredAndMadeTheDefault() throws Exception {
        // Granting up front skips the permission request, so each choice goes straight to the
        // service.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] names = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
        for (int i = 0; i < 3; i++) {
            // Group i + 1 on row i: ringtone from row 0, notification from row 1, alarm from row
            // 2.
            choose(i + 1, i);
            File file = assertSoundSet(TYPES[i], columns[i]);
            assertEquals(activity.getString(R.string.system_sound_set, activity.getString(names[i])), ShadowToast.getTextOfLatestToast());
            // Each kind lands in its standard external folder.
            assertEquals(folders[i], file.getParentFile().getName());
            // The copy must match the asset byte for byte; the asset path is relative to the
            // working directory.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", playlist().assetFolder, playlist().getItem(i).uri)),
                    Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void writeSettingsPageThenStoragePermissionThenSetsTheSound() throws Exception {
        // With the app op errored, the screen first asks to open the write-settings page.
        setCanWrite(false);
        choose(3, 1);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        setCanWrite(true);
        // The op is allowed before the page reports back with RESULT_CANCELED, yet the flow goes
        // on, so the screen decides from the op and not from the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        grantStorage(true);
        assertSoundSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void refusingOrCancellingSetsNothing() throws Exception {
        setCanWrite(false);
        choose(1, 0);
        // Neither the negative button nor cancelling the dialog starts the settings page.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        choose(1, 0);
        ShadowDialog.getLatestDialog().cancel();
        host.idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        choose(1, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Returning from the page while the op is still errored ends the flow without asking for
        // storage.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        setCanWrite(true);
        choose(1, 0);
        // Write access present but storage denied: nothing is set.
        grantStorage(false);
        assertNothingSet();
    }

    @Test
    public void liveStreamOrNoExternalStorageShowsToastAndStartsNothing() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // playlist() returns the adapter's object, so changing its item changes what the screen
        // acts on.
        playlist().getItem(0).type = AudioItem.Type.LIVE_STREAM;
        choose(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Row 1 is no live stream, so this toast comes only from the removed storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, 1);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    @Test
    public void remoteTrackIsCopiedFromItsDownloadedFileOrFailsWithError() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        AudioItem item = playlist().getItem(0);
        // A remote uri with no cache map registered, so the service has no downloaded file to
        // copy.
        item.uri = "http://127.0.0.1/music/song.mp3";
        item.type = AudioItem.Type.REMOTE;
        choose(1, 0);
        host.runServices();
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        // The error message names the uri, and the screen shows the same text as a toast.
        assertTrue(broadcasts.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE").contains(item.uri));
        assertEquals(broadcasts.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE"), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // A cache map marking the uri as downloaded to cached.mp3 with three known bytes,
        // registered so the next choice can find it.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(item.uri, "cached.mp3");
        map.setDownloaded(item.uri, true);
        File cached = new File(map.getFilePath(item.uri));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1, 2, 3});
        AudioCacheService.registerMap("audio_cache.dat", map);
        choose(1, 0);
        File file = assertSoundSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        // The media store keeps the name and adds a number to make it unique.
        assertTrue(file.getName().startsWith("song"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    /**
     * Selects the context menu entry of the action's group for the row, as the context menu
     * delivers it.
     */
    private void choose(int action, int position) {
        // RoboMenu.add takes group, item id, order and title, so the group is the action and the
        // item id the row position.
        activity.onContextItemSelected(new RoboMenu(activity).add(action, position, 0, "entry"));
        host.idle();
    }

    /**
     * Presses a button of the latest dialog, then idles so its handler's posted work runs.
     */
    private void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.idle();
    }

    /**
     * Sets OP_WRITE_SETTINGS for this uid and package, with MODE_ERRORED standing for no access.
     */
    private void setCanWrite(boolean allowed) {
        ((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Answers the screen's storage permission request as the user would.
     */
    private void grantStorage(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The screen must have asked for WRITE_EXTERNAL_STORAGE alone.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        if (granted) {
            // Granted before the callback, so a check made inside it sees the permission.
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * Runs the started service and checks the sound of that type: the RINGTONE_SET broadcast, the
     * default pointing at a media store row marked with the column, and the copied file, returned.
     */
    private File assertSoundSet(int type, String column) {
        host.runServices();
        // The last broadcast is checked, since earlier choices in the same test leave theirs in
        // the list.
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        // Reads the file path and the kind's flag column from the row the default points at;
        // try-with-resources closes the cursor.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, column}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The flag column must be 1 on that row.
            assertEquals(1, cursor.getInt(1));
            return new File(cursor.getString(0));
        }
    }

    private void assertNothingSet() {
        host.runServices();
        // No broadcast of either kind, and no default for any of the three types.
        assertTrue(broadcasts.isEmpty());
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        }
    }

    private Playlist playlist() {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }
}
