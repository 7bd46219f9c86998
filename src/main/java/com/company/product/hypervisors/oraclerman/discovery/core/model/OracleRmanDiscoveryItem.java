package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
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
 * An Oracle database host added to the inventory: the machine reached over SSH or WinRM with the OS
 * credentials, and the database (by SID) signed in to with the database credentials. Edited
 * credentials take effect once a refresh succeeds; until then the previous ones are kept.
 */
@Entity(name = "OracleRmanDiscoveryItem")
@Table(name = OracleRmanConstants.TABLE_DISCOVERY_ITEM)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDiscoveryItem implements DiscoveryItem, CanAssignToTenant {

    /**
     * The platform of the database host. Persisted by ordinal.
     */
    public enum TYPE {
        WINDOWS,
        LINUX
    }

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
    @Column(name = "SshPort")
    private Integer sshPort;

    @Basic
    @Column(name = "DatabaseSid")
    private String databaseSid;

    @Basic
    @Column(name = "OracleHome")
    private String oracleHome;

    @Basic
    @Column(name = "osUsername", nullable = false)
    private String osUsername;

    @Basic
    @Column(name = "osUsernamePrevious")
    private String osUsernamePrevious;

    @Basic
    @Column(name = "osPassword", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String osPassword;

    @Basic
    @Column(name = "osPasswordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String osPasswordPrevious;

    @Basic
    @Column(name = "dbUsername")
    private String dbUsername;

    @Basic
    @Column(name = "dbUsernamePrevious")
    private String dbUsernamePrevious;

    @Basic
    @Column(name = "dbPassword", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String dbPassword;

    @Basic
    @Column(name = "dbPasswordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String dbPasswordPrevious;

    @Basic
    @Column(name = "ConfirmToProceed", nullable = false)
    private Boolean confirmToProceed = Boolean.FALSE;

    @Basic
    @Column(name = "ConfirmReason")
    private CommonConstants.CONFIRM_REASON confirmReason;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification = Boolean.FALSE;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Makes the edited credentials the ones in force: the previous values become the current ones.
     */
    public void applyEditChanges() {
        osUsernamePrevious = osUsername;
        osPasswordPrevious = osPassword;
        dbUsernamePrevious = dbUsername;
        dbPasswordPrevious = dbPassword;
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
        return "Host='" + host + "', sid='" + databaseSid + "'";
    }
}
