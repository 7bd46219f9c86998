package com.company.product.api.services.transporter.dto;

import com.company.product.api.hypervisors.aws.transporter.dto.AwsDeploymentInfoDto;
import com.company.product.api.hypervisors.hyperv.transporter.dto.HypervDeploymentInfoDto;
import com.company.product.api.hypervisors.oraclerman.transporter.dto.OracleRmanDeploymentInfoDto;
import com.company.product.api.hypervisors.physical.transporter.dto.PhysicalDeploymentInfoDto;
import com.company.product.api.hypervisors.proxmox.transporter.dto.ProxmoxDeploymentInfoDto;
import com.company.product.api.hypervisors.vme.transporter.dto.VmeDeploymentInfoDto;
import com.company.product.api.services.inventory.model.InventoryNode;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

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
    private String[] assignedTenantVids;
    private Integer currentTotalLoad;
    private String host;
    private String preSharedKey;
    private String fingerprint;
    private String publicIp;
    private Integer publicPort;
    private TYPE type;
    private String name;
    private InventoryNode[] blockingItems;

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
