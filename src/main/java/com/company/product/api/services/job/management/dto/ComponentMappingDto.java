package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Component mapping, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ComponentMappingDto {

    private String sourceIdentifier;
    private String sourceVid;
    private MAPPING_TYPE type;
    private DISK_CONTROLLER_TYPE diskControllerType;
    private VLAN_MODE vlanMode;
    private Integer vlanId;
    private String targetVid;
    private String target;
    private String availabilityZoneVid;
    private String securityGroupVids;
    private String primaryIp;

    public enum VLAN_MODE {
        INHERIT,
        SET,
        CLEAR
    }

    public enum MAPPING_TYPE {
        SKIP,
        NORMAL
    }

    public enum DISK_CONTROLLER_TYPE {
        KEEP_SOURCE_CONFIGURATION,
        SCSI_LSI_LOGIC_SAS,
        SCSI_LSI_LOGIC_PARALLEL,
        SCSI_VMWARE_PARAVIRTUAL,
        SCSI_BUSLOGIC_PARALLEL,
        IDE,
        SATA,
        NVME
    }
}
