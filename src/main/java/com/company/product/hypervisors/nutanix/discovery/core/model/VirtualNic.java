package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractVmVirtualNic;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * NIC of a Nutanix VM. Its parent, condition, accessibility and discovery item all come from
 * installedInVm, which therefore must be set.
 */
@Entity(name = "NutanixVirtualNic")
@Table(name = "nutanix_VirtualNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualNic extends AbstractVmVirtualNic<VirtualNic, VirtualMachine, Network, NutanixDiscoveryItem> {

        @Override
        protected VirtualNic newInstance() {
                return new VirtualNic();
        }
}
