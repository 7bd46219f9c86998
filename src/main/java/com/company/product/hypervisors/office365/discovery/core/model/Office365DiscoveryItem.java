package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An Office 365 tenant added to the inventory: the Azure app registration used to reach it (client
 * id with a secret or a certificate) and the services to discover. The secrets are stored
 * encrypted.
 */
@Entity(name = "Office365DiscoveryItem")
@Table(name = "office365_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class Office365DiscoveryItem implements DiscoveryItem {

    /**
     * How the app registration signs in: with its client secret or with a client certificate.
     */
    public enum AUTH_TYPE {
        CLIENT_SECRET,
        CERTIFICATE;

        public boolean isCertificate() {
            return this == CERTIFICATE;
        }
    }

    /**
     * The Office 365 services whose items are discovered.
     */
    public enum DISCOVERY_SERVICE {
        EXCHANGE_ONLINE,
        EXCHANGE_ONLINE_GROUP,
        ONE_DRIVE,
        SHARE_POINT,
        TEAM;

        /**
         * The services that sign in as the item's user besides the app registration (SharePoint
         * Online reads site users with the user's credentials), so the user's sign-in is checked
         * before they are discovered.
         */
        public static List<DISCOVERY_SERVICE> getExplicitUsernamePasswordCheckServices() {
            return List.of(SHARE_POINT);
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Saving or deleting the item cascades to its StateInfo, which must be set before the first
     * persist.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "TenantId", nullable = false)
    private String tenantId;

    /** The tenant of the last successful refresh; null before the first one. */
    @Basic
    @Column(name = "TenantIdPrevious")
    private String tenantIdPrevious;

    @Basic
    @Column(name = "AuthType", nullable = false)
    private AUTH_TYPE authType;

    /**
     * The sign-in and discovery settings of the last successful refresh; the auth type is null
     * before the first one.
     */
    @Basic
    @Column(name = "AuthTypePrevious")
    private AUTH_TYPE authTypePrevious;

    @Basic
    @Column(name = "ClientCertificateVidPrevious")
    private String clientCertificateVidPrevious;

    @Basic
    @Column(name = "UsernamePrevious")
    private String usernamePrevious;

    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "office365_DiscoveryItemServicesPrevious", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Enumerated(EnumType.STRING)
    @Column(name = "Service")
    private List<DISCOVERY_SERVICE> discoveryServicesPrevious;

    /** The last accepted value of each editable secret is kept beside it. */
    @Basic
    @Column(name = "clientId", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientId;

    @Basic
    @Column(name = "clientIdPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientIdPrevious;

    @Basic
    @Column(name = "clientSecret", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientSecret;

    @Basic
    @Column(name = "clientSecretPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientSecretPrevious;

    /** Vid of the stored certificate used when authType is CERTIFICATE. */
    @Basic
    @Column(name = "ClientCertificateVid")
    private String clientCertificateVid;

    @Basic
    @Column(name = "Username")
    private String username;

    @Basic
    @Column(name = "password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "passwordPrevious")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "office365_DiscoveryItemServices", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Enumerated(EnumType.STRING)
    @Column(name = "Service")
    private List<DISCOVERY_SERVICE> discoveryServices;

    /** Whether the product granted the app registration its permissions itself. */
    @Basic
    @Column(name = "PermissionsAutoGranted", nullable = false)
    private boolean permissionsAutoGranted;

    @Basic
    @Column(name = "EnabledMfa", nullable = false)
    private boolean enabledMfa;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification = false;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    /**
     * Accepts the current tenant, secrets and sign-in and discovery settings as the last known good
     * values, after a refresh with them succeeded.
     */
    public Office365DiscoveryItem applyEditChanges() {
        tenantIdPrevious = tenantId;
        clientIdPrevious = clientId;
        clientSecretPrevious = clientSecret;
        passwordPrevious = password;
        authTypePrevious = authType;
        clientCertificateVidPrevious = clientCertificateVid;
        usernamePrevious = username;
        discoveryServicesPrevious = new ArrayList<>(discoveryServices);
        return this;
    }

    @Override
    public Stateful.STATE getState() {
        // A missing StateInfo is reported as INACCESSIBLE rather than failing.
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

    @Override
    public boolean getPreventModification() {
        return Boolean.TRUE.equals(preventModification);
    }

    @Override
    public Hierarchical getParent() {
        // Discovery items sit at the top of the hierarchy.
        return null;
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        // Derived from the state: INACCESSIBLE and ERROR states, or no StateInfo, are
        // inaccessible.
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
                || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            return Hierarchical.CONDITION.INACCESSIBLE;
        }
        return Hierarchical.CONDITION.NORMAL;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // The condition is always derived from stateInfo and cannot be set directly.
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isAccessible() {
        return getCondition().isNormal();
    }

    @Override
    public String toString() {
        // Secrets stay out of the string.
        return "Office365DiscoveryItem{id=" + id + ", name='" + name + "', tenantId='" + tenantId + "'}";
    }
}
