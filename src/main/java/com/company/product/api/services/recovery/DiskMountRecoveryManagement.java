package com.company.product.api.services.recovery;

import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.SessionStateDto;

/**
 * Remote API of disk mount sessions.
 */
public interface DiskMountRecoveryManagement {

    OpenSessionResultDto createSession(CreateRequestDto request) throws RtsItemRecoveryException;

    void closeSession(String sessionUuid) throws RtsItemRecoveryException;

    void mountDisks(MountDisksRequestDto request);

    SessionStateDto getState(String sessionUuid) throws RtsItemRecoveryException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws RtsItemRecoveryException;

    PrepareDisksResponse getPrepareDiskResult(String sessionUuid, String operationId) throws RtsItemRecoveryException;
}
