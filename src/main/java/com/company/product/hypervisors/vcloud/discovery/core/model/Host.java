package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;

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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An ESXi host of a vCenter under the vCloud Director, keyed by its managed object id.
 */
@Entity(name = "VcloudHost")
@Table(name = "vcloud_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Host implements VirtualHost {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId", nullable = false)
    private VirtualCenter virtualCenter;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Hostname")
    private String hostname;

    /**
     * The host's addresses, comma separated.
     */
    @Basic
    @Column(name = "Ipaddresses")
    private String ipaddresses;

    @Basic
    @Column(name = "MorId", nullable = false)
    private String morId;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "SocketCount")
    private Integer socketCount;

    @Basic
    @Column(name = "CoreCount")
    private Integer coreCount;

    @Basic
    @Column(name = "ThreadCount")
    private Short threadCount;

    @Basic
    @Column(name = "MemorySize")
    private Long memorySize;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        return condition != null && condition.isNormal() && (getParent() == null || getParent().isAccessible());
    }

    @Override
    public Hierarchical getParent() {
        return virtualCenter;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return VcloudConstants.HV_TYPE;
    }

    /**
     * The hostname first, then the host's IP addresses.
     */
    @Override
    public String[] getAddresses() {
        List<String> addresses = new ArrayList<>();
        if (hostname != null && !hostname.isEmpty()) {
            addresses.add(hostname);
        }
        if (ipaddresses != null) {
            for (String address : ipaddresses.split(",")) {
                String trimmed = address.trim();
                if (!trimmed.isEmpty() && !addresses.contains(trimmed)) {
                    addresses.add(trimmed);
                }
            }
        }
        return addresses.toArray(new String[0]);
    }

    /**
     * Hosts are reached through their vCenter, on its port.
     */
    @Override
    public Integer getConnectionPort() {
        return virtualCenter == null ? VirtualCenter.DEFAULT_PORT : virtualCenter.getPort();
    }

    /**
     * Credentials are not stored per host; they are those of the vCenter.
     */
    @Override
    public HostMountCredential getHostMountCredential() {
        return virtualCenter == null ? null
                : new HostMountCredential().setUsername(virtualCenter.getUsername()).setPassword(virtualCenter.getPassword());
    }

    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        return new LicensedUnitIdentifier(VcloudConstants.HV_TYPE, VcloudConstants.TYPE.VCLOUD_HOST.name(), uuid, getName(),
                InventoryTypeService.toVid(this));
    }
}
