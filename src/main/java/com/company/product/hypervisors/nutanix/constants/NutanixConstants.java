package com.company.product.hypervisors.nutanix.constants;

import com.company.product.services.core.model.HasTypeId;

import java.util.Arrays;
import java.util.List;

/**
 * Nutanix-specific type ids and supported AOS versions.
 */
public class NutanixConstants {

    /**
     * AOS version prefixes that the integration supports; a version is supported when it starts
     * with one of them.
     */
    public static final List<String> SUPPORTED_VERSION_PREFIXES = Arrays.asList("5.", "6.", "7.");

    public enum TYPE implements HasTypeId {
        NUTANIX_DISCOVERY_ITEM("NUTANIX_DISCOVERY_ITEM"),
        NUTANIX_CLUSTER("NUTANIX_CLUSTER"),
        NUTANIX_VM("NUTANIX_VM"),
        NUTANIX_HOST("NUTANIX_HOST"),
        NUTANIX_STORAGE("NUTANIX_STORAGE"),
        NUTANIX_DISK("NUTANIX_DISK"),
        NUTANIX_NIC("NUTANIX_NIC"),
        NUTANIX_NETWORK("NUTANIX_NETWORK"),
        NUTANIX_SNAPSHOT("NUTANIX_SNAPSHOT"),
        NUTANIX_BACKUP_OBJECT_PHY("NUTANIX_BACKUP_OBJECT_PHY");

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

        @Override
        public Long getTypeUuid() {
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
}
