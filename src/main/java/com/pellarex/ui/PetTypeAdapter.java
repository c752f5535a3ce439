/*
 * Binds a caller-supplied list of pet types to recycler rows. Each row shows the type's name and
 * description, an image loaded through Glide, and a cost line whose wording depends on whether the
 * type is drawn by luck or bought with coins. The list and listener are kept as given, and rows
 * are read by position, so the list must not change size without the adapter being notified.
 * Tapping a row hands that row's bound type back to the listener.
 */
package com.pellarex.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.pellarex.R;
import com.pellarex.model.PetType;

import java.util.List;

public class PetTypeAdapter extends RecyclerView.Adapter<PetTypeAdapter.ViewHolder> {

    /**
     * Removing the /api/ path segment leaves the service root with a trailing slash, so relative
     * image paths resolve against the site root rather than the API path.
     */
    private static final String MEDIA_BASE = "https://www.pellarex.example/api/".replace("/api/", "/");

    public interface OnTypeClickListener { void onClick(PetType type); }

    private final List<PetType> types;
    private final OnTypeClickListener listener;

    public PetTypeAdapter(List<PetType> types, OnTypeClickListener listener) {
        this.types = types;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pet_type, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PetType type = types.get(position);
        holder.tvName.setText(type.getName());
        holder.tvDesc.setText(type.getDescription());

        // Load image
        String imageUrl = type.getImage();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Any value not starting with http is treated as relative to the site root: a value
            // media/cat.png becomes the root followed by media/cat.png.
            if (!imageUrl.startsWith("http")) {
                imageUrl = MEDIA_BASE + imageUrl;
            }
            Glide.with(holder.itemView.getContext())
                .load(imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(R.drawable.ic_launcher_foreground)
                .error(R.drawable.ic_launcher_foreground)
                .into(holder.ivImage);
        } else {
            // Rows are recycled, so the image must be reset here, and a load still pending for the
            // previous row cancelled. Otherwise the previous row's picture stays visible.
            Glide.with(holder.itemView.getContext()).clear(holder.ivImage);
            holder.ivImage.setImageResource(R.drawable.ic_launcher_foreground);
        }

        // Luck-drawn types always show the probability line in purple styling. Other types show a
        // gold coin price, and show the lucky line only when a lucky value is required.
        if (type.isShanhaijing()) {
            holder.tvCost.setText("通过幸运値抄取");
            holder.tvCost.setTextColor(0xFF9C27B0);
            holder.tvLucky.setVisibility(View.VISIBLE);
            // The rate is held in hundredths of a percent: 250 divided by 100 gives 2.5, which
            // prints as 2.5%.
            holder.tvLucky.setText(String.format("🎲 概率 %.1f%%", type.getLuckyDrawRate() / 100f));
        } else {
            holder.tvCost.setTextColor(0xFFD4A017);
            holder.tvCost.setText(type.getUnlockCost() == 0 ? "免费" : type.getUnlockCost() + " 金币");
            if (type.getRequiresLucky() > 0) {
                holder.tvLucky.setVisibility(View.VISIBLE);
                holder.tvLucky.setText("✨ 需要 " + type.getRequiresLucky() + " 幸运値");
            } else {
                // Hiding is required because a recycled row may still show the lucky line from an
                // earlier luck-drawn or lucky-gated type.
                holder.tvLucky.setVisibility(View.GONE);
            }
        }

        holder.itemView.setOnClickListener(v -> listener.onClick(type));
    }

    @Override
    public int getItemCount() { return types.size(); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvName, tvDesc, tvCost, tvLucky;

        ViewHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivPetTypeImage);
            tvName = itemView.findViewById(R.id.tvTypeName);
            tvDesc = itemView.findViewById(R.id.tvTypeDesc);
            tvCost = itemView.findViewById(R.id.tvTypeCost);
            tvLucky = itemView.findViewById(R.id.tvTypeLucky);
        }
    }
}
