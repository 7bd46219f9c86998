package com.company.product.api.services.transporter.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.aws.transporter.dto.AwsDeploymentInfoDto;
import com.company.product.api.hypervisors.hyperv.transporter.dto.HypervDeploymentInfoDto;
import com.company.product.api.hypervisors.oraclerman.transporter.dto.OracleRmanDeploymentInfoDto;
import com.company.product.api.hypervisors.physical.transporter.dto.PhysicalDeploymentInfoDto;
import com.company.product.api.hypervisors.proxmox.transporter.dto.ProxmoxDeploymentInfoDto;
import com.company.product.api.hypervisors.vme.transporter.dto.VmeDeploymentInfoDto;
import com.company.product.api.services.inventory.model.InventoryNode;

import java.sql.Time;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Transporter host, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterHostDto {

    private String vid;
    private Long id;
    private AwsDeploymentInfoDto awsDeploymentInfo;
    private HypervDeploymentInfoDto hypervDeploymentInfo;
    private PhysicalDeploymentInfoDto physicalDeploymentInfo;
    private OracleRmanDeploymentInfoDto oracleRmanDeploymentInfo;
    private ProxmoxDeploymentInfoDto proxmoxDeploymentInfo;
    private VmeDeploymentInfoDto vmeDeploymentInfo;
    private String version;
    private String alertTitle;
    private Long alertErrorCode;
    private boolean lockedShared;
    private boolean hasAssignedBackupRepositories;
    private Boolean hasAssignedDiscoveryItems;
    private Boolean hasAssignedNasDiscoveryItems;
    private Integer tenantCount;
    private List<String> assignedTenantVids;
    private Integer currentTotalLoad;
    private String host;
    private String preSharedKey;
    private String fingerprint;
    private String publicIp;
    private Integer publicPort;
    private TYPE type;
    private String name;
    private InventoryNode[] blockingItems;
    private String alertDescription;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private boolean lockedExclusive;
    private String masterTenantVid;
    private LOGGING_LEVEL loggingLevel;
    private DateTime disableDebugLoggingDate;
    private Time disableDebugLoggingDateStartTime;
    private Boolean isExpiredDebugLoggingDate;
    private String disableDebugLoggingDateTimezone;
    private Boolean local;
    private Integer port;
    private Integer dataPortRangeStart;
    private Integer dataPortRangeEnd;
    private Integer loadFactor;
    private Integer additionalLoadFactor;
    private String description;
    private Boolean preventModification;
    private ApiConstants.STATE state;
    private STATUS status;
    private CHANGE_STATUS changeStatus;
    private Boolean outOfDate;
    private Boolean wasEdited;
    private boolean wasDiscoveredOnce;
    private Boolean wasDeployed;
    private Boolean wasAutoPoweredOff;
    private Integer progress;
    private Boolean proxyTransporter;
    private DIRECT_CONNECT_TYPE directConnectType;
    private DIRECT_CONNECT_STATUS directConnectStatus;
    private Boolean addedViaDirectConnect;
    private String transporterPoolName;
    private Long transporterPoolId;
    private Boolean allowVmwarevSphereCapability;
    private Boolean allowRepositoryManagementCapability;
    private String vmVid;
    private String credentialVid;
    private CERTIFICATE_STATUS certificate;
    private DateTime notBefore;
    private DateTime notAfter;
    private String os;
    private boolean vmwarevSphereSupport;
    private boolean msHypervSupport;
    private boolean nutanixSupport;
    private boolean awsEc2Support;
    private boolean repositoryManagementSupport;
    private boolean cifsShareSupport;
    private boolean nfsShareSupport;
    private boolean awsS3Support;
    private boolean hpeStoreOnceCatalystSupport;
    private boolean repositoryEncryptionSupport;
    private boolean windowsGuestsRecoverySupport;
    private boolean linuxGuestsRecoverySupport;
    private boolean aixGuestsRecoverySupport;
    private boolean flashVmBootSupport;
    private boolean saaSRepositorySupport;
    private boolean olrSupport;
    private boolean azureBlobSupport;
    private boolean directConnectSupport;
    private boolean freeBsd;
    private boolean executeCommandSupport;
    private String journalServiceVersion;
    private boolean journalServiceSupport;
    private boolean tapeManagementSupport;
    private boolean supportsBottleneckDetection;

    public enum CERTIFICATE_STATUS {
        TRUSTED,
        UNTRUSTED
    }

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING,
        DEPLOY_PENDING
    }

    public enum DIRECT_CONNECT_STATUS {
        ACCEPTED,
        FAILED,
        PENDING
    }

    public enum DIRECT_CONNECT_TYPE {
        ACTIVE
    }

    public enum LOGGING_LEVEL {
        AUTO
    }

    public enum STATUS {
        NONE,
        UPDATING,
        DEPLOYING,
        REMOVING
    }

    public enum TYPE {
        PHYSICAL,
        UNIVERSAL,
        GENERIC,
        VMWARE_IO_FILTER_DAEMON,
        VMAGENT,
        AWS,
        NUTANIX,
        PROXMOX
    }
}
