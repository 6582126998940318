/*
 * Keeps the locally stored aquariums, their measurements and the ids of removed aquariums in one
 * lazily created shared instance. The constructor loads them from three JSON files in app-private
 * storage, and saveHistory writes them back. Aquarium and Measurement are plain records that
 * Jackson reads and writes, and each can also render itself as the request body for creating it on
 * a server. Callers get new records from createNewAquarium or build a Measurement, add them, and
 * must call saveHistory to persist, because adding or removing writes nothing. Most list
 * operations are synchronized on the instance, and new local ids are negative numbers chosen below
 * the existing ones.
 */
package de.ralteto.proscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldatix.colorcatcher.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class History {
    private static final String TAG = "History";

    private static final String FILE_AQUARIUMS = "history_aquariums.json";
    private static final String FILE_MEASUREMENTS = "history_measurements.json";
    private static final String FILE_DELETED_AQUARIUMS = "history_deleted_aquariums.json";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static History instance;
    private List<History.Aquarium> aquariums;
    private List<History.Measurement> measurements;
    /**
     * Ids recorded by removeAquarium; this list is written to its own file, so removals survive
     * restarts.
     */
    private List<Integer> deletedAquariums;
    /**
     * Memo of isAquariumDeleted answers, filled lazily from deletedAquariums. deleteAquarium
     * writes only here, so its marks last until the process ends and are never saved.
     */
    private HashMap<Integer, Boolean> deletionLookup;

    private Context context;

    private History(Context context) {
        this.context = context;

        aquariums = new ArrayList<>();
        measurements = new ArrayList<>();
        deletedAquariums = new ArrayList<>();
        deletionLookup = new HashMap<>();

        // If any of the three files is missing, the lists keep the empty values set above.
        loadHistoryData();
    }

    public static History getInstance() {
        if (instance == null) {
            instance = new History(JBLApp.getContext());
        }
        // The context is refreshed on every call, so file access uses whatever JBLApp currently
        // returns rather than the context captured at creation.
        instance.context = JBLApp.getContext();
        return instance;
    }

    /**
     * Jackson skips the decoded Bitmap and the computed create body, so only pictureBase64 carries
     * the image into the JSON file; null fields are left out.
     */
    @JsonIgnoreProperties({"picture", "jsonForCreate"})
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Aquarium {
        private int id;
        private String accountUsername;

        private String name;
        private Date createDate;
        private Date updateDate;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private Date syncDate;
        private String type;

        private Bitmap picture;
        private String pictureBase64;
        private boolean toBeUploadedBecauseOfChange;

        // No-argument constructor for Jackson when it reads the aquarium file.
        private Aquarium() {
        }

        public Aquarium(String accountUsername, int id) {
            this.accountUsername = accountUsername;
            this.id = id;
        }

        // Epoch zero, returned by the date getters in place of null so they never hand out a null
        // Date.
        public static Date DateUnknown = new Date(0);

        public synchronized String getAccountUsername() {
            return accountUsername;
        }
        public synchronized void setAccountUsername(String accountUsername) {
            this.accountUsername = accountUsername;
        }

        public synchronized int getId() {
            return id;
        }
        public synchronized void setId(int newId) {
            this.id = newId;
        }

        public synchronized String getName() {
            return this.name;
        }
        public synchronized void setName(String name) {
            this.name = name;
        }

        public synchronized String getType() {
            return type;
        }
        public synchronized void setType(String type) {
            this.type = type;
        }

        public synchronized Bitmap getPicture() {
            // Decodes lazily from the stored text and caches the result; later calls return the
            // same Bitmap until setPicture replaces it.
            if (picture == null && pictureBase64 != null) {
                picture = Util.base64ToBitmap(pictureBase64);
            }
            return picture;
        }
        public synchronized void setPicture(Bitmap picture) {
            // Keeps the Bitmap and its Base64 text in step; passing null clears both.
            this.picture = picture;
            if (picture != null) {
                pictureBase64 = Util.bitmapToBase64(this.picture);
            }
            else {
                pictureBase64 = null;
            }
        }

        public String getPictureBase64() {
            return pictureBase64;
        }
        // Unlike setPicture, this leaves the cached Bitmap alone, so a picture already decoded by
        // getPicture stays in place.
        public void setPictureBase64(String pictureBase64) {
            this.pictureBase64 = pictureBase64;
        }

        public synchronized boolean isToBeUploadedBecauseOfChange() {
            return toBeUploadedBecauseOfChange;
        }
        public synchronized void setToBeUploadedBecauseOfChange(boolean toBeUploadedBecauseOfChange) {
            this.toBeUploadedBecauseOfChange = toBeUploadedBecauseOfChange;
        }

        public synchronized Date getCreateDate() {
            if (createDate == null) {
                return DateUnknown;
            }

            return createDate;
        }

        public synchronized void setCreateDate(Date createDate) {
            this.createDate = createDate;
        }

        public synchronized Date getUpdateDate() {
            if (updateDate == null) {
                return DateUnknown;
            }

            return updateDate;
        }
        public synchronized void setUpdateDate(Date updateDate) {
            this.updateDate = updateDate;
        }

        public synchronized Date getSyncDate() {
            if (syncDate == null) {
                return DateUnknown;
            }

            return syncDate;
        }
        public synchronized void setSyncDate(Date syncDate) {
            this.syncDate = syncDate;
            Log.d(TAG, "updated syncDate: " + syncDate.toLocaleString());
        }

        // Builds a fresh list on every call, so callers may modify it.
        public static List<String> getTypes() {
            List<String> types = new ArrayList<>();
            types.add("aquarium");
            types.add("pond");
            types.add("water");
            return types;
        }

        // Builds the creation body by hand. The name becomes the comment field, the type is
        // inserted unescaped, the image goes in as a JPEG data URI only when Base64 text exists,
        // and every size field is sent as zero.
        public synchronized String getJsonForCreate() {
            StringBuilder result = new StringBuilder();
            result.append("{ \"data\": {");
            result.append("\"comment\":\"");
            // escape the user-entered name so it stays inside the JSON string
            result.append(this.name == null ? null : this.name.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"));
            result.append("\", ");

            result.append("\"type\": \"");
            result.append(this.type);
            result.append("\"");

            if (this.pictureBase64 != null) {
                result.append(", \"image\": \"data:image/jpeg;base64,");
                result.append(this.pictureBase64);
                result.append("\"");
            }

            result.append(", \"length\": 0");
            result.append(", \"width\": 0");
            result.append(", \"height\": 0");
            result.append(", \"ground_height\": 0");
            result.append(", \"distance_surface\": 0");
            result.append(", \"volume\": 0");

            result.append("}}");
            return result.toString();
        }
    }

    /**
     * Jackson ignores both computed JSON getters, so they never reach the measurement file.
     */
    @JsonIgnoreProperties(value = {
            "jsonForCreate",
            "jsonForOtherResources"})
    public static class Measurement {
        private int id;
        private int aquariumId;
        private String appVersion;
        // Milliseconds since the epoch; new Date(long) reads it when formatting, and it is
        // compared when ordering.
        private long timestamp;
        // Numeric results keyed by names such as nitrite or ph, the keys looked up in
        // getJsonForCreate.
        private Hashtable<String, Double> barResultValues;
        // Comparison markers under the same keys, sent as the matching _proportion fields.
        private Hashtable<String, String> barResultProportions;
        // Each inner list holds three doubles, the Lab components passed to Color.lab.
        private List<List<Double>> measuredColors;

        public synchronized int getId() {
            return id;
        }
        public synchronized void setId(int id) {
            this.id = id;
        }

        public synchronized int getAquariumId() {
            return aquariumId;
        }
        public synchronized void setAquariumId(int aquariumId) {
            this.aquariumId = aquariumId;
        }

        public synchronized String getAppVersion() {
            return appVersion;
        }
        public synchronized void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public synchronized long getTimestamp() {
            return timestamp;
        }
        public synchronized void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public synchronized List<List<Double>> getMeasuredColors() {
            return measuredColors;
        }
        public synchronized void setMeasuredColors(List<List<Double>> measuredColors) {
            this.measuredColors = measuredColors;
        }

        public synchronized ArrayList<Color> getMeasuredColorsAsColorObjects() {
            ArrayList<Color> parsedColors = new ArrayList<>();

            // Reads only the first three entries of each inner list; a shorter list fails with an
            // index error.
            for (List<Double> color : measuredColors) {
                parsedColors.add(Color.lab(color.get(0), color.get(1), color.get(2)));
            }

            return parsedColors;
        }
        public synchronized void setMeasuredColorsFromColorObjects(List<Color> colors) {
            // Replaces any previous list rather than appending to it.
            this.measuredColors = new ArrayList<>();

            for (Color color : colors) {
                List<Double> colorList = new ArrayList<>();

                for (int i = 0; i < 3; i++) {
                    colorList.add(color.lab[i]);
                }

                this.measuredColors.add(colorList);
            }
        }

        public synchronized Hashtable<String, Double> getBarResultValues() {
            return barResultValues;
        }
        public synchronized void setBarResultValues(Hashtable<String, Double> barResultValues) {
            this.barResultValues = barResultValues;
        }

        public Hashtable<String, String> getBarResultProportions() {
            return barResultProportions;
        }

        public void setBarResultProportions(Hashtable<String, String> barResultProportions) {
            this.barResultProportions = barResultProportions;
        }

        // Missing values are sent as 0 and missing proportions as an empty string, so each field
        // still has a value.
        private Double replaceOptionalNullValue(Double value) {
            return value == null ? 0 : value;
        }

        private String replaceOptionalNullProportion(String proportion) {
            return proportion == null ? "" : proportion;
        }

        public synchronized String getJsonForCreate() {
            History.instance.getAquariumById(this.aquariumId);

            // Both formatters use the device's default time zone and locale, so the same timestamp
            // can give different date and time strings on differently configured devices.
            Date measurementDate = new Date(timestamp);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");
            String measuringDate = simpleDateFormat.format(measurementDate);
            String measuringTime = simpleTimeFormat.format(measurementDate);

            // fe, po4, k, mg and NaCl are always sent as -1 with proportion <. The other
            // parameters come from barResultValues and barResultProportions, so both maps must be
            // set before calling.
            return "{ \"data\": {" +
                    "\"date\": \"" + measuringDate + "\", " +
                    "\"time\": \"" + measuringTime + "\", " +

                    "\"fe\": -1, " +
                    "\"fe_proportion\": \"<\", " +

                    "\"no2\": " + replaceOptionalNullValue(barResultValues.get("nitrite")) + ", " +
                    "\"no2_proportion\": \"" + replaceOptionalNullProportion(barResultProportions.get("nitrite")) + "\"," +

                    "\"no3\": " + replaceOptionalNullValue(barResultValues.get("nitrate")) + ", " +
                    "\"no3_proportion\": \"" + replaceOptionalNullProportion(barResultProportions.get("nitrate")) + "\", " +

                    "\"po4\": -1, " +
                    "\"po4_proportion\": \"<\", " +
                    "\"k\": -1, " +
                    "\"k_proportion\": \"<\", " +
                    "\"mg\": -1, " +
                    "\"mg_proportion\": \"<\"," +

                    "\"pH\": " + replaceOptionalNullValue(barResultValues.get("ph")) + ", " +
                    "\"pH_proportion\": \"" + replaceOptionalNullProportion(barResultProportions.get("ph")) + "\"," +

                    "\"KH\": " + replaceOptionalNullValue(barResultValues.get("alkalinity")) + ", " +
                    "\"KH_proportion\": \"" + replaceOptionalNullProportion(barResultProportions.get("alkalinity")) + "\"," +

                    "\"GH\": " + replaceOptionalNullValue(barResultValues.get("hardness")) + ", " +
                    "\"GH_proportion\": \"" + replaceOptionalNullProportion(barResultProportions.get("hardness")) + "\"," +

                    "\"Cl\": " + replaceOptionalNullValue(barResultValues.get("chlorine")) + ", " +
                    "\"Cl_proportion\": \"" + replaceOptionalNullProportion(barResultProportions.get("chlorine")) + "\"," +

                    "\"CO2\": " + replaceOptionalNullValue(barResultValues.get("co2")) + ", " +
                    "\"CO2_proportion\": \"" + replaceOptionalNullProportion(barResultProportions.get("co2")) + "\", " +
                        "\"NaCl\": -1, " +
                    "\"NaCl_proportion\": \"<\", " +

                    "\"other_resources\":\"" + getJsonForOtherResources() + "\", " +

                    "\"api_client_version\":\"" + this.appVersion + "\"" +
                    "}}";
        }

        // Serializes measuredColors with Jackson, for example [[50.0,10.0,-5.0]]; a serialization
        // failure is rethrown unchecked.
        public synchronized String getJsonForOtherResources()  {
            ObjectMapper mapper = new ObjectMapper();
            String result;

            try {
                result = mapper.writeValueAsString(this.measuredColors);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }

            return result;
        }
    }

    /**
     * Returns a new list, so sorting it leaves the stored order untouched; the order follows
     * AquariumComparator.
     */
    public synchronized List<History.Aquarium> getAquariums(String accountUsername) {
        List<History.Aquarium> relevantAquariums = new ArrayList<>();

        for (Aquarium aquarium : this.aquariums) {
            if (aquarium.accountUsername.equals(accountUsername)) {
                relevantAquariums.add(aquarium);
            }
        }

        Collections.sort(relevantAquariums, new AquariumComparator());

        return relevantAquariums;
    }

    /**
     * The first query for an id scans deletedAquariums and caches the answer. Later queries use
     * only the cache, so marks set by deleteAquarium or removeAquarium take precedence over the
     * list.
     */
    public synchronized boolean isAquariumDeleted(int aquariumId)
    {
        Boolean isDeleted = deletionLookup.get(aquariumId);

        if (isDeleted == null)
        {
            isDeleted = deletedAquariums.contains(aquariumId);
            deletionLookup.put(aquariumId, isDeleted);
        }

        return isDeleted;
    }
    /**
     * Returns a new list in stored order, so callers can sort or trim it; the Measurement objects
     * themselves are shared.
     */
    public synchronized List<History.Measurement> getMeasurements(int aquariumId) {
        List<History.Measurement> relevantMeasurements = new ArrayList<>();

        for (Measurement measurement : this.measurements) {
            if (measurement.aquariumId == aquariumId) {
                relevantMeasurements.add(measurement);
            }
        }

        return relevantMeasurements;
    }
    /**
     * Only picks an id. The aquarium is not stored until addAquarium is called, so two calls in a
     * row return the same id.
     */
    public synchronized History.Aquarium createNewAquarium(String accountUsername) {
        int aquariumId = findNextFreeIdForAquarium(accountUsername);

        return new Aquarium(accountUsername, aquariumId);
    }
    public synchronized void addAquarium(History.Aquarium aquarium) {
        if (this.aquariums instanceof ArrayList) {
            System.out.println("true");
        }

        // No id check and no save: the id comes from createNewAquarium and the caller persists
        // with saveHistory.
        this.aquariums.add(aquarium);
    }
    /**
     * Searches aquariums of every account; the owner plays no part in the match.
     */
    public synchronized History.Aquarium getAquariumById(int aquariumId) {
        for (History.Aquarium aquarium : this.aquariums) {
            if (aquarium.id == aquariumId) {
                return aquarium;
            }
        }

        return null;
    }
    /**
     * Limited to the given account's aquariums; returns the first exact, case-sensitive name match
     * in AquariumComparator order, or null.
     */
    public synchronized History.Aquarium getAquariumByName(String username, String name) {
        List<Aquarium> aquariumList = this.getAquariums(username);
        for (History.Aquarium aquarium : aquariumList) {
            if (aquarium.name.equals(name)) {
                return aquarium;
            }
        }
        return null;
    }

    /**
     * Marks the id only in the lookup. The aquarium and its measurements stay, and
     * deletedAquariums is unchanged, so saveHistory does not write this mark.
     */
    public synchronized void deleteAquarium(int id)
    {
        deletionLookup.put(id, true);
    }

    /**
     * The id is recorded as deleted even when no stored aquarium has it. Measurements with that
     * aquarium id are dropped first, and the result is true only if an aquarium was removed.
     */
    public synchronized boolean removeAquarium(History.Aquarium aquariumParam) {
        deletedAquariums.add(aquariumParam.getId());
        deletionLookup.put(aquariumParam.getId(), true);

        Iterator<Measurement> measurementIt = this.measurements.iterator();
        while (measurementIt.hasNext()) {
            History.Measurement measurement = measurementIt.next();

            if (measurement.aquariumId == aquariumParam.id) {
                // Removing through the iterator avoids ConcurrentModificationException while the
                // list is being walked.
                measurementIt.remove();
            }
        }

        Iterator<History.Aquarium> aquariumIt = this.aquariums.iterator();
        while (aquariumIt.hasNext()) {
            History.Aquarium aquarium = aquariumIt.next();

            if (aquarium.id == aquariumParam.id) {
                aquariumIt.remove();
                return true;
            }
        }

        return false;
    }

    public boolean importMeasurementIfUnknown(Measurement measurement)
    {
        return importMeasurementIfUnknownHelper(measurement, false);
    }

    public boolean importMeasurementIfUnknownForced(Measurement measurement)
    {
        return importMeasurementIfUnknownHelper(measurement, true);
    }

    /**
     * unsafeSkip allows importing for an aquarium not known locally. A measurement with no colors
     * is refused, and so is one whose id already exists under the same aquarium; otherwise it is
     * stored with its id unchanged. Example: importing id 12 for aquarium -1 returns false when
     * aquarium -1 already holds id 12.
     */
    private boolean importMeasurementIfUnknownHelper(Measurement measurement, Boolean unsafeSkip)
    {
        if (!unsafeSkip && getAquariumById(measurement.aquariumId) == null)
        {
            return false;
        }

        if (measurement.measuredColors.size() == 0)
        {
            return false;
        }

        try {
            List<Measurement> importingAquariumMeasurements = getMeasurements(measurement.aquariumId);
            boolean found = false;

            for (Measurement storedMeasurement : importingAquariumMeasurements) {
                if (storedMeasurement.getId() == measurement.getId()) {
                    found = true;
                }
            }

            if (!found) {
                this.measurements.add(measurement);
                return true;
            }
        }
        catch (Exception ex) {
            // Failures are logged and then rethrown unchanged.
            ex.printStackTrace();
            throw ex;
        }

        return false;
    }

    /**
     * Silently ignores measurements for unknown aquariums or with no colors; otherwise replaces
     * any incoming id with a new negative one.
     */
    public void addMeasurement(Measurement measurementParam) {
        History.Aquarium aquarium = getAquariumById(measurementParam.aquariumId);

        if (aquarium == null) {
            return;
        }

        if (measurementParam.measuredColors.size() == 0)
        {
            return;
        }

        measurementParam.setId(findNextFreeIdForMeasurement());
        this.measurements.add(measurementParam);
    }

    /**
     * Stores the measurement as given, with no aquarium, color or id checks.
     */
    public void addMeasurementUnsafe(Measurement measurementParam) {
        this.measurements.add(measurementParam);
    }

    public synchronized List<History.Measurement> getFiveMostRecentMeasurementsForAquariumSortedByDateAscending(History.Aquarium aquarium) {
        List<History.Measurement> measurements = this.getMeasurements(aquarium.id);

        Collections.sort(measurements,
                // lambda function compare
                (History.Measurement lhs, History.Measurement rhs) ->
                {
                    // Returning the sign instead of casting the long difference keeps large
                    // timestamp gaps from overflowing int.
                    long result = lhs.timestamp - rhs.timestamp;
                    if (result == 0) {
                        return 0;
                    } else if (result < 0) {
                        return -1;
                    } else {
                        return 1;
                    }
                });

        // The list is ascending, so dropping from the front keeps the newest five. With seven
        // measurements the two oldest go and the rest stay oldest first.
        while (measurements.size() > 5) {
            measurements.remove(0);
        }

        return measurements;
    }

    synchronized public void saveHistory() {
        // Restores the stored order, which findNextFreeIdForAquarium rearranges on the shared
        // list.
        Collections.sort(this.aquariums, new AquariumComparator());
        this.saveHistoryData();
    }

    private synchronized int findNextFreeIdForAquarium(String accountUsername) {
        // Sorts the stored list itself by id, highest first.
        Collections.sort(aquariums, Collections.reverseOrder(new Comparator<Aquarium>() {
            @Override
            public int compare(History.Aquarium lhs, History.Aquarium rhs) {
                return lhs.getId() - rhs.getId();
            }
        }));

        // Walks down from -1, stepping past each taken id. Because ids arrive in descending order,
        // a run of consecutive negative ids is passed in one sweep. Example: ids 5, -1, -2, -4
        // give -3.
        int nextId = -1;

        for (History.Aquarium aquarium : aquariums) {
            if (aquarium.getId() == nextId) {
                nextId = aquarium.getId() - 1;
            }
        }

        return nextId;
    }
    private synchronized int findNextFreeIdForMeasurement() {
        // Takes the smallest id, subtracts one and caps the result at -1. Examples: ids 4 and -3
        // give -4; ids 4 and 7 give 3, capped to -1; no measurements give -1.
        int nextId = Integer.MAX_VALUE;

        for (History.Measurement measurement : this.measurements) {
            if (measurement.getId() < nextId) {
                nextId = measurement.getId();
            }
        }
        nextId--;

        if (nextId > -1) {
            return -1;
        } else {
            return nextId;
        }

    }

    private synchronized void loadHistoryData() {
        FileInputStream aquariumInputStream;
        FileInputStream measurementInputStream;
        FileInputStream deletedInputStream;

        // If any of the three files is absent, loading stops and the constructor's empty lists
        // remain. saveHistoryData writes all three files together.
        try {
            aquariumInputStream = this.context.openFileInput(FILE_AQUARIUMS);
            measurementInputStream = this.context.openFileInput(FILE_MEASUREMENTS);
            deletedInputStream = this.context.openFileInput(FILE_DELETED_AQUARIUMS);
        }
        catch (FileNotFoundException ex) {
            Log.i(TAG, "No aquariums or measurements loaded: FileNotFound");
            return;
        }

        String aquariumText;
        String measurementText;
        String deletedText;

        try {
            aquariumText = Util.inputStreamToString(aquariumInputStream, "UTF-8");
            measurementText = Util.inputStreamToString(measurementInputStream, "UTF-8");
            deletedText = Util.inputStreamToString(deletedInputStream, "UTF-8");

            aquariumInputStream.close();
            measurementInputStream.close();
            deletedInputStream.close();
        }
        catch (IOException ex) {
            // A read failure, unlike a missing file, is fatal.
            throw new RuntimeException(ex);
        }

        // Each array is copied into an ArrayList because Arrays.asList returns a fixed-size list,
        // and these lists are added to and removed from later.
        try {
            ObjectMapper mapper = new ObjectMapper();
            Aquarium[] aquariumList = mapper.readValue(aquariumText, Aquarium[].class);
            this.aquariums = new ArrayList<>(Arrays.asList(aquariumList));

            Measurement[] measurementList = mapper.readValue(measurementText, Measurement[].class);
            this.measurements = new ArrayList<>(Arrays.asList(measurementList));

            Integer[] deletedIntegerList = mapper.readValue(deletedText, Integer[].class);
            this.deletedAquariums = new ArrayList<>(Arrays.asList(deletedIntegerList));
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    /**
     * Writes all three files under .tmp names first. It then replaces each target by deleting it
     * and renaming the temp file, in the order aquariums, measurements, deleted ids.
     */
    synchronized private void saveHistoryData() {
        ObjectMapper mapper = new ObjectMapper();

        try {
            FileOutputStream aquariumOutputStream = this.context.openFileOutput(FILE_AQUARIUMS + ".tmp", Context.MODE_PRIVATE);
            FileOutputStream measurementOutputStream = this.context.openFileOutput(FILE_MEASUREMENTS + ".tmp", Context.MODE_PRIVATE);
            FileOutputStream deletedOutputStream = this.context.openFileOutput(FILE_DELETED_AQUARIUMS + ".tmp", Context.MODE_PRIVATE);

            try {
                mapper.writeValue(aquariumOutputStream, this.aquariums.toArray());
                mapper.writeValue(deletedOutputStream, this.deletedAquariums.toArray());
                mapper.writeValue(measurementOutputStream, this.measurements.toArray());
                aquariumOutputStream.close();
                measurementOutputStream.close();
                deletedOutputStream.close();

                File aquariumTempFile = this.context.getFileStreamPath(FILE_AQUARIUMS + ".tmp");
                File measurementTempFile = this.context.getFileStreamPath(FILE_MEASUREMENTS + ".tmp");
                File deletedTempFile = this.context.getFileStreamPath(FILE_DELETED_AQUARIUMS + ".tmp");

                File aquariumFile = this.context.getFileStreamPath(FILE_AQUARIUMS);
                File measurementFile = this.context.getFileStreamPath(FILE_MEASUREMENTS);
                File deletedFile = this.context.getFileStreamPath(FILE_DELETED_AQUARIUMS);

                if (aquariumFile.exists()) {
                    aquariumFile.delete();
                }

                // A failed rename ends the save; the remaining files are not replaced and their
                // .tmp copies stay behind.
                boolean success = aquariumTempFile.renameTo(aquariumFile);
                if (!success) {
                    return;
                }

                if (measurementFile.exists()) {
                    measurementFile.delete();
                }
                success = measurementTempFile.renameTo(measurementFile);
                if (!success) {
                    return;
                }

                if (deletedFile.exists()) {
                    deletedFile.delete();
                }
                success = deletedTempFile.renameTo(deletedFile);
                if (!success) {
                    return;
                }
            }
            catch (IOException ex) {
                // Write errors are only logged, so callers of saveHistory see no failure.
                ex.printStackTrace();
            }
        }
        catch (FileNotFoundException ex) {
            // Failing to open a .tmp file for writing is fatal.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets the sync date on each aquarium of that account, then persists everything.
     */
    public synchronized void updateAllSyncDates(String accountUsername, Date date) {
        for (Aquarium aquarium : this.aquariums)
        {
            if (aquarium.accountUsername.equals(accountUsername))
            {
                aquarium.setSyncDate(date);
            }
        }

        saveHistory();
    }

    /**
     * Always copies the name, even when null, and copies the picture only when the request carries
     * one. The Base64 text is taken first, then setPicture re-encodes from the request's decoded
     * Bitmap. Saves on success; any exception is logged and reported as false.
     */
    public synchronized boolean updateAquariumTo(int aquariumId, Aquarium request)
    {
        Aquarium aquarium = getAquariumById(aquariumId);

        if (aquarium == null)
        {
            return false;
        }

        try
        {
            aquarium.setName(request.getName());
            String requestPictureBase64 = request.getPictureBase64();

            if (requestPictureBase64 != null && requestPictureBase64.length() > 0)
            {
                aquarium.setPictureBase64(requestPictureBase64);
            }

            Bitmap requestPicture = request.getPicture();

            if (requestPicture != null)
            {
                aquarium.setPicture(requestPicture);
            }

            saveHistory();

            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }
}
