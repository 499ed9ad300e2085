/*
 * Reads a saved cache map on the IntentService worker thread, hands it to AudioCacheService and
 * reports the outcome as a local broadcast whose action ends in the result. A map is registered
 * only when the read succeeds. The request's filename and merge flag travel back in the broadcast,
 * so the receiver can match the reply to what it asked for.
 */
package com.elroto.love.blackpink;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved under EXTRA_FILENAME in the app's private files, registers it with
 * AudioCacheService under that name and tells the service with a LOADED, FILE_NOT_FOUND or ERROR
 * broadcast. MERGE_AND_DELETE goes back with the result, so the service knows the load was for a
 * merge.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.elroto.love.blackpink.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays LOADED only if the read and registerMap both succeed; a failed read registers
        // nothing.
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            // A missing file gets its own result, separate from read errors and JSON errors.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.elroto.love.blackpink.AudioCacheLoader.broadcast." + result);
        // Receivers must list CATEGORY_DEFAULT in their filter to match, because all of an
        // intent's categories must appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Defaults to false when the request had no such extra.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
