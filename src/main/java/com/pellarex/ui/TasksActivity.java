/*
 * Loads the day's tasks with one getTasks call, which fills the coin totals and a shared list that
 * the single adapter reads. Check-in, claiming a task, confirming one pending task and confirming
 * all go through ApiClient.actionCallback with loadTasks as the completion. Each success therefore
 * refetches the whole list. Both confirmations first ask for a parent password in a dialog, and
 * they send only when its confirm button is pressed.
 */
package com.pellarex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;
import com.pellarex.model.TaskItem;
import com.pellarex.model.TaskRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Daily tasks: check-in, claiming a task, and parent confirmation of the tasks that wait for it.
 * Tapping the coin line opens the coin ledger.
 */
public class TasksActivity extends AppCompatActivity {

    private String bearer;
    private TextView tvCoinsToday, tvDailyLimit;
    private RecyclerView rvTasks;
    /**
     * Owned by the activity. loadTasks clears and refills it in place, so the adapter, created
     * once, keeps reading the same list.
     */
    private final List<TaskItem> tasks = new ArrayList<>();
    private TaskAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle("任务");

        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        bearer = "Bearer " + prefs.getString("access_token", "");

        tvCoinsToday = findViewById(R.id.tvCoinsToday);
        tvDailyLimit = findViewById(R.id.tvDailyLimit);
        rvTasks = findViewById(R.id.rvTasks);
        Button btnCheckin = findViewById(R.id.btnCheckin);
        Button btnConfirmAll = findViewById(R.id.btnConfirmAll);

        adapter = new TaskAdapter();
        rvTasks.setLayoutManager(new LinearLayoutManager(this));
        rvTasks.setAdapter(adapter);

        tvCoinsToday.setOnClickListener(v -> startActivity(new Intent(this, CoinsLedgerActivity.class)));
        btnCheckin.setOnClickListener(v -> ApiClient.getApiService().checkin(bearer).enqueue(actionCallback("签到失败")));
        // The password dialog comes first; the confirm-all call is sent only from its confirm
        // button, with the body that the dialog builds.
        btnConfirmAll.setOnClickListener(v -> askParentPassword(body ->
                ApiClient.getApiService().confirmAllTasks(bearer, body).enqueue(actionCallback("确认失败"))));

        loadTasks();
    }

    /**
     * A refused answer leaves the old rows and totals in place; only a network failure toasts.
     */
    private void loadTasks() {
        ApiClient.getApiService().getTasks(bearer).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject res = response.body();
                    tvCoinsToday.setText("今日已得金币: " + res.get("coins_today").getAsInt() + " （查看流水）");
                    tvDailyLimit.setText("每日上限: " + res.get("daily_limit").getAsInt());
                    // Clearing before refilling keeps one copy of each task across repeated
                    // reloads; notifyDataSetChanged then rebinds every row.
                    tasks.clear();
                    Gson gson = new Gson();
                    JsonArray arr = res.getAsJsonArray("tasks");
                    for (int i = 0; i < arr.size(); i++) tasks.add(gson.fromJson(arr.get(i), TaskItem.class));
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(TasksActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shared by check-in, claiming and both confirmations. A success toasts, caches coins and
     * reloads the tasks.
     */
    private Callback<JsonObject> actionCallback(String failText) {
        return ApiClient.actionCallback(this, failText, this::loadTasks);
    }

    /**
     * Takes the sending step as a callback, so the single-task and confirm-all paths share one
     * dialog. The body is {"password": trimmed text}, and it is sent even when the text is empty.
     */
    private void askParentPassword(Consumer<JsonObject> send) {
        EditText input = new EditText(this);
        input.setHint("家长密码");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle("家长确认")
                .setView(input)
                .setPositiveButton("确认", (d, w) -> {
                    JsonObject body = new JsonObject();
                    body.addProperty("password", input.getText().toString().trim());
                    send.accept(body);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false));
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            TaskItem item = tasks.get(pos);
            TaskRecord record = item.getRecord();
            h.tvName.setText(item.getTask().getName());
            h.tvReward.setText("+" + item.getTask().getCoinsReward() + " 金币");
            // The status text comes from the record when there is one; otherwise canClaim chooses
            // between the claimable and the not-done label.
            h.tvStatus.setText(record != null ? record.getStatusDisplay() : (item.isCanClaim() ? "可领取" : "未完成"));
            // Cleared first because holders are reused across positions.
            h.btnClaim.setOnClickListener(null);
            // Only a record whose status is exactly pending gets the parent button; any other
            // record, or no record, falls to the claim branch.
            if (record != null && "pending".equals(record.getStatus())) {
                // Waits for a parent: the button asks for a parent password.
                h.btnClaim.setEnabled(true);
                h.btnClaim.setText("家长确认");
                // Confirms by the record's id, not by the task's id.
                h.btnClaim.setOnClickListener(v -> askParentPassword(body ->
                        ApiClient.getApiService().confirmTask(bearer, record.getId(), body).enqueue(actionCallback("确认失败"))));
            } else {
                // A record with any other status keeps the claim button, which is enabled only
                // when canClaim is true. For example, a non-pending record with canClaim false
                // shows a disabled claim button.
                h.btnClaim.setEnabled(item.isCanClaim());
                h.btnClaim.setText("领取");
                h.btnClaim.setOnClickListener(v -> ApiClient.getApiService()
                        .requestTask(bearer, item.getTask().getId()).enqueue(actionCallback("领取失败")));
            }
        }

        @Override public int getItemCount() { return tasks.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvReward, tvStatus;
            Button btnClaim;
            VH(View v) {
                super(v);
                tvName = v.findViewById(R.id.tvTaskName);
                tvReward = v.findViewById(R.id.tvTaskReward);
                tvStatus = v.findViewById(R.id.tvTaskStatus);
                btnClaim = v.findViewById(R.id.btnClaimTask);
            }
        }
    }
}
