package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Backup object, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectDto {

    private Integer corrupted;
    private SOURCE_TYPE sourceType;
    private ApiConstants.HvType hvType;
    private DateTime updated;
    private boolean hasRootDisk;
    private String name;
    private String uuid;
    private Long id;
    private String os;
    private ApiConstants.ARCH cpuArchitecture;
    private String repositoryVid;
    private String transporterVid;
    private ApiConstants.RANSOMWARE_SCAN_STATUS ransomwareScanStatus;
    private DateTime lastSavePointCreatedDate;
    private boolean canProvidePassword;
    private Long consumed;
    private ENCRYPTION_STATE encryptionState;
    private List<Long> immutableCorruptedSavepointRepositoryIdList;
    private List<Long> immutableSavepointRepositoryIdList;
    private Boolean isAccessible;
    private Boolean isChild;
    private Boolean isExistJob;
    private Boolean isVmTemplate;
    private String jobName;
    private String jobUuid;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private boolean lockedExclusive;
    private boolean lockedShared;
    private Integer notFound;
    private ENCRYPTION_PASSWORD_STATE passwordState;
    private Integer progress;
    private STATUS status;

    public enum ENCRYPTION_PASSWORD_STATE {
        AVAILABLE,
        NOT_AVAILABLE,
        NOT_APPLICABLE
    }

    public enum ENCRYPTION_STATE {
        ENCRYPTED,
        NOT_ENCRYPTED
    }

    public enum SOURCE_TYPE {
        VM_BACKUP,
        SELF_BACKUP,
        OUTLOOK,
        ONE_DRIVE,
        SHARE_POINT,
        VCLOUD_VAPP,
        VCLOUD_VM,
        O365_GROUP,
        SHARE_POINT_GROUP,
        OUTLOOK_USER,
        OUTLOOK_OTHER,
        SHARE_POINT_PERSONAL,
        O365_TEAMS,
        FILE_LEVEL
    }

    public enum STATUS {
        NONE,
        MIGRATING
    }
}
