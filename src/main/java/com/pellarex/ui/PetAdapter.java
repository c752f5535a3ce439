/*
 * Shows a list of pets in a RecyclerView, one row per pet inflated from item_pet. Each bind fills
 * the row's texts and three progress bars, sets a click handler that hands the pet to the supplied
 * listener, and picks a picture from the pet's type and level. The adapter reads the list it was
 * given directly, so the row count and contents follow that list.
 */
package com.pellarex.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pellarex.R;
import com.pellarex.model.Pet;

import java.util.List;

public class PetAdapter extends RecyclerView.Adapter<PetAdapter.PetViewHolder> {

    public interface OnPetClickListener {
        void onClick(Pet pet);
    }

    private final List<Pet> pets;
    private final OnPetClickListener listener;

    public PetAdapter(List<Pet> pets, OnPetClickListener listener) {
        this.pets = pets;
        this.listener = listener;
    }

    @Override
    public PetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pet, parent, false);
        return new PetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PetViewHolder holder, int position) {
        Pet pet = pets.get(position);
        holder.tvName.setText(pet.getName());
        holder.tvType.setText(pet.getPetTypeName() + "  Lv." + pet.getLevel());
        holder.tvMood.setText(pet.getMoodDisplay());
        holder.pbHunger.setProgress(pet.getHunger());
        holder.pbHappiness.setProgress(pet.getHappiness());
        holder.pbHealth.setProgress(pet.getHealth());
        // The handler is set again on every bind, so a reused row reports the pet it now shows.
        holder.itemView.setOnClickListener(v -> listener.onClick(pet));

        // 设置宠物图片
        Context ctx = holder.itemView.getContext();
        // Ten levels per picture stage, capped at 19: level 37 gives stage 3, level 250 gives 25,
        // which is capped to 19.
        int stage = Math.min(pet.getLevel() / 10, 19);
        // 根据宠物类型获取图片前缀
        String petKey;
        String typeName = pet.getPetTypeName() != null ? pet.getPetTypeName() : "";
        // The first keyword found wins, so the order of checks matters; a null or unmatched type
        // falls back to cat.
        if (typeName.contains("猫")) petKey = "cat";
        else if (typeName.contains("狗")) petKey = "dog";
        else if (typeName.contains("兔")) petKey = "rabbit";
        else if (typeName.contains("仓鼠")) petKey = "hamster";
        else if (typeName.contains("龟")) petKey = "turtle";
        else if (typeName.contains("鹦")) petKey = "parrot";
        else petKey = "cat";
        // For example, a dog at level 37 becomes "pet_dog_3".
        String drawableName = "pet_" + petKey + "_" + stage;
        int resId = ctx.getResources().getIdentifier(drawableName, "drawable", ctx.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, and the image is then left
        // unchanged.
        if (resId != 0) {
            holder.ivPet.setImageResource(resId);
        }
    }

    @Override
    public int getItemCount() {
        return pets.size();
    }

    /**
     * Looks up the row's views once when the row is inflated, so each bind can reuse them.
     */
    static class PetViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvType, tvMood;
        ProgressBar pbHunger, pbHappiness, pbHealth;
        ImageView ivPet;

        PetViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvPetName);
            tvType = itemView.findViewById(R.id.tvPetType);
            tvMood = itemView.findViewById(R.id.tvMood);
            pbHunger = itemView.findViewById(R.id.pbHunger);
            pbHappiness = itemView.findViewById(R.id.pbHappiness);
            pbHealth = itemView.findViewById(R.id.pbHealth);
            ivPet = itemView.findViewById(R.id.ivPetThumb);
        }
    }
}
