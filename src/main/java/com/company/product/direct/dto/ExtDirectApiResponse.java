package com.company.product.direct.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The answer to one Ext Direct call: type "rpc" with the method's result, or type "exception"
 * with the error's message (and, in debug, where it happened).
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExtDirectApiResponse {

    public static final String TYPE_RPC = "rpc";
    public static final String TYPE_EXCEPTION = "exception";

    private String type;
    private Integer tid;
    private String action;
    private String method;
    private Object result;
    private String message;
    private String where;

    public static ExtDirectApiResponse forRequest(ExtDirectApiRequest request) {
        return new ExtDirectApiResponse()
            .setTid(request.getTid())
            .setAction(request.getAction())
            .setMethod(request.getMethod());
    }
}
