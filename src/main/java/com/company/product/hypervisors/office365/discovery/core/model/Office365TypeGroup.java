package com.company.product.hypervisors.office365.discovery.core.model;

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
 * A folder of the inventory tree under an Office 365 discovery item that gathers the items of one
 * kind (user mailboxes, group drives, SharePoint sites, teams...). Its name is shown through the
 * localization key.
 */
@Entity(name = "Office365TypeGroup")
@Table(name = "office365_TypeGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class Office365TypeGroup implements Hierarchical, DiscoveryItemAware<Office365DiscoveryItem> {

    public enum TYPE {
        MAILBOX,
        USER_MAILBOX,
        GROUP_MAILBOX,
        OTHER_MAILBOX,
        USER_DRIVE,
        GROUP_DRIVE,
        ONE_DRIVE,
        SHARE_POINT,
        SHARE_POINT_PERSONAL,
        SHARE_POINT_NON_PERSONAL,
        SHARE_POINT_GROUP,
        TEAM
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Office365DiscoveryItem discoveryItem;

    /** The folder this one is shown in; null for a top-level folder under the discovery item. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentTypeGroupId")
    private Office365TypeGroup parentTypeGroup;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "LocalizationKey")
    private String localizationKey;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /** A type group is there as long as its discovery item is, so it starts out NORMAL. */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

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
        return parentTypeGroup != null ? parentTypeGroup : discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        return condition != null && condition.isNormal() && getParent() != null && getParent().isAccessible();
    }

    @Override
    public String toString() {
        return "Office365TypeGroup{id=" + id + ", type=" + type + ", name='" + name + "'}";
    }
}
