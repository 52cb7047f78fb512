package com.valdafen.hinditunes.pojo;

/**
 * A saved recording: its list id (-1 marks the current track), name without .mp3, path and
 * duration text.
 */
public class SavedFile {

    private int id;
    private String name;
    private String path;
    private String duration;

    public SavedFile(int id, String name, String path, String duration) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDuration() {
        return duration;
    }
}
