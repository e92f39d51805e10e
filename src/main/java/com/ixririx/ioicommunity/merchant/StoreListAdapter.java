/*
 * Supplies a RecyclerView with store cells built from a list of StoreInfo, using the same cell
 * layout as StoreFragmentAdapter. Each StoreViewHolder caches the cell's child views when
 * onCreateViewHolder inflates it. onBindViewHolder fills those views from the entry at the given
 * position each time the cell is shown or recycled, and Glide loads images asynchronously under
 * the hosting activity.
 */
package com.ixririx.ioicommunity.merchant;

import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import core.merchant.data.model.StoreInfo;

import java.util.ArrayList;

public class StoreListAdapter extends RecyclerView.Adapter<StoreListAdapter.StoreViewHolder>
{
    // Content
    private Activity activity;
    /**
     * The adapter reads this list directly, so it must not be null, and its size is the row count.
     */
    private ArrayList<StoreInfo> items;

    public StoreListAdapter(Activity activity, ArrayList<StoreInfo> items)
    {
        this.activity = activity;
        this.items = items;
    }

    // Cell view
    public class StoreViewHolder extends RecyclerView.ViewHolder
    {
        public TextView nameView;
        public TextView addressView;
        public TextView distanceView;
        public ImageView featuredView;
        public ImageView imageView;
        public ImageView logoView;
        public RatingBar ratingBar;

        /**
         * Lookups run once per inflated cell, not once per bind.
         */
        public StoreViewHolder(View cellView)
        {
            super(cellView);
            nameView = cellView.findViewById(R.id.storeName);
            addressView = cellView.findViewById(R.id.storeAddress);
            distanceView = cellView.findViewById(R.id.storeDistance);
            featuredView = cellView.findViewById(R.id.storeFeatured);
            imageView = cellView.findViewById(R.id.storeImage);
            logoView = cellView.findViewById(R.id.storeLogo);
            ratingBar =  (RatingBar) cellView.findViewById(R.id.ratingBar);
        }
    }

    @Override
    public StoreViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_home_storelist, parent, false);
        return new StoreViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(StoreViewHolder holder, int position)
    {
        StoreInfo item = items.get(position);

        holder.nameView.setText(Html.fromHtml(item.getName()));
        holder.addressView.setText(Html.fromHtml(item.getAddress()));
        // The distance passes through Html.fromHtml rather than plain setText, so any markup in it
        // is rendered and no unit is added.
        holder.distanceView.setText(Html.fromHtml(item.getDistance()));

        // Set in both branches because recycled holders keep the previous store's visibility.
        if (!item.getFeatured().equals("1")) {
            holder.featuredView.setVisibility(View.INVISIBLE);
        } else {
            holder.featuredView.setVisibility(View.VISIBLE);
        }

        // Spaces are encoded, so "a b.png" becomes "a%20b.png" in the URL.
        final String storeImgURL = item.getImage().replace(" ", "%20");
        final String storeLogoURL = CommonUtilities.merchantUrl + "/uploads/images/store/" + storeImgURL;

        // The photo and logo requests run independently, and each fades in when it arrives.
        com.bumptech.glide.DrawableRequestBuilder imageRequest = com.bumptech.glide.Glide.with(this.activity).load(storeLogoURL);
        imageRequest.crossFade();
        imageRequest.into(holder.imageView);

        final String storeLogo = item.getLogo().replace(" ", "%20");
        final String logoURL = CommonUtilities.merchantUrl + "/uploads/images/store/logo/" + storeLogo;

        Log.d("Logo: ", "" + logoURL);

        com.bumptech.glide.DrawableRequestBuilder logoRequest = com.bumptech.glide.Glide.with(this.activity).load(logoURL);
        logoRequest.crossFade();
        logoRequest.into(holder.logoView);

        holder.ratingBar.setFocusable(false);
        // Throws NumberFormatException unless the rating string parses as a float, for example
        // "3.5".
        holder.ratingBar.setRating(Float.parseFloat(item.getRating()));
        // A new listener replaces the previous one on each bind, and it only logs the value.
        holder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {
                Log.d("rate",""+rating);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
