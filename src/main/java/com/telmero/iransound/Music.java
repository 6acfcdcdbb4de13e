/*
 * Plain record for one song: the constructor sets artist and title, and the other fields stay null
 * until something else fills them.
 */
package com.telmero.iransound;

import android.graphics.Bitmap;

public class Music {
    public Music(String artist, String name){
        Artist = artist;
        Name = name;
    }

    public String Artist;
    public String cover_image_name;
    public String Name;
    public String register_date;
    public Bitmap image;
}
