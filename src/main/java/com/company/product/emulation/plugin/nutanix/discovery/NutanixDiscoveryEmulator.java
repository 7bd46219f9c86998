/*
 * Emulates a cluster refresh and records recovered VMs by upserting inventory rows whose
 * identifiers are derived from database ids. emulateRefresh builds the cluster first, because the
 * keys of the host, the container and the VMs embed the cluster id. It then upserts the host and
 * storage container, which are also pushed into EmulatedPrismState, then a network and two fixed
 * VMs. accountEmulated reuses the same cluster and network upserts and copies a fixture's name,
 * memory, NIC addresses and first MAC onto a VM row. ensureVmDisks reads the container back by the
 * same uuid formula, so the container upsert must run before any VM is created.
 */
package com.company.product.emulation.plugin.nutanix.discovery;

import com.company.product.emulation.plugin.nutanix.util.EmulatedPrismState;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.nutanix.discovery.core.services.NutanixDiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.utils.DatetimeUtils;

import io.swagger.client.model.GetDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Refreshes a <b>mock</b> Nutanix Prism: finds-or-creates a cluster / host / storage container /
 * network and two VMs keyed by their generated uuids. **Idempotent:** re-discovery updates
 * rather than duplicates.
 *
 * <p>The host and storage container are also registered with {@link EmulatedPrismState};
 * {@link #accountEmulated} shapes recovered VMs after the fixtures held there.
 */
@Service
public class NutanixDiscoveryEmulator {

	/** Memory to advertise on the synthetic emulated host, in MB (64 GiB). */
	private static final Long HOST_MEMORY_SIZE_MB = 64L * 1024L;

	@Autowired
	private NutanixDiscoveryItemService nutanixDiscoveryItemService;
	@Autowired
	private GenericResolver gr;

	public NutanixDiscoveryItem emulateRefresh(final NutanixDiscoveryItem di) {
		try {
			// The status changes on the caller's instance; every upsert below uses the reattached
			// item.
			this.nutanixDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
			final NutanixDiscoveryItem attached = this.gr.reattach(di);

			final NutanixCluster cluster = findOrCreateCluster(attached);
			findOrCreateHost(cluster, attached);
			// This must run before the VM upserts, because ensureVmDisks does not receive the
			// container but looks it up by its uuid.
			findOrCreateStorageContainer(cluster, attached);
			findOrCreateNetwork(attached);
			// The indexes 100 and 101 seed both the VM uuid and the last IP octet, giving 200 and
			// 201; these VMs get a disk but no NIC.
			findOrCreateVm(cluster, 100);
			findOrCreateVm(cluster, 101);
			return this.nutanixDiscoveryItemService.setState(attached, Stateful.STATE.OK, false);
		} catch (final NutanixDiscoveryServiceException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Account a recovered emulated Nutanix VM in the local mock inventory, shaped after its
	 * {@link EmulatedPrismState} fixture. Idempotent on {@code uuid}: an existing row is
	 * updated rather than duplicated.
	 */
	@Transactional
	public VirtualMachine accountEmulated(final String uuid, final NutanixDiscoveryItem di) {
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final NutanixDiscoveryItem attachedDi = this.gr.reattach(di);
		// Besides supplying the parent for a new VM, the cluster upsert also bumps the cluster's
		// updated time on every call.
		final NutanixCluster cluster = findOrCreateCluster(attachedDi);

		// Prism fixture under `uuid` that the durable row mirrors (name, memory, NIC ips).
		final GetDtoUhuraVmConfigDTO prismVm = EmulatedPrismState.vm(uuid);

		// The fixture is used on both branches without a null check, so a fixture must be
		// registered under this uuid before the call.
		VirtualMachine vm = this.gr.getSingleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI,
				new Object[] { "uuid", uuid });
		// An existing row keeps its name, memory, cores and power state; only the timestamp, an
		// empty IP list and a missing NIC are filled in, and its disks are loaded but not
		// backfilled.
		if (vm != null) {
			vm.setUpdated(now);
			// Refresh ipAddresses if the row was stored without any.
			if (vm.getIpAddresses().isEmpty())
				vm.setIpAddresses(nicIpAddresses(prismVm));
			// Load the lazy collections before backfilling a missing NIC.
			this.gr.initialize(vm.getVirtualDisks());
			this.gr.initialize(vm.getVirtualNics());
			ensureVmNic(vm, prismVm, findOrCreateNetwork(attachedDi));
			return this.gr.save(vm);
		}

		// A new row falls back to the name emu-ntx-recovered-<uuid> and to 4096 memory when the
		// fixture leaves those null; cores, power state and replica flag are fixed.
		vm = new VirtualMachine()
				.setCluster(cluster)
				.setName(prismVm.getName() == null ? "emu-ntx-recovered-" + uuid : prismVm.getName())
				.setUuid(uuid)
				.setSupported(true)
				.setPowerState(VmSummaryProvider.POWER_STATE.ON)
				.setCoreCount(2)
				.setMemorySize(prismVm.getMemoryMb() == null ? 4096L : prismVm.getMemoryMb().longValue())
				.setIsReplica(false)
				.setIpAddresses(nicIpAddresses(prismVm))
				.setAdded(now)
				.setUpdated(now);
		vm.setCondition(Hierarchical.CONDITION.NORMAL);
		// Both helpers only add entries to the VM's in-memory collections before the single save
		// below; the disk is added before the NIC.
		ensureVmDisks(vm, cluster);
		ensureVmNic(vm, prismVm, findOrCreateNetwork(attachedDi));
		return this.gr.save(vm);
	}

	/**
	 * Collect the IP addresses reported by the NICs of the
	 * {@link io.swagger.client.model.GetDtoUhuraVmConfigDTO} fixture.
	 */
	private static List<String> nicIpAddresses(final GetDtoUhuraVmConfigDTO prismVm) {
		// The addresses follow the order of the fixture's NIC list; NICs without an address are
		// skipped, and a null list gives an empty result.
		final List<String> ips = new ArrayList<>(1);
		if (prismVm.getVmNics() != null) {
			for (final GetDtoAcropolisVMNicSpecDTO nic : prismVm.getVmNics()) {
				if (nic.getIpAddress() != null)
					ips.add(nic.getIpAddress());
			}
		}
		return ips;
	}

	/**
	 * Add one VirtualNic on the given network, carrying the MAC of the fixture's first NIC,
	 * when the VM has no NICs yet and the fixture declares some.
	 */
	private void ensureVmNic(final VirtualMachine vm, final GetDtoUhuraVmConfigDTO prismVm, final Network net) {
		// Returns early when the VM already has any NIC, so repeated accounting never adds a
		// second nic0, and also when the fixture lists no NICs.
		if (vm.getVirtualNics() != null && !vm.getVirtualNics().isEmpty())
			return;
		if (prismVm.getVmNics() == null || prismVm.getVmNics().isEmpty())
			return;
		if (vm.getVirtualNics() == null)
			vm.setVirtualNics(new ArrayList<>());
		// Only the MAC of the fixture's first NIC is copied, even when the fixture lists several;
		// the NIC uuid is the VM uuid plus -nic0.
		final VirtualNic nic = new VirtualNic()
			.setName("nic0")
			.setUuid(vm.getUuid() + "-nic0")
			.setMac(prismVm.getVmNics().get(0).getMacAddress())
			.setNetwork(net)
			.setUpdated(DatetimeUtils.getCurrentDatetime())
			.setInstalledInVm(vm);
		vm.getVirtualNics().add(nic);
	}

	private NutanixCluster findOrCreateCluster(final NutanixDiscoveryItem di) {
		// For item id 5 the uuid is emu-ntx-cluster-uuid- followed by 31 zeros and a 5; the host,
		// container and network keys use the same 32-digit padding.
		final String uuid = "emu-ntx-cluster-uuid-" + String.format("%032d", di.getId());
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final NutanixCluster existing = this.gr.getSingleByAttribute(NutanixCluster.class, Restriction.NAME_ASC_CI,
				new Object[] { "uuid", uuid });
		// An existing cluster only gets a new updated time; its name, counts and condition stay as
		// stored.
		if (existing != null) {
			existing.setUpdated(now);
			return this.gr.save(existing);
		}
		final NutanixCluster cluster = new NutanixCluster()
				.setDiscoveryItem(di)
				.setName("emu-ntx-cluster-" + di.getId())
				.setUuid(uuid)
				.setVersion("6.5.3")
				.setCoreCount(32)
				.setSocketCount(4)
				.setAdded(now)
				.setUpdated(now);
		cluster.setCondition(Hierarchical.CONDITION.NORMAL);
		return this.gr.save(cluster);
	}

	private NutanixHost findOrCreateHost(final NutanixCluster cluster, final NutanixDiscoveryItem di) {
		// The key uses the cluster id with a -01 suffix, while the name uses the discovery item id
		// and the hostname comes from the item's host.
		final String uuid = "emu-ntx-host-uuid-" + String.format("%032d", cluster.getId()) + "-01";
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final NutanixHost existing = this.gr.getSingleByAttribute(NutanixHost.class, Restriction.NAME_ASC_CI,
				new Object[] { "uuid", uuid });
		if (existing != null) {
			existing.setUpdated(now);
			// Backfill rows stored without a memory size with the value set on insert.
			if (existing.getMemorySize() == null || existing.getMemorySize().longValue() == 0L)
				existing.setMemorySize(HOST_MEMORY_SIZE_MB);
			// The host is registered again on every refresh, before the save, using its explicitly
			// set uuid, so registration does not need a saved id.
			registerHostWithPrism(existing, cluster);
			return this.gr.save(existing);
		}
		final NutanixHost host = new NutanixHost()
				.setCluster(cluster)
				.setName("emu-ntx-node-" + di.getId() + "-01")
				.setUuid(uuid)
				.setHypervisorType("kKvm")
				.setMaintenanceMode(false)
				.setHostname(di.getHost())
				.setCoreCount(16)
				.setSocketCount(2)
				.setMemorySize(HOST_MEMORY_SIZE_MB)
				.setVersion("Nutanix 20230702.10052")
				.setAdded(now)
				.setUpdated(now);
		host.setCondition(Hierarchical.CONDITION.NORMAL);
		registerHostWithPrism(host, cluster);
		return this.gr.save(host);
	}

	/**
	 * Register this host with the emulated Prism state.
	 */
	private void registerHostWithPrism(final NutanixHost host, final NutanixCluster cluster) {
		// Core and socket counts are widened from Integer to Long; memory is passed exactly as
		// stored on the host.
		EmulatedPrismState.registerHost(
				host.getUuid(),
				cluster.getUuid(),
				host.getName(),
				host.getHostname(),
				host.getHypervisorType(),
				host.getVersion(),
				toLong(host.getCoreCount()),
				toLong(host.getSocketCount()),
				host.getMemorySize());
	}

	private static Long toLong(final Integer i) {
		// Keeps null as null instead of unboxing, which would throw for a host stored without
		// counts.
		return i == null ? null : Long.valueOf(i.longValue());
	}

	private StorageContainer findOrCreateStorageContainer(final NutanixCluster cluster, final NutanixDiscoveryItem di) {
		// ensureVmDisks rebuilds this same string to find the container, so both formulas must
		// change together or new disks lose their container link.
		final String uuid = "emu-ntx-ctr-uuid-" + String.format("%032d", cluster.getId());
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final StorageContainer existing = this.gr.getSingleByAttribute(StorageContainer.class, Restriction.NAME_ASC_CI,
				new Object[] { "uuid", uuid });
		if (existing != null) {
			existing.setUpdated(now);
			// Keep the emulated container marked as not Nutanix-managed, healing older rows.
			existing.setNutanixManaged(false);
			// Mirror the container into the emulated Prism state.
			registerContainerWithPrism(existing, cluster);
			return this.gr.save(existing);
		}
		final StorageContainer sc = new StorageContainer()
				.setCluster(cluster)
				.setName("emu-ntx-ctr-default")
				.setUuid(uuid)
				.setCapacity(4L * 1024L * 1024L * 1024L * 1024L)
				.setFreeSpace(3L * 1024L * 1024L * 1024L * 1024L)
				.setCompressed(true)
				.setCompressionRatio(2)
				.setDeduplicated(true)
				.setDeduplicationRatio(2)
				.setNutanixManaged(false)
				.setAdded(now)
				.setUpdated(now);
		sc.setCondition(Hierarchical.CONDITION.NORMAL);
		registerContainerWithPrism(sc, cluster);
		return this.gr.save(sc);
	}

	private void registerContainerWithPrism(final StorageContainer sc, final NutanixCluster cluster) {
		EmulatedPrismState.registerContainer(
				sc.getUuid(),
				cluster.getUuid(),
				sc.getName(),
				sc.getCapacity(),
				sc.getFreeSpace(),
				sc.getCompressed(),
				sc.getDeduplicated());
	}

	private Network findOrCreateNetwork(final NutanixDiscoveryItem di) {
		// The network is keyed on the discovery item id, not the cluster, and is saved without a
		// cluster; VMs reach it only through ensureVmNic.
		final String uuid = "emu-ntx-net-uuid-" + String.format("%032d", di.getId());
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final Network existing = this.gr.getSingleByAttribute(Network.class, Restriction.NAME_ASC_CI,
				new Object[] { "uuid", uuid });
		if (existing != null) {
			existing.setUpdated(now);
			return this.gr.save(existing);
		}
		final Network net = new Network()
				.setDiscoveryItem(di)
				.setName("emu-ntx-net-vlan0")
				.setUuid(uuid)
				.setVlanId(0)
				.setAdded(now)
				.setUpdated(now);
		net.setCondition(Hierarchical.CONDITION.NORMAL);
		return this.gr.save(net);
	}

	private VirtualMachine findOrCreateVm(final NutanixCluster cluster, final int index) {
		// nameUUIDFromBytes returns the same name-based uuid for the same cluster id and index, so
		// a rerun finds the row saved earlier.
		final String uuid = UUID.nameUUIDFromBytes(("emu-ntx-vm-" + cluster.getId() + "-" + index).getBytes()).toString();
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final VirtualMachine existing = this.gr.getSingleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI,
				new Object[] { "uuid", uuid });
		// An existing VM only gets a new updated time; its disks are not backfilled here.
		if (existing != null) {
			existing.setUpdated(now);
			return this.gr.save(existing);
		}
		final VirtualMachine vm = new VirtualMachine()
				.setCluster(cluster)
				.setName("emu-ntx-vm-" + cluster.getId() + "-" + index)
				.setUuid(uuid)
				.setSupported(true)
				.setPowerState(VmSummaryProvider.POWER_STATE.ON)
				.setCoreCount(2)
				.setMemorySize(4096L)
				.setIsReplica(false)
				.setIpAddresses(Collections.singletonList("192.168.99." + (100 + index)))
				.setAdded(now)
				.setUpdated(now);
		vm.setCondition(Hierarchical.CONDITION.NORMAL);
		ensureVmDisks(vm, cluster);
		return this.gr.save(vm);
	}

	/**
	 * Add one synthesised VirtualDisk on the cluster's emulated storage container when the
	 * VM has no disks yet: non-zero capacity, not shared, not on a volume group.
	 */
	private void ensureVmDisks(final VirtualMachine vm, final NutanixCluster cluster) {
		// Returns early when any disk exists, so a VM that already has disks is never given
		// another one.
		if (vm.getVirtualDisks() != null && !vm.getVirtualDisks().isEmpty())
			return;
		if (vm.getVirtualDisks() == null)
			vm.setVirtualDisks(new ArrayList<>());

		final StorageContainer sc = this.gr.getSingleByAttribute(StorageContainer.class, Restriction.NAME_ASC_CI,
				new Object[] { "uuid", "emu-ntx-ctr-uuid-" + String.format("%032d", cluster.getId()) });

		// The disk uuid is the VM uuid plus -disk0, and its capacity of 80·1024·1024 KB comes to
		// 83886080 KB.
		final VirtualDisk disk = new VirtualDisk()
			.setName("scsi.0")
			.setUuid(vm.getUuid() + "-disk0")
			.setCapacityInKb(80L * 1024L * 1024L)   // 80 GiB in KB
			.setShared(false)
			.setOnVolumeGroup(false)
			.setValid(true)
			.setStorageContainer(sc)
			.setUpdated(DatetimeUtils.getCurrentDatetime())
			.setInstalledInVm(vm);
		vm.getVirtualDisks().add(disk);
	}
}
