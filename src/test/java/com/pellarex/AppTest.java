/*
 * Shared base for Robolectric tests. A Before method starts the backend once per JVM and points
 * ApiClient at it through the system property. Helpers act through the app's own Retrofit service
 * synchronously with execute to sign users up, adopt pets and buy food. Other helpers launch
 * activities, bind RecyclerView rows by hand and read visible text. Because ApiClient posts
 * callbacks to the main looper, asynchronous screen calls complete only while a test idles that
 * looper, which waitUntil and settle do in polling loops.
 */
package com.pellarex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pellarex.api.ApiClient;
import com.pellarex.model.LoginResponse;
import com.pellarex.model.RegisterRequest;
import com.pellarex.stub.Backend;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in from stubs/ once, points the app at it, and gives each test a fresh
 * user. Calls arrive on the main looper, which the tests idle until what they wait for shows.
 */
public abstract class AppTest {

    /**
     * Static, so one server serves every test in the JVM; it is never stopped here.
     */
    protected static Backend backend;
    private static int users;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            backend = new Backend(0, Paths.get("stubs"));
            backend.start();
        }
        // Set before every test, but ApiClient reads it only when it first builds its service. A
        // service built before this line keeps its old base URL.
        System.setProperty("pellarex.api", "http://127.0.0.1:" + backend.port() + "/api/");
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers a new user through the app's API and stores the tokens as login does. */
    protected static String signIn(String prefix) throws Exception {
        // Counter plus a nanoTime tail. For example, prefix "a" on the third call gives a3_
        // followed by nanoTime mod 100000, a number below 100000.
        String username = prefix + (++users) + "_" + System.nanoTime() % 100000;
        // execute runs the call on this thread, so the tokens exist before any screen starts; a
        // refused registration leaves body null and fails the test on the next line.
        LoginResponse r = ApiClient.getApiService()
                .register(new RegisterRequest(username, "pw", prefix + "昵称", "S1")).execute().body();
        context().getSharedPreferences("pet_prefs", Context.MODE_PRIVATE).edit()
                .putString("access_token", r.getAccess()).putString("refresh_token", r.getRefresh()).commit();
        return username;
    }

    protected static String bearer() {
        return "Bearer " + context().getSharedPreferences("pet_prefs", Context.MODE_PRIVATE).getString("access_token", "");
    }

    /**
     * Expects the full "Bearer " form that bearer() returns; substring(7) removes that
     * seven-character prefix so a test can switch users.
     */
    protected static void useToken(String bearer) {
        context().getSharedPreferences("pet_prefs", Context.MODE_PRIVATE).edit()
                .putString("access_token", bearer.substring(7)).commit();
    }

    /** Adopts a pet of the type through the app's API and returns its id. */
    protected static int adopt(String name, int type) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("pet_type", type);
        return ApiClient.getApiService().adoptPet(bearer(), body).execute().body().getId();
    }

    protected static void buy(int foodId, int times) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("food_id", foodId);
        // Every purchase must succeed: times 3 sends three buy calls and asserts on each.
        for (int i = 0; i < times; i++) assertTrue(ApiClient.getApiService().buyFood(bearer(), body).execute().isSuccessful());
    }

    /** The row the list's own adapter binds at pos. */
    protected static View row(RecyclerView rv, int pos) {
        // Creates and binds a new holder instead of reading attached rows, so a row can be
        // inspected even when the list has not been laid out.
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(pos));
        a.bindViewHolder(h, pos);
        return h.itemView;
    }

    /** The first view of the class below root. */
    protected static <T extends View> T first(View root, Class<T> cls) {
        // Depth-first with the root checked first; the first match in child order wins, and null
        // means there is none.
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = first(((ViewGroup) root).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void waitToast(String text) throws InterruptedException {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The signed-in user's record in the stand-in. */
    protected static Backend.User me() throws Exception {
        // Asks the server for the profile to learn the username, then looks that username up in
        // the backend's users map.
        return backend.users.get(ApiClient.getApiService().getProfile(bearer()).execute().body().getUsername());
    }

    /** Sends text from the chat screen and waits for the reply that contains the expected text. */
    protected static void say(Activity chat, String text, String reply) throws InterruptedException {
        ((EditText) chat.findViewById(R.id.etChatInput)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> screen(chat).contains(reply));
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to five seconds, idling the main looper each round so that Retrofit
        // callbacks posted there run. After the deadline, one last idle and check fail the test
        // with the message if the condition still does not hold.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    /** Lets the calls in flight finish. */
    protected static void settle() throws InterruptedException {
        // Thirty rounds of idling plus a 10 ms sleep give calls on background threads about 300 ms
        // to post their callbacks; it waits for nothing in particular.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) throws InterruptedException {
        // setup drives create, start and resume, so the calls made in onCreate are already in
        // flight when settle begins.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return a;
    }

    protected static Intent intent(Class<?> cls) {
        return new Intent(context(), cls);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Every text shown below the view, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            TextView tv = (TextView) v;
            // An empty field shows its hint
            out.add(tv.getText().length() == 0 && tv.getHint() != null ? "[" + tv.getHint() + "]" : tv.getText().toString());
        }
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    protected static String screen(Activity a) {
        return String.join("\n", texts(a.getWindow().getDecorView()));
    }
}
