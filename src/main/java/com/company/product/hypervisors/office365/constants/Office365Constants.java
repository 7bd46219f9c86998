package com.company.product.hypervisors.office365.constants;

import com.company.product.services.core.model.HasTypeId;

/**
 * Office 365 type ids and the kinds of owners an Office 365 item can have.
 */
public class Office365Constants {

    public enum TYPE implements HasTypeId {
        OFFICE365_DISCOVERY_ITEM("OFFICE365_DISCOVERY_ITEM"),
        OFFICE365_TYPE_GROUP("OFFICE365_TYPE_GROUP"),
        OFFICE365_MAILBOX("OFFICE365_MAILBOX"),
        OFFICE365_ONE_DRIVE("OFFICE365_ONE_DRIVE"),
        OFFICE365_SHARE_POINT("OFFICE365_SHARE_POINT"),
        OFFICE365_TEAM("OFFICE365_TEAM"),
        OFFICE365_TEAM_CHANNEL("OFFICE365_TEAM_CHANNEL"),
        OFFICE365_GROUP("OFFICE365_GROUP"),
        OFFICE365_BACKUP_OBJECT_PHY("OFFICE365_BACKUP_OBJECT_PHY");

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

    /**
     * Whether an item belongs to a user or to a Microsoft 365 group.
     */
    public enum OWNER_TYPE {
        USER("user"),
        GROUP("group");

        private final String value;

        OWNER_TYPE(String value) {
            this.value = value;
        }

        /** The name messages use for the owner kind. */
        public String getValue() {
            return value;
        }
    }
}
