/*
 * Lists saved songs, newest first, from the local tblSongs table in a RecyclerView, and offers
 * buttons that switch to the home or about screen. It forces the fa language with country ir, like
 * the about screen. Rows are turned into Music objects in database order and handed to
 * MusicsAdapter.
 */
package com.telmero.iransound;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

public class my_music extends AppCompatActivity {
    ImageButton ibtnAbout;
    ImageButton ibtnHome;

    RecyclerView rlsvMyMusics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_music);
        // Applied after inflation, so only later resource lookups use the new locale.
        SetLocale("FA","ir");
        ibtnAbout = findViewById(R.id.btnAboutUs);
        ibtnHome = findViewById(R.id.btnHome);
        ibtnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing before and after starting the next screen removes this one from the
                // back stack.
                finish();
                Intent trackActivity = new Intent(my_music.this, MainActivity.class);
                startActivity(trackActivity);
                finish();
            }
        });
        ibtnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent trackActivity = new Intent(my_music.this, about_us.class);
                startActivity(trackActivity);
                finish();
            }
        });
        //populate musics
        rlsvMyMusics = findViewById(R.id.rlsvMyMusics);
        DatabaseProvider provider = new DatabaseProvider(this);
        // The column order here fixes the indexes read below: 0 artist, 1 name, 2 cover image, 3
        // register date, with rows sorted by REGISTER_DATE descending.
        SparseArray<Object[]> rows= provider.GetRows("tblSongs",
                new String[]{"song_artist","song_name","cover_image","REGISTER_DATE"},"","","REGISTER_DATE DESC",0);
        SparseArray<Music> musics = new SparseArray<>();
        // Rows are read by key i, so this walks keys 0 through size-1.
        for (int i = 0; i < rows.size(); i++) {
            Object[] obj= rows.get(i);
            // toString on each column throws if the database returns null for it.
            String artist = obj[0].toString();
            String name = obj[1].toString();
            Music m = new Music(artist,name);
            m.cover_image_name = obj[2].toString();
            m.register_date = obj[3].toString();
            // Using the current size as the key gives consecutive keys 0, 1, 2 in insertion order,
            // keeping the newest-first order for the adapter.
            musics.put(musics.size(),m);
        }
        MusicsAdapter musicsAdapter = new MusicsAdapter(musics, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rlsvMyMusics.setLayoutManager(mLayoutManager);
        rlsvMyMusics.setItemAnimator(new DefaultItemAnimator());
        rlsvMyMusics.setAdapter(musicsAdapter);
    }

    /**
     * Same locale setup as the about screen: process default plus resources configuration, with
     * the field assignment used before API 17.
     */
    public void SetLocale(String lang,String country)
    {
        Locale myLocale = new Locale(lang,country);
        Locale.setDefault(myLocale);
        Configuration config = getResources().getConfiguration();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(myLocale);
        }
        else
        {
            config.locale = myLocale;
        }
        getResources().updateConfiguration(config,
                getResources().getDisplayMetrics());
    }

}
