package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Job object, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobObjectDto {

    private String sourceVid;
    private SourceObjectDto.NEXT_RUN_ACTION nextRunAction;
    private String targetStorageVid;
    private String targetVid;
    private String targetLuVid;
    private String savepointVid;
    private String parentContainerSourceVid;
    private Integer position;
    private String[] excludedItems;
    private String credentialVid;
    private String exchangeLogTruncationCredentialVid;
    private String sqlLogTruncationCredentialVid;
    private String fileIndexingCredentialVid;
    private Boolean fileIndexingEnabled;
    private String fileSystemStructureCredentialVid;
    private Boolean fileSystemStructureEnabled;
    private VM_AGENT_STATUS vmAgentStatus;
    private Boolean appAwareEnabled;
    private Boolean exchangeLogTruncationEnabled;
    private Boolean sqlLogTruncationEnabled;
    private Boolean reipEnabled;
    private String reipCredentialVid;
    private String targetInstanceType;
    private String targetVpcVid;
    private String targetKeyPairVid;
    private Boolean launchIntoEc2Classic;
    private Integer numberOfCpus;
    private Integer numberOfCores;
    private Long memorySize;
    private String targetVappVid;
    private RealtimeRecoveryPointDto selectedRealtimeRecoveryPoint;
    private String targetName;
    private String targetVmFolderVid;
    private Long encryptionPasswordId;
    private String driverAndToolCredentialVid;
    private Boolean driverAndToolEnabled;
    private String targetStoragePath;
    private String targetPoolVid;
    private String targetGroupVid;
    private ComponentMappingDto[] mappings;
    private Long id;

    public enum VM_AGENT_STATUS {
        NONE
    }
}
