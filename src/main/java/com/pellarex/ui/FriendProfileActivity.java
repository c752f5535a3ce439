/*
 * Shows a friend's profile header and pet list, and opens a settings screen from the toolbar. The
 * username, friendship id and remark come from the launching intent. loadProfile fetches the
 * profile with the stored bearer token, fills the header views and refills the JsonObject list
 * that PetInfoAdapter reads. loadProfile runs in onCreate and again in every onResume, so the
 * first start sends two requests, and returning from FriendSettingsActivity refreshes the screen.
 * For the remark line, a value saved in shared preferences under "remark_" plus the friendship id
 * wins over the intent's remark.
 */
package com.pellarex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendProfileActivity extends AppCompatActivity {

    private String username;
    private String bearer;
    private TextView tvNickname, tvUsername, tvInfo, tvRemark;
    private RecyclerView rvPets;
    private PetInfoAdapter adapter;
    /**
     * Pets are kept as raw JSON objects and refilled in place, because the adapter holds this same
     * list.
     */
    private List<JsonObject> pets = new ArrayList<>();
    /**
     * Defaults to -1 when the intent has no id. It is used as the preference-key suffix and is
     * passed on to the settings screen.
     */
    private int friendshipId;
    private String remark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_profile);

        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        bearer = "Bearer " + prefs.getString("access_token", "");

        username = getIntent().getStringExtra("username");
        friendshipId = getIntent().getIntExtra("friendship_id", -1);
        remark = getIntent().getStringExtra("remark");
        // A missing remark becomes an empty string so that the isEmpty checks below work.
        if (remark == null) remark = "";
        if (getSupportActionBar() != null) {
            // The title shows the remark when there is one, otherwise the username; it is set only
            // here, not on reload.
            getSupportActionBar().setTitle(remark.isEmpty() ? username : remark);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        tvNickname = findViewById(R.id.tvFriendNickname);
        tvUsername = findViewById(R.id.tvFriendUsername);
        tvRemark = findViewById(R.id.tvFriendRemark);
        tvInfo = findViewById(R.id.tvFriendInfo);
        rvPets = findViewById(R.id.rvFriendPets);

        adapter = new PetInfoAdapter(pets);
        rvPets.setLayoutManager(new LinearLayoutManager(this));
        rvPets.setAdapter(adapter);

        loadProfile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) { m.add(0,1,0,"⚙").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); return true; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up arrow enabled in onCreate simply closes this screen.
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        if (item.getItemId() == 1) {
            Intent i = new Intent(this, FriendSettingsActivity.class);
            i.putExtra("username", username);
            i.putExtra("friendship_id", friendshipId);
            // This passes the remark received at launch, not the one read from preferences.
            i.putExtra("remark", remark);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() { super.onResume(); loadProfile(); }

    private void loadProfile() {
        ApiClient.getApiService().getFriendProfile(bearer, username).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                // Unsuccessful responses change nothing; only network failures show a toast.
                if (!r.isSuccessful() || r.body() == null) return;
                JsonObject body = r.body();
                // These five fields are read without has() checks, so the response must contain
                // all of them.
                String nick = body.get("nickname").getAsString();
                String uname = body.get("username").getAsString();
                String grade = body.get("grade").getAsString();
                String cls = body.get("class_name").getAsString();
                int coins = body.get("coins").getAsInt();

                tvNickname.setText(nick);
                tvUsername.setText("@" + uname);
                SharedPreferences p = getSharedPreferences("pet_prefs", MODE_PRIVATE);
                // With friendship id 12 this reads key "remark_12", falling back to the launch
                // remark when nothing is stored.
                String latestRemark = p.getString("remark_" + friendshipId, remark);
                // An empty remark hides the line entirely instead of showing an empty label.
                if (!latestRemark.isEmpty()) {
                    tvRemark.setText("备注：" + latestRemark);
                    tvRemark.setVisibility(View.VISIBLE);
                } else {
                    tvRemark.setVisibility(View.GONE);
                }
                StringBuilder info = new StringBuilder();
                // Empty grade or class entries are left out, but coins are always shown; grade
                // "3", class "2" and 50 coins give "年级：3  班级：2  金币：50".
                if (!grade.isEmpty()) info.append("年级：").append(grade).append("  ");
                if (!cls.isEmpty()) info.append("班级：").append(cls).append("  ");
                info.append("金币：").append(coins);
                tvInfo.setText(info.toString());

                // The list is cleared before refilling so that repeated loads from onResume don't
                // duplicate pets.
                pets.clear();
                JsonArray pArr = body.getAsJsonArray("pets");
                for (JsonElement e : pArr) pets.add(e.getAsJsonObject());
                adapter.notifyDataSetChanged();
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                Toast.makeText(FriendProfileActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* ===== Pet adapter ===== */
    class PetInfoAdapter extends RecyclerView.Adapter<PetInfoAdapter.VH> {
        List<JsonObject> items;
        PetInfoAdapter(List<JsonObject> items) { this.items = items; }
        @Override public VH onCreateViewHolder(ViewGroup parent, int vt) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pet, parent, false));
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            JsonObject pet = items.get(pos);
            // A missing key falls back to an empty name or type, level 1, zero stats and mood
            // "normal".
            String name = pet.has("name") ? pet.get("name").getAsString() : "";
            String typeName = pet.has("pet_type_name") ? pet.get("pet_type_name").getAsString() : "";
            int level = pet.has("level") ? pet.get("level").getAsInt() : 1;
            int hunger = pet.has("hunger") ? pet.get("hunger").getAsInt() : 0;
            int happiness = pet.has("happiness") ? pet.get("happiness").getAsInt() : 0;
            int health = pet.has("health") ? pet.get("health").getAsInt() : 0;
            String imageUrl = pet.has("pet_type_image") ? pet.get("pet_type_image").getAsString() : "";

            h.tvName.setText(name);
            h.tvType.setText(typeName + "  Lv." + level);
            // Any mood not listed in getMoodEmoji, including "normal", gets the default face.
            h.tvMood.setText(getMoodEmoji(pet.has("mood") ? pet.get("mood").getAsString() : "normal"));
            // The raw values go straight to the bars, so how full they look depends on each bar's
            // max in the layout.
            h.pbHunger.setProgress(hunger);
            h.pbHappiness.setProgress(happiness);
            h.pbHealth.setProgress(health);

            if (!imageUrl.isEmpty()) {
                // Glide shows the placeholder while loading and, if the load fails, the bundled
                // drawable for this type and level.
                Glide.with(h.ivPetThumb.getContext()).load(imageUrl).placeholder(R.drawable.ic_pet_placeholder).error(getLocalPetDrawable(h.ivPetThumb.getContext(), typeName, level)).into(h.ivPetThumb);
            } else {
                // Without a URL the bundled drawable is used, or the placeholder when no drawable
                // of that name exists.
                int res = getLocalPetDrawable(h.ivPetThumb.getContext(), typeName, level);
                if (res != 0) h.ivPetThumb.setImageResource(res);
                else h.ivPetThumb.setImageResource(R.drawable.ic_pet_placeholder);
            }
        }
        // Resolves a bundled drawable "pet_<type>_<stage>" from the pet type name and level; 0 if missing
        private int getLocalPetDrawable(Context ctx, String typeName, int level) {
            // Ten levels make one stage, capped at 19: level 1 gives stage 0, level 35 gives 3,
            // and level 250 gives 19.
            int stage = Math.min(level / 10, 19);
            String petKey;
            // Order matters: "仓鼠" is tested before the bare "鼠" branch so those names map to
            // hamster, and names matching nothing fall back to cat.
            if (typeName.contains("猫")) petKey = "cat";
            else if (typeName.contains("狗")) petKey = "dog";
            else if (typeName.contains("兔")) petKey = "rabbit";
            else if (typeName.contains("仓鼠")) petKey = "hamster";
            else if (typeName.contains("龟") || typeName.contains("鼠")) petKey = "turtle";
            else if (typeName.contains("鹦")) petKey = "parrot";
            else petKey = "cat";
            String drawableName = "pet_" + petKey + "_" + stage;
            return ctx.getResources().getIdentifier(drawableName, "drawable", ctx.getPackageName());
        }
        private String getMoodEmoji(String mood) {
            // Only these four moods get their own emoji; every other string gets 🙂.
            switch (mood) {
                case "happy": return "😄"; case "sad": return "😢";
                case "hungry": return "😭"; case "sick": return "🤢";
                default: return "🙂";
            }
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvType, tvMood;
            ProgressBar pbHunger, pbHappiness, pbHealth;
            ImageView ivPetThumb;
            VH(View v) {
                super(v);
                tvName = v.findViewById(R.id.tvPetName); tvType = v.findViewById(R.id.tvPetType);
                tvMood = v.findViewById(R.id.tvMood); pbHunger = v.findViewById(R.id.pbHunger);
                pbHappiness = v.findViewById(R.id.pbHappiness); pbHealth = v.findViewById(R.id.pbHealth);
                ivPetThumb = v.findViewById(R.id.ivPetThumb);
            }
        }
    }
}
