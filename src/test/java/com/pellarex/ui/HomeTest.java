/*
 * Covers entry and the home screen. This includes the launcher's redirect to login without a
 * token, login and registration with their failures, the pet list or its empty notice, and token
 * refresh with its fallback to login. It also covers the home buttons' targets and the assistant
 * chat. Tokens and cached coins live in the pet_prefs shared preferences, which tests clear or
 * overwrite to set up each case. nextActivity reports which screen an activity asked to start.
 */
package com.pellarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.pellarex.AppTest;
import com.pellarex.R;
import com.pellarex.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    private static SharedPreferences prefs() {
        return context().getSharedPreferences("pet_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing was started. Each call consumes the started intent, so a later
     * call sees only newer starts.
     */
    private static String nextActivity(android.app.Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void withoutTokenMainOpensLoginAndFinishes() {
        // Without signIn no token is stored, so the launcher sends the user to login and finishes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextActivity(main));
        assertTrue(main.isFinishing());
    }

    private LoginActivity fillLogin(String username, String password) throws Exception {
        LoginActivity a = launch(LoginActivity.class, intent(LoginActivity.class));
        ((EditText) a.findViewById(R.id.etUsername)).setText(username);
        ((EditText) a.findViewById(R.id.etPassword)).setText(password);
        return a;
    }

    @Test
    public void loginSavesTokensAndOpensHome() throws Exception {
        // signIn creates the account, and the preferences are then wiped so only the login screen
        // itself can store tokens. pw is accepted here as the account's password.
        String user = signIn("log");
        prefs().edit().clear().commit();
        LoginActivity a = fillLogin(user, "pw");
        a.findViewById(R.id.btnLogin).performClick();
        waitUntil(a::isFinishing);
        assertEquals(MainActivity.class.getName(), nextActivity(a));
        assertNotEquals(null, prefs().getString("access_token", null));
        assertNotEquals(null, prefs().getString("refresh_token", null));
        // Login also caches the 100 starting coins.
        assertEquals(100, prefs().getInt("coins", -1));
    }

    @Test
    public void emptyFieldIsRefusedAndWrongPasswordShowsDetail() throws Exception {
        String user = signIn("bad");
        prefs().edit().clear().commit();
        // An empty password is refused locally with a toast, and the screen stays open.
        LoginActivity a = fillLogin(user, "");
        a.findViewById(R.id.btnLogin).performClick();
        settle();
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.etPassword)).setText("wrong");
        a.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertNull(prefs().getString("access_token", null));
    }

    @Test
    public void registerLogsInAndTakenNameIsRefused() throws Exception {
        prefs().edit().clear().commit();
        // nanoTime keeps the new username distinct from any made before.
        String user = "reg" + System.nanoTime();
        LoginActivity a = fillLogin(user, "secret");
        ((EditText) a.findViewById(R.id.etNickname)).setText("小明");
        ((EditText) a.findViewById(R.id.etStudentId)).setText("2024001");
        a.findViewById(R.id.btnRegister).performClick();
        waitUntil(a::isFinishing);
        assertEquals(MainActivity.class.getName(), nextActivity(a));
        assertEquals(user, ApiClient.getApiService().getProfile(bearer()).execute().body().getUsername());
        assertEquals("小明", ApiClient.getApiService().getProfile(bearer()).execute().body().getNickname());

        // Registering the same name again is refused, and the screen stays open.
        LoginActivity again = fillLogin(user, "other");
        again.findViewById(R.id.btnRegister).performClick();
        waitUntil(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void homeListsPetsOrShowsEmpty() throws Exception {
        signIn("home");
        MainActivity empty = launch(MainActivity.class, intent(MainActivity.class));
        // Without pets the empty notice shows and the list is hidden.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.rvPets).getVisibility());

        adopt("阿黄", 2);
        MainActivity a = launch(MainActivity.class, intent(MainActivity.class));
        RecyclerView rv = a.findViewById(R.id.rvPets);
        // Measuring and laying out by hand makes the RecyclerView create its first row, so
        // getChildAt(0) returns a view.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        View row = rv.getChildAt(0);
        assertEquals(1, rv.getAdapter().getItemCount());
        // A row reads name, type with level, and a mood line; the pet of type 2 uses the pet_dog_0
        // drawable.
        assertTrue(screen(a).contains("阿黄\n小柴狗  Lv.1\n一般"));
        ImageView iv = row.findViewById(R.id.ivPetThumb);
        assertEquals(R.drawable.pet_dog_0, shadowOf(iv.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void expiredTokenIsRefreshedAndRefusedRefreshOpensLogin() throws Exception {
        signIn("ref");
        adopt("咪咪", 1);
        // With an invalid access token but a valid refresh token, a new access token is stored and
        // the pets still load.
        prefs().edit().putString("access_token", "expired").commit();
        MainActivity a = launch(MainActivity.class, intent(MainActivity.class));
        waitUntil(() -> screen(a).contains("咪咪"));
        assertNotEquals("expired", prefs().getString("access_token", null));

        // When the refresh is refused as well, both tokens are removed and home sends the user to
        // login.
        prefs().edit().putString("access_token", "expired").putString("refresh_token", "revoked").commit();
        MainActivity b = launch(MainActivity.class, intent(MainActivity.class));
        waitUntil(b::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextActivity(b));
        assertNull(prefs().getString("access_token", null));
        assertNull(prefs().getString("refresh_token", null));
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        signIn("nav");
        MainActivity a = launch(MainActivity.class, intent(MainActivity.class));
        // Paired arrays, so each button must sit at the same index as its screen. Since
        // nextActivity consumes each start, every check sees only the last click.
        int[] buttons = {R.id.btnAdopt, R.id.btnShop, R.id.btnTasks, R.id.btnFriends, R.id.btnMarket, R.id.btnProfile, R.id.btnMusic};
        Class<?>[] screens = {AdoptActivity.class, ShopActivity.class, TasksActivity.class, FriendsActivity.class,
                MarketplaceActivity.class, ProfileActivity.class, MusicActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextActivity(a));
        }
    }

    @Test
    public void aiButtonOpensAssistantWhichKeepsHistory() throws Exception {
        signIn("ai");
        MainActivity a = launch(MainActivity.class, intent(MainActivity.class));
        View fab = a.findViewById(R.id.fabAi);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (5,5) make a tap through the view's touch handling.
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // From home the chat gets pet_id -1; the default of 0 here shows whether the extra was set
        // at all.
        assertEquals(-1, chat.getIntExtra("pet_id", 0));

        ChatActivity c = launch(ChatActivity.class, chat);
        // The second reply counts two questions and recalls the first, showing the chat keeps its
        // history.
        say(c, "恐龙吃什么", "关于「恐龙吃什么」：我是本地助手，共收到 1 个问题。");
        say(c, "为什么", "共收到 2 个问题，上一个是「恐龙吃什么」。");
    }
}
