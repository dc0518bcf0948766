/*
 * Passes a loaded result, together with its item, back to the activity's processLoadResult. On
 * error it keeps the message in lastPageHtml only for codes -3 and -1, and ignores every other
 * code.
 */
package com.music.SalmanKhanSongs;

final class TrackDownloadCallback implements TrackDownloader.DownloadCallback {

	private final Audio538463 activity;
	private final AudioItem item;

	TrackDownloadCallback(Audio538463 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onLoaded(LoadResult result) {
		activity.processLoadResult(item, result);
	}

	@Override
	public void onError(String message, int errorCode) {
        if ((errorCode == -3)
				|| (errorCode == -1)) // Remember for later
        	activity.lastPageHtml = message;
	}
}
