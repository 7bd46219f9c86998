package com.company.product.hypervisors.azure.discovery.core.model;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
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

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An Azure storage account added to the inventory, reached through an app registration of its
 * tenant. Each editable credential has a "Previous" twin holding the
 * last applied value, so edits can be detected and rolled back.
 */
@Accessors(chain = true)
@Data
@Entity
@Table(name = AzureConstants.TABLE_DISCOVERY_ITEM)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AzureDiscoveryItem implements DiscoveryItem {

    /**
     * The kind of the storage account; only these kinds can hold blob containers.
     */
    public enum STORAGE_ACCOUNT_TYPE {
        STORAGE,
        BLOB_STORAGE,
        STORAGE_V2,
        BLOCK_BLOB_STORAGE
    }

    /**
     * The default access tier of the storage account.
     */
    public enum ACCESS_TIER {
        HOT,
        COOL,
        COLD,
        PREMIUM
    }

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
    @Column(name = "StorageAccount", nullable = false)
    private String storageAccount;

    @Basic
    @Column(name = "StorageAccountPrevious", nullable = false)
    private String storageAccountPrevious;

    @Basic
    @Column(name = "TenantId", nullable = false)
    private String tenantId;

    @Basic
    @Column(name = "TenantIdPrevious", nullable = false)
    private String tenantIdPrevious;

    @Basic
    @Column(name = "ClientId", nullable = false)
    private String clientId;

    @Basic
    @Column(name = "ClientIdPrevious", nullable = false)
    private String clientIdPrevious;

    @Basic
    @Column(name = "ClientSecret", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientSecret;

    @Basic
    @Column(name = "ClientSecretPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientSecretPrevious;

    @Basic
    @Column(name = "StorageAccountType")
    private STORAGE_ACCOUNT_TYPE storageAccountType;

    @Basic
    @Column(name = "AccessTier")
    private ACCESS_TIER accessTier;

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
    private AzureStateInfo stateInfo;

    /**
     * Takes the current values as the new applied snapshot.
     */
    public AzureDiscoveryItem applyEditChanges() {
        namePrevious = name;
        storageAccountPrevious = storageAccount;
        tenantIdPrevious = tenantId;
        clientIdPrevious = clientId;
        clientSecretPrevious = clientSecret;
        return this;
    }

    /**
     * Restores the last applied snapshot.
     */
    public AzureDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        storageAccount = storageAccountPrevious;
        tenantId = tenantIdPrevious;
        clientId = clientIdPrevious;
        clientSecret = clientSecretPrevious;
        return this;
    }

    /**
     * True when a credential differs from its snapshot; a name-only edit is not critical.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(storageAccount, storageAccountPrevious)
                || ObjectUtils.notEqual(tenantId, tenantIdPrevious)
                || ObjectUtils.notEqual(clientId, clientIdPrevious)
                || ObjectUtils.notEqual(clientSecret, clientSecretPrevious);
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
        return "AccountName='" + name + "', storageAccount=" + storageAccount;
    }
}
