package com.company.product.services.hypervisor.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.AssignedDiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.ReconciliableProxyDiscoveryItem;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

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
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A host reached through a proxy transporter, with the columns and rules shared by the discovery item entities of
 * such types; each names its own entity and table and adds its own columns. The setters return the entity's own type,
 * so chaining stays on it.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@Getter
@Accessors(chain = true)
public abstract class AbstractProxyHostDiscoveryItem<T extends AbstractProxyHostDiscoveryItem<T, S>, S extends AbstractDiscoveryItemStateInfo<S>>
        implements DiscoveryItem, AssignedDiscoveryItem, CanAssignToTenant, ReconciliableProxyDiscoveryItem {

    public static final String MASTER_TENANT_VID_COLUMN = "masterTenantVid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private S stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    @Basic
    @Column(name = "Username", nullable = true)
    private String username;

    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "ConfirmToProceed", nullable = false)
    private Boolean confirmToProceed = Boolean.FALSE;

    @Basic
    @Column(name = "Confirmed", nullable = false)
    private Boolean confirmed = Boolean.FALSE;

    @Basic
    @Column(name = "ConfirmReason")
    private CommonConstants.CONFIRM_REASON confirmReason;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification = Boolean.FALSE;

    @Basic
    @Column(name = "ProxyTransporterVid")
    private String proxyTransporterVid;

    @Basic
    @Column(name = "ProxyTransporterVidPrevious")
    private String proxyTransporterVidPrevious;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setId(Long id) {
        this.id = id;
        return self();
    }

    public T setStateInfo(S stateInfo) {
        this.stateInfo = stateInfo;
        return self();
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setHost(String host) {
        this.host = host;
        return self();
    }

    public T setUsername(String username) {
        this.username = username;
        return self();
    }

    public T setPassword(String password) {
        this.password = password;
        return self();
    }

    public T setConfirmToProceed(Boolean confirmToProceed) {
        this.confirmToProceed = confirmToProceed;
        return self();
    }

    public T setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return self();
    }

    public T setConfirmReason(CommonConstants.CONFIRM_REASON confirmReason) {
        this.confirmReason = confirmReason;
        return self();
    }

    public T setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return self();
    }

    @Override
    public T setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return self();
    }

    @Override
    public T setProxyTransporterVidPrevious(String proxyTransporterVidPrevious) {
        this.proxyTransporterVidPrevious = proxyTransporterVidPrevious;
        return self();
    }

    public T setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return self();
    }

    public T setAdded(DateTime added) {
        this.added = added;
        return self();
    }

    public T setUpdated(DateTime updated) {
        this.updated = updated;
        return self();
    }

    @Override
    public Stateful.STATE getState() {
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

    @Override
    public boolean getPreventModification() {
        return Boolean.TRUE.equals(preventModification);
    }

    @Override
    public Hierarchical getParent() {
        return null;
    }

    /**
     * Derived from the state: no state info, INACCESSIBLE or ERROR give INACCESSIBLE.
     */
    @Override
    public Hierarchical.CONDITION getCondition() {
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
                || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            return Hierarchical.CONDITION.INACCESSIBLE;
        }
        return Hierarchical.CONDITION.NORMAL;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // The condition always follows the state info; see getCondition.
    }

    @Override
    public boolean isAccessible() {
        return getCondition().isNormal();
    }

    @Override
    public boolean hasProxyTransporter() {
        return proxyTransporterVid != null;
    }

    @Override
    public boolean hasPendingChanges() {
        return stateInfo != null && stateInfo.getChangeStatus() != null && stateInfo.getChangeStatus().hasChanges();
    }

    @Override
    public boolean isProxyTransporterSettled() {
        return !hasPendingChanges();
    }

    /**
     * A refresh marks the item updating and clears its alert; otherwise the item becomes
     * inaccessible with the new alert, or OK with none.
     */
    @Override
    public void changeState(boolean refresh, boolean inaccessibleStatus, Alert newAlert) {
        if (refresh) {
            stateInfo.setStatus(AbstractDiscoveryItemStateInfo.STATUS.UPDATING);
            stateInfo.setAlert(null);
        } else if (inaccessibleStatus) {
            stateInfo.setState(Stateful.STATE.INACCESSIBLE).setStatus(AbstractDiscoveryItemStateInfo.STATUS.NONE).setProgress(0);
            stateInfo.setAlert(newAlert);
        } else {
            stateInfo.setState(Stateful.STATE.OK).setStatus(AbstractDiscoveryItemStateInfo.STATUS.NONE).setProgress(0);
            stateInfo.setAlert(null);
        }
    }

}
