package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.hypervisor.model.AbstractVirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;

@Entity(name = "NutanixVirtualMachine")
@Table(name = "nutanix_VirtualMachines")
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachine extends AbstractVirtualMachine<VirtualMachine, VirtualDisk, VirtualNic, OriginalInfo>
                implements DiscoveryItemAware<NutanixDiscoveryItem> {

        /**
         * Property names and paths for criteria queries. The dotted ones (COLUMN_DI,
         * COLUMN_CLUSTER) join through host.
         */
                public static final String COLUMN_HOST = "currentHost";
        public static final String COLUMN_CLUSTER = "cluster";
        public static final String COLUMN_DI = COLUMN_CLUSTER + ".discoveryItem";

        /**
         * Required and lazily loaded. getParent and getDiscoveryItem dereference it, so they need
         * it loaded or an open session.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "ClusterId", nullable = false)
        @Getter
        private NutanixCluster cluster;

        /** The host the VM currently runs on; null while it is powered off. */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "CurrentHostId", nullable = true)
        @Getter
        private NutanixHost currentHost;

        /**
         * Ordered oldest first, so the last element is the newest savepoint. getLastSavepoint and
         * getLastSavepointUuid depend on this order.
         */
        @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
        @JoinColumn(name = "NutanixVmSavepointId", nullable = true)
        @OrderBy(clause = "created ASC")
        @Setter
        private List<Savepoint> savepoints;

        /**
         * May be null on a fresh instance; getIpAddresses hides that behind an empty list.
         */
        @ElementCollection
        @JoinTable(name = "nutanix_IpAddress",
                                        joinColumns = { @JoinColumn(name = "NutanixVirtualMachineId") })
        @Column(name = "IpAddress")
        @Getter
        private List<String> ipAddress;

        @Override
        protected VirtualMachine newInstance() {
                return new VirtualMachine();
        }

        @Override
        public CommonConstants.HvType getHvType() {
                return CommonConstants.HvType.NUTANIX;
        }

        @Override
        public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
                // The unit id joins the name's hash code and the uuid. For name "a" (hash 97) it
                // reads "97_" followed by the uuid, so renaming a VM changes its licensed unit id.
                return CollectionUtils.set(new LicensedUnitIdentifier(CommonConstants.HvType.NUTANIX,
                                                NutanixConstants.TYPE.NUTANIX_VM.name(),
                                                getName().hashCode() + "_" + getUuid(), getName(),
                                                InventoryTypeService.toVid(this)));
        }

        @Override
        public NutanixHost getHost() {
                return currentHost;
        }

        @Override
        public Hierarchical getParent() {
                return cluster;
        }

        @Override
        public Collection<String> getStorages() {
                // The set keeps each storage name once when several disks share a storage. Every
                // disk is expected to have a storage.
                final Set<String> storages = new HashSet<>(getVirtualDisks().size());
                for (final VirtualDisk item : getVirtualDisks()) {
                        if (item.getStorageContainer() != null) {
                                storages.add(item.getStorageContainer().getName());
                        }
                }
                return storages;
        }

        @Override
        public String getSubType() {
                // A null isTemplate is reported as a plain VM.
                return Boolean.TRUE.equals(getIsTemplate()) ? NutanixConstants.VM_TYPE.TEMPLATE.toString()
                                : NutanixConstants.VM_TYPE.VM.toString();
        }

        @Override
        public NutanixDiscoveryItem getDiscoveryItem() {
                return cluster.getDiscoveryItem();
        }

        /** The first guest IP address reported for the VM, or null when it has none. */
        public String getPrimaryIpAddress() {
                final List<String> addresses = getIpAddresses();
                return addresses.isEmpty() ? null : addresses.get(0);
        }

        /** The MAC address of the VM's first NIC, or null when it has none. */
        public String getPrimaryMacAddress() {
                return getVirtualNics() == null || getVirtualNics().isEmpty() ? null : getVirtualNics().get(0).getMac();
        }

        public VirtualMachine setHost(final NutanixHost host) {
                this.currentHost = host;
                return this;
        }

        public VirtualMachine setIpAddresses(final List<String> ipAddresses) {
                ipAddress = ipAddresses;
                return this;
        }

        @Override
        public com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE getOsType() {
                // No OS type gives UNKNOWN. Any other value that is not recognised as Windows is
                // reported as LINUX.
                if (getReportedOsType() == null) {
                        return com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.UNKNOWN;
                }
                return getReportedOsType().toLowerCase().contains("win")
                                ? com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.WINDOWS
                                : com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.LINUX;
        }

        @Override
        public String toString() {
                // Prints only the VM's own columns, so logging it does not touch the lazy host or
                // the child collections.
                return "VirtualMachine" + "{" + "id=" + getId() + ", name='" + getName() + '\'' + ", uuid='" + getUuid() + '\'' + '}';
        }

        @Override
        public UnsupportedVersionTrackingAware getFirstItemCheck() {
                // proxmox is tracked on cluster level
                return getCluster();
        }

        /**
         * The host is checked after the cluster.
         */
        @Override
        public UnsupportedVersionTrackingAware getSecondItemCheck() {
                return getCurrentHost();
        }

        @Override
        public List<Savepoint> getSavepoints() {
                return savepoints;
        }

        public VirtualMachine setSavepoints(final List<Savepoint> savepoints) {
                this.savepoints = savepoints;
                return this;
        }

        @Override
        public TransporterHost getProxyTransporterFromVm(final GenericResolver gr) throws Exception {
                final NutanixDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() {
                                return (T) gr.reattach(gr.reattach(VirtualMachine.this).getDiscoveryItem());
                        }
                });
                return di == null || di.getProxyTransporterVid() == null ? null : InventoryUtils.get(gr, di.getProxyTransporterVid());
        }
}
