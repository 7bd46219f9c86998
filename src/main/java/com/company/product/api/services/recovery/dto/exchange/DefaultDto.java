package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An Exchange item of a kind with no dedicated view (a note, a task, ...).
 */
@Getter
@AllArgsConstructor
public class DefaultDto extends RecoverableItemDto {

    private final String subject;
    private final boolean attachments;
    private final boolean outgoing;
    private final IMPORTANCE importance;
    private final Long timestamp;

    public enum IMPORTANCE {
        LOW,
        NORMAL,
        HIGH
    }
}
