/*
 * Ends a failed track-info request by closing dialog 3 and showing the unable_to_get_track_info
 * message as a long toast.
 */
package com.miritix.bobmarley;

import android.widget.Toast;

final class Audio541602_ShowTrackInfoError implements Runnable {
	final Audio541602 owner;

	Audio541602_ShowTrackInfoError(Audio541602 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast. No track info dialog is
		// opened.
		owner.removeDialog(3);
		// The owner serves as the toast's Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
