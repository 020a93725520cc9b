package com.miritix.bobmarley;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: the downloads issue gives it its behaviour.)
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
