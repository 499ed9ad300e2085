/*
 * Handles one intent at a time on IntentService's worker thread. onHandleIntent reads the item,
 * asset folder and sound type from the extras and calls setSound. It turns success or any
 * exception into exactly one local broadcast, so the caller always hears back. setSound picks the
 * folder and the media-store flag by type, opens the source through open, writes the copy the way
 * the platform version requires, and only then sets the default sound. copy owns closing the
 * output stream, and setSound closes the input.
 */
package com.elroto.love.blackpink;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track a system sound: copies it (an asset of the playlist's folder, or the downloaded
 * file of a remote track) to the public folder for its kind of sound, registers the copy with the
 * media store as that kind and sets it as the default sound of that type. Broadcasts RINGTONE_SET
 * with RINGTONE_TYPE, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name starts with this prefix, so senders and receivers must build
     * their names the same way.
     */
    private static final String PREFIX = "com.elroto.love.blackpink.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            // A missing type means ringtone, and setSound also treats any type other than
            // notification or alarm as a ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (Exception e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String assetFolder, int type) throws IOException {
        String folder = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            folder = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            folder = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // The copy is named after the last path segment of the item's uri; for example,
        // "sounds/track_01.wav" gives "track_01.wav".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Only the flag for the chosen type is set, so the copy is listed as that kind of sound
        // alone.
        values.put(column, true);

        ContentResolver resolver = getContentResolver();
        // The source is opened before anything is written, so a track that is not downloaded fails
        // before the media store gets an entry.
        InputStream in = open(item, assetFolder);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, shared files are made through the media store, which places
                // them by their relative path.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri skips the copy and is reported below as an IOException.
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
                // Creates the public folder if it is absent; if the folder still cannot exist,
                // FileOutputStream throws FileNotFoundException.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                // Before Android 10, the store is given the file's path in DATA and indexes a file
                // that is already written, the reverse order of the branch above.
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
            }
        } finally {
            // The input is closed on every path, while the output is closed inside copy.
            in.close();
        }
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        // This writes system settings, so it can throw a SecurityException, which onHandleIntent
        // turns into an ERROR broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * A remote track is read from its downloaded file in the audio screen's cache.
     */
    private InputStream open(AudioItem item, String assetFolder) throws IOException {
        if (item.isAsset()) {
            // The asset path joins the folder and the item's uri; for example, folder "audio" and
            // uri "track_01.wav" give "audio/track_01.wav".
            return getAssets().open(assetFolder + "/" + item.uri);
        }
        AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
        // A missing cache map is treated the same as a track that has not been downloaded.
        if (map == null || !map.isDownloaded(item.uri)) {
            throw new FileNotFoundException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(map.getFilePath(item.uri));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // The loop stops at the end of the stream, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The output is closed even when a read or write fails.
            out.close();
        }
    }
}
