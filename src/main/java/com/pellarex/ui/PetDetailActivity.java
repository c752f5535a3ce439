/*
 * Shows one pet's details, fetched by the id passed in the launching intent, and lets the user
 * feed it from their food inventory, collect coins it has produced, release it, or open the chat
 * and feed-log screens. Every server call goes through ApiClient with the same bearer header built
 * once in onCreate, and each result is handled asynchronously in a Retrofit callback. loadPet and
 * loadInventory fill the shared state that the rest of the screen reads. The most recently fetched
 * pet lives in currentPet, and the inventory list is one instance shared with the adapter.
 * Feeding, collecting and releasing each end by refetching the data they changed or by closing the
 * screen.
 */
package com.pellarex.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;
import com.pellarex.model.InventoryItem;
import com.pellarex.model.Pet;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every callback here touches views and currentPet without checking whether the activity still
 * exists, so responses are expected while the screen is alive.
 */
public class PetDetailActivity extends AppCompatActivity {

    /**
     * Defaults to -1 when the launching intent carries no "pet_id" extra, and the requests are
     * still sent with that value.
     */
    private int petId;
    /**
     * Built once from the stored access token and reused as the authorization argument of every
     * API call.
     */
    private String bearer;
    /**
     * Stays null until the first successful detail or feed response, so openChat, openFeedLog and
     * confirmRelease all check for null or substitute a fallback.
     */
    private Pet currentPet;
    private ProgressBar pbHunger, pbHappiness, pbHealth;
    private TextView tvName, tvType, tvLevel, tvMood;
    private Button btnChat;
    private RecyclerView rvInventory;
    private TextView tvInventoryEmpty;
    private FoodInventoryAdapter foodAdapter;
    /**
     * This exact list object is handed to the adapter, so loadInventory must change it in place
     * with clear and addAll; assigning a new list would leave the adapter showing stale rows.
     */
    private List<InventoryItem> inventory = new ArrayList<>();
    private ImageView ivPetImage;
    private TextView tvPetStageLabel;
    private CardView cardPetNest;
    private TextView tvNestCoins;
    private Button btnCollectCoins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_detail);

        // Read the pet id and token before any view is bound, because the click listeners and
        // loads below depend on them.
        petId = getIntent().getIntExtra("pet_id", -1);
        SharedPreferences pref = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        bearer = "Bearer " + pref.getString("access_token", "");

        tvName = findViewById(R.id.tvPetName);
        tvType = findViewById(R.id.tvPetType);
        tvLevel = findViewById(R.id.tvLevel);
        tvMood = findViewById(R.id.tvMood);
        pbHunger = findViewById(R.id.pbHunger);
        pbHappiness = findViewById(R.id.pbHappiness);
        pbHealth = findViewById(R.id.pbHealth);
        btnChat = findViewById(R.id.btnChat);
        rvInventory = findViewById(R.id.rvInventory);
        tvInventoryEmpty = findViewById(R.id.tvInventoryEmpty);
        ivPetImage = findViewById(R.id.ivPetImage);
        tvPetStageLabel = findViewById(R.id.tvPetStageLabel);
        tvNestCoins = findViewById(R.id.tvNestCoins);
        btnCollectCoins = findViewById(R.id.btnCollectCoins);
        cardPetNest = findViewById(R.id.cardPetNest);
        // findViewById returns null when the layout lacks this view, so the coin button is wired
        // only if present; updateUIWithExpRequired repeats the same null checks.
        if (btnCollectCoins != null) {
            btnCollectCoins.setOnClickListener(v -> doCollectCoins());
        }

        // Each row's feed button calls back into feedPet with that row's item.
        foodAdapter = new FoodInventoryAdapter(inventory, item -> feedPet(item));
        rvInventory.setLayoutManager(new LinearLayoutManager(this));
        rvInventory.setAdapter(foodAdapter);
        rvInventory.setNestedScrollingEnabled(false);

        btnChat.setOnClickListener(v -> openChat());
        loadPet();
        loadInventory();
    }

    /**
     * onResume also runs right after onCreate and every time the screen returns to the foreground,
     * so pet and inventory are refetched on each return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadPet();
        loadInventory();
    }

    /**
     * On success it replaces currentPet and redraws everything through updateUI; an unsuccessful
     * HTTP status is silently ignored, and only a transport failure shows a toast.
     */
    private void loadPet() {
        ApiClient.getApiService().getPetDetail(bearer, petId).enqueue(new Callback<Pet>() {
            @Override
            public void onResponse(Call<Pet> call, Response<Pet> r) {
                if (r.isSuccessful() && r.body() != null) {
                    currentPet = r.body();
                    updateUI(currentPet);
                }
            }
            @Override
            public void onFailure(Call<Pet> call, Throwable t) {
                Toast.makeText(PetDetailActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Failures are swallowed here, leaving the previous list and its visibility unchanged.
     */
    private void loadInventory() {
        ApiClient.getApiService().getInventory(bearer).enqueue(new Callback<List<InventoryItem>>() {
            @Override
            public void onResponse(Call<List<InventoryItem>> call, Response<List<InventoryItem>> r) {
                if (r.isSuccessful() && r.body() != null) {
                    // Refill in place so the adapter, which holds the same list, sees the new rows
                    // after notifyDataSetChanged.
                    inventory.clear();
                    inventory.addAll(r.body());
                    foodAdapter.notifyDataSetChanged();
                    // The empty label and the list are toggled as opposites, so exactly one of
                    // them is visible after each successful load.
                    tvInventoryEmpty.setVisibility(inventory.isEmpty() ? View.VISIBLE : View.GONE);
                    rvInventory.setVisibility(inventory.isEmpty() ? View.GONE : View.VISIBLE);
                }
            }
            @Override
            public void onFailure(Call<List<InventoryItem>> call, Throwable t) { }
        });
    }

    /**
     * The response body is the updated pet itself plus optional extra fields, so a single call
     * both applies the feeding and returns the new state.
     */
    private void feedPet(InventoryItem item) {
        ApiClient.getApiService()
                .feedFromInventory(bearer, petId, item.getId())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                        if (r.isSuccessful() && r.body() != null) {
                            JsonObject body = r.body();
                            // Gson maps the whole body onto Pet, so any extra keys such as
                            // leveled_up are left out of the model and read separately below.
                            Gson gson = new Gson();

                            // 解析 pet 对象
                            currentPet = gson.fromJson(body, Pet.class);

                            // 从 body 里取 exp_required
                            int expRequired;
                            // Prefers a top-level exp_required from the response and falls back to
                            // the value parsed into the pet when the key is absent.
                            if (body.has("exp_required")) {
                                expRequired = body.get("exp_required").getAsInt();
                            } else {
                                expRequired = currentPet.getExpRequired();
                            }

                            // 判断是否升级
                            boolean leveledUp = false;
                            // A missing leveled_up key counts as no level-up, so no dialog is
                            // shown.
                            if (body.has("leveled_up")) {
                                leveledUp = body.get("leveled_up").getAsBoolean();
                            }

                            updateUIWithExpRequired(currentPet, expRequired);
                            Toast.makeText(PetDetailActivity.this,
                                    "喜食成功！" + item.getFood().getName(), Toast.LENGTH_SHORT).show();
                            // Refetch the inventory so the consumed item's quantity, and possibly
                            // its row, update.
                            loadInventory();

                            // 升级弹窗/庆祝动画
                            if (leveledUp) {
                                // Uses the level from the freshly parsed pet, so the dialog shows
                                // the level reached, not the one before feeding.
                                showLevelUpDialog(currentPet.getLevel());
                            }
                        } else {
                            Toast.makeText(PetDetailActivity.this, "喜食失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Toast.makeText(PetDetailActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // 升级庆祝弹窗
    private void showLevelUpDialog(int newLevel) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_level_up, null);
        TextView tvNewLevel = v.findViewById(R.id.tvNewLevel);
        TextView tvStar = v.findViewById(R.id.tvLevelUpStar);
        Button btnClose = v.findViewById(R.id.btnLevelUpClose);
        tvNewLevel.setText("Level " + newLevel);

        // A full-screen, non-cancelable dialog with a transparent window background, so only the
        // close button dismisses it and the inflated layout supplies all the visuals.
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setView(v)
                .setCancelable(false)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();

        // 弹跳动画
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(tvStar, "scaleX", 0f, 1.3f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(tvStar, "scaleY", 0f, 1.3f, 1f);
        // The star scales from 0 past 1.3 back to 1 on both axes over 600 ms; it starts after
        // show() so the pop happens while the dialog is visible.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        set.setDuration(600);
        set.setInterpolator(new OvershootInterpolator());
        set.start();

        btnClose.setOnClickListener(v2 -> dialog.dismiss());
    }

    private void openChat() {
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("pet_id", petId);
        // Falls back to a default name when the pet has not loaded yet, so the chat screen always
        // receives a non-null name.
        i.putExtra("pet_name", currentPet != null ? currentPet.getName() : "宠物");
        startActivity(i);
    }

    // 菜单：更多按钮
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Item id 1 is the single overflow entry, and onOptionsItemSelected matches it by that
        // same id.
        menu.add(0, 1, 0, "更多")
                .setIcon(android.R.drawable.ic_menu_more)
                .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The toolbar home button simply closes this screen.
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        if (item.getItemId() == 1) {
            // The popup is anchored to the root content view because an action-bar item has no
            // view reference here; ids 101 and 102 map to release and feed log.
            View anchor = getWindow().getDecorView().findViewById(android.R.id.content);
            android.widget.PopupMenu popup = new android.widget.PopupMenu(this, anchor);
            popup.getMenu().add(0, 101, 0, "🌿 放生");
            popup.getMenu().add(0, 102, 1, "🍜 投喜记录");
            popup.setOnMenuItemClickListener(mi -> {
                if (mi.getItemId() == 101) { confirmRelease(); return true; }
                if (mi.getItemId() == 102) { openFeedLog(); return true; }
                return false;
            });
            popup.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openFeedLog() {
        Intent i = new Intent(this, FeedLogActivity.class);
        i.putExtra("pet_id", petId);
        i.putExtra("pet_name", currentPet != null ? currentPet.getName() : "");
        startActivity(i);
    }

    // 放生确认
    private void confirmRelease() {
        // Nothing happens until a pet has loaded, because the level and name below come from
        // currentPet.
        if (currentPet == null) return;
        // Pets below level 10 get an explanatory dialog only, and no release request is sent.
        if (currentPet.getLevel() < 10) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("无法放生")
                    .setMessage("宰物等级不足 10 级，无法放生。\n当前等级: Lv." + currentPet.getLevel())
                    .setPositiveButton("知道了", null)
                    .show();
            return;
        }
        long lucky;
        int lv = currentPet.getLevel();
        // Preview of the reward only, with the multiplier rising by tier: level 15 gives 30, level
        // 25 gives 75, level 60 gives 300, and level 120 gives 960. The dialog after release shows
        // the server's own numbers instead.
        if (lv < 20) lucky = lv * 2;
        else if (lv < 50) lucky = lv * 3;
        else if (lv < 100) lucky = lv * 5;
        else lucky = lv * 8;

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("确定放生？")
                .setMessage("放生「" + currentPet.getName() + "」将获得\n✨ 幸运値 +" + lucky
                        + "\n\n放生后宰物将永久离开，无法恢复。")
                .setPositiveButton("确定放生", (d, w) -> doRelease())
                .setNegativeButton("取消", null)
                .show();
    }

    private void doRelease() {
        // Runs only after the user confirms in the dialog built by confirmRelease.
        ApiClient.getApiService().releasePet(bearer, petId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (r.isSuccessful() && r.body() != null) {
                    JsonObject body = r.body();
                    // Absent fields default to an empty name and zero amounts, so the result
                    // dialog always has something to show.
                    String petName = body.has("pet_name") ? body.get("pet_name").getAsString() : "";
                    long luckyGained = body.has("lucky_gained") ? body.get("lucky_gained").getAsLong() : 0;
                    long totalLucky  = body.has("total_lucky")  ? body.get("total_lucky").getAsLong()  : 0;
                    showReleaseDialog(petName, luckyGained, totalLucky);
                } else {
                    String msg = "放生失败 (" + r.code() + ")";
                    try {
                        // The server's error JSON may carry a "detail" message that replaces the
                        // default text with the status code; any failure in reading or parsing
                        // keeps that default.
                        okhttp3.ResponseBody errBody = r.errorBody();
                        if (errBody != null) {
                            JsonObject err = new Gson().fromJson(errBody.string(), JsonObject.class);
                            if (err != null && err.has("detail")) msg = err.get("detail").getAsString();
                        }
                    } catch (Exception ignored) {}
                    Toast.makeText(PetDetailActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                Toast.makeText(PetDetailActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showReleaseDialog(String petName, long luckyGained, long totalLucky) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_release, null);
        TextView tvIcon     = v.findViewById(R.id.tvReleaseIcon);
        TextView tvName     = v.findViewById(R.id.tvReleasePetName);
        TextView tvLucky    = v.findViewById(R.id.tvReleaseLucky);
        Button   btnClose   = v.findViewById(R.id.btnReleaseClose);

        // The name comes from the release response, not from currentPet.
        tvName.setText(petName + " 已放生");
        tvLucky.setText("✨ 幸运値 +" + luckyGained + "（总计 " + totalLucky + "）");

        androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(v).setCancelable(false).create();
        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dlg.show();

        ObjectAnimator sx = ObjectAnimator.ofFloat(tvIcon, "scaleX", 0f, 1.4f, 1f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(tvIcon, "scaleY", 0f, 1.4f, 1f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(sx, sy);
        set.setDuration(700);
        set.setInterpolator(new OvershootInterpolator());
        set.start();

        // Closing also finishes the activity, since the pet it shows has just been released.
        btnClose.setOnClickListener(view -> { dlg.dismiss(); finish(); });
    }

    /**
     * Plain refresh path used by loadPet, which takes the required experience from the pet model
     * itself.
     */
    private void updateUI(Pet pet) {
        // exp_required 用后端返回的值
        updateUIWithExpRequired(pet, pet.getExpRequired());
    }

    // 按给定的升级所需经验刷新界面
    private void updateUIWithExpRequired(Pet pet, int expRequired) {
        // Shared by loadPet and feedPet; the caller chooses where expRequired comes from, and the
        // label shows it as current over required, for example "Lv.3  经验 40/100".
        tvName.setText(pet.getName());
        tvType.setText(pet.getPetTypeName());

        // 经验显示：当前经验/升级所需经验
        tvLevel.setText("Lv." + pet.getLevel() + "  经验 " + pet.getExp() + "/" + expRequired);

        tvMood.setText(pet.getMoodDisplay());
        pbHunger.setProgress(pet.getHunger());
        pbHappiness.setProgress(pet.getHappiness());
        pbHealth.setProgress(pet.getHealth());
        updatePetImage(pet);

        // 刷新金币区
        if (cardPetNest != null && tvNestCoins != null && btnCollectCoins != null) {
            // The nest card has three states: pending coins show an enabled collect button;
            // otherwise a recorded last production time shows a disabled button; with neither, the
            // card is hidden.
            int coins = pet.getPendingCoins();
            if (coins > 0) {
                cardPetNest.setVisibility(View.VISIBLE);
                tvNestCoins.setText(pet.getName() + " 生产了 💰 " + coins + " 金币，等待拾取！");
                btnCollectCoins.setEnabled(true);
                btnCollectCoins.setText("🤲 拾取 " + coins + " 金币");
                btnCollectCoins.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFE6A817));
            } else if (pet.getLastCoinProduced() != null) {
                cardPetNest.setVisibility(View.VISIBLE);
                tvNestCoins.setText("孠物窩暂无金币。上次产币：" + pet.getLastCoinProduced() + "。明天再来看看～");
                btnCollectCoins.setEnabled(false);
                btnCollectCoins.setText("🪺 暂无金币");
                btnCollectCoins.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF888888));
            } else {
                cardPetNest.setVisibility(View.GONE);
            }
        }
    }

    private void doCollectCoins() {
        // Disable first so repeated taps cannot send duplicate collect requests while one is in
        // flight.
        if (btnCollectCoins != null) btnCollectCoins.setEnabled(false);
        ApiClient.getApiService().collectCoins(bearer, petId, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                if (r.isSuccessful() && r.body() != null) {
                    JsonObject body = r.body();
                    // Missing msg or coins fields fall back to a default message and zero.
                    String msg = body.has("msg") ? body.get("msg").getAsString() : "拾取成功";
                    int coins = body.has("coins") ? body.get("coins").getAsInt() : 0;
                    Toast.makeText(PetDetailActivity.this, msg + "\n当前金币：" + coins, Toast.LENGTH_LONG).show();
                    // Success leaves the button disabled here; the refetched pet then redraws the
                    // nest card, re-enabling the button only if coins are still pending.
                    loadPet();
                } else {
                    String errMsg = "拾取失败";
                    try {
                        okhttp3.ResponseBody e = r.errorBody();
                        if (e != null) {
                            JsonObject eo = new Gson().fromJson(e.string(), JsonObject.class);
                            if (eo != null && eo.has("detail")) errMsg = eo.get("detail").getAsString();
                        }
                    } catch (Exception ignored) {}
                    Toast.makeText(PetDetailActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    // Every failure path re-enables the button so the user can retry.
                    if (btnCollectCoins != null) btnCollectCoins.setEnabled(true);
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(PetDetailActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                if (btnCollectCoins != null) btnCollectCoins.setEnabled(true);
            }
        });
    }

    private void updatePetImage(Pet pet) {
        int level = pet.getLevel();
        // One stage per 10 levels, capped at 19 to stay inside both 20-entry arrays below, so
        // level 37 gives stage 3 and level 250 gives stage 19.
        int stage = Math.min(level / 10, 19);
        String typeName = pet.getPetTypeName() != null ? pet.getPetTypeName() : "";
        String petKey;
        // The first matching substring decides, and unmatched types use the cat images; 仓鼠 is
        // tested before the broader 鼠 branch, so names containing it map to hamster.
        if (typeName.contains("猫")) petKey = "cat";
        else if (typeName.contains("狗")) petKey = "dog";
        else if (typeName.contains("兔")) petKey = "rabbit";
        else if (typeName.contains("仓鼠")) petKey = "hamster";
        else if (typeName.contains("龟") || typeName.contains("鼠")) petKey = "turtle";
        else if (typeName.contains("鹦")) petKey = "parrot";
        else petKey = "cat";

        // For example a 猫 pet at level 37 looks up the drawable named "pet_cat_3".
        String resName = "pet_" + petKey + "_" + stage;
        // getIdentifier returns 0 when no drawable has that name; the image view then keeps
        // whatever it showed before.
        int resId = getResources().getIdentifier(resName, "drawable", getPackageName());
        if (resId != 0) {
            ivPetImage.setImageResource(resId);
        }

        // 显示成长阶段描述
        String[] stageLabels = {
                "幼崽期","幼崽期",
                "幼年期","幼年期",
                "少年期","少年期",
                "青年期","青年期",
                "成年期","成年期",
                "壮年期","壮年期",
                "中年期","中年期",
                "老年期","老年期",
                "长老期","长老期",
                "传说级","神话级"
        };
        // Labels come in pairs per 20 levels, except that stages 18 and 19 each have their own
        // label.
        tvPetStageLabel.setText(stageLabels[stage]);

        // 根据阶段改变标签背景颜色
        int[] stageColors = {
                0xFFAEC6E8, 0xFFAEC6E8,
                0xFF81C784, 0xFF81C784,
                0xFF64B5F6, 0xFF64B5F6,
                0xFF4FC3F7, 0xFF4FC3F7,
                0xFF4F8EF7, 0xFF4F8EF7,
                0xFF42A5F5, 0xFF42A5F5,
                0xFF7E57C2, 0xFF7E57C2,
                0xFF9C27B0, 0xFF9C27B0,
                0xFFE91E63, 0xFFE91E63,
                0xFFFFD700, 0xFFFF6F00
        };
        // Tints the label's existing background drawable, so the layout must give this view a
        // background or getBackground returns null.
        tvPetStageLabel.getBackground().setTint(stageColors[stage]);
    }

    /**
     * Lets the adapter hand a tapped item back to the activity without holding a reference to it.
     */
    interface OnFeedClickListener { void onFeed(InventoryItem item); }

    /**
     * Renders each inventory entry as a food row whose feed button reports that entry to the
     * listener.
     */
    static class FoodInventoryAdapter extends RecyclerView.Adapter<FoodInventoryAdapter.VH> {
        /**
         * The list is owned and mutated by the activity; the adapter only reads it and relies on
         * notifyDataSetChanged being called after changes.
         */
        private final List<InventoryItem> items;
        private final OnFeedClickListener listener;
        FoodInventoryAdapter(List<InventoryItem> items, OnFeedClickListener listener) {
            this.items = items; this.listener = listener;
        }
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_food_inventory, parent, false);
            return new VH(v);
        }
        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            // Every field shown is read from the item's food, so each item needs a non-null food.
            InventoryItem item = items.get(pos);
            h.tvIcon.setText(item.getFood().getIcon());
            h.tvName.setText(item.getFood().getName());
            // Only restore values above zero are listed, each followed by a space that trim
            // removes; with none at all, a generic label is shown instead.
            String effect = "";
            if (item.getFood().getHungerRestore() > 0)
                effect += "饱食+" + item.getFood().getHungerRestore() + " ";
            if (item.getFood().getHappinessRestore() > 0)
                effect += "快乐+" + item.getFood().getHappinessRestore() + " ";
            if (item.getFood().getHealthRestore() > 0)
                effect += "健康+" + item.getFood().getHealthRestore();
            h.tvEffect.setText(effect.trim().isEmpty() ? "普通食物" : effect.trim());
            h.tvQty.setText("x" + item.getQuantity());
            // The listener captures this bind's item, so a recycled holder always reports the item
            // it currently shows.
            h.btnFeed.setOnClickListener(v -> listener.onFeed(item));
            // Items with zero quantity stay listed but cannot be fed.
            h.btnFeed.setEnabled(item.getQuantity() > 0);
        }
        @Override public int getItemCount() { return items.size(); }

        /**
         * Caches the row's child views once per inflated row so binding avoids repeated lookups.
         */
        static class VH extends RecyclerView.ViewHolder {
            TextView tvIcon, tvName, tvEffect, tvQty;
            Button btnFeed;
            VH(@NonNull View v) {
                super(v);
                tvIcon = v.findViewById(R.id.tvFoodIcon);
                tvName = v.findViewById(R.id.tvFoodName);
                tvEffect = v.findViewById(R.id.tvFoodEffect);
                tvQty = v.findViewById(R.id.tvFoodQty);
                btnFeed = v.findViewById(R.id.btnFeedFood);
            }
        }
    }
}
