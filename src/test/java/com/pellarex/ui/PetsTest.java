/*
 * Exercises the pet screens: adoption and its costs, the lucky draw, pet details and the nest,
 * feeding and levels, release, feed-log paging and pet chat. Tests set up state through the API or
 * by editing backend.pets and me() directly, then launch the activity and check its views. Backend
 * randomness is pinned by swapping backend.random, so draw outcomes are fixed. Asynchronous
 * results are awaited with waitUntil, settle or waitToast before asserting.
 */
package com.pellarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.pellarex.AppTest;
import com.pellarex.R;
import com.pellarex.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PetsTest extends AppTest {

    /**
     * For androidx dialogs only; openAdopt reads the platform android.app.AlertDialog that
     * ShadowAlertDialog tracks instead.
     */
    private static void positive(Dialog d) {
        ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static PetDetailActivity detail(int petId) throws Exception {
        return launch(PetDetailActivity.class, intent(PetDetailActivity.class).putExtra("pet_id", petId));
    }

    /**
     * Taps the type row, types the name into the dialog's custom view and confirms. An empty name
     * exercises the 请输入名字 prompt.
     */
    private AlertDialog openAdopt(AdoptActivity a, int pos, String name) throws Exception {
        row(a.findViewById(R.id.rvPetTypes), pos).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return d;
    }

    @Test
    public void adoptListsTypesAndChargesTheCost() throws Exception {
        signIn("adopt");
        AdoptActivity a = launch(AdoptActivity.class, intent(AdoptActivity.class));
        RecyclerView rv = a.findViewById(R.id.rvPetTypes);
        // Eight types are listed: row 0 is free, row 2 costs 50, row 5 needs lucky points and row
        // 6 is won by chance.
        assertEquals(8, rv.getAdapter().getItemCount());
        assertEquals("免费", text(row(rv, 0), R.id.tvTypeCost));
        assertEquals("50 金币", text(row(rv, 2), R.id.tvTypeCost));
        assertEquals("✨ 需要 20 幸运値", text(row(rv, 5), R.id.tvTypeLucky));
        assertEquals("🎲 概率 1.0%", text(row(rv, 6), R.id.tvTypeLucky));
        assertEquals("当前幸运値: 0", text(a.getWindow().getDecorView(), R.id.tvLuckyPoints));

        openAdopt(a, 2, "");
        assertEquals("请输入名字", ShadowToast.getTextOfLatestToast());
        openAdopt(a, 2, "雪球");
        waitUntil(a::isFinishing);
        assertEquals("领养成功！", ShadowToast.getTextOfLatestToast());
        // A new account starts with the 100 coins that ProfileTest's screen shows, so adopting the
        // 50-coin type leaves 50.
        assertEquals(50, me().coins);

        AdoptActivity b = launch(AdoptActivity.class, intent(AdoptActivity.class));
        openAdopt(b, 4, "慢慢");
        // With 50 left, the 80-coin type at row 4 is refused: the activity stays open and the
        // account keeps one pet.
        waitUntil(() -> "金币不足，领养需要 80 金币".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(b.isFinishing());
        assertEquals(1, ApiClient.getApiService().getMyPets(bearer()).execute().body().size());
    }

    @Test
    public void luckyDrawMissHitAndNoPoints() throws Exception {
        signIn("lucky");
        me().luckyPoints = 2;
        AdoptActivity a = launch(AdoptActivity.class, intent(AdoptActivity.class));
        // Returning bound - 1 gives 9999 for the draw's nextInt(10000), which misses unless a
        // type's rate reaches 10000, so the draw pays the consolation.
        backend.random = new Random() { @Override public int nextInt(int bound) { return bound - 1; } };
        // Even when the plain pet-type answer comes last, a Shanhaijing type in the list opens the draw.
        Method plain = AdoptActivity.class.getDeclaredMethod("loadPetTypes");
        plain.setAccessible(true);
        plain.invoke(a);
        settle();
        row(a.findViewById(R.id.rvPetTypes), 6).performClick();
        positive(dialog());
        waitUntil(() -> String.join("|", texts(dialog().getWindow().getDecorView())).contains("安慰奖：5 金币已入账"));
        // Two points minus one for the draw leave 1, and coins are 100 plus the 5-coin
        // consolation, 105.
        assertTrue(screen(a).contains("当前幸运値: 1"));
        assertEquals(105, me().coins);

        // Returning 0 is below any positive rate, so the first Shanhaijing type in the list is
        // drawn, here 九尾狐. The claim then creates the pet under the typed name.
        backend.random = new Random() { @Override public int nextInt(int bound) { return 0; } };
        a.findViewById(R.id.btnLuckyDraw).performClick();
        positive(dialog());
        waitUntil(() -> texts(dialog().getWindow().getDecorView()).contains("🎉 恭喜抄到「九尾狐」！"));
        first(dialog().getWindow().getDecorView(), EditText.class).setText("小九");
        positive(dialog());
        waitUntil(() -> texts(dialog().getWindow().getDecorView()).contains("「小九」已加入你的家族！"));
        assertEquals("九尾狐", ApiClient.getApiService().getMyPets(bearer()).execute().body().get(0).getPetTypeName());

        // The hit spent the last point, so a third draw is refused before any random number is
        // taken.
        a.findViewById(R.id.btnLuckyDraw).performClick();
        positive(dialog());
        waitUntil(() -> texts(dialog().getWindow().getDecorView()).contains("幸运値不足，放生宰物可获得幸运値"));
    }

    @Test
    public void detailShowsStatsStageAndNest() throws Exception {
        signIn("detail");
        int id = adopt("咪咪", 1);
        // Raised after adoption: the backend's produce already paid this calendar day's nest coins
        // when the pet was first read at level 1. It adds nothing more today, so the nest still
        // shows 6 rather than an amount based on level 25.
        backend.pets.get(id).level = 25;
        PetDetailActivity a = detail(id);
        View root = a.getWindow().getDecorView();
        assertEquals("咪咪", text(root, R.id.tvPetName));
        assertEquals("橘猫", text(root, R.id.tvPetType));
        assertEquals("Lv.25  经验 0/250", text(root, R.id.tvLevel));
        // Starting stats of hunger 50, happiness 50 and health 80 have none below 30 and a sum of
        // 180, under the 210 needed for 开心, so the mood is 一般.
        assertEquals("一般", text(root, R.id.tvMood));
        assertEquals(50, ((ProgressBar) a.findViewById(R.id.pbHunger)).getProgress());
        assertEquals("幼年期", text(root, R.id.tvPetStageLabel));
        // The image is compared through its shadow by the drawable resource it was created from.
        assertEquals(R.drawable.pet_cat_2, shadowOf(((ImageView) a.findViewById(R.id.ivPetImage)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardPetNest).getVisibility());
        assertEquals("咪咪 生产了 💰 6 金币，等待拾取！", text(root, R.id.tvNestCoins));
        assertTrue(a.findViewById(R.id.btnCollectCoins).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvInventoryEmpty).getVisibility());
    }

    @Test
    public void feedingChangesStatsAndLevelsUp() throws Exception {
        signIn("feed");
        int id = adopt("豆豆", 2);
        buy(1, 1);
        buy(4, 1);
        PetDetailActivity a = detail(id);
        RecyclerView inv = a.findViewById(R.id.rvInventory);
        // Inventory rows follow purchase order: food 1, the fish, is row 0 and food 4, the cake,
        // is row 1.
        assertEquals(2, inv.getAdapter().getItemCount());
        View cake = row(inv, 1);
        assertEquals("饱食+30 快乐+30 健康+10", text(cake, R.id.tvFoodEffect));
        cake.findViewById(R.id.btnFeedFood).performClick();
        waitUntil(() -> "喜食成功！成长蛋糕".equals(ShadowToast.getTextOfLatestToast()) && inv.getAdapter().getItemCount() == 1);
        View root = a.getWindow().getDecorView();
        // The backend's feed loop can pass several levels in one feeding; the cake lifts level 1
        // to 4 with 0 exp left over.
        assertEquals("Lv.4  经验 0/40", text(root, R.id.tvLevel));
        // Hunger 50 + 30 = 80 and health 80 + 10 = 90, each capped at 100.
        assertEquals(80, ((ProgressBar) a.findViewById(R.id.pbHunger)).getProgress());
        assertEquals(90, ((ProgressBar) a.findViewById(R.id.pbHealth)).getProgress());
        assertEquals("Level 4", text(dialog().getWindow().getDecorView(), R.id.tvNewLevel));
        dialog().findViewById(R.id.btnLevelUpClose).performClick();
        assertFalse(dialog().isShowing());

        View fish = row(inv, 0);
        assertEquals("x1", text(fish, R.id.tvFoodQty));
        // The fish adds 10 exp at level 4, short of the 40 needed. Using its last unit empties the
        // inventory, because rows with quantity 0 are left out.
        fish.findViewById(R.id.btnFeedFood).performClick();
        waitUntil(() -> a.findViewById(R.id.tvInventoryEmpty).getVisibility() == View.VISIBLE);
        assertEquals("Lv.4  经验 10/40", text(root, R.id.tvLevel));
    }

    @Test
    public void collectMovesNestCoinsToBalance() throws Exception {
        signIn("nest");
        int id = adopt("金金", 1);
        PetDetailActivity a = detail(id);
        Button collect = a.findViewById(R.id.btnCollectCoins);
        // The 6 coins produced at adoption move to the balance, 100 + 6 = 106, and the button then
        // turns disabled.
        collect.performClick();
        waitUntil(() -> "🪺 暂无金币".equals(collect.getText().toString()));
        assertEquals("拾取了 6 金币\n当前金币：106", ShadowToast.getTextOfLatestToast());
        assertFalse(collect.isEnabled());
        assertTrue(text(a.getWindow().getDecorView(), R.id.tvNestCoins).startsWith("孠物窩暂无金币。上次产币："));
        assertEquals(106, me().coins);
    }

    private void chooseRelease(PetDetailActivity a) {
        // The activity's menu item opens a PopupMenu, whose click listener is invoked directly
        // with the release entry.
        shadowOf(a).clickMenuItem(1);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(101));
    }

    @Test
    public void releaseNeedsLevelTenAndGivesLuckyPoints() throws Exception {
        signIn("release");
        int id = adopt("大黄", 2);
        backend.pets.get(id).level = 9;
        PetDetailActivity low = detail(id);
        // Level 9 is under the required 10, so only a refusal dialog shows and the pet is kept.
        chooseRelease(low);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("无法放生"));
        assertTrue(backend.pets.containsKey(id));

        backend.pets.get(id).level = 12;
        PetDetailActivity a = detail(id);
        chooseRelease(a);
        positive(dialog());
        waitUntil(() -> dialog().findViewById(R.id.tvReleaseLucky) != null);
        assertEquals("大黄 已放生", text(dialog().getWindow().getDecorView(), R.id.tvReleasePetName));
        // Level 12 is under 20, so release gives 12 × 2 = 24 points; the pet started with none, so
        // the total is 24 too.
        assertEquals("✨ 幸运値 +24（总计 24）", text(dialog().getWindow().getDecorView(), R.id.tvReleaseLucky));
        dialog().findViewById(R.id.btnReleaseClose).performClick();
        // Closing the result dialog finishes the detail screen of the released pet.
        assertTrue(a.isFinishing());
        assertNull(backend.pets.get(id));
        assertEquals(24, me().luckyPoints);
    }

    @Test
    public void feedLogPagesAndShowsFriendFeeder() throws Exception {
        String owner = signIn("logown");
        String ownerBearer = bearer();
        int id = adopt("花花", 1);
        int quiet = adopt("安安", 1);
        // Twelve units of food 2 fed to 花花, plus one milk from the friend, make 13 log entries.
        // Logs are prepended, so the newest comes first.
        buy(2, 12);
        int inv = ApiClient.getApiService().getInventory(bearer()).execute().body().get(0).getId();
        for (int i = 0; i < 12; i++) ApiClient.getApiService().feedFromInventory(bearer(), id, inv).execute();

        String friend = signIn("logfr");
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("username", owner);
        ApiClient.getApiService().addFriendByQr(bearer(), body).execute();
        buy(3, 1);
        int milk = ApiClient.getApiService().getInventory(bearer()).execute().body().get(0).getId();
        // Feeding a friend's pet needs the friendship, made here by the QR add, and uses the
        // friend's own inventory.
        assertTrue(ApiClient.getApiService().feedFriendPet(bearer(), owner, id, milk).execute().isSuccessful());

        useToken(ownerBearer);
        FeedLogActivity a = launch(FeedLogActivity.class, intent(FeedLogActivity.class).putExtra("pet_id", id).putExtra("pet_name", "花花"));
        RecyclerView rv = a.findViewById(R.id.rvFeedLogs);
        // Only the first page is loaded at start: ten entries, with the friend's milk on top.
        assertEquals(10, rv.getAdapter().getItemCount());
        View newest = row(rv, 0);
        assertEquals("牛奶", text(newest, R.id.tvFeedFoodName));
        assertEquals("投喜人: logfr昵称 (@" + friend + ")", text(newest, R.id.tvFeedFeeder));
        // A page that fails to load is asked for again at the next scroll.
        backend.pets.get(id).owner = friend;
        rv.scrollBy(0, 5000);
        waitToast("加载失败");
        backend.pets.get(id).owner = owner;
        // Scrolling back up and down again retries the page once ownership is restored. Page 2
        // adds the remaining three entries, the oldest being 胡萝卜.
        rv.scrollBy(0, -100);
        rv.scrollBy(0, 5000);
        waitUntil(() -> rv.getAdapter().getItemCount() == 13);
        assertEquals("胡萝卜", text(row(rv, 12), R.id.tvFeedFoodName));

        // quiet has no feedings, so the empty label replaces the list; no pet_name extra is given
        // here.
        FeedLogActivity empty = launch(FeedLogActivity.class, intent(FeedLogActivity.class).putExtra("pet_id", quiet));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvFeedLogEmpty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.rvFeedLogs).getVisibility());
    }

    @Test
    public void petChatRepliesWithHistoryAndSavesTtsSwitch() throws Exception {
        signIn("chat");
        int id = adopt("球球", 1);
        PetDetailActivity d = detail(id);
        d.findViewById(R.id.btnChat).performClick();
        Intent open = shadowOf(d).getNextStartedActivity();
        ChatActivity c = launch(ChatActivity.class, open);
        // The first message is sent with empty history, so the reply opens the conversation. The
        // second carries one question and one answer, history size 2, counted as 1 turn.
        say(c, "你好", "球球（一般）听到你说「你好」，蹭了蹭你！这是我们今天的第一句话。");
        say(c, "再见", "听到你说「再见」，蹭了蹭你！我们已经聊了 1 轮啦。");

        c.findViewById(R.id.btnTts).performClick();
        // The switch is saved as tts_enabled in pet_prefs; reading it with default false means
        // only a saved true passes.
        assertTrue(context().getSharedPreferences("pet_prefs", Context.MODE_PRIVATE).getBoolean("tts_enabled", false));
        assertEquals("朗读已开启", ShadowToast.getTextOfLatestToast());
    }
}
