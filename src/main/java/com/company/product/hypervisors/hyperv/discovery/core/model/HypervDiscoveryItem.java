package com.company.product.hypervisors.hyperv.discovery.core.model;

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
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A Hyper-V host or failover cluster added to the inventory. WinRM is reached on host:port with
 * username and password.
 */
@Entity(name = "HypervDiscoveryItem")
@Table(name = "hyperv_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class HypervDiscoveryItem implements DiscoveryItem, AssignedDiscoveryItem, CanAssignToTenant, ReconciliableProxyDiscoveryItem {

    /**
     * Kind of the discovered item: a single host or a cluster. Persisted by ordinal.
     */
    public enum TYPE {
        HOST,
        CLUSTER
    }

    public static final String MASTER_TENANT_VID_COLUMN = "masterTenantVid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    @Basic
    @Column(name = "Port", nullable = false)
    private Integer port;

    @Basic
    @Column(name = "Username", nullable = true)
    private String username;

    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "SkipHttpsListenerConfig", nullable = false)
    private Boolean skipHttpsListenerConfig = Boolean.FALSE;

    @Basic
    @Column(name = "AllowRepositoryManagementCapability")
    private Boolean allowRepositoryManagementCapability;

    @Basic
    @Column(name = "AllowVmwarevsphereCapability")
    private Boolean allowVmwarevsphereCapability;

    @Basic
    @Column(name = "HostBelongsToClusterAlarmShowed", nullable = false)
    private Boolean hostBelongsToClusterAlarmShowed = Boolean.FALSE;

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
    public HypervDiscoveryItem setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    @Override
    public HypervDiscoveryItem setProxyTransporterVidPrevious(String proxyTransporterVidPrevious) {
        this.proxyTransporterVidPrevious = proxyTransporterVidPrevious;
        return this;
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
            stateInfo.setStatus(StateInfo.STATUS.UPDATING);
            stateInfo.setAlert(null);
        } else if (inaccessibleStatus) {
            stateInfo.setState(Stateful.STATE.INACCESSIBLE).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            stateInfo.setAlert(newAlert);
        } else {
            stateInfo.setState(Stateful.STATE.OK).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            stateInfo.setAlert(null);
        }
    }

    @Override
    public String toString() {
        return "Host='" + host + "', port=" + port;
    }
}
