package com.company.product.direct.util;

import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.company.product.utils.serialization.SerializationUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Helpers of the Ext Direct layer shared by the router and its socket transport.
 */
public final class ExtDirectUtils {

    private ExtDirectUtils() {
    }

    /**
     * The product's Gson, which also reads each adaptor's base type as the concrete type its type
     * attribute names, when that type is allowed.
     */
    public static Gson createGson(List<RuntimeTypeAdaptor> adaptors) {
        GsonBuilder builder = SerializationUtils.createGsonSerializer();
        if (adaptors != null) {
            for (RuntimeTypeAdaptor adaptor : adaptors) {
                builder.registerTypeAdapter(adaptor.getBaseType(), (JsonDeserializer<Object>) (json, type, context) -> {
                    JsonElement typeName = json.isJsonObject() ? json.getAsJsonObject().get(adaptor.getTypeAttribute()) : null;
                    if (typeName == null || typeName.isJsonNull()) {
                        throw new JsonParseException("Missing " + adaptor.getTypeAttribute() + " of " + adaptor.getBaseType().getName());
                    }
                    Class<?> concrete = adaptor.getConcreteType(typeName.getAsString());
                    if (!adaptor.getAllowedTypes().contains(concrete)) {
                        throw new JsonParseException("Type not allowed: " + concrete.getName());
                    }
                    return context.deserialize(json, concrete);
                });
            }
        }
        return builder.create();
    }

    /**
     * The MD5 of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
