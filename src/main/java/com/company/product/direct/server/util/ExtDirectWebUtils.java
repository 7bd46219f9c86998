package com.company.product.direct.server.util;

import com.company.product.direct.dto.TemporaryUtilDto;
import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Reading a call's arguments from its JSON, and the HTTP details of answering it.
 */
public final class ExtDirectWebUtils {

    private ExtDirectWebUtils() {
    }

    /**
     * The caller's address as the connection shows it.
     */
    public static String getAddressFromRequest(WrappedHttpRequest request) {
        return request.getRemoteAddr();
    }

    /**
     * How the arguments are given: a JSON array (one element per argument), a JSON object (the one
     * argument), or a text of comma-separated values; no data means no arguments.
     */
    public static TemporaryUtilDto getTemporaryDto(JsonElement data) {
        TemporaryUtilDto dto = new TemporaryUtilDto();
        if (data == null || data.isJsonNull()) {
            return dto;
        }
        if (data.isJsonArray()) {
            return dto.setJsonArrayInput(true).setParameterCount(data.getAsJsonArray().size());
        }
        if (data.isJsonObject()) {
            return dto.setJsonObjectInput(true).setParameterCount(1);
        }
        String[] values = data.getAsString().split(",", -1);
        return dto.setArrayStr(values).setParameterCount(values.length);
    }

    /**
     * The argument at the read position, read as the given type; null past the last argument.
     */
    public static Object extractJsonInput(boolean jsonArrayInput, int parameterCount, int readPoint, JsonElement data, Class<?> type, Gson gson) {
        if (readPoint >= parameterCount) {
            return null;
        }
        if (jsonArrayInput) {
            JsonArray array = data.getAsJsonArray();
            return readPoint < array.size() ? gson.fromJson(array.get(readPoint), type) : null;
        }
        return readPoint == 0 ? gson.fromJson(data, type) : null;
    }

    /**
     * The text argument at the read position, as the given type (a text stays as it is).
     */
    public static Object extractStringInput(String[] arrayStr, int readPoint, Class<?> type, Gson gson) {
        if (readPoint >= arrayStr.length) {
            return null;
        }
        String value = arrayStr[readPoint];
        if (String.class.equals(type)) {
            return value;
        }
        return value.isEmpty() ? null : gson.fromJson(value, type);
    }

    /**
     * Sets the headers of a file download: binary content, the file name (also in UTF-8 for
     * non-ASCII names), no caching, and the length when known.
     */
    public static void prepareFileResponse(WrappedHttpResponse response, WrappedHttpRequest request, String fileName, Long contentLength) {
        String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        String ascii = fileName.replaceAll("[^\\x20-\\x7E]", "_").replace("\"", "'");
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded);
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");
        if (contentLength != null) {
            response.setContentLengthLong(contentLength);
        }
    }
}
