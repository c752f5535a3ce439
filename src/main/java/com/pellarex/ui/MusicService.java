/*
 * Plays a queue of song JSON objects through one MediaPlayer and shows a media notification whose
 * buttons send action intents back into onStartCommand. Clients bind through MusicBinder, set a
 * queue and hear about song and play-state changes through a single listener. A song plays from
 * its cache file when one is non-empty; otherwise it streams from its URL and is downloaded in the
 * background once prepared. playCurrent replaces the player for every song, and completion moves
 * to the next song, wrapping at the end.
 */
package com.pellarex.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.media.app.NotificationCompat;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MusicService extends Service {

    /**
     * A new player is made for each song. It is null before the first playCurrent and after
     * onDestroy.
     */
    MediaPlayer mediaPlayer;
    private final IBinder binder = new MusicBinder();

    List<JsonObject> queue = new ArrayList<>();
    /**
     * currentIndex points into queue. prepared becomes true only when the current player finishes
     * prepareAsync. isPlaying is the wanted state, and the prepared listener follows it.
     */
    int currentIndex = 0;
    boolean isPlaying = false;
    boolean isShuffled = false;
    boolean prepared = false;

    public static final String CHANNEL_ID = "music_channel";
    public static final String ACTION_PLAY_PAUSE = "com.pellarex.PLAY_PAUSE";
    public static final String ACTION_NEXT = "com.pellarex.NEXT";
    public static final String ACTION_PREV = "com.pellarex.PREV";
    public static final String ACTION_STOP = "com.pellarex.STOP";

    public interface OnPlaybackChangeListener {
        void onSongChanged(JsonObject song, boolean isPlaying);
        void onPlayStateChanged(boolean isPlaying);
    }
    /**
     * Only one listener is kept; the screen sets it on connect and clears it with null on destroy.
     */
    OnPlaybackChangeListener listener;

    public class MusicBinder extends Binder {
        public MusicService getService() { return MusicService.this; }
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system receives a null intent, which is ignored here.
        if (intent != null) {
            String action = intent.getAction();
            // These actions arrive from the notification buttons built in buildNotification.
            if (ACTION_PLAY_PAUSE.equals(action)) togglePlayPause();
            else if (ACTION_NEXT.equals(action)) next();
            else if (ACTION_PREV.equals(action)) prev();
            else if (ACTION_STOP.equals(action)) {
                // A bound service outlives stopSelf, so playback is paused and the notification
                // taken down here.
                if (isPlaying) togglePlayPause();
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
        }
        return START_STICKY; // Service 被系统杀死后会自动重启
    }

    /**
     * startIndex is not checked here; if it is out of range, playCurrent returns and the new queue
     * is kept without playing.
     */
    public void setQueue(List<JsonObject> songs, int startIndex) {
        queue.clear();
        queue.addAll(songs);
        currentIndex = startIndex;
        playCurrent();
    }

    public void playCurrent() {
        if (queue.isEmpty() || currentIndex < 0 || currentIndex >= queue.size()) return;
        JsonObject song = queue.get(currentIndex);
        // Each song must carry "url" and "id"; "id" also names its cache file.
        String url = song.get("url").getAsString();
        int songId = song.get("id").getAsInt();

        // The old player is released first, so only one song can sound at a time.
        if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
        mediaPlayer = new MediaPlayer();
        // The new song is meant to play; a pause before it is prepared clears this and holds it.
        prepared = false; isPlaying = true;
        mediaPlayer.setAudioAttributes(
            new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        );

        File cacheFile = getCacheFile(songId);
        try {
            // An empty cache file is treated as missing and the song streams from its URL.
            if (cacheFile.exists() && cacheFile.length() > 0) {
                mediaPlayer.setDataSource(cacheFile.getAbsolutePath());
            } else {
                mediaPlayer.setDataSource(url);
            }
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mp -> {
                prepared = true;
                if (isPlaying) mp.start();
                // Caching starts only once the player is prepared, and only when no usable cache
                // file exists yet.
                if (!cacheFile.exists() || cacheFile.length() == 0) downloadToCache(url, cacheFile);
                updateNotification();
                // The listener gets the current isPlaying, so a song paused while preparing is
                // reported as paused.
                if (listener != null) listener.onSongChanged(song, isPlaying);
            });
            // Completion advances through next, so after the last song playback wraps to the
            // first.
            mediaPlayer.setOnCompletionListener(mp -> next());
            // Returning false makes MediaPlayer call the completion listener, so a song that fails
            // moves on to the next.
            mediaPlayer.setOnErrorListener((mp, w, e) -> false);
        } catch (Exception e) {
            // Reached when setDataSource fails. isPlaying stays true and prepared false until
            // another song is played.
            Toast.makeText(this, "无法加载", Toast.LENGTH_SHORT).show();
        }
    }

    public void next() {
        if (queue.isEmpty()) return;
        // With three songs, index 2 goes to 0.
        currentIndex = (currentIndex + 1) % queue.size();
        playCurrent();
    }

    public void prev() {
        if (queue.isEmpty()) return;
        // Java's % keeps the sign of the dividend, hence the added size: with three songs, index 0
        // gives (-1 + 3) % 3 = 2.
        currentIndex = ((currentIndex - 1) % queue.size() + queue.size()) % queue.size();
        playCurrent();
    }

    public void togglePlayPause() {
        // Before any song has been prepared there is no player, and this does nothing. While the
        // player prepares only the flag changes, and the prepared listener follows it.
        if (mediaPlayer == null) return;
        if (isPlaying) { if (prepared) mediaPlayer.pause(); isPlaying = false; }
        else { if (prepared) mediaPlayer.start(); isPlaying = true; }
        // The notification is rebuilt so its middle button shows the new state, then the listener
        // is told.
        updateNotification();
        if (listener != null) listener.onPlayStateChanged(isPlaying);
    }

    public void toggleShuffle() {
        isShuffled = !isShuffled;
        // The queue is shuffled in place and the playing song moved to its front, so index 0 goes on
        // naming it. Turning shuffle off keeps the shuffled order.
        if (isShuffled) {
            JsonObject playing = getCurrentSong();
            java.util.Collections.shuffle(queue);
            // Example: queue [A, B, C] playing B shuffles to [C, B, A], and the swap gives [B, C,
            // A]. The current song keeps playing, and next goes to index 1.
            if (playing != null) java.util.Collections.swap(queue, 0, queue.indexOf(playing));
            currentIndex = 0;
        }
    }

    public JsonObject getCurrentSong() {
        // Returns null for an empty queue or an index out of range, which callers treat as nothing
        // playing.
        if (queue.isEmpty() || currentIndex < 0 || currentIndex >= queue.size()) return null;
        return queue.get(currentIndex);
    }

    public boolean isPlaying() { return isPlaying; }
    public void setListener(OnPlaybackChangeListener l) { this.listener = l; }

    /**
     * Files live at cache/music/song_<id>.mp3, and the folder is created on first use.
     */
    private File getCacheFile(int songId) {
        File dir = new File(getCacheDir(), "music");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "song_" + songId + ".mp3");
    }

    private void downloadToCache(String url, File dest) {
        // Each call runs on a new thread, and errors are swallowed, so a failed download leaves no
        // cache file and the song streams again next time.
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // 15 s to connect and 60 s between reads before giving up.
                conn.setConnectTimeout(15000); conn.setReadTimeout(60000); conn.connect();
                // Only a 200 reply is cached; any other code leaves nothing behind.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) { conn.disconnect(); return; }
                // The download is written to a .tmp file of its own and then renamed. A partial file
                // never sits under the final name, where the non-empty check in playCurrent would
                // accept it, and two downloads of one song never write the same file.
                File temp = File.createTempFile(dest.getName(), ".tmp", dest.getParentFile());
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(temp)) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                }
                conn.disconnect();
                temp.renameTo(dest);
            } catch (Exception ignored) {}
        }).start();
    }

    private void createChannel() {
        // Notification channels exist only from API 26, so older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "音乐播放", NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("音乐播放控制");
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    /**
     * Called from the screen before a queue is set. It uses notification id 1, the same id
     * updateNotification posts, so later updates replace this notification.
     */
    public void startForegroundService() {
        createChannel();
        startForeground(1, buildNotification());
    }

    /**
     * Built from the current song and isPlaying, so it must be rebuilt after every change.
     */
    private Notification buildNotification() {
        JsonObject song = getCurrentSong();
        String title = song != null ? song.get("name").getAsString() : "音乐";
        String artist = (song != null && song.has("artist")) ? song.get("artist").getAsString() : "";

        Intent openIntent = new Intent(this, MusicActivity.class);
        // SINGLE_TOP reuses the screen if it is already on top instead of stacking a new copy.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Each button gets its own action and request code, and FLAG_UPDATE_CURRENT refreshes an
        // existing PendingIntent rather than creating a duplicate.
        PendingIntent piPrev = PendingIntent.getService(this, 1,
            new Intent(this, MusicService.class).setAction(ACTION_PREV),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent piPlay = PendingIntent.getService(this, 2,
            new Intent(this, MusicService.class).setAction(ACTION_PLAY_PAUSE),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent piNext = PendingIntent.getService(this, 3,
            new Intent(this, MusicService.class).setAction(ACTION_NEXT),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent piStop = PendingIntent.getService(this, 4,
            new Intent(this, MusicService.class).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The compact view shows actions 0 to 2 (previous, play or pause, next) and leaves the
        // close button for the expanded view.
        return new androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(artist)
            .setContentIntent(pi)
            .addAction(android.R.drawable.ic_media_previous, "上一首", piPrev)
            .addAction(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                       isPlaying ? "暂停" : "播放", piPlay)
            .addAction(android.R.drawable.ic_media_next, "下一首", piNext)
            .addAction(android.R.drawable.ic_delete, "关闭", piStop)
            .setStyle(new NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2))
            .setOngoing(true)
            .build();
    }

    void updateNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Posting id 1 also shows the notification when startForegroundService has not run yet.
        if (nm != null) nm.notify(1, buildNotification());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released on destroy; the queue and cache files are not touched.
        if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
    }
}
