/*
 * Feeds station rows to a RecyclerView: onCreateViewHolder inflates station_list_row and caches
 * its child views in StationListViewHolder, and onBindViewHolder fills them from the Radio at each
 * position. The list given to the constructor is read on every bind and count, so changes to it
 * show once the RecyclerView is notified.
 */
package com.valdafen.hinditunes.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.valdafen.hinditunes.R;
import com.valdafen.hinditunes.pojo.Radio;
import com.valdafen.hinditunes.utils.EqualizerView;

import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.StationListViewHolder>{

    private Context context;
    private List<Radio> radioList;

    /**
     * Looks up each child view once per inflated row, so binding does not search the layout again.
     */
    class StationListViewHolder extends RecyclerView.ViewHolder {

        TextView tvId, tvName, tvUrl, tvSort;
        ImageView ivLogo;
        EqualizerView equalizer;

        StationListViewHolder(View view) {
            super(view);
            tvId = view.findViewById(R.id.tvStationId);
            tvName = view.findViewById(R.id.tvStationName);
            tvUrl = view.findViewById(R.id.tvUrl);
            tvSort = view.findViewById(R.id.tvSort);
            ivLogo = view.findViewById(R.id.ivStationLogo);
            equalizer = view.findViewById(R.id.equalizer);
        }
    }

    public ListAdapter(Context context, List<Radio> radioList) {
        this.context = context;
        this.radioList = radioList;
    }

    @Override
    public StationListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.station_list_row, parent, false);
        return new StationListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final StationListViewHolder holder, int position) {
        final Radio radio = radioList.get(position);
        // The number shown is the 1-based position, not a station id: position 0 displays 1.
        holder.tvId.setText(String.valueOf(position + 1));
        String name = radio.getName() + " " + radio.getBand();
        holder.tvName.setText(name);
        holder.tvUrl.setText(radio.getUrl());
        holder.tvSort.setText(String.valueOf(radio.getSort()));
        // Glide loads the logo asynchronously and cross-fades it in, replacing whatever image the
        // recycled row held.
        Glide.with(context).load(radio.getLogo())
                .transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivLogo);
        // The bars are animated on every bind, but only rows whose playing flag equals 1 show
        // them. INVISIBLE keeps their space, so every row keeps the same layout.
        holder.equalizer.animateBars();
        if(radio.getPlaying() == 1) holder.equalizer.setVisibility(View.VISIBLE);
        else holder.equalizer.setVisibility(View.INVISIBLE);

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is ever bound from it.
        if(radioList != null)
            return radioList.size();
        else
            return 0;
    }
}
