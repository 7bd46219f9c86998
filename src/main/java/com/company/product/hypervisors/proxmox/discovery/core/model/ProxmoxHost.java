/*
 * Persists a Proxmox host as a cached JPA entity and adds the Proxmox-specific parts to the
 * generic virtual host base class: the hypervisor type, a licensing identity, a hardware version
 * and a supported-version check. Every derived value is computed on demand from the stored uuid,
 * hostname, name and version, so none of it is persisted or kept in step by setters.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.model.AbstractVirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Getter
@Setter
@Accessors(chain = true, prefix = "")
@Entity
@Table(name = "proxmox_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ProxmoxHost extends AbstractVirtualHost<ProxmoxHost, ProxmoxDiscoveryItem, ProxmoxCluster> {

    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_CLUSTER = "cluster";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_SERVICE_TAG = "serviceTag";
    public static final String COLUMN_HOSTNAME = "hostname";
    public static final String VERSION_UNKNOWN = "0";
    public static final String MASTER_TENANT_VID_COLUMN = "masterTenantVid";

    /**
     * The base class calls this when it needs a fresh instance of the concrete subtype, so copies
     * stay ProxmoxHost rather than the generic host.
     */
    @Override
    protected ProxmoxHost newInstance() {
        return new ProxmoxHost();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PROXMOX;
    }

    /**
     * The unit key joins uuid and hostname with an underscore, e.g. uuid "abc" and hostname "pve1"
     * give "abc_pve1"; a null part is rendered as the text "null" by string concatenation.
     */
    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        return new LicensedUnitIdentifier(CommonConstants.HvType.PROXMOX,
            ProxmoxConstants.TYPE.PROXMOX_HOST.name(),
            getUuid() + "_" + getHostname(),
            getName(),
            InventoryTypeService.toVid(this));
    }

    /**
     * Maps the stored version string to the highest hardware version that version supports.
     */
    public Long getHwVersion() {
        return ProxmoxUtils.getMaxSupportedHwVersion(getVersion());
    }

    public HostIdentityInfo getIdentityInfo() {
        return new HostIdentityInfo(getName(), getUuid(), getHostname(), getVersion());
    }

    /**
     * Both range checks receive the same stored version, so a host counts as unsupported when it
     * is either newer than the maximum or older than the minimum.
     */
    @Override
    public boolean isUnsupported() {
        return ProxmoxUtils.isAboveMaximumSupportProxmoxVersion(getVersion()) || ProxmoxUtils.isBelowMinimumSupportedVersion(getVersion());
    }
}
