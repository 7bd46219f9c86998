/*
 * Collects the fixed values of the VME hypervisor: database table names, the default port, the
 * disk volume category, the supported version range and the type identifiers with their sets. Each
 * type set holds the identifier of one TYPE constant and is built once during class
 * initialization.
 */
package com.company.product.hypervisors.vme.constants;

import com.company.product.services.core.model.HasTypeId;

import java.util.Set;

/**
 * The VME hypervisor constants.
 */
public final class VmeConstants {

    /**
     * A private constructor stops instances; everything here is static.
     */
    private VmeConstants() {
        // no instances
    }

    /**
     * The constants defining vme table names.
     */
    public static final String TABLE_DISCOVERY_ITEM = "vme_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "vme_DiscoveryItemsStateInfo";
    public static final String TABLE_CLOUD = "vme_Clouds";
    public static final String TABLE_CLUSTER = "vme_Clusters";
    public static final String TABLE_HOST = "vme_Hosts";
    public static final String TABLE_VIRTUAL_MACHINE = "vme_VirtualMachines";
    public static final String TABLE_VIRTUAL_DISK = "vme_VirtualDisks";
    public static final String TABLE_VIRTUAL_NIC = "vme_VirtualNics";
    public static final String TABLE_IP_ADDRESS = "vme_IpAddress";
    public static final String TABLE_STORAGE = "vme_Storages";
    public static final String TABLE_STORAGE_HOST = "vme_StorageHost";
    public static final String TABLE_NETWORK = "vme_Networks";
    public static final String TABLE_NETWORK_HOST = "vme_NetworkHost";
    public static final String TABLE_GROUP = "vme_Groups";
    public static final String TABLE_GROUP_CLOUD = "vme_GroupClouds";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO = "vme_RemoteNodesDeploymentInfo";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO_HOSTS = "vme_RemoteNodesDeploymentInfoHosts";

    /**
     * Default port of vme.
     */
    public static final int DEFAULT_PORT = 443;

    /**
     * The disk volume category for disks.
     */
    public static final String DISK_VOLUME_CATEGORY = "disk";

    /**
     * Lowest and highest VME versions supported.
     */
    public static final String MIN_SUPPORTED_VERSION = "8.0.3";
    /**
     * The bounds are dotted strings, so a plain String comparison orders them by character rather
     * than by number; for example "9.0.10" sorts before "9.0.2".
     */
    public static final String MAX_SUPPORTED_VERSION = "9.0.2";

    /**
     * Each constant's value string is spelled the same as its identifier, so toString, getValue
     * and getTypeName all return the same text for every constant.
     */
    public enum TYPE implements HasTypeId {
        VME_MANAGER("VME_MANAGER"),
        VME_CLOUD("VME_CLOUD"),
        VME_CLUSTER("VME_CLUSTER"),
        VME_HOST("VME_HOST"),
        VME_VM("VME_VM"),
        VME_CHECKPOINT("VME_CHECKPOINT"),
        VME_DISK("VME_DISK"),
        VME_NIC("VME_NIC"),
        VME_STORAGE("VME_STORAGE"),
        VME_NETWORK("VME_NETWORK"),
        VME_GROUP("VME_GROUP"),
        VME_BACKUP_OBJECT_PHY("VME_BACKUP_OBJECT_PHY"),
        VME_VM_STATE_POWERED_ON("VME_VM_STATE_POWERED_ON"),
        VME_BACKUP_SESSION("VME_BACKUP_SESSION");

        private final String value;

        TYPE(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public Long getTypeUuid() {
            // The id comes from String.hashCode of the value, which Java defines by a fixed
            // formula, so it is the same in every JVM run. The int is widened to long with its
            // sign kept, so a negative hash gives a negative id. Two distinct values could share a
            // hash.
            return (long) this.value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name(); // Enum's name() returns the identifier
        }
    }

    /**
     * Sets of type names, populated from the enum.
     */

    public static final Set<String> DISCOVERY_ITEMS = Set.of(TYPE.VME_MANAGER.getTypeName());
    /**
     * Set.of gives immutable one-element sets; adding a name later needs a new Set.of call here
     * rather than a mutation.
     */
    public static final Set<String> VMS = Set.of(TYPE.VME_VM.getTypeName());
    public static final Set<String> DISKS = Set.of(TYPE.VME_DISK.getTypeName());
    public static final Set<String> NICS = Set.of(TYPE.VME_NIC.getTypeName());
    public static final Set<String> STORAGES = Set.of(TYPE.VME_STORAGE.getTypeName());
    public static final Set<String> NETWORKS = Set.of(TYPE.VME_NETWORK.getTypeName());
}
