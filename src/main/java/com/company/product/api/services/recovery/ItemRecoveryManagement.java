package com.company.product.api.services.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.constants.ApiConstants.RECOVERY_LIST_FILTER;
import com.company.product.api.constants.ApiConstants.RECOVERY_LIST_MODE;
import com.company.product.api.services.recovery.call.CheckPathsRequest;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.FileExportRequest;
import com.company.product.api.services.recovery.call.FileSystemRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.SessionInfoDto;

import java.io.File;
import java.util.List;

/**
 * Remote API of file-level and object-level recovery sessions.
 */
public interface ItemRecoveryManagement {

    List<SessionInfoDto> listSessions() throws ItemRecoveryManagementException;

    FlrCreateResultDto createFlrSession(CreateRequestDto request) throws ItemRecoveryManagementException;

    FlrCreateResultDto createOlrSession(CreateRequestDto request) throws ItemRecoveryManagementException;

    FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId, ApiConstants.RECOVERY_VIEW_TYPE viewType) throws ItemRecoveryManagementException;

    FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, RECOVERY_LIST_FILTER listFilter, RECOVERY_LIST_MODE listMode, Integer start, Integer limit, ApiConstants.RECOVERY_VIEW_TYPE viewType) throws ItemRecoveryManagementException;

    String getExtendedInfo(String sessionUuid, String path) throws ItemRecoveryManagementException;

    OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    String search(SearchRequest request) throws ItemRecoveryManagementException;

    void remove(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    String forward(ForwardRequest request) throws ItemRecoveryManagementException;

    File download(DownloadRequest request) throws ItemRecoveryManagementException;

    String checkPaths(CheckPathsRequest request) throws ItemRecoveryManagementException;

    void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException;

    List<String> convertOsPathToPartitionPath(String sessionUuid, FileSystemRequest fsRequest) throws ItemRecoveryManagementException;

    void exportToCifsShare(FileExportRequest request) throws ItemRecoveryManagementException;

    void exportToNfsShare(FileExportRequest request) throws ItemRecoveryManagementException;
}
