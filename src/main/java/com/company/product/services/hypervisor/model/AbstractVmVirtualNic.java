package com.company.product.services.hypervisor.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * NIC of a VM, with the columns and rules shared by the NIC entities of the hypervisor types; each names its own
 * entity and table. Its parent, condition, accessibility and discovery item all come from installedInVm, which
 * therefore must be set. The setters return the entity's own type, so chaining stays on it.
 */
@MappedSuperclass
@Accessors(chain = true)
@Access(AccessType.FIELD)
public abstract class AbstractVmVirtualNic<T extends AbstractVmVirtualNic<T, V, N, D>, V extends Hierarchical & DiscoveryItemAware<D>,
        N extends Net, D extends DiscoveryItem> implements VmVirtualNic, DiscoveryItemAware<D>, CanAssignToTenant {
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
        private V installedInVm;

        /**
         * Optional; VirtualMachine.getNetworks skips NICs where this is null.
         */
        @ManyToOne
        @JoinColumn(name = "NetworkId")
        @Getter
        private N network;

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

        /**
         * A new instance of the entity's own type.
         */
        protected abstract T newInstance();

        @SuppressWarnings("unchecked")
        private T self() {
                return (T) this;
        }

        public T setId(final Long id) {
                this.id = id;
                return self();
        }

        public T setName(final String name) {
                this.name = name;
                return self();
        }

        public T setUuid(final String uuid) {
                this.uuid = uuid;
                return self();
        }

        public T setMac(final String mac) {
                this.mac = mac;
                return self();
        }

        public T setInstalledInVm(final V installedInVm) {
                this.installedInVm = installedInVm;
                return self();
        }

        public T setNetwork(final N network) {
                this.network = network;
                return self();
        }

        public T setUpdated(final DateTime updated) {
                this.updated = updated;
                return self();
        }

        public T setMasterTenantVid(final String masterTenantVid) {
                this.masterTenantVid = masterTenantVid;
                return self();
        }

        public T setVlanTag(final Integer vlanTag) {
                this.vlanTag = vlanTag;
                return self();
        }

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
        public D getDiscoveryItem() {
                return installedInVm.getDiscoveryItem();
        }

        @Override
        public T cloneInstance(final String masterTenantVid) {
                // The copy gets the source uuid and the given tenant vid. The VM and network links
                // are left unset.
                final T nic = newInstance().setUuid(getUuid()).setMasterTenantVid(masterTenantVid);
                ((AbstractVmVirtualNic<T, V, N, D>) nic).update(self());
                return nic;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T updateItem(final Identifiable newItem) {
                // Only a NIC of this entity's own type is accepted; any other Identifiable fails the cast.
                update((T) getClass().cast(newItem));
                return self();
        }

        @Override
        public String getMasterTenantVid() {
                return masterTenantVid;
        }

        /**
         * Copies name, uuid, MAC and VLAN tag only; the VM and network links stay as they are.
         * updated is stamped with the current time.
         */
        private void update(final T nic) {
                setName(nic.getName()).setUuid(nic.getUuid()).setMac(nic.getMac()).setVlanTag(nic.getVlanTag())
                                .setUpdated(DatetimeUtils.getCurrentDatetime());
        }
}
