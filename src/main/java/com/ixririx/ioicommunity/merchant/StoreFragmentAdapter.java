/*
 * Feeds a RecyclerView one store cell per StoreInfo in the given list. onCreateViewHolder inflates
 * the cell layout, and the holder looks up its child views once. onBindViewHolder then copies one
 * list entry into those cached views whenever a cell is shown or recycled, and Glide loads the
 * store photo and logo from the merchant server.
 */
package com.ixririx.ioicommunity.merchant;

import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import core.merchant.data.model.StoreInfo;

import java.util.ArrayList;

public class StoreFragmentAdapter extends RecyclerView.Adapter<StoreFragmentAdapter.StoreFragmentViewHolder>
{
    private ArrayList<StoreInfo> items;
    private FragmentActivity fragment;

    public StoreFragmentAdapter(FragmentActivity fragment, ArrayList<StoreInfo> items)
    {
        this.items = items;
        this.fragment = fragment;
    }

    @Override
    public StoreFragmentViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_home_storelist, parent, false);
        return new StoreFragmentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(StoreFragmentViewHolder holder, int position)
    {
        // position runs from 0 to getItemCount()-1, so it indexes the same list that getItemCount
        // measures.
        StoreInfo item = items.get(position);

         holder.nameView.setText(Html.fromHtml(item.getName()));
         holder.addressView.setText(Html.fromHtml(item.getAddress()));
         // The raw distance string gets a Km suffix, so "2.5" shows as "2.5Km".
         holder.distanceView.setText(item.getDistance()+"Km");

        // Both branches set visibility because a recycled holder may still show the badge from an
        // earlier store; INVISIBLE keeps the badge's space in the layout.
        if (!item.getFeatured().equals("1")) {
            holder.featuredView.setVisibility(View.INVISIBLE);
        } else {
            holder.featuredView.setVisibility(View.VISIBLE);
        }

        // Spaces become %20 so the file name is valid in a URL, e.g. "my shop.jpg" gives
        // merchantUrl + "/uploads/images/store/my%20shop.jpg".
        String storeImgURL = item.getImage().replace(" ", "%20");
        String storeLogoURL = CommonUtilities.merchantUrl + "/uploads/images/store/" + storeImgURL;

        // Glide.with ties the load to the activity's lifecycle; crossFade fades the image in once
        // it arrives.
        com.bumptech.glide.DrawableRequestBuilder rqBuilder = com.bumptech.glide.Glide.with(this.fragment).load(storeLogoURL);
        rqBuilder.crossFade();
        rqBuilder.into(holder.imageView);

        String storeLogo = item.getLogo().replace(" ", "%20");
        String logoURL = CommonUtilities.merchantUrl + "/uploads/images/store/logo/" + storeLogo;

        Log.d("Logo: ", "" + logoURL);

        // The builder variable is reused for a second, separate request for the logo.
        rqBuilder = com.bumptech.glide.Glide.with(this.fragment).load(logoURL);
        rqBuilder.crossFade();
        rqBuilder.into(holder.logoView);

        holder.ratingBar.setFocusable(false);
        // The rating must be a numeric string such as "4.5", or Float.parseFloat throws
        // NumberFormatException.
        holder.ratingBar.setRating(Float.parseFloat(item.getRating()));

        holder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // Rating changes are only logged; nothing is stored.
                Log.d("rate",""+rating);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Caches each child view of one cell so that binding avoids repeated findViewById calls.
     */
    public class StoreFragmentViewHolder extends RecyclerView.ViewHolder
    {
        public TextView nameView;
        public TextView addressView;
        public TextView distanceView;
        public ImageView featuredView;
        public ImageView imageView;
        public ImageView logoView;
        public RatingBar ratingBar;

        public StoreFragmentViewHolder(View v)
        {
            super(v);
            nameView = v.findViewById(R.id.storeName);
            addressView = v.findViewById(R.id.storeAddress);
            distanceView = v.findViewById(R.id.storeDistance);
            featuredView = v.findViewById(R.id.storeFeatured);
            imageView = v.findViewById(R.id.storeImage);
            logoView = v.findViewById(R.id.storeLogo);
            ratingBar =  (RatingBar) v.findViewById(R.id.ratingBar);
        }

    }

}
