package com.company.product.services.hypervisor.model;

import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A host of a hypervisor, with the columns and rules shared by the host entities of the hypervisor types; each names
 * its own table, adds its own columns and tells its licensed unit and supported versions. A host belongs either to a
 * cluster or directly to a discovery item, and the cluster takes precedence wherever both matter. The setters return
 * the entity's own type, so chaining stays on it.
 */
@Getter
@Accessors(chain = true, prefix = "")
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractVirtualHost<T extends AbstractVirtualHost<T, D, C>, D extends AbstractHostDiscoveryItem<D, ?>,
        C extends AbstractVirtualCluster<C, D>>
    implements VirtualHost, DiscoveryItemAware<D>, UnsupportedVersionTrackingAware, CanAssignToTenant {

    /**
     * These constants are entity field names for queries, not table column names; for example
     * COLUMN_UUID is "uuid" while the column is "Uuid".
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_CLUSTER = "cluster";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_SERVICE_TAG = "serviceTag";
    public static final String COLUMN_HOSTNAME = "hostname";
    public static final String VERSION_UNKNOWN = "0";
    public static final String MASTER_TENANT_VID_COLUMN = "masterTenantVid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId")
    private D discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId")
    private C cluster;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Hostname", nullable = false)
    private String hostname;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    @Basic
    @Column(name = "SocketCount", nullable = false)
    private Integer socketCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    private Long memorySize;

    @Basic
    @Column(name = "Version", nullable = false)
    private String version;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * A new instance of the entity's own type.
     */
    protected abstract T newInstance();

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setId(Long id) {
        this.id = id;
        return self();
    }

    public T setDiscoveryItem(D discoveryItem) {
        this.discoveryItem = discoveryItem;
        return self();
    }

    public T setCluster(C cluster) {
        this.cluster = cluster;
        return self();
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setUuid(String uuid) {
        this.uuid = uuid;
        return self();
    }

    public T setHostname(String hostname) {
        this.hostname = hostname;
        return self();
    }

    public T setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return self();
    }

    public T setSocketCount(Integer socketCount) {
        this.socketCount = socketCount;
        return self();
    }

    public T setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return self();
    }

    public T setVersion(String version) {
        this.version = version;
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

    public T setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return self();
    }

    // the part of the uuid after the first slash
    public String getApiHostId() {
        // With uuid "a/b/c" this yields "b/c". A uuid without a slash yields an empty string, and
        // a null uuid yields null.
        return StringUtils.substringAfter(uuid, "/");
    }

    @Override
    public Hierarchical getParent() {
        // A clustered host reports its cluster as parent, and only a standalone host reports its
        // discovery item.
        return ObjectUtils.firstNonNull(cluster, discoveryItem);
    }

    @Override
    public boolean isAccessible() {
        // Short-circuits, so the parent is consulted only when this host's own condition is
        // normal.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Integer getSocketCount() {
        return socketCount;
    }

    @Override
    public D getDiscoveryItem() {
        // For clustered hosts the cluster's discovery item is authoritative, and the host's own
        // discoveryItem field is ignored.
        return (cluster != null) ? cluster.getDiscoveryItem() : discoveryItem;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public Integer getConnectionPort() {
        // The port is taken from the discovery item resolved above, which for clustered hosts goes
        // through the cluster.
        return getDiscoveryItem().getPort();
    }

    @Override
    public String[] getAddresses() {
        return new String[] {getHostNameOrIp()};
    }

    @Override
    public HostMountCredential getHostMountCredential() {
        // falls back to the login credential when no credential vid is set
        return new HostMountCredential()
            .setUsername(getDiscoveryItem().getUsername())
            .setPassword(getDiscoveryItem().getPassword())
            .setCredentialVid(getDiscoveryItem().getCredentialVid() != null ? getDiscoveryItem().getCredentialVid() : getDiscoveryItem().getLoginCredentialVid());
    }

    @Override
    public Integer getCoreCount() {
        return coreCount;
    }

    public String getHostNameOrIp() {
        // A standalone host is reached through the discovery item's host address, and a cluster
        // member through its own hostname.
        return (cluster == null) ? discoveryItem.getHost() : hostname;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
            "id=" + id +
            ", discoveryItem=" + discoveryItem +
            ", cluster=" + cluster +
            ", name='" + name + '\'' +
            ", uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
            ", hostname='" + hostname + '\'' +
            ", condition=" + condition +
            ", coreCount=" + coreCount +
            ", socketCount=" + socketCount +
            ", memorySize=" + memorySize +
            ", version=" + version +
            ", added=" + added +
            ", updated=" + updated +
            '}';
    }

    @Override
    public String getTrackingKey() {
        // Unsupported-version tracking is keyed by the version string alone.
        return getVersion();
    }

    @Override
    public boolean hasChildItem() {
        return false;
    }

    @Override
    public Identifiable cloneInstance(final String masterTenantVid) {
        // Id, discoveryItem and cluster are not copied, so the clone is a new row bound only to
        // the given tenant. Added is stamped now, and update() then stamps updated.
        AbstractVirtualHost<T, D, C> host = newInstance()
            .setUuid(uuid)
            .setAdded(DatetimeUtils.getCurrentDatetime())
            .setMasterTenantVid(masterTenantVid);
        host.update(self());

        return host;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Identifiable updateItem(final Identifiable newItem) {
        // Throws ClassCastException unless newItem is a host of this entity's own type.
        update((T) getClass().cast(newItem));
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    private void update(T host) {
        // Copies discovered attributes only. Id, discoveryItem, cluster, added and masterTenantVid
        // keep their current values, and updated is always reset to now.
        setName(host.getName())
            .setUuid(host.getUuid())
            .setVersion(host.getVersion())
            .setSocketCount(host.getSocketCount())
            .setCoreCount(host.getCoreCount())
            .setMemorySize(host.getMemorySize())
            .setHostname(host.getHostname())
            .setUpdated(DatetimeUtils.getCurrentDatetime());

        // setCondition returns void, so it cannot be part of the setter chain.
        setCondition(host.getCondition());
    }
}
