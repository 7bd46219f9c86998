package com.company.product.libs.proxmox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class Storage {

    private String storage;
    private String type;
    private String content;
    private Integer enabled;
    private Integer shared;
    private Integer active;
    private String total;
    private String avail;
    private String used;
    @JsonProperty("snapshot-as-volume-chain")
    private Boolean snapshotAsVolumeChain;

    private static final java.util.Set<String> QCOW2_TYPES = java.util.Set.of("dir", "nfs", "cifs", "glusterfs", "cephfs");

    /** Whether the storage type keeps disks as files, so that they can be qcow2. */
    public static boolean isQcow2SupportedType(String type) {
        return type != null && QCOW2_TYPES.contains(type);
    }

    /** A storage listed without the flag is enabled. */
    public boolean isEnabled() {
        return enabled == null || enabled != 0;
    }

    public boolean isShared() {
        return shared != null && shared != 0;
    }

    public boolean isActive() {
        return active != null && active != 0;
    }

    public boolean isSnapshotAsVolumeChain() {
        return Boolean.TRUE.equals(snapshotAsVolumeChain);
    }

    @Override
    public String toString() {
        return "Storage{storage='" + storage + "', type='" + type + "', content='" + content + "', enabled=" + enabled
                + ", shared=" + shared + ", active=" + active + ", total=" + total + ", avail=" + avail + "}";
    }
}
