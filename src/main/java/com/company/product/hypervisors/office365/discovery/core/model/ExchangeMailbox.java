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
 * A user, shared or group mailbox of the tenant in Exchange Online.
 */
@Entity(name = "Office365ExchangeMailbox")
@Table(name = "office365_ExchangeMailboxes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class ExchangeMailbox implements Hierarchical, DiscoveryItemAware<Office365DiscoveryItem>, O365Item {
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
    @Column(name = "UserPrincipalName")
    private String userPrincipalName;

    @Basic
    @Column(name = "Mail")
    private String mail;

    @Basic
    @Column(name = "GivenName")
    private String givenName;

    @Basic
    @Column(name = "Surname")
    private String surname;

    @Basic
    @Column(name = "JobTitle")
    private String jobTitle;

    @Basic
    @Column(name = "MobilePhone")
    private String mobilePhone;

    @Basic
    @Column(name = "OfficeLocation")
    private String officeLocation;

    @Basic
    @Column(name = "PreferredLanguage")
    private String preferredLanguage;

    @Basic
    @Column(name = "Size")
    private Long size;

    @Basic
    @Column(name = "HasLicense", nullable = false)
    private boolean hasLicense;

    @Basic
    @Column(name = "RestNotSupported", nullable = false)
    private boolean restNotSupported;

    @Basic
    @Column(name = "UserType")
    private USER_TYPE userType;

    @Basic
    @Column(name = "MailboxType")
    private MAILBOX_TYPE mailboxType;

    @Basic
    @Column(name = "OwnerType")
    private Office365Constants.OWNER_TYPE ownerType;

    @Basic
    @Column(name = "IgnoreLicenseCounting", nullable = false)
    private boolean ignoreLicenseCounting;

    @Basic
    @Column(name = "HasNoMember", nullable = false)
    private boolean hasNoMember;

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

    public enum USER_TYPE {
        MEMBER("Member"),
        GUEST("Guest");

        private final String value;

        USER_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Looks a constant up by the value Microsoft Graph reports, ignoring case; null for an
         * unknown or null value.
         */
        public static USER_TYPE fromValue(String value) {
            for (USER_TYPE t : values()) {
                if (t.value.equalsIgnoreCase(value)) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum MAILBOX_TYPE {
        USER("user"),
        SHARED("shared"),
        ROOM("room"),
        EQUIPMENT("equipment"),
        LINKED("linked"),
        OTHERS("others"),
        GROUP("group");

        private final String value;

        MAILBOX_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Looks a constant up by the value Microsoft Graph reports, ignoring case; null for an
         * unknown or null value.
         */
        public static MAILBOX_TYPE fromValue(String value) {
            for (MAILBOX_TYPE t : values()) {
                if (t.value.equalsIgnoreCase(value)) {
                    return t;
                }
            }
            return null;
        }
    }

    /** The size of the mailbox in KB; a mailbox whose size is not known yet counts as empty. */
    public Long getAllocatedKb() {
        return size == null ? 0L : size;
    }

    @Override
    public String toString() {
        // Only identifying columns, so logging does not touch the lazy links.
        return "ExchangeMailbox{id=" + id + ", guid='" + guid + "', name='" + name + "', condition=" + condition + '}';
    }
}
