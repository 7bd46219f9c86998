package com.company.product.api.services.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.call.CreateAgentRequest;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.FileSystemRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.AgentSessionStateDto;
import com.company.product.api.services.recovery.dto.CreateAgentResultDto;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.SessionInfoDto;

import java.util.List;

/**
 * Remote API of recovery sessions run through agents and virtual mounts.
 */
public interface RtsItemRecoveryManagement {

    List<SessionInfoDto> listSessions() throws RtsItemRecoveryException;

    CreateAgentResultDto createAgentSession(CreateAgentRequest request) throws RtsItemRecoveryException;

    FlrCreateResultDto createHostVirtualMountSession(String vid) throws RtsItemRecoveryException;

    void prolongVirtualMountSession(String sessionUuid) throws RtsItemRecoveryException;

    void closeAgentSession(String sessionUuid, boolean force, boolean isAsync) throws RtsItemRecoveryException;

    AgentSessionStateDto getAgentState(String sessionUuid) throws RtsItemRecoveryException;

    FlrCreateResultDto createVirtualMountSession(String sessionUuid, CreateRequestDto request) throws RtsItemRecoveryException;

    void closeVirtualMountSession(String sessionUuid, boolean force) throws RtsItemRecoveryException;

    AgentSessionStateDto getState(String sessionUuid) throws RtsItemRecoveryException;

    FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit, ApiConstants.RECOVERY_VIEW_TYPE viewType) throws RtsItemRecoveryException;

    FlrListDto<RecoverableItemDto> ordinaryList(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws RtsItemRecoveryException;

    FlrListDto<RecoverableItemDto> treeList(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws RtsItemRecoveryException;

    FlrListDto<RecoverableItemDto> listFileSystem(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit, ApiConstants.RECOVERY_VIEW_TYPE viewType) throws RtsItemRecoveryException;

    String search(SearchRequest request) throws RtsItemRecoveryException;

    FlrExtendedInfoDto detectSourceVm(Long savepointId) throws RtsItemRecoveryException;

    FlrExtendedInfoDto detectSourceVmData(String vid) throws RtsItemRecoveryException;

    String detectSourceVmIpAddress(String vid) throws RtsItemRecoveryException;

    void remove(String sessionUuid, String operationId) throws RtsItemRecoveryException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws RtsItemRecoveryException;

    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId, ApiConstants.RECOVERY_VIEW_TYPE viewType) throws RtsItemRecoveryException;

    String recover(FileRecoveryRequest request) throws RtsItemRecoveryException;

    List<String> convertOsPathToPartitionPath(String sessionUuid, FileSystemRequest fsRequest) throws RtsItemRecoveryException;

    boolean isNasTransporterOnboardRepository(Long spId) throws RtsItemRecoveryException;
}
