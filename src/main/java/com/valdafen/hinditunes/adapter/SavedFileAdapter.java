/*
 * Shows saved recordings in a list, reusing row views through a ViewHolder stored in each row's
 * tag and filled from each SavedFile's id, name and duration. getCount, getItem and remove all
 * read the files field, which setSavedFiles can replace. The list redraws only after
 * notifyDataSetChanged.
 */
package com.valdafen.hinditunes.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valdafen.hinditunes.R;
import com.valdafen.hinditunes.pojo.SavedFile;
import com.valdafen.hinditunes.utils.EqualizerView;

import java.util.ArrayList;

public class SavedFileAdapter extends ArrayAdapter<SavedFile> {

    private ArrayList<SavedFile> files;
    private LayoutInflater inflater;

    public SavedFileAdapter(Context context, ArrayList<SavedFile> files) {
        // Resource id 0 is passed because getView inflates saved_file itself.
        super(context, 0, files);
        this.files = files;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public SavedFile getItem(int position) {
        return files.get(position);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    /**
     * Only this field is swapped; the list held by the ArrayAdapter superclass stays as it was.
     */
    public void setSavedFiles(ArrayList<SavedFile> files) {
        this.files = files;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void remove(SavedFile file) {
        this.files.remove(file);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SavedFile file = getItem(position);

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.saved_file, parent, false);

            holder = new ViewHolder();

            holder.tvId = convertView.findViewById(R.id.tvId);
            holder.tvName = convertView.findViewById(R.id.tvName);
            holder.tvDuration = convertView.findViewById(R.id.tvDuration);
            holder.equalizer = convertView.findViewById(R.id.equalizer_view);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // The number shown is the file id plus 1, so id 0 shows 1. Id -1 would show 0, but that
        // row hides the number below.
        holder.tvId.setText(String.valueOf(file.getId() + 1));
        holder.tvName.setText(file.getName());
        holder.tvDuration.setText(file.getDuration());
        // The animation runs on every bind, and visibility alone decides whether the bars are
        // seen. Both branches reset it because rows are recycled.
        holder.equalizer.animateBars();

        // An id of -1 marks the entry shown with the equalizer
        if (-1 == file.getId()) {
            holder.tvId.setVisibility(View.INVISIBLE);
            holder.equalizer.setVisibility(View.VISIBLE);
        } else {
            holder.equalizer.setVisibility(View.INVISIBLE);
            holder.tvId.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView tvId, tvName, tvDuration;
        EqualizerView equalizer;
    }
}
