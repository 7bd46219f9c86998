package com.company.product.hypervisors.nas.discovery.core.model;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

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
import jakarta.persistence.ManyToOne;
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
 * A NAS file share added to the inventory: the host, the share path and the credentials to mount
 * it with. It is reached only through the transporter assigned to it.
 */
@Entity(name = "NasDiscoveryItem")
@Table(name = NasConstants.TABLE_DISCOVERY_ITEM)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NasDiscoveryItem implements DiscoveryItem, CanAssignToTenant {

    /**
     * How the share is mounted. Persisted by ordinal.
     */
    public enum CONNECTION_TYPE {
        CIFS,
        NFS
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    /**
     * The host name or address of the NAS.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "ConnectionType", nullable = false)
    private CONNECTION_TYPE connectionType;

    /**
     * The share: \\host\share for CIFS, host:/export for NFS.
     */
    @Basic
    @Column(name = "Path", nullable = false)
    private String path;

    @Basic
    @Column(name = "Username")
    private String username;

    @Basic
    @Column(name = "Password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    @Basic
    @Column(name = "AdvancedMountOptions")
    private String advancedMountOptions;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TransporterHostId")
    private TransporterHost transporterHost;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification = Boolean.FALSE;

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

    /**
     * A refresh marks the item updating and clears its alert; otherwise the item becomes
     * inaccessible with the new alert, or OK with none.
     */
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
        return "Host='" + name + "', path='" + path + "'";
    }
}
