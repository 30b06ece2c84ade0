/*
 * Thin static wrappers around Gson that serialize objects and parse JSON text, building a fresh
 * Gson or parser on each call. Parse failures are printed and returned as null rather than thrown,
 * so callers must null-check every result.
 */
package com.melrato.keybutler.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class Json {
	private Json() {}

	public static String toString(Object src) {
        Gson gson = (new GsonBuilder()).create();
        return gson.toJson(src);
    }

    public static <T> T toObject(String json, Class<T> clazz) {
        T result;

        try {
            Gson gson = (new GsonBuilder()).create();
            result = gson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Takes a reflective Type, so generic targets such as maps or lists keep their element types,
     * which a plain Class argument cannot express.
     */
    public static <T> T toObject(String json, Type typeOfHashMap) {
        T result;

        try {
            Gson gson = (new GsonBuilder()).create();
            result = gson.fromJson(json, typeOfHashMap);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public static JsonObject toJsonObject(String json) {
        JsonObject obj;

        try {
            JsonParser p = new JsonParser();
            // The broad catch covers malformed text and also valid JSON whose root is not an
            // object, because getAsJsonObject throws for other roots.
            obj = p.parse(json).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }


    public static JsonArray toJsonArray(String json) {
        JsonArray obj;

        try {
        	JsonParser p = new JsonParser();
        	obj = p.parse(json).getAsJsonArray();
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }
    public static String toStringOnlyWithExpose(Object src) {
    	// Only fields marked with Gson's @Expose annotation are written; all other fields are left
    	// out.
    	Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    	return gson.toJson(src);
    }
}
