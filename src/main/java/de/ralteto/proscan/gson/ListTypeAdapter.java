/*
 * Gson deserializer for a list of lists of doubles sent as a JSON string. It strips the element's
 * outer quote characters, parses the rest as a string matrix, and converts each cell with
 * Double.valueOf, which throws on non-numeric cells.
 */
package de.ralteto.proscan.gson;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ListTypeAdapter implements JsonDeserializer<List<List<Double>>> {
    @Override
    public List<List<Double>> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Text that is empty or only whitespace yields an empty list.
        if (jsonElement.toString() == null || jsonElement.toString().trim().isEmpty()) {
            return new ArrayList<>();
        }
        // Removes the first and last character. Example: the string element "[[1.5,2]]" has the
        // text "[[1.5,2]]" with its quotes; this leaves [[1.5,2]], which becomes [[1.5, 2.0]].
        String innerJson = jsonElement.toString().trim().substring(1, jsonElement.toString().length() - 1);

        String[][] rows = new Gson().fromJson(innerJson,String[][].class);
        List<List<Double>> list = new ArrayList<>();
        for (String[] row: rows) {
            List<Double> values = new ArrayList<>();
            for (String item: row) {
                values.add(Double.valueOf(item));
            }
            list.add(values);
        }
        return list;
    }
}
