package com.company.product.direct.dto;

import com.google.gson.JsonElement;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One Ext Direct call: the action (the API interface's simple name), the method, its arguments
 * (a JSON array, or an object for named arguments), and the transaction id the answer carries.
 * The UI also sends its session id (sid) and the name of the client (for example "CLI").
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExtDirectApiRequest {

    private String action;
    private String method;
    private JsonElement data;
    private String type;
    private Integer tid;
    private String sid;
    private String client;

    @Override
    public String toString() {
        return action + "." + method + " (tid " + tid + ")";
    }
}
