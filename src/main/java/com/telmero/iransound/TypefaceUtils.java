/*
 * Loads a font from the app's assets and writes it by reflection into the Typeface static field
 * whose name is passed in, so that later text using that default typeface draws with the bundled
 * font.
 */
package com.telmero.iransound;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default typefaces with a font from the assets, so that text
 * drawn with that default uses the bundled font.
 */
public class TypefaceUtils {

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            // The target object is null because the field is static.
            staticField.set(null, regular);
        } catch (Exception e) {
            // The platform refuses the change; the default typeface stays as it was.
            e.printStackTrace();
        }
    }
}
