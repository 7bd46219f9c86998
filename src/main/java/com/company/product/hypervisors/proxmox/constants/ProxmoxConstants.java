/*
 * Constants for the Proxmox hypervisor integration. They cover database table names, single-type
 * name sets, disk markers, identity attribute counts, the supported version range and naming parts
 * for guest network configuration scripts. Nested enums define the Proxmox inventory types, the
 * two VM kinds and the weights of host identity attributes.
 */
package com.company.product.hypervisors.proxmox.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class ProxmoxConstants {

    public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.PROXMOX;

    /**
     * Table names, each prefixed with "proxmox_".
     */
    public static final String TABLE_DISCOVERY_ITEM = "proxmox_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "proxmox_DiscoveryItemsStateInfo";
    public static final String TABLE_CLUSTER = "proxmox_Clusters";
    public static final String TABLE_HOST = "proxmox_Hosts";
    public static final String TABLE_STORAGE = "proxmox_Storages";
    public static final String TABLE_STORAGE_HOST = "proxmox_StoragesHosts";
    public static final String TABLE_POOL = "proxmox_Pools";
    public static final String TABLE_VM = "proxmox_VirtualMachines";
    public static final String TABLE_VM_ORIGINAL_INFO = "proxmox_VmOriginalInfo";
    public static final String TABLE_VDISK = "proxmox_VirtualDisks";
    public static final String TABLE_VNIC = "proxmox_VirtualNics";
    public static final String TABLE_NETWORK = "proxmox_Networks";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO = "proxmox_RemoteNodesDeploymentInfo";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO_HOSTS = "proxmox_RemoteNodesDeploymentInfoHosts";
    public static final String TABLE_IP_ADDRESS = "proxmox_IpAddress";

    public static final String NKV_REC = "NKV_REC_";
    public static final String NKV_RB = "NKV_RB_";

    /**
     * Single-element sets built from TYPE.getTypeName, which returns the constant's name(). For
     * example, VMS holds just "PROXMOX_VM".
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.PROXMOX_DISCOVERY_ITEM.getTypeName());
    public static final Set<String> VMS = CollectionUtils.set(TYPE.PROXMOX_VM.getTypeName());
    public static final Set<String> NICS = CollectionUtils.set(TYPE.PROXMOX_NIC.getTypeName());
    public static final Set<String> DISKS = CollectionUtils.set(TYPE.PROXMOX_DISK.getTypeName());
    public static final Set<String> STORAGES = CollectionUtils.set(TYPE.PROXMOX_STORAGE.getTypeName());
    public static final Set<String> NETWORKS = CollectionUtils.set(TYPE.PROXMOX_NETWORK.getTypeName());

    /**
     * Disk markers: the cdrom type, the TPM state disk name and the qcow2 format.
     */
    public static final String CDROM_DISK_TYPE = "cdrom";
    public static final String TPM_DISK_NAME = "tpmstate";
    public static final String QCOW2_DISK_FORMAT = "qcow2";

    public static final int VM_IDENTITY_TOTAL_ATTRS = 8;
    public static final int VM_IDENTITY_MIN_ATTRS = 3;

    /**
     * Host identity needs at least 2 attributes and at most 3; three is also the number of
     * PROXMOX_HOST_ATTR constants.
     */
    public static final int PROXMOX_HOST_IDENTITY_MIN_ATTRS = 2;
    public static final int PROXMOX_HOST_IDENTITY_MAX_ATTRS = 3;

    /**
     * The supported Proxmox range, kept as strings; any comparison is left to the caller.
     */
    public static final String MIN_SUPPORTED_VERSION = "8.0";
    public static final String MAX_SUPPORTED_VERSION = "9.0";

    public static final int TIMEOUT_LOCK_VM_REFRESH_INTERVAL = 5000;

    public static final String RESOURCE_BASE_FOLDER = "proxmox/";

    // NETWORK CONFIGURATION SCRIPTS CONSTANTS
    public static final String SET_VM_GUEST_NETWORK_INTERFACE_SCRIPT_PREFIX = "setVmGuestNetworkInterface";
    /**
     * Default guest ids; each named distribution's default is its prefix below followed by
     * "Guest".
     */
    public static final String DEFAULT_WINDOWS_GUEST_ID = "windowsGuest";
    public static final String DEFAULT_LINUX_GUEST_ID = "linuxGuest";

    public static final String DEFAULT_RED_HAT_ENTERPRISE_LINUX_GUEST_ID = "rhelGuest";
    public static final String DEFAULT_SUSE_LINUX_GUEST_ID = "slesGuest";
    public static final String DEFAULT_CENTOS_LINUX_GUEST_ID = "centosGuest";
    public static final String DEFAULT_UBUNTU_LINUX_GUEST_ID = "ubuntuGuest";
    public static final String DEFAULT_DEBIAN_LINUX_GUEST_ID = "debianGuest";

    /**
     * Distribution prefixes. For example, the default for "ubuntu" is "ubuntuGuest".
     */
    public static final String RED_HAT_ENTERPRISE_LINUX_GUEST_ID_PREFIX = "rhel";
    public static final String SUSE_LINUX_GUEST_ID_PREFIX = "sles";
    public static final String CENTOS_LINUX_GUEST_ID_PREFIX = "centos";
    public static final String UBUNTU_LINUX_GUEST_ID_PREFIX = "ubuntu";
    public static final String DEBIAN_LINUX_GUEST_ID_PREFIX = "debian";

    public static final String WINDOWS_SCRIPT_EXTENSION = ".bat";
    public static final String LINUX_SCRIPT_EXTENSION = "";

    /**
     * MessageFormat-style pattern. Filled with the script prefix, "windowsGuest" and ".bat", it
     * gives "setVmGuestNetworkInterface_windowsGuest.bat".
     */
    public static final String SCRIPT_FILE_TEMPLATE = "{0}_{1}{2}";

    /**
     * Base folders for the scripts; the Windows path doubles its backslashes for Java escaping.
     */
    public static final String WINDOWS_NETWORK_CONFIG_BASE_FOLDER = "c:\\acme_network_config\\";
    public static final String LINUX_NETWORK_CONFIG_BASE_FOLDER = "/tmp/acme_network_config/";

    /**
     * Each constant's value equals its own name, so toString, getValue and getTypeName all return
     * the same string.
     */
    public enum TYPE implements HasTypeId {
        PROXMOX_DISCOVERY_ITEM("PROXMOX_DISCOVERY_ITEM"),
        PROXMOX_CLUSTER("PROXMOX_CLUSTER"),
        PROXMOX_VM("PROXMOX_VM"),
        PROXMOX_HOST("PROXMOX_HOST"),
        PROXMOX_STORAGE("PROXMOX_STORAGE"),
        PROXMOX_POOL("PROXMOX_POOL"),
        PROXMOX_DISK("PROXMOX_DISK"),
        PROXMOX_NIC("PROXMOX_NIC"),
        PROXMOX_SNAPSHOT("PROXMOX_SNAPSHOT"),
        PROXMOX_DIRTY_BITMAP("PROXMOX_DIRTY_BITMAP"),
        PROXMOX_OVERLAY_FILE("PROXMOX_OVERLAY_FILE"),
        PROXMOX_NETWORK("PROXMOX_NETWORK"),
        PROXMOX_BACKUP_OBJECT_PHY("PROXMOX_BACKUP_OBJECT_PHY"),
        PROXMOX_VM_STATE_FROZEN("PROXMOX_VM_STATE_FROZEN"),
        PROXMOX_VM_STATE_LOCKED("PROXMOX_VM_STATE_LOCKED"),
        PROXMOX_VM_STATE_POWERED_ON("PROXMOX_VM_STATE_POWERED_ON");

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
         * Overloads rather than overrides Object.equals, so it only runs when the argument's
         * static type is String; enum equality with objects stays identity-based.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * A linear scan over all constants that returns null for a null or unknown string instead
         * of throwing the way valueOf does.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t))
                    return val;
            }
            return null;
        }

        @Override
        public Long getTypeUuid() {
            // String.hashCode widened to long, so the id stays within the int range and can be
            // negative. It is the same on every JVM because the String hash is specified.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

    public enum VM_TYPE {
        VM,
        TEMPLATE
    }

    /**
     * Each attribute carries two weights, one returned by getWeight and one by
     * getWeightIfHwUuidIsNotAvailable. HOSTNAME plus VERSION sum to 1 + 1 = 2 under the first and
     * 3 + 1 = 4 under the second.
     */
    public enum PROXMOX_HOST_ATTR {
        HW_UUID(2, 2),
        HOSTNAME(1, 3),
        VERSION(1, 1);

        private int weight;
        private int weightIfHwUuidIsNotAvailable;

        private PROXMOX_HOST_ATTR(int weight, int weightIfHwUuidIsNotAvailable) {
            this.weight = weight;
            this.weightIfHwUuidIsNotAvailable = weightIfHwUuidIsNotAvailable;
        }

        public int getWeightIfHwUuidIsNotAvailable() {
            return weightIfHwUuidIsNotAvailable;
        }

        public int getWeight() {
            return weight;
        }
    }
}
