/*
 * Tests the My Music and About screens: the order of the saved-song list, the buttons that move
 * between these screens and home, and About's external links. Every navigation must start the next
 * screen and finish the current one, which assertLeadsTo checks after a single click.
 */
package com.telmero.iransound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyMusicAndAboutTest {

    private static void assertLeadsTo(Activity from, int button, Class<?> to) {
        from.findViewById(button).performClick();
        assertEquals(to.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test
    public void myMusicListsTheSavedSongsNewestFirst() throws Exception {
        // The songs are written through a provider built on a plain activity, and my_music then
        // lists the same rows.
        DatabaseProvider songs = new DatabaseProvider(Robolectric.setupActivity(Activity.class));
        String[] columns = {"song_artist", "song_name", "cover_image", "REGISTER_DATE"};
        // The rows are inserted out of date order, so the expected list can only come from sorting
        // by REGISTER_DATE newest first: the second insert, then the first, then the third.
        songs.Insert("tblSongs", columns, new String[]{"Hamid Askari", "Esrar", "Hamid Askari - Esrar", "2026-12-14 09:00:00"});
        songs.Insert("tblSongs", columns, new String[]{"Mehdi Yarrahi", "Hamin Saat", "Mehdi Yarrahi - Hamin Saat", "2026-12-15 08:00:00"});
        songs.Insert("tblSongs", columns, new String[]{"Siamak Abbasi", "Dochaar", "Siamak Abbasi - Dochaar", "2026-12-09 23:00:00"});

        my_music activity = Robolectric.setupActivity(my_music.class);
        RecyclerView list = Screens.showAllRows(activity.rlsvMyMusics);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Mehdi Yarrahi - Hamin Saat", Screens.row(list, 0));
        assertEquals("Hamid Askari - Esrar", Screens.row(list, 1));
        assertEquals("Siamak Abbasi - Dochaar", Screens.row(list, 2));
    }

    @Test
    public void myMusicsButtonsLeadHomeAndToAbout() {
        // Each button gets a fresh activity, because the first click finishes it.
        assertLeadsTo(Robolectric.setupActivity(my_music.class), R.id.btnHome, MainActivity.class);
        assertLeadsTo(Robolectric.setupActivity(my_music.class), R.id.btnAboutUs, about_us.class);
    }

    @Test
    public void aboutsButtonsLeadHomeAndToMyMusic() {
        assertLeadsTo(Robolectric.setupActivity(about_us.class), R.id.btnHome, MainActivity.class);
        assertLeadsTo(Robolectric.setupActivity(about_us.class), R.id.btnMyMusics, my_music.class);
    }

    @Test
    public void aboutsLinksOpenTheirPageAndClose() {
        int[] links = {R.id.ibtnTelegram, R.id.ibtnInstagram, R.id.ibtnWebsite};
        String[] pages = {"http://t.me/sample_channel", "http://instagram.com/sample.page", "https://music-host.example"};
        // Each link is clicked on its own activity, because the click finishes it. The opened
        // intent must be a view action whose data is exactly the matching entry of pages.
        for (int i = 0; i < links.length; i++) {
            about_us activity = Robolectric.setupActivity(about_us.class);
            activity.findViewById(links[i]).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(pages[i], opened.getDataString());
            assertTrue(activity.isFinishing());
        }
    }
}
