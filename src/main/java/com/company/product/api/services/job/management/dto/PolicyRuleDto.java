package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Policy rule, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PolicyRuleDto {

    private Long id;
    private SEARCH_TYPE type;
    private SEARCH_CONDITION condition;
    private SEARCH_SIZE_TYPE sizeType;
    private Long size;
    private LOCATION_TYPE locationType;
    private String locationTargetVid;
    private POWER_STATE powerState;
    private String criteria;
    private Integer position;
    private SEARCH_CONDITION secondCondition;
    private String secondCriteria;

    public enum LOCATION_TYPE {
        VMWARE_HOST_AND_CLUSTER,
        VMWARE_VM_AND_TEMPLATES,
        HYPERV_HOSTS_AND_CLUSTERS,
        AWS_ACCOUNT,
        JOB_AND_GROUP,
        BACKUP_REPOSITORY,
        PROXMOX_HOSTS_AND_CLUSTERS
    }

    public enum POWER_STATE {
        ON,
        OFF,
        SUSPENDED,
        UNKNOWN
    }

    public enum SEARCH_CONDITION {
        CONTAIN,
        DOES_NOT_CONTAIN,
        EQUAL,
        DOES_NOT_EQUAL,
        START_WITH,
        END_WITH,
        IS_MORE_THAN,
        IS_LESS_THAN,
        IS,
        IS_NOT
    }

    public enum SEARCH_SIZE_TYPE {
        MB,
        GB,
        GIB,
        TB
    }

    public enum SEARCH_TYPE {
        BACKUP_OBJECT_NAME,
        BACKUP_OBJECT_LOCATION,
        VMWARE_VM_NAME,
        VMWARE_VM_TAG,
        VMWARE_VM_LOCATION,
        VMWARE_NAME_OF_VM_DATASTORE,
        VMWARE_NAME_OF_VM_NETWORK,
        VMWARE_SIZE_OF_VM,
        VMWARE_AMOUNT_OF_VM_RAM,
        VMWARE_NUMBER_OF_CPU,
        VMWARE_VM_POWER_STATE,
        VMWARE_IP_ADDRESS,
        VMWARE_REPLICA_NAME,
        VMWARE_REPLICA_LOCATION,
        VMWARE_NAME_OF_REPLICA_DATASTORE,
        VMWARE_NAME_OF_REPLICA_NETWORK,
        VMWARE_SIZE_OF_REPLICA,
        VMWARE_AMOUNT_OF_REPLICA_RAM,
        VMWARE_NUMBER_OF_REPLICA_CPU,
        HYPERV_VM_NAME,
        HYPERV_VM_LOCATION,
        HYPERV_VM_PATH,
        HYPERV_NAME_OF_NETWORK,
        HYPERV_SIZE_OF_VM,
        HYPERV_AMOUNT_OF_VM_RAM,
        HYPERV_NUMBER_OF_CPU,
        HYPERV_VM_POWER_STATE,
        HYPERV_IP_ADDRESS,
        HYPERV_REPLICA_NAME,
        HYPERV_REPLICA_LOCATION,
        HYPERV_REPLICA_PATH,
        HYPERV_NAME_OF_REPLICA_NETWORK,
        HYPERV_SIZE_OF_REPLICA,
        HYPERV_AMOUNT_OF_REPLICA_RAM,
        HYPERV_NUMBER_OF_REPLICA_CPU,
        AWS_EC2INSTANCE_NAME,
        AWS_EC2INSTANCE_TAG,
        AWS_EC2INSTANCE_LOCATION,
        AWS_EC2INSTANCE_NAME_OF_NETWORK,
        AWS_SIZE_OF_EC2INSTANCE,
        AWS_EC2INSTANCE_AMOUNT_OF_RAM,
        AWS_EC2INSTANCE_NUMBER_OF_CPU,
        AWS_EC2INSTANCE_POWER_STATE,
        AWS_EC2INSTANCE_IP_ADDRESS,
        AWS_REPLICA_NAME,
        AWS_REPLICA_LOCATION,
        AWS_SIZE_OF_REPLICA,
        PHYSICAL_SERVER_NAME,
        PHYSICAL_IP_ADDRESS,
        PHYSICAL_AMOUNT_OF_RAM,
        PHYSICAL_NUMBER_OF_CPU,
        PHYSICAL_SIZE,
        VMWARE_VM_TEMPLATE_NAME,
        VMWARE_VM_TEMPLATE_LOCATION,
        VMWARE_NAME_OF_VM_TEMPLATE_DATASTORE,
        VMWARE_NAME_OF_VM_TEMPLATE_NETWORK,
        VMWARE_SIZE_OF_VM_TEMPLATE,
        PROXMOX_VM_NAME,
        PROXMOX_VM_TEMPLATE_NAME,
        PROXMOX_VM_LOCATION,
        PROXMOX_VM_TEMPLATE_LOCATION,
        PROXMOX_NAME_OF_VM_STORAGE,
        PROXMOX_NAME_OF_VM_TEMPLATE_STORAGE,
        PROXMOX_NAME_OF_VM_NETWORK,
        PROXMOX_NAME_OF_VM_TEMPLATE_NETWORK,
        PROXMOX_SIZE_OF_VM,
        PROXMOX_SIZE_OF_VM_TEMPLATE,
        PROXMOX_AMOUNT_OF_VM_RAM,
        PROXMOX_NUMBER_OF_CPU,
        PROXMOX_VM_POWER_STATE,
        PROXMOX_IP_ADDRESS,
        PROXMOX_REPLICA_NAME,
        PROXMOX_REPLICA_LOCATION,
        PROXMOX_NAME_OF_REPLICA_STORAGE,
        PROXMOX_NAME_OF_REPLICA_NETWORK,
        PROXMOX_SIZE_OF_REPLICA,
        PROXMOX_AMOUNT_OF_REPLICA_RAM,
        PROXMOX_NUMBER_OF_REPLICA_CPU
    }
}
