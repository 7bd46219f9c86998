package com.company.product.services.flr.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTimeZone;

/**
 * Request to download recoverable items of a session into a stream, packed into one archive or as
 * a single file.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ItemDownloadRequest extends AsyncSupportedRequest {
    private String uuid;
    private boolean pack;
    private OutputStream stream;
    private List<String> paths;
    private List<String> originPaths;
    private List<Object> pathObjects;
    private DateTimeZone clientTimeZone;
    private Map<String, String> options;
    private ENCODING encoding;
    private String hostname;

    public enum ENCODING {
        DEFAULT,
        UTF_8
    }
}
