package com.company.product.services.rts.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;

/**
 * Request that is uploaded as a JSON file next to recovery scripts; the subclasses hold what the
 * scripts read from it.
 */
public abstract class ScriptRequest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The name of the JSON file on the host.
     */
    @Getter
    @JsonIgnore
    private final String fileName;

    protected ScriptRequest(String fileName) {
        this.fileName = fileName;
    }

    public String toJson() throws JsonProcessingException {
        return MAPPER.writeValueAsString(this);
    }
}
