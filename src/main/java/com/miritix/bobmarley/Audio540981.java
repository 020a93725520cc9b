package com.miritix.bobmarley;

/**
 * The Collection screen. (Skeleton: the Audio540981 issue gives it its behaviour.)
 */
public class Audio540981 extends AndromoActivity {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    void showStreamStats(AudioItem item, ListenerStats stats) {
    }

    void resetCurrentTrackInfo() {
    }

    void mergeInAVinfo() {
    }

    void unregisterTrackInfoListener() {
    }
}
