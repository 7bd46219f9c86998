package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The OneDrive of a user or the document library of a group.
 */
@Entity(name = "Office365OneDrive")
@Table(name = "office365_OneDrives")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class OneDrive implements Hierarchical, DiscoveryItemAware<Office365DiscoveryItem>, O365Item {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Office365DiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TypeGroupId")
    private Office365TypeGroup office365TypeGroup;

    @Basic
    @Column(name = "Guid", nullable = false)
    private String guid;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "DriveType")
    private DriveTypeEnum driveType;

    @Basic
    @Column(name = "StorageState")
    private StorageStateEnum storageState;

    @Basic
    @Column(name = "WebUrl")
    private String webUrl;

    @Basic
    @Column(name = "TotalSize")
    private Long totalSize;

    @Basic
    @Column(name = "UsedSize")
    private Long usedSize;

    @Basic
    @Column(name = "RemainingSize")
    private Long remainingSize;

    @Basic
    @Column(name = "DeletedSize")
    private Long deletedSize;

    @Basic
    @Column(name = "OwnerType")
    private Office365Constants.OWNER_TYPE ownerType;

    @Basic
    @Column(name = "OwnerId")
    private String ownerId;

    @Basic
    @Column(name = "OwnerName")
    private String ownerName;

    @Basic
    @Column(name = "IgnoreLicenseCounting", nullable = false)
    private boolean ignoreLicenseCounting;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return office365TypeGroup != null ? office365TypeGroup : discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // A new item has no condition yet and counts as not accessible.
        return condition != null && condition.isNormal() && getParent() != null && getParent().isAccessible();
    }

    public enum DriveTypeEnum {
        PERSONAL("personal"),
        BUSINESS("business"),
        DOCUMENT_LIBRARY("documentLibrary");

        private final String value;

        DriveTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Looks a constant up by the value Microsoft Graph reports, ignoring case; null for an
         * unknown or null value.
         */
        public static DriveTypeEnum fromValue(String value) {
            for (DriveTypeEnum t : values()) {
                if (t.value.equalsIgnoreCase(value)) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum StorageStateEnum {
        NORMAL("normal"),
        NEARING("nearing"),
        CRITICAL("critical"),
        EXCEEDED("exceeded");

        private final String value;

        StorageStateEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Looks a constant up by the value Microsoft Graph reports, ignoring case; null for an
         * unknown or null value.
         */
        public static StorageStateEnum fromValue(String value) {
            for (StorageStateEnum t : values()) {
                if (t.value.equalsIgnoreCase(value)) {
                    return t;
                }
            }
            return null;
        }
    }

    @Override
    public String toString() {
        // Only identifying columns, so logging does not touch the lazy links.
        return "OneDrive{id=" + id + ", guid='" + guid + "', name='" + name + "', condition=" + condition + '}';
    }
}
