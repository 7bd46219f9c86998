/*
 * A JPA entity for a Proxmox virtual machine, stored in proxmox_VirtualMachines and cached
 * read-write, holding the numeric vmId, a required lazily fetched ProxmoxHost, an owned ordered
 * list of savepoints and a list of IP address strings. Parent, discovery item and both
 * version-check targets are all reached through the host, so that association must be set before
 * those getters are used. Shared VM behaviour comes from AbstractVirtualMachine; this class
 * supplies new instances, the PROXMOX type and licensing key, and copies vmId after the base
 * update.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.model.AbstractVirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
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

@Entity(name = "ProxmoxVirtualMachine")
@Table(name = "proxmox_VirtualMachines")
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachine extends AbstractVirtualMachine<VirtualMachine, VirtualDisk, VirtualNic, OriginalInfo>
                implements DiscoveryItemAware<ProxmoxDiscoveryItem> {

        public static final String COLUMN_VM_ID = "vmId";
        public static final String COLUMN_HOST = "host";
        /**
         * Property paths are built on COLUMN_HOST, so COLUMN_DI is "host.discoveryItem" and
         * COLUMN_CLUSTER is "host.cluster", both going through the host association.
         */
        public static final String COLUMN_DI = COLUMN_HOST + ".discoveryItem";
        public static final String COLUMN_CLUSTER = COLUMN_HOST + ".cluster";

        /**
         * The join on HostId is non-null and lazy; getParent, getDiscoveryItem, getFirstItemCheck
         * and getSecondItemCheck all read through this field.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "HostId", nullable = false)
        private ProxmoxHost host;

        @Basic
        @Column(name = "VmId", nullable = false)
        @Getter
        private Long vmId;

        /**
         * The ProxmoxVmSavepointId join column is on the savepoint rows; cascade ALL with
         * orphanRemoval ties each savepoint's lifecycle to this VM, and the list comes back oldest
         * first by created.
         */
        @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
        @JoinColumn(name = "ProxmoxVmSavepointId", nullable = true)
        @OrderBy(clause = "created ASC")
        @Setter
        private List<Savepoint> savepoints;

        /**
         * Addresses are kept as rows of proxmox_IpAddress keyed by ProxmoxVirtualMachineId, one
         * string per row.
         */
        @ElementCollection
        @JoinTable(name = "proxmox_IpAddress",
                                        joinColumns = { @JoinColumn(name = "ProxmoxVirtualMachineId") })
        @Column(name = "IpAddress")
        @Getter
        private List<String> ipAddress;

        @Override
        protected VirtualMachine newInstance() {
                return new VirtualMachine();
        }

        @Override
        public CommonConstants.HvType getHvType() {
                return CommonConstants.HvType.PROXMOX;
        }

        @Override
        public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
                // The key joins the name's hashCode to the UUID, so a name hashing to 42 with UUID
                // u gives "42_u"; a null name throws NullPointerException here.
                return CollectionUtils.set(new LicensedUnitIdentifier(CommonConstants.HvType.PROXMOX,
                                                ProxmoxConstants.TYPE.PROXMOX_VM.name(),
                                                getName().hashCode() + "_" + getUuid(), getName(),
                                                InventoryTypeService.toVid(this)));
        }

        @Override
        public ProxmoxHost getHost() {
                return host;
        }

        @Override
        public Hierarchical getParent() {
                return host;
        }

        @Override
        public Collection<String> getStorages() {
                // The set removes duplicates, so two disks on the same storage give one name; each
                // disk needs a non-null storage or the loop throws.
                final Set<String> storages = new HashSet<>(getVirtualDisks().size());
                for (final VirtualDisk item : getVirtualDisks()) {
                        storages.add(item.getStorage().getName());
                }
                return storages;
        }

        @Override
        public String getSubType() {
                // Boolean.TRUE.equals counts a null template flag as a plain VM instead of
                // throwing.
                return Boolean.TRUE.equals(getIsTemplate()) ? ProxmoxConstants.VM_TYPE.TEMPLATE.toString()
                                : ProxmoxConstants.VM_TYPE.VM.toString();
        }

        @Override
        public ProxmoxDiscoveryItem getDiscoveryItem() {
                return host.getDiscoveryItem();
        }

        public void setIpAddresses(final List<String> ipAddresses) {
                // Keeps the caller's list reference as it is, so later changes to that list show
                // up in this entity.
                ipAddress = ipAddresses;
        }

        @Override
        public com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE getOsType() {
                // No reported OS gives UNKNOWN; any reported value that ProxmoxUtils does not
                // class as Windows is reported as LINUX.
                if (getReportedOsType() == null) {
                        return com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.UNKNOWN;
                }
                return ProxmoxUtils.isWindowsPlatform(getReportedOsType())
                                ? com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.WINDOWS
                                : com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.LINUX;
        }

        @Override
        public String toString() {
                // Only id, name, uuid and vmId are printed, so neither the lazy host nor the
                // collections are touched.
                return "VirtualMachine" + "{" + "id=" + getId() + ", name='" + getName() + '\'' + ", uuid='" + getUuid() + '\''
                                + ", vmId='" + vmId + '\'' + '}';
        }

        @Override
        public UnsupportedVersionTrackingAware getFirstItemCheck() {
                // proxmox is tracked on cluster level
                return getHost().getCluster();
        }

        @Override
        public UnsupportedVersionTrackingAware getSecondItemCheck() {
                // The second check is the host, after the cluster from getFirstItemCheck.
                return getHost();
        }

        @Override
        public List<Savepoint> getSavepoints() {
                return savepoints;
        }

        public void setSavepoints(final List<Savepoint> savepoints) {
                this.savepoints = savepoints;
        }

        @Override
        public TransporterHost getProxyTransporterFromVm(final GenericResolver gr) throws Exception {
                // The resolver and this VM are passed on to ProxmoxUtils, and any exception it
                // throws propagates unchanged.
                return ProxmoxUtils.getProxyTransporterFromVm(gr, this);
        }

        @Override
        protected void update(final VirtualMachine vm) {
                // The base class copies the shared fields first; vmId is specific to Proxmox, so
                // it is copied here afterwards.
                super.update(vm);
                setVmId(vm.getVmId());
        }
}
