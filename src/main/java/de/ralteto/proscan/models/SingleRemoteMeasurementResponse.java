/*
 * Gson target for one stored water measurement. It holds the id, the date and time as raw strings,
 * and the readings for NO2, NO3, pH, KH, GH, Cl and CO2. Each reading has a matching proportion
 * string, plus a client version string and a nested list of doubles. Numeric readings default to
 * 0.0 when their key is missing, so a missing reading cannot be told apart from a real zero.
 */
package de.ralteto.proscan.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SingleRemoteMeasurementResponse {

    private int id;
    /**
     * Date and time are kept exactly as received; nothing here parses or validates them.
     */
    private String date;
    private String time;
    private double no2;
    private double no3;
    private double pH;
    @SerializedName("KH")
    private double kH;
    @SerializedName("GH")
    private double gH;
    @SerializedName("Cl")
    private double cl;
    @SerializedName("CO2")
    private double cO2;
    /**
     * Each proportion comes back as a string, not a number; it is null if absent.
     */
    @SerializedName("no2_proportion")
    private String no2Proportion;
    @SerializedName("no3_proportion")
    private String no3Proportion;
    @SerializedName("pH_proportion")
    private String pHProportion;
    @SerializedName("KH_proportion")
    private String kHProportion;
    @SerializedName("GH_proportion")
    private String gHProportion;
    @SerializedName("Cl_proportion")
    private String clProportion;
    @SerializedName("CO2_proportion")
    private String cO2Proportion;
    @SerializedName("api_client_version")
    private String apiClientVersion;
    /**
     * Expects a JSON array of arrays of numbers unless a custom deserializer such as
     * ListTypeAdapter is registered for this type.
     */
    @SerializedName("other_resources")
    private List<List<Double>> otherResources;

    public int getId() {
        return id;
    }

    public String getDateString() {
        return date;
    }

    public String getTimeString() {
        return time;
    }

    public double getNo2() {
        return no2;
    }

    public double getNo3() {
        return no3;
    }

    public double getPH() {
        return pH;
    }

    public double getKH() {
        return kH;
    }

    public double getGH() {
        return gH;
    }

    public double getCl() {
        return cl;
    }

    public double getCO2() {
        return cO2;
    }

    public String getNo2Proportion() {
        return no2Proportion;
    }

    public String getNo3Proportion() {
        return no3Proportion;
    }

    public String getPHProportion() {
        return pHProportion;
    }

    public String getKHProportion() {
        return kHProportion;
    }

    public String getGHProportion() {
        return gHProportion;
    }

    public String getClProportion() {
        return clProportion;
    }

    public String getCO2Proportion() {
        return cO2Proportion;
    }

    public String getApiClientVersion() {
        return apiClientVersion;
    }

    public List<List<Double>> getOtherResources() {
        return otherResources;
    }
}
