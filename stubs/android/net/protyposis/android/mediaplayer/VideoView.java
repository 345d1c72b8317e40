/*
 * Stand-in for MediaPlayer-Extended's VideoView: a plain View that keeps its source and whether it
 * plays. It decodes and draws nothing.
 */
package net.protyposis.android.mediaplayer;

import android.content.Context;
import android.view.View;

public class VideoView extends View {
    private MediaSource source;
    private boolean playing;

    public VideoView(Context context) {
        super(context);
    }

    public void setVideoSource(MediaSource source) {
        this.source = source;
        playing = false;
    }

    public void start() {
        playing = source != null;
    }

    public boolean isPlaying() {
        return playing;
    }
}
