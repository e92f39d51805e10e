/*
 * RecyclerView adapter over a list of CategoryInfo. onCreateViewHolder inflates a cell and keeps
 * its image and name views in the holder. onBindViewHolder fills those views from the item at the
 * position and loads the image with Glide. The constructor keeps the caller's list itself, so the
 * caller's later changes appear once the adapter is notified.
 */
package com.ixririx.ioicommunity.merchant;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import java.util.ArrayList;

import core.merchant.data.model.CategoryInfo;

/**
 * Binds the merchant categories into cell_home_category cells: the category's image from the
 * merchant server's category folder and its name.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * Used both to read the image_path string and as Glide's lifecycle owner, so loads stop with
     * the activity.
     */
    private final Activity activity;
    private final ArrayList<CategoryInfo> items;

    public CategoryAdapter(Activity activity, ArrayList<CategoryInfo> items) {
        this.activity = activity;
        this.items = items;
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameView;

        CategoryViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.categoryImage);
            nameView = v.findViewById(R.id.categoryName);
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_home_category, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        CategoryInfo item = items.get(position);
        holder.nameView.setText(item.getName());
        // Spaces in the file name become %20 (for example, "a b.png" becomes "a%20b.png"); no
        // other character is escaped. A null image name throws here.
        String url = CommonUtilities.merchantUrl + "/" + activity.getString(R.string.image_path) + item.getImage().replace(" ", "%20");
        // Loading into a recycled holder's view replaces any earlier Glide request for that view.
        com.bumptech.glide.Glide.with(activity).load(url).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
