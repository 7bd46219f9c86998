package com.company.product.services.flr.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.flr.core.call.ItemExportRequest;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The settings of an export of recoverable items, as carried by its events.
 */
@Data
@Accessors(chain = true)
public class ExportRequestDto {
    private ItemExportRequest.LOCATION location;
    private String sessionUuid;
    private String boVid;
    private List<String> paths;
    private String path;
    private CredentialDto credentialDto;
    private String advancedOptions;
    private String resultingFilename;
    private int clientTimeOffsetToUtc;
    private List<Object> pathObjects;
}
