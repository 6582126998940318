/*
 * Auto-saves and restores a single Measurement in lastMeasurement.dat inside the app's files
 * directory. Saving swallows every exception, while loading returns null on any exception.
 */
package de.ralteto.proscan;

import android.content.Context;

import java.io.File;

public class LastMeasurementStore {

    private File lastMeasurementFile;

    public LastMeasurementStore(Context context) {
        lastMeasurementFile = new File(context.getFilesDir(), "lastMeasurement.dat");
    }

    public boolean hasLastMeasurement() {
        return lastMeasurementFile.exists();
    }

    public void saveLastMeasurement(Measurement measurement) {
        try {
            Util.saveMeasurementToFile(measurement, lastMeasurementFile);
        } catch (Exception e) {
            // ignore auto save error
        }
    }

    public Measurement loadLastMeasurement() {
        try {
            Measurement measurement = Util.loadMeasurementFromFile(lastMeasurementFile);
            // Flags the restored object so it can be told apart from a freshly taken measurement.
            measurement.isSavedMeasurement = true;
            return measurement;
        } catch (ClassCastException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

}
