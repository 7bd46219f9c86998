package com.company.product.hypervisors.hyperv.transporter.core.model;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.core.model.Identifiable;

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

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Links a transporter deployed by the product to the Hyper-V hosts it serves. Hosts are only
 * refreshed through this entity; they are never persisted or removed with it.
 */
@Entity
@Table(name = "hyperv_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HypervDeploymentInfo implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToMany(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
    @JoinTable(name = "hyperv_RemoteNodesDeploymentInfoHosts",
            joinColumns = @JoinColumn(name = "Id"),
            inverseJoinColumns = @JoinColumn(name = "HostId")
    )
    private List<HypervHost> hypervHosts;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Deployment records have no name.
        return null;
    }

    public List<HypervHost> getHypervHosts() {
        return hypervHosts;
    }

    public HypervDeploymentInfo setHypervHosts(List<HypervHost> hypervHosts) {
        this.hypervHosts = hypervHosts;
        return this;
    }

    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public HypervDeploymentInfo setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public String toString() {
        // Only the id, so printing does not load the lazy host list.
        return "HypervDeploymentInfo{id=" + id + '}';
    }
}
