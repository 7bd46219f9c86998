package com.company.product.services.hypervisor.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;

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

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A storage array added to the inventory, with the columns and rules shared by the discovery item entities of the
 * storage array types; each names its own table. Each editable connection setting has a "Previous" twin holding the
 * last applied value, so edits can be detected and rolled back.
 */
@Accessors(chain = true)
@Data
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractStorageArrayDiscoveryItem<T extends AbstractStorageArrayDiscoveryItem<T, S>, S extends DiscoveryItemStateInfo>
        implements DiscoveryItem {

    public static final String HOSTNAME_COLUMN = "hostname";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    @Basic
    @Column(name = HOSTNAME_COLUMN, nullable = false)
    private String hostname;

    @Basic
    @Column(name = "HostnamePrevious", nullable = false)
    private String hostnamePrevious;

    @Basic
    @Column(name = "Username", nullable = false)
    private String username;

    @Basic
    @Column(name = "UsernamePrevious", nullable = false)
    private String usernamePrevious;

    @Basic
    @Column(name = "Password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private S stateInfo;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /**
     * Takes the current values as the new applied snapshot.
     */
    public T applyEditChanges() {
        namePrevious = name;
        hostnamePrevious = hostname;
        usernamePrevious = username;
        passwordPrevious = password;
        return self();
    }

    /**
     * Restores the last applied snapshot.
     */
    public T rollbackEditChanges() {
        name = namePrevious;
        hostname = hostnamePrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        return self();
    }

    /**
     * True when a connection setting differs from its snapshot; a name-only edit is not critical.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(hostname, hostnamePrevious)
                || ObjectUtils.notEqual(username, usernamePrevious)
                || ObjectUtils.notEqual(password, passwordPrevious);
    }

    @Override
    public Stateful.STATE getState() {
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public boolean getPreventModification() {
        return Boolean.TRUE.equals(preventModification);
    }

    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition().isNormal();
    }

    /**
     * Condition is always derived from stateInfo, so it cannot be set directly.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
                || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            return Hierarchical.CONDITION.INACCESSIBLE;
        }
        return Hierarchical.CONDITION.NORMAL;
    }

    @Override
    public String toString() {
        return "Name='" + name + "', hostname=" + hostname;
    }
}
