package com.zenlavia.libjsonparser;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

/**
 * Parses a server reply into its GsonStruct.
 */
public class JsonPaser<T> {
    private static final Gson GSON = new Gson();

    /**
     * Flexible parse: lenient JSON (unquoted names, single quotes, comments) and fields the class does
     * not name are ignored. An empty reply gives null; text that is not JSON throws.
     */
    public T getJsonStructFlex(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        JsonReader reader = new JsonReader(new StringReader(json));
        reader.setLenient(true);
        return GSON.fromJson(reader, clazz);
    }
}
