package com.music.SalmanKhanSongs;

final class Audio538565$16 implements MetadataTask.ResolveListener {
    final Audio538565 this$0;
    
    Audio538565$16(Audio538565 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResolved(StreamMetadata metadata) {
        // Passes the metadata back to the outer instance, together with the item this listener was
        // created for.
        this$0.showTrackInfo(val$audioItem, metadata);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Keep the page for the response codes -3 and -1.
        if (responseCode == -3 || responseCode == -1) {
            // Stored on the outer instance; any other code leaves lastBadHtml as it was.
            this$0.lastBadHtml = html;
        }
    }

    final AudioItem val$audioItem;
}
