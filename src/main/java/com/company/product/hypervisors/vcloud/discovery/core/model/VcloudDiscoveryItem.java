package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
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
 * A vCloud Director added to the inventory. Its REST API is reached on host:port and signed in to
 * as username@organization.
 */
@Entity(name = "VcloudDiscoveryItem")
@Table(name = "vcloud_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VcloudDiscoveryItem implements DiscoveryItem, CanAssignToTenant {

    /**
     * The organization a system administrator signs in to.
     */
    public static final String SYSTEM_ORGANIZATION = "System";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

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
    @Column(name = "Organization")
    private String organization;

    @Basic
    @Column(name = "username", nullable = false)
    private String username;

    @Basic
    @Column(name = "usernamePrevious")
    private String usernamePrevious;

    @Basic
    @Column(name = "password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "passwordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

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

    /**
     * The organization to sign in to: the one given, or System when none is.
     */
    public String getLoginOrganization() {
        return organization == null || organization.isEmpty() ? SYSTEM_ORGANIZATION : organization;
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
        return "Host='" + host + "', port=" + port;
    }
}
