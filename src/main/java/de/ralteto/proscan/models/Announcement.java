package de.ralteto.proscan.models;

import com.google.gson.annotations.SerializedName;

/**
 * One announcement with its message in the requested language and an optional link.
 */
public class Announcement {
    private int id;
    private String message;

    @SerializedName("link_text")
    private String linkText;

    @SerializedName("link_url")
    private String linkUrl;

    public int getId() {return id;}

    public String getMessage() {return message;}

    public String getLinkText() {return linkText;}

    public String getLinkUrl() {return linkUrl;}
}
