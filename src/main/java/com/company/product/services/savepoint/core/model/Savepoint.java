package com.company.product.services.savepoint.core.model;

import com.company.product.services.tape.backup.core.model.TapeBackup;
import java.util.List;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Savepoint {

    public enum CHECK_STATE {
        CORRUPTED,
        DUPLICATED,
        MIGRATE_PENDING,
        NEUTRAL,
        NOT_FOUND,
        ORPHANED,
        VERIFIED
    }

    public enum PROTECTED_POLICY {
        KEEP_FOREVER,
        PROTECT_UNTIL,
        USE_JOB_RETENTION
    }

    public enum REMOVAL_STATE {
        NEUTRAL,
        REMOVED
    }

    public enum TYPE {
        FULL,
        INCREMENTAL,
        UNKNOWN
    }

    private Long consumed;

    private List<TapeBackup> tapeBackups;

    private String uuid;

    private Savepoint.CHECK_STATE checkState;

    private Boolean pendingRemoval;

    private String os;

    private String name;

    private List<Disk> virtualDisks;

    private List<Object> virtualNics;

    private Long actualRepositoryId;

    private Long backupObjectSavepointId;

    private Long id;

    private DateTime checked;

    private Long federatedRepositoryId;

    private Boolean federatedRepositorySavepoint;

    private Savepoint.REMOVAL_STATE removalState;

    private Boolean corrupted;

    private Boolean notFound;

    private DateTime created;

    private SavepointRansomwareScan.STATUS lastSavepointRansomwareScanStatus;

    private Savepoint.TYPE type;

    private Long fullSize;

    private Long fullSizeInKb;

    private DateTime immutableExpired;

    private DateTime expirationDate;

    private String metadata;

    private String description;

    private SavepointEncryptionOptions savepointEncryptionOptions;

    private List<Object> savepointRansomwareScans;

    private byte[] byteArrayMetadata;

    private Boolean accessible;

    private Savepoint.PROTECTED_POLICY protectedPolicy;

    private Boolean useJobRetention;

    private String previousUuid;

    private Boolean nonCrossTape;

    private Boolean tapePartChainMissing;

    private List<TapeBackup> linkedTapeBackups;

    private Boolean migrationState;

    private String statistics;

    private String internalSavepointIdentifier;

    private Boolean fullyTapeBackup;

    private String hwUuid;

    private String virtualizationType;

    private Long copyDate;

    private String scheduleName;

    private Integer coreCountPerSocket;

    private String tapeCartridgeNames;

    private Long jobExecutionStepId;

    private String originalId;

    private Integer coreCount;

    private Long memorySize;

    private Integer hwVersion;

    private Boolean vmGeneration;

    private String instanceType;

    private Long vpcId;

    private String vpcCidrBlock;

    private Long subnetId;

    private String subnetCidrBlock;

    private Long availabilityZoneId;

    private List<Long> securityGroupIds;
}
