package com.company.product.api.services.recovery.dto.o365team;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A tab of a Microsoft Teams channel.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ChannelTabDto extends RecoverableItemDto {

    private String tabType;
    private String url;
}
