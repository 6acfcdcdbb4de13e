/*
 * Runs the song-recognition screen as a three-step cycle kept in state: 0 idle, 1 searching, 2
 * result shown. A headphone tap calls search, which checks permissions and network, starts a
 * RecordWavMaster that is handed the result callback, starts a ten-second timer thread and
 * animates the list and header away. The reply reaches result, which splits an "artist - title"
 * string, stores it in tblSongs, fetches a cover and calls musicFound. Errors, a cancel tap and
 * back presses return to idle through setState0. Separately, loadAds fills the top-music list from
 * a server JSON reply, or from a fixed list if the request fails.
 */
package com.telmero.iransound;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.adad.fullscreen.AdadFullscreenBannerAd;
import ir.adad.video.AdadVideoAd;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Passes this activity to LocaleUtils.updateConfig at construction, which is earlier than any
     * lifecycle callback, so it runs before onCreate's own SetLocale call.
     */
    public MainActivity() {
        LocaleUtils.updateConfig(MainActivity.this);
    }

    /**
     * Screen step read by the headphone click, back press and reply callback: 0 idle, 1 searching,
     * 2 result shown. Only search, musicFound and setState0 assign it.
     */
    int state = 0;
    /**
     * True from search until musicFound or setState0 runs. In state 0 the headphone click starts a
     * new search only while this is false.
     */
    boolean isWorking = false;
    RecordingSampler recordingSampler;
    NestedCircularVisualizer visualizer;
    TextView txtMusicName, txtArtist;
    ImageView imgCover;
    AppCompatImageButton btnDownload, ibtnHeadphone;
    AppCompatImageView imgEqCircle;
    LinearLayout llTopMusics, llMusicBox, llheader;
    RecyclerView lsvTopMusics;
    /**
     * Timer thread created by Showvisualizer for each search; setState0 interrupts it to end the
     * ten-second wait early.
     */
    Thread tSearch;
    RecordWavMaster rv;
    FrameLayout flRatingbox, ibtnBackLayer;
    ConstraintLayout root;
    /**
     * True while the top-music list is collapsed. TopBoxController flips it, and onBackPressed
     * collapses an expanded list before counting toward exit.
     */
    boolean isDown = true;
    AppCompatImageView ibtnUArrow;
    ImageButton ibtnMyMusics, ibtnAboutUs;
    RatingBar rate;

    SocketClient.IResponse result = new SocketClient.IResponse() {
        @Override
        public void OnResponse(String resp) {
            // A reply that arrives after the user cancelled or a result is already shown is
            // dropped, so it can't overwrite the screen.
            if (state != 1)
                return;

            // Cuts the first two characters and every ".mp3.sah", so a reply "ABArtist -
            // Title.mp3.sah" becomes "Artist - Title".
            resp = resp.substring(2);
            resp = resp.replace(".mp3.sah", "");

            // A not-found reply is caught here, before splitting, so it is never shown as artist
            // "404" and title "404".
            if (resp.startsWith("404 - 404")) {
                setState0();
                Toast.makeText(MainActivity.this, getResources().getText(R.string.NotFoundMessage), Toast.LENGTH_LONG).show();
                return;
            }

            // The part before the first " - " is the artist and the second part is the title;
            // further parts are ignored, so "A - B - C" shows title B.
            String[] tr = resp.split(" - ");

            if (tr.length > 1) {
                txtMusicName.setText(tr[1]);
                txtArtist.setText(tr[0]);
                txtArtist.setVisibility(View.VISIBLE);

                DatabaseProvider provider = new DatabaseProvider(MainActivity.this);

                // Saves the artist and the title. cover_image gets the whole cleaned reply, and
                // the timestamp sorts as text, so My Music can order by it.
                provider.Insert("tblSongs",
                        new String[]{
                                "song_artist",
                                "song_name",
                                "cover_image",
                                "REGISTER_DATE"
                        },
                        new String[]{
                                tr[0],
                                tr[1],
                                resp,
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                        });

                // The cover is looked up by artist alone. Both outcomes are moved to the UI
                // thread, and an error shows the bundled default cover through setImgCover(null).
                SocketClient.GetImage(tr[0], new SocketClient.IImageResponse() {
                    @Override
                    public void OnResponse(final Bitmap result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setImgCover(result);
                            }
                        });
                    }

                    @Override
                    public void OneError(String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setImgCover(null);
                            }
                        });
                    }
                }, MainActivity.this);

            } else {
                // Without a separator the whole cleaned reply becomes the title and the artist
                // line is hidden; nothing is saved to the database in this case.
                txtMusicName.setText(resp);
                txtArtist.setVisibility(View.GONE);
            }

            // The listener is set again on every reply. It reads the artist and title views when
            // clicked, not the parsed parts.
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // With URI_INTENT_SCHEME a plain https address parses to a view intent for
                        // that address; the query is artist and title joined by a space, then
                        // URI-encoded.
                        Intent intent = Intent.parseUri("https://www.google.com/search?q=" + Uri.encode(txtArtist.getText() + " " + txtMusicName.getText()), Intent.URI_INTENT_SCHEME);
                        startActivity(intent);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            });

            musicFound();
        }

        @Override
        public void OneError(String message) {
            // Any failure of the request shows a toast and returns to idle.
            Toast.makeText(MainActivity.this, getResources().getText(R.string.CheckInternetConnection), Toast.LENGTH_LONG).show();
            setState0();
        }
    };

    /**
     * Back presses counted toward the double-press exit; each counted press schedules a reset to 0
     * two seconds later.
     */
    int backCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs after setContentView, so texts the layout has already read are not read again by
        // this call.
        SetLocale("FA", "ir");
        visualizer = findViewById(R.id.visualizer);
        recordingSampler = new RecordingSampler();

        txtMusicName = findViewById(R.id.txtMusicName);
        txtArtist = findViewById(R.id.txtArtist);
        imgCover = findViewById(R.id.imgCover);

        btnDownload = findViewById(R.id.btnDownload);
        ibtnHeadphone = findViewById(R.id.ibtnHeadhone);
        imgEqCircle = findViewById(R.id.imgEqCircle);
        llMusicBox = findViewById(R.id.llCoverBox);

        flRatingbox = findViewById(R.id.flRatingBar);

        llheader = findViewById(R.id.llHeader);
        llTopMusics = findViewById(R.id.llTopMusics);
        lsvTopMusics = findViewById(R.id.lsvTopMusics);
        ibtnBackLayer = findViewById(R.id.ibtnHeadhoneBackLayer);
        ibtnUArrow = findViewById(R.id.ibtnUArrow);
        ibtnMyMusics = findViewById(R.id.btnMyMusics);
        ibtnAboutUs = findViewById(R.id.btnAboutUs);
        root = findViewById(R.id.mainContainer);
        rate = findViewById(R.id.ratingBar);

        ibtnMyMusics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, my_music.class);
                startActivity(intent);
            }
        });
        ibtnAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, about_us.class);
                startActivity(intent);
            }
        });

        // The equalizer circle animation is started only here; later steps change its visibility
        // and alpha but never restart it.
        imgEqCircle.startAnimation(AnimationUtils.loadAnimation(this, R.anim.equalizer_circle));

        // Starts the list request now; its callbacks fill the list whenever the reply or the error
        // comes.
        loadAds();

        ibtnUArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TopBoxController();
            }
        });

        ibtnHeadphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 0 searches only if no search is flagged as running, and state 1 works as
                // cancel. State 2 first hides the result boxes and puts the headphone back between
                // header and list, then searches again.
                if (state == 0 && !isWorking)
                    search();
                else if (state == 1)
                    setState0();
                else if (state == 2) {
                    flRatingbox.setVisibility(View.GONE);
                    llMusicBox.setVisibility(View.GONE);

                    ConstraintSet set = new ConstraintSet();
                    set.clone(root);
                    // Same constraints as in setState0: top and bottom both tied with no margin,
                    // so the headphone sits centred between header and list.
                    set.connect(R.id.ibtnHeadhone, ConstraintSet.TOP, R.id.llHeader, ConstraintSet.BOTTOM, 0);
                    set.connect(R.id.ibtnHeadhone, ConstraintSet.BOTTOM, R.id.llTopMusics, ConstraintSet.TOP, 0);
                    set.applyTo(root);

                    search();
                }
            }
        });
    }

    /**
     * Expects a reply like {"ads":[{"artist":"…","song":"…"}]}. A malformed entry is skipped,
     * while a reply without an ads array sets no adapter and leaves the list as it was.
     */
    void loadAds () {
        SocketClient sc = new SocketClient(new SocketClient.IResponse() {
            @Override
            public void OnResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    SparseArray<Music> musics = new SparseArray<>();

                    JSONArray ads = json.getJSONArray("ads");
                    for (int i = 0; i < ads.length(); i++) {
                        try {
                            // The key is the current size, so keys stay 0, 1, 2 … even when an
                            // entry fails; if entry 1 is bad, entry 2 gets key 1.
                            musics.put(musics.size(), new Music(ads.getJSONObject(i).getString("artist"), ads.getJSONObject(i).getString("song")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    setMusicsAdapter(new MusicsAdapter(musics, MainActivity.this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OneError(String message) {
                // Fallback when the request fails: seven fixed artist and song pairs keyed 0 to 6.
                SparseArray<Music> musics = new SparseArray<Music>();
                musics.put(0, new Music("Mehdi Yarrahi", "Hamin Saat"));
                musics.put(1, new Music("Farzad Farzin", "Ayandeh"));
                musics.put(2, new Music("Mehraad Jam", "Shomal"));
                musics.put(3, new Music("Fereydoun Asraei", "Asheghane"));
                musics.put(4, new Music("Hamid Askari", "Esrar"));
                musics.put(5, new Music("Masoud Sadeghloo", "Dorehami"));
                musics.put(6, new Music("Siamak Abbasi", "Dochaar"));
                setMusicsAdapter(new MusicsAdapter(musics, MainActivity.this));
            }
        });

        sc.GetAds(this);
    }

    /**
     * Posts the setup to the UI thread so the socket callbacks can call it. Each call installs a
     * new vertical layout manager and the given adapter, replacing any earlier one.
     */
    void setMusicsAdapter (final MusicsAdapter adapter) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lsvTopMusics.setItemAnimator(new DefaultItemAnimator());

                LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this);
                layoutManager.setOrientation(RecyclerView.VERTICAL);

                lsvTopMusics.setLayoutManager(layoutManager);
                lsvTopMusics.setAdapter(adapter);
            }
        });
    }

    /**
     * Toggles the top-music list. When expanding, the headphone controls are hidden and the list
     * height becomes match-constraint. The list top is tied to the header bottom
     * with margin_16, so the list fills the space below the header. Collapsing restores the fixed
     * low height and clears the top link.
     */
    void TopBoxController() {
        if (isDown) {
            ibtnHeadphone.setVisibility(View.GONE);
            imgEqCircle.setVisibility(View.GONE);

            ConstraintSet cs = new ConstraintSet();
            cs.clone(root);
            cs.constrainHeight(R.id.llTopMusics, ConstraintSet.MATCH_CONSTRAINT);
            // getDimension already returns pixels and the cast drops the fraction, so 42.7 px
            // becomes a 42 px margin.
            cs.connect(R.id.llTopMusics, ConstraintSet.TOP, R.id.llHeader, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.margin_16));
            cs.applyTo(root);

            isDown = false;

            // The arrow points up at 180 degrees while expanded and back at 0 once collapsed,
            // turning over half a second.
            ibtnUArrow.animate().rotation(180).setDuration(500);
        }
        else {
            ConstraintSet cs = new ConstraintSet();
            cs.clone(root);
            cs.constrainHeight(R.id.llTopMusics, (int) getResources().getDimension(R.dimen.top_musics_low_height));
            cs.clear(R.id.llTopMusics, ConstraintSet.TOP);
            cs.applyTo(root);

            ibtnUArrow.animate().rotation(0).setDuration(500);

            imgEqCircle.setVisibility(View.VISIBLE);
            ibtnHeadphone.setVisibility(View.VISIBLE);

            isDown = true;
        }

    }

    /**
     * Converts dp to pixels using the screen density, e.g. 8 dp at density 2.0 gives 16.0 px.
     */
    private float DPToPixel(float dp) {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * A null bitmap, as from a failed cover fetch, is replaced by the bundled music_cover; either
     * is drawn with 8 dp rounded corners.
     */
    void setImgCover (Bitmap result) {
        Resources res = getResources();
        if (result == null)
            result = BitmapFactory.decodeResource(res, R.drawable.music_cover);

        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, result);
        dr.setCornerRadius(DPToPixel(8));

        imgCover.setImageDrawable(dr);
    }

    /**
     * Brings the screen back to idle from searching or from a shown result, undoing the layout
     * changes of search and musicFound. State and isWorking are reset only at the end, after the
     * views are restored.
     */
    void setState0() {
        // Interrupting wakes the timer thread from its ten-second sleep early.
        if (!tSearch.isInterrupted()) {
            try {
                tSearch.interrupt();
            }
            catch (Exception e) {
            }
        }

        llTopMusics.setVisibility(View.VISIBLE);
        imgEqCircle.setVisibility(View.VISIBLE);

        llTopMusics.startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_music_reverse));
        llheader.startAnimation(AnimationUtils.loadAnimation(this, R.anim.header_reverse));
        ibtnHeadphone.startAnimation(AnimationUtils.loadAnimation(this, R.anim.size_reserve));
        ibtnHeadphone.clearAnimation();

        hideVisualizer();

        flRatingbox.setVisibility(View.GONE);
        llMusicBox.setVisibility(View.GONE);


        // Fades the circle back to full opacity, undoing the fade to 0 done in search.
        imgEqCircle.animate().alpha(1).setDuration(500);

        ibtnBackLayer.setVisibility(View.GONE);

        ConstraintSet set = new ConstraintSet();
        set.clone(root);
        set.connect(R.id.ibtnHeadhone, ConstraintSet.TOP, R.id.llHeader, ConstraintSet.BOTTOM, 0);
        set.connect(R.id.ibtnHeadhone, ConstraintSet.BOTTOM, R.id.llTopMusics, ConstraintSet.TOP, 0);
        set.applyTo(root);

        state = 0;
        isWorking = false;
    }

    /**
     * Builds a new RecordWavMaster for each search, giving it the reply callback, the visualizer
     * view and this activity before starting it.
     */
    void Showvisualizer() {
        rv = new RecordWavMaster(result);
        rv.visualizer = visualizer;
        rv.ctx = this;

        visualizer.setVisibility(View.VISIBLE);
        rv.recordWavStart();

        // Stops recording after 10 seconds unless interrupted first
        tSearch = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);

                    rv.recordWavStop();
                } catch (InterruptedException e) {

                }

                // Reached after a full wait and after an interrupt alike, so the release always
                // runs; after an interrupt, recordWavStop is skipped.
                rv.releaseRecord();
            }
        });

        tSearch.start();
    }

    /**
     * Shared by setState0 and musicFound: releases the visualizer and stops the sampler before
     * hiding the view.
     */
    void hideVisualizer() {
        visualizer.release();
        recordingSampler.stopRecording();
        visualizer.setVisibility(View.GONE);
    }

    /**
     * Asks for one missing permission at a time, recording first, then returns;
     * onRequestPermissionsResult calls search again after a grant. Below API 23 these runtime
     * checks are skipped, since permissions are granted at install there.
     */
    void search() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                return;
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return;
            }
        }

        // Without a network only a toast appears; state stays 0 and nothing is started.
        if (!SocketClient.isNetworkConnected(MainActivity.this)) {
            Toast.makeText(MainActivity.this, getResources().getText(R.string.CheckInternetConnection), Toast.LENGTH_LONG).show();
            return;
        }

        // The back layer stays visible while searching; musicFound and setState0 hide it again.
        ibtnBackLayer.setVisibility(View.VISIBLE);

        Showvisualizer();
        llTopMusics.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.top_music));
        llheader.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.header));
        ibtnHeadphone.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.size));
        llTopMusics.clearAnimation();

        llTopMusics.setVisibility(View.GONE);
        imgEqCircle.setVisibility(View.GONE);
        imgEqCircle.animate().alpha(0).setDuration(500);

        // Set last, after the UI changes; from here the reply callback accepts replies.
        state = 1;
        isWorking = true;
    }

    @Override
    public void onBackPressed() {
        // Back first cancels a search or leaves a result, then collapses an expanded list. Only
        // after that does it count toward exit.
        if (state != 0)
            setState0();
        else if (!isDown) {
            TopBoxController();
        }
        else {
            if (backCount < 1) {
                backCount += 1;
                Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_SHORT).show();
            } else {
                backCount = 0;
                super.onBackPressed();
            }

            // Each press in this branch schedules its own reset after 2000 ms. Two presses 1.5 s
            // apart exit; presses 2.5 s apart show the hint twice, because the first reset runs in
            // between.
            Timer t = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    backCount = 0;
                }
            };

            t.schedule(tt, 2000);
        }
    }

    /**
     * Moves from state 1 to state 2: hides the visualizer and back layer, shows the rating and
     * cover boxes with the rating cleared to 0, and pins the headphone between the rating box and
     * the screen bottom.
     */
    public void musicFound() {
        ibtnBackLayer.setVisibility(View.GONE);
        hideVisualizer();
        llheader.clearAnimation();

        flRatingbox.setVisibility(View.VISIBLE);
        rate.setRating(0);
        llMusicBox.setVisibility(View.VISIBLE);

        ConstraintSet set = new ConstraintSet();
        set.clone(root);
        set.connect(R.id.ibtnHeadhone, ConstraintSet.TOP, R.id.flRatingBar, ConstraintSet.BOTTOM, 0);
        set.connect(R.id.ibtnHeadhone, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        set.applyTo(root);

        state = 2;
        isWorking = false;
    }

    /**
     * Sets the JVM default locale and this activity's resource configuration. Locale normalises
     * case, so ("FA", "ir") becomes fa_IR. API 17 and later use setLocale; older versions set the
     * locale field directly.
     */
    public void SetLocale(String Lang, String country) {
        Locale locale = new Locale(Lang, country);
        Locale.setDefault(locale);

        Configuration config = getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        }
        else {
            config.locale = locale;
        }

        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * Whichever of the two permissions is granted, search runs again. It checks both permissions
     * and asks for the next one still missing. A denial asks nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The two arrays run in parallel. An empty result, which Android gives when the request is
        // cancelled, does nothing.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    continue;

                if (Manifest.permission.RECORD_AUDIO.equals(permission))
                    search();

                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
                    search();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down both ad types before the activity's own teardown.
        AdadFullscreenBannerAd.destroy();
        AdadVideoAd.destroy();
        super.onDestroy();
    }
}
