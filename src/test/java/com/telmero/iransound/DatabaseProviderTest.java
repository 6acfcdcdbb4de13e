/*
 * Checks DatabaseProvider against tblSongs. The tests cover a fresh store that reports nothing,
 * UpdateOrInsert inserting once and then updating the same row, and how GetRows applies its where,
 * group, order and limit arguments. Each test gets a provider built on the test's application in
 * open.
 */
package com.telmero.iransound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

    private static final String[] COLUMNS = {"song_artist", "song_name"};
    private DatabaseProvider db;

    @Before
    public void open() {
        db = new DatabaseProvider(RuntimeEnvironment.getApplication());
    }

    @Test
    public void anEmptyStoreHasNoFieldAndDoesNotExist() {
        // IsDBExists goes by the rows in tblSongs: false here, true after an insert, and false
        // again once every row is deleted.
        assertFalse(db.IsDBExists());
        assertNull(db.GetField("tblSongs", "song_name", "song_artist = 'Nobody'"));
        // An empty where string selects every row.
        assertEquals(0, db.GetRows("tblSongs", COLUMNS, "").size());
    }

    @Test
    public void updateOrInsertInsertsWhenNothingMatchesAndUpdatesWhenSomethingDoes() {
        long id = db.UpdateOrInsert("tblSongs", COLUMNS, new String[]{"Hamid Askari", "Esrar"}, "song_artist = 'Hamid Askari'");
        // The first insert gets row id 1.
        assertEquals(1, id);
        assertTrue(db.IsDBExists());

        // The second call matches its where clause, so it changes the existing row instead of
        // adding one.
        assertEquals(1, db.UpdateOrInsert("tblSongs", COLUMNS, new String[]{"Hamid Askari", "Bi Ghararam"}, "song_artist = 'Hamid Askari'"));
        assertEquals(1, db.GetRows("tblSongs", COLUMNS, "").size());
        assertEquals("Bi Ghararam", db.GetField("tblSongs", "song_name", "_id = 1"));
        // The integer _id column comes back as an Integer, so it equals the boxed 1.
        assertEquals(1, db.GetField("tblSongs", "_id", "song_name = 'Bi Ghararam'"));
    }

    @Test
    public void getRowsAppliesWhereGroupOrderAndLimit() {
        db.Insert("tblSongs", COLUMNS, new String[]{"Mehdi Yarrahi", "Hamin Saat"});
        db.Insert("tblSongs", COLUMNS, new String[]{"Mehdi Yarrahi", "Cheshm Abi"});
        db.Insert("tblSongs", COLUMNS, new String[]{"Farzad Farzin", "Ayandeh"});

        // A limit of 0 means no limit, so both matching rows come back. They are keyed from 0 in
        // the order asked for, which puts the name starting with C before the one starting with H.
        SparseArray<Object[]> rows = db.GetRows("tblSongs", COLUMNS, "song_artist = 'Mehdi Yarrahi'", "", "song_name", 0);
        assertEquals(2, rows.size());
        assertArrayEquals(new Object[]{"Mehdi Yarrahi", "Cheshm Abi"}, rows.get(0));
        assertArrayEquals(new Object[]{"Mehdi Yarrahi", "Hamin Saat"}, rows.get(1));

        // Grouping by artist leaves two rows, and descending order puts the artist starting with M
        // first.
        rows = db.GetRows("tblSongs", new String[]{"song_artist"}, "", "song_artist", "song_artist DESC", 0);
        assertEquals(2, rows.size());
        assertEquals("Mehdi Yarrahi", rows.get(0)[0]);

        // Descending id with a limit of 1 returns only the row inserted last.
        rows = db.GetRows("tblSongs", COLUMNS, "", "", "_id DESC", 1);
        assertEquals(1, rows.size());
        assertEquals("Ayandeh", rows.get(0)[1]);

        // Delete returns the number of rows it removed.
        assertEquals(2, db.Delete("tblSongs", "song_artist = 'Mehdi Yarrahi'"));
        db.ExecuteSQL("DELETE FROM tblSongs");
        assertFalse(db.IsDBExists());
    }
}
