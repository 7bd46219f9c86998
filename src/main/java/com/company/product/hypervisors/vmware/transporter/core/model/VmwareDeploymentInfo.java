package com.company.product.hypervisors.vmware.transporter.core.model;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.Identifiable;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Where the product deployed a transporter as a VMware VM: the VM it runs as and the SSH port it
 * was set up through.
 */
@Entity
@Table(name = "vmware_DeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VmwareDeploymentInfo implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Null once the VM is no longer in the inventory.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualMachineId")
    private VirtualMachine vm;

    @Basic
    @Column(name = "SshPort")
    private Integer sshPort;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * Deployment records have no name of their own.
     */
    @Override
    public String getName() {
        return null;
    }

    @Override
    public String toString() {
        return "VmwareDeploymentInfo{id=" + id + '}';
    }
}
