/*
 * Receives the outcome of a page load for the item's stream status. A loaded page goes to
 * Audio541602.showTrackInfo with the owner and item, and two error kinds keep their response text
 * on the owner.
 */
package com.miritix.bobmarley;

final class Audio541602_StreamStatsListener implements PageLoader.LoadListener {
	final Audio541602 owner;
	final AudioItem item;

	Audio541602_StreamStatsListener(Audio541602 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(HtmlPage html) {
		Audio541602.showTrackInfo(owner, item, html);
	}

	@Override
	public final void onError(String responseText, int errorCode) {
		// Only ERROR_HTTP_STATUS and ERROR_NOT_STATUS_PAGE keep the response text in lastBadHtml.
		// Other errors are ignored.
		if (errorCode == StreamInfoTask.ERROR_HTTP_STATUS
				|| errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			owner.lastBadHtml = responseText;
		}
	}
}
