package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The registered load requests, in the order of the request descriptions.
 */
@Getter
@AllArgsConstructor
public class RegisterJobRunResponse {
    private final List<LoadResult> list;
}
