/*
 * Holds shared names for the quObject integration: database table names, default region
 * identifiers, the inventory type enum and the set of discovery item type names.
 */
package com.company.product.hypervisors.quobject.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import software.amazon.awssdk.regions.Region;

public class QuObjectConstants {
	public final static String TABLE_DISCOVERY_ITEM = "quObject_DiscoveryItems";
	public final static String TABLE_DISCOVERY_ITEM_STATE = "quObject_DiscoveryItemsStateInfo";
	public final static String TABLE_DISCOVERY_ITEM_REGION = "quObject_DiscoveryItemsRegions";
	public final static String TABLE_DISCOVERY_ITEM_REGION_PREVIOUS = "quObject_DiscoveryItemsRegionsPrevious";
	public final static String TABLE_REGION = "quObject_Regions";
	public final static String TABLE_BUCKET = "quObject_Bucket";

	/**
	 * Taken from the AWS SDK region constant's id string.
	 */
	public static final String DEFAULT_REGION = Region.US_WEST_2.id();
	public final static String DEFAULT_REGION_OLD = "US";

	static public enum TYPE implements HasTypeId {
		QUOBJECT_DISCOVERY_ITEM("QUOBJECT_DISCOVERY_ITEM"),
		QUOBJECT_BUCKET("QUOBJECT_BUCKET"),
		QUOBJECT_REGION("QUOBJECT_REGION");
		private String value;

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
		 * This overload compares against the stored value string and does not override
		 * Object.equals(Object).
		 */
		public boolean equals(String val) {
			return value.equals(val);
		}

		/**
		 * Runs a linear search over the constants by value; an unmatched or null argument returns
		 * null.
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
			// String.hashCode is fixed by the language, so the id is stable across runs, though it
			// can be negative.
			return Long.valueOf(value.hashCode());
		}

		@Override
		public String getTypeName() {
			return name();
		}
	}
    /**
     * Holds the constant's name, which here equals its value string.
     */
    public final static Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.QUOBJECT_DISCOVERY_ITEM.getTypeName());
}
