/*
 * Shows the signed-in user's intimate group, meaning the group they own or have joined, its member
 * list, and the group invitations waiting for their answer. loadGroup fetches one JSON object from
 * the server. It refills the two lists that the member and pending-invite adapters hold by
 * reference, sets isOwner and groupId, and notifies both adapters. Inviting, removing a member,
 * and accepting or rejecting an invite each send one request with the same bearer header, and each
 * successful one calls loadGroup again. The screen is therefore rebuilt from the server's answer
 * rather than edited locally.
 */
package com.pellarex.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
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

public class IntimateGroupActivity extends AppCompatActivity {

    /**
     * Authorization header value, built once in onCreate and reused by every request in this
     * activity; it is not reread in onResume.
     */
    private String bearer;
    /**
     * Shared by reference with memberAdapter. loadGroup clears and refills it in place, so the
     * adapter only reflects changes after notifyDataSetChanged.
     */
    private List<JsonObject> members = new ArrayList<>();
    private MemberAdapter memberAdapter;

    private TextView tvGroupTitle, tvGroupInfo;
    private Button btnInvite;
    private RecyclerView rvMembers;

    /**
     * Shared by reference with pendingAdapter and refilled in place by loadGroup, the same way as
     * members.
     */
    private List<JsonObject> pendingInvites = new ArrayList<>();
    private PendingInviteAdapter pendingAdapter;
    private TextView tvPendingTitle;
    private RecyclerView rvPendingInvites;

