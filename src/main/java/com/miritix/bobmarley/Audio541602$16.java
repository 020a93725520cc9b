package com.miritix.bobmarley;

final class Audio541602$16 implements PageLoader.LoadListener {
	final Audio541602 owner;
	final AudioItem item;

	Audio541602$16(Audio541602 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(HtmlPage html) {
		Audio541602.showTrackInfo(owner, item, html);
	}

	@Override
	public final void onError(String responseText, int errorCode) {
		// Only error codes -3 and -1 keep the response text in lastBadHtml. Other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = responseText;
		}
	}
}
