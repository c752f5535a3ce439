/*
 * Drives the music screen end to end: search, playback, notification actions, shuffle, the song
 * cache and albums. device() registers playable media with ShadowMediaPlayer. It also binds the
 * activity to one MusicService built here, so the tests can click the activity's views and then
 * read service.mediaPlayer and the service's notifications. Each test signs in, opens
 * MusicActivity and waits with waitUntil for asynchronous results before it asserts.
 */
package com.pellarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pellarex.AppTest;
import com.pellarex.R;
import com.pellarex.api.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MusicTest extends AppTest {

    /**
     * The single MusicService that both the test and the activity use: device() creates it and
     * hands its binder to bindService, so service.mediaPlayer is the player behind the activity's
     * buttons.
     */
    private MusicService service;

    /** The device's part: the player knows the stand-in's audio, and binding reaches the service. */
    @Before
    public void device() {
        // ShadowMediaPlayer prepares only data sources registered with a MediaInfo.
        // MediaInfo(1000, 0) gives each a 1000 ms duration and no preparation delay. This one is
        // the /media/ URL that the backend's song JSON carries.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:" + backend.port() + "/media/song.wav"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // Playback from the cache reads music/song_<id>.mp3 under the cache dir, so ids 1 to 3,
        // one per song, get the same registration.
        for (int id = 1; id <= 3; id++) {
            File cached = new File(new File(app.getCacheDir(), "music"), "song_" + id + ".mp3");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        service = Robolectric.buildService(MusicService.class).create().get();
        // Maps the service's component to the binder from onBind, so the activity's bindService
        // connects to this same instance rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
    }

    private Notification notification() {
        // Reads what is posted under id 1: the tests expect the current song's title there, and
        // null after 关闭 has cancelled it.
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private MusicActivity open() throws Exception {
        signIn("music");
        return launch(MusicActivity.class, intent(MusicActivity.class));
    }

    @Test
    public void searchPlayControlsNotificationAndCache() throws Exception {
        MusicActivity a = open();
        View root = a.getWindow().getDecorView();
        RecyclerView rv = a.findViewById(R.id.rvMusic);
        // The unfiltered list holds all three songs, and nothing plays yet, so the now-playing bar
        // starts hidden.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.llNowPlaying).getVisibility());
        ((EditText) a.findViewById(R.id.etMusicSearch)).setText("老虎");
        a.findViewById(R.id.btnMusicSearch).performClick();
        // '老虎' matches one song name. The empty query that follows matches every name, because
        // contains("") is true in the backend's search, so all three come back.
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("两只老虎", text(row(rv, 0), R.id.tvSongName));
        ((EditText) a.findViewById(R.id.etMusicSearch)).setText("");
        a.findViewById(R.id.btnMusicSearch).performClick();
        waitUntil(() -> rv.getAdapter().getItemCount() == 3);

        // The row on screen, as a tap reaches it.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnPlaySong).performClick();
        waitUntil(() -> a.findViewById(R.id.llNowPlaying).getVisibility() == View.VISIBLE);
        assertEquals("小星星", text(root, R.id.tvNowPlayingTitle));
        assertEquals("童谣", text(root, R.id.tvNowPlayingArtist));
        assertEquals("⏸", text(root, R.id.btnPlayPause));
        // The notification given to startForeground keeps the title 音乐, while the one now under id
        // 1 names the song being played.
        assertEquals("音乐", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("小星星", notification().extras.getString(Notification.EXTRA_TITLE));
        File cache = new File(new File(a.getCacheDir(), "music"), "song_1.mp3");
        // Playing also copies the song into the cache as music/song_1.mp3. The wait ends once its
        // length equals that of stubs/song.wav, a path read relative to the working directory.
        waitUntil(() -> cache.length() == new File("stubs/song.wav").length());

        a.findViewById(R.id.btnPlayPause).performClick();
        assertEquals("▶", text(root, R.id.btnPlayPause));
        // Prev from the first song wraps to the last of the three, 欢乐颂.
        a.findViewById(R.id.btnPrev).performClick();
        waitUntil(() -> text(root, R.id.tvNowPlayingTitle).equals("欢乐颂"));
        // The notification's "next" action, delivered to the service, wraps to the first song.
        Notification.Action next = notification().actions[2];
        assertEquals("下一首", next.title.toString());
        // Handing the action's saved intent to onStartCommand acts as if the notification button
        // had been pressed.
        service.onStartCommand(shadowOf(next.actionIntent).getSavedIntent(), 0, 1);
        waitUntil(() -> text(root, R.id.tvNowPlayingTitle).equals("小星星"));
        a.findViewById(R.id.btnNext).performClick();
        waitUntil(() -> text(root, R.id.tvNowPlayingTitle).equals("两只老虎"));
        // The order is random, so several rounds keep a song shuffled to the front by chance from
        // hiding a wrong title.
        for (int round = 0; round < 6; round++) {
            // The first click turns shuffle on, and the click at the end of the round turns it off
            // again, so the toast reads 随机已开启 in every round.
            a.findViewById(R.id.btnShuffle).performClick();
            assertEquals("随机已开启", ShadowToast.getTextOfLatestToast());
            a.findViewById(R.id.btnPlayPause).performClick();
            // Turning shuffle on must leave the current song in place: after the pause, the
            // notification still names 两只老虎.
            assertEquals("两只老虎", notification().extras.getString(Notification.EXTRA_TITLE));
            a.findViewById(R.id.btnPlayPause).performClick();
            a.findViewById(R.id.btnShuffle).performClick();
        }
        // A pause while the next song still prepares holds that song once it is ready.
        a.findViewById(R.id.btnNext).performClick();
        a.findViewById(R.id.btnPlayPause).performClick();
        // The changed title shows that the next song finished preparing; the pause given before
        // that must still hold, leaving the player stopped.
        waitUntil(() -> !text(root, R.id.tvNowPlayingTitle).equals("两只老虎"));
        assertEquals("▶", text(root, R.id.btnPlayPause));
        assertFalse(service.mediaPlayer.isPlaying());
        assertEquals(text(root, R.id.tvNowPlayingTitle), notification().extras.getString(Notification.EXTRA_TITLE));
        a.findViewById(R.id.btnPlayPause).performClick();
        assertTrue(service.mediaPlayer.isPlaying());

        // 关闭 with the screen open, and so the service bound, stops the music and the notification.
        Notification.Action close = notification().actions[3];
        assertEquals("关闭", close.title.toString());
        // startId 2 differs from the 1 used for the earlier command, as it would for each
        // separately delivered command.
        service.onStartCommand(shadowOf(close.actionIntent).getSavedIntent(), 0, 2);
        assertFalse(service.mediaPlayer.isPlaying());
        assertEquals("▶", text(root, R.id.btnPlayPause));
        assertNull(notification());
    }

    @Test
    public void albumsCreateAddPlayAndDelete() throws Exception {
        MusicActivity a = open();
        RecyclerView rv = a.findViewById(R.id.rvMusic);
        // With no album yet, the first positive click leads on to a second dialog that holds a
        // name field.
        row(rv, 0).findViewById(R.id.btnAddToAlbum).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        first(dialog().getWindow().getDecorView(), EditText.class).setText("  ");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The backend trims the blank name to empty and refuses it, so no album exists yet.
        assertEquals(0, ApiClient.getApiService().getMusicAlbumsList(bearer()).execute().body().size());

        row(rv, 0).findViewById(R.id.btnAddToAlbum).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        first(dialog().getWindow().getDecorView(), EditText.class).setText("我的最爱");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "已添加".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        row(rv, 2).findViewById(R.id.btnAddToAlbum).performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        settle();

        a.findViewById(R.id.btnTabAlbums).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.etMusicSearch).getVisibility());
        // The album counts two songs, those added from rows 0 and 2.
        waitUntil(() -> rv.getAdapter().getItemCount() == 1 && text(row(rv, 0), R.id.tvAlbumCount).equals("2 首歌曲"));
        assertEquals("我的最爱", text(row(rv, 0), R.id.tvAlbumName));
        row(rv, 0).findViewById(R.id.btnPlayAlbum).performClick();
        // Album playback follows the album's order: Next goes from 小星星 to 欢乐颂, not to 两只老虎, which
        // sits between them in the song list.
        waitUntil(() -> text(a.getWindow().getDecorView(), R.id.tvNowPlayingTitle).equals("小星星"));
        a.findViewById(R.id.btnNext).performClick();
        waitUntil(() -> text(a.getWindow().getDecorView(), R.id.tvNowPlayingTitle).equals("欢乐颂"));

        row(rv, 0).findViewById(R.id.btnDeleteAlbum).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "已删除".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> rv.getAdapter().getItemCount() == 0);
    }
}
