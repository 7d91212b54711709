/*
 * Shows recently played tracks in a ListView. onCreateView binds an adapter to the songs list, and
 * each onResume starts a worker thread that fetches the "History" data. The worker splits each
 * "Artist - Title" string into a Song, then swaps the list contents on the UI thread through the
 * activity saved in onAttach and notifies the adapter.
 */
package com.calteto.mf14095a0e;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    View v;
    Activity activity;
    /**
     * The same list instance is handed to the adapter, so updates clear and refill it rather than
     * replacing the reference.
     */
    ArrayList<Song> songs = new ArrayList<>();

    SongHistoryListAdapter songHistoryListAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof Activity){
            // Kept only when the host is an Activity; the worker thread needs it for
            // runOnUiThread.
            activity = ((Activity) context);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return v;
    }

    @Override
    public void onResume(){
        Log.d("RESUMING", "RESUMING");
        // The list is fetched again on every resume, so returning to the screen shows fresh
        // history.
        getHistory();
        super.onResume();
    }

    private void initListView(){
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);
        ListView lvMain = v.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory(){
        new Thread() {
            public void run() {
                // A blocking network request, which is why it runs on this worker thread; a null
                // result leaves the list unchanged.
                JSONObject returnedInfo = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();
                if(returnedInfo != null) {

                    try {
                        JSONArray tracks = returnedInfo.getJSONArray("tracks");

                        // The entries are collected apart and take the list's place on the UI
                        // thread, so a failed fetch or a JSON error partway through keeps the
                        // previous entries.
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for(int i = 0; i < tracks.length(); i++) {
                            JSONObject currentTrack = tracks.getJSONObject(i);

                            // Never filled from the response, so every Song built here has an
                            // empty time.
                            String playedAt = "";
                            String artist = "";
                            String title = "";

                            //If title does not contain artist name
                            if (!currentTrack.getString("title").contains(" - ")) {
                                title = currentTrack.getString("title");
                            } else {
                                // Splits the same way as the notification updater: "Artist - Song"
                                // gives artist "Artist" and title "Song", and extra parts after
                                // the second are dropped.
                                String[] artistAndTitle = currentTrack.getString("title").split(" - ");

                                if (artistAndTitle.length != 0) {
                                    if (artistAndTitle.length == 1)
                                        title = artistAndTitle[0];
                                    else {
                                        artist = artistAndTitle[0];
                                        title = artistAndTitle[1];
                                    }
                                }
                            }
                            //Only use track artwork if streaming live
                            if(config.getLive()){
                                // Live streams use the track's "artwork_url" as the image;
                                // otherwise no image URL is set. The large image URL is empty in
                                // both cases.
                                fetched.add(new Song(title, artist, currentTrack.getString("artwork_url"), "", playedAt));
                            }
                            else fetched.add(new Song(title, artist, "", "", playedAt));
                        }

                        // The adapter's list changes and is notified on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        // Raised, for example, by a missing "tracks" array, a track without
                        // "title", or a live track without "artwork_url"; the whole batch is then
                        // dropped.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
