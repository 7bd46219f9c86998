package com.company.product.utils.serialization;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serializes the subtypes of a base type, writing a label of the subtype in a field of the JSON object and choosing the subtype by that
 * label on reading.
 *
 * @param <T> the base type
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {

	private final Class<?> baseType;
	private final String typeFieldName;
	private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
	private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<>();

	private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
		this.baseType = baseType;
		this.typeFieldName = typeFieldName;
	}

	/**
	 * A factory for the base type whose subtype label goes in the field of the given name.
	 */
	public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
		return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
	}

	/**
	 * Registers the subtype under the label, and returns this factory.
	 *
	 * @throws IllegalArgumentException when the subtype or the label is already registered
	 */
	public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> subtype, String label) {
		if (subtypeToLabel.containsKey(subtype) || labelToSubtype.containsKey(label)) {
			throw new IllegalArgumentException("Subtype or label already registered: " + subtype + ", " + label);
		}
		labelToSubtype.put(label, subtype);
		subtypeToLabel.put(subtype, label);
		return this;
	}

	@Override
	public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
		// A registered subtype serialized as itself carries its label too, so that it reads back as the base type.
		if (type.getRawType() != baseType && !subtypeToLabel.containsKey(type.getRawType())) {
			return null;
		}
		final Map<String, TypeAdapter<?>> labelToDelegate = new HashMap<>();
		final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new HashMap<>();
		for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
			TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
			labelToDelegate.put(entry.getKey(), delegate);
			subtypeToDelegate.put(entry.getValue(), delegate);
		}

		return new TypeAdapter<R>() {
			@Override
			public R read(JsonReader in) throws IOException {
				JsonElement element = Streams.parse(in);
				if (element.isJsonNull()) {
					return null;
				}
				JsonElement labelElement = element.getAsJsonObject().get(typeFieldName);
				if (labelElement == null) {
					throw new JsonParseException("No field " + typeFieldName + " to tell the subtype of " + baseType.getName());
				}
				String label = labelElement.getAsString();
				@SuppressWarnings("unchecked")
				TypeAdapter<R> delegate = (TypeAdapter<R>) labelToDelegate.get(label);
				if (delegate == null) {
					throw new JsonParseException("Unknown subtype " + label + " of " + baseType.getName());
				}
				return delegate.fromJsonTree(element);
			}

			@Override
			public void write(JsonWriter out, R value) throws IOException {
				if (value == null) {
					out.nullValue();
					return;
				}
				Class<?> subtype = value.getClass();
				String label = subtypeToLabel.get(subtype);
				@SuppressWarnings("unchecked")
				TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToDelegate.get(subtype);
				if (delegate == null) {
					throw new JsonParseException("Subtype " + subtype.getName() + " of " + baseType.getName() + " is not registered");
				}
				JsonObject source = delegate.toJsonTree(value).getAsJsonObject();
				JsonObject clone = new JsonObject();
				clone.add(typeFieldName, new JsonPrimitive(label));
				for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
					if (!typeFieldName.equals(entry.getKey())) {
						clone.add(entry.getKey(), entry.getValue());
					}
				}
				Streams.write(clone, out);
			}
		}.nullSafe();
	}
}
