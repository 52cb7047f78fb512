/*
 * Renders stations in an adapter-backed list, reuses row views through a ViewHolder stored in each
 * row's tag, and lets the user toggle a station's favourite state from its star icon. getView
 * shows either a 1-based number or the equalizer with a pause icon, depending on the playing flag.
 * It fills in the name, band, URL, sort value and logo, then wires a click listener that writes
 * the change both to DatabaseHandler and to the Radio object. The star's tag string, set from
 * getFav on each bind, is what the listener reads to choose between adding and removing.
 */
package com.valdafen.hinditunes.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valdafen.hinditunes.R;
import com.valdafen.hinditunes.database.DatabaseHandler;
import com.valdafen.hinditunes.pojo.Radio;
import com.valdafen.hinditunes.utils.EqualizerView;

import java.util.ArrayList;

/**
 * ArrayAdapter for stations; getCount, getItem and remove work on the field list, which setRadios
 * can swap.
 */
public class RadioAdapter extends ArrayAdapter<Radio> {

    /**
     * Kept for the favourite listener, which builds its DatabaseHandler and shows its toasts from
     * this context.
     */
    private Context context;
    private ArrayList<Radio> radios;
    private LayoutInflater inflater;

    public RadioAdapter(Context context, ArrayList<Radio> radios) {
        // Resource id 0 is passed because getView inflates radio_item itself.
        super(context, 0, radios);
        this.context = context;
        this.radios = radios;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Radio getItem(int position) {
        return radios.get(position);
    }

    @Override
    public int getCount() {
        return radios.size();
    }

    /**
     * Only the reference is replaced; the view refreshes after notifyDataSetChanged.
     */
    public void setRadios(ArrayList<Radio> radios) {
        this.radios = radios;
    }

    @Override
    public long getItemId(int position) {
        // ArrayAdapter's default returns the position itself as the id.
        return super.getItemId(position);
    }

    @Override
    public void remove(Radio radio) {
        this.radios.remove(radio);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Radio radio = getItem(position);

        ViewHolder holder;

        // A null convertView means there is no row to recycle: inflate one, look up its children
        // once and store them in the tag. Otherwise reuse the stored holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.radio_item, parent, false);

            holder = new ViewHolder();

            holder.tvId = convertView.findViewById(R.id.tvId);
            holder.tvName = convertView.findViewById(R.id.tvName);
            holder.tvUrl = convertView.findViewById(R.id.tvUrl);
            holder.ivLogo = convertView.findViewById(R.id.ivLogo);
            holder.ivState = convertView.findViewById(R.id.ivState);
            holder.equalizer = convertView.findViewById(R.id.equalizer_view);
            holder.tvSort = convertView.findViewById(R.id.tvSort);
            holder.ivFav = convertView.findViewById(R.id.ivFav);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.tvId.setText(String.valueOf(position + 1));
        holder.equalizer.animateBars();
        // Rows are recycled, so both branches reset every visibility and icon. Without this, a row
        // reused from a playing station would keep its equalizer.
        if (radio.getPlaying() == 1) {
            holder.tvId.setVisibility(View.GONE);
            holder.equalizer.setVisibility(View.VISIBLE);
            holder.ivState.setImageResource(R.drawable.ic_pause_button);
        } else {
            holder.tvId.setVisibility(View.VISIBLE);
            holder.equalizer.setVisibility(View.GONE);
            holder.ivState.setImageResource(R.drawable.ic_play_button);
        }
        String name = radio.getName() + " " + radio.getBand();
        holder.tvName.setText(name);
        holder.tvUrl.setText(radio.getUrl());
        holder.tvSort.setText(String.valueOf(radio.getSort()));
        Glide.with(getContext())
                .load(radio.getLogo())
                .into(holder.ivLogo);

        // This pass runs last, so its values are what the row shows. A playing station hides its
        // number with INVISIBLE, which keeps its width, and shows the pause icon.
        if (radio.getPlaying() == 1) {
            holder.tvId.setVisibility(View.INVISIBLE);
            holder.equalizer.setVisibility(View.VISIBLE);
            holder.ivState.setImageResource(R.drawable.ic_pause_button);
        } else {
            holder.tvId.setVisibility(View.VISIBLE);
            holder.equalizer.setVisibility(View.INVISIBLE);
            holder.ivState.setImageResource(R.drawable.ic_play_button);
        }

        // The tag mirrors the favourite flag as the string "1" or "0", so the click listener can
        // read the current state from the view.
        if (radio.getFav() == 1){
            holder.ivFav.setImageResource(R.drawable.ic_star);
            holder.ivFav.setTag("1");
        } else {
            holder.ivFav.setImageResource(R.drawable.ic_star_border);
            holder.ivFav.setTag("0");
        }

        // Same view as holder.ivFav, looked up again so the anonymous listener can capture it as a
        // final local.
        final ImageView favoritesButton = convertView.findViewById(R.id.ivFav);

        // A new listener is set on every bind, so a recycled star always acts on the Radio now at
        // this position, not the one it first showed.
        holder.ivFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a star tagged "0" is clicked, so the station id is stored as a
                // favourite and the Radio flag becomes 1. The tag and icon then flip, so the next
                // click takes the removal branch.
                if (favoritesButton.getTag().toString().equalsIgnoreCase("0")) {
                    DatabaseHandler dbh = new DatabaseHandler(context);
                    radio.setFav(1);
                    dbh.addFav(radio.getId());
                    dbh.close();
                    favoritesButton.setTag("1");
                    favoritesButton.setImageResource(R.drawable.ic_star);
                    Toast.makeText(context,"Added as Favourite",Toast.LENGTH_SHORT).show();
                } else {
                    DatabaseHandler dbh = new DatabaseHandler(context);
                    radio.setFav(0);
                    dbh.delFav(radio.getId());
                    dbh.close();
                    favoritesButton.setTag("0");
                    favoritesButton.setImageResource(R.drawable.ic_star_border);
                    Toast.makeText(context,"Removed from Favourite",Toast.LENGTH_SHORT).show();
                }
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        TextView tvId, tvName, tvUrl, tvSort;
        ImageView ivLogo, ivState, ivFav;
        EqualizerView equalizer;
    }
}
