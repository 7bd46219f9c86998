package com.company.product.services.hypervisor.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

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

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An S3 compatible object storage account, with the columns and rules shared by the discovery item entities of such
 * storage types; each names its own table and the collection tables of its regions. Each editable setting has a
 * "Previous" twin that holds the last applied value, so edits can be detected and rolled back. Setters return this
 * because of chained accessors.
 */
@Accessors(chain = true)
@Data
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractObjectStorageDiscoveryItem<T extends AbstractObjectStorageDiscoveryItem<T, S>, S extends DiscoveryItemStateInfo>
        implements DiscoveryItem {

    /**
     * Shared by the column mappings below, so renaming a constant also renames its column.
     */
    public static final String ACCESS_KEY_COLUMN = "accessKey";
    public static final String END_POINT_COLUMN = "endpoint";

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
    @Column(name = ACCESS_KEY_COLUMN, nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String accessKey;

    @Basic
    @Column(name = "AccessKeyPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String accessKeyPrevious;

    @Basic
    @Column(name = "SecretAccessKey", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String secretAccessKey;

    @Basic
    @Column(name = "SecretAccessKeyPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String secretAccessKeyPrevious;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    @Basic
    @Column(name = END_POINT_COLUMN)
    private String endpoint;

    @Basic
    @Column(name = "endpointPrevious")
    private String endpointPrevious;

    @Basic
    @Column(name = "pinnedKey")
    private String pinnedKey;

    @Basic
    @Column(name = "pinnedKeyPrevious")
    private String pinnedKeyPrevious;

    @Basic
    @Column(name = "isAcceptNewCertificateAutomatically")
    private Boolean isAcceptNewCertificateAutomatically;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private S stateInfo;

    public abstract List<String> getRegions();

    public abstract T setRegions(List<String> regions);

    public abstract List<String> getRegionsPrevious();

    public abstract T setRegionsPrevious(List<String> regionsPrevious);

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setId(Long id) {
        this.id = id;
        return self();
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setNamePrevious(String namePrevious) {
        this.namePrevious = namePrevious;
        return self();
    }

    public T setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return self();
    }

    public T setAccessKeyPrevious(String accessKeyPrevious) {
        this.accessKeyPrevious = accessKeyPrevious;
        return self();
    }

    public T setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
        return self();
    }

    public T setSecretAccessKeyPrevious(String secretAccessKeyPrevious) {
        this.secretAccessKeyPrevious = secretAccessKeyPrevious;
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

    public T setViewed(DateTime viewed) {
        this.viewed = viewed;
        return self();
    }

    public T setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return self();
    }

    public T setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return self();
    }

    public T setEndpointPrevious(String endpointPrevious) {
        this.endpointPrevious = endpointPrevious;
        return self();
    }

    public T setPinnedKey(String pinnedKey) {
        this.pinnedKey = pinnedKey;
        return self();
    }

    public T setPinnedKeyPrevious(String pinnedKeyPrevious) {
        this.pinnedKeyPrevious = pinnedKeyPrevious;
        return self();
    }

    public T setIsAcceptNewCertificateAutomatically(Boolean isAcceptNewCertificateAutomatically) {
        this.isAcceptNewCertificateAutomatically = isAcceptNewCertificateAutomatically;
        return self();
    }

    public T setStateInfo(S stateInfo) {
        this.stateInfo = stateInfo;
        return self();
    }

    /**
     * Takes the current values as the new applied snapshot. Regions are copied into a new list so
     * later edits to regions cannot change the snapshot. The name is stored here, but
     * areCriticalChanges never compares it.
     */
    public T applyEditChanges() {
        namePrevious = name;
        accessKeyPrevious = accessKey;
        secretAccessKeyPrevious = secretAccessKey;
        setRegionsPrevious(getRegions() == null ? null : new ArrayList<>(getRegions()));
        endpointPrevious = endpoint == null ? null : endpoint;
        pinnedKeyPrevious = pinnedKey;
        return self();
    }

    /**
     * Restores the last applied snapshot. Regions get a fresh list so the restored list and the
     * snapshot stay independent.
     */
    public T rollbackEditChanges() {
        name = namePrevious;
        accessKey = accessKeyPrevious;
        secretAccessKey = secretAccessKeyPrevious;
        setRegions(getRegionsPrevious() == null ? null : new ArrayList<>(getRegionsPrevious()));
        endpoint = endpointPrevious == null ? null : endpointPrevious;
        pinnedKey = pinnedKeyPrevious;
        return self();
    }

    /**
     * True when a connection-related value differs from its snapshot. A name-only edit returns
     * false. Call it before applyEditChanges, because afterwards every pair is equal.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(accessKey, accessKeyPrevious) || ObjectUtils.notEqual(secretAccessKey, secretAccessKeyPrevious)
                || !CollectionUtils.equals(getRegions(), getRegionsPrevious()) || ObjectUtils.notEqual(endpoint, endpointPrevious)
                || ObjectUtils.notEqual(pinnedKey, pinnedKeyPrevious);
    }

    @Override
    public Stateful.STATE getState() {
        // A missing state info reads as INACCESSIBLE, not null.
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public boolean sharesSameDiscoveryItem(Hierarchical item) {
        if (item == null) {
            return false;
        }
        DiscoveryItem di = CommonUtils.getDiscoveryItem(item);
        TypeInfo typeInfoDi = InventoryTypeService.getTypeInfoFromInstance(di);
        TypeInfo typeInfoThis = InventoryTypeService.getTypeInfoFromInstance(this);
        // The item matches only when it resolves to a discovery item of the same inventory type
        // with an equal id.
        return di != null && typeInfoDi.getType().equals(typeInfoThis.getType()) && di.getId().equals(getId());
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        // Accessible only when the derived condition is NORMAL.
        return getCondition() != null && getCondition().isNormal();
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
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        // Missing state info, INACCESSIBLE and ERROR all map to INACCESSIBLE. Every other state
        // counts as NORMAL.
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
                || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    @Override
    public String toString() {
        return "AccountName='" + name + "', accessKey=" + accessKey;
    }

    /**
     * Null or empty values are returned unchanged.
     */
    public String getPinnedKeyWithoutIp() {
        if (pinnedKey == null || pinnedKey.isEmpty()) {
            return pinnedKey;
        }
        // Keeps the text before the first comma, for example "k1,x" gives "k1". A value with no
        // comma comes back whole.
        return pinnedKey.split(",")[0];
    }
}
