package com.miritix.bobmarley;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: the downloads issue gives it its behaviour.)
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
