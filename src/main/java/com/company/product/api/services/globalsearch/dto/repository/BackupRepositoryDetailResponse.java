package com.company.product.api.services.globalsearch.dto.repository;

public class BackupRepositoryDetailResponse {
}
