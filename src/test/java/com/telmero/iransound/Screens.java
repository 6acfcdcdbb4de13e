/*
 * Test helpers that pump the Robolectric main looper until a condition holds, lay a RecyclerView
 * out so its rows get bound, and read one bound row as "artist - title".
 */
package com.telmero.iransound;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

/**
 * Lets the main looper run what the app's threads post to it, until a condition holds, and reads
 * the rows of a song list.
 */
class Screens {

    /**
     * Gives up after 20 seconds with an AssertionError, and otherwise polls every 50 ms.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs whatever other threads have posted to the main looper so far, so the condition
            // sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    static RecyclerView showAllRows(RecyclerView list) throws InterruptedException {
        // Lays out only once an adapter is set; earlier, the layout would bind no rows.
        waitFor(() -> list.getAdapter() != null);
        // A fixed 480 by 4000 pixel size binds every row that fits in 4000 pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    static String row(RecyclerView list, int position) {
        // Rows come back only when bound by an earlier showAllRows.
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(R.id.txtArtist)).getText() + " - " + ((TextView) item.findViewById(R.id.txtMusicName)).getText();
    }
}
