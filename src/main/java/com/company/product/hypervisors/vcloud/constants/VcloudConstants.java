package com.company.product.hypervisors.vcloud.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;

/**
 * vCloud Director type ids.
 */
public class VcloudConstants {

    public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.VCLOUD;

    public enum TYPE implements HasTypeId {
        VCLOUD_DIRECTOR("VCLOUD_DIRECTOR"),
        VCLOUD_VC("VCLOUD_VC"),
        VCLOUD_HOST("VCLOUD_HOST"),
        VCLOUD_DATASTORE("VCLOUD_DATASTORE"),
        VCLOUD_ORG("VCLOUD_ORG"),
        VCLOUD_VDC("VCLOUD_VDC"),
        VCLOUD_VDC_NETWORK("VCLOUD_VDC_NETWORK"),
        VCLOUD_VDC_STORAGE_PROFILE("VCLOUD_VDC_STORAGE_PROFILE"),
        VCLOUD_VAPP("VCLOUD_VAPP"),
        VCLOUD_VAPP_NETWORK("VCLOUD_VAPP_NETWORK"),
        VCLOUD_VAPP_STORAGE("VCLOUD_VAPP_STORAGE"),
        VCLOUD_VM("VCLOUD_VM"),
        VCLOUD_VIRTUAL_DISK("VCLOUD_VIRTUAL_DISK"),
        VCLOUD_VIRTUAL_NIC("VCLOUD_VIRTUAL_NIC"),
        VCLOUD_SNAPSHOT("VCLOUD_SNAPSHOT"),
        VCLOUD_BACKUP_OBJECT_PHY("VCLOUD_BACKUP_OBJECT_PHY");

        String value;

        TYPE(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Linear scan; returns null for an unknown or null value.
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
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }
}
