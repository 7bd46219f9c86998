package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An Exchange mail message.
 */
@Getter
@AllArgsConstructor
public class EmailDto extends RecoverableItemDto {

    private final boolean read;
    private final boolean attachments;
    private final boolean outgoing;
    private final IMPORTANCE importance;
    private final Long timestamp;
    private final String to;
    private final String from;
    private final boolean flagged;

    public enum IMPORTANCE {
        LOW,
        NORMAL,
        HIGH
    }
}
