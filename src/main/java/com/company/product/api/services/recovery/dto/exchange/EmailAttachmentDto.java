package com.company.product.api.services.recovery.dto.exchange;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An attachment of a mail, calendar entry or other Exchange item.
 */
@Getter
@AllArgsConstructor
public class EmailAttachmentDto {

    private final String uuid;
    private final String name;
    private final Long size;
    private final boolean inline;
    private final String contentId;
    private final String contentType;
    private final String content;
}
