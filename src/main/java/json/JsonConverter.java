package json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Converts values to and from JSON text with gson; empty text reads as null.
 */
public class JsonConverter {
    private final Gson gson = new Gson();

    public Object fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }
}
