/*
 * Draws MainActivity's visualizer onto a canvas that records its circles, compares the radii for
 * silent and loud bytes, and then checks that nothing is drawn after release.
 */
package com.telmero.iransound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NestedCircularVisualizerTest {

    /** Keeps the radius and colour of each circle drawn on it. */
    static class Circles extends Canvas {
        final List<Float> radii = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            radii.add(radius);
            colors.add(paint.getColor());
        }
    }

    private static Circles draw(BaseVisualizer view, byte[] bytes) {
        view.bytes = bytes;
        Circles canvas = new Circles();
        view.draw(canvas);
        return canvas;
    }

    @Test
    public void drawsCirclesThatGrowWithTheBytesAndNothingAfterRelease() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        NestedCircularVisualizer view = activity.visualizer;
        // At 240 by 240 the outer ring is 120 pixels, and 600 bytes give six slices of 100.
        view.layout(0, 0, 240, 240);
        view.setColor(Color.RED);

        byte[] quiet = new byte[600];
        byte[] loud = new byte[600];
        Arrays.fill(loud, (byte) 100);
        // Silence gives half of each ring, 10 up to 60. Bytes of 100 scale each ring by 0.890625,
        // about 17.8 up to 106.9, so every loud circle is larger and the outer one is the largest.
        Circles still = draw(view, quiet), sound = draw(view, loud);
        assertEquals(6, sound.radii.size());
        for (int i = 0; i < 6; i++) {
            assertTrue(sound.radii.get(i) > still.radii.get(i));
            // setColor, called after init, must still reach the paint used for drawing.
            assertEquals(Color.RED, (int) sound.colors.get(i));
        }
        assertTrue(sound.radii.get(5) > sound.radii.get(0));

        view.release();
        // After release, the view's own bytes must yield no circle.
        assertEquals(0, draw(view, view.bytes).radii.size());
    }
}
