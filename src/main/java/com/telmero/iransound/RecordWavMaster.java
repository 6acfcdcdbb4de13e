/*
 * Records 16 kHz 16-bit mono microphone sound into a WAV file in the app's external files
 * directory. recordWavStart opens the recorder and starts a writer thread that copies each buffer
 * into the file and onto the visualizer. That thread and the stopping methods share isRecording
 * and the recorder. ctx and visualizer must be set before recordWavStart, and both stopping paths
 * wait for the thread, so the header is in place before the file is read.
 */
package com.telmero.iransound;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Records the microphone into a WAV file on a thread of its own, showing each buffer on the
 * visualizer. recordWavStop sends the whole file as one packet through SocketClient, whose reply
 * reaches the IResponse given here; releaseRecord frees the recorder, and alone sends nothing.
 */
public class RecordWavMaster {

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int HEADER_SIZE = 44;
    /**
     * A search listens for 10 seconds, so the file keeps at most that much 16-bit mono sound.
     */
    private static final int MAX_DATA_SIZE = 10 * SAMPLE_RATE * 2;

    public BaseVisualizer visualizer;
    public Context ctx;

    private final SocketClient.IResponse result;
    private AudioRecord recorder;
    private Thread recordingThread;
    /**
     * Volatile because the stopping methods clear it on a different thread from the writer loop
     * that reads it.
     */
    private volatile boolean isRecording;
    private File wavFile;

    public RecordWavMaster(SocketClient.IResponse result) {
        this.result = result;
    }

    public void recordWavStart() {
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        // The file name never changes, so each recording replaces the one before.
        wavFile = new File(ctx.getExternalFilesDir(null), "record.wav");

        recorder.startRecording();
        isRecording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeWav(bufferSize);
            }
        });
        recordingThread.start();
    }

    /**
     * Writes the samples after room for the header, then fills the header in once the sizes are
     * known.
     */
    private void writeWav(int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        int dataSize = 0;
        try (RandomAccessFile out = new RandomAccessFile(wavFile, "rw")) {
            // Truncating first drops the tail of any longer earlier recording, which would
            // otherwise stay after the new data.
            out.setLength(0);
            // Forty-four zero bytes hold the header's place until the sizes are known.
            out.write(new byte[HEADER_SIZE]);
            while (isRecording && dataSize < MAX_DATA_SIZE) {
                // Each read is capped at the room left, so dataSize lands exactly on MAX_DATA_SIZE
                // rather than past it; a negative count ends the loop.
                int read = recorder.read(buffer, 0, Math.min(buffer.length, MAX_DATA_SIZE - dataSize));
                if (read < 0)
                    break;
                out.write(buffer, 0, read);
                dataSize += read;

                // The visualizer gets its own copy trimmed to the bytes read, because buffer is
                // refilled by the next read while the view may still be drawing; postInvalidate
                // asks for a redraw from this non-UI thread.
                visualizer.bytes = Arrays.copyOf(buffer, read);
                visualizer.postInvalidate();
            }
            // The header is also written when the loop ends early, so it always gives the size of
            // the data that reached the file.
            out.seek(0);
            out.write(wavHeader(dataSize));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] wavHeader(int dataSize) {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data,
        // e.g. 320036 for a full recording.
        header.put("RIFF".getBytes()).putInt(HEADER_SIZE - 8 + dataSize).put("WAVE".getBytes());
        // PCM, 1 channel, sample rate, byte rate, block align, bits per sample
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }

    /**
     * Ends the recording, then sends the finished file as one packet.
     */
    public void recordWavStop() {
        endRecording();
        try (RandomAccessFile in = new RandomAccessFile(wavFile, "r")) {
            byte[] wav = new byte[(int) in.length()];
            in.readFully(wav);

            // Each byte is boxed because SocketClient's execute is given an array of Byte objects.
            Byte[] packet = new Byte[wav.length];
            for (int i = 0; i < wav.length; i++)
                packet[i] = wav[i];
            new SocketClient(result).execute(packet);
        } catch (IOException e) {
            // A failed read goes to the same IResponse as a failed send, through SocketClient's
            // error handler.
            new SocketClient.EventHandler(result).OnError(e.getMessage());
        }
    }

    public void releaseRecord() {
        endRecording();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Clears the flag, waits for the writer thread to finish its last read and write the header,
     * and only then stops the recorder, so no read is under way when it stops. A second call finds
     * the thread done and the recorder stopped and does nothing more.
     */
    private void endRecording() {
        isRecording = false;
        try {
            if (recordingThread != null)
                recordingThread.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            recorder.stop();
    }
}
