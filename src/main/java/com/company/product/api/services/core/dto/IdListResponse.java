package com.company.product.api.services.core.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A list of item ids.
 */
@Getter
@AllArgsConstructor
public class IdListResponse {

    private final List<Long> ids;
}
