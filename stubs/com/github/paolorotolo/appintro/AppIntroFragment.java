// Stand-in for AppIntro (its AndroidX build is not served): a slide with a title, an image and a
// description on a coloured background; a colour of 0 leaves the text white, a typeface is an asset path.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AppIntroFragment extends Fragment {

    public static AppIntroFragment newInstance(CharSequence title, String titleTypeface, CharSequence description,
                                               String descTypeface, int imageDrawable, int bgColor, int titleColor, int descColor) {
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putString("titleTypeface", titleTypeface);
        args.putCharSequence("desc", description);
        args.putString("descTypeface", descTypeface);
        args.putInt("drawable", imageDrawable);
        args.putInt("bgColor", bgColor);
        args.putInt("titleColor", titleColor);
        args.putInt("descColor", descColor);
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Builds the slide in code rather than inflating the library's layout resource, so the
        // padding is 32 raw pixels and the title and description sizes of 24 and 16 sp are fixed
        // here.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(32, 32, 32, 32);
        layout.setBackgroundColor(args.getInt("bgColor"));
        layout.addView(text(args.getCharSequence("title"), args.getString("titleTypeface"), args.getInt("titleColor"), 24));
        ImageView image = new ImageView(getContext());
        image.setImageResource(args.getInt("drawable"));
        layout.addView(image);
        layout.addView(text(args.getCharSequence("desc"), args.getString("descTypeface"), args.getInt("descColor"), 16));
        return layout;
    }

    private TextView text(CharSequence text, String typeface, int color, int size) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(color != 0 ? color : Color.WHITE);
        if (typeface != null)
            view.setTypeface(Typeface.createFromAsset(requireContext().getAssets(), typeface));
        return view;
    }
}
