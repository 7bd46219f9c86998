package com.company.product.services.rts.rts.core.events.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The settings of a Sql item recovery, as carried by its events.
 */
@Data
@Accessors(chain = true)
public class SqlRecoveryRequestDto {
}
