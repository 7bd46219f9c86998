/*
 * Holds Azure table names, a localized configuration link label and the discovery call timeout.
 * The TYPE enum maps between type strings, model classes and numeric type ids. DISCOVERY_ITEMS is
 * built from the enum's discovery-item type name.
 */
package com.company.product.hypervisors.azure.constants;

import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class AzureConstants {

    public static final String TABLE_DISCOVERY_ITEM = "azure_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "azure_DiscoveryItemsStateInfo";
    public static final String TABLE_AZURE_BLOB_CONTAINER = "azure_BlobContainer";
    /**
     * The label is resolved once, when the class is initialized, through Lang.get.
     */
    public static final String LINK_CONFIGURATION =
            Lang.get("azure.link.configure");

    /**
     * The number of seconds to wait before any outstanding request to discovery items should timeout
     * (5 minutes).
     */
    public final static long DISCOVERY_SDK_CALL_TIMEOUT_SECONDS = 300;

    public enum TYPE implements HasTypeId {
        /**
         * Azure discovery item types
         */
        AZURE_DISCOVERY_ITEM("AZURE_DISCOVERY_ITEM"),
        AZURE_BLOB_CONTAINER("AZURE_BLOB_CONTAINER");


        private String value;

        @Override
        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
        }

        /**
         * This overloads equals rather than overriding equals(Object), so it is chosen only when
         * the argument's static type is String.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * A linear scan over all constants that returns null for an unknown or null value.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }
            return null;
        }

        private TYPE(String value) {
            this.value = value;
        }

        /**
         * The type id is the string's hash widened to long. Because String.hashCode is fixed by
         * the Java specification, the id is the same on every run, and it can be negative.
         */
        public Long getTypeUuid() {
            return (long) value.hashCode();
        }

        public String getTypeName() {
            return this.name();
        }

        /**
         * Only blob containers map to a type. Any other object, including a discovery item, throws
         * FeatureNotSupportedException.
         */
        public static TYPE getByClass(Object o) {

            if (o instanceof AzureBlobContainer) {
                return AZURE_BLOB_CONTAINER;
            }

            throw new FeatureNotSupportedException();
        }

        /**
         * A discovery item has no model class here, so it returns null. A null argument fails at
         * the switch with NullPointerException.
         */
        public static Class getClassByType(TYPE t) {

            switch (t) {
                case AZURE_DISCOVERY_ITEM:
                    return null;
                case AZURE_BLOB_CONTAINER:
                    return AzureBlobContainer.class;
                default:
                    throw new FeatureNotSupportedException();
            }
        }
    }

    /**
     * name() and the stored value are identical for every constant, so the set holds
     * "AZURE_DISCOVERY_ITEM".
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.AZURE_DISCOVERY_ITEM.getTypeName());
}
