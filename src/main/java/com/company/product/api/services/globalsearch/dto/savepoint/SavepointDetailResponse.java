package com.company.product.api.services.globalsearch.dto.savepoint;

public class SavepointDetailResponse {
}
