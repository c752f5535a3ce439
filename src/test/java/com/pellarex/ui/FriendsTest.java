/*
 * Checks friend features end to end: requests by username, showing and scanning QR codes, profiles
 * and settings, feeding a friend's pet, and the intimate group with its ten-member cap. user()
 * keeps each new person's name and bearer token, so one test can act as several people. It does so
 * by setting a token with useToken before launching a screen, and friends() does this itself.
 * Setup such as befriending or accepting invites goes straight to the API. The behaviour under
 * test is driven through menus, dialogs and row buttons, and checked against toasts, list contents
 * and fresh API reads.
 */
package com.pellarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pellarex.AppTest;
import com.pellarex.R;
import com.pellarex.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends AppTest {

    /** A new user: {username, bearer}. */
    private static String[] user(String prefix) throws Exception {
        // bearer() is read right after signIn so the pair belongs to the same user; the next
        // signIn changes the current user.
        String name = signIn(prefix);
        return new String[]{name, bearer()};
    }

    /**
     * Makes b a friend of a at once through the QR-add endpoint with a's token, skipping the
     * request and accept steps. The test fails if the call is refused.
     */
    private static void befriend(String[] a, String[] b) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("username", b[0]);
        assertTrue(ApiClient.getApiService().addFriendByQr(a[1], body).execute().isSuccessful());
    }

    /**
     * The token is set before launching so the screen loads this user's friends and requests.
     */
    private static FriendsActivity friends(String[] me) throws Exception {
        useToken(me[1]);
        return launch(FriendsActivity.class, intent(FriendsActivity.class));
    }

    /**
     * The add-friend item opens a popup menu, whose listener is then fired with the item of the
     * given id. As the tests show, 1 adds by username, 2 opens the scanner and 3 shows the user's
     * own QR code.
     */
    private static void addMenu(FriendsActivity a, int item) {
        shadowOf(a).clickMenuItem(R.id.action_add_friend);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Types into the dialog's field and presses its positive button. */
    private static void answer(String text) throws InterruptedException {
        Dialog d = dialog();
        first(d.getWindow().getDecorView(), EditText.class).setText(text);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Throws if the activity started nothing, so it is only called after a start is expected.
     */
    private static String opened(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void requestsByUsernameAreAcceptedOrRejected() throws Exception {
        // b sends a request through the screen and c through the API, so a receives two.
        String[] a = user("fa"), b = user("fb"), c = user("fc");
        FriendsActivity fromB = friends(b);
        addMenu(fromB, 1);
        // A blank name is dropped without any toast.
        answer("  ");
        assertNull(ShadowToast.getTextOfLatestToast());
        addMenu(fromB, 1);
        // An unknown username is refused by the server.
        answer("nobody_here");
        waitToast("发送失败");
        addMenu(fromB, 1);
        answer(a[0]);
        waitToast("好友请求已发送");
        useToken(c[1]);
        JsonObject body = new JsonObject();
        body.addProperty("username", a[0]);
        ApiClient.getApiService().sendFriendRequest(c[1], body).execute();

        FriendsActivity fromA = friends(a);
        RecyclerView pending = fromA.findViewById(R.id.rvPendingReceived);
        assertEquals(2, pending.getAdapter().getItemCount());
        // Row 0 is b's request, shown by nickname; in these tests that is the signIn prefix
        // followed by 昵称.
        assertEquals("fb昵称 请求添加好友", text(row(pending, 0), R.id.tvRequestName));
        // Accepting b leaves c's request alone; rejecting it empties the list, so only b becomes a
        // friend.
        row(pending, 0).findViewById(R.id.btnAcceptRequest).performClick();
        waitToast("已接受好友请求");
        waitUntil(() -> pending.getAdapter().getItemCount() == 1);
        row(pending, 0).findViewById(R.id.btnRejectRequest).performClick();
        waitToast("已拒绝");
        waitUntil(() -> pending.getAdapter().getItemCount() == 0);
        RecyclerView list = fromA.findViewById(R.id.rvFriends);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("fb昵称 (@" + b[0] + ")", text(row(list, 0), R.id.tvFriendName));
    }

    /**
     * Searches the view tree depth first for the first ImageView holding a BitmapDrawable, and
     * returns null if there is none.
     */
    private static Bitmap qrImage(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        }
        // The ViewGroup check is part of the loop condition, so a leaf view runs it zero times.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            Bitmap b = qrImage(((android.view.ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myQrCodeHoldsMyUsername() throws Exception {
        String[] a = user("qr");
        FriendsActivity f = friends(a);
        addMenu(f, 3);
        // Waits for the dialog whose text names this user before taking its image.
        waitUntil(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("我的二维码 - " + a[0]));
        Bitmap bmp = qrImage(dialog().getWindow().getDecorView());
        // getPixels fills ARGB ints row by row with a stride of the width. RGBLuminanceSource
        // turns them into luminance, HybridBinarizer thresholds them, and QRCodeReader decodes the
        // result, which must be exactly the username.
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        Result r = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px))));
        assertEquals(a[0], r.getText());
    }

    /** Opens the scanner from the friends menu and feeds it the code as the camera would. */
    private static QrScanActivity scan(FriendsActivity f, String code) throws Exception {
        addMenu(f, 2);
        Intent scan = shadowOf(f).getNextStartedActivity();
        assertEquals(QrScanActivity.class.getName(), scan.getComponent().getClassName());
        QrScanActivity q = launch(QrScanActivity.class, scan);
        BarcodeView view = ((DecoratedBarcodeView) q.findViewById(R.id.barcodeView)).getBarcodeView();
        // The BarcodeView keeps its decode callback in a private field named callback, read here
        // by reflection to deliver a result without a camera. The field must be non-null by now,
        // so the scanner has to have started decoding on launch.
        Field cb = BarcodeView.class.getDeclaredField("callback");
        cb.setAccessible(true);
        ((BarcodeCallback) cb.get(view)).barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        return q;
    }

    @Test
    public void scannedCodeAddsTheFriend() throws Exception {
        String[] a = user("scan"), b = user("scanned");
        FriendsActivity f = friends(a);
        // Camera permission is granted on the application before any scan, so the scanner finds it
        // already held.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Scanning one's own username is refused, and the scanner closes after either scan.
        QrScanActivity own = scan(f, a[0]);
        waitToast("不能添加自己");
        assertTrue(own.isFinishing());
        QrScanActivity q = scan(f, b[0]);
        waitToast("已添加好友 scanned昵称");
        assertTrue(q.isFinishing());
        // The friend list fetched from the API now starts with b.
        assertEquals(b[0], ApiClient.getApiService().getFriends(a[1]).execute().body()
                .getAsJsonArray("friends").get(0).getAsJsonObject().get("username").getAsString());
    }

    /**
     * Taps the first child of the row's CardView rather than the row's buttons, then launches the
     * profile from the intent that tap started.
     */
    private static FriendProfileActivity openProfile(String[] me) throws Exception {
        FriendsActivity f = friends(me);
        View row = row(f.findViewById(R.id.rvFriends), 0);
        ((CardView) row).getChildAt(0).performClick();
        Intent open = shadowOf(f).getNextStartedActivity();
        assertEquals(FriendProfileActivity.class.getName(), open.getComponent().getClassName());
        return launch(FriendProfileActivity.class, open);
    }

    @Test
    public void friendProfileShowsInfoAndPetsAndOpensSettings() throws Exception {
        String[] a = user("pa"), b = user("pb");
        // adopt runs while b is the current user, so the pet belongs to b.
        adopt("阿福", 2);
        befriend(a, b);
        FriendProfileActivity p = openProfile(a);
        View root = p.getWindow().getDecorView();
        assertEquals("pb昵称", text(root, R.id.tvFriendNickname));
        assertEquals("@" + b[0], text(root, R.id.tvFriendUsername));
        // A new user shows 100 coins; with no remark saved, the remark line is hidden.
        assertEquals("金币：100", text(root, R.id.tvFriendInfo));
        assertEquals(View.GONE, p.findViewById(R.id.tvFriendRemark).getVisibility());
        RecyclerView pets = p.findViewById(R.id.rvFriendPets);
        assertEquals("小柴狗  Lv.1", text(row(pets, 0), R.id.tvPetType));
        // Menu item id 1 opens the friend's settings screen.
        shadowOf(p).clickMenuItem(1);
        assertEquals(FriendSettingsActivity.class.getName(), opened(p));
    }

    @Test
    public void settingsSaveRemarkAndDeleteFriend() throws Exception {
        String[] a = user("sa"), b = user("sb");
        befriend(a, b);
        FriendProfileActivity p = openProfile(a);
        shadowOf(p).clickMenuItem(1);
        Intent settings = shadowOf(p).getNextStartedActivity();
        FriendSettingsActivity s = launch(FriendSettingsActivity.class, settings);
        ((EditText) s.findViewById(R.id.etRemark)).setText("同桌");
        s.findViewById(R.id.btnSaveRemark).performClick();
        // Saving the remark closes the screen; the toast is checked after that.
        waitUntil(s::isFinishing);
        assertEquals("备注已保存", ShadowToast.getTextOfLatestToast());
        // The remark is kept locally in pet_prefs under remark_ plus the friendship_id extra of
        // the settings intent. The friend list and profile then show it.
        int id = settings.getIntExtra("friendship_id", -1);
        assertEquals("同桌", context().getSharedPreferences("pet_prefs", Context.MODE_PRIVATE).getString("remark_" + id, null));
        assertEquals("sb昵称 (同桌)", text(row(friends(a).findViewById(R.id.rvFriends), 0), R.id.tvFriendName));
        FriendProfileActivity again = launch(FriendProfileActivity.class, p.getIntent());
        assertEquals("备注：同桌", text(again.getWindow().getDecorView(), R.id.tvFriendRemark));

        // A fresh settings screen is built from the same intent, since the first one has finished.
        FriendSettingsActivity del = launch(FriendSettingsActivity.class, settings);
        del.findViewById(R.id.btnDeleteFriend).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("已删除好友");
        assertEquals(FriendsActivity.class.getName(), opened(del));
        assertEquals(0, ApiClient.getApiService().getFriends(a[1]).execute().body().getAsJsonArray("friends").size());
    }

    @Test
    public void feedAFriendsPetFromMyInventory() throws Exception {
        String[] b = user("owner");
        // The pet is adopted as owner before feeder signs in and buys, so the pet is b's and the
        // item is a's.
        int pet = adopt("小白", 1);
        String[] a = user("feeder");
        buy(3, 1);
        befriend(a, b);
        FriendsActivity f = friends(a);
        row(f.findViewById(R.id.rvFriends), 0).findViewById(R.id.btnViewFriendPets).performClick();
        Intent open = shadowOf(f).getNextStartedActivity();
        assertEquals(FriendPetsActivity.class.getName(), open.getComponent().getClassName());
        // The friend's username travels in the username extra.
        assertEquals(b[0], open.getStringExtra("username"));
        FriendPetsActivity fp = launch(FriendPetsActivity.class, open);
        RecyclerView rv = fp.findViewById(R.id.rvFriendPets);
        // Tapping the pet opens a dialog, and confirming it uses a's item on b's pet.
        row(rv, 0).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("喂食成功！");
        assertEquals(60, backend.pets.get(pet).hunger);
        assertEquals(0, ApiClient.getApiService().getInventory(a[1]).execute().body().size());
        settle();
        // With nothing left, a second tap only shows a toast.
        row(rv, 0).performClick();
        assertEquals("你没有可用的食物/玩具", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void intimateGroupInviteAcceptRemoveAndCap() throws Exception {
        String[] a = user("owner"), b = user("member");
        befriend(a, b);
        useToken(a[1]);
        IntimateGroupActivity g = launch(IntimateGroupActivity.class, intent(IntimateGroupActivity.class));
        assertEquals("亲密关系", text(g.getWindow().getDecorView(), R.id.tvGroupTitle));
        g.findViewById(R.id.btnInvite).performClick();
        answer(b[0]);
        waitToast("邀请已发送");
        RecyclerView members = g.findViewById(R.id.rvMembers);
        // The pending invite already appears in the member list, but the title counts 0 of 10
        // until it is accepted.
        waitUntil(() -> members.getAdapter().getItemCount() == 1);
        assertEquals("我的亲密关系群 (0/10)", text(g.getWindow().getDecorView(), R.id.tvGroupTitle));

        FriendsActivity fb = friends(b);
        // b's friends screen shows a banner for the invite, which opens the group screen with the
        // invite in its pending list.
        assertEquals(View.VISIBLE, fb.findViewById(R.id.bannerIntimate).getVisibility());
        fb.findViewById(R.id.bannerIntimate).performClick();
        IntimateGroupActivity gb = launch(IntimateGroupActivity.class, shadowOf(fb).getNextStartedActivity());
        assertEquals(View.VISIBLE, gb.findViewById(R.id.tvPendingTitle).getVisibility());
        View invite = row(gb.findViewById(R.id.rvPendingInvites), 0);
        assertEquals("owner昵称 邀请你加入: 亲密关系", text(invite, R.id.tvRequestName));
        invite.findViewById(R.id.btnAcceptRequest).performClick();
        waitToast("已加入亲密关系群");
        // b now sees the owner's group at 1/10, and a's friend row for b shows the intimate icon.
        waitUntil(() -> text(gb.getWindow().getDecorView(), R.id.tvGroupTitle).equals("owner昵称 的亲密关系群 (1/10)"));
        assertEquals(View.VISIBLE, row(friends(a).findViewById(R.id.rvFriends), 0).findViewById(R.id.tvIntimateIcon).getVisibility());

        useToken(a[1]);
        IntimateGroupActivity ga = launch(IntimateGroupActivity.class, intent(IntimateGroupActivity.class));
        // Tapping the member and confirming removes b, bringing the count back to 0/10.
        row(ga.findViewById(R.id.rvMembers), 0).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> text(ga.getWindow().getDecorView(), R.id.tvGroupTitle).equals("我的亲密关系群 (0/10)"));
        ga.findViewById(R.id.btnInvite).performClick();
        answer(b[0]);
        useToken(b[1]);
        IntimateGroupActivity gb2 = launch(IntimateGroupActivity.class, intent(IntimateGroupActivity.class));
        // b rejects a second invite, which hides b's pending section and restores the plain title.
        row(gb2.findViewById(R.id.rvPendingInvites), 0).findViewById(R.id.btnRejectRequest).performClick();
        waitToast("已拒绝邀请");
        waitUntil(() -> gb2.findViewById(R.id.tvPendingTitle).getVisibility() == View.GONE);
        assertEquals("亲密关系", text(gb2.getWindow().getDecorView(), R.id.tvGroupTitle));

        // Ten members fill the group: the owner's next invite is refused.
        for (int i = 0; i < 11; i++) {
            // Passes 0 to 9 each add a friend who accepts an invite through the API, filling all
            // ten places. On pass 10 the owner's screen hides the invite button and the server
            // answers 400.
            String[] m = user("m");
            befriend(a, m);
            if (i == 10) {
                useToken(a[1]);
                IntimateGroupActivity full = launch(IntimateGroupActivity.class, intent(IntimateGroupActivity.class));
                assertEquals(View.GONE, full.findViewById(R.id.btnInvite).getVisibility());
                JsonObject body = new JsonObject();
                body.addProperty("username", m[0]);
                assertEquals(400, ApiClient.getApiService().inviteIntimate(a[1], body).execute().code());
                break;
            }
            JsonObject body = new JsonObject();
            body.addProperty("username", m[0]);
            ApiClient.getApiService().inviteIntimate(a[1], body).execute();
            // The new member answers with the member_id taken from their own pending_invites.
            JsonObject inv = ApiClient.getApiService().getIntimateGroup(m[1]).execute().body()
                    .getAsJsonArray("pending_invites").get(0).getAsJsonObject();
            JsonObject yes = new JsonObject();
            yes.addProperty("action", "accept");
            assertTrue(ApiClient.getApiService().respondIntimate(m[1], inv.get("member_id").getAsInt(), yes).execute().isSuccessful());
        }
    }
}
