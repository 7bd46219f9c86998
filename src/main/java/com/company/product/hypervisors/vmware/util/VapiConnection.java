package com.company.product.hypervisors.vmware.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.cis.tagging.Category;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagAssociation;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.vapi.std.DynamicID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A session on the vSphere Automation (vAPI) REST interface of a vCenter, through which its tags
 * and tag categories are read and written. The session opens with the user's credentials and is
 * closed on {@link #close()}. HTTPS goes through HttpsURLConnection, so it follows the product's
 * trust settings for the hosts it talks to.
 */
public class VapiConnection implements AutoCloseable {

    private static final String SESSION_HEADER = "vmware-api-session-id";
    private static final int TIMEOUT_MS = 60 * 1000;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String baseUrl;
    private final String sessionId;

    /**
     * Logs in to the vCenter; a failure to log in throws {@link UncheckedIOException}.
     */
    public VapiConnection(String host, String username, String password) {
        this.baseUrl = "https://" + host + "/api";
        String credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.sessionId = call("POST", "/session", null, "Basic " + credentials).asText();
    }

    /**
     * The client of one vAPI service: {@link Tag}, {@link TagAssociation} or {@link Category}.
     */
    public <T> T createStub(Class<T> service) {
        Object stub;
        if (service == Tag.class) {
            stub = new TagStub();
        } else if (service == TagAssociation.class) {
            stub = new TagAssociationStub();
        } else if (service == Category.class) {
            stub = new CategoryStub();
        } else {
            throw new IllegalArgumentException("No vAPI client for " + service.getName());
        }
        return service.cast(stub);
    }

    /**
     * Ends the session on the vCenter; a failure to end it is left to the session's expiry.
     */
    @Override
    public void close() {
        try {
            call("DELETE", "/session", null, null);
        } catch (UncheckedIOException e) {
            // the vCenter drops idle sessions itself
        }
    }

    private JsonNode call(String method, String path, JsonNode body, String authorization) {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(baseUrl + path).toURL().openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            } else {
                connection.setRequestProperty(SESSION_HEADER, sessionId);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    MAPPER.writeValue(out, body);
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                String error;
                try (InputStream in = connection.getErrorStream()) {
                    error = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                throw new IOException("vAPI " + method + " " + path + " failed with HTTP " + status + ": " + error);
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] bytes = in.readAllBytes();
                return bytes.length == 0 ? MAPPER.nullNode() : MAPPER.readTree(bytes);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> strings(JsonNode array) {
        List<String> values = new ArrayList<>(array.size());
        array.forEach(value -> values.add(value.asText()));
        return values;
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static ObjectNode objectId(DynamicID objectId) {
        return MAPPER.createObjectNode().put("type", objectId.getType()).put("id", objectId.getId());
    }

    private class TagStub implements Tag {
        @Override
        public List<String> list() {
            return strings(call("GET", "/cis/tagging/tag", null, null));
        }

        @Override
        public TagModel get(String tagId) {
            JsonNode node = call("GET", "/cis/tagging/tag/" + encode(tagId), null, null);
            TagModel tag = new TagModel();
            tag.setId(text(node, "id"));
            tag.setCategoryId(text(node, "category_id"));
            tag.setName(text(node, "name"));
            tag.setDescription(text(node, "description"));
            return tag;
        }

        @Override
        public String create(TagTypes.CreateSpec createSpec) {
            ObjectNode body = MAPPER.createObjectNode()
                    .put("name", createSpec.getName())
                    .put("description", createSpec.getDescription() == null ? "" : createSpec.getDescription())
                    .put("category_id", createSpec.getCategoryId());
            return call("POST", "/cis/tagging/tag", body, null).asText();
        }
    }

    private class TagAssociationStub implements TagAssociation {
        @Override
        public List<String> listAttachedTags(DynamicID objectId) {
            return strings(call("POST", "/cis/tagging/tag-association?action=list-attached-tags", objectId(objectId), null));
        }

        @Override
        public void attach(String tagId, DynamicID objectId) {
            ObjectNode body = MAPPER.createObjectNode();
            body.set("object_id", objectId(objectId));
            call("POST", "/cis/tagging/tag-association/" + encode(tagId) + "?action=attach", body, null);
        }
    }

    private class CategoryStub implements Category {
        @Override
        public List<String> list() {
            return strings(call("GET", "/cis/tagging/category", null, null));
        }

        @Override
        public CategoryModel get(String categoryId) {
            JsonNode node = call("GET", "/cis/tagging/category/" + encode(categoryId), null, null);
            CategoryModel category = new CategoryModel();
            category.setId(text(node, "id"));
            category.setName(text(node, "name"));
            category.setDescription(text(node, "description"));
            String cardinality = text(node, "cardinality");
            category.setCardinality(cardinality == null ? null : CategoryModel.Cardinality.valueOf(cardinality));
            return category;
        }

        @Override
        public String create(CategoryTypes.CreateSpec createSpec) {
            ObjectNode body = MAPPER.createObjectNode()
                    .put("name", createSpec.getName())
                    .put("description", createSpec.getDescription() == null ? "" : createSpec.getDescription())
                    .put("cardinality", createSpec.getCardinality() == null ? null : createSpec.getCardinality().name());
            ArrayNode types = body.putArray("associable_types");
            if (createSpec.getAssociableTypes() != null) {
                createSpec.getAssociableTypes().forEach(types::add);
            }
            return call("POST", "/cis/tagging/category", body, null).asText();
        }
    }
}
