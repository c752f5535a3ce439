package com.pellarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pellarex.AppTest;
import com.pellarex.R;
import com.pellarex.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CoinsTest extends AppTest {

    /**
     * Types into the first EditText of the dialog now showing and presses its positive button. It
     * serves the parent-password prompt, so that dialog must already be up and be an AlertDialog.
     */
    private static void answer(String password) {
        Dialog d = dialog();
        first(d.getWindow().getDecorView(), EditText.class).setText(password);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void shopBuysFoodIntoBackpackAndRefusesWithoutCoins() throws Exception {
        signIn("shop");
        ShopActivity a = launch(ShopActivity.class, intent(ShopActivity.class));
        RecyclerView rv = a.findViewById(R.id.rvShop);
        // Four foods are on sale, and row 0 is the dried fish priced at 10 coins.
        assertEquals(4, rv.getAdapter().getItemCount());
        View fish = row(rv, 0);
        assertEquals("🐟 小鱼干", text(fish, R.id.tvFoodName));
        assertEquals("饱食+20 快乐+10 经验+10", text(fish, R.id.tvFoodDesc));
        assertEquals("10 金币", text(fish, R.id.tvFoodPrice));
        fish.findViewById(R.id.btnBuyFood).performClick();
        waitToast("购买 小鱼干 成功！");
        // 100 starting coins minus the 10-coin fish leaves 90.
        assertEquals("金币: 90", text(a.getWindow().getDecorView(), R.id.tvCoins));
        settle();

        // The backpack dialog hides its empty notice and lists the fish just bought with quantity
        // 1.
        shadowOf(a).clickMenuItem(R.id.action_backpack);
        RecyclerView bag = dialog().findViewById(R.id.rvDialogInventory);
        assertEquals(View.GONE, dialog().findViewById(R.id.tvInventoryEmpty).getVisibility());
        assertEquals("🐟 小鱼干", text(row(bag, 0), R.id.tvInvName));
        assertEquals("x1", text(row(bag, 0), R.id.tvInvQty));

        me().coins = 5;
        fish.findViewById(R.id.btnBuyFood).performClick();
        waitToast("购买失败，金币不足");
        assertEquals(5, me().coins);
    }

    @Test
    public void tasksPayOnceAndParentConfirmsWithPassword() throws Exception {
        signIn("task");
        TasksActivity a = launch(TasksActivity.class, intent(TasksActivity.class));
        View root = a.getWindow().getDecorView();
        RecyclerView rv = a.findViewById(R.id.rvTasks);
        // A new user has earned nothing today, and the daily cap is 40.
        assertEquals("今日已得金币: 0 （查看流水）", text(root, R.id.tvCoinsToday));
        assertEquals("每日上限: 40", text(root, R.id.tvDailyLimit));
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("+10 金币", text(row(rv, 1), R.id.tvTaskReward));

        // Check-in pays 5 only once per day, so the second press the same day is refused.
        a.findViewById(R.id.btnCheckin).performClick();
        waitToast("签到成功，获得 5 金币");
        a.findViewById(R.id.btnCheckin).performClick();
        waitToast("今天已经签到过了");
        // Row 1 pays its 10 coins at once, bringing today's total to 5 + 10 = 15. Its button is
        // then disabled so it cannot pay twice.
        row(rv, 1).findViewById(R.id.btnClaimTask).performClick();
        waitToast("领取成功，获得 10 金币");
        waitUntil(() -> text(root, R.id.tvCoinsToday).startsWith("今日已得金币: 15"));
        assertTrue(!row(rv, 1).findViewById(R.id.btnClaimTask).isEnabled());

        // Row 2 needs a parent, so claiming only submits it. Its status and button then switch to
        // the parent-confirmation state.
        row(rv, 2).findViewById(R.id.btnClaimTask).performClick();
        waitToast("已提交，等待家长确认");
        settle();
        View homework = row(rv, 2);
        assertEquals("等待家长确认", text(homework, R.id.tvTaskStatus));
        assertEquals("家长确认", text(homework, R.id.btnClaimTask));
        homework.findViewById(R.id.btnClaimTask).performClick();
        // With no parent password saved yet, confirmation is refused whatever is typed.
        answer("1234");
        waitToast("请先在个人资料中设置家长密码");

        // Saves 1234 as a parent password through the API. After that, 0000 is rejected and 1234
        // pays the homework's 20 coins, bringing today to 35.
        JsonObject pw = new JsonObject();
        pw.addProperty("label", "妈妈");
        pw.addProperty("password", "1234");
        ApiClient.getApiService().addParentPassword(bearer(), pw).execute();
        homework.findViewById(R.id.btnClaimTask).performClick();
        answer("0000");
        waitToast("家长密码错误");
        homework.findViewById(R.id.btnClaimTask).performClick();
        answer("1234");
        waitToast("家长已确认，获得 20 金币");

        // The last task meets the daily limit: 15 of its coins stay ungranted.
        row(rv, 3).findViewById(R.id.btnClaimTask).performClick();
        waitToast("已提交，等待家长确认");
        // Confirm-all approves every waiting task with one password, and only one is waiting here.
        // With 35 already earned, the cap of 40 leaves room for just 5.
        a.findViewById(R.id.btnConfirmAll).performClick();
        answer("1234");
        waitToast("已确认 1 个任务");
        waitUntil(() -> text(root, R.id.tvCoinsToday).startsWith("今日已得金币: 40"));
        // 100 + 5 + 10 + 20 + 5 = 140 coins in all.
        assertEquals(140, me().coins);

        // A clock one day ahead makes a new day, so check-in pays again. The finally puts the
        // system clock back even if the toast check fails, so later tests see the real date.
        backend.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(1));
        try {
            a.findViewById(R.id.btnCheckin).performClick();
            waitToast("签到成功，获得 5 金币");
        } finally {
            backend.clock = Clock.systemDefaultZone();
        }
    }

    @Test
    public void ledgerFromTasksShowsEveryMove() throws Exception {
        signIn("ledger");
        int pet = adopt("存钱罐", 1);
        buy(1, 1);
        ApiClient.getApiService().checkin(bearer()).execute();
        // Collecting from the pet's home adds the 6 coins that show in the ledger.
        ApiClient.getApiService().collectCoins(bearer(), pet, new JsonObject()).execute();
        TasksActivity t = launch(TasksActivity.class, intent(TasksActivity.class));
        // Tapping today's-earnings text opens the ledger screen.
        t.findViewById(R.id.tvCoinsToday).performClick();
        Intent open = shadowOf(t).getNextStartedActivity();
        assertEquals(CoinsLedgerActivity.class.getName(), open.getComponent().getClassName());

        CoinsLedgerActivity a = launch(CoinsLedgerActivity.class, open);
        // 100 sign-up - 10 fish + 5 check-in + 6 collected = 101.
        assertEquals("当前金币: 101", text(a.getWindow().getDecorView(), R.id.tvTotalCoins));
        RecyclerView rv = a.findViewById(R.id.rvTransactions);
        assertEquals(4, rv.getAdapter().getItemCount());
        // Rows run newest first: collection, check-in, purchase, then the sign-up bonus.
        String[][] rows = {{"存钱罐 的宠物窝", "+6 金币"}, {"每日签到", "+5 金币"}, {"购买 小鱼干", "-10 金币"}, {"注册奖励", "+100 金币"}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(row(rv, i), R.id.tvTxNote));
            assertEquals(rows[i][1], text(row(rv, i), R.id.tvTxAmount));
        }
        // The spending row's amount is drawn in holo_red_dark.
        TextView spent = row(rv, 2).findViewById(R.id.tvTxAmount);
        assertEquals(a.getResources().getColor(android.R.color.holo_red_dark), spent.getCurrentTextColor());
        // The newest row carries today's date in the ISO form LocalDate.toString gives.
        assertEquals(java.time.LocalDate.now().toString(), text(row(rv, 0), R.id.tvTxDate));
    }

    /**
     * Opens the marketplace, taps list-pet, picks the first pet, fills the given price (possibly
     * empty) and a fixed description, then confirms. It returns the activity so callers can check
     * its own-listings list.
     */
    private MarketplaceActivity listFirstPet(String price) throws Exception {
        MarketplaceActivity a = launch(MarketplaceActivity.class, intent(MarketplaceActivity.class));
        a.findViewById(R.id.btnListPet).performClick();
        // Waits until the chooser is a showing AlertDialog with a list, since the tap alone does
        // not put it up at once.
        waitUntil(() -> dialog() instanceof AlertDialog && ((AlertDialog) dialog()).getListView() != null && dialog().isShowing());
        ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        // Choosing a pet brings up the price dialog, so dialog() is read again.
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.etListPrice)).setText(price);
        ((EditText) d.findViewById(R.id.etListDesc)).setText("很乖");
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return a;
    }

    @Test
    public void marketListsBuysAndCancels() throws Exception {
        String seller = signIn("seller");
        String sellerBearer = bearer();
        int pet = adopt("花花", 1);
        // An empty price is refused with a toast and nothing is listed.
        listFirstPet("");
        assertEquals("请输入价格", ShadowToast.getTextOfLatestToast());
        MarketplaceActivity mine = listFirstPet("30");
        waitToast("花花 已上架");
        waitUntil(() -> ((RecyclerView) mine.findViewById(R.id.rvMyListings)).getAdapter().getItemCount() == 1);
        assertEquals("30 金币", text(row(mine.findViewById(R.id.rvMyListings), 0), R.id.tvMyListingPrice));

        // Signing in as the buyer switches the current user; the seller's token was kept in
        // sellerBearer for later.
        signIn("buyer");
        MarketplaceActivity a = launch(MarketplaceActivity.class, intent(MarketplaceActivity.class));
        RecyclerView rv = a.findViewById(R.id.rvListings);
        // Listings from other users may be present, so the loop scans for the seller's nickname
        // and the pet's name.
        int pos = 0;
        while (!text(row(rv, pos), R.id.tvListingSeller).equals("卖家: seller昵称") || !text(row(rv, pos), R.id.tvListingPetName).startsWith("花花")) pos++;
        View listing = row(rv, pos);
        assertEquals("橘猫", text(listing, R.id.tvListingPetType));
        listing.findViewById(R.id.btnBuyListing).performClick();
        waitToast("购买成功，花花 成为你的宠物");
        // The buyer pays 30 of 100, leaving 70. The seller's coins reach 130, and the pet's owner
        // becomes the buyer.
        waitUntil(() -> text(a.getWindow().getDecorView(), R.id.tvMarketCoins).equals("我的金币: 70"));
        assertEquals(me().username, backend.pets.get(pet).owner);
        assertEquals(130, backend.users.get(seller).coins);

        // Back as the seller, whose only pet is now the second one adopted, that pet is listed at
        // 50 and then cancelled, which empties the own-listings list.
        useToken(sellerBearer);
        adopt("豆豆", 2);
        MarketplaceActivity again = listFirstPet("50");
        waitUntil(() -> ((RecyclerView) again.findViewById(R.id.rvMyListings)).getAdapter().getItemCount() == 1);
        row(again.findViewById(R.id.rvMyListings), 0).findViewById(R.id.btnCancelListing).performClick();
        waitToast("已下架");
        waitUntil(() -> ((RecyclerView) again.findViewById(R.id.rvMyListings)).getAdapter().getItemCount() == 0);
    }
}
