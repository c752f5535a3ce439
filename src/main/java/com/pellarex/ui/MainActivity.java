/*
 * Home screen that lists the user's pets and links to the other feature screens. It requires a
 * stored access token; without one, onCreate and onResume send the user to login and finish.
 * loadPets fetches the pets with that token. A 401 answer hands off to tryRefreshAndReload, which
 * trades the stored refresh token for new tokens, saves them and calls loadPets again. If the
 * refresh is refused, it clears both tokens and returns to login.
 */
package com.pellarex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;
import com.pellarex.model.LoginResponse;
import com.pellarex.model.Pet;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    private RecyclerView rvPets;
    private TextView tvEmpty;
    private View btnAdopt, btnShop, btnTasks, btnFriends, btnMarket, btnProfile;
    /**
     * Reread from preferences in onResume and replaced after a successful refresh, so loadPets
     * always builds its header from the latest value.
     */
    private String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        accessToken = getSharedPreferences("pet_prefs", MODE_PRIVATE)
                .getString("access_token", null);

        // Returning here skips initViews and loadPets for an activity that is already finishing.
        if (accessToken == null) {
            goToLogin();
            return;
        }

        initViews();
        loadPets();
    }

    private void initViews() {
        rvPets = findViewById(R.id.rvPets);
        tvEmpty = findViewById(R.id.tvEmpty);
        btnAdopt = findViewById(R.id.btnAdopt);
        btnShop = findViewById(R.id.btnShop);
        btnTasks = findViewById(R.id.btnTasks);
        btnFriends = findViewById(R.id.btnFriends);
        btnMarket = findViewById(R.id.btnMarket);
        btnProfile = findViewById(R.id.btnProfile);

        rvPets.setLayoutManager(new LinearLayoutManager(this));

        btnAdopt.setOnClickListener(v -> startActivity(new Intent(this, AdoptActivity.class)));
        btnShop.setOnClickListener(v -> startActivity(new Intent(this, ShopActivity.class)));
        btnTasks.setOnClickListener(v -> startActivity(new Intent(this, TasksActivity.class)));
        btnFriends.setOnClickListener(v -> startActivity(new Intent(this, FriendsActivity.class)));
        btnMarket.setOnClickListener(v -> startActivity(new Intent(this, MarketplaceActivity.class)));
        btnProfile.setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        findViewById(R.id.btnMusic).setOnClickListener(v -> startActivity(new Intent(this, MusicActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread because a login or token refresh on another screen may have changed or removed
        // the stored token.
        accessToken = getSharedPreferences("pet_prefs", MODE_PRIVATE)
                .getString("access_token", null);
        if (accessToken == null) { goToLogin(); return; }
        loadPets();
    }

    private void loadPets() {
        String bearer = "Bearer " + accessToken;
        ApiClient.getApiService().getMyPets(bearer).enqueue(new Callback<List<Pet>>() {
            @Override
            public void onResponse(Call<List<Pet>> call, Response<List<Pet>> response) {
                // 401 is checked before isSuccessful, so an expired token leads to a refresh
                // rather than being silently ignored.
                if (response.code() == 401) { tryRefreshAndReload(); return; }
                if (response.isSuccessful() && response.body() != null) {
                    List<Pet> pets = response.body();
                    // An empty list shows the placeholder text and hides the RecyclerView; a
                    // non-empty list does the reverse.
                    if (pets.isEmpty()) {
                        tvEmpty.setVisibility(View.VISIBLE);
                        rvPets.setVisibility(View.GONE);
                    } else {
                        tvEmpty.setVisibility(View.GONE);
                        rvPets.setVisibility(View.VISIBLE);
                        // A new adapter is set on every load. Tapping a pet opens its detail
                        // screen by id.
                        rvPets.setAdapter(new PetAdapter(pets, pet -> openPetDetail(pet.getId())));
                    }
                }
            }
            @Override
            public void onFailure(Call<List<Pet>> call, Throwable t) {
                Toast.makeText(MainActivity.this, "加载失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void tryRefreshAndReload() {
        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        String refreshToken = prefs.getString("refresh_token", null);
        if (refreshToken == null) { goToLogin(); return; }

        JsonObject body = new JsonObject();
        body.addProperty("refresh", refreshToken);
        ApiClient.getApiService().refreshToken(body).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String newAccess = response.body().getAccess();
                    String newRefresh = response.body().getRefresh();
                    // If the refresh response omits a new refresh token, the old one is kept so
                    // later refreshes can still run.
                    prefs.edit().putString("access_token", newAccess)
                            .putString("refresh_token", newRefresh != null ? newRefresh : refreshToken)
                            .apply();
                    // Updating the field before loadPets makes the retry use the new access token.
                    accessToken = newAccess;
                    loadPets();
                } else {
                    // A refused refresh clears both tokens, so the next onCreate or onResume also
                    // routes to login.
                    prefs.edit().remove("access_token").remove("refresh_token").apply();
                    goToLogin();
                }
            }
            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // A network failure keeps both stored tokens and leaves the user on this screen to
                // retry.
                Toast.makeText(MainActivity.this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        // finish removes this activity, so pressing back on the login screen does not return to an
        // unauthenticated home screen.
        finish();
    }

    private void openPetDetail(int petId) {
        Intent intent = new Intent(this, PetDetailActivity.class);
        // PetDetailActivity receives the pet's id under the extra key "pet_id".
        intent.putExtra("pet_id", petId);
        startActivity(intent);
    }
}
