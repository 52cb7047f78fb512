/*
 * Builds one pager page. newInstance packs the position, the station list and the category into
 * the arguments. onCreateView reads them back to fill the name, band and category texts, load the
 * logo with Glide over a placeholder, and show the equalizer only when the station's playing flag
 * is 1.
 */
package com.valdafen.hinditunes.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valdafen.hinditunes.R;
import com.valdafen.hinditunes.pojo.Radio;
import com.valdafen.hinditunes.utils.EqualizerView;

import java.util.ArrayList;

/**
 * A pager page: the station at its position, with logo, name, band and the pager's category; the
 * equalizer shows while the station plays.
 */
public class RadioFragment extends Fragment {

    /**
     * The whole list travels in the arguments, and the position picks the station from it.
     */
    public static RadioFragment newInstance(int position, ArrayList<Radio> radioList, String category) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putParcelableArrayList("radio_array", radioList);
        args.putString("category", category);
        RadioFragment fragment = new RadioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio, container, false);
        Bundle args = requireArguments();
        ArrayList<Radio> radioList = args.getParcelableArrayList("radio_array");
        // The position must index the list given to newInstance.
        Radio radio = radioList.get(args.getInt("position"));
        ((TextView) view.findViewById(R.id.tvName)).setText(radio.getName());
        ((TextView) view.findViewById(R.id.tvBand)).setText(radio.getBand());
        ((TextView) view.findViewById(R.id.tvCategory)).setText(args.getString("category"));
        Glide.with(this).load(radio.getLogo()).placeholder(R.drawable.common)
                .into((ImageView) view.findViewById(R.id.ivLogo));
        EqualizerView equalizer = view.findViewById(R.id.equalizer_view);
        // The bars start on every page; visibility alone decides whether they show.
        equalizer.animateBars();
        equalizer.setVisibility(radio.getPlaying() == 1 ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
