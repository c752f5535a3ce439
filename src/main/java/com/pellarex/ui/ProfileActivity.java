/*
 * Shows the signed-in user's profile and lets them edit it, bind a school, manage parent
 * passwords, log growth entries and log out. Every server call reuses one bearer header built in
 * onCreate from the saved access token and runs asynchronously, updating views from its callback.
 * Profile and growth data are fetched again on each resume and after each successful change, so
 * the screen follows the server state. The school and parent-password dialogs are built in code,
 * and each keeps a list of raw JSON objects that lines up index by index with the strings its
 * ListView displays.
 */
package com.pellarex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;
import com.pellarex.model.GrowthRecord;
import com.pellarex.model.UserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    private TextView tvUsername, tvNickname, tvCoins, tvLucky, tvGrade, tvClass, tvAppVersion, tvSchool;
    private Button btnEditProfile, btnAddParentPw, btnAddGrowth, btnLogout, btnSearchSchool;
    private RecyclerView rvGrowth;
    private GrowthAdapter growthAdapter;
    private List<GrowthRecord> growthRecords = new ArrayList<>();
    private ImageView ivPetImage;
    private String bearer;
    private UserProfile currentProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The title is set only when the theme provides an action bar; otherwise the call is
        // skipped.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle("个人资料");

        // The same preferences file is read here for the token, written in loadProfile for coins,
        // and wiped on logout.
        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        // The header string is built once, so every request from this screen uses the token stored
        // when the activity was created.
        bearer = "Bearer " + prefs.getString("access_token", "");

        tvUsername = findViewById(R.id.tvProfileUsername);
        tvNickname = findViewById(R.id.tvProfileNickname);
        tvCoins = findViewById(R.id.tvProfileCoins);
        tvLucky = findViewById(R.id.tvProfileLucky);
        tvGrade = findViewById(R.id.tvProfileGrade);
        tvClass = findViewById(R.id.tvProfileClass);
        tvAppVersion = findViewById(R.id.tvAppVersion);
        tvSchool = findViewById(R.id.tvProfileSchool);
        // If the package lookup throws, the version view keeps whatever text the layout gave it.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvAppVersion.setText("APP版本: v" + pi.versionName + " (" + pi.versionCode + ")");
        } catch (Exception ignored) {}
        btnEditProfile = findViewById(R.id.btnEditProfile);
        btnAddParentPw = findViewById(R.id.btnAddParentPw);
        btnAddGrowth = findViewById(R.id.btnAddGrowth);
        btnLogout = findViewById(R.id.btnLogout);
        btnSearchSchool = findViewById(R.id.btnSearchSchool);
        rvGrowth = findViewById(R.id.rvGrowth);

        // The adapter keeps this same list instance, so loadGrowth must change the list in place
        // rather than assign a new one.
        growthAdapter = new GrowthAdapter(growthRecords);
        rvGrowth.setLayoutManager(new LinearLayoutManager(this));
        rvGrowth.setAdapter(growthAdapter);

        btnEditProfile.setOnClickListener(v -> showEditDialog());
        btnSearchSchool.setOnClickListener(v -> showSchoolSearchDialog());
        btnAddParentPw.setOnClickListener(v -> showAddParentPwDialog());
        btnAddGrowth.setOnClickListener(v -> showAddGrowthDialog());
        btnLogout.setOnClickListener(v -> {
            // clear() removes every key in pet_prefs, the access token and cached coins included,
            // before the login screen opens.
            prefs.edit().clear().apply();
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK starts login in a task cleared of every earlier screen;
            // finish() also removes this screen so Back cannot return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });

        // Both loads are asynchronous, and their views fill in whenever each response arrives, in
        // either order.
        loadProfile();
        loadGrowth();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so a fresh start sends each request from both
        // methods; coming back from another screen refreshes the data.
        loadProfile();
        loadGrowth();
    }

    private void loadProfile() {
        // Retrofit on Android delivers these callbacks on the main thread, which is why views are
        // set directly inside them.
        ApiClient.getApiService().getProfile(bearer).enqueue(new Callback<UserProfile>() {
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                if (response.isSuccessful() && response.body() != null) {
                    UserProfile p = response.body();
                    // Cached so showEditDialog can prefill its fields; it stays null until the
                    // first successful response.
                    currentProfile = p;
                    tvUsername.setText("用户名: " + p.getUsername());
                    // An empty nickname, school, grade or class shows a "not set" placeholder
                    // instead of a bare label.
                    tvNickname.setText("姓名: " + (p.getNickname().isEmpty() ? "未设置" : p.getNickname()));
                    tvCoins.setText("金币: " + p.getCoins());
                    tvLucky.setText("✨ 幸运値: " + p.getLuckyPoints());
                    tvSchool.setText("学校: " + (p.getSchoolName().isEmpty() ? "未设置" : p.getSchoolName()));
                    tvGrade.setText("年级: " + (p.getGrade().isEmpty() ? "未设置" : p.getGrade()));
                    tvClass.setText("班级: " + (p.getClassName().isEmpty() ? "未设置" : p.getClassName()));
                    // The coin count from the server is also written to pet_prefs under "coins",
                    // and logout's clear() removes it again.
                    getSharedPreferences("pet_prefs", MODE_PRIVATE).edit().putInt("coins", p.getCoins()).apply();
                }
            }
            // On failure the views keep their previous values.
            @Override public void onFailure(Call<UserProfile> call, Throwable t) {}
        });
    }

    private void loadGrowth() {
        ApiClient.getApiService().getGrowthRecords(bearer).enqueue(new Callback<List<GrowthRecord>>() {
            @Override
            public void onResponse(Call<List<GrowthRecord>> call, Response<List<GrowthRecord>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The list is cleared and refilled in place, so the adapter's shared reference
                    // sees the new rows, and notifyDataSetChanged then redraws them all.
                    growthRecords.clear();
                    growthRecords.addAll(response.body());
                    growthAdapter.notifyDataSetChanged();
                }
            }
            // A failed request leaves the current rows as they are.
            @Override public void onFailure(Call<List<GrowthRecord>> call, Throwable t) {}
        });
    }

    // ── 学校搜索/选择 ────────────────────────────────────────────

    private void showSchoolSearchDialog() {
        // 自定义弹窗布局：搜索框 + 结果列表 + 创建新学校按钮
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so the spacing changes with screen density.
        root.setPadding(48, 24, 48, 8);

        // 搜索行
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        EditText etSearch = new EditText(this);
        etSearch.setHint("学校名称");
        // Zero width with weight 1 makes the text box take all the width the search button leaves
        // free.
        LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        etSearch.setLayoutParams(etParams);
        Button btnSearch = new Button(this);
        btnSearch.setText("搜索");
        row.addView(etSearch);
        row.addView(btnSearch);
        root.addView(row);

        // 结果提示
        TextView tvHint = new TextView(this);
        tvHint.setText("搜索结果（点击选择）:");
        tvHint.setTextSize(12);
        tvHint.setPadding(0, 16, 0, 4);
        root.addView(tvHint);

        // 结果列表
        ListView lv = new ListView(this);
        LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 600);
        lv.setLayoutParams(lvParams);
        // resultList and displayList are filled together in the same order, so a row's position in
        // the ListView is also its index in resultList.
        List<JsonObject> resultList = new ArrayList<>();
        List<String> displayList = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, displayList);
        lv.setAdapter(adapter);
        root.addView(lv);

        // 分隔线 + 创建新学校按钮（初始隐藏）
        View divider = new View(this);
        // A one-pixel grey line separates the results from the create button below.
        divider.setBackgroundColor(0xFFCCCCCC);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        root.addView(divider);
        Button btnCreate = new Button(this);
        btnCreate.setText("找不到学校？点此创建");
        // GONE takes the button out of the layout until a search comes back empty.
        btnCreate.setVisibility(View.GONE);
        root.addView(btnCreate);

        // The list click and create callbacks pass the dialog to bindSchool for dismissal.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("搜索学校")
                .setView(root)
                .setNegativeButton("取消", null)
                .create();

        // 搜索触发逻辑
        Runnable doSearch = () -> {
            // The trimmed query is read each time the search runs, so it always uses the box's
            // current text.
            String q = etSearch.getText().toString().trim();
            // An empty query only shows a toast, and no request is sent.
            if (q.isEmpty()) { Toast.makeText(this, "请输入学校名称", Toast.LENGTH_SHORT).show(); return; }
            // The button stays disabled while a request is in flight, and both callbacks enable it
            // again, which stops overlapping searches from the button.
            btnSearch.setEnabled(false);
            btnSearch.setText("搜索中...");
            ApiClient.getApiService().searchSchools(bearer, q).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    btnSearch.setEnabled(true);
                    btnSearch.setText("搜索");
                    // On an error status or empty body the earlier results stay in the list.
                    if (!response.isSuccessful() || response.body() == null) return;
                    resultList.clear();
                    displayList.clear();
                    // The response is expected to hold a "results" array of objects with "id" and
                    // "name", and optionally "region" and "student_count".
                    JsonArray arr = response.body().getAsJsonArray("results");
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject s = arr.get(i).getAsJsonObject();
                        resultList.add(s);
                        String region = s.has("region") ? s.get("region").getAsString() : "";
                        int cnt = s.has("student_count") ? s.get("student_count").getAsInt() : 0;
                        // For example, name "Lakeside", student_count 12 and region "East" give
                        // "Lakeside(12)  [East]"; with no region it is just "Lakeside(12)", and a
                        // missing count shows as 0.
                        String disp = s.get("name").getAsString() + "(" + cnt + ")";
                        if (!region.isEmpty()) disp += "  [" + region + "]";
                        displayList.add(disp);
                    }
                    adapter.notifyDataSetChanged();
                    // 无结果时显示创建按钮
                    if (arr.size() == 0) {
                        tvHint.setText("未搜索到「" + q + "」，可点下方按钮创建:");
                        btnCreate.setText("创建「" + q + "」并绑定");
                        btnCreate.setVisibility(View.VISIBLE);
                    } else {
                        tvHint.setText("搜索结果（点击选择）:");
                        btnCreate.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    btnSearch.setEnabled(true);
                    btnSearch.setText("搜索");
                    Toast.makeText(ProfileActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            });
        };

        btnSearch.setOnClickListener(v -> doSearch.run());
        // Any IME action on the search box, such as pressing Enter or Search, runs the search, and
        // returning true consumes the event.
        etSearch.setOnEditorActionListener((v, id, event) -> { doSearch.run(); return true; });

        // 点击学校列表项 → 绑定
        lv.setOnItemClickListener((parent, view, pos, id) -> {
            // pos indexes resultList directly, which relies on the two lists having been filled in
            // step.
            JsonObject school = resultList.get(pos);
            bindSchool(school.get("id").getAsInt(), school.get("name").getAsString(), dlg);
        });

        // 创建新学校
        btnCreate.setOnClickListener(v -> {
            // The name comes from the box's current text, which may differ from the query shown on
            // the button if the user edited it after searching.
            String newName = etSearch.getText().toString().trim();
            if (newName.isEmpty()) return;
            btnCreate.setEnabled(false);
            btnCreate.setText("创建中...");
            JsonObject body = new JsonObject();
            body.addProperty("name", newName);
            // Every school created here is sent with the fixed type "other".
            body.addProperty("school_type", "other");
            ApiClient.getApiService().createSchool(bearer, body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    btnCreate.setEnabled(true);
                    if (response.isSuccessful() && response.body() != null) {
                        // Binding uses the id and name the server returned for the new school, not
                        // the text typed by the user.
                        int id = response.body().get("id").getAsInt();
                        String name = response.body().get("name").getAsString();
                        bindSchool(id, name, dlg);
                    } else {
                        // On failure the button label is restored so the user can press it again.
                        btnCreate.setText("创建「" + newName + "」并绑定");
                        Toast.makeText(ProfileActivity.this, "创建失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    btnCreate.setEnabled(true);
                    btnCreate.setText("创建「" + newName + "」并绑定");
                    Toast.makeText(ProfileActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            });
        });

        dlg.show();
    }

    /**
     * Sends only the school id to the profile endpoint. On success it reloads the profile so the
     * school line updates, then closes the search dialog. On failure the dialog stays open and
     * another school can be chosen.
     */
    private void bindSchool(int schoolId, String schoolName, AlertDialog dlg) {
        JsonObject body = new JsonObject();
        body.addProperty("school_id", schoolId);
        ApiClient.getApiService().updateProfileSchool(bearer, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(ProfileActivity.this, "学校已绑定: " + schoolName, Toast.LENGTH_SHORT).show();
                    loadProfile();
                    dlg.dismiss();
                } else {
                    Toast.makeText(ProfileActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(ProfileActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showEditDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_profile, null);
        EditText etNickname = view.findViewById(R.id.etEditNickname);
        EditText etGrade = view.findViewById(R.id.etEditGrade);
        EditText etClass = view.findViewById(R.id.etEditClass);
        // Without a loaded profile the fields start empty.
        if (currentProfile != null) {
            etNickname.setText(currentProfile.getNickname());
            etGrade.setText(currentProfile.getGrade());
            etClass.setText(currentProfile.getClassName());
        }
        new AlertDialog.Builder(this)
                .setTitle("编辑资料")
                .setView(view)
                .setPositiveButton("保存", (d, w) -> {
                    // Only nickname, grade and class are set on this object; the school is changed
                    // separately through bindSchool.
                    UserProfile up = new UserProfile();
                    up.setNickname(etNickname.getText().toString().trim());
                    up.setGrade(etGrade.getText().toString().trim());
                    up.setClassName(etClass.getText().toString().trim());
                    ApiClient.getApiService().updateProfile(bearer, up).enqueue(new Callback<UserProfile>() {
                        @Override public void onResponse(Call<UserProfile> c, Response<UserProfile> r) {
                            // Only a successful response shows a toast and reloads the profile; an
                            // error status or a network failure gives no feedback.
                            if (r.isSuccessful()) { Toast.makeText(ProfileActivity.this, "资料已更新", Toast.LENGTH_SHORT).show(); loadProfile(); }
                        }
                        @Override public void onFailure(Call<UserProfile> c, Throwable t) {}
                    });
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Builds a dialog listing the user's parent passwords by label. "+" adds one and a long press
     * deletes one. After each change the loadList runnable fetches the whole list again.
     */
    private void showAddParentPwDialog() {
        // 主布局：标题栏（含+按钮） + 列表
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(8, 8, 8, 8);

        // 顶部标题栏
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setPadding(16, 8, 16, 8);
        TextView tvTitle = new TextView(this);
        tvTitle.setText("家长密码列表");
        tvTitle.setTextSize(16);
        tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tvTitle.setLayoutParams(titleParams);
        Button btnAdd = new Button(this);
        btnAdd.setText("+");
        btnAdd.setTextSize(18);
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnAdd.setLayoutParams(addParams);
        header.addView(tvTitle);
        header.addView(btnAdd);
        root.addView(header);

        // 列表
        ListView lv = new ListView(this);
        LinearLayout.LayoutParams lvP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 600);
        lv.setLayoutParams(lvP);
        root.addView(lv);

        // pwList holds the server objects in the same order as displayList, except for the
        // placeholder row added when the list is empty.
        List<JsonObject> pwList = new ArrayList<>();
        List<String> displayList = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, displayList);
        lv.setAdapter(adapter);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(root)
                .setNegativeButton("关闭", null)
                .create();

        // 加载列表
        Runnable loadList = new Runnable() {
            @Override public void run() {
                ApiClient.getApiService().getParentPasswords(bearer).enqueue(new Callback<JsonArray>() {
                    @Override public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        if (!response.isSuccessful() || response.body() == null) return;
                        pwList.clear();
                        displayList.clear();
                        for (JsonElement el : response.body()) {
                            JsonObject obj = el.getAsJsonObject();
                            pwList.add(obj);
                            // A missing or empty label is shown as a "no label" placeholder.
                            String label = obj.has("label") && !obj.get("label").getAsString().isEmpty()
                                    ? obj.get("label").getAsString() : "(无标签)";
                            displayList.add(label);
                        }
                        adapter.notifyDataSetChanged();
                        // The placeholder row has no matching entry in pwList, so with zero
                        // passwords its position 0 is not below pwList.size() 0.
                        if (displayList.isEmpty()) displayList.add("暂无家长密码");
                        adapter.notifyDataSetChanged();
                    }
                    @Override public void onFailure(Call<JsonArray> call, Throwable t) {
                        Toast.makeText(ProfileActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };

        // "+"按钮 → 添加单个密码
        btnAdd.setOnClickListener(v -> {
            View addView = LayoutInflater.from(this).inflate(R.layout.dialog_parent_password, null);
            EditText etLabel = addView.findViewById(R.id.etPwLabel);
            EditText etPw = addView.findViewById(R.id.etPwValue);
            new AlertDialog.Builder(this)
                    .setTitle("添加家长密码")
                    .setView(addView)
                    .setPositiveButton("添加", (d2, w) -> {
                        String pw = etPw.getText().toString().trim();
                        // The add dialog has already closed when this runs, so after the toast the
                        // user must open it again to retry.
                        if (pw.isEmpty()) { Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show(); return; }
                        JsonObject body = new JsonObject();
                        // The label is sent even when empty and is then shown with the placeholder
                        // text in the list.
                        body.addProperty("label", etLabel.getText().toString().trim());
                        body.addProperty("password", pw);
                        ApiClient.getApiService().addParentPassword(bearer, body).enqueue(new Callback<JsonObject>() {
                            @Override public void onResponse(Call<JsonObject> c2, Response<JsonObject> r) {
                                if (r.isSuccessful()) {
                                    Toast.makeText(ProfileActivity.this, "家长密码已添加", Toast.LENGTH_SHORT).show();
                                    // The list is reloaded from the server so the new entry
                                    // appears along with its id, which deleting needs later.
                                    loadList.run();
                                } else Toast.makeText(ProfileActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                            }
                            @Override public void onFailure(Call<JsonObject> c2, Throwable t) {}
                        });
                    }).setNegativeButton("取消", null).show();
        });

        // 长按删除
        lv.setOnItemLongClickListener((parent, view2, pos, id) -> {
            // Long-pressing the placeholder row does nothing, and returning true still consumes
            // the press.
            if (pos >= pwList.size()) return true;
            JsonObject pw = pwList.get(pos);
            String label = displayList.get(pos);
            new AlertDialog.Builder(this)
                    .setTitle("删除密码")
                    .setMessage("确认删除「" + label + "」?")
                    .setPositiveButton("删除", (d2, w) -> {
                        // The id is read only after the user confirms, from the object captured
                        // when the row was pressed.
                        int pwId = pw.get("id").getAsInt();
                        ApiClient.getApiService().deleteParentPassword(bearer, pwId).enqueue(new Callback<Void>() {
                            @Override public void onResponse(Call<Void> c2, Response<Void> r) {
                                Toast.makeText(ProfileActivity.this, r.isSuccessful() ? "已删除" : "删除失败", Toast.LENGTH_SHORT).show();
                                // The list is reloaded whether the delete succeeded or not, so it
                                // always matches the server.
                                loadList.run();
                            }
                            @Override public void onFailure(Call<Void> c2, Throwable t) {}
                        });
                    }).setNegativeButton("取消", null).show();
            return true;
        });

        // The first load is sent before the dialog appears, and rows fill in when the response
        // arrives.
        loadList.run();

        dialog.show();
    }
    private void showAddGrowthDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_growth, null);
        EditText etDate = view.findViewById(R.id.etGrowthDate);
        EditText etHeight = view.findViewById(R.id.etGrowthHeight);
        EditText etWeight = view.findViewById(R.id.etGrowthWeight);
        EditText etNote = view.findViewById(R.id.etGrowthNote);
        // The date defaults to today, formatted as yyyy-MM-dd with the device's default time zone.
        etDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        new AlertDialog.Builder(this)
                .setTitle("添加身高体重")
                .setView(view)
                .setPositiveButton("保存", (d, w) -> {
                    JsonObject body = new JsonObject();
                    // recorded_at and note are always sent, even when empty.
                    body.addProperty("recorded_at", etDate.getText().toString().trim());
                    String h = etHeight.getText().toString().trim();
                    String wt = etWeight.getText().toString().trim();
                    // Height and weight are left out of the body when blank and are otherwise sent
                    // as the typed strings.
                    if (!h.isEmpty()) body.addProperty("height", h);
                    if (!wt.isEmpty()) body.addProperty("weight", wt);
                    body.addProperty("note", etNote.getText().toString().trim());
                    ApiClient.getApiService().addGrowthRecord(bearer, body).enqueue(new Callback<GrowthRecord>() {
                        @Override public void onResponse(Call<GrowthRecord> c, Response<GrowthRecord> r) {
                            // Only on success is the growth list reloaded; a failure status shows
                            // a toast and the list is unchanged.
                            if (r.isSuccessful()) { Toast.makeText(ProfileActivity.this, "记录已保存", Toast.LENGTH_SHORT).show(); loadGrowth(); }
                            else Toast.makeText(ProfileActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                        }
                        @Override public void onFailure(Call<GrowthRecord> c, Throwable t) {}
                    });
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Draws growth records from the list it was given, which is the activity's growthRecords, so
     * changes to that list show after notifyDataSetChanged.
     */
    class GrowthAdapter extends RecyclerView.Adapter<GrowthAdapter.VH> {
        List<GrowthRecord> items;
        GrowthAdapter(List<GrowthRecord> items) { this.items = items; }
        /**
         * The row is inflated against the parent with attachToRoot false, so it takes the
         * RecyclerView's layout params while the RecyclerView attaches it itself.
         */
        @Override public VH onCreateViewHolder(ViewGroup p, int vt) { return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_growth, p, false)); }
        @Override public void onBindViewHolder(VH h, int pos) {
            GrowthRecord r = items.get(pos);
            h.tvDate.setText(r.getRecordedAt());
            // A null height or weight shows "-"; otherwise the unit is appended, so 120 becomes
            // "120 cm".
            h.tvHeight.setText(r.getHeight() != null ? r.getHeight() + " cm" : "-");
            h.tvWeight.setText(r.getWeight() != null ? r.getWeight() + " kg" : "-");
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvDate, tvHeight, tvWeight;
            /**
             * The holder looks up its three text views once, so binding a row only sets their
             * text.
             */
            VH(View v) { super(v); tvDate = v.findViewById(R.id.tvGrowthDate); tvHeight = v.findViewById(R.id.tvGrowthHeight); tvWeight = v.findViewById(R.id.tvGrowthWeight); }
        }
    }
}
