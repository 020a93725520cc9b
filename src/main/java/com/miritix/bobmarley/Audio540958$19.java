package com.miritix.bobmarley;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that the track info is unavailable.
 */
final class Audio540958$19 implements Runnable
{
    final Audio540958 activity;

    Audio540958$19(Audio540958 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
