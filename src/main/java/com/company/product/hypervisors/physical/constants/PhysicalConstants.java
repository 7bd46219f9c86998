/*
 * Holds shared constants for physical-machine inventory: the TYPE enum, which gives each inventory
 * type a string value, a type name and a numeric id, plus single-name sets built from it.
 * Alongside are table names, string keys, Windows version prefixes, size limits, group ids and
 * small status, OS and machine-kind enums.
 */
package com.company.product.hypervisors.physical.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public final class PhysicalConstants {
    // This is the prefix of the physical win server 2019 version like 10.0.12345
    public static final String PHYSICAL_WINDOWS_SERVER_2019_VERSION_PREFIX = "10.0";

    // This is the prefix of the physical win server 2012 version like 6.2.12345
    public static final String PHYSICAL_WINDOWS_SERVER_2012_VERSION_PREFIX = "6.2";

    // This is the prefix of the physical win 10 version like 10.0.12345
    public static final String PHYSICAL_WINDOWS_10_VERSION_PREFIX = "10.0";

    /**
     * Every constant's value is the same as its own name, so toString, getValue and getTypeName
     * all return one string, e.g. "PM" for PM.
     */
    public enum TYPE implements HasTypeId {
        PM("PM"),
        PHYSICAL_NIC("PHYSICAL_NIC"),
        PHYSICAL_DISK("PHYSICAL_DISK"),
        PHYSICAL_VOLUME("PHYSICAL_VOLUME"),
        PHYSICAL_CPU("PHYSICAL_CPU"),
        PHYSICAL_VIDEO_ADAPTER("PHYSICAL_VIDEO_ADAPTER"),
        PHYSICAL_DISCOVERY_ITEM("PHYSICAL_DISCOVERY_ITEM"),
        PHYSICAL_MACHINE_GROUP("PHYSICAL_MACHINE_GROUP"),
        PHYSICAL_VOLUME_SNAPSHOT("PHYSICAL_VOLUME_SNAPSHOT"),
        PHYSICAL_BACKUP_OBJECT_PHY("PHYSICAL_BACKUP_OBJECT_PHY"),
        PHYSICAL_FILE_LEVEL_BACKUP_OBJECT_PHY("PHYSICAL_FILE_LEVEL_BACKUP_OBJECT_PHY"),
        ;

        private final String value;

        private TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public String getValue() {
            return value;
        }

        /**
         * This overloads equals with a String parameter and does not override Object.equals.
         * TYPE.PM.equals("PM") is true and a null argument gives false, while passing a TYPE
         * instance falls through to Object.equals.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * Scans every constant in declaration order and returns null for an unknown or null value
         * instead of throwing as valueOf does.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }
            return null;
        }

        /**
         * The id is String.hashCode of the value widened to Long; the Java spec fixes that hash,
         * so a type gets the same id in every run, and the id can be negative.
         */
        @Override
        public Long getTypeUuid() {
            return Long.valueOf(value.hashCode());
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

    /**
     * Each set holds the single type name of one TYPE constant, e.g. PHYSICAL_DISKS contains only
     * "PHYSICAL_DISK".
     */
    public static final Set<String> PHYSICAL_DISKS = CollectionUtils.set(TYPE.PHYSICAL_DISK.getTypeName());
    public static final Set<String> PHYSICAL_VOLUMES = CollectionUtils.set(TYPE.PHYSICAL_VOLUME.getTypeName());
    public static final Set<String> PHYSICAL_NICS = CollectionUtils.set(TYPE.PHYSICAL_NIC.getTypeName());
    public static final Set<String> PMS = CollectionUtils.set(TYPE.PM.getTypeName());
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeName());
    /**
     * Names of the tables holding physical inventory data, each starting with "physical_".
     */
    public static final String TABLE_DISCOVERY_ITEM = "physical_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "physical_DiscoveryItemsStateInfo";
    public static final String TABLE_MACHINE = "physical_Machines";
    public static final String TABLE_DISK = "physical_Disks";
    public static final String TABLE_VOLUME = "physical_Volumes";
    public static final String TABLE_NIC = "physical_Nics";
    public static final String TABLE_CPU = "physical_Cpus";
    public static final String TABLE_MACHINE_GROUP = "physical_MachineGroups";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO = "physical_RemoteNodesDeploymentInfo";
    public static final String TABLE_DISKS_VOLUMES = "physical_DisksVolumes";
    public static final String TABLE_IP_ADDRESS = "physical_IpAddress";
    public static final String TABLE_VIDEO_ADAPTER = "physical_Video_Adapter";

    public static final String BMR = "BMR";

    public static final int TIMEOUT_BMR_SESSION_EPHEMERAL_TTL = 10;
    public static final int BMR_STOP_SLEEP_TIME = 5000; //milliseconds
    public static String LINE_SEPARATOR = "\n";
    /**
     * Key prefixes end in "=", so a value is appended directly, e.g. PORT + "1234" gives
     * "Port=1234"; PATCH takes PATCH_ON or PATCH_OFF as its value.
     */
    public static String HOST = "Director address=";
    public static String PORT = "Port=";
    public static String IMAGE_CHECKSUM = "IsoChecksum=";
    public static String PATCH = "Patch=";
    public static String PATCH_ON = "1";
    public static String PATCH_OFF = "0";
    public static long IMAGE_DIRECTOR_IP_OFFSET = 432128L;
    public static long IMAGE_DIRECTOR_PORT_OFFSET = 432144L;

    /**
     * Both size limits equal 7 × 1024³ = 7516192768.
     */
    public static final long BMR_MIN_BOOTABLE_DEVICE_SIZE = 7516192768L;
    public static final Long WINDOWS_MIN_FREE_SPACE_BYTES = 7516192768L;

    /**
     * Group ids run 1 to 3 in the same order as the OS_TYPE constants LINUX, WINDOWS and AIX.
     */
    public static final Long LINUX_GROUP = 1L;
    public static final Long WINDOWS_GROUP = 2L;
    public static final Long AIX_GROUP = 3L;

    public static final String COLLECTION_ERROR = "COLLECTION_ERROR";

    /**
     * Unlike the keys below, its value drops the COLLECTION_ERROR_ prefix of the constant name.
     */
    public static final String COLLECTION_ERROR_HELPER_TYPES_LANGUAGE_MODE = "HELPER_TYPES_LANGUAGE_MODE";



    /**
     * Each key from here down to VFS has its own constant name as its string value, e.g. OS_NAME
     * is "OS_NAME".
     */
    public static final String OS_NAME = "OS_NAME";
    public static final String OS_VERSION = "OS_VERSION";

    public static final String OS_DISPLAY_VERSION = "OS_DISPLAY_VERSION";
    public static final String HOST_NAME = "HOST_NAME";

    public static final String BIOS_TYPE = "BIOS_TYPE";

    public static final String BIOS_ID = "BIOS_ID";
    public static final String CPU = "CPU";
    public static final String MEMORY = "MEMORY";
    public static final String MEMORY_TYPE = "MEMORY_TYPE";
    public static final String DISK = "DISK";
    public static final String VOLUME = "VOLUME";
    public static final String PV = "PV";
    public static final String LVM = "LVM";

    public static final String NIC = "NIC";

    public static final String VIDEO_ADAPTER = "VIDEO_ADAPTER";

    public static final String CPU_ARCHITECTURE = "CPU_ARCHITECTURE";

    public static final String VOLUME_ID = "VOLUME_ID";
    public static final String NAME = "NAME";
    public static final String SIZE = "SIZE";
    public static final String DRIVER_TYPE = "DRIVER_TYPE";
    public static final String DISK_ID = "DISK_ID";
    public static final String UUID = "UUID";
    public static final String PARTITION_TYPE = "PARTITION_TYPE";
    public static final String PARTITION_UUID = "PARTITION_UUID";
    public static final String DISK_IDENTIFIER = "DISK_IDENTIFIER";
    public static final String BOOT_VOLUME_NUMBER = "BOOT_VOLUME_NUMBER";
    public static final String VFS = "VFS";

    public enum OPERATION_STATUS {
        RUNNING,
        COMPLETED,
        FAILED,
        STOPPED,
    }

    public enum OS_TYPE {
        LINUX,
        WINDOWS,
        AIX,
    }

    public enum PM_TYPE {
        PM_SERVER,
        PM_WORKSTATION,
    }
}
