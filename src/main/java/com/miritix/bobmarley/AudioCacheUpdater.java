package com.miritix.bobmarley;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: the downloads issue gives it its behaviour.)
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
