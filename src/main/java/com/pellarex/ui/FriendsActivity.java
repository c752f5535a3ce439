/*
 * Shows the user's friends and incoming friend requests in two RecyclerViews that are both filled
 * from one friends request to the server, plus a banner shown while intimate-group invites are
 * pending. The adapters hold the activity's own list objects, so loadFriends clears and refills
 * those lists in place and then notifies the adapters. Every server call sends the bearer header
 * built in onCreate from the stored access token. Accepting, rejecting or sending a request
 * reloads the lists on success. A popup from the toolbar action leads to adding a friend by
 * username, scanning, showing the user's own QR code and opening the intimate group screen.
 */
package com.pellarex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;
import com.pellarex.model.FriendInfo;
import com.pellarex.model.FriendRequest;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendsActivity extends AppCompatActivity {

    private RecyclerView rvFriends, rvPendingReceived;
    private FriendAdapter friendAdapter;
    private PendingAdapter pendingAdapter;
    /**
     * Shared by reference with friendAdapter (and pendingReceived with pendingAdapter), so these
     * lists must be changed in place and never reassigned, or the adapters would keep showing the
     * old objects.
     */
    private List<FriendInfo> friends = new ArrayList<>();
    private List<FriendRequest> pendingReceived = new ArrayList<>();
    private String bearer;
    /**
     * Shown or hidden only by checkIntimacyPending; until a successful reply arrives it keeps
     * whatever visibility the layout gives it.
     */
    private View bannerIntimate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle("好友");

        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        bearer = "Bearer " + prefs.getString("access_token", "");

        rvFriends = findViewById(R.id.rvFriends);
        rvPendingReceived = findViewById(R.id.rvPendingReceived);
        bannerIntimate = findViewById(R.id.bannerIntimate);

        friendAdapter = new FriendAdapter(friends);
        pendingAdapter = new PendingAdapter(pendingReceived);

        rvFriends.setLayoutManager(new LinearLayoutManager(this));
        rvPendingReceived.setLayoutManager(new LinearLayoutManager(this));
        rvFriends.setAdapter(friendAdapter);
        rvPendingReceived.setAdapter(pendingAdapter);
        rvFriends.setNestedScrollingEnabled(false);
        rvPendingReceived.setNestedScrollingEnabled(false);
        bannerIntimate.setOnClickListener(v -> openIntimateGroup());

        // Both requests run again from onResume, which also follows onCreate on the first start.
        loadFriends();
        checkIntimacyPending();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_friends, menu);
        MenuItem addItem = menu.findItem(R.id.action_add_friend);
        // Taps on a custom action view do not reach onOptionsItemSelected, so the popup is wired
        // to the view itself here.
        if (addItem != null && addItem.getActionView() != null) {
            addItem.getActionView().setOnClickListener(v -> showAddMenu(addItem.getActionView()));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_friend) {
            View anchor = item.getActionView();
            // Without an action view the popup is anchored to the window's decor view instead.
            if (anchor == null) anchor = getWindow().getDecorView();
            showAddMenu(anchor);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAddMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        // Item ids 1 to 4 are matched in the listener below; the fourth argument fixes the order
        // in which the entries are displayed.
        popup.getMenu().add(0, 1, 0, "添加好友");
        popup.getMenu().add(0, 2, 1, "扫一扫");
        popup.getMenu().add(0, 3, 2, "我的二维码");
        popup.getMenu().add(0, 4, 3, "亲密关系");
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) { showAddFriendDialog(); return true; }
            if (item.getItemId() == 2) { startScan(); return true; }
            if (item.getItemId() == 3) { showMyQrCode(); return true; }
            if (item.getItemId() == 4) { openIntimateGroup(); return true; }
            // Any other id returns false so the click is not consumed.
            return false;
        });
        popup.show();
    }

    @Override
    protected void onResume() { super.onResume(); loadFriends(); checkIntimacyPending(); }

    private void checkIntimacyPending() {
        ApiClient.getApiService().getIntimateGroup(bearer).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonArray pending = response.body().getAsJsonArray("pending_invites");
                    // For example, a pending_invites array with two entries shows the banner,
                    // while an empty or absent array hides it; a failed or unsuccessful call
                    // leaves the banner as it was.
                    bannerIntimate.setVisibility(pending != null && pending.size() > 0 ? View.VISIBLE : View.GONE);
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    private void loadFriends() {
        ApiClient.getApiService().getFriends(bearer).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Gson gson = new Gson();
                    JsonObject body = response.body();

                    // Lists are cleared only after a successful body arrives, so a failed load
                    // keeps the previous rows on screen and shows only a toast.
                    friends.clear();
                    JsonArray arr = body.getAsJsonArray("friends");
                    for (int i = 0; i < arr.size(); i++)
                        friends.add(gson.fromJson(arr.get(i), FriendInfo.class));
                    friendAdapter.notifyDataSetChanged();

                    pendingReceived.clear();
                    JsonArray pr = body.getAsJsonArray("pending_received");
                    for (int i = 0; i < pr.size(); i++)
                        pendingReceived.add(gson.fromJson(pr.get(i), FriendRequest.class));
                    // Both lists are always replaced together because they come from the same
                    // response.
                    pendingAdapter.notifyDataSetChanged();
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(FriendsActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showAddFriendDialog() {
        EditText et = new EditText(this);
        et.setHint("输入用户名");
        new AlertDialog.Builder(this).setTitle("添加好友").setView(et)
            .setPositiveButton("发送请求", (d, w) -> {
                String uname = et.getText().toString().trim();
                // A blank name closes the dialog without sending anything.
                if (uname.isEmpty()) return;
                JsonObject body = new JsonObject();
                body.addProperty("username", uname);
                ApiClient.getApiService().sendFriendRequest(bearer, body).enqueue(new Callback<JsonObject>() {
                    @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Toast.makeText(FriendsActivity.this, response.isSuccessful() ? "好友请求已发送" : "发送失败", Toast.LENGTH_SHORT).show();
                        // Only a successful send triggers a reload, so both lists are refetched
                        // after the server has accepted the request.
                        if (response.isSuccessful()) loadFriends();
                    }
                    @Override public void onFailure(Call<JsonObject> call, Throwable t) { Toast.makeText(FriendsActivity.this, "发送失败", Toast.LENGTH_SHORT).show(); }
                });
            }).setNegativeButton("取消", null).show();
    }

    private void startScan() {
        startActivity(new Intent(this, QrScanActivity.class));
    }

    private void showMyQrCode() {
        ApiClient.getApiService().getMyQrCode(bearer).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The server sends the QR image as a Base64 string, plus the username that is
                    // shown in the dialog title.
                    String b64 = response.body().get("qrcode_base64").getAsString();
                    String uname = response.body().get("username").getAsString();
                    byte[] decoded = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
                    // decodeByteArray returns null when the bytes are not an image, which leaves
                    // the ImageView empty rather than failing.
                    android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                    android.widget.ImageView iv = new android.widget.ImageView(FriendsActivity.this);
                    iv.setImageBitmap(bmp);
                    // The padding values are in pixels, so the visible margin depends on screen
                    // density.
                    iv.setPadding(32, 32, 32, 32);
                    new AlertDialog.Builder(FriendsActivity.this)
                        .setTitle("我的二维码 - " + uname)
                        .setView(iv)
                        .setPositiveButton("关闭", null)
                        .show();
                } else {
                    Toast.makeText(FriendsActivity.this, "获取二维码失败", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(FriendsActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openIntimateGroup() {
        startActivity(new Intent(this, IntimateGroupActivity.class));
    }

    private void openFriendProfile(FriendInfo f) {
        Intent intent = new Intent(this, FriendProfileActivity.class);
        // These three extras use the same keys that FriendSettingsActivity reads from its Intent.
        intent.putExtra("username", f.getUsername());
        intent.putExtra("friendship_id", f.getFriendshipId());
        intent.putExtra("remark", f.getRemark());
        startActivity(intent);
    }

    /**
     * The id is the request's own id from FriendRequest.getId; after a success both lists are
     * reloaded, and any failure shows nothing.
     */
    private void acceptRequest(int id) {
        ApiClient.getApiService().acceptFriend(bearer, id).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) { Toast.makeText(FriendsActivity.this, "已接受好友请求", Toast.LENGTH_SHORT).show(); loadFriends(); }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    private void rejectRequest(int id) {
        ApiClient.getApiService().rejectFriend(bearer, id).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Uses the same reload path as acceptRequest, so the handled request leaves the
                // pending list once the server no longer returns it.
                if (response.isSuccessful()) { Toast.makeText(FriendsActivity.this, "已拒绝", Toast.LENGTH_SHORT).show(); loadFriends(); }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    /**
     * Binds incoming requests from the activity's pendingReceived list; each row offers accept and
     * reject for that request.
     */
    class PendingAdapter extends RecyclerView.Adapter<PendingAdapter.VH> {
        List<FriendRequest> items;
        PendingAdapter(List<FriendRequest> items) { this.items = items; }
        @Override public VH onCreateViewHolder(ViewGroup p, int vt) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_friend_request, p, false));
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            FriendRequest r = items.get(pos);
            h.tvName.setText(r.getSenderNickname() + " 请求添加好友");
            // Listeners are set again on every bind because holders are recycled, so each row must
            // capture its current request.
            h.btnAccept.setOnClickListener(v -> acceptRequest(r.getId()));
            h.btnReject.setOnClickListener(v -> rejectRequest(r.getId()));
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvName; Button btnAccept, btnReject;
            VH(View v) {
                super(v);
                tvName = v.findViewById(R.id.tvRequestName);
                btnAccept = v.findViewById(R.id.btnAcceptRequest);
                btnReject = v.findViewById(R.id.btnRejectRequest);
            }
        }
    }

    class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.VH> {
        List<FriendInfo> items;
        FriendAdapter(List<FriendInfo> items) { this.items = items; }
        @Override public VH onCreateViewHolder(ViewGroup p, int vt) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_friend, p, false));
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            FriendInfo f = items.get(pos);
            // Visibility is set in both cases so a recycled row never keeps the icon of a friend
            // it showed earlier.
            h.tvIntimateIcon.setVisibility(f.isIntimate() ? View.VISIBLE : View.GONE);
            String remark = f.getRemark();
            // For example, nickname Mia with remark cat shows as "Mia (cat)", while an empty
            // remark with username mia01 shows as "Mia (@mia01)".
            if (!remark.isEmpty()) {
                h.tvName.setText(f.getNickname() + " (" + remark + ")");
            } else {
                h.tvName.setText(f.getNickname() + " (@" + f.getUsername() + ")");
            }
            h.llRoot.setOnClickListener(v -> openFriendProfile(f));
            // The pets screen receives only the friend's username, not the friendship id.
            h.btnViewPets.setOnClickListener(v -> startActivity(
                    new Intent(FriendsActivity.this, FriendPetsActivity.class).putExtra("username", f.getUsername())));
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvIntimateIcon;
            Button btnViewPets;
            View llRoot;
            VH(View v) {
                super(v);
                tvName = v.findViewById(R.id.tvFriendName);
                tvIntimateIcon = v.findViewById(R.id.tvIntimateIcon);
                btnViewPets = v.findViewById(R.id.btnViewFriendPets);
                // When the item is wrapped in a CardView, clicks go to its inner layout
                llRoot = v instanceof CardView ? ((CardView) v).getChildAt(0) : v;
            }
        }
    }
}
