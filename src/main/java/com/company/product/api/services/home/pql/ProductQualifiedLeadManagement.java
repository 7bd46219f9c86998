package com.company.product.api.services.home.pql;

import com.company.product.api.services.home.pql.dto.ProductQualifiedLeadConfigDto;

import java.util.List;

public interface ProductQualifiedLeadManagement {

    ProductQualifiedLeadConfigDto getProductQualifiedLeadConfig() throws ProductQualifiedLeadManagementException;

    void setAutoOpenAlready(String buttonUuid) throws ProductQualifiedLeadManagementException;

    List<String> getButtonsAutoOpenAlready() throws ProductQualifiedLeadManagementException;
}
