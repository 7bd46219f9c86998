package com.company.product.api.services.recovery.dto.sharepoint;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A SharePoint site, library, list or list item.
 */
@Getter
@AllArgsConstructor
public class SharePointItemDto extends RecoverableItemDto {

    private final Map<String, String> fields;
    private final boolean attachments;
}
