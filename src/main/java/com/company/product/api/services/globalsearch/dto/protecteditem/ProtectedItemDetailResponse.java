package com.company.product.api.services.globalsearch.dto.protecteditem;

public class ProtectedItemDetailResponse {
}
