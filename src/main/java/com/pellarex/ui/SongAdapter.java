/*
 * Binds song JSON objects into rows that show name and artist, plus play and add-to-album buttons.
 * Both buttons call back into the owning MusicActivity.
 */
package com.pellarex.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pellarex.R;

import java.util.ArrayList;
import java.util.List;

class SongAdapter extends RecyclerView.Adapter<SongAdapter.VH> {
    private final MusicActivity activity;
    /**
     * Kept as passed rather than copied, so changes the caller makes to this list need a notify
     * call before they show.
     */
    List<JsonObject> items;

    SongAdapter(MusicActivity activity, List<JsonObject> items) { this.activity = activity; this.items = items; }

    @Override public VH onCreateViewHolder(ViewGroup p, int vt) {
        return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_song, p, false));
    }
    @Override public void onBindViewHolder(VH h, int pos) {
        JsonObject s = items.get(pos);
        // A song without a name field fails here, because Gson's get returns null for a missing
        // key; artist is optional and shows blank when absent.
        h.tvName.setText(s.get("name").getAsString());
        h.tvArtist.setText(s.has("artist") ? s.get("artist").getAsString() : "");
        // Playback gets a copy of the whole list plus this row's index at the time of the tap.
        // The queue is therefore unaffected by later changes to items.
        h.btnPlay.setOnClickListener(v -> activity.playSongList(new ArrayList<>(items), h.getBindingAdapterPosition()));
        // Unlike play, this captures the object bound at this time rather than looking up the
        // position when tapped.
        h.btnAdd.setOnClickListener(v -> activity.showAddToAlbumDialog(s));
    }
    @Override public int getItemCount() { return items.size(); }
    static class VH extends RecyclerView.ViewHolder {
        TextView tvName, tvArtist; Button btnPlay, btnAdd;
        VH(View v) { super(v); tvName = v.findViewById(R.id.tvSongName); tvArtist = v.findViewById(R.id.tvSongArtist); btnPlay = v.findViewById(R.id.btnPlaySong); btnAdd = v.findViewById(R.id.btnAddToAlbum); }
    }
}
