/*
 * Robolectric tests of MainActivity's start screen. They cover the application setup it sees, the
 * top-song list with and without the music host, cover loading and web search from a row, the
 * arrow that expands the list, and the back button. Tests that need the host start it through
 * startWithHost, and stopHost stops it after each test. The others run with no host, so the
 * activity falls back to its built-in songs.
 */
package com.telmero.iransound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import musichost.MusicHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MusicHost host;

    @After
    public void stopHost() throws Exception {
        if (host != null)
            host.stop();
    }

    /**
     * The host is started before the activity is built, so the activity's first request for top
     * songs reaches it.
     */
    private MainActivity startWithHost() throws Exception {
        host = MusicHost.start();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsToTheMainScreenWithTheHostsTopSongs() throws Exception {
        MainActivity activity = startWithHost();

        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // By the time the activity is shown, the app has set the default locale and replaced the
        // serif typeface with the bundled font.
        assertEquals(new Locale("fa", "IR"), Locale.getDefault());
        assertEquals("fonts/IRANSansMobile(FaNum).ttf", shadowOf(Typeface.SERIF).getFontDescription().getFamilyName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMyMusics).getVisibility());
        assertEquals(View.VISIBLE, activity.ibtnHeadphone.getVisibility());
        // State 0 is the idle screen, with no search running.
        assertEquals(0, activity.state);

        // The entry without a song is skipped.
        RecyclerView list = Screens.showAllRows(activity.lsvTopMusics);
        assertEquals(4, list.getAdapter().getItemCount());
        // A row reads as the artist, a spaced dash and the song name.
        assertEquals("Mehdi Yarrahi - Hamin Saat", Screens.row(list, 0));
        assertEquals("Siamak Abbasi - Dochaar", Screens.row(list, 3));
    }

    @Test
    public void listsTheBuiltInSongsWhenTheHostIsDown() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView list = Screens.showAllRows(activity.lsvTopMusics);
        // With no host, the seven built-in songs are listed; their first and last rows match the
        // host's.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("Mehdi Yarrahi - Hamin Saat", Screens.row(list, 0));
        assertEquals("Siamak Abbasi - Dochaar", Screens.row(list, 6));
    }

    @Test
    public void rowsFetchCoversByArtistAndSearchTheWeb() throws Exception {
        MainActivity activity = startWithHost();
        RecyclerView list = Screens.showAllRows(activity.lsvTopMusics);

        // "Farzad Farzin ft. Mehraad Jam" is cut to the artist whose cover the host has.
        View featured = list.findViewHolderForAdapterPosition(1).itemView;
        Screens.waitFor(() -> ((ImageView) featured.findViewById(R.id.imgCover)).getDrawable() instanceof RoundedBitmapDrawable);

        // The query keeps the full artist text with the song name, not the shortened artist used
        // for the cover.
        featured.findViewById(R.id.ibtnDownload).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("Farzad Farzin ft. Mehraad Jam Ayandeh", search.getData().getQueryParameter("q"));

        // A row rebound to an artist without a cover gets no late cover of the artist before.
        MusicsAdapter adapter = (MusicsAdapter) list.getAdapter();
        // Rows are bound by hand on separate holders, so the test controls the order of the cover
        // requests.
        MusicsAdapter.MusicsViewHolder rebound = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(rebound, 0);
        // Rebinding the same holder to row 2 must drop the cover still coming for row 0.
        adapter.onBindViewHolder(rebound, 2);
        MusicsAdapter.MusicsViewHolder later = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(later, 0);
        // Once row 0's cover has reached a second holder, the pause and the idle main looper let
        // any late delivery to the rebound holder run before the check.
        Screens.waitFor(() -> ((ImageView) later.itemView.findViewById(R.id.imgCover)).getDrawable() instanceof RoundedBitmapDrawable);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((ImageView) rebound.itemView.findViewById(R.id.imgCover)).getDrawable() instanceof RoundedBitmapDrawable);
    }

    @Test
    public void theArrowExpandsAndCollapsesTheListAndBackCollapsesIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The collapsed height right after setup is the baseline.
        int low = activity.llTopMusics.getHeight();

        activity.ibtnUArrow.performClick();
        // Measure and layout are run by hand at 480 by 800, so the expanded height is computed
        // before it is read.
        activity.root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        activity.root.layout(0, 0, 480, 800);
        assertFalse(activity.isDown);
        assertEquals(View.GONE, activity.ibtnHeadphone.getVisibility());
        assertTrue(activity.llTopMusics.getHeight() > low);

        activity.ibtnUArrow.performClick();
        assertTrue(activity.isDown);
        assertEquals(View.VISIBLE, activity.ibtnHeadphone.getVisibility());

        // With the list expanded again, back collapses it and shows imgEqCircle instead of leaving
        // the activity.
        activity.ibtnUArrow.performClick();
        activity.onBackPressed();
        assertTrue(activity.isDown);
        assertEquals(View.VISIBLE, activity.imgEqCircle.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backTwiceOnTheIdleScreenExits() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The first back only warns with a toast; the second one finishes the activity.
        activity.onBackPressed();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
