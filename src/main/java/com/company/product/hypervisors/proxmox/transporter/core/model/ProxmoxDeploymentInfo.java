/*
 * Persists one remote-nodes deployment as a JPA entity held in Hibernate's read-write second-level
 * cache: the Proxmox hosts that belong to it and a master tenant identifier. The hosts sit in a
 * lazily loaded many-to-many join table. addProxmoxHost and removeProxmoxHosts match hosts by
 * database id rather than by object identity, so separate copies of the same host count as one.
 * The deployment's proxy transporter is resolved through ProxmoxUtils, which reattaches this
 * entity and reads the first host's discovery item.
 */
package com.company.product.hypervisors.proxmox.transporter.core.model;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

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
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "proxmox_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ProxmoxDeploymentInfo implements Identifiable {

    /**
     * Holds the Java field name of masterTenantVid as a string.
     */
    public static String MASTER_VID_FIELD = "masterTenantVid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Only REFRESH cascades, so saving or deleting a deployment changes join-table rows but never
     * saves or deletes the hosts themselves. Because the list is lazy, it must be read while the
     * entity is attached to a session, which is why ProxmoxUtils reattaches the entity before
     * walking it.
     */
    @ManyToMany(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
    @JoinTable(name = "proxmox_RemoteNodesDeploymentInfoHosts",
            joinColumns = @JoinColumn(name = "Id"),
            inverseJoinColumns = @JoinColumn(name = "HostId")
    )
    private List<ProxmoxHost> proxmoxHosts;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    public ProxmoxDeploymentInfo() {
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Deployments have no display name, so callers going through Identifiable get null.
        return null;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public List<ProxmoxHost> getProxmoxHosts() {
        return proxmoxHosts;
    }

    public ProxmoxDeploymentInfo setProxmoxHosts(final List<ProxmoxHost> proxmoxHosts) {
        this.proxmoxHosts = proxmoxHosts;
        return this;
    }

    /**
     * Creates the list on first use and skips a host whose id is already present. For example,
     * adding two separate objects that both have id 7 leaves one entry. Returns this for chaining.
     */
    public ProxmoxDeploymentInfo addProxmoxHost(final ProxmoxHost proxmoxHost) {
        if (proxmoxHosts == null) {
            proxmoxHosts = new ArrayList<>();
        }
        if (!ProxmoxDeploymentInfo.contains(proxmoxHosts, proxmoxHost)) {
            proxmoxHosts.add(proxmoxHost);
        }
        return this;
    }

    /**
     * Does nothing when no host list was ever set. Otherwise each given host removes at most one
     * entry, matched by id.
     */
    public void removeProxmoxHosts(List<ProxmoxHost> proxmoxHostList) {
        if (proxmoxHosts == null) {
            return;
        }
        for (ProxmoxHost pr : proxmoxHostList) {
            ProxmoxDeploymentInfo.remove(proxmoxHosts, pr);
        }
    }

    /**
     * Compares getId() values with equals, so membership depends only on database ids.
     */
    private static boolean contains(final List<ProxmoxHost> hosts, final ProxmoxHost host) {
        for (ProxmoxHost host1 : hosts) {
            if (host1.getId().equals(host.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes through the iterator so the list can change during the walk, and stops after the
     * first id match.
     */
    private static void remove(final List<ProxmoxHost> hosts, final ProxmoxHost host) {
        for (Iterator<ProxmoxHost> it = hosts.iterator(); it.hasNext(); ) {
            ProxmoxHost host1 = it.next();
            if (host1.getId().equals(host.getId())) {
                it.remove();
                return;
            }
        }
    }

    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public ProxmoxDeploymentInfo setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Delegates to ProxmoxUtils, which opens its own read through the resolver.
     */
    public TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr) throws Exception {
        return ProxmoxUtils.getProxyTransporterFromDeploymentInfo(gr, this);
    }

    /**
     * Prints only the id, so calling it never loads the lazy host list.
     */
    @Override
    public String toString() {
        return "ProxmoxDeploymentInfo{" +
                "id=" + id +
                '}';
    }
}
