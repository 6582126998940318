package de.ralteto.proscan.gson;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a nested array whose items are numbers, or strings holding numbers, into a list of lists
 * of Double.
 */
public class ListTypeAdapter implements JsonDeserializer<List<List<Double>>> {
    @Override
    public List<List<Double>> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Blank element text yields an empty list rather than an exception.
        if (jsonElement.toString() == null || jsonElement.toString().trim().isEmpty()) {
            return new ArrayList<>();
        }
        // Drops the first and last characters of the element's JSON text. The rest is then parsed
        // as a two-level string array.
        String cnvrt = jsonElement.toString().trim().substring(1, jsonElement.toString().length() - 1);

        String[][] str = new Gson().fromJson(cnvrt,String[][].class);
        List<List<Double>> list = new ArrayList<>();
        for (String[] strArr: str) {
            List<Double> resList = new ArrayList<>();
            for (String strItr: strArr) {
                // A non-numeric or null item throws here and aborts the whole deserialization.
                resList.add(Double.valueOf(strItr));
            }
            list.add(resList);
        }
        return list;
    }
}
