package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * NIC of a Proxmox VM. Its parent, condition, accessibility and discovery item all come from
 * installedInVm, which therefore must be set.
 */
@Entity(name = "ProxmoxVirtualNic")
@Table(name = "proxmox_VirtualNics")
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualNic implements VmVirtualNic, DiscoveryItemAware<ProxmoxDiscoveryItem>,CanAssignToTenant {
        public static final String NETWORK_COLUMN = "network";
        public static final String VM_COLUMN = "installedInVm";

        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        @Column(name = "Id")
        @Getter
        private Long id;

        @Basic
        @Column(name = "Name", nullable = false)
        @Getter
        private String name;

        @Basic
        @Column(name = "Uuid", nullable = false)
        @Getter
        private String uuid;

        @Basic
        @Column(name = "Mac", nullable = false)
        @Getter
        private String mac;

        /**
         * Owning side of VirtualMachine.virtualNics. A NIC row cannot exist without its VM.
         */
        @ManyToOne
        @JoinColumn(name = "VirtualMachineId", nullable = false)
        @Getter
        @Setter
        private VirtualMachine installedInVm;

        /**
         * Optional; VirtualMachine.getNetworks skips NICs where this is null.
         */
        @ManyToOne
        @JoinColumn(name = "NetworkId")
        @Setter
        @Getter
        private Network network;

        @Column(name = "Updated")
        @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
        @Getter
        private DateTime updated;

        @Basic
        @Column(name = "MasterTenantVid")
        private String masterTenantVid;

        @Basic
        @Column(name = "VlanTag")
        @Getter
        private Integer vlanTag;

        @Override
        public Hierarchical getParent() {
                return installedInVm;
        }

        @Override
        public boolean isAccessible() {
                return installedInVm.isAccessible();
        }

        @Override
        public Hierarchical.CONDITION getCondition() {
                return installedInVm.getCondition();
        }

        @Override
        public void setCondition(final Hierarchical.CONDITION condition) {
                // Condition always mirrors the owning VM, so it cannot be set per NIC.
                throw new FeatureNotSupportedException();
        }

        @Override
        public String getNicIdentifier() {
                // The MAC address serves as the NIC identifier.
                return getMac();
        }

        @Override
        public ProxmoxDiscoveryItem getDiscoveryItem() {
                return installedInVm.getDiscoveryItem();
        }

        @Override
        public VirtualNic cloneInstance(final String masterTenantVid) {
                // The copy gets the source uuid and the given tenant vid. The VM and network links
                // are left unset.
                final VirtualNic nic = new VirtualNic().setUuid(getUuid()).setMasterTenantVid(masterTenantVid);
                nic.update(this);
                return nic;
        }

        @Override
        public VirtualNic updateItem(final Identifiable newItem) {
                update((VirtualNic) newItem);
                return this;
        }

        @Override
        public String getMasterTenantVid() {
                return masterTenantVid;
        }

        /**
         * Copies name, uuid, MAC and VLAN tag only; the VM and network links stay as they are.
         * updated is stamped with the current time.
         */
        private void update(final VirtualNic nic) {
                setName(nic.getName()).setUuid(nic.getUuid()).setMac(nic.getMac()).setVlanTag(nic.getVlanTag())
                                .setUpdated(DatetimeUtils.getCurrentDatetime());
        }
}
