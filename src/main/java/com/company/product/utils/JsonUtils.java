package com.company.product.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Helpers for JSON texts.
 */
public final class JsonUtils {

	private JsonUtils() {
	}

	/**
	 * Whether the JSON object of the configuration sets the action to disabled: {"action": false} or {"action": "disabled"}. A blank or
	 * unreadable configuration disables nothing.
	 */
	public static boolean isDisabled(String action, String configuration) {
		if (configuration == null || configuration.isBlank()) {
			return false;
		}
		try {
			JsonElement root = JsonParser.parseString(configuration);
			if (!root.isJsonObject()) {
				return false;
			}
			JsonObject object = root.getAsJsonObject();
			JsonElement value = object.get(action);
			if (value == null || !value.isJsonPrimitive()) {
				return false;
			}
			String text = value.getAsString();
			return "false".equalsIgnoreCase(text) || "disabled".equalsIgnoreCase(text);
		} catch (RuntimeException e) {
			return false;
		}
	}
}
