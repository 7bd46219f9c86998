package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A virtual network adapter of a VM.
 */
@Entity(name = "VmwareVirtualNic")
@Table(name = "vmware_VirtualNicks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualNic extends AbstractVmwareVmDevice<VirtualNic> implements VmVirtualNic {

    @Basic
    @Column(name = "Mac")
    private String mac;

    /**
     * Null when the adapter is not connected to a known network.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NetworkId")
    private Network network;

    @Override
    public String getNicIdentifier() {
        return String.valueOf(getIdentifier());
    }
}
