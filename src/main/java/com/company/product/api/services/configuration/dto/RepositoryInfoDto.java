package com.company.product.api.services.configuration.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One repository as the product configuration reports it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RepositoryInfoDto {

    private ApiConstants.REPOSITORY_DATA_STORAGE_TYPE dataStorageType;
    private boolean generic;
    private boolean saas;
    private boolean supportFederatedRepo;
}
