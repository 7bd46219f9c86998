package com.company.product.services.flr.core.events.dto;

import com.company.product.services.flr.core.call.ItemDownloadRequest;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The settings of a download of recoverable items, as carried by its events.
 */
@Data
@Accessors(chain = true)
public class DownloadRequestDto {
    private List<String> paths;
    private boolean pack;
    private Map<String, String> options;
    private List<Object> pathObjects;
    private ItemDownloadRequest.ENCODING encoding;
}
