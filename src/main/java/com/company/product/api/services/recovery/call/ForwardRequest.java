package com.company.product.api.services.recovery.call;

import com.company.product.api.constants.ApiConstants;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to forward.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ForwardRequest {

    private String sessionUuid;
    private String to;
    private String subject;
    private List<String> names;
    private List<String> paths;
    private ApiConstants.RECOVERY_VIEW_TYPE viewType;
    private int clientTimeOffsetToUtc;
    private boolean pack;
    private DownloadRequest.ENCODING encoding;
    private String body;
    private String cc;
    private Map<String,String> options;
    private List<Object> pathObjects;
}
