package com.company.product.hypervisors.hyperv.constants;

import com.company.product.services.core.model.HasTypeId;

import java.util.List;

public class HypervConstants {

    /**
     * WinRM set-up scripts uploaded from the "hyperv/" resources to the host before WinRM is
     * configured: one per transport, and the HTTPS variant that leaves the listener alone.
     */
    public static final List<String> WINRM_CONFIG_SCRIPTS = List.of(
            "winrmconfig_http.bat",
            "winrmconfig_https.bat",
            "winrmconfig_https_skipHttpsListenerConfig.bat"
    );

    /**
     * Inventory types of Hyper-V; a vid is the type name, "-" and the id.
     */
    public enum TYPE implements HasTypeId {
        HYPERV_DISCOVERY_ITEM("HYPERV_DISCOVERY_ITEM"),
        HYPERV_CLUSTER("HYPERV_CLUSTER"),
        HYPERV_HOST("HYPERV_HOST"),
        HYPERV_VM("HYPERV_VM"),
        HYPERV_DISK("HYPERV_DISK"),
        HYPERV_NIC("HYPERV_NIC"),
        HYPERV_PATH("HYPERV_PATH"),
        HYPERV_NETWORK("HYPERV_NETWORK"),
        HYPERV_SNAPSHOT("HYPERV_SNAPSHOT"),
        HYPERV_BACKUP_OBJECT_PHY("HYPERV_BACKUP_OBJECT_PHY");

        private final String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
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
}
