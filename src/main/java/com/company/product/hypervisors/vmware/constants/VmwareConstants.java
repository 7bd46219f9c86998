package com.company.product.hypervisors.vmware.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.Map;

/**
 * VMware-specific type ids, folder types and version limits.
 */
public class VmwareConstants {

    public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.VMWARE;

    /**
     * Text found in the full product name that a vCenter reports about itself, and never in that
     * of a standalone ESXi host.
     */
    public static final String VC_FINGERPRINTS = "vcenter";

    /**
     * The newest virtual hardware version that each ESXi release runs, by release.
     */
    public static final Map<String, Long> MAX_HW_VERSION = Map.ofEntries(
            Map.entry("5.0.0", 8L),
            Map.entry("5.1.0", 9L),
            Map.entry("5.5.0", 10L),
            Map.entry("6.0.0", 11L),
            Map.entry("6.5.0", 13L),
            Map.entry("6.7.0", 14L),
            Map.entry("6.7.2", 15L),
            Map.entry("7.0.0", 17L),
            Map.entry("7.0.1", 18L),
            Map.entry("7.0.2", 19L),
            Map.entry("8.0.0", 20L),
            Map.entry("8.0.2", 21L),
            Map.entry("9.0.0", 22L));

    public enum TYPE implements HasTypeId {
        VMWARE_DISCOVERY_ITEM("VMWARE_DISCOVERY_ITEM"),
        VMWARE_VC("VMWARE_VC"),
        VMWARE_DATACENTER("VMWARE_DATACENTER"),
        VMWARE_CLUSTER("VMWARE_CLUSTER"),
        VMWARE_ESX("VMWARE_ESX"),
        VMWARE_RESOURCE_POOL("VMWARE_RESOURCE_POOL"),
        VMWARE_FOLDER("VMWARE_FOLDER"),
        VM("VM"),
        VMWARE_DATASTORE("VMWARE_DATASTORE"),
        VMWARE_DATASTORE_CLUSTER("VMWARE_DATASTORE_CLUSTER"),
        VMWARE_DATASTORE_DC_CONTAINER("VMWARE_DATASTORE_DC_CONTAINER"),
        VMWARE_NETWORK("VMWARE_NETWORK"),
        VMWARE_DISK("VMWARE_DISK"),
        VMWARE_NIC("VMWARE_NIC"),
        VMWARE_SNAPSHOT("VMWARE_SNAPSHOT"),
        VMWARE_TAG("VMWARE_TAG"),
        VMWARE_BACKUP_OBJECT_PHY("VMWARE_BACKUP_OBJECT_PHY"),
        OTHER("OTHER");

        String value;

        private TYPE(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Linear scan; returns null for an unknown or null value.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t))
                    return val;
            }
            return null;
        }

        /**
         * The type of an inventory item, from the type its class is registered under; null for an
         * item of no VMware type.
         */
        public static TYPE getByClass(Object item) {
            TypeInfo typeInfo = item == null ? null : InventoryTypeService.getTypeInfoFromInstance(item);
            return typeInfo == null ? null : getByValue(typeInfo.getTypeName());
        }

        @Override
        public Long getTypeUuid() {
            // Derived from String.hashCode, so it is the same on every run.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

    /**
     * What a vSphere folder holds.
     */
    public enum FOLDER_TYPE {
        DATACENTER,
        HOST,
        VM
    }

    public enum VM_TYPE {
        VM,
        TEMPLATE
    }
}
