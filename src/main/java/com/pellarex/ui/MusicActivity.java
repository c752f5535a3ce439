/*
 * Lists songs from a search request and the user's albums, and drives a bound MusicService through
 * a now-playing bar. onCreate wires the views, starts and binds the service and fetches both
 * lists. When the service connects, this screen becomes its playback listener and copies the
 * current song into the bar. Two tabs swap one RecyclerView between a song adapter and an album
 * adapter, each backed by a list that the network callbacks refill. Album dialogs create albums
 * and add songs through the API, reloading the album list after each success.
 */
package com.pellarex.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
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

public class MusicActivity extends AppCompatActivity implements MusicService.OnPlaybackChangeListener {

    RecyclerView rvMusic;
    EditText etSearch;
    Button btnSearch, btnTabAll, btnTabAlbums;
    boolean showAlbums = false;

    SongAdapter songAdapter;
    AlbumAdapter albumAdapter;
    /**
     * These lists are cleared and refilled in place by loadSongs and loadAlbumsData, never
     * replaced. Each refill is followed by notifyDataSetChanged on the adapter built from that
     * list in onCreate.
     */
    List<JsonObject> allSongs = new ArrayList<>();
    List<JsonObject> albums = new ArrayList<>();

    LinearLayout llNowPlaying;
    TextView tvNowPlayingTitle, tvNowPlayingArtist;
    Button btnPlayPause, btnPrev, btnNext, btnShuffle;

    MusicService musicService;
    /**
     * True only between onServiceConnected and a disconnect or onDestroy. Every control checks it
     * because musicService is null until the connection arrives.
     */
    boolean serviceBound = false;
    /**
     * Built once in onCreate from the stored token, so a token saved later is not used until the
     * screen is created again.
     */
    String bearer;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because MusicService.onBind returns its MusicBinder.
            musicService = ((MusicService.MusicBinder) binder).getService();
            serviceBound = true;
            // Registering before the sync means song changes that happen from here on also reach
            // the bar.
            musicService.setListener(MusicActivity.this);
            // 同步当前播放状态到UI
            syncUiFromService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            musicService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        if (getSupportActionBar() != null) getSupportActionBar().setTitle("音乐");

        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        // Every request in this screen sends this value as its first argument.
        bearer = "Bearer " + prefs.getString("access_token", "");

        rvMusic = findViewById(R.id.rvMusic);
        etSearch = findViewById(R.id.etMusicSearch);
        btnSearch = findViewById(R.id.btnMusicSearch);
        btnTabAll = findViewById(R.id.btnTabAll);
        btnTabAlbums = findViewById(R.id.btnTabAlbums);

