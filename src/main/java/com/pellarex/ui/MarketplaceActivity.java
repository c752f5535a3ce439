/*
 * Builds the market from one getMarketplace call, whose coins, listings and my_listings fill a
 * coin label and two lists, each with its own ListingAdapter. Listing a pet is a chain: fetch my
 * pets, let the user pick one, then ask for a price and a description. Every buy, cancel and list
 * call goes through ApiClient.actionCallback with loadMarket as its completion. So each success
 * reloads both lists and the coin count from the server.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;
import com.pellarex.model.Pet;
import com.pellarex.model.PetListing;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pet market: others' active listings to buy, my own listings to cancel, and listing one of my
 * pets for a price.
 */
public class MarketplaceActivity extends AppCompatActivity {

    /**
     * Built once in onCreate from the stored access token and sent with every call; a token saved
     * later is not picked up until the screen is created again.
     */
    private String bearer;
    private TextView tvMarketCoins;
    private RecyclerView rvListings, rvMyListings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marketplace);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle("宠物市场");

        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        bearer = "Bearer " + prefs.getString("access_token", "");

        tvMarketCoins = findViewById(R.id.tvMarketCoins);
        rvListings = findViewById(R.id.rvListings);
        rvMyListings = findViewById(R.id.rvMyListings);
        rvListings.setLayoutManager(new LinearLayoutManager(this));
        rvMyListings.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.btnListPet).setOnClickListener(v -> pickPetToList());

        loadMarket();
    }

    /**
     * Each load replaces both adapters instead of updating the lists in place. Only a successful
     * answer with a body changes the screen: a refusal is ignored without a message, and only a
     * network failure toasts.
     */
    private void loadMarket() {
        ApiClient.getApiService().getMarketplace(bearer).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject res = response.body();
                    tvMarketCoins.setText("我的金币: " + res.get("coins").getAsInt());
                    rvListings.setAdapter(new ListingAdapter(parse(res.getAsJsonArray("listings")), false));
                    rvMyListings.setAdapter(new ListingAdapter(parse(res.getAsJsonArray("my_listings")), true));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(MarketplaceActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Converts each JSON element into a PetListing in order; an empty array gives an empty list
     * and so an empty section.
     */
    private List<PetListing> parse(JsonArray arr) {
        List<PetListing> list = new ArrayList<>();
        Gson gson = new Gson();
        for (int i = 0; i < arr.size(); i++) list.add(gson.fromJson(arr.get(i), PetListing.class));
        return list;
    }

    /**
     * A refused answer returns without a message. An empty pet list toasts instead of opening an
     * empty dialog.
     */
    private void pickPetToList() {
        ApiClient.getApiService().getMyPets(bearer).enqueue(new Callback<List<Pet>>() {
            @Override
            public void onResponse(Call<List<Pet>> call, Response<List<Pet>> response) {
                if (!response.isSuccessful() || response.body() == null) return;
                List<Pet> pets = response.body();
                if (pets.isEmpty()) {
                    Toast.makeText(MarketplaceActivity.this, "没有可出售的宠物", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Labels are built in the same order as pets, so the dialog's which index picks
                // the matching Pet. For example, tapping the second label gives which 1 and
                // pets.get(1).
                String[] names = new String[pets.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = pets.get(i).getName() + "  Lv." + pets.get(i).getLevel();
                }
                new AlertDialog.Builder(MarketplaceActivity.this)
                        .setTitle("选择要出售的宠物")
                        .setItems(names, (d, which) -> showListDialog(pets.get(which)))
                        .show();
            }

            @Override
            public void onFailure(Call<List<Pet>> call, Throwable t) {
                Toast.makeText(MarketplaceActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Inflated with no parent, because the AlertDialog supplies the container for the price and
     * description form.
     */
    private void showListDialog(Pet pet) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_list_pet, null);
        EditText etPrice = view.findViewById(R.id.etListPrice);
        EditText etDesc = view.findViewById(R.id.etListDesc);
        new AlertDialog.Builder(this)
                .setTitle("出售 " + pet.getName())
                .setView(view)
                .setPositiveButton("上架", (d, w) -> {
                    String price = etPrice.getText().toString().trim();
                    // With an empty price no call goes out, although the dialog still closes,
                    // since the positive button dismisses it.
                    if (price.isEmpty()) {
                        Toast.makeText(this, "请输入价格", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JsonObject body = new JsonObject();
                    // The price goes out as a JSON number and the description as trimmed text,
                    // which may be empty.
                    body.addProperty("price", Integer.parseInt(price));
                    body.addProperty("description", etDesc.getText().toString().trim());
                    ApiClient.getApiService().listPetForSale(bearer, pet.getId(), body).enqueue(actionCallback("上架失败"));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Passes loadMarket as the completion, so only a success reloads; a refusal or a network error
     * just toasts.
     */
    private Callback<JsonObject> actionCallback(String failText) {
        return ApiClient.actionCallback(this, failText, this::loadMarket);
    }

    /**
     * Others' listings use item_listing with a buy button; mine use item_my_listing with a cancel
     * button.
     */
    class ListingAdapter extends RecyclerView.Adapter<ListingAdapter.VH> {
        private final List<PetListing> items;
        /**
         * Fixed for each adapter: it picks the row layout, the view IDs the holder looks up, and
         * whether the button cancels or buys.
         */
        private final boolean mine;

        ListingAdapter(List<PetListing> items, boolean mine) {
            this.items = items;
            this.mine = mine;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            // All rows of one adapter share one layout, so viewType is not consulted.
            int layout = mine ? R.layout.item_my_listing : R.layout.item_listing;
            return new VH(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            PetListing l = items.get(pos);
            // Name, level and price are bound for both kinds of row; type and seller are set only
            // for others' listings.
            h.tvName.setText(l.getPet().getName() + "  Lv." + l.getPet().getLevel());
            h.tvPrice.setText(l.getPrice() + " 金币");
            if (mine) {
                // Both cancel and buy send the listing's id, not the pet's id.
                h.button.setOnClickListener(v ->
                        ApiClient.getApiService().cancelListing(bearer, l.getId()).enqueue(actionCallback("下架失败")));
            } else {
                h.tvType.setText(l.getPet().getPetTypeName());
                h.tvSeller.setText("卖家: " + l.getSellerNickname());
                h.button.setOnClickListener(v ->
                        ApiClient.getApiService().buyListing(bearer, l.getId()).enqueue(actionCallback("购买失败")));
            }
        }

        @Override public int getItemCount() { return items.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvPrice, tvType, tvSeller;
            Button button;
            VH(View v) {
                super(v);
                // The name, price and button IDs depend on the layout. tvType and tvSeller are
                // read only when binding others' listings.
                tvName = v.findViewById(mine ? R.id.tvMyListingPetName : R.id.tvListingPetName);
                tvPrice = v.findViewById(mine ? R.id.tvMyListingPrice : R.id.tvListingPrice);
                tvType = v.findViewById(R.id.tvListingPetType);
                tvSeller = v.findViewById(R.id.tvListingSeller);
                button = v.findViewById(mine ? R.id.btnCancelListing : R.id.btnBuyListing);
            }
        }
    }
}
