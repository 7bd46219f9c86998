package com.company.product.api.services.credential;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.io.File;

/**
 * Remote API of credentials.
 */
public interface CredentialManagement {

    Long createOrUpdate(CredentialDto credentialDto, File privateKeyFile) throws CredentialManagementException;

    OperationCheckResponseDto canRemove(Long id) throws CredentialManagementException;

    OperationCheckResponseDto canEdit(Long id) throws CredentialManagementException;

    void remove(Long id) throws CredentialManagementException;

    ListResponse<CredentialDto> list(ListRequest request) throws CredentialManagementException;
}
