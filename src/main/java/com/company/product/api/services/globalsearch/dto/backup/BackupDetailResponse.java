package com.company.product.api.services.globalsearch.dto.backup;

public class BackupDetailResponse {
}
