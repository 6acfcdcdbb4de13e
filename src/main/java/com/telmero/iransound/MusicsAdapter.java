/*
 * Shows a SparseArray of Music items in a RecyclerView, one inflated row per entry, looked up by
 * position through keyAt. Each bound row gets its title, artist and a web-search button. For the
 * cover it uses the item's own bitmap, or else fetches one by artist. A fetched cover is applied
 * on the activity's UI thread, and only if the row still shows that artist.
 */
package com.telmero.iransound;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URISyntaxException;

public class MusicsAdapter extends RecyclerView.Adapter<MusicsAdapter.MusicsViewHolder> {

    /**
     * Starts the search intent, posts cover results to the UI thread and supplies resources; set
     * by the constructor.
     */
    Activity activity;

    @NonNull
    @Override
    public MusicsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_item_layout, parent, false);
        return new MusicsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MusicsViewHolder holder, int position) {
        // keyAt turns the position into a key, so keys need not be contiguous: with keys 0, 1 and
        // 5, position 2 shows key 5.
        Music m = _musics.get(_musics.keyAt(position));

        holder.txtName.setText(m.Name);
        holder.txtArtist.setText(m.Artist);

        // Replaced on every bind and reads the row's texts at click time, so a recycled row
        // searches for what it currently shows.
        holder.ibtnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = Intent.parseUri("https://www.google.com/search?q=" + Uri.encode(holder.txtArtist.getText() + " " + holder.txtName.getText()), Intent.URI_INTENT_SCHEME);
                    activity.startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        });

        if (m.image != null) {
            holder._imgCover.setImageBitmap(m.image);
        }
        else {
            // The fetched bitmap is not stored in m.image, so binding the same item again fetches
            // again.
            SocketClient.GetImage(m.Artist, new SocketClient.IImageResponse() {
                @Override
                public void OnResponse(final Bitmap result) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A holder rebound to another artist meanwhile keeps its own cover.
                            if (holder.txtArtist.getText().toString().equals(m.Artist))
                                holder._imgCover.setImageDrawable(RoundBitmap(result));
                        }
                    });
                }

                // On failure the row keeps whatever cover it already shows.
                @Override
                public void OneError(String message) {

                }
            }, activity);
        }
    }

    /**
     * Same rounding as MainActivity.setImgCover: a null bitmap becomes the bundled cover, and
     * corners are 8 dp.
     */
    private RoundedBitmapDrawable RoundBitmap(Bitmap result) {
        Resources res = activity.getResources();
        if (result == null)
            result = BitmapFactory.decodeResource(res, R.drawable.music_cover);

        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, result);
        dr.setCornerRadius(DPToPixel(8));

        return dr;
    }

    private float DPToPixel(float dp) {
        Resources r = this.activity.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    @Override
    public int getItemCount() {
        // Counts entries, not the largest key.
        return _musics.size();
    }

    public class MusicsViewHolder extends RecyclerView.ViewHolder {

        private TextView txtName, txtArtist;
        private AppCompatImageButton ibtnDownload;
        private AppCompatImageView _imgCover;

        public MusicsViewHolder(@NonNull View itemView) {
            super(itemView);

            ibtnDownload = itemView.findViewById(R.id.ibtnDownload);
            txtName = itemView.findViewById(R.id.txtMusicName);
            txtArtist = itemView.findViewById(R.id.txtArtist);
            _imgCover = itemView.findViewById(R.id.imgCover);

            // Outline clipping exists only from API 21, so older versions skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                _imgCover.setClipToOutline(true);
        }
    }

    /**
     * Kept as passed in, without a copy; rows are shown in key order through keyAt.
     */
    private SparseArray<Music> _musics;
    
    public MusicsAdapter(SparseArray<Music> musics, Activity act) {
        this._musics = musics;
        this.activity = act;
    }
}
