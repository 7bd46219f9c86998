package com.company.product.api.services.recovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An item shown in a recovery browser: a disk, partition, file or folder, or an application
 * object (mail, contact, database record, ...). The type code tells the UI which kind it is.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class RecoverableItemDto {

    private String uuid;
    private String name;
    private float type;
    private long size;
    private float flags;
    private String parentPath;
    private DateTime modified;
    private String reason;
    private boolean disabledSelection;
    /**
     * Partition type, set on partitions only.
     */
    private String pType;

    public String getpType() {
        return pType;
    }

    public RecoverableItemDto setpType(String pType) {
        this.pType = pType;
        return this;
    }
}
