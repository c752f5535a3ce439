/*
 * Lists a friend's pets and lets the user feed one with an item from the user's own inventory.
 * onCreate takes the friend's username from the intent and builds the bearer header from the
 * stored access token. loadFriendPets fetches a single response holding the friend's "pets" and
 * the caller's "my_inventory", and refills both shared lists. Tapping a row opens showFeedDialog,
 * which offers the inventory, sends the chosen entry's id to feedFriendPet, and reloads both lists
 * on success. Until the first response arrives the inventory is empty, so the dialog only shows a
 * toast.
 */
package com.pellarex.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.pellarex.model.InventoryItem;
import com.pellarex.model.Pet;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendPetsActivity extends AppCompatActivity {

    private String username, bearer;
    private RecyclerView rvFriendPets;
    private FriendPetAdapter adapter;
    /**
     * The adapter holds this same list object, so it must be cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<Pet> pets = new ArrayList<>();
    /**
     * Dialog choices are built from this list in order, so a selected index maps straight back to
     * an entry here.
     */
    private List<InventoryItem> inventory = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_pets);

        username = getIntent().getStringExtra("username");
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(username + " 的宠物");

        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        bearer = "Bearer " + prefs.getString("access_token", "");

        rvFriendPets = findViewById(R.id.rvFriendPets);
        adapter = new FriendPetAdapter(pets);
        rvFriendPets.setLayoutManager(new LinearLayoutManager(this));
        rvFriendPets.setAdapter(adapter);

        loadFriendPets();
    }

    private void loadFriendPets() {
        ApiClient.getApiService().getFriendPets(bearer, username).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                // Unsuccessful responses are ignored silently, and both lists keep their previous
                // contents.
                if (r.isSuccessful() && r.body() != null) {
                    Gson gson = new Gson();
                    JsonObject body = r.body();
                    pets.clear();
                    JsonArray arr = body.getAsJsonArray("pets");
                    // Each array element is mapped to a Pet with Gson.
                    for (int i = 0; i < arr.size(); i++) pets.add(gson.fromJson(arr.get(i), Pet.class));
                    // Only pets are shown in the RecyclerView; the inventory has no view, so it
                    // needs no notify.
                    adapter.notifyDataSetChanged();
                    inventory.clear();
                    JsonArray inv = body.getAsJsonArray("my_inventory");
                    for (int i = 0; i < inv.size(); i++) inventory.add(gson.fromJson(inv.get(i), InventoryItem.class));
                }
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                Toast.makeText(FriendPetsActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showFeedDialog(Pet pet) {
        // With no entries the dialog would have nothing to choose from.
        if (inventory.isEmpty()) { Toast.makeText(this, "你没有可用的食物/玩具", Toast.LENGTH_SHORT).show(); return; }
        String[] names = new String[inventory.size()];
        for (int i = 0; i < inventory.size(); i++) {
            InventoryItem inv = inventory.get(i);
            // Each label is the food icon and name followed by the quantity, for example a name
            // with " x3" appended.
            names[i] = inv.getFood().getIcon() + inv.getFood().getName() + " x" + inv.getQuantity();
        }
        // A one-element array lets the lambda record the choice, since a lambda cannot assign a
        // local variable; it starts at 0 to match the item checked when the dialog opens.
        int[] sel = {0};
        new AlertDialog.Builder(this).setTitle("喂 " + pet.getName()).setSingleChoiceItems(names, 0, (d, w) -> sel[0] = w)
            .setPositiveButton("喂食", (d, w) -> {
                // The index is read when the user confirms, and the inventory entry's own id is
                // sent rather than its position.
                int invId = inventory.get(sel[0]).getId();
                ApiClient.getApiService().feedFriendPet(bearer, username, pet.getId(), invId)
                    .enqueue(new Callback<Pet>() {
                        @Override public void onResponse(Call<Pet> c, Response<Pet> r) {
                            // Reloading after a successful feed refreshes both the friend's pets
                            // and the user's remaining quantities.
                            if (r.isSuccessful()) { Toast.makeText(FriendPetsActivity.this, "喂食成功！", Toast.LENGTH_SHORT).show(); loadFriendPets(); }
                            else Toast.makeText(FriendPetsActivity.this, "喂食失败", Toast.LENGTH_SHORT).show();
                        }
                        @Override public void onFailure(Call<Pet> c, Throwable t) { Toast.makeText(FriendPetsActivity.this, "喂食失败", Toast.LENGTH_SHORT).show(); }
                    });
            }).setNegativeButton("取消", null).show();
    }

    class FriendPetAdapter extends RecyclerView.Adapter<FriendPetAdapter.VH> {
        List<Pet> items;
        FriendPetAdapter(List<Pet> items) { this.items = items; }
        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pet, parent, false);
            return new VH(v);
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            Pet pet = items.get(pos);
            h.tvName.setText(pet.getName());
            h.tvType.setText(pet.getPetTypeName() + "  Lv." + pet.getLevel());
            // The listener is set again on every bind, so a recycled holder opens the dialog for
            // the pet now at its position.
            h.itemView.setOnClickListener(v -> showFeedDialog(pet));
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvType;
            VH(View v) { super(v); tvName = v.findViewById(R.id.tvPetName); tvType = v.findViewById(R.id.tvPetType); }
        }
    }
}
