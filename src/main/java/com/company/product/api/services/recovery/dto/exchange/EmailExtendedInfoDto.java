package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Content of a mail message: body, attachments and recipients.
 */
@Getter
@AllArgsConstructor
public class EmailExtendedInfoDto extends OlrExtendedInfoDto {

    private final String name;
    private final EmailAttachmentDto[] attachments;
    private final TYPE type;
    private final String body;
    private final String bodyAlternative;
    private final String cc;
    private final String bcc;
    private final RecipientInfoDto[] recipients;

    public enum TYPE {
        PLAIN,
        RTF,
        HTML,
        OTHER
    }
}
