/*
 * Gson target for one aquarium record: id, image data, comment and type. Missing keys leave the
 * strings null and the id 0.
 */
package de.ralteto.proscan.models;

import com.google.gson.annotations.SerializedName;

public class RemoteAquariumResponse {
    private int id;
    /**
     * The JSON key is "image".
     */
    @SerializedName("image")
    private String imageData;
    private String comment;
    private String type;

    public int getId() {return id;}

    public String getImageData() {
        return imageData;
    }

    public String getComment() {
        return comment;
    }

    public String getType() {
        return type;
    }
}
