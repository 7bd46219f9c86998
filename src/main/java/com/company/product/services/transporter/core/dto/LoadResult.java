package com.company.product.services.transporter.core.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A registered load request: its id and what it is for.
 */
@Getter
@AllArgsConstructor
public class LoadResult {
    private final Long requestId;
    private final RequestDescription requestDescription;
}
