/*
 * Orders measurements by ascending timestamp, comparing rather than subtracting, so no difference
 * can overflow.
 */
package de.ralteto.proscan.activities;

import de.ralteto.proscan.History;

import java.util.Comparator;

class MeasurementTimestampComparator implements Comparator<History.Measurement> {
    @Override
    public int compare(History.Measurement lhs, History.Measurement rhs) {
        if (lhs.getTimestamp() < rhs.getTimestamp()) return -1;
        if (lhs.getTimestamp() > rhs.getTimestamp()) return 1;
        return 0;
    }
}
