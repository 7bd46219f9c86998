package com.company.product.api.services.recovery.dto.sharepoint;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Details of a SharePoint item.
 */
@Getter
@AllArgsConstructor
public class SharePointExtendedInfoDto extends OlrExtendedInfoDto {

    private final String id;
    private final String name;
    private final String path;
    private final Long size;
    private final Map<String, String> fields;
    private final String type;
    private final boolean attachments;
}
