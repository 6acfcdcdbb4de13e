/*
 * Robolectric tests of the recognition flow on MainActivity. A tap on the headphone button
 * records, the WAV goes as one packet to a server on local port 5151, and the reply sets the
 * screen. hear feeds ShadowAudioRecord a generated tone. The tests either open their own
 * ServerSocket on that port to act as the recognition server or start the music host. state tracks
 * the flow: 0 idle, 1 listening, 2 showing a match.
 */
package com.telmero.iransound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import musichost.MusicHost;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    private MusicHost host;
    private MainActivity activity;

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopHost() throws Exception {
        if (host != null)
            host.stop();
    }

    /** The microphone hears a steady tone of the given frequency, sampled at 16 kHz. */
    private static void hear(int hz) {
        // The counter n keeps running across reads, so the tone continues without a break between
        // buffers.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Samples are written little-endian, two bytes each, as 16-bit PCM expects. The
                // full size is reported as read, and with an odd size the last byte is left
                // untouched.
                for (int i = 0; i + 1 < size; i += 2)
                    ByteBuffer.wrap(data, offset + i, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(tone(hz, n++));
                return size;
            }
        });
    }

    private static short tone(int hz, long n) {
        // Amplitude 8000 of 32767. For example, at 440 Hz sample 10 is 8000 × sin(2π × 440 × 10 /
        // 16000) ≈ 8000 × 0.9877, which the cast truncates to 7901.
        return (short) (8000 * Math.sin(2 * Math.PI * hz * n / 16000));
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void tap() {
        activity.ibtnHeadphone.performClick();
    }

    @Test
    public void listensShowsTheSoundAndSendsItAsOneWavPacket() throws Exception {
        hear(440);
        start();
        // The socket is open before the tap, so the app's send at the end of recording finds it.
        try (ServerSocket recognition = new ServerSocket(5151)) {
            tap();
            assertEquals(1, activity.state);
            assertEquals(View.VISIBLE, activity.visualizer.getVisibility());
            // The visualizer must receive bytes that are not all zero, that is, the tone's
            // buffers.
            Screens.waitFor(() -> {
                byte[] shown = activity.visualizer.bytes;
                return shown != null && !Arrays.equals(shown, new byte[shown.length]);
            });

            byte[] wav;
            // Twenty seconds leaves room for the full ten seconds of recording before the packet
            // arrives.
            recognition.setSoTimeout(20000);
            try (Socket client = recognition.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                // The packet is read as a four-byte big-endian length, the way
                // DataInputStream.readInt reads it, followed by that many bytes.
                wav = new byte[in.readInt()];
                in.readFully(wav);
                OutputStream out = client.getOutputStream();
                out.write("OK404 - 404".getBytes());
            }
            ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(wav, 0, 4));
            // The RIFF size equals everything after the first 8 bytes; offset 24 holds the sample
            // rate and offset 40 the data size.
            assertEquals(wav.length - 8, b.getInt(4));
            assertEquals("WAVE", new String(wav, 8, 4));
            assertEquals(16000, b.getInt(24));
            assertEquals("data", new String(wav, 36, 4));
            assertEquals(wav.length - 44, b.getInt(40));
            // Exactly 320000 data bytes show that the recording ran to its ten-second cap.
            assertEquals(10 * 16000 * 2, wav.length - 44);
            // The first hundred samples match the tone from n = 0, so the data starts with the
            // first buffer read, straight after the 44-byte header.
            for (int n = 0; n < 100; n++)
                assertEquals(tone(440, n), b.getShort(44 + 2 * n));

            // The reply names no song.
            Screens.waitFor(() -> activity.state == 0);
            assertEquals(activity.getString(R.string.NotFoundMessage), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, activity.visualizer.getVisibility());
        }
    }

    @Test
    public void aTapOrBackWhileListeningCancelsAndSendsNothing() throws Exception {
        start();
        try (ServerSocket recognition = new ServerSocket(5151)) {
            tap();
            // The first search's thread is kept to check that the second tap ends it.
            Thread first = activity.tSearch;
            tap();
            assertEquals(0, activity.state);
            // join waits up to two seconds; a thread still alive after that fails the test.
            first.join(2000);
            assertFalse("the recorder is released", first.isAlive());

            tap();
            assertEquals(1, activity.state);
            activity.onBackPressed();
            assertEquals(0, activity.state);
            assertFalse(activity.isFinishing());

            // Eleven seconds is longer than a full recording, so a cancelled search that still
            // sent its packet would be accepted here.
            recognition.setSoTimeout(11000);
            try (Socket sent = recognition.accept()) {
                // Any accepted connection fails the test; only the timeout passes.
                throw new AssertionError("a cancelled search sent a packet");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void offlineATapShowsTheConnectionTextAndStaysIdle() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device count as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();

        tap();
        assertEquals(0, activity.state);
        // rv stays null, because the tap stops at the connection check.
        assertNull(activity.rv);
        assertEquals(activity.getString(R.string.CheckInternetConnection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutThePermissionsATapAsksForEachAndOnlyAGrantSearchesAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();

        tap();
        assertEquals(0, activity.state);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only RECORD_AUDIO is asked for at first, under request code 1; WRITE_EXTERNAL_STORAGE
        // follows under code 2 once the first is granted.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result must start no new request, so the last request is still the same object.
        assertSame("a denial does not ask again", asked, shadowOf(activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting the microphone alone does not start a search; it leads on to the storage
        // request.
        assertEquals(0, activity.state);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // With both permissions granted, the result for code 2 starts the search.
        assertEquals(1, activity.state);
        // The last tap cancels the search, so its recording thread does not outlive the test.
        tap();
    }

    @Test
    public void aMatchIsShownSavedAndSearchedThenListensAgain() throws Exception {
        // No ServerSocket is opened here; the host answers the packet, and the 440 Hz tone gets a
        // match.
        host = MusicHost.start();
        hear(440);
        start();

        tap();
        Screens.waitFor(() -> activity.state == 2);
        assertEquals("Hamin Saat", activity.txtMusicName.getText().toString());
        assertEquals("Mehdi Yarrahi", activity.txtArtist.getText().toString());
        assertEquals(View.VISIBLE, activity.llMusicBox.getVisibility());
        // A new match shows no rating.
        assertEquals(0f, activity.rate.getRating(), 0);
        // The host's cover for the artist, 64 pixels wide; the bundled one is 32.
        Screens.waitFor(() -> activity.imgCover.getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals(64, ((RoundedBitmapDrawable) activity.imgCover.getDrawable()).getBitmap().getWidth());

        // The search query is the artist, a space and the song name.
        activity.btnDownload.performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("Mehdi Yarrahi Hamin Saat", search.getData().getQueryParameter("q"));

        // A tap while a match is shown starts a new search at once and hides the match box; back
        // then cancels that search.
        tap();
        assertEquals(1, activity.state);
        assertEquals(View.GONE, activity.llMusicBox.getVisibility());
        activity.onBackPressed();
        assertEquals(0, activity.state);

        // The match was saved once, so My Music lists it once.
        my_music saved = Robolectric.buildActivity(my_music.class).setup().get();
        RecyclerView list = Screens.showAllRows(saved.rlsvMyMusics);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Mehdi Yarrahi - Hamin Saat", Screens.row(list, 0));
    }

    @Test
    public void aMatchWhoseArtistHasNoCoverShowsTheBundledOne() throws Exception {
        host = MusicHost.start();
        // The 660 Hz tone matches a song whose artist has no cover on the host.
        hear(660);
        start();

        tap();
        Screens.waitFor(() -> activity.state == 2);
        assertEquals("Hamid Askari", activity.txtArtist.getText().toString());
        Screens.waitFor(() -> activity.imgCover.getDrawable() instanceof RoundedBitmapDrawable);
        // A width of 32 pixels marks the bundled cover.
        assertEquals(32, ((RoundedBitmapDrawable) activity.imgCover.getDrawable()).getBitmap().getWidth());
        // Saved with a date that My Music's order by REGISTER_DATE sorts newest first.
        Object saved = new DatabaseProvider(activity).GetField("tblSongs", "REGISTER_DATE", "song_artist = 'Hamid Askari'");
        // The date is written as zero-padded year-month-day and hours:minutes:seconds, so
        // comparing the text gives time order.
        assertTrue(saved.toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aConnectionFailureShowsTheConnectionTextAndGoesIdle() throws Exception {
        // With no host and no server on the port, sending the recording fails.
        start();

        tap();
        Screens.waitFor(() -> activity.state == 0);
        assertEquals(activity.getString(R.string.CheckInternetConnection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.llTopMusics.getVisibility());

        // A failure without a message is shown the same way.
        new SocketClient.EventHandler(activity.result).OnError(null);
        // The main looper is idled to run any work OnError handed to it before the toasts are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // One toast comes from the failed send and one from this call.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, activity.state);
    }
}
