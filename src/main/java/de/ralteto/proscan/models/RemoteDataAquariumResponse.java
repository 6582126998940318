package de.ralteto.proscan.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One entry of the account's aquarium list: the id and the server's last update date.
 */
public class RemoteDataAquariumResponse {
    private int id;

    @SerializedName("update_date")
    private Date updateDate;

    public int getId() {return id;}

    public Date getUpdateDate() {return updateDate;}
}
