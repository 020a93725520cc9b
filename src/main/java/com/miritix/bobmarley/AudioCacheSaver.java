package com.miritix.bobmarley;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: the downloads issue gives it its behaviour.)
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
