/*
 * Persists a VmeDiscoveryItem of type MANAGER with its connection settings, and keeps a second
 * "Previous" column for each editable setting. applyEditChanges commits an edit by copying the
 * current values into those copies. rollbackEditChanges restores the current values from the
 * copies, and areCriticalChanges compares the two sets between those calls. Condition and
 * accessibility are worked out from the attached VmeStateInfo rather than stored, and version
 * drives the unsupported-version check.
 */
package com.company.product.hypervisors.vme.discovery.core.model;

import com.company.product.constants.CommonConstants.CONFIRM_REASON;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.core.state.Stateful.STATE;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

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

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

import static com.company.product.hypervisors.vme.util.VmeUtils.isAboveMaximumSupportedVersion;
import static com.company.product.hypervisors.vme.util.VmeUtils.isBelowMinimumSupportedVersion;
import static org.apache.commons.lang3.ObjectUtils.notEqual;

/**
 * Lombok generates getters and chained setters (each returning this) for every field, plus the
 * no-argument constructor JPA needs; the hand-written accessors below take the place of generated
 * ones with the same signature.
 */
@Getter
@Setter
@Accessors(chain = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@Entity
@Table(name = "vme_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmeDiscoveryItem implements DiscoveryItem, UnsupportedVersionTrackingAware {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;

    @Basic
    @Column(name = "Type", nullable = false)
    TYPE type;

    /**
     * Cascade ALL persists, merges and removes the state info together with this item, and eager
     * fetching loads it whenever the item is loaded, so getState and getCondition can read it
     * directly.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    VmeStateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    String name;
    /**
     * Each Previous column holds the last committed value of the field above it; applyEditChanges
     * writes these copies and rollbackEditChanges reads them back.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    String namePrevious;

    @Basic
    @Column(name = "Host", nullable = false)
    String host;
    @Basic
    @Column(name = "HostPrevious", nullable = false)
    String hostPrevious;

    @Basic
    @Column(name = "Port", nullable = false)
    Integer port;
    @Basic
    @Column(name = "PortPrevious", nullable = false)
    Integer portPrevious;

    @Basic
    @Column(name = "Username", nullable = false)
    String username;
    @Basic
    @Column(name = "UsernamePrevious", nullable = false)
    String usernamePrevious;

    @Basic
    @Column(name = "Password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    String password;
    @Basic
    @Column(name = "PasswordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    String passwordPrevious;

    /**
     * Nullable version string that feeds both isUnsupported and getTrackingKey.
     */
    @Basic
    @Column(name = "Version")
    String version;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime added;
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime updated;
    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime viewed;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    Boolean preventModification;
    @Basic
    @Column(name = "ConfirmToProceed", nullable = false)
    Boolean confirmToProceed;
    @Basic
    @Column(name = "Confirmed", nullable = false)
    Boolean confirmed;
    @Basic
    @Column(name = "ConfirmReason")
    CONFIRM_REASON confirmReason;

    @Basic
    @Column(name = "ProxyTransporterVid")
    String proxyTransporterVid;
    /**
     * Unlike the other Previous columns this one is nullable, matching proxyTransporterVid, which
     * is null when there is no proxy transporter (see hasProxyTransporter).
     */
    @Basic
    @Column(name = "ProxyTransporterVidPrevious", nullable = true)
    String proxyTransporterVidPrevious;

    /**
     * Commits the current edit by copying every editable value into its Previous copy, so
     * afterwards areCriticalChanges returns false and rollbackEditChanges would restore these same
     * values. The confirmation flags are left untouched.
     */
    public VmeDiscoveryItem applyEditChanges() {
        this.namePrevious = this.name;
        this.hostPrevious = this.host;
        this.portPrevious = this.port;
        this.usernamePrevious = this.username;
        this.passwordPrevious = this.password;
        this.proxyTransporterVidPrevious = this.proxyTransporterVid;
        return this;
    }
    
    /**
     * Undoes an uncommitted edit by restoring every editable field from its Previous copy, then
     * clears confirmToProceed and marks the item confirmed. Values already committed by
     * applyEditChanges or set through setHostNoRollback survive this.
     */
    public VmeDiscoveryItem rollbackEditChanges() {
        this.name = this.namePrevious;
        this.host = this.hostPrevious;
        this.port = this.portPrevious;
        this.username = this.usernamePrevious;
        this.password = this.passwordPrevious;
        this.confirmToProceed = false;
        this.confirmed = true;
        this.proxyTransporterVid = this.proxyTransporterVidPrevious;
        return this;
    }

    /**
     * True when any connection value differs from its committed copy; name is not compared, so a
     * rename alone returns false. ObjectUtils.notEqual treats two nulls as equal, so a
     * proxyTransporterVid that is null in both fields counts as unchanged. Example: host and
     * hostPrevious both set to the same value, with port 443 against portPrevious 8443, gives
     * true.
     */
    public boolean areCriticalChanges() {
        return notEqual(this.host, this.hostPrevious) ||
                notEqual(this.port, this.portPrevious) ||
                notEqual(this.username, this.usernamePrevious) ||
                notEqual(this.password, this.passwordPrevious) ||
                notEqual(this.proxyTransporterVid, this.proxyTransporterVidPrevious);
    }

    @Override
    public VmeStateInfo getStateInfo() {
        return stateInfo;
    }

    public VmeDiscoveryItem setStateInfo(VmeStateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    @Override
    public STATE getState() {
        // A missing state info is reported as INACCESSIBLE instead of causing a null dereference.
        return this.getStateInfo() == null ? STATE.INACCESSIBLE : this.getStateInfo().getState();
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
     * Sets host and its committed copy together, so the change is neither reported by
     * areCriticalChanges nor undone by rollbackEditChanges.
     */
    public VmeDiscoveryItem setHostNoRollback(String host) {
        this.host = host;
        this.hostPrevious = host;
        return this;
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    @Override
    public Hierarchical getParent() {
        // The item is the top of the hierarchy; VmeGroup returns its item from its own getParent.
        return null;
    }

    @Override
    public boolean isAccessible() {
        // getCondition here never returns null, so the result is just whether the derived
        // condition is NORMAL.
        return getCondition() != null && getCondition().isNormal();
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Condition is derived from stateInfo, so this setter always throws instead of storing
        // anything.
        throw new FeatureNotSupportedException();
    }

    @Override
    public CONDITION getCondition() {
        // NORMAL unless there is no state info or its state is INACCESSIBLE or ERROR; any other
        // state leaves it NORMAL.
        CONDITION condition = CONDITION.NORMAL;
        if (stateInfo == null || STATE.INACCESSIBLE.equals(stateInfo.getState()) ||
                STATE.ERROR.equals(stateInfo.getState())) {
            condition = CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    @Override
    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    @Override
    public VmeDiscoveryItem setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    public String getProxyTransporterVidPrevious() {
        return proxyTransporterVidPrevious;
    }

    @Override
    public VmeDiscoveryItem setProxyTransporterVidPrevious(String proxyTransporterVidPrevious) {
        this.proxyTransporterVidPrevious = proxyTransporterVidPrevious;
        return this;
    }

    @Override
    public boolean hasProxyTransporter() {
        return proxyTransporterVid != null;
    }

    @Override
    public boolean isUnsupported() {
        // Unsupported when either VmeUtils range helper reports the stored version out of bounds;
        // both helpers receive version as it is, including null.
        return isBelowMinimumSupportedVersion(version) || isAboveMaximumSupportedVersion(version);
    }

    @Override
    public String getTrackingKey() {
        // The version string serves as the tracking key, so items reporting the same version share
        // a key.
        return version;
    }

    @Override
    public boolean hasChildItem() {
        return false;
    }

    @Override
    public String toString() {
        // Includes only host and port, so username and password never appear in the returned
        // string.
        return "Host='" + host + '\'' +
                ", port=" + port;
    }

    /**
     * MANAGER is the only value the non-null Type column can hold.
     */
    public enum TYPE {MANAGER}
}