    /**
     * Set by loadGroup and read by MemberAdapter at bind time to decide whether rows offer
     * removal.
     */
    private boolean isOwner = false;
    /**
     * Stays -1 until a response contains a group; the no-group branch of loadGroup does not reset
     * it.
     */
    private int groupId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intimate_group);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle("亲密关系");

        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        bearer = "Bearer " + prefs.getString("access_token", "");

        tvGroupTitle = findViewById(R.id.tvGroupTitle);
        tvGroupInfo = findViewById(R.id.tvGroupInfo);
        tvPendingTitle = findViewById(R.id.tvPendingTitle);
        btnInvite = findViewById(R.id.btnInvite);
        rvMembers = findViewById(R.id.rvMembers);
        rvPendingInvites = findViewById(R.id.rvPendingInvites);

        // The adapters receive the same list instances that loadGroup mutates, so they are never
        // replaced, only notified.
        memberAdapter = new MemberAdapter(members);
        pendingAdapter = new PendingInviteAdapter(pendingInvites);
        rvMembers.setLayoutManager(new LinearLayoutManager(this));
        rvPendingInvites.setLayoutManager(new LinearLayoutManager(this));
        rvMembers.setAdapter(memberAdapter);
        rvPendingInvites.setAdapter(pendingAdapter);

        btnInvite.setOnClickListener(v -> showInviteDialog());

        loadGroup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the foreground, so changes made on other screens
        // appear here.
        loadGroup();
    }

    private void loadGroup() {
        ApiClient.getApiService().getIntimateGroup(bearer).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A failed status or empty body leaves the lists and views unchanged and shows no
                // message; only a network failure shows a toast.
                if (!response.isSuccessful() || response.body() == null) return;
                JsonObject body = response.body();
                // Both lists are cleared before parsing, so a reload replaces the old rows instead
                // of appending to them.
                members.clear();
                pendingInvites.clear();

                JsonElement ownedEl = body.get("owned_group");
                JsonElement joinedEl = body.get("joined_group");
                // Gson returns null for an absent key, and the check further down treats that as
                // having no invites.
                JsonArray invites = body.getAsJsonArray("pending_invites");

                // owned_group is checked first, so if both keys hold objects the joined group is
                // ignored.
                if (ownedEl != null && !ownedEl.isJsonNull()) {
                    isOwner = true;
                    JsonObject group = ownedEl.getAsJsonObject();
                    groupId = group.get("id").getAsInt();
                    int memberCount = group.getAsJsonArray("members").size();
                    // The title shows the member count out of a cap of 10; for example, 3 members
                    // gives (3/10).
                    tvGroupTitle.setText("我的亲密关系群 (" + memberCount + "/10)");
                    tvGroupInfo.setText("群内成员每天可获得其他成员前一天任务金币的10%");
                    // The invite button stays visible only while fewer than 10 confirmed members
                    // exist. Pending entries do not count toward the cap.
                    btnInvite.setVisibility(memberCount < 10 ? View.VISIBLE : View.GONE);
                    JsonArray mArr = group.getAsJsonArray("members");
                    for (JsonElement e : mArr) members.add(e.getAsJsonObject());
                    // Pending invitees are appended after the confirmed members in the same list,
                    // so the owner sees both in one RecyclerView.
                    JsonArray pArr = group.getAsJsonArray("pending");
                    for (JsonElement e : pArr) members.add(e.getAsJsonObject());
                } else if (joinedEl != null && !joinedEl.isJsonNull()) {
                    isOwner = false;
                    JsonObject group = joinedEl.getAsJsonObject();
                    groupId = group.get("id").getAsInt();
                    int memberCount = group.getAsJsonArray("members").size();
                    // For a joined group, the title is prefixed with the owner's name taken from
                    // the response.
                    tvGroupTitle.setText(group.get("owner").getAsString() + " 的亲密关系群 (" + memberCount + "/10)");
                    tvGroupInfo.setText("群内成员每天可获得其他成员前一天任务金币的10%");
                    // Members of someone else's group cannot invite, so the button is hidden.
                    btnInvite.setVisibility(View.GONE);
                    JsonArray mArr = group.getAsJsonArray("members");
                    for (JsonElement e : mArr) members.add(e.getAsJsonObject());
                } else {
                    // With no group at all, the user is treated as an owner and can invite. The
                    // member list stays empty because it was cleared above.
                    isOwner = true;
                    tvGroupTitle.setText("亲密关系");
                    tvGroupInfo.setText("邀请最多10位好友加入亲密关系群，每天可获得群成员前一天任务金币的10%");
                    btnInvite.setVisibility(View.VISIBLE);
                }

                // The pending section's title is shown only when at least one invite exists.
                if (invites != null && invites.size() > 0) {
                    tvPendingTitle.setVisibility(View.VISIBLE);
                    for (JsonElement e : invites) pendingInvites.add(e.getAsJsonObject());
                } else {
                    tvPendingTitle.setVisibility(View.GONE);
                }

                memberAdapter.notifyDataSetChanged();
                pendingAdapter.notifyDataSetChanged();
            }
            // Network errors show a toast and keep whatever the screen last displayed.
            @Override public void onFailure(Call<JsonObject> call, Throwable t) { Toast.makeText(IntimateGroupActivity.this, "加载失败", Toast.LENGTH_SHORT).show(); }
        });
    }

    private void showInviteDialog() {
        EditText et = new EditText(this);
        et.setHint("输入好友用户名");
        new AlertDialog.Builder(this).setTitle("邀请加入亲密关系").setView(et)
                .setPositiveButton("邀请", (d, w) -> {
                    String uname = et.getText().toString().trim();
                    // A blank or whitespace-only name closes the dialog without sending anything.
                    if (uname.isEmpty()) return;
                    JsonObject body = new JsonObject();
                    body.addProperty("username", uname);
                    ApiClient.getApiService().inviteIntimate(bearer, body).enqueue(new Callback<JsonObject>() {
                        @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            String msg;
                            // On success the group is reloaded so the new invitee appears among
                            // the pending entries.
                            if (response.isSuccessful()) { msg = "邀请已发送"; loadGroup(); }
                            else {
                                msg = "邀请失败";
                                // Tries to read the error body as JSON and use its detail string.
                                // Any parse problem, or a missing detail key, keeps the generic
                                // failure text.
                                try { JsonObject err = new Gson().fromJson(response.errorBody().string(), JsonObject.class);
                                    msg = err.has("detail") ? err.get("detail").getAsString() : msg; } catch (Exception ignored) {}
                            }
                            Toast.makeText(IntimateGroupActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                        @Override public void onFailure(Call<JsonObject> call, Throwable t) { Toast.makeText(IntimateGroupActivity.this, "邀请失败", Toast.LENGTH_SHORT).show(); }
                    });
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Only a successful response triggers a reload. HTTP errors and network failures change
     * nothing on screen and show no message.
     */
    private void removeMember(int memberId) {
        ApiClient.getApiService().removeIntimate(bearer, memberId).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) loadGroup();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    /**
     * action is either "accept" or "reject", as passed by PendingInviteAdapter. It selects the
     * success toast text, and a success reloads the group so the joined group and shorter invite
     * list show up.
     */
    private void respondInvite(int memberId, String action) {
        JsonObject body = new JsonObject();
        body.addProperty("action", action);
        ApiClient.getApiService().respondIntimate(bearer, memberId, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                String msg = response.isSuccessful() ? ("accept".equals(action) ? "已加入亲密关系群" : "已拒绝邀请") : "操作失败";
                Toast.makeText(IntimateGroupActivity.this, msg, Toast.LENGTH_SHORT).show();
                if (response.isSuccessful()) loadGroup();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) { Toast.makeText(IntimateGroupActivity.this, "操作失败", Toast.LENGTH_SHORT).show(); }
        });
    }

    /**
     * Binds group members, and for owners their pending invitees, into two-line system rows.
     */
    class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.VH> {
        List<JsonObject> items;
        MemberAdapter(List<JsonObject> items) { this.items = items; }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(android.R.layout.simple_list_item_2, p, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            JsonObject item = items.get(pos);
            String nick = item.has("nickname") ? item.get("nickname").getAsString() : "";
            String uname = item.has("username") ? item.get("username").getAsString() : "";
            // Shows the username alone when the nickname is missing or empty. Otherwise both are
            // shown; for example, nickname Ann and username ann1 give Ann (@ann1).
            h.text1.setText(nick.isEmpty() ? uname : nick + " (@" + uname + ")");

            // Removal is offered only to the owner and only for entries carrying member_id. mid
            // and uname are captured per row for the confirmation dialog.
            if (isOwner && item.has("member_id")) {
                int mid = item.get("member_id").getAsInt();
                h.text2.setText("点击移除");
                // Opaque red in ARGB form, marking the row as a destructive action.
                h.text2.setTextColor(0xFFE53935);
                h.itemView.setOnClickListener(v ->
                        new AlertDialog.Builder(IntimateGroupActivity.this)
                                .setTitle("移除成员").setMessage("确定移除 " + uname + "？")
                                .setPositiveButton("移除", (d2, w) -> removeMember(mid))
                                .setNegativeButton("取消", null).show());
            } else {
                // Recycled views may still hold the remove text and click listener from an owner
                // row, so both are reset here.
                h.text2.setText("");
                h.itemView.setOnClickListener(null);
            }
        }

        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView text1, text2;
            VH(View v) { super(v); text1 = v.findViewById(android.R.id.text1); text2 = v.findViewById(android.R.id.text2); }
        }
    }


    /**
     * Binds each invitation into the friend-request row layout, with accept and reject buttons
     * that call respondInvite.
     */
    class PendingInviteAdapter extends RecyclerView.Adapter<PendingInviteAdapter.VH> {
        List<JsonObject> items;
        PendingInviteAdapter(List<JsonObject> items) { this.items = items; }
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_friend_request, p, false));
        }
        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            JsonObject inv = items.get(pos);
            String owner = inv.has("owner") ? inv.get("owner").getAsString() : "";
            // Falls back to a default group label when the invite carries no group_name.
            String gname = inv.has("group_name") ? inv.get("group_name").getAsString() : "亲密关系";
            int mid = inv.has("member_id") ? inv.get("member_id").getAsInt() : -1;
            h.tvName.setText(owner + " 邀请你加入: " + gname);
            h.btnAccept.setOnClickListener(v -> respondInvite(mid, "accept"));
            h.btnReject.setOnClickListener(v -> respondInvite(mid, "reject"));
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvName; Button btnAccept, btnReject;
            VH(View v) { super(v); tvName = v.findViewById(R.id.tvRequestName);
                btnAccept = v.findViewById(R.id.btnAcceptRequest); btnReject = v.findViewById(R.id.btnRejectRequest); }
        }
    }
}
