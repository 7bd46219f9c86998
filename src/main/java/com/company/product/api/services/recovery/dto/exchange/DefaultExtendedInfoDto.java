package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Content of an Exchange item of a kind with no dedicated view.
 */
@Getter
@AllArgsConstructor
public class DefaultExtendedInfoDto extends OlrExtendedInfoDto {

    private final EmailAttachmentDto[] attachments;
    private final TYPE type;
    private final String body;
    private final String bodyAlternative;
    private final String notes;

    public enum TYPE {
        PLAIN,
        RTF,
        HTML,
        OTHER
    }
}
