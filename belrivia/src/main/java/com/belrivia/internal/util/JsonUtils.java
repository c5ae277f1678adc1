/*
 * JSON helpers that turn JSONException into a null result or a logged warning instead of letting
 * it propagate.
 */
package com.belrivia.internal.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

import com.belrivia.internal.log.TagLogger;

public final class JsonUtils {
    private static final TagLogger logger = TagLogger.getInstance("System");

    public static JSONObject parseJson(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Malformed input yields null, so callers must check the result.
            return null;
        }
    }

    public static JSONObject wrapValue(String value) {
        try {
            JSONObject result = new JSONObject();
            // Builds an object with one key; for example, "abc" gives {"value":"abc"}.
            result.put("value", value);
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Converts an exception to a JSON object.
     */
    public static JSONObject exceptionToJson(Exception e) {
        StringWriter writer = null;
        try {
            writer = new StringWriter();
            // The full stack trace is printed into the string buffer so it can be stored as one
            // text value.
            e.printStackTrace(new PrintWriter(writer));

            JSONObject exception = new JSONObject();
            putStringSafely("message", e.getMessage(), exception);
            putStringSafely("stacktrace", writer.toString(), exception);

            return exception;
        } finally {
            // Closing a StringWriter has no effect; closeQuietly also tolerates a null writer.
            IoUtils.closeQuietly(writer);
        }
    }

    public static void putStringSafely(String name, String value, JSONObject object) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            // On failure, only a warning is logged and the object is left without that key.
            logger.warn(e);
        }
    }

    public static void putBooleanSafely(String name, boolean value, JSONObject object) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            logger.warn(e);
        }
    }

    public static String toPrettyString(JSONObject jsonObject) {
        try {
            // Indents each nesting level by two spaces; returns null if conversion fails.
            return jsonObject.toString(2);
        } catch (JSONException e) {
            return null;
        }
    }
}
