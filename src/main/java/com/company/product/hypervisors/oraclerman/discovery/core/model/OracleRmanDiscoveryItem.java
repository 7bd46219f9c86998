package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.services.hypervisor.model.AbstractStatefulDiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
public class OracleRmanDiscoveryItem extends AbstractStatefulDiscoveryItem<OracleRmanDiscoveryItem, StateInfo> {

    /**
     * The platform of the database host. Persisted by ordinal.
     */
    public enum TYPE {
        WINDOWS,
        LINUX
    }

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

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

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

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
    public String toString() {
        return "Host='" + host + "', sid='" + databaseSid + "'";
    }
}
