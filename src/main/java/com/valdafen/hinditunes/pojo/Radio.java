/*
 * Carries a station between components as a Parcelable. writeToParcel and the private Parcel
 * constructor move the nine fields in one fixed order, which lets intents and fragment arguments
 * rebuild the station. Only playing and fav have setters, each holding 1 for yes and 0 for no.
 */
package com.valdafen.hinditunes.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A station. The database read fills id, name, band, url, logo, category and sort by their JSON
 * names; playing and fav are set by the app (1 = yes).
 */
public class Radio implements Parcelable {

    private int id;
    private String name;
    private String band;
    private String url;
    private String logo;
    private String category;
    private int sort;
    private int playing;
    private int fav;

    public Radio() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a field added to one must be added to the
     * other at the same place.
     */
    private Radio(Parcel in) {
        id = in.readInt();
        name = in.readString();
        band = in.readString();
        url = in.readString();
        logo = in.readString();
        category = in.readString();
        sort = in.readInt();
        playing = in.readInt();
        fav = in.readInt();
    }

    /**
     * Intents and Bundles use this to rebuild stations and station arrays.
     */
    public static final Creator<Radio> CREATOR = new Creator<Radio>() {
        @Override
        public Radio createFromParcel(Parcel in) {
            return new Radio(in);
        }

        @Override
        public Radio[] newArray(int size) {
            return new Radio[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(band);
        dest.writeString(url);
        dest.writeString(logo);
        dest.writeString(category);
        dest.writeInt(sort);
        dest.writeInt(playing);
        dest.writeInt(fav);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBand() {
        return band;
    }

    public String getUrl() {
        return url;
    }

    public String getLogo() {
        return logo;
    }

    public String getCategory() {
        return category;
    }

    public int getSort() {
        return sort;
    }

    public int getPlaying() {
        return playing;
    }

    public void setPlaying(int playing) {
        this.playing = playing;
    }

    public int getFav() {
        return fav;
    }

    public void setFav(int fav) {
        this.fav = fav;
    }
}
