/*
 * Shows the pet types fetched from the server as a list, along with the user's lucky points. It
 * lets the user either adopt an ordinary type by naming it or spend a lucky point on a draw for a
 * Shanhaijing type. Every server call goes through ApiClient's service asynchronously with the
 * bearer header built in onCreate, and each callback updates views or opens a dialog. A tap on a
 * type is routed by onPetTypeClick; a winning draw leads to a name dialog and then a claim
 * request, and a successful adoption or claim closes the activity. Failed requests show the detail
 * field of the JSON error body when there is one.
 */
package com.pellarex.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;
import com.pellarex.model.Pet;
import com.pellarex.model.PetType;
import com.pellarex.model.UserProfile;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdoptActivity extends AppCompatActivity {

    private RecyclerView rvPetTypes;
    /**
     * Full Authorization header value, built once in onCreate and reused by every request, so a
     * token changed in preferences later is not seen until the activity is created again.
     */
    private String bearer;
    private Button btnLuckyDraw;
    private TextView tvLuckyPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adopt);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("领养孠物");
        }

        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        bearer = "Bearer " + prefs.getString("access_token", "");

        rvPetTypes = findViewById(R.id.rvPetTypes);
        rvPetTypes.setLayoutManager(new LinearLayoutManager(this));

        btnLuckyDraw = findViewById(R.id.btnLuckyDraw);
        tvLuckyPoints = findViewById(R.id.tvLuckyPoints);

        // Both loads return at once; views are filled in from their callbacks, which Retrofit
        // delivers on the main thread on Android, so the callbacks can touch views directly.
        loadPetTypes();
        // onResume also calls this, and it runs right after onCreate, so on the first start the
        // profile is requested twice.
        loadLuckyPoints();

        btnLuckyDraw.setOnClickListener(v -> showLuckyDrawDialog());
        
        // This also sets the adapter. Both pet-type responses send a Shanhaijing type to the draw,
        // so it does not matter which arrives last.
        loadPetTypesWithHandler();
    }

    /**
     * Sends the same request as loadPetTypes, and like it sends Shanhaijing types to the draw
     * instead of to adoption.
     */
    private void loadPetTypesWithHandler() {
        ApiClient.getApiService().getPetTypes().enqueue(new Callback<List<PetType>>() {
            @Override
            public void onResponse(Call<List<PetType>> call, Response<List<PetType>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    rvPetTypes.setAdapter(new PetTypeAdapter(response.body(), AdoptActivity.this::onPetTypeClick));
                }
            }
            @Override
            public void onFailure(Call<List<PetType>> call, Throwable t) {
                // Each of the two pet-type requests has its own failure toast, so an outage can
                // show the message twice.
                Toast.makeText(AdoptActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadLuckyPoints(); // 每次回到页面刷新运气值
    }

    /**
     * As in loadPetTypesWithHandler, a Shanhaijing type opens the draw and every other type the
     * adopt dialog.
     */
    private void loadPetTypes() {
        ApiClient.getApiService().getPetTypes().enqueue(new Callback<List<PetType>>() {
            @Override
            public void onResponse(Call<List<PetType>> call, Response<List<PetType>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    rvPetTypes.setAdapter(new PetTypeAdapter(response.body(), AdoptActivity.this::onPetTypeClick));
                }
            }

            @Override
            public void onFailure(Call<List<PetType>> call, Throwable t) {
                Toast.makeText(AdoptActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onPetTypeClick(PetType petType) {
        if (petType.isShanhaijing()) {
            // 山海经神兽仅限幸运抽取，点击时打开抽取对话框
            showLuckyDrawDialog();
        } else {
            showAdoptDialog(petType);
        }
    }

    // ==================== 运气值 & 抽卡 ====================

    private void loadLuckyPoints() {
        // Only the lucky-point count of the profile is used; a non-success response, like a
        // failure, leaves the label with its previous text.
        ApiClient.getApiService().getProfile(bearer).enqueue(new Callback<UserProfile>() {
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                if (response.isSuccessful() && response.body() != null) {
                    int lucky = response.body().getLuckyPoints();
                    tvLuckyPoints.setText("当前幸运値: " + lucky);
                }
            }
            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) { /* 加载失败不影响其他功能 */ }
        });
    }

    private void showLuckyDrawDialog() {
        // Every draw passes through this confirmation, whether it is opened from the button, from
        // a Shanhaijing type or from the retry button of a result dialog.
        new AlertDialog.Builder(this)
                .setTitle("✨ 幸运抄取神兽")
                .setMessage("消耗 1 点幸运値，有 0.1%~1% 概率获得山海经神兽幼孠。\n抽中后可为神兽命名。")
                .setPositiveButton("抽取", (d, w) -> doLuckyDraw(null))
                .setNegativeButton("取消", null)
                .show();
    }

    private void doLuckyDraw(String ignored) {
        // Disabled before enqueueing and re-enabled first in both callbacks, so repeated taps on
        // the button cannot send overlapping draws.
        btnLuckyDraw.setEnabled(false);
        // The request body is an empty JSON object; the result and the new point total both come
        // from the reply.
        JsonObject body = new JsonObject();
        ApiClient.getApiService().luckyDraw(bearer, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                btnLuckyDraw.setEnabled(true);
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject res = response.body();
                    // Every reply field is optional: a missing msg, pet_type_id, pet_type_name or
                    // coins_reward falls back to a default, and got_pet counts as false unless it
                    // is present and true.
                    String msg = res.has("msg") ? res.get("msg").getAsString() : "抄取完成";
                    boolean gotPet = res.has("got_pet") && res.get("got_pet").getAsBoolean();

                    // 更新运气值显示
                    if (res.has("lucky_points")) {
                        // The count is taken from the draw reply itself, so no extra profile
                        // request is needed after a draw.
                        tvLuckyPoints.setText("当前幸运値: " + res.get("lucky_points").getAsInt());
                    }

                    if (gotPet) {
                        // If the reply omits the type id, -1 is passed on to the claim request
                        // unchanged.
                        int petTypeId = res.has("pet_type_id") ? res.get("pet_type_id").getAsInt() : -1;
                        String petTypeName = res.has("pet_type_name") ? res.get("pet_type_name").getAsString() : "神兽";

                        // 弹出命名框
                        showNameDialog(petTypeId, petTypeName);
                    } else {
                        // Example: a losing reply with coins_reward 5 shows msg followed by a
                        // consolation line naming 5 coins; with 0 or no field, only msg is shown.
                        int coinsReward = res.has("coins_reward") ? res.get("coins_reward").getAsInt() : 0;
                        String displayMsg = msg;
                        if (coinsReward > 0) {
                            displayMsg += "\n💰 安慰奖：" + coinsReward + " 金币已入账！";
                        }
                        // The neutral button reopens the confirmation dialog rather than drawing
                        // directly.
                        new AlertDialog.Builder(AdoptActivity.this)
                                .setTitle("🌟 山海经抄取")
                                .setMessage(displayMsg)
                                .setPositiveButton("确定", null)
                                .setNeutralButton("再抽一次", (d2, w2) -> showLuckyDrawDialog())
                                .show();
                    }
                } else {
                    // This default stays if the error body is absent, is not JSON, lacks detail,
                    // or cannot be read, because every exception below is swallowed.
                    String errMsg = "抄取失败";
                    try {
                        ResponseBody errBody = response.errorBody();
                        if (errBody != null) {
                            // string() reads the body to its end, so it can be read only once.
                            JsonObject err = new Gson().fromJson(errBody.string(), JsonObject.class);
                            if (err != null && err.has("detail")) errMsg = err.get("detail").getAsString();
                        }
                    } catch (Exception ignored) {}
                    new AlertDialog.Builder(AdoptActivity.this)
                            .setTitle("提示").setMessage(errMsg).setPositiveButton("确定", null).show();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Re-enabled here too, so a network failure does not leave the button disabled.
                btnLuckyDraw.setEnabled(true);
                Toast.makeText(AdoptActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The dialog is not cancelable, so back presses and outside touches cannot dismiss it without
     * sending the claim.
     */
    private void showNameDialog(int petTypeId, String petTypeName) {
        EditText input = new EditText(this);
        input.setHint("给神兽取个名字");
        new AlertDialog.Builder(this)
                .setTitle("🎉 恭喜抄到「" + petTypeName + "」！")
                .setMessage("请为你的神兽命名：")
                .setView(input)
                .setPositiveButton("确认领取", (d, w) -> {
                    String name = input.getText().toString().trim();
                    // A blank or whitespace-only name is replaced by a fixed default instead of
                    // being rejected, unlike in the adopt dialog.
                    if (name.isEmpty()) name = "幸运神兽";
                    doLuckyDrawClaim(petTypeId, name);
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Sends the chosen name with the type id from the draw reply; the key here is pet_type_id,
     * whereas adoption sends pet_type.
     */
    private void doLuckyDrawClaim(int petTypeId, String petName) {
        JsonObject body = new JsonObject();
        body.addProperty("name", petName);
        body.addProperty("pet_type_id", petTypeId);
        ApiClient.getApiService().luckyDrawClaim(bearer, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String msg = response.body().has("msg") ? response.body().get("msg").getAsString() : "领取成功！";
                    // The dialog cannot be cancelled, so the user leaves it only through the
                    // positive button, which finishes the activity.
                    new AlertDialog.Builder(AdoptActivity.this)
                            .setTitle("🐉 神兽加入家族！")
                            .setMessage(msg)
                            .setPositiveButton("查看孠物", (d, w) -> finish())
                            .setCancelable(false)
                            .show();
                } else {
                    String errMsg = "领取失败，请重试";
                    try {
                        ResponseBody errBody = response.errorBody();
                        if (errBody != null) {
                            JsonObject err = new Gson().fromJson(errBody.string(), JsonObject.class);
                            if (err != null && err.has("detail")) errMsg = err.get("detail").getAsString();
                        }
                    } catch (Exception ignored) {}
                    Toast.makeText(AdoptActivity.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(AdoptActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showAdoptDialog(PetType petType) {
        // Uses the platform AlertDialog builder, unlike the AndroidX builder used by the
        // lucky-draw dialogs.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("领养 " + petType.getName());

        EditText input = new EditText(this);
        input.setHint("给孠物取个名字");
        builder.setView(input);

        builder.setPositiveButton("确认领养", (dialog, which) -> {
            String name = input.getText().toString().trim();
            // The button has already dismissed the dialog when this runs, so an empty name ends
            // the flow with a toast and the user must tap the type again.
            if (name.isEmpty()) {
                Toast.makeText(this, "请输入名字", Toast.LENGTH_SHORT).show();
                return;
            }

            JsonObject body = new JsonObject();
            body.addProperty("name", name);
            body.addProperty("pet_type", petType.getId());

            ApiClient.getApiService().adoptPet(bearer, body).enqueue(new Callback<Pet>() {
                @Override
                public void onResponse(Call<Pet> call, Response<Pet> response) {
                    // Only the status is checked; the returned Pet is not read before the activity
                    // finishes.
                    if (response.isSuccessful()) {
                        Toast.makeText(AdoptActivity.this, "领养成功！", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        String errMsg = "领养失败";
                        // Same error handling as the draw: any failure while reading or parsing
                        // keeps the default message.
                        try {
                            ResponseBody errBody = response.errorBody();
                            if (errBody != null) {
                                JsonObject err = new Gson().fromJson(errBody.string(), JsonObject.class);
                                if (err != null && err.has("detail")) {
                                    errMsg = err.get("detail").getAsString();
                                }
                            }
                        } catch (Exception ignored) {}
                        Toast.makeText(AdoptActivity.this, errMsg, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<Pet> call, Throwable t) {
                    Toast.makeText(AdoptActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            });
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }
}
