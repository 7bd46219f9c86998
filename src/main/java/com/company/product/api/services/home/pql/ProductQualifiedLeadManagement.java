package com.company.product.api.services.home.pql;

import com.company.product.api.services.home.pql.dto.ProductQualifiedLeadConfigDto;

import java.util.List;

/**
 * Remote API of the product qualified lead buttons and popups.
 */
public interface ProductQualifiedLeadManagement {

    ProductQualifiedLeadConfigDto getProductQualifiedLeadConfig() throws ProductQualifiedLeadManagementException;

    void setAutoOpenAlready(String buttonUuid) throws ProductQualifiedLeadManagementException;

    List<String> getButtonsAutoOpenAlready() throws ProductQualifiedLeadManagementException;
}
