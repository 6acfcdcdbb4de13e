/*
 * Abstract view that attaches an Android Visualizer to an audio session and invalidates itself on
 * each captured waveform. Subclasses set themselves up in init() and draw from the shared bytes
 * and paint. setPlayer starts capture, and release stops it and clears the waveform.
 */
package com.telmero.iransound;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseVisualizer extends View {

    protected Paint paint;
    protected int color = Color.BLUE;
    protected Visualizer visualizer;
    public byte[] bytes;

    public BaseVisualizer(Context context) {
        super(context);

        // init(attrs) creates the paint before the subclass init() runs, so subclasses can
        // configure it there.
        init(null);
        init();
    }

    public BaseVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
        init();
    }

    public BaseVisualizer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
        init();
    }

    private void init(AttributeSet attrs) {
        paint = new Paint();
    }

    protected abstract void init();

    public void setColor(int color) {
        this.color = color;
        paint.setColor(this.color);
    }

    @Deprecated
    public void setPlayer(MediaPlayer player) {
        setPlayer(player.getAudioSessionId());
    }

    public void setPlayer(int audioSessionId) {
        // A Visualizer from an earlier call is released before the new one takes its place.
        if (visualizer != null)
            visualizer.release();
        visualizer = new Visualizer(audioSessionId);

        // Capture settings may only change while the visualizer is disabled, so it is switched off
        // here and enabled again at the end.
        visualizer.setEnabled(false);
        // Index 1 of the range is the largest capture size allowed.
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

        // Requests waveform data only, without FFT, at half the maximum rate. Each capture
        // replaces bytes and schedules a redraw.
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                              int samplingRate) {
                BaseVisualizer.this.bytes = bytes;
                BaseVisualizer.this.invalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);

        visualizer.setEnabled(true);
    }

    public void release() {
        if (visualizer != null)
            visualizer.release();
        // Clearing the bytes and invalidating makes the next draw run with no waveform.
        bytes = null;
        invalidate();
    }

    public Visualizer getVisualizer() {
        return visualizer;
    }
}
