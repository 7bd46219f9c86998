package com.company.product.services.rts.rts.core.recovery;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * The result.json a recovery script writes: its code (0 on success), message, warnings and data.
 *
 * @param <T> the type of the data entries
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScriptResponseData<T> {

    public static final int SUCCESS = 0;

    private int code;
    private String message;
    private List<String> warnings;
    private List<T> data;

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}
