package com.company.product.api.services.recovery.dto.o365team;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

/**
 * A Microsoft Teams team, channel or folder.
 */
public class TeamDto extends RecoverableItemDto {
}
