package com.company.product.services.hypervisor.model;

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
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToOne;

import lombok.Getter;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The columns and rules of a discovery item that is a host or a cluster reached through a proxy transporter, shared by
 * the discovery item entities of such hypervisor types; each names its own table. The setters return the entity's own
 * type, so chaining stays on it.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractHostDiscoveryItem<T extends AbstractHostDiscoveryItem<T, S>, S extends AbstractDiscoveryItemStateInfo<S>>
        implements DiscoveryItem, AssignedDiscoveryItem, CanAssignToTenant, ReconciliableProxyDiscoveryItem {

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
    private S                 stateInfo;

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
     * Which user should be used for the connection.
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
     * Which password should be used for the connection.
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

    /**
     * A new instance of the entity's own type.
     */
    protected abstract T newInstance();

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /**
     * Takes the current connection settings as the accepted snapshot in the *Previous fields.
     * Confirmation flags, capabilities and dates are not part of the snapshot.
     */
    public T applyEditChanges() {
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
        return self();
    }

    /**
     * Restores every snapshotted field and resets the confirmation state to confirmed, with
     * nothing waiting for confirmation and no cluster alarm shown. The *Previous fields for name,
     * host, port and SSH port map to non-null columns, so they need a value before this runs and
     * the item is saved.
     */
    public T rollbackEditChanges() {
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

        return self();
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
    public S getStateInfo() {
        return stateInfo;
    }

    public T setStateInfo(S stateInfo) {
        this.stateInfo = stateInfo;
        return self();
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
    public T setHostNoRollback(String host) {
        hostPrevious = this.host = host;
        return self();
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
    public T setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return self();
    }

    @Override
    public boolean hasPendingChanges() {
        S stateInfo = getStateInfo();
        return stateInfo != null && stateInfo.getChangeStatus() != null && stateInfo.getChangeStatus().hasChanges();
    }

    @Override
    public boolean isProxyTransporterSettled() {
        return !hasPendingChanges();
    }

    @Override
    public T setProxyTransporterVidPrevious(String proxyTransporterVidPrevious) {
        this.proxyTransporterVidPrevious = proxyTransporterVidPrevious;
        return self();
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
            getStateInfo().setStatus(AbstractDiscoveryItemStateInfo.STATUS.UPDATING);
            getStateInfo().setAlert(null);
        } else {
            if (inaccessibleStatus) {
                getStateInfo().setState(Stateful.STATE.INACCESSIBLE)
                        .setStatus(AbstractDiscoveryItemStateInfo.STATUS.NONE)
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
                        .setStatus(AbstractDiscoveryItemStateInfo.STATUS.NONE)
                        .setChangeStatus(AbstractDiscoveryItemStateInfo.CHANGE_STATUS.NONE)
                        .setProgress(0);
                getStateInfo().setAlert(null);
            }
        }
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        AbstractHostDiscoveryItem<T, S> discoveryItem = newInstance()
                .setStateInfo(stateInfo.cloneInstance())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setMasterTenantVid(masterTenantVid);
        discoveryItem.update(self());

        return discoveryItem;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Identifiable updateItem(Identifiable newItem) {
        // Only an item of this entity's own type is accepted; any other Identifiable fails the cast.
        update((T) getClass().cast(newItem));
        return self();
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public T setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return self();
    }

    /**
     * Copies the editable fields from newItem, then snapshots them with applyEditChanges, so
     * afterwards every *Previous field equals its current value and areCriticalChanges is false.
     * Id, masterTenantVid, added, preventModification, stateInfo and the *Previous values of
     * newItem are never copied.
     */
    private void update(T newItem) {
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

    public T setId(final Long id) {
        this.id = id;
        return self();
    }

    public T setType(final TYPE type) {
        this.type = type;
        return self();
    }

    public T setName(final String name) {
        this.name = name;
        return self();
    }

    public T setNamePrevious(final String namePrevious) {
        this.namePrevious = namePrevious;
        return self();
    }

    public T setHost(final String host) {
        this.host = host;
        return self();
    }

    public T setHostPrevious(final String hostPrevious) {
        this.hostPrevious = hostPrevious;
        return self();
    }

    public T setPort(final Integer port) {
        this.port = port;
        return self();
    }

    public T setPortPrevious(final Integer portPrevious) {
        this.portPrevious = portPrevious;
        return self();
    }

    public T setSshPort(final Integer sshPort) {
        this.sshPort = sshPort;
        return self();
    }

    public T setSshPortPrevious(final Integer sshPortPrevious) {
        this.sshPortPrevious = sshPortPrevious;
        return self();
    }

    public T setUsername(final String username) {
        this.username = username;
        return self();
    }

    public T setUsernamePrevious(final String usernamePrevious) {
        this.usernamePrevious = usernamePrevious;
        return self();
    }

    public T setPassword(final String password) {
        this.password = password;
        return self();
    }

    public T setPasswordPrevious(final String passwordPrevious) {
        this.passwordPrevious = passwordPrevious;
        return self();
    }

    public T setTemporaryFileLocation(final String temporaryFileLocation) {
        this.temporaryFileLocation = temporaryFileLocation;
        return self();
    }

    public T setTemporaryFileLocationPrevious(final String temporaryFileLocationPrevious) {
        this.temporaryFileLocationPrevious = temporaryFileLocationPrevious;
        return self();
    }

    public T setAdded(final DateTime added) {
        this.added = added;
        return self();
    }

    public T setUpdated(final DateTime updated) {
        this.updated = updated;
        return self();
    }

    public T setViewed(final DateTime viewed) {
        this.viewed = viewed;
        return self();
    }

    public T setPreventModification(final Boolean preventModification) {
        this.preventModification = preventModification;
        return self();
    }

    public T setConfirmToProceed(final Boolean confirmToProceed) {
        this.confirmToProceed = confirmToProceed;
        return self();
    }

    public T setConfirmed(final Boolean confirmed) {
        this.confirmed = confirmed;
        return self();
    }

    public T setConfirmReason(final CommonConstants.CONFIRM_REASON confirmReason) {
        this.confirmReason = confirmReason;
        return self();
    }

    public T setAllowRepositoryManagementCapability(final Boolean allowRepositoryManagementCapability) {
        this.allowRepositoryManagementCapability = allowRepositoryManagementCapability;
        return self();
    }

    public T setAllowVmwarevsphereCapability(final Boolean allowVmwarevsphereCapability) {
        this.allowVmwarevsphereCapability = allowVmwarevsphereCapability;
        return self();
    }

    public T setHostBelongsToClusterAlarmShowed(final Boolean hostBelongsToClusterAlarmShowed) {
        this.hostBelongsToClusterAlarmShowed = hostBelongsToClusterAlarmShowed;
        return self();
    }

    public T setCredentialVid(final String credentialVid) {
        this.credentialVid = credentialVid;
        return self();
    }

    public T setCredentialVidPrevious(final String credentialVidPrevious) {
        this.credentialVidPrevious = credentialVidPrevious;
        return self();
    }

    public T setLoginCredentialVid(final String loginCredentialVid) {
        this.loginCredentialVid = loginCredentialVid;
        return self();
    }

    public T setLoginCredentialVidPrevious(final String loginCredentialVidPrevious) {
        this.loginCredentialVidPrevious = loginCredentialVidPrevious;
        return self();
    }

    public T setApiToken(final String apiToken) {
        this.apiToken = apiToken;
        return self();
    }

    public T setApiTokenPrevious(final String apiTokenPrevious) {
        this.apiTokenPrevious = apiTokenPrevious;
        return self();
    }
}