        llNowPlaying = findViewById(R.id.llNowPlaying);
        tvNowPlayingTitle = findViewById(R.id.tvNowPlayingTitle);
        tvNowPlayingArtist = findViewById(R.id.tvNowPlayingArtist);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);
        btnShuffle = findViewById(R.id.btnShuffle);

        rvMusic.setLayoutManager(new LinearLayoutManager(this));
        songAdapter = new SongAdapter(this, allSongs);
        albumAdapter = new AlbumAdapter(this, albums);
        // The song adapter is shown first, matching showAlbums starting false.
        rvMusic.setAdapter(songAdapter);

        btnSearch.setOnClickListener(v -> loadSongs(etSearch.getText().toString().trim()));
        // The keyboard action runs the same search as the button and returns true, so the event is
        // consumed for any action.
        etSearch.setOnEditorActionListener((v, a, e) -> { loadSongs(etSearch.getText().toString().trim()); return true; });
        btnTabAll.setOnClickListener(v -> switchTab(false));
        btnTabAlbums.setOnClickListener(v -> switchTab(true));

        btnPlayPause.setOnClickListener(v -> {
            if (serviceBound) musicService.togglePlayPause();
        });
        btnPrev.setOnClickListener(v -> {
            if (serviceBound) musicService.prev();
        });
        btnNext.setOnClickListener(v -> {
            if (serviceBound) musicService.next();
        });
        // The tint and toast are read from the service's own isShuffled right after toggling, so
        // they follow the service rather than a local copy.
        btnShuffle.setOnClickListener(v -> {
            if (serviceBound) {
                musicService.toggleShuffle();
                boolean on = musicService.isShuffled;
                btnShuffle.setBackgroundTintList(android.content.res.ColorStateList.valueOf(on ? 0xFFE94560 : 0xFF0F3460));
                Toast.makeText(this, on ? "随机已开启" : "随机已关闭", Toast.LENGTH_SHORT).show();
            }
        });

        // 启动并绑定 Service
        Intent serviceIntent = new Intent(this, MusicService.class);
        // Starting the service as well as binding keeps it alive after onDestroy unbinds; a
        // service that is only bound is destroyed when its last client unbinds.
        startService(serviceIntent);
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        // Both lists are fetched once here; later song loads come only from the search box, and
        // later album loads only after an album change.
        loadSongs("");
        loadAlbumsData();
    }

    /**
     * Called only from onServiceConnected, so musicService is set. With no current song the bar is
     * left as the layout has it.
     */
    private void syncUiFromService() {
        JsonObject current = musicService.getCurrentSong();
        if (current != null) {
            // "name" is read unconditionally, while "artist" is optional and falls back to blank.
            tvNowPlayingTitle.setText(current.get("name").getAsString());
            tvNowPlayingArtist.setText(current.has("artist") ? current.get("artist").getAsString() : "");
            llNowPlaying.setVisibility(View.VISIBLE);
            btnPlayPause.setText(musicService.isPlaying() ? "⏸" : "▶");
        }
    }

    // ===== OnPlaybackChangeListener =====
    @Override
    public void onSongChanged(JsonObject song, boolean isPlaying) {
        // Posted to the UI thread so the views are touched there whatever thread the service calls
        // from.
        runOnUiThread(() -> {
            tvNowPlayingTitle.setText(song.get("name").getAsString());
            tvNowPlayingArtist.setText(song.has("artist") ? song.get("artist").getAsString() : "");
            llNowPlaying.setVisibility(View.VISIBLE);
            btnPlayPause.setText(isPlaying ? "⏸" : "▶");
        });
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        runOnUiThread(() -> btnPlayPause.setText(isPlaying ? "⏸" : "▶"));
    }

    /**
     * Restyles both tab buttons and swaps adapters; the lists themselves are not reloaded.
     */
    void switchTab(boolean isAlbums) {
        showAlbums = isAlbums;
        if (isAlbums) {
            rvMusic.setAdapter(albumAdapter);
            btnTabAlbums.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFE94560));
            btnTabAlbums.setTextColor(0xFFFFFFFF);
            btnTabAll.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF16213E));
            btnTabAll.setTextColor(0xFFAAAAAA);
            // 隐藏搜索栏
            etSearch.setVisibility(View.GONE);
            btnSearch.setVisibility(View.GONE);
        } else {
            rvMusic.setAdapter(songAdapter);
            btnTabAll.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFE94560));
            btnTabAll.setTextColor(0xFFFFFFFF);
            btnTabAlbums.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF16213E));
            btnTabAlbums.setTextColor(0xFFAAAAAA);
            // 显示搜索栏
            etSearch.setVisibility(View.VISIBLE);
            btnSearch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Retrofit delivers these callbacks on the main thread, so the list and adapter can be changed
     * directly. A non-success HTTP reply leaves the list as it was and shows nothing; only a
     * failed call shows the toast.
     */
    void loadSongs(String q) {
        ApiClient.getApiService().searchSongs(bearer, q).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    allSongs.clear();
                    // The reply is an object whose "songs" array holds one JSON object per song.
                    JsonArray arr = response.body().getAsJsonArray("songs");
                    for (int i = 0; i < arr.size(); i++) allSongs.add(arr.get(i).getAsJsonObject());
                    songAdapter.notifyDataSetChanged();
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(MusicActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    void loadAlbumsData() {
        // Unlike the song search, this reply is a top-level array of album objects.
        ApiClient.getApiService().getMusicAlbumsList(bearer).enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.isSuccessful() && response.body() != null) {
                    albums.clear();
                    for (int i = 0; i < response.body().size(); i++)
                        albums.add(response.body().get(i).getAsJsonObject());
                    albumAdapter.notifyDataSetChanged();
                }
            }
            @Override public void onFailure(Call<JsonArray> call, Throwable t) {
                Toast.makeText(MusicActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The list is copied into a new ArrayList, so later refills of allSongs do not change the
     * service's queue. The service is made foreground before setQueue starts loading the song.
     */
    void playSongList(List<JsonObject> songs, int startIndex) {
        if (!serviceBound || songs.isEmpty()) return;
        musicService.startForegroundService(); // 提升为前台 Service
        musicService.setQueue(new ArrayList<>(songs), startIndex);
    }

    /**
     * With no albums, only a prompt to create one is shown. Otherwise the rows are the album names
     * plus one extra row, e.g. two albums give three rows and row 2 opens the create dialog.
     */
    void showAddToAlbumDialog(JsonObject song) {
        if (albums.isEmpty()) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("添加到专辑").setMessage("还没有专辑，创建新专辑？")
                .setPositiveButton("创建", (d, w) -> showCreateAlbumDialog(song))
                .setNegativeButton("取消", null).show();
            return;
        }
        String[] names = new String[albums.size() + 1];
        for (int i = 0; i < albums.size(); i++) names[i] = albums.get(i).get("name").getAsString();
        names[albums.size()] = "+ 新建专辑";
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("选择专辑")
            .setItems(names, (d, i) -> {
                if (i == albums.size()) showCreateAlbumDialog(song);
                else {
                    // The album id and the song id are both read as ints from their JSON objects.
                    int albumId = albums.get(i).get("id").getAsInt();
                    JsonObject body = new JsonObject();
                    body.addProperty("song_id", song.get("id").getAsInt());
                    ApiClient.getApiService().addSongToAlbum(bearer, albumId, body).enqueue(new Callback<JsonObject>() {
                        @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                            // On success the album list is reloaded; a failure or a non-success
                            // reply is silent.
                            if (r.isSuccessful()) { Toast.makeText(MusicActivity.this,"已添加",Toast.LENGTH_SHORT).show(); loadAlbumsData(); }
                        }
                        @Override public void onFailure(Call<JsonObject> c, Throwable t) {}
                    });
                }
            }).show();
    }

    /**
     * Creates an album and, when songToAdd is not null, adds that song to it. A null songToAdd
     * only creates the album.
     */
    void showCreateAlbumDialog(JsonObject songToAdd) {
        EditText et = new EditText(this);
        et.setHint("专辑名称");
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("新建专辑").setView(et)
            .setPositiveButton("创建", (d, w) -> {
                String name = et.getText().toString().trim();
                // A blank name closes the dialog without sending anything.
                if (name.isEmpty()) return;
                JsonObject body = new JsonObject(); body.addProperty("name", name);
                ApiClient.getApiService().createMusicAlbum(bearer, body).enqueue(new Callback<JsonObject>() {
                    @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                        if (r.isSuccessful() && r.body() != null) {
                            // The new album's id comes from the reply and is used for the
                            // follow-up add. The albums are reloaded once after creation and again
                            // after the add succeeds.
                            int albumId = r.body().get("id").getAsInt();
                            Toast.makeText(MusicActivity.this,"专辑已创建",Toast.LENGTH_SHORT).show();
                            loadAlbumsData();
                            if (songToAdd != null) {
                                JsonObject b2 = new JsonObject(); b2.addProperty("song_id", songToAdd.get("id").getAsInt());
                                ApiClient.getApiService().addSongToAlbum(bearer, albumId, b2).enqueue(new Callback<JsonObject>() {
                                    @Override public void onResponse(Call<JsonObject> c2, Response<JsonObject> r2) {
                                        if (r2.isSuccessful()) { Toast.makeText(MusicActivity.this,"已添加",Toast.LENGTH_SHORT).show(); loadAlbumsData(); }
                                    }
                                    @Override public void onFailure(Call<JsonObject> c2, Throwable t) {}
                                });
                            }
                        } else Toast.makeText(MusicActivity.this,"创建失败",Toast.LENGTH_SHORT).show();
                    }
                    @Override public void onFailure(Call<JsonObject> c, Throwable t) { Toast.makeText(MusicActivity.this,"创建失败",Toast.LENGTH_SHORT).show(); }
                });
            }).setNegativeButton("取消", null).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate always binds, so the connection is unbound even when it has not connected yet;
        // a late connection then never registers this destroyed screen.
        if (serviceBound) {
            musicService.setListener(null); // 解除监听，不影响播放
            serviceBound = false;
        }
        unbindService(connection);
        // Service 继续在后台运行，不调用 stopSelf()
    }
}
