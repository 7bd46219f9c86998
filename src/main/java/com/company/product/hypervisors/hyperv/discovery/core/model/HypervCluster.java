package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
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
import lombok.experimental.FieldNameConstants;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A Hyper-V failover cluster, discovered through a discovery item of type CLUSTER. The fqdn is
 * the cluster's network name that its nodes' names resolve against.
 */
@Entity(name = "HypervCluster")
@Table(name = "hyperv_Clusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@FieldNameConstants
public class HypervCluster implements Hierarchical, DiscoveryItemAware<HypervDiscoveryItem>, UnsupportedVersionTrackingAware, CanAssignToTenant {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private HypervDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Fqdn", nullable = true)
    private String fqdn;

    /**
     * Hyper-V version of the cluster's nodes.
     */
    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        return condition.isNormal() && discoveryItem.isAccessible();
    }

    @Override
    public boolean isUnsupported() {
        return HypervUtils.isAboveMaximumSupportHypervVersion(version);
    }

    @Override
    public String getTrackingKey() {
        return version;
    }

    @Override
    public boolean hasChildItem() {
        return true;
    }
}
