/*
 * Marks one url's entry as downloaded in a named cache file and writes the file, working off the
 * main thread while in the foreground. It prefers the map already registered in AudioCacheService,
 * so the in-memory copy other components see gets the change too. Otherwise it reads the file, or
 * starts an empty map when there is no file, and registers the result. The outcome goes out as
 * SAVED or ERROR with all of the request's extras copied back.
 */
package com.elroto.love.blackpink;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a url downloaded in a cache file other than the one AudioCacheService is using (action
 * SET_DOWNLOADED): the url EXTRA_KEY, its file EXTRA_PATH, the cache file AUDIO_CACHE_FILENAME.
 * It takes the map registered for that file, or reads it, writes it back and tells the service
 * with a SAVED or ERROR broadcast that carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elroto.love.blackpink.extra.AUDIO_CACHE_FILENAME";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once rather than
        // when the worker gets to the intent.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the first download for a cache file starts a
                    // new map.
                    map = new AudioCacheMap(null);
                }
                // Registering the map lets later updates and savers for this file find it instead
                // of reading the file again.
                AudioCacheService.registerMap(filename, map);
            }
            // The map keeps only the file's name; its folder is the cache directory.
            map.setFileName(key, new File(intent.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The map is written after all three changes, so the file holds the name, the flag and
            // the status together.
            map.write(this, filename);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.elroto.love.blackpink.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get the key, the path and the
        // cache file name back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
