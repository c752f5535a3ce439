/*
 * Shows a food shop fetched from the API, buys items and opens a backpack dialog of owned items.
 * The access token and last known coin count come from the pet_prefs preferences. Each successful
 * purchase writes the server's coin total back there and refreshes the inventory. loadShop and
 * loadInventory run asynchronously through Retrofit callbacks. The backpack dialog shows whatever
 * inventoryItems held at the moment it opened.
 */
package com.pellarex.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;
import com.pellarex.model.Food;
import com.pellarex.model.InventoryItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShopActivity extends AppCompatActivity {

    /**
     * Authorization header value, built once in onCreate and sent with every request made by this
     * screen.
     */
    private String bearer;
    private int coins = 0;
    private RecyclerView rvShop;
    private TextView tvCoins;
    /**
     * Cached inventory, cleared and refilled in place on each successful load; the dialog adapter
     * works on a copy of it.
     */
    private List<InventoryItem> inventoryItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle("商店");

        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        bearer = "Bearer " + prefs.getString("access_token", "");
        coins = prefs.getInt("coins", 0);
        tvCoins = findViewById(R.id.tvCoins);
        rvShop = findViewById(R.id.rvShop);
        rvShop.setLayoutManager(new LinearLayoutManager(this));

        tvCoins.setText("金币: " + coins);
        loadShop();
        loadInventory();
    }

    @Override
    protected void onResume() { super.onResume(); loadShop(); loadInventory(); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shop, menu);
        MenuItem backpackItem = menu.findItem(R.id.action_backpack);
        // When the backpack item uses a custom action view, taps land on that view instead of
        // reaching onOptionsItemSelected, so the same dialog is wired to it here.
        if (backpackItem != null && backpackItem.getActionView() != null) {
            backpackItem.getActionView().setOnClickListener(v -> showInventoryDialog());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_backpack) {
            showInventoryDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadShop() {
        ApiClient.getApiService().getShopItems(bearer).enqueue(new Callback<List<Food>>() {
            @Override
            public void onResponse(Call<List<Food>> call, Response<List<Food>> response) {
                // Each successful load installs a fresh ShopAdapter instead of updating the old
                // one. An unsuccessful HTTP status leaves the current list untouched and shows no
                // message.
                if (response.isSuccessful() && response.body() != null)
                    rvShop.setAdapter(new ShopAdapter(response.body()));
            }
            @Override
            public void onFailure(Call<List<Food>> call, Throwable t) {
                Toast.makeText(ShopActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadInventory() {
        ApiClient.getApiService().getInventory(bearer).enqueue(new Callback<List<InventoryItem>>() {
            @Override
            public void onResponse(Call<List<InventoryItem>> call, Response<List<InventoryItem>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    inventoryItems.clear();
                    inventoryItems.addAll(response.body());
                }
            }
            @Override
            public void onFailure(Call<List<InventoryItem>> call, Throwable t) {}
        });
    }

    private void showInventoryDialog() {
        // Inflated without a parent because the dialog supplies its own container once setView is
        // called.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_inventory, null);
        RecyclerView rv = dialogView.findViewById(R.id.rvDialogInventory);
        rv.setLayoutManager(new LinearLayoutManager(this));

        // The empty message is only ever shown, never hidden, which works because every dialog
        // inflates a new view.
        if (inventoryItems.isEmpty()) {
            TextView tv = dialogView.findViewById(R.id.tvInventoryEmpty);
            if (tv != null) tv.setVisibility(View.VISIBLE);
        }
        // A copy is passed so that a loadInventory finishing while the dialog is open cannot
        // change the adapter's list without a notify call.
        rv.setAdapter(new InventoryAdapter(new ArrayList<>(inventoryItems)));

        new AlertDialog.Builder(this)
                .setTitle("我的背包")
                .setView(dialogView)
                .setPositiveButton("关闭", null)
                .show();
    }

    private void buyFood(int foodId, int price, String name) {
        JsonObject body = new JsonObject();
        body.addProperty("food_id", foodId);
        ApiClient.getApiService().buyFood(bearer, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject r = response.body();
                    // The server's coin total wins when the response has a coins field; otherwise
                    // the local count stays as it was.
                    coins = r.has("coins") ? r.get("coins").getAsInt() : coins;
                    // Persisted so that the next onCreate of this screen, which reads coins from
                    // preferences, starts from the updated count.
                    getSharedPreferences("pet_prefs", MODE_PRIVATE).edit().putInt("coins", coins).apply();
                    tvCoins.setText("金币: " + coins);
                    Toast.makeText(ShopActivity.this, "购买 " + name + " 成功！", Toast.LENGTH_SHORT).show();
                    loadInventory(); // 刷新背包数据
                } else {
                    Toast.makeText(ShopActivity.this, "购买失败，金币不足", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(ShopActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String buildFoodDesc(Food f) {
        // Only positive restore and bonus values are included, in a fixed order and joined by
        // spaces. For example, hunger 10 and exp 5 with zero happiness and health give two
        // entries. If no value is positive, the food's category display text is returned instead.
        List<String> parts = new ArrayList<>();
        if (f.getHungerRestore() > 0) parts.add("饱食+" + f.getHungerRestore());
        if (f.getHappinessRestore() > 0) parts.add("快乐+" + f.getHappinessRestore());
        if (f.getHealthRestore() > 0) parts.add("健康+" + f.getHealthRestore());
        if (f.getExpBonus() > 0) parts.add("经验+" + f.getExpBonus());
        return parts.isEmpty() ? f.getCategoryDisplay() : TextUtils.join(" ", parts);
    }

    // === 背包适配器 ===
    class InventoryAdapter extends RecyclerView.Adapter<InventoryAdapter.VH> {
        List<InventoryItem> items;
        InventoryAdapter(List<InventoryItem> items) { this.items = items; }
        @Override public VH onCreateViewHolder(ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inventory, parent, false);
            return new VH(v);
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            InventoryItem inv = items.get(pos);
            // Each inventory item must carry a food, because its icon and name are read without a
            // null check.
            h.tvName.setText(inv.getFood().getIcon() + " " + inv.getFood().getName());
            h.tvQty.setText("x" + inv.getQuantity());
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvQty;
            VH(View v) { super(v); tvName = v.findViewById(R.id.tvInvName); tvQty = v.findViewById(R.id.tvInvQty); }
        }
    }

    // === 商店适配器 ===
    class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.VH> {
        List<Food> items;
        ShopAdapter(List<Food> items) { this.items = items; }
        @Override public VH onCreateViewHolder(ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop, parent, false);
            return new VH(v);
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            // Non-static inner adapter, so rows can call the activity's buildFoodDesc and buyFood
            // directly.
            Food f = items.get(pos);
            h.tvName.setText(f.getIcon() + " " + f.getName());
            h.tvDesc.setText(buildFoodDesc(f));
            h.tvPrice.setText(f.getPrice() + " 金币");
            // The listener captures the food bound at this time, so a recycled row always buys the
            // food it currently shows.
            h.btnBuy.setOnClickListener(v -> buyFood(f.getId(), f.getPrice(), f.getName()));
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvDesc, tvPrice; Button btnBuy;
            VH(View v) { super(v); tvName = v.findViewById(R.id.tvFoodName); tvDesc = v.findViewById(R.id.tvFoodDesc); tvPrice = v.findViewById(R.id.tvFoodPrice); btnBuy = v.findViewById(R.id.btnBuyFood); }
        }
    }
}
