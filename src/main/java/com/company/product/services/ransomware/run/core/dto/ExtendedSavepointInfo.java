package com.company.product.services.ransomware.run.core.dto;

import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Equality covers every field, including the Savepoint and the mode flag. Changing a field after
 * the object is put in a hash set or map makes it impossible to find.
 */
@Getter
@Setter
@EqualsAndHashCode
@Accessors(chain = true)
@NoArgsConstructor
public class ExtendedSavepointInfo {

    /**
     * Savepoint
     */
    private Savepoint savepoint;
    /**
     * Object name
     */
    private String sourceObjectName;
    /**
     * Type of backed up object
     */
    private String sourceObjectType;
    /**
     * vid of source backup repository.
     */
    private String sourceRepositoryVid;
    /**
     * Flag stating if the scan will be performed in find last no threats mode
     */
    private boolean findLastNoThreatsMode = false;
    /**
     * Reason of unsupported savepoint
     */
    private UnsupportedReason unsupportedReason;

    /**
     * Prints only the savepoint id instead of the whole Savepoint, and prints "null" when no
     * savepoint is set.
     */
    @Override
    public String toString() {
        return "ExtendedSavepointInfo{" +
               "savepointId=" + (savepoint != null ? savepoint.getId() : "null") +
               ", sourceObjectName='" + sourceObjectName + '\'' +
               ", sourceObjectType='" + sourceObjectType + '\'' +
               ", sourceRepositoryVid='" + sourceRepositoryVid + '\'' +
               ", findLastNoThreatsMode=" + findLastNoThreatsMode +
               ", unsupportedReason=" + unsupportedReason +
               '}';
    }

    public enum UnsupportedReason {
        UNSUPPORTED_TYPE,
        INACCESSIBLE,
        UNKNOWN
    }
}
