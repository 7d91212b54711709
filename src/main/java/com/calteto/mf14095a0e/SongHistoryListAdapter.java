/*
 * Builds the history rows, loading missing artwork on a new thread per row and caching it. The
 * fetched bitmap lands on the row through post, on the UI thread. It is shown only if the row
 * still carries the same URL tag.
 */
package com.calteto.mf14095a0e;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * One row per song: its artwork, where it has one, its title and its artist.
 */
public class SongHistoryListAdapter extends ArrayAdapter<Song> {
    private MemoryCache cache = new MemoryCache();

    public SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        super(context, 0, songs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.song_row, parent, false);

        // song.imageUrl must not be null: isEmpty below is called on it directly.
        final Song song = getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(song.title);
        ((TextView) convertView.findViewById(R.id.artist)).setText(song.artist);

        final ImageView artwork = convertView.findViewById(R.id.artwork);
        // The tag tells a recycled row which image it waits for.
        artwork.setTag(song.imageUrl);
        Bitmap cached = cache.get(song.imageUrl);
        // A null here clears the image a recycled row still shows from its previous song.
        artwork.setImageBitmap(cached);
        artwork.setVisibility(song.imageUrl.isEmpty() ? View.GONE : View.VISIBLE);

        // A fetch starts only for a non-empty URL that is not cached yet, so a row built after the
        // fetch finished shows the image without any thread.
        if (!song.imageUrl.isEmpty() && cached == null) {
            new Thread() {
                public void run() {
                    try (InputStream input = new URL(song.imageUrl).openStream()) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(input);
                        // decodeStream gives null on undecodable data; put drops it, so the next
                        // getView for that song fetches again.
                        cache.put(song.imageUrl, bitmap);
                        artwork.post(new Runnable() {
                            @Override
                            public void run() {
                                // By now the row may show another song; its tag then differs and
                                // this bitmap is not shown there.
                                if (song.imageUrl.equals(artwork.getTag()))
                                    artwork.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        return convertView;
    }
}
