package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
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
 * A vCenter or standalone ESXi host added to the inventory. Entries are held in the second-level
 * cache with read-write concurrency.
 */
@Entity
@Table(name = "vmware_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VmwareDiscoveryItem implements DiscoveryItem, AssignedDiscoveryItem, CanAssignToTenant,
        ReconciliableProxyDiscoveryItem {

    /**
     * Kind of the discovered item. Inventory queries match the ordinals, so the order is fixed.
     */
    public enum TYPE {
        VC,
        ESX
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * Saving or deleting the item cascades to its StateInfo.
     */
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

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    @Basic
    @Column(name = "ConfirmToProceed", nullable = false)
    private Boolean confirmToProceed;

    @Basic
    @Column(name = "Confirmed", nullable = false)
    private Boolean confirmed;

    /**
     * Set once the alarm that a standalone ESXi 5+ is managed by a vCenter has been raised, so it
     * is raised only once.
     */
    @Basic
    @Column(name = "Esx5plusIsManagedByVcAlarmShown", nullable = false)
    private Boolean esx5plusIsManagedByVcAlarmShown;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Basic
    @Column(name = "ProxyTransporterVid")
    private String proxyTransporterVid;

    @Basic
    @Column(name = "ProxyTransporterVidPrevious")
    private String proxyTransporterVidPrevious;

    /**
     * The edition keys of the licenses the host reported at its last discovery, comma separated.
     */
    @Basic
    @Column(name = "LicensedEditions")
    private String licensedEditions;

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
    public boolean isAccessible() {
        return getCondition().isNormal();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        // Both INACCESSIBLE and ERROR states, or no StateInfo at all, give INACCESSIBLE.
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
                || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            return Hierarchical.CONDITION.INACCESSIBLE;
        }
        return Hierarchical.CONDITION.NORMAL;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // The condition is always derived from stateInfo.
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean hasPendingChanges() {
        return stateInfo != null && stateInfo.getChangeStatus() != null && stateInfo.getChangeStatus().hasChanges();
    }

    @Override
    public boolean isProxyTransporterSettled() {
        return !hasPendingChanges();
    }

    @Override
    public boolean hasProxyTransporter() {
        return proxyTransporterVid != null;
    }

    public boolean getEsx5plusIsManagedByVcAlarmShown() {
        return Boolean.TRUE.equals(esx5plusIsManagedByVcAlarmShown);
    }

    /**
     * Moves the state to updating on refresh; otherwise to inaccessible with the given alert, or
     * back to OK with no alert and no pending change.
     */
    @Override
    public void changeState(final boolean refresh, final boolean inaccessibleStatus, final Alert newAlert) {
        if (refresh) {
            stateInfo.setStatus(StateInfo.STATUS.UPDATING);
            stateInfo.setAlert(null);
        } else if (inaccessibleStatus) {
            stateInfo.setState(Stateful.STATE.INACCESSIBLE).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (stateInfo.getAlert() != null) {
                stateInfo.getAlert()
                        .setTitle(newAlert.getTitle())
                        .setDescription(newAlert.getDescription())
                        .setErrorCode(newAlert.getErrorCode());
            } else {
                stateInfo.setAlert(newAlert);
            }
        } else {
            stateInfo.setState(Stateful.STATE.OK)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.NONE)
                    .setProgress(0);
            stateInfo.setAlert(null);
        }
    }

    @Override
    public String toString() {
        // Credentials stay out of the string.
        return "Host='" + host + "', port=" + port;
    }
}
