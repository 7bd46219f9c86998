package com.company.product.hypervisors.physical.transporter.core.model;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Links a transporter deployed by the product to the physical machine it was deployed on. The
 * machine is only refreshed through this entity; it is never persisted or removed with it.
 */
@Entity
@Table(name = PhysicalConstants.TABLE_RNODES_DEPLOYMENT_INFO)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PhysicalDeploymentInfo implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
    @JoinColumn(name = "PhysicalMachineId")
    private PhysicalMachine physicalMachine;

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

    public PhysicalMachine getPhysicalMachine() {
        return physicalMachine;
    }

    public PhysicalDeploymentInfo setPhysicalMachine(PhysicalMachine physicalMachine) {
        this.physicalMachine = physicalMachine;
        return this;
    }

    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public PhysicalDeploymentInfo setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public String toString() {
        // Only the id, so printing does not load the lazy machine.
        return "PhysicalDeploymentInfo{id=" + id + '}';
    }
}
