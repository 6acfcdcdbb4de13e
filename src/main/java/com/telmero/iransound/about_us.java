/*
 * Shows the about screen in the fa language with country ir, with buttons that switch to the home
 * or my-music screen and icons that open external links. Each navigation and each opened link also
 * finishes this activity, so it does not stay in the back stack.
 */
package com.telmero.iransound;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;
import java.util.Locale;

public class about_us extends AppCompatActivity {
    ImageButton ibtnHome;
    ImageButton ibtnMyMusic;
    ImageView ibtnTelegram;
    ImageView ibtnInstagram;
    ImageView ibtnWebsite;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // Runs after setContentView, so the locale applies to resources loaded later, not to the
        // layout already inflated.
        SetLocale("FA","ir");
        ibtnMyMusic = findViewById(R.id.btnMyMusics);
        ibtnHome = findViewById(R.id.btnHome);
        ibtnTelegram = findViewById(R.id.ibtnTelegram);
        ibtnInstagram = findViewById(R.id.ibtnInstagram);
        ibtnWebsite = findViewById(R.id.ibtnWebsite);
        ibtnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing before starting the next screen keeps this one off the back stack; the
                // second finish has no further effect.
                finish();
                Intent trackActivity = new Intent(about_us.this, MainActivity.class);
                startActivity(trackActivity);
                finish();
            }
        });
        ibtnMyMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent trackActivity = new Intent(about_us.this, my_music.class);
                startActivity(trackActivity);
                finish();
            }
        });
        ibtnTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink("http://t.me/sample_channel");
            }
        });
        ibtnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink("http://instagram.com/sample.page");
            }
        });
        ibtnWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink("https://music-host.example");
            }
        });
    }
    void openLink(String link)
    {
        try {
            // A plain http or https string parsed this way yields a VIEW intent for that address,
            // which the system sends to a browser or matching app.
            Intent intent = Intent.parseUri(link, Intent.URI_INTENT_SCHEME);
            startActivity(intent);
            // The about screen closes once the link is handed off.
            finish();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets both the process default locale and the resources configuration; API 17 and later use
     * setLocale, older versions assign the locale field directly.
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
