package com.company.product.api.services.recovery.call;

import com.company.product.api.constants.ApiConstants;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to download.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DownloadRequest {

    private String sessionUuid;
    private List<String> paths;
    private int clientTimeOffsetToUtc;
    private ApiConstants.RECOVERY_VIEW_TYPE viewType;
    private String fileName;
    private ENCODING encoding;
    private boolean pack;
    private List<Object> pathObjects;
    private Map<String,String> options;

    public enum ENCODING {
        DEFAULT,
        UTF_8
    }

    public enum OUTPUT_TYPE {
        FILE_RAW,
        FILE_ZIP
    }
}
