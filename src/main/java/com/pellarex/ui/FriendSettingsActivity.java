/*
 * Lets the user change the remark for one friend or remove that friend, working from the username,
 * friendship id and remark passed in through the launching Intent and the access token stored in
 * the pet_prefs preferences. onCreate reads all of these before either button can be pressed, and
 * both server calls reuse the bearer header and friendship id it keeps in fields. A successful
 * save also writes the remark into preferences and closes the screen. A successful delete finishes
 * the task's activities and starts a fresh friends list.
 */
package com.pellarex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendSettingsActivity extends AppCompatActivity {

    /**
     * Falls back to -1 when the Intent has no friendship_id extra, and is sent to the server
     * unchanged in both calls.
     */
    private int friendshipId;
    private String bearer, remark, username;
    private EditText etRemark;
    private Button btnSaveRemark, btnDeleteFriend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_settings);

        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        // Built once here and reused by both requests; when no token is stored the header holds
        // only the prefix.
        bearer = "Bearer " + prefs.getString("access_token", "");
        username = getIntent().getStringExtra("username");
        friendshipId = getIntent().getIntExtra("friendship_id", -1);
        remark = getIntent().getStringExtra("remark");
        // A missing extra is normalised so the edit field always receives a non-null string.
        if (remark == null) remark = "";

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(username + " 的设置");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        etRemark = findViewById(R.id.etRemark);
        btnSaveRemark = findViewById(R.id.btnSaveRemark);
        btnDeleteFriend = findViewById(R.id.btnDeleteFriend);

        etRemark.setText(remark);

        btnSaveRemark.setOnClickListener(v -> saveRemark());
        btnDeleteFriend.setOnClickListener(v -> confirmDelete());
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void saveRemark() {
        // Trimmed before sending, so input made only of spaces goes out as an empty remark, and
        // the success toast then reports the remark as cleared.
        String newRemark = etRemark.getText().toString().trim();
        JsonObject body = new JsonObject();
        body.addProperty("remark", newRemark);
        ApiClient.getApiService().setFriendRemark(bearer, friendshipId, body)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.isSuccessful()) {
                            // Cache the remark locally, keyed by friendship id
                            getSharedPreferences("pet_prefs", MODE_PRIVATE).edit()
                                    .putString("remark_" + friendshipId, newRemark).apply();
                            Toast.makeText(FriendSettingsActivity.this,
                                    newRemark.isEmpty() ? "备注已清除" : "备注已保存",
                                    Toast.LENGTH_SHORT).show();
                            // Closing only on success keeps the typed text on screen after a
                            // rejected or unsent request, so the user can try again.
                            finish();
                        } else {
                            Toast.makeText(FriendSettingsActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Toast.makeText(FriendSettingsActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle("删除好友")
                .setMessage("确定删除好友 " + username + "？")
                .setPositiveButton("删除", (d, w) -> deleteFriend())
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteFriend() {
        ApiClient.getApiService().removeFriend(bearer, friendshipId)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.isSuccessful()) {
                            Toast.makeText(FriendSettingsActivity.this, "已删除好友", Toast.LENGTH_SHORT).show();
                            // Clear the back stack and return to the friends list
                            finishAffinity();
                            // Starting the friends list after finishAffinity leaves a new
                            // FriendsActivity, which loads its lists from the server, in place of
                            // the finished screens.
                            startActivity(new Intent(FriendSettingsActivity.this, FriendsActivity.class));
                        } else {
                            Toast.makeText(FriendSettingsActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A network failure leaves the friend and this screen untouched.
                        Toast.makeText(FriendSettingsActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
