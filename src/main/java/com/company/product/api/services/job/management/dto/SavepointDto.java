package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Savepoint, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SavepointDto {

    private boolean lastUncorruptedRemaining;
    private boolean lastCorruptedRemaining;
    private boolean hasDependentSp;
    private Boolean hasExpired;
    private boolean hasImmutableExpired;
    private DateTime immutableExpired;
    private boolean accessible;
    private Boolean hasRootDisk;
    private Long id;
    private ApiConstants.ARCH cpuArchitecture;
    private boolean encrypted;
    private String os;
    private boolean scanning;
    private ApiConstants.RANSOMWARE_SCAN_STATUS ransomwareScanStatus;
    private boolean canProvidePassword;
    private ENCRYPTION_PASSWORD_STATE passwordState;
    private ENCRYPTION_STATE encryptionState;
    private boolean immutableSavepoint;
    private ApiConstants.REPOSITORY_DATA_STORAGE_TYPE repositoryDataStorageType;
    private boolean belongIncrementalWithFullRepo;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private boolean lockedExclusive;
    private boolean lockedShared;
    private boolean latest;
    private String uuid;
    private String name;
    private String added;
    private Long addedRelative;
    private String checkedDate;
    private ApiConstants.CHECK_STATE checkState;
    private ApiConstants.SAVEPOINT_TYPE type;
    private PROTECTED_POLICY protectedPolicy;
    private DateTime expired;
    private Boolean useJobRetention;
    private String description;
    private Long consumed;
    private String originalId;
    private String scheduleName;
    private String statistics;
    private boolean pendingRemoval;

    public enum ENCRYPTION_PASSWORD_STATE {
        AVAILABLE,
        NOT_AVAILABLE,
        NOT_APPLICABLE
    }

    public enum ENCRYPTION_STATE {
        ENCRYPTED,
        NOT_ENCRYPTED
    }

    public enum PROTECTED_POLICY {
        KEEP_FOREVER,
        PROTECT_UNTIL,
        USE_JOB_RETENTION
    }
}
