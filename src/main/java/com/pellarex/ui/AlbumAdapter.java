/*
 * Binds album JSON objects supplied by MusicActivity to rows that show each album's name and song
 * count, with buttons to play or delete the album. Playing hands the songs embedded in the album
 * object to the activity's playSongList, starting from the first song. Deleting asks for
 * confirmation, calls the server with the activity's bearer and, on success, has the activity
 * reload its albums.
 */
package com.pellarex.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.VH> {
    /**
     * Read on every bind and by getItemCount, so whatever list is assigned here decides the rows
     * shown.
     */
    List<JsonObject> items;
    private final MusicActivity activity;

    AlbumAdapter(MusicActivity activity, List<JsonObject> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_music_album, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        JsonObject album = items.get(position);
        // Each album needs a name and an id: get returns null for a missing key, and calling
        // getAsString or getAsInt on that throws, whereas song_count falls back to 0.
        holder.tvName.setText(album.get("name").getAsString());
        int cnt = album.has("song_count") ? album.get("song_count").getAsInt() : 0;
        // The count comes from song_count, not from the size of the songs array, so the two can
        // differ.
        holder.tvCount.setText(cnt + " 首歌曲");

        // Listeners are set again on every bind, so a recycled holder acts on the album now at
        // this position rather than the one it showed before.
        holder.btnPlay.setOnClickListener(v -> {
            // The song list is built at tap time from the album's songs array; without that key or
            // with an empty array, a toast is shown and nothing plays.
            List<JsonObject> songs = new ArrayList<>();
            if (album.has("songs")) {
                JsonArray arr = album.getAsJsonArray("songs");
                for (int i = 0; i < arr.size(); i++)
                    songs.add(arr.get(i).getAsJsonObject());
            }
            if (songs.isEmpty()) { Toast.makeText(activity, "专辑暂无歌曲", Toast.LENGTH_SHORT).show(); return; }
            activity.playSongList(songs, 0);
        });

        holder.btnDelete.setOnClickListener(v ->
                new AlertDialog.Builder(activity)
                        .setTitle("删除专辑")
                        .setMessage("确认删除「" + album.get("name").getAsString() + "」？")
                        .setPositiveButton("删除", (d, w) -> {
                            // The id is read only after the user confirms the deletion.
                            int aid = album.get("id").getAsInt();
                            ApiClient.getApiService().deleteMusicAlbum(activity.bearer, aid)
                                    .enqueue(new Callback<JsonObject>() {
                                        @Override
                                        public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                                            // The list is reloaded only on success.
                                            if (r.isSuccessful()) {
                                                Toast.makeText(activity, "已删除", Toast.LENGTH_SHORT).show();
                                                activity.loadAlbumsData();
                                            } else Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
                                        }
                                        @Override
                                        public void onFailure(Call<JsonObject> c, Throwable t) {
                                            Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        })
                        .setNegativeButton("取消", null).show());
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * Holds the four row views, looked up once per inflated row.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvName, tvCount;
        Button btnPlay, btnDelete;
        VH(View v) {
            super(v);
            tvName  = v.findViewById(R.id.tvAlbumName);
            tvCount = v.findViewById(R.id.tvAlbumCount);
            btnPlay   = v.findViewById(R.id.btnPlayAlbum);
            btnDelete = v.findViewById(R.id.btnDeleteAlbum);
        }
    }
}
