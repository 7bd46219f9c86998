package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.AssignedDiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.ReconciliableProxyDiscoveryItem;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Getter;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Entries are held in the second-level cache with read-write concurrency, so changes should go
 * through the entity manager for the cache to stay in step.
 */
@Entity
@Table(name = "nutanix_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NutanixDiscoveryItem implements DiscoveryItem, AssignedDiscoveryItem, CanAssignToTenant, ReconciliableProxyDiscoveryItem {

    /**
     * Kind of the discovered item: a single host or a cluster.
     */
    public enum TYPE {
        HOST,
        CLUSTER
    }
    /**
     * These values are Java attribute names, not the column names, so they fit JPA queries by
     * attribute. Renaming a field means updating its constant.
     */
    public static final String PROXY_TRANSPORTER_COLUMN = "proxyTransporterVid";
    public static final String MASTER_TENANT_VID_COLUMN = "masterTenantVid";
    public static final String COLUMN_CREDENTIAL_VID = "credentialVid";
    public static final String COLUMN_CREDENTIAL_VID_PREVIOUS = "credentialVidPrevious";
    public static final String COLUMN_LOGIN_CREDENTIAL_VID = "loginCredentialVid";
    public static final String COLUMN_LOGIN_CREDENTIAL_VID_PREVIOUS = "loginCredentialVidPrevious";
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    private Long              id;
    @Basic
    @Column(name = "Type", nullable = false)
    @Getter
    private TYPE              type;
    /**
     * Saving or deleting the item cascades to its StateInfo. The join column is not null, so a
     * StateInfo must be set before the first persist.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo         stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String            name;
    /**
     * Each editable setting has a *Previous twin holding the last accepted value. applyEditChanges
     * fills the twins, rollbackEditChanges reads them back, and areCriticalChanges compares
     * against them.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    @Getter
    private String            namePrevious;
    @Basic
    @Column(name = "Host", nullable = false)
    @Getter
    private String            host;
    @Basic
    @Column(name = "HostPrevious", nullable = false)
    @Getter
    private String            hostPrevious;
    @Basic
    @Column(name = "Port", nullable = false)
    @Getter
    private Integer           port;
    @Basic
    @Column(name = "PortPrevious", nullable = false)
    @Getter
    private Integer           portPrevious;

    @Basic
    @Column(name = "SshPort", nullable = false)
    @Getter
    private Integer           sshPort;
    @Basic
    @Column(name = "SshPortPrevious", nullable = false)
    @Getter
    private Integer           sshPortPrevious;
    /**
     * Which user should be used for the Nutanix connection.
     */
    @Basic
    @Column(name = "Username", nullable = true)
    @Getter
    private String            username;
    @Basic
    @Column(name = "UsernamePrevious", nullable = true)
    @Getter
    private String            usernamePrevious;
    /**
     * Which password should be used for the Nutanix connection.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    private String            password;
    @Basic
    @Column(name = "PasswordPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    private String            passwordPrevious;

    @Basic
    @Column(name = "TemporaryFileLocation", nullable = true)
    @Getter
    private String            temporaryFileLocation;
    @Basic
    @Column(name = "TemporaryFileLocationPrevious", nullable = true)
    @Getter
    private String            temporaryFileLocationPrevious;
    /**
     * Date and time values are stored as a millisecond long through the custom Hibernate type.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime          added;
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime          updated;
    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime          viewed;
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean           preventModification;
    @Basic
    @Column(name = "ConfirmToProceed", nullable = false)
    @Getter
    private Boolean           confirmToProceed;
    @Basic
    @Column(name = "Confirmed", nullable = false)
    @Getter
    private Boolean           confirmed;
    @Basic
    @Column(name = "ConfirmReason")
    @Getter
    private CommonConstants.CONFIRM_REASON confirmReason;

    @Basic
    @Column(name = "AllowRepositoryManagementCapability")
    @Getter
    private Boolean           allowRepositoryManagementCapability;

    @Basic
    @Column(name = "AllowVmwarevsphereCapability")
    @Getter
    private Boolean           allowVmwarevsphereCapability;

    @Basic
    @Column(name = "HostBelongsToClusterAlarmShowed", nullable = false)
    @Getter
    private Boolean           hostBelongsToClusterAlarmShowed;
    @Basic
    @Column(name = "MasterTenantVid")
    private String            masterTenantVid;

    /** Which available transportational mechanism should be used. */
    @Basic
    @Column(name = "ProxyTransporterVid")
    @Getter
    private String            proxyTransporterVid;

    @Basic
    @Column(name = "ProxyTransporterVidPrevious", nullable = true)
    @Getter
    private String            proxyTransporterVidPrevious;

    @Basic
    @Column(name = "CredentialVid", nullable = true)
    @Getter
    private String            credentialVid;

    @Basic
    @Column(name = "CredentialVidPrevious", nullable = true)
    @Getter
    private String            credentialVidPrevious;

    @Basic
    @Column(name = "LoginCredentialVid", nullable = true)
    @Getter
    private String            loginCredentialVid;

    @Basic
    @Column(name = "LoginCredentialVidPrevious", nullable = true)
    @Getter
    private String            loginCredentialVidPrevious;

    @Basic
    @Column(name = "ApiToken", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    private String            apiToken;

    @Basic
    @Column(name = "ApiTokenPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    private String            apiTokenPrevious;

    public NutanixDiscoveryItem() {
    }

    /**
     * Takes the current connection settings as the accepted snapshot in the *Previous fields.
     * Confirmation flags, capabilities and dates are not part of the snapshot.
     */
    public NutanixDiscoveryItem applyEditChanges() {
        namePrevious = name;
        hostPrevious = host;
        portPrevious = port;
        sshPortPrevious = sshPort;
        usernamePrevious = username;
        passwordPrevious = password;
        temporaryFileLocationPrevious = temporaryFileLocation;
        proxyTransporterVidPrevious = proxyTransporterVid;
        credentialVidPrevious = credentialVid;
        loginCredentialVidPrevious = loginCredentialVid;
        apiTokenPrevious = apiToken;
        return this;
    }

    /**
     * Restores every snapshotted field and resets the confirmation state to confirmed, with
     * nothing waiting for confirmation and no cluster alarm shown. The *Previous fields for name,
     * host, port and SSH port map to non-null columns, so they need a value before this runs and
     * the item is saved.
     */
    public NutanixDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        host = hostPrevious;
        port = portPrevious;
        sshPort = sshPortPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        temporaryFileLocation = temporaryFileLocationPrevious;
        confirmToProceed = false;
        confirmed = true;
        hostBelongsToClusterAlarmShowed = false;
        proxyTransporterVid = proxyTransporterVidPrevious;
        credentialVid = credentialVidPrevious;
        loginCredentialVid = loginCredentialVidPrevious;
        apiToken = apiTokenPrevious;

        return this;
    }

    /**
     * A changed name alone is not critical: name is snapshotted but left out of this check. The
     * comparisons are null-safe, so null against null counts as unchanged.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(host, hostPrevious)
                || ObjectUtils.notEqual(port, portPrevious)
                || ObjectUtils.notEqual(sshPort, sshPortPrevious)
                || ObjectUtils.notEqual(username, usernamePrevious)
                || ObjectUtils.notEqual(password, passwordPrevious)
                || ObjectUtils.notEqual(temporaryFileLocation, temporaryFileLocationPrevious)
                || ObjectUtils.notEqual(proxyTransporterVid, proxyTransporterVidPrevious)
                || ObjectUtils.notEqual(credentialVid, credentialVidPrevious)
                || ObjectUtils.notEqual(loginCredentialVid, loginCredentialVidPrevious)
                || ObjectUtils.notEqual(apiToken, apiTokenPrevious);
    }

    @Override
    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public NutanixDiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    @Override
    public Stateful.STATE getState() {
        // A missing StateInfo is reported as INACCESSIBLE rather than failing.
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Writes the host and its snapshot together, so the change never counts in areCriticalChanges
     * and a later rollbackEditChanges keeps it.
     */
    public NutanixDiscoveryItem setHostNoRollback(String host) {
        hostPrevious = this.host = host;
        return this;
    }

    @Override
    public boolean getPreventModification() {
        // The column is not null, but an unset field would fail here when Boolean is unboxed.
        return preventModification;
    }

    @Override
    public Hierarchical getParent() {
        // Discovery items sit at the top of the hierarchy and have no parent.
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // The condition is always derived from stateInfo in getCondition and cannot be set
        // directly.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        // Both INACCESSIBLE and ERROR states, or no StateInfo at all, give INACCESSIBLE. Every
        // other state gives NORMAL.
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
                || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    @Override
    public NutanixDiscoveryItem setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    @Override
    public boolean hasPendingChanges() {
        StateInfo stateInfo = getStateInfo();
        return stateInfo != null && stateInfo.getChangeStatus() != null && stateInfo.getChangeStatus().hasChanges();
    }

    @Override
    public boolean isProxyTransporterSettled() {
        return !hasPendingChanges();
    }

    @Override
    public NutanixDiscoveryItem setProxyTransporterVidPrevious(String proxyTransporterVidPrevious) {
        this.proxyTransporterVidPrevious = proxyTransporterVidPrevious;
        return this;
    }

    @Override
    public boolean hasProxyTransporter() {
        return proxyTransporterVid != null;
    }

    @Override
    public String toString() {
        // Only host and port are printed; name, credentials, password and token stay out of the
        // string.
        return "Host='" + host + "', port=" + port;
    }

    /**
     * Changes item state
     *
     * @param refresh            change state to refresh
     * @param inaccessibleStatus change status to inaccessible
     * @param newAlert           alert to apply when the item becomes inaccessible
     */
    @Override
    public void changeState(final boolean refresh, final boolean inaccessibleStatus, final Alert newAlert) {
        if (refresh) {
            getStateInfo().setStatus(StateInfo.STATUS.UPDATING);
            getStateInfo().setAlert(null);
        } else {
            if (inaccessibleStatus) {
                getStateInfo().setState(Stateful.STATE.INACCESSIBLE)
                        .setStatus(StateInfo.STATUS.NONE)
                        .setProgress(0);
                // An existing alert object is kept and only its title, description and error code
                // are overwritten, so newAlert must be non-null here. Without an existing alert,
                // newAlert is attached as given.
                if (stateInfo.getAlert() != null) {
                    stateInfo.getAlert()
                            .setTitle(newAlert.getTitle())
                            .setDescription(newAlert.getDescription())
                            .setErrorCode(newAlert.getErrorCode());
                } else {
                    stateInfo.setAlert(newAlert);
                }
            } else {
                // Leaving the inaccessible path also clears any pending change status. That makes
                // hasPendingChanges false and isProxyTransporterSettled true.
                getStateInfo().setState(Stateful.STATE.OK)
                        .setStatus(StateInfo.STATUS.NONE)
                        .setChangeStatus(StateInfo.CHANGE_STATUS.NONE)
                        .setProgress(0);
                getStateInfo().setAlert(null);
            }
        }
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        NutanixDiscoveryItem discoveryItem = new NutanixDiscoveryItem()
                .setStateInfo(stateInfo.cloneInstance())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setMasterTenantVid(masterTenantVid);
        discoveryItem.update(this);

        return discoveryItem;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // Only a NutanixDiscoveryItem is accepted; any other Identifiable fails the cast.
        update((NutanixDiscoveryItem) newItem);
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public NutanixDiscoveryItem setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Copies the editable fields from newItem, then snapshots them with applyEditChanges, so
     * afterwards every *Previous field equals its current value and areCriticalChanges is false.
     * Id, masterTenantVid, added, preventModification, stateInfo and the *Previous values of
     * newItem are never copied.
     */
    private void update(NutanixDiscoveryItem newItem) {
        setConfirmed(newItem.getConfirmed())
                .setConfirmToProceed(newItem.getConfirmToProceed())
                .setConfirmReason(newItem.getConfirmReason())
                .setAllowVmwarevsphereCapability(newItem.getAllowVmwarevsphereCapability())
                .setAllowRepositoryManagementCapability(newItem.getAllowRepositoryManagementCapability())
                .setHost(newItem.getHost())
                .setHostBelongsToClusterAlarmShowed(newItem.getHostBelongsToClusterAlarmShowed())
                .setName(newItem.getName())
                .setPassword(newItem.getPassword())
                .setPort(newItem.getPort())
                .setSshPort(newItem.getSshPort())
                .setTemporaryFileLocation(newItem.getTemporaryFileLocation())
                .setType(newItem.getType())
                .setUsername(newItem.getUsername())
                .setCredentialVid(newItem.getCredentialVid())
                .setLoginCredentialVid(newItem.getLoginCredentialVid())
                .setApiToken(newItem.getApiToken())
                .setViewed(newItem.getViewed())
                .setUpdated(DatetimeUtils.getCurrentDatetime());

        // An existing transporter is kept; newItem only fills it in when this item has none yet.
        // The same rule holds for the previous transporter below.
        if (proxyTransporterVid == null) {
            setProxyTransporterVid(newItem.getProxyTransporterVid());
        }

        if (proxyTransporterVidPrevious == null) {
            setProxyTransporterVidPrevious(newItem.getProxyTransporterVidPrevious());
        }

        applyEditChanges();
    }

    public NutanixDiscoveryItem setId(final Long id) {
        this.id = id;
        return this;
    }

    public NutanixDiscoveryItem setType(final TYPE type) {
        this.type = type;
        return this;
    }

    public NutanixDiscoveryItem setName(final String name) {
        this.name = name;
        return this;
    }

    public NutanixDiscoveryItem setNamePrevious(final String namePrevious) {
        this.namePrevious = namePrevious;
        return this;
    }

    public NutanixDiscoveryItem setHost(final String host) {
        this.host = host;
        return this;
    }

    public NutanixDiscoveryItem setHostPrevious(final String hostPrevious) {
        this.hostPrevious = hostPrevious;
        return this;
    }

    public NutanixDiscoveryItem setPort(final Integer port) {
        this.port = port;
        return this;
    }

    public NutanixDiscoveryItem setPortPrevious(final Integer portPrevious) {
        this.portPrevious = portPrevious;
        return this;
    }

    public NutanixDiscoveryItem setSshPort(final Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public NutanixDiscoveryItem setSshPortPrevious(final Integer sshPortPrevious) {
        this.sshPortPrevious = sshPortPrevious;
        return this;
    }

    public NutanixDiscoveryItem setUsername(final String username) {
        this.username = username;
        return this;
    }

    public NutanixDiscoveryItem setUsernamePrevious(final String usernamePrevious) {
        this.usernamePrevious = usernamePrevious;
        return this;
    }

    public NutanixDiscoveryItem setPassword(final String password) {
        this.password = password;
        return this;
    }

    public NutanixDiscoveryItem setPasswordPrevious(final String passwordPrevious) {
        this.passwordPrevious = passwordPrevious;
        return this;
    }

    public NutanixDiscoveryItem setTemporaryFileLocation(final String temporaryFileLocation) {
        this.temporaryFileLocation = temporaryFileLocation;
        return this;
    }

    public NutanixDiscoveryItem setTemporaryFileLocationPrevious(final String temporaryFileLocationPrevious) {
        this.temporaryFileLocationPrevious = temporaryFileLocationPrevious;
        return this;
    }

    public NutanixDiscoveryItem setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public NutanixDiscoveryItem setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    public NutanixDiscoveryItem setViewed(final DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    public NutanixDiscoveryItem setPreventModification(final Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    public NutanixDiscoveryItem setConfirmToProceed(final Boolean confirmToProceed) {
        this.confirmToProceed = confirmToProceed;
        return this;
    }

    public NutanixDiscoveryItem setConfirmed(final Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }

    public NutanixDiscoveryItem setConfirmReason(final CommonConstants.CONFIRM_REASON confirmReason) {
        this.confirmReason = confirmReason;
        return this;
    }

    public NutanixDiscoveryItem setAllowRepositoryManagementCapability(final Boolean allowRepositoryManagementCapability) {
        this.allowRepositoryManagementCapability = allowRepositoryManagementCapability;
        return this;
    }

    public NutanixDiscoveryItem setAllowVmwarevsphereCapability(final Boolean allowVmwarevsphereCapability) {
        this.allowVmwarevsphereCapability = allowVmwarevsphereCapability;
        return this;
    }

    public NutanixDiscoveryItem setHostBelongsToClusterAlarmShowed(final Boolean hostBelongsToClusterAlarmShowed) {
        this.hostBelongsToClusterAlarmShowed = hostBelongsToClusterAlarmShowed;
        return this;
    }

    public NutanixDiscoveryItem setCredentialVid(final String credentialVid) {
        this.credentialVid = credentialVid;
        return this;
    }

    public NutanixDiscoveryItem setCredentialVidPrevious(final String credentialVidPrevious) {
        this.credentialVidPrevious = credentialVidPrevious;
        return this;
    }

    public NutanixDiscoveryItem setLoginCredentialVid(final String loginCredentialVid) {
        this.loginCredentialVid = loginCredentialVid;
        return this;
    }

    public NutanixDiscoveryItem setLoginCredentialVidPrevious(final String loginCredentialVidPrevious) {
        this.loginCredentialVidPrevious = loginCredentialVidPrevious;
        return this;
    }

    public NutanixDiscoveryItem setApiToken(final String apiToken) {
        this.apiToken = apiToken;
        return this;
    }

    public NutanixDiscoveryItem setApiTokenPrevious(final String apiTokenPrevious) {
        this.apiTokenPrevious = apiTokenPrevious;
        return this;
    }
}
