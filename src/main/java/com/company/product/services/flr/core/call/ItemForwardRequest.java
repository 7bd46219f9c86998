package com.company.product.services.flr.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTimeZone;

/**
 * Request to send recoverable items of a session by email.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ItemForwardRequest extends AsyncSupportedRequest {
    private String sessionUuid;
    private String to;
    private String cc;
    private String subject;
    private String body;
    private List<String> names;
    private List<String> paths;
    private List<String> originPaths;
    private List<Object> pathObjects;
    private String resultingFilename;
    private DateTimeZone clientTimeZone;
    private boolean pack;
    private Map<String, String> options;
    private ItemDownloadRequest.ENCODING encoding;
}
