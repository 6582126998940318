package de.ralteto.proscan;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.meldatix.colorcatcher.Color;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ResultConfig {

    // The logcat TAG.
    public static String TAG = "ResultConfig";

    /**
     * Returns the JSON config text defining the background colors of all the segments in the result bars.
     *
     * @param potourriConfiguration The product variant.
     * @param date                  The date of the test being processed
     * @return A string containing the text of the JSON file found for the variant and date.
     * @throws IOException
     */
    public static String loadResultColorsJson(final Context context, final String potourriConfiguration,
                                              final boolean forceBucketLoad, final Date date) throws IOException {

        String sJsonFilename = null;
        if (!forceBucketLoad) {

            // By default, we load the current colors file
            sJsonFilename = String.format("shared/json/jbl_result_colors_%s.json", potourriConfiguration);
        } else {
            // Setup Date configuration file loading
            Date rev1Chlorine = new GregorianCalendar(2015, Calendar.DECEMBER, 19).getTime();
            Date rev2Chlorine = new GregorianCalendar(2016, Calendar.OCTOBER, 27).getTime();


            if (date.before(rev1Chlorine)) {
                // colors file from before the chlorine update
                sJsonFilename = String.format("shared/json/jbl_result_colors_%s_pre_chlorine_update.json", potourriConfiguration);
            } else if (date.before(rev2Chlorine)) {

                // colors file from after the chlorine update
                sJsonFilename = String.format("shared/json/jbl_result_colors_%s_after_chlorine_update.json", potourriConfiguration);
            } else {

                // current colors file
                sJsonFilename = String.format("shared/json/jbl_result_colors_%s.json", potourriConfiguration);
            }
        }

        Log.d(TAG, "Loading result colors JSON file: " + sJsonFilename);
        return Util.assetToString(context, sJsonFilename, "UTF-8");
    }

    /**
     * Returns the JSON config text defining the contents of the details dialog, which depends on the
     * product and the date of the test.
     *
     * @param potourriConfiguration The product variant.
     * @param date                  The date of the test being processed
     * @param pool                  First part of the details file name
     * @return A string containing the text of the JSON file found for the variant and date.
     * @throws IOException
     */
    public static String loadDetailsJson(final Context context, final String potourriConfiguration, final boolean forceBucketLoad,
                                         final Date date, final String pool) throws IOException {

        String sJsonFilename = null;
        if (!forceBucketLoad) {
            sJsonFilename = String.format("shared/json/jbl_details_%s_%s.json", pool, potourriConfiguration);
        } else {
            if (date.before(new GregorianCalendar(2016, Calendar.OCTOBER, 27).getTime())) {
                sJsonFilename = String.format("shared/json/jbl_details_%s_%s_pre25.json", pool, potourriConfiguration);
            } else {
                sJsonFilename = String.format("shared/json/jbl_details_%s_%s.json", pool, potourriConfiguration);
            }
        }
        Log.d(TAG, "Loading details JSON file: " + sJsonFilename);
        return Util.assetToString(context, sJsonFilename, "UTF-8");
    }


    /**
     * Parses the "shared/json/jbl_result_colors_*.json" file, and returns a List of BarConfig object,
     * each defining one of the result bars, in file order.
     *
     * @param jsonString
     * @return ArrayList of BarConfig objects, which have been mapped from the jbl_result_colors_*.json file
     * @throws IOException
     */
    public static List<BarConfig> parseResultColorsJson(final String jsonString) throws IOException {

        ObjectMapper mapper = new ObjectMapper();
        List<BarConfig> barconfigs = new ArrayList<>();

        ArrayNode nodeColors;
        nodeColors = (ArrayNode) mapper.readTree(jsonString);
        for (int i = 0; i < nodeColors.size(); i++) {
            ObjectNode barNode = (ObjectNode) nodeColors.get(i);
            BarConfig barConfig = new BarConfig();

            barConfig.name = barNode.get("name").textValue();
            barConfig.num_segments = barNode.get("num_segments").intValue();

            if (barNode.has("regular")) {
                barConfig.regular_colors = new ArrayList<>();
                ArrayNode regular = (ArrayNode) barNode.get("regular");
                for (int j = 0; j < regular.size(); j++) {
                    ObjectNode r = (ObjectNode) regular.get(j);
                    ArrayNode labArray = (ArrayNode) r.get("color");
                    Color colorLab = Color.lab(labArray.get(0).asDouble(), labArray.get(1).asDouble(), labArray.get(2).asDouble());
                    barConfig.regular_colors.add(colorLab);

                    // add values to BarConfig
                    String proportion = "=";
                    String labelResult = null;
                    if (r.has("label")) {
                        labelResult = r.get("label").textValue();
                        proportion = getProportionFromLabel(labelResult);
                    }
                    if (r.has("value")) {
                        if(barConfig.regular_values == null) {
                            barConfig.regular_values = new ArrayList<>();
                            barConfig.result_values_proportions = new ArrayList<>();
                        }
                        barConfig.regular_values.add(r.get("value").asDouble());
                        barConfig.result_values_proportions.add(proportion);
                    } else if (labelResult != null) {
                        double labelValue = Double.valueOf(Util
                                .extractCharactersFromString(labelResult.replace(',', '.'), "[0-9\\.]"));
                        if(barConfig.regular_values == null) {
                            barConfig.regular_values = new ArrayList<>();
                            barConfig.result_values_proportions = new ArrayList<>();
                        }
                        barConfig.regular_values.add(labelValue);
                        barConfig.result_values_proportions.add(proportion);
                    }

                    // add positions to BarConfig
                    if (r.has("pos")) {
                        if(barConfig.regular_positions == null) {
                            barConfig.regular_positions = new ArrayList<>();
                        }

                        String positionString = r.get("pos").textValue();
                        double position = Double.parseDouble(positionString);
                        barConfig.regular_positions.add(position);
                    }
                }
            }

            if (barNode.has("results")) {
                barConfig.result_values = new ArrayList<>();
                barConfig.result_values_proportions = new ArrayList<>();
                ArrayNode results = (ArrayNode) barNode.get("results");
                for (int j = 0; j < results.size(); j++) {
                    ObjectNode r = (ObjectNode) results.get(j);
                    barConfig.result_values.add(r.get("value").asDouble());
                    String proportion = "=";
                    if (r.has("label")) {
                        proportion = getProportionFromLabel(r.get("label").textValue());
                    }
                    barConfig.result_values_proportions.add(proportion);
                }
            }
            if (barNode.has("switches")) {
                barConfig.switches = new ArrayList<>();
                ArrayNode switches = (ArrayNode) barNode.get("switches");
                for (int j = 0; j < switches.size(); j++) {
                    ArrayNode labArray = (ArrayNode) switches.get(j);
                    Color colorLab = Color.lab(labArray.get(0).asDouble(), labArray.get(1).asDouble(), labArray.get(2).asDouble());
                    barConfig.switches.add(colorLab);
                }
            }

            barconfigs.add(barConfig);
        }
        return barconfigs;
    }

    public static List<Integer> calculateResultIndexes(List<BarConfig> barConfigs, List<Color> scannedDeltas, boolean chlorineDateAdjust, Date date) {

        final List<Integer> resultIndexes = new ArrayList<>();

        double lastScannedPh = 0;
        double lastScannedAlk = 0;

        // Result index of the current bar
        int scanIndex;

        // For each bar we compute the closest delta
        for (int indexBar = 0; indexBar < barConfigs.size(); indexBar++) {

            BarConfig barConfig = barConfigs.get(indexBar);

            Log.d(TAG, "barConfig: " + barConfig.name);
            if (barConfig.regular_values != null) {
                for (int indexValue = 0; indexValue < barConfig.regular_values.size(); indexValue++) {
                    Log.v(TAG, String.format("regular_value %02d = %.2f", indexValue, barConfig.regular_values.get(indexValue)));
                }
            }

            if (barConfig.regular_colors != null) {

                // Bars after index 2 are shifted by the three extra hardness samples
                Color scanned = null;
                if (indexBar < 2) scanned = scannedDeltas.get(indexBar);
                else if (indexBar > 2) scanned = scannedDeltas.get(indexBar + 3);

                double dMin = Double.POSITIVE_INFINITY;
                scanIndex = -1;

                for (int k = 0; k < barConfig.regular_colors.size(); k++) {

                    double dTemp = barConfig.regular_colors.get(k).computeDeltaE(scanned);

                    if (dTemp < dMin) {
                        dMin = dTemp;
                        scanIndex = k;
                    }
                }

                Log.d(TAG, "minDeltaEIndex = " + scanIndex);

                if (barConfig.name.equals("ph")) {
                    lastScannedPh = barConfig.regular_values.get(scanIndex);

                } else if (barConfig.name.equals("alkalinity")) {
                    lastScannedAlk = barConfig.regular_values.get(scanIndex);

                } else if (barConfig.name.equals("nitrate")) {

                    // Shift nitrate one segment up, except for the first and last segment
                    if (scanIndex < barConfig.num_segments - 1 && scanIndex != 0) {
                        scanIndex += 1;
                    }

                } else if (barConfig.name.equals("nitrite")) {

                    // Shift nitrite one segment down
                    scanIndex = Math.max(0, scanIndex - 1);

                } else if (barConfig.name.equals("chlorine")) {

                    // Chlorine offset depends on the test date
                    Date rev0Chlorine = new GregorianCalendar(2015, Calendar.JUNE, 01).getTime();
                    Date rev1Chlorine = new GregorianCalendar(2015, Calendar.DECEMBER, 19).getTime();

                    if (chlorineDateAdjust) {
                        if (date.before(rev0Chlorine)) {
                            // we subtract 2 if older than June 1, 2015
                            scanIndex = Math.max(0, scanIndex - 2);
                        } else if (date.before(rev1Chlorine)) {
                            // we subtract 3 if from June 1, 2015 until before December 19, 2015
                            scanIndex = Math.max(0, scanIndex - 3);
                        } else {
                            // we subtract 2 from December 19, 2015 on
                            scanIndex = Math.max(0, scanIndex - 2);
                        }
                    } else {

                        // Regular offset, when no date adjust
                        scanIndex = Math.max(0, scanIndex - 2);
                    }

                }

            } else if (barConfig.switches != null && barConfig.name.equals("hardness")) {
                Color black = barConfig.switches.get(0);
                Color white = barConfig.switches.get(1);
                Color deltaTSImg1 = scannedDeltas.get(indexBar);
                Color deltaTSImg2 = scannedDeltas.get(indexBar + 1);
                Color deltaTSImg3 = scannedDeltas.get(indexBar + 2);
                Color deltaTSImg4 = scannedDeltas.get(indexBar + 3);

                // The index is the highest sample that is closer to the second switch color, 0 if none is.
                if (deltaTSImg4.computeDeltaE(white) < deltaTSImg4.computeDeltaE(black))
                    scanIndex = 4;
                else if (deltaTSImg3.computeDeltaE(white) < deltaTSImg3.computeDeltaE(black))
                    scanIndex = 3;
                else if (deltaTSImg2.computeDeltaE(white) < deltaTSImg2.computeDeltaE(black))
                    scanIndex = 2;
                else if (deltaTSImg1.computeDeltaE(white) < deltaTSImg1.computeDeltaE(black))
                    scanIndex = 1;
                else
                    scanIndex = 0;

            } else if (barConfig.name.equals("co2")) {

                // CO2 is computed from the previously scanned pH and alkalinity values
                double lastScannedCo2 = 3 * lastScannedAlk * Math.pow(10.0, 7.0 - lastScannedPh);

                if (lastScannedCo2 < 15) scanIndex = 0;
                else if (lastScannedCo2 < 20) scanIndex = 1;
                else if (lastScannedCo2 < 25) scanIndex = 2;
                else if (lastScannedCo2 < 30) scanIndex = 3;
                else if (lastScannedCo2 < 35) scanIndex = 4;
                else scanIndex = 5;

            } else throw new RuntimeException("Invalid barconfig in JSON.");

            // Adds the result index of this bar to the return list
            resultIndexes.add(scanIndex);
        }

        return resultIndexes;
    }

    private static String getProportionFromLabel(String labelResult) {
        String proportion = "=";
        if (labelResult.contains("<")) {
            proportion = "<";
        } else if (labelResult.contains(">")) {
            proportion = ">";
        }
        return proportion;
    }
}
