/*
 * Saves an in-memory cache map to its file on a background worker while running as a foreground
 * service, then reports the outcome as a local broadcast. The map must already be registered with
 * AudioCacheService under the file name, as AudioCacheLoader and AudioCacheUpdater do. Without a
 * registered map nothing is written and the result is ERROR.
 */
package com.elroto.love.blackpink;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under EXTRA_FILENAME to that file in the
 * app's private files and tells the service with a SAVED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once rather than
        // when the worker gets to the intent.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        try {
            // With no registered map the result is ERROR, and any file already on disk stays as it
            // was.
            if (map != null) {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            // reported as ERROR
        }
        // The action ends in SAVED or ERROR, and the filename extra tells the receiver which map
        // it was.
        Intent broadcast = new Intent("com.elroto.love.blackpink.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The foreground notification of the services that write cache files, on the channel
     * AudioCacheService creates.
     */
    static Notification notification(Context context) {
        // AudioCacheUpdater shares this notification but posts it under its own notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }
}
