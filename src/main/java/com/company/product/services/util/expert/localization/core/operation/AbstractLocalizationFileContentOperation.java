package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of the operations that read translation files. A UI translation file is JavaScript of the
 * form {@code Ext.apply(Lang, { key: "text", group: { key: "text" } });}; nested keys are read
 * as dotted keys ("group.key").
 */
public abstract class AbstractLocalizationFileContentOperation extends AbstractLocalizationOperation {

    /**
     * The translations of one JavaScript file, by dotted key.
     */
    public static class JavascriptFileContent {
        private final Map<String, String> values;

        public JavascriptFileContent(Map<String, String> values) {
            this.values = values;
        }

        public Set<String> getKeys() {
            return values.keySet();
        }

        public Map<String, String> getValues() {
            return values;
        }
    }

    /**
     * @throws IllegalArgumentException when the text is not a translation file
     */
    public static JavascriptFileContent parseJavascriptLocalization(String text) throws Exception {
        int start = text.indexOf(ExpertLocalizationConstants.JAVASCRIPT_START);
        if (start < 0) {
            throw new IllegalArgumentException("No " + ExpertLocalizationConstants.JAVASCRIPT_START + " in the localization file");
        }
        int open = text.indexOf('{', start);
        int end = text.lastIndexOf(ExpertLocalizationConstants.JAVASCRIPT_END);
        if (end < 0) {
            end = text.lastIndexOf(ExpertLocalizationConstants.JAVASCRIPT_END2);
        } else {
            end++;
        }
        int close = end < 0 ? -1 : text.lastIndexOf('}', end);
        if (open < 0 || close < open) {
            throw new IllegalArgumentException("The localization object is not closed");
        }
        JsonReader reader = new JsonReader(new StringReader(text.substring(open, close + 1)));
        reader.setStrictness(Strictness.LENIENT);
        JsonElement root = JsonParser.parseReader(reader);
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("The localization data is not an object");
        }
        Map<String, String> values = new LinkedHashMap<>();
        flatten("", root.getAsJsonObject(), values);
        return new JavascriptFileContent(values);
    }

    private static void flatten(String prefix, JsonObject object, Map<String, String> values) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                flatten(key, value.getAsJsonObject(), values);
            } else {
                values.put(key, value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
    }
}
