/*
 * Lists one pet's feeding records, page by page. onCreate reads pet_id and pet_name, sets the
 * title and up button, builds the bearer header and loads page 1 as a reset. A scroll listener
 * asks for the next page when the user scrolls down near the end. loadLogs is guarded by
 * isLoading; it appends to or replaces the logs list that the adapter shows, takes hasMore from
 * the server and switches between the list and an empty-state label. The listener and the
 * callbacks share currentPage, isLoading and hasMore.
 */
package com.pellarex.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 投喂记录页：展示某只宠物的所有投喂历史，分页加载
 */
public class FeedLogActivity extends AppCompatActivity {

    private int petId;
    private String bearer;
    /**
     * Page numbers start at 1; this holds the page most recently requested.
     */
    private int currentPage = 1;
    /**
     * True from the start of a request until either callback runs, so only one page request is
     * ever in flight.
     */
    private boolean isLoading = false;
    /**
     * Updated from has_more on each success; once false, scrolling no longer requests pages.
     */
    private boolean hasMore = true;

    private RecyclerView rvFeedLogs;
    private TextView tvEmpty;
    private ProgressBar pbLoading;
    private FeedLogAdapter adapter;
    /**
     * Raw JSON rows shared by reference with the adapter; fields are read only when a row is
     * bound.
     */
    private final List<JsonObject> logs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_log);

        // A missing extra gives -1, which is still sent to the server as the pet id.
        petId = getIntent().getIntExtra("pet_id", -1);
        String petName = getIntent().getStringExtra("pet_name");

        // 标题
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(
                    (petName != null ? petName : "宰物") + " 的投喜记录");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        bearer = "Bearer " + prefs.getString("access_token", "");

        rvFeedLogs = findViewById(R.id.rvFeedLogs);
        tvEmpty    = findViewById(R.id.tvFeedLogEmpty);
        pbLoading  = findViewById(R.id.pbFeedLogLoading);

        adapter = new FeedLogAdapter(logs);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rvFeedLogs.setLayoutManager(llm);
        rvFeedLogs.setAdapter(adapter);

        // 滚动到底部自动加载下一页
        rvFeedLogs.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only downward scrolls (dy > 0) can trigger a load, so layout passes and upward
                // scrolling never do.
                if (!isLoading && hasMore && dy > 0) {
                    int lastVisible = llm.findLastVisibleItemPosition();
                    // Triggers when one of the last three rows is visible: with 20 rows (positions
                    // 0–19), lastVisible 17 or more loads the next page.
                    if (lastVisible >= adapter.getItemCount() - 3) {
                        // The page number moves forward before the request is sent, and back
                        // when it fails. loadLogs always reads currentPage.
                        currentPage++;
                        loadLogs(false);
                    }
                }
            }
        });

        loadLogs(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void loadLogs(boolean reset) {
        // A second call while a request is pending returns without changing any state.
        if (isLoading) return;
        isLoading = true;
        pbLoading.setVisibility(View.VISIBLE);

        ApiClient.getApiService().getPetFeedLogs(bearer, petId, currentPage)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        isLoading = false;
                        pbLoading.setVisibility(View.GONE);
                        if (response.isSuccessful() && response.body() != null) {
                            // The list is cleared only once a reset succeeds, so a failed first
                            // load leaves it as it was.
                            if (reset) logs.clear();
                            JsonArray arr = response.body().getAsJsonArray("logs");
                            for (int idx = 0; idx < arr.size(); idx++)
                                logs.add(arr.get(idx).getAsJsonObject());
                            // The server's has_more decides whether scrolling may ask for more.
                            hasMore = response.body().get("has_more").getAsBoolean();
                            adapter.notifyDataSetChanged();
                            // The empty label and the list are swapped so exactly one of them is
                            // visible.
                            tvEmpty.setVisibility(logs.isEmpty() ? View.VISIBLE : View.GONE);
                            rvFeedLogs.setVisibility(logs.isEmpty() ? View.GONE : View.VISIBLE);
                        } else {
                            // Only page loads roll the page back; a reset load leaves the page
                            // number as it was.
                            if (!reset) currentPage--;
                            Toast.makeText(FeedLogActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        isLoading = false;
                        pbLoading.setVisibility(View.GONE);
                        if (!reset) currentPage--;
                        Toast.makeText(FeedLogActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // ─── Adapter ──────────────────────────────────────────────────────────────

    class FeedLogAdapter extends RecyclerView.Adapter<FeedLogAdapter.VH> {
        List<JsonObject> items;
        FeedLogAdapter(List<JsonObject> items) { this.items = items; }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_feed_log, parent, false));
        }
        @Override
        public void onBindViewHolder(VH holder, int pos) {
            JsonObject log = items.get(pos);
            // Each missing field gets its own default, so a partial record still renders.
            holder.tvIcon.setText(log.has("food_icon") ? log.get("food_icon").getAsString() : "🍖");
            holder.tvFoodName.setText(log.has("food_name") ? log.get("food_name").getAsString() : "未知");
            String nickname = log.has("feeder_nickname") ? log.get("feeder_nickname").getAsString() : "";
            String username = log.has("feeder") ? log.get("feeder").getAsString() : "";
            // With no nickname, only the username is shown; otherwise both are shown, e.g. "nick
            // (@user)".
            String feeder = nickname.isEmpty() ? username : nickname + " (@" + username + ")";
            holder.tvFeeder.setText("投喜人: " + feeder);
            // fed_at is shown exactly as the server sent it, with no formatting.
            holder.tvTime.setText(log.has("fed_at") ? log.get("fed_at").getAsString() : "");
        }
        @Override
        public int getItemCount() { return items.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView tvIcon, tvFoodName, tvFeeder, tvTime;
            VH(View v) {
                super(v);
                tvIcon     = v.findViewById(R.id.tvFeedIcon);
                tvFoodName = v.findViewById(R.id.tvFeedFoodName);
                tvFeeder   = v.findViewById(R.id.tvFeedFeeder);
                tvTime     = v.findViewById(R.id.tvFeedTime);
            }
        }
    }
}
