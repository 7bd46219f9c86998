package com.company.product.services.rts.rts.core.recovery;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What running a recovery script gave: the log, the JSON result it wrote, and the response of the
 * command that ran it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ScriptResponse {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String log;
    private String result;
    private ExecuteCommandResponse response;

    /**
     * True when the command gave no response or failed.
     */
    public boolean isFailed() {
        return response == null || response.isFailed();
    }

    /**
     * The JSON result read as response data with entries of the given type. A result that is not
     * such JSON throws UncheckedIOException.
     */
    public <T> ScriptResponseData<T> getResult(Class<T> dataType) {
        JavaType type = MAPPER.getTypeFactory().constructParametricType(ScriptResponseData.class, dataType);
        try {
            return MAPPER.readValue(result, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
