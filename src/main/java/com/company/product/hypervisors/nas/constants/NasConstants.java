/*
 * Holds the fixed names the NAS module uses for inventory types and storage tables. The TYPE enum
 * maps each NAS item kind to a string value, a type name and a numeric type id. The two public
 * sets are built once, at class load, from TYPE.
 */
package com.company.product.hypervisors.nas.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class NasConstants {
    /**
     * Each set holds exactly one string, the enum constant name returned by getTypeName(). For
     * example, DISCOVERY_ITEMS is {"NAS_DISCOVERY_ITEM"}.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.NAS_DISCOVERY_ITEM.getTypeName());
    public static final Set<String> FILE_SHARES = CollectionUtils.set(TYPE.FILE_SHARE.getTypeName());


    public static final String TABLE_DISCOVERY_ITEM = "nas_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "nas_DiscoveryItemsStateInfo";
    public static final String TABLE_NAS_GROUP = "nas_Groups";
    public static final String TABLE_FILE_SHARE = "nas_FileShares";

    public enum TYPE implements HasTypeId {
        NAS_DISCOVERY_ITEM("NAS_DISCOVERY_ITEM"),
        NAS_GROUP("NAS_GROUP"),
        FILE_SHARE("FILE_SHARE"),
        NAS_BACKUP_OBJECT_PHY("NAS_BACKUP_OBJECT_PHY");

        String value;

        TYPE(String value) {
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
         * This is an overload taking a String, not an override of Object.equals. It compares the
         * stored value with a raw string and returns false for null.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * Linear scan over all constants. It returns null for an unknown string and for null
         * input, so callers must check the result.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }

            return null;
        }

        @Override
        public Long getTypeUuid() {
            // The id is String.hashCode() of the value, widened to long. It depends only on the
            // text, so it is the same on every run, and it can be negative.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            // Returns the constant name, while getValue() returns the constructor string. For all
            // four constants the two are the same text.
            return this.name();
        }
    }
}
