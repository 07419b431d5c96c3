/*
 * Stand-in for the facehub cloud SDK's Emoticon model (com.azusasoft.facehubcloudsdk.api.models):
 * one emoticon, either a local one (its description is its text code) or a cloud one with a picture
 * file.
 */
package com.azusasoft.facehubcloudsdk.api.models;

public class Emoticon {

    private final String id;
    private final int width;
    private final int height;
    private final String description;
    private final boolean local;
    private final String fullPath;

    public Emoticon(String id, int width, int height, String description, boolean local,
                    String fullPath) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.description = description;
        this.local = local;
        this.fullPath = fullPath;
    }

    public String getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getDescription() {
        return description;
    }

    public boolean isLocal() {
        return local;
    }

    /** The picture file of the given size, or null when it is not on the device. */
    public String getFilePath(Image.Size size) {
        return fullPath;
    }
}
