/*
 * Draws CIRCLES concentric stroked circles in the view's centre from the current bytes. The bytes
 * are cut into equal slices, and each slice's largest absolute value sets how far its circle
 * reaches toward its own ring; nothing is drawn while bytes is null or empty.
 */
package com.telmero.iransound;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Draws nested circles around the centre, one for each slice of the bytes, each sized by the
 * loudness of its slice.
 */
public class NestedCircularVisualizer extends BaseVisualizer {

    private static final int CIRCLES = 6;

    public NestedCircularVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bytes == null || bytes.length == 0)
            return;

        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        // Math.max keeps slice at least 1 when there are fewer bytes than circles, and the loop's
        // c * slice test then stops once the bytes run out, so short input draws fewer circles;
        // bytes left after the last whole slice are not read.
        int slice = Math.max(1, bytes.length / CIRCLES);
        for (int c = 0; c < CIRCLES && c * slice < bytes.length; c++) {
            int peak = 0;
            for (int i = c * slice; i < Math.min(bytes.length, (c + 1) * slice); i++)
                peak = Math.max(peak, Math.abs(bytes[i]));
            // Circle c may grow up to its ring, so louder sound widens every ring.
            float ring = maxRadius * (c + 1) / CIRCLES;
            // The radius runs from half the ring at silence to the full ring at a peak of 128. For
            // example, a 240-pixel view with 600 bytes of value 100 gives slices of 100, a first
            // ring of 20 and a radius of 20 × (0.5 + 100/256) ≈ 17.8.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, ring * (0.5f + peak / 256f), paint);
        }
    }
}
