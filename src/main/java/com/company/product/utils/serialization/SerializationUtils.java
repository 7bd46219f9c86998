package com.company.product.utils.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * The JSON serialization of the product, on Gson: Joda date-times are written as ISO-8601 texts and read from such texts or from epoch
 * milliseconds.
 */
public final class SerializationUtils {

	private static final Gson SHARED_GSON = createGsonSerializer().setPrettyPrinting().create();

	private static final Gson SHARED_GSON_NON_PRETTY = createGsonSerializer().create();

	private SerializationUtils() {
	}

	/**
	 * A builder with the product's type adapters, for callers that add their own settings.
	 */
	public static GsonBuilder createGsonSerializer() {
		return new GsonBuilder()
				.disableHtmlEscaping()
				.registerTypeAdapter(DateTime.class, (JsonSerializer<DateTime>) (src, type, context) -> new JsonPrimitive(src.toString()))
				.registerTypeAdapter(DateTime.class, (JsonDeserializer<DateTime>) (json, type, context) -> {
					JsonPrimitive primitive = json.getAsJsonPrimitive();
					return primitive.isNumber() ? new DateTime(primitive.getAsLong()) : DateTime.parse(primitive.getAsString());
				})
				.registerTypeAdapter(LocalDate.class, (JsonSerializer<LocalDate>) (src, type, context) -> new JsonPrimitive(src.toString()))
				.registerTypeAdapter(LocalDate.class, (JsonDeserializer<LocalDate>) (json, type, context) -> LocalDate.parse(json.getAsString()))
				// a throwable travels as its class and message: its fields are closed to reflection
				.registerTypeHierarchyAdapter(Throwable.class, (JsonSerializer<Throwable>) (src, type, context) -> {
					JsonObject object = new JsonObject();
					object.addProperty("class", src.getClass().getName());
					object.addProperty("message", src.getMessage());
					return object;
				})
				.registerTypeHierarchyAdapter(Throwable.class, (JsonDeserializer<Throwable>) (json, type, context) -> {
					JsonElement message = json.isJsonObject() ? json.getAsJsonObject().get("message") : json;
					String text = message == null || message.isJsonNull() ? null : message.getAsString();
					Class<?> declared = TypeToken.get(type).getRawType();
					try {
						return (Throwable) declared.getConstructor(String.class).newInstance(text);
					} catch (ReflectiveOperationException | RuntimeException e) {
						return declared.isAssignableFrom(RuntimeException.class) ? new RuntimeException(text) : null;
					}
				});
	}

	/**
	 * The shared instance, which writes indented JSON.
	 */
	public static Gson getSharedGsonInstance() {
		return SHARED_GSON;
	}

	/**
	 * The shared instance, which writes JSON on one line.
	 */
	public static Gson getSharedGsonNonPrettyInstance() {
		return SHARED_GSON_NON_PRETTY;
	}

	/**
	 * An indenting writer of UTF-8 JSON to the stream. Closing the writer closes the stream.
	 */
	public static JsonWriter createJsonWriter(OutputStream outputStream) {
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
		writer.setIndent("  ");
		return writer;
	}

	/**
	 * A copy of a map whose string form lists one entry a line, as "key = value".
	 */
	public static class PrettyPrintingMap<K, V> extends HashMap<K, V> {

		public PrettyPrintingMap(Map<? extends K, ? extends V> map) {
			super(map);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			for (Map.Entry<K, V> entry : entrySet()) {
				if (builder.length() > 0) {
					builder.append("\r\n");
				}
				builder.append(entry.getKey()).append(" = ").append(entry.getValue());
			}
			return builder.toString();
		}
	}
}
