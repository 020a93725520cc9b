/*
 * Error path of the Audio540958 track-info lookup, written as a Runnable so it can be posted to a
 * handler. It fills no fields and opens no info dialog.
 */
package com.miritix.bobmarley;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that the track info is unavailable.
 */
final class Audio540958_ShowTrackInfoError implements Runnable
{
    final Audio540958 activity;

    Audio540958_ShowTrackInfoError(Audio540958 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio540958.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
