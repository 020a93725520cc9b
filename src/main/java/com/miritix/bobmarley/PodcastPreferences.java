/*
 * Reports which player the audio screens use; it always answers STREAM and reads no stored
 * setting.
 */
package com.miritix.bobmarley;

import android.content.Context;

/**
 * The player settings of the audio screens. They play every track through AudioService.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
