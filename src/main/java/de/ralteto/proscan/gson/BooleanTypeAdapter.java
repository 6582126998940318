/*
 * Gson deserializer that maps JSON booleans, numbers and strings to a Boolean.
 */
package de.ralteto.proscan.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/**
 * Reads a boolean that comes as true/false or as the number 1/0.
 */
public class BooleanTypeAdapter implements JsonDeserializer<Boolean> {
    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Objects and arrays make this throw, since they are not primitives.
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // Any nonzero integer part is true; getAsInt drops the fraction, so 0.5 gives 0 and
            // therefore false.
            return primitive.getAsInt() != 0;
        }
        // For strings, "true" in any letter case or "1" gives true; anything else, such as "yes"
        // or "0", gives false.
        return Boolean.parseBoolean(primitive.getAsString()) || "1".equals(primitive.getAsString());
    }
}
