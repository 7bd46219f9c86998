package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.model.AbstractVirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;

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

/**
 * JPA entity for one Nutanix host. A host belongs either to a cluster or directly to a discovery
 * item, and the cluster takes precedence wherever both matter. Setters return this so they can be
 * chained.
 */
@Getter
@Setter
@Accessors(chain = true, prefix = "")
@Entity
@Table(name = "nutanix_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NutanixHost extends AbstractVirtualHost<NutanixHost, NutanixDiscoveryItem, NutanixCluster> {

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

    /**
     * The hypervisor of the node as Prism names it, for example "kKvm" for AHV.
     */
    @Basic
    @Column(name = "HypervisorType")
    private String hypervisorType;

    /**
     * Whether the node is in maintenance mode, when Prism tells.
     */
    @Basic
    @Column(name = "MaintenanceMode")
    private Boolean maintenanceMode;

    @Override
    protected NutanixHost newInstance() {
        return new NutanixHost();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NUTANIX;
    }

    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // The licensed unit key joins uuid and hostname, so uuid "x" with hostname "pve1" gives
        // "x_pve1". A change to either value yields a different key.
        return new LicensedUnitIdentifier(CommonConstants.HvType.NUTANIX,
            NutanixConstants.TYPE.NUTANIX_HOST.name(),
            getUuid() + "_" + getHostname(),
            getName(),
            InventoryTypeService.toVid(this));
    }

    public Long getHwVersion() {
        return NutanixUtils.extractHwVersion(getVersion());
    }

    @Override
    public boolean isUnsupported() {
        // Out of range on either side counts as unsupported.
        return !NutanixUtils.isSupportedVersion(getVersion());
    }
}
