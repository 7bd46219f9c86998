package com.company.product.api.services.recovery.dto.o365team;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A message posted in a Microsoft Teams channel or chat.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ChatMessageDto extends RecoverableItemDto {

    private String author;
    private DateTime created;
}
