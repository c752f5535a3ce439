/*
 * Shows the user's current coin balance and the list of coin transactions. onCreate builds the
 * bearer header from pet_prefs, attaches TxAdapter to the shared transactions list and calls
 * loadLedger once. On success, the callback sets the balance label, replaces the list contents
 * with CoinTransaction objects parsed by Gson, and refreshes the adapter.
 */
package com.pellarex.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;
import com.pellarex.model.CoinTransaction;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CoinsLedgerActivity extends AppCompatActivity {

    private String bearer;
    private TextView tvCoins;
    private RecyclerView rvTransactions;
    private TxAdapter adapter;
    /**
     * The adapter holds this same list, so loadLedger refills it in place rather than replacing
     * it.
     */
    private List<CoinTransaction> transactions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins_ledger);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("金币流水");
        }

        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        bearer = "Bearer " + prefs.getString("access_token", "");

        tvCoins = findViewById(R.id.tvTotalCoins);
        rvTransactions = findViewById(R.id.rvTransactions);

        adapter = new TxAdapter(transactions);
        rvTransactions.setLayoutManager(new LinearLayoutManager(this));
        rvTransactions.setAdapter(adapter);

        loadLedger();
    }

    /**
     * One request per call. A network failure shows a toast, while an unsuccessful HTTP response
     * changes nothing, so the screen keeps whatever it showed before.
     */
    private void loadLedger() {
        ApiClient.getApiService().getCoinsLedger(bearer).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject res = response.body();
                    int coins = res.get("coins").getAsInt();
                    tvCoins.setText("当前金币: " + coins);

                    // Clearing before refilling makes another load replace the rows instead of
                    // duplicating them.
                    transactions.clear();
                    Gson gson = new Gson();
                    JsonArray arr = res.getAsJsonArray("transactions");
                    for (int i = 0; i < arr.size(); i++) {
                        // Gson converts each array element into a CoinTransaction, so the JSON
                        // keys must match how that class maps its fields.
                        transactions.add(gson.fromJson(arr.get(i), CoinTransaction.class));
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(CoinsLedgerActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    class TxAdapter extends RecyclerView.Adapter<TxAdapter.VH> {
        List<CoinTransaction> items;
        TxAdapter(List<CoinTransaction> items) { this.items = items; }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int pos) {
            CoinTransaction tx = items.get(pos);
            // An empty note falls back to the transaction type's display text.
            holder.tvNote.setText(tx.getNote().isEmpty() ? tx.getTxTypeDisplay() : tx.getNote());
            
            // Only non-negative amounts get an explicit plus sign, because negatives already carry
            // a minus: 5 becomes "+5", -3 stays "-3", 0 becomes "+0".
            String amountStr = (tx.getAmount() >= 0 ? "+" : "") + tx.getAmount();
            holder.tvAmount.setText(amountStr + " 金币");
            // Zero and gains are green; only negative amounts are red.
            holder.tvAmount.setTextColor(tx.getAmount() >= 0 ? 
                    getResources().getColor(android.R.color.holo_green_dark) : 
                    getResources().getColor(android.R.color.holo_red_dark));
            
            // Keeps only the first ten characters of createdAt; null or shorter strings leave the
            // date label empty.
            String date = (tx.getCreatedAt() != null && tx.getCreatedAt().length() >= 10) 
                    ? tx.getCreatedAt().substring(0, 10) : "";
            holder.tvDate.setText(date);
        }

        @Override public int getItemCount() { return items.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView tvNote, tvAmount, tvDate;
            VH(View v) {
                super(v);
                tvNote = v.findViewById(R.id.tvTxNote);
                tvAmount = v.findViewById(R.id.tvTxAmount);
                tvDate = v.findViewById(R.id.tvTxDate);
            }
        }
    }
}
