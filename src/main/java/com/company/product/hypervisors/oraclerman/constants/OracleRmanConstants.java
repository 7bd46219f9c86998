package com.company.product.hypervisors.oraclerman.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;

/**
 * Oracle RMAN table names and type ids.
 */
public class OracleRmanConstants {

    public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.ORACLERMAN;

    /**
     * Every table name carries the "oraclerman_" prefix.
     */
    public static final String TABLE_DISCOVERY_ITEM = "oraclerman_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "oraclerman_DiscoveryItemsStateInfo";
    public static final String TABLE_DATABASE = "oraclerman_Databases";
    public static final String TABLE_DATABASE_GROUP = "oraclerman_DatabaseGroups";
    public static final String TABLE_DATABASE_SAVEPOINT = "oraclerman_DatabaseSavepoints";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO = "oraclerman_RemoteNodesDeploymentInfo";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO_DISCOVERY_ITEMS = "oraclerman_RemoteNodesDeploymentInfoDiscoveryItems";

    public enum TYPE implements HasTypeId {
        ORACLE_RMAN_DISCOVERY_ITEM("ORACLE_RMAN_DISCOVERY_ITEM"),
        ORACLE_RMAN_DATABASE_GROUP("ORACLE_RMAN_DATABASE_GROUP"),
        ORACLE_RMAN_DATABASE("ORACLE_RMAN_DATABASE"),
        ORACLE_RMAN_DATABASE_SAVEPOINT("ORACLE_RMAN_DATABASE_SAVEPOINT");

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
