/*
 * Writes tagged messages to one shared java.util.logging logger and keeps one cached instance per
 * tag. getInstance looks the tag up in a static map and creates the instance on first use. warn
 * and error both go through log, which writes only when the static enabled flag is non-null and
 * true. Descriptions are logged at info or severe level, and an attached object follows at info
 * level, with JSON objects pretty-printed.
 */
package com.belrivia.internal.log;

import com.belrivia.internal.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class TagLogger {

    private static final Logger LOGGER = Logger.getLogger("VerveSDK");
    /**
     * A null value counts as disabled, and log checks for null before unboxing.
     */
    private static Boolean enabled = null;
    /**
     * Keyed by tag, so repeated calls with the same tag return the same instance.
     */
    private static Map<String, TagLogger> instances = new HashMap<>();
    private String tag;

    private TagLogger(final String tag) {
        this.tag = tag;
    }

    public static TagLogger getInstance(String tag) {
        TagLogger instance = instances.get(tag);
        if (instance == null) {
            instance = new TagLogger(tag);
            instances.put(tag, instance);
        }

        return instance;
    }

    public final void warn(Exception e) {
        log("warn", e.getMessage(), e);
    }

    public final void error(String description) {
        log("error", description, null);
    }

    /**
     * Any level other than "info" is logged as severe, so "warn" and "error" both end up at
     * severe. A null description skips the message line, but data is still written.
     */
    public final void log(String level, String description, Object data) {
        if (enabled != null && enabled) {
            if (description != null) {
                if ("info".equals(level)) {
                    LOGGER.info(String.format("%s - %s", tag, description));
                } else {
                    LOGGER.severe(String.format("%s - %s", tag, description));
                }
            }
            if (data != null) {
                if (data instanceof JSONObject) {
                    LOGGER.info(JsonUtils.toPrettyString((JSONObject) data));
                } else {
                    LOGGER.info(data.toString());
                }
            }
        }
    }
}
