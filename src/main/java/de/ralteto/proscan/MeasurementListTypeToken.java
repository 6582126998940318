/*
 * Captures List<List<Double>> for Gson so ListTypeAdapter can be registered for exactly that type.
 */
package de.ralteto.proscan;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class MeasurementListTypeToken extends TypeToken<List<List<Double>>> {
}
