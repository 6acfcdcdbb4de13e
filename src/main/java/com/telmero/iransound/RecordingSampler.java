/*
 * stopRecording stops and releases the held AudioRecord, then clears the field so that a repeated
 * call does nothing.
 */
package com.telmero.iransound;

import android.media.AudioRecord;

/**
 * Holds a microphone recording that feeds a visualizer. MainActivity only stops it.
 */
public class RecordingSampler {

    private AudioRecord mAudioRecord;

    public void stopRecording() {
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }
}
