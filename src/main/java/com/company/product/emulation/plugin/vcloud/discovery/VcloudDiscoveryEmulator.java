/*
 * Builds a fixed, emulated vCloud inventory for one discovery item and stores it through the
 * generic resolver. emulateRefresh walks the whole chain from director to VMs between an UPDATING
 * status and an OK state. accountEmulated walks the same chain to attach one VM whose morId the
 * caller picks. Each private helper looks its entity up by a key derived from an id. When found,
 * the entity gets its timestamp and condition refreshed; otherwise it is created and saved. The
 * saved entity each helper returns feeds the keys and links of the next one, so the calls must run
 * parent before child.
 */
package com.company.product.emulation.plugin.vcloud.discovery;

import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDiscoveryItemService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Emulates a vCloud discovery refresh: instead of probing a real vCloud
 * Director instance, it finds or creates a small fixed topology for the
 * discovery item:
 *
 * <pre>
 * VcloudDirector
 *   +-- VirtualCenter
 *   |     +-- Datastore
 *   |     +-- Host
 *   +-- Organization
 *        +-- VirtualDatacenter
 *             +-- VdcStorageProfile
 *             +-- Vapp
 *             |    +-- VirtualMachine (x2)
 *             |         +-- VirtualDisk (x1)
 * </pre>
 *
 * Two VMs are created per vApp ("emu-vcd-vm-{vappId}-100" and "-101").
 * Every entity is looked up by its natural key first, so repeated calls
 * update the existing entities instead of creating new ones.
 */
@Service
@SuppressWarnings({"unchecked", "rawtypes"})
public class VcloudDiscoveryEmulator
{
	/** Hardware version assigned to emulated VDCs and VMs. */
	private static final long EMULATED_HW_VERSION = 19L;

	// Used only for the status and state changes around emulateRefresh; every topology read and
	// write goes through gr instead.
	@Autowired
	private VcloudDiscoveryItemService vcloudDiscoveryItemService;

	// Shared by every helper: reattach gives the attached discovery item, getSingleByAttribute and
	// getMultipleByAttribute do the key lookups, and save persists each entity, whose returned
	// instance the callers keep using.
	@Autowired
	private GenericResolver gr;

	/**
	 * Finds or creates the emulated vCloud topology for {@code di} and marks it as OK.
	 */
	@SuppressWarnings("null")
	public void emulateRefresh(
			final VcloudDiscoveryItem di)
	{

		try
		{

			// The status is set on the item as passed in, before reattaching; the final OK state
			// is set on the attached copy.
			vcloudDiscoveryItemService.setStatus(
					di, StateInfo.STATUS.UPDATING);

			// Work on an attached copy of the discovery item.
			final VcloudDiscoveryItem attached = gr.reattach(di);

			// The director comes first because the VirtualCenter and the Organization both link to
			// it.
			final VcloudDirector director = findOrCreateDirector(attached);
			final VirtualCenter vc = findOrCreateVirtualCenter(attached, director);
			// Datastore and Host build their morId from vc.getId(), so they need the saved
			// VirtualCenter returned just above.
			final Datastore datastore = findOrCreateDatastore(vc);
			final Host host = findOrCreateHost(vc);

			final Organization org = findOrCreateOrganization(attached, director);
			// The VDC links to both the organization and the vCenter, so it must come after both.
			final VirtualDatacenter vdc = findOrCreateVirtualDatacenter(attached, org, vc);

			// The storage profile key uses vdc.getId(), and the vApp links to the VDC; both must
			// exist before the VMs, which reference vApp, datastore, profile and host.
			final VdcStorageProfile storageProfile = findOrCreateStorageProfile(vdc);
			final Vapp vapp = findOrCreateVapp(attached, vdc);

			// :: Two VMs per vApp, each new VM gets one disk.
			findOrCreateVm(vapp, datastore, storageProfile, host, 100);
			// Indices 100 and 101 end up in each VM's morId, name and instance UUID, so changing
			// them would create new VMs on the next refresh instead of updating the old ones.
			findOrCreateVm(vapp, datastore, storageProfile, host, 101);

			// -- Mark the discovery item as OK.
			vcloudDiscoveryItemService.setState(attached, Stateful.STATE.OK, false);

		} catch (VcloudDiscoveryItemServiceException e)
		{
			// The service's checked exception is rethrown unchecked, so the method declares no
			// throws clause; entities saved before the failure are not removed here.
			throw new RuntimeException(e);
		}
	}

	// ------------------------------------------------------------------------
	// Topology builders (find by natural key, otherwise create)
	// ------------------------------------------------------------------------

	private VcloudDirector findOrCreateDirector(final VcloudDiscoveryItem di)
	{

		// Directors are keyed by name: item id 7 gives emu-vcd-7. A found director only gets its
		// updated time refreshed, keeping its added time and api version.
		final String name = "emu-vcd-" + di.getId();
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final VcloudDirector existing = gr.getSingleByAttribute(
				VcloudDirector.class, Restriction.NAME_ASC_CI,
				new Object[] { "name", name });

		if (existing != null)
		{

			existing.setUpdated(now);
			return gr.save(existing);
		}

		final VcloudDirector director = new VcloudDirector()
				.setDiscoveryItem(di)
				.setName(name)
				.setApiVersion("37.2")
				.setAdded(now)
				.setUpdated(now);

		return gr.save(director);
	}

	private VirtualCenter findOrCreateVirtualCenter(
			final VcloudDiscoveryItem di, final VcloudDirector director)
	{

		// %032d pads the id with zeros to 32 digits: id 7 gives emu-vcd-vc-uuid- followed by 31
		// zeros and a 7. The organization, VDC, vApp, storage profile and host UUIDs use the same
		// padding.
		final String instanceUuid = "emu-vcd-vc-uuid-" + String.format("%032d", di.getId());
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		VirtualCenter existing = gr.getSingleByAttribute(VirtualCenter.class,
				Restriction.NAME_ASC_CI, new Object[] { "instanceUuid", instanceUuid });
		// Fall back to the only VirtualCenter of this discovery item, if there is exactly one.
		if (existing == null)
		{

			// With zero or several matches nothing is adopted and a new VirtualCenter is created
			// below. A single existing vCenter of this item is reused even when its instance UUID
			// differs from the derived one.
			final List<VirtualCenter> byDi = gr.getMultipleByAttribute(
					VirtualCenter.class, null,
					new Object[] { "discoveryItem", di });

			if (byDi != null && byDi.size() == 1) existing = byDi.get(0);
		}

		if (existing != null)
		{

			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			// A host without a scheme is replaced by the emulated URL.
			if (existing.getHost() != null && !existing.getHost().contains("://"))
				existing.setHost(emulatedVcenterUrl(di));

			// By now a stored host such as vc01 has been replaced by the emulated URL, while a
			// null host stays null because the check requires a non-null value.
			return gr.save(existing);
		}

		// instanceUuid and vcloudUuid hold the same derived key, and instanceUuid is what the
		// first lookup searches for, so the next call finds this row directly.
		final VirtualCenter vc = new VirtualCenter()
				.setDiscoveryItem(di)
				.setVcloudDirector(director)
				.setName("emu-vcd-vc-" + di.getId())
				.setHost(emulatedVcenterUrl(di))
				.setUsername("emu-admin")
				.setUsernamePrevious("emu-admin")
				.setPassword("emu-password")
				.setPasswordPrevious("emu-password")
				.setInstanceUuid(instanceUuid)
				.setVcloudUuid(instanceUuid)
				.setEnabled(true)
				.setAdded(now)
				.setUpdated(now);

		vc.setCondition(Hierarchical.CONDITION.NORMAL);
		return gr.save(vc);
	}

	/** Builds an https:// vCenter URL from the discovery item's host. */
	private static String emulatedVcenterUrl(final VcloudDiscoveryItem di)
	{

		return "https://" + di.getHost() + ":443";

	}

	private Datastore findOrCreateDatastore(final VirtualCenter vc)
	{

		// Datastore and host keys use the vCenter's id, not the discovery item's: vCenter id 12
		// gives datastore-emu-vcd-12-01.
		final String morId = "datastore-emu-vcd-" + vc.getId() + "-01";
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final Datastore existing = gr.getSingleByAttribute(Datastore.class,
				Restriction.NAME_ASC_CI, new Object[] { "morId", morId });

		if (existing != null)
		{

			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			return gr.save(existing);
		}

		final Datastore datastore = new Datastore()
				.setVirtualCenter(vc)
				.setName("emu-vcd-datastore-01")
				.setMorId(morId)
				.setType("VMFS")
				.setCapacity(15864535449600L)	// ~14.4 Tera Bytes
				.setFreeSpace(1174387294208L)	// ~1.07 Tera Bytes
				.setUpdated(now);

		datastore.setAdded(now);
		datastore.setCondition(Hierarchical.CONDITION.NORMAL);
		return gr.save(datastore);
	}

	private Host findOrCreateHost(final VirtualCenter vc)
	{

		// There is one fixed morId per vCenter, and both public methods pass this one host to
		// every VM they touch.
		final String morId = "host-emu-vcd-" + vc.getId() + "-01";
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final Host existing = gr.getSingleByAttribute(Host.class,
				Restriction.NAME_ASC_CI, new Object[] { "morId", morId });
		if (existing != null)
		{

			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			return gr.save(existing);
		}

		// The host UUID pads the vCenter id, not the item id, to 32 digits.
		final Host host = new Host()
				.setVirtualCenter(vc)
				.setName("emu-vcd-host-01")
				.setHostname("emu-vcd-host-01")
				.setIpaddresses("127.0.0.1")
				.setMorId(morId)
				.setUuid("emu-vcd-host-uuid-" + String.format("%032d", vc.getId()))
				.setSocketCount(2)
				.setCoreCount(16)
				.setThreadCount((short)32)
				.setMemorySize(137438953472L)	// 128 Giga Bytes
				.setUpdated(now);

		host.setAdded(now);
		host.setCondition(Hierarchical.CONDITION.NORMAL);
		return gr.save(host);
	}

	private Organization findOrCreateOrganization(
			final VcloudDiscoveryItem di, final VcloudDirector director)
	{

		final String uuid = "emu-vcd-org-uuid-" + String.format("%032d", di.getId());
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final Organization existing = gr.getSingleByAttribute(
				Organization.class, Restriction.NAME_ASC_CI,
				new Object[] { "uuid", uuid });

		if (existing != null)
		{

			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			return gr.save(existing);
		}

		final Organization org = new Organization()
				.setDiscoveryItem(di)
				.setVcloudDirector(director)
				.setName("emu-vcd-org-" + di.getId())
				.setDisplayName("Emulated Org " + di.getId())
				.setIsEnabled(true)
				.setIsReadOnly(false)
				.setUuid(uuid)
				.setAdded(now)
				.setUpdated(now);

		org.setCondition(Hierarchical.CONDITION.NORMAL);
		return gr.save(org);
	}

	private VirtualDatacenter findOrCreateVirtualDatacenter(
			final VcloudDiscoveryItem di, final Organization org, final VirtualCenter vc)
	{

		final String uuid = "emu-vcd-vdc-uuid-" + String.format("%032d", di.getId());
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final VirtualDatacenter existing = gr.getSingleByAttribute(
				VirtualDatacenter.class, Restriction.NAME_ASC_CI,
				new Object[] { "uuid", uuid });

		if (existing != null)
		{

			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);

			// Only a missing hardware version is filled in; a stored one is kept even if it
			// differs from EMULATED_HW_VERSION.
			if (existing.getHwVersion() == null) existing.setHwVersion(EMULATED_HW_VERSION);
			return gr.save(existing);
		}

		// The resource pool morId follows the item id: id 7 gives resgroup-emu-vcd-7.
		final VirtualDatacenter vdc = new VirtualDatacenter()
				.setDiscoveryItem(di)
				.setOrganization(org)
				.setVirtualCenter(vc)
				.setName("emu-vcd-vdc-" + di.getId())
				.setHwVersion(EMULATED_HW_VERSION)
				.setAllocationModel("AllocationVApp")
				.setIsEnabled(true)
				.setIsBusy(false)
				.setIsFastProvisioned(false)
				.setIsThinProvisioned(true)
				.setIsVCEnabled(true)
				.setStatus("READY")
				.setUsedNetworksInVdc(0)
				.setResourcePoolMorId("resgroup-emu-vcd-" + di.getId())
				.setUuid(uuid)
				.setAdded(now)
				.setUpdated(now);

		vdc.setCondition(Hierarchical.CONDITION.NORMAL);
		return gr.save(vdc);
	}

	private VdcStorageProfile findOrCreateStorageProfile(final VirtualDatacenter vdc)
	{

		// Keyed by the VDC's id, so a VDC created anew also gets its own storage profile.
		final String uuid = "emu-vcd-sp-uuid-" + String.format("%032d", vdc.getId());
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final VdcStorageProfile existing = gr.getSingleByAttribute(
				VdcStorageProfile.class, Restriction.NAME_ASC_CI,
				new Object[] { "uuid", uuid });

		if (existing != null)
		{

			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			return gr.save(existing);
		}

		// The details link embeds the same uuid that serves as the lookup key.
		final VdcStorageProfile sp = new VdcStorageProfile()
				.setUsedInVdc(vdc)
				.setName("emu-vcd-sp-default")
				.setUuid(uuid)
				.setLinkToDetails("https://emu-vcd/api/vdcStorageProfile/" + uuid)
				.setCapacity(4398046511104L)		// 4 Tera Bytes
				.setFreeSpace(3298534883328L)		// 3 Tera Bytes
				.setAdded(now)
				.setUpdated(now);

		sp.setCondition(Hierarchical.CONDITION.NORMAL);
		return gr.save(sp);
	}

	private Vapp findOrCreateVapp(final VcloudDiscoveryItem di, final VirtualDatacenter vdc)
	{

		// One vApp per discovery item, keyed by the item id, so the VMs below hang off the same
		// vApp on every call.
		final String uuid = "emu-vcd-vapp-uuid-" + String.format("%032d", di.getId());
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final Vapp existing = gr.getSingleByAttribute(Vapp.class,
				Restriction.NAME_ASC_CI, new Object[] { "uuid", uuid });

		if (existing != null)
		{

			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			return gr.save(existing);
		}

		// The PVDC's highest supported version reuses EMULATED_HW_VERSION narrowed to int, while
		// the lowest hardware version in the vApp is fixed at 9.
		final Vapp vapp = new Vapp()
				.setDiscoveryItem(di)
				.setVdc(vdc)
				.setUuid(uuid)
				.setName("emu-vcd-vapp-" + di.getId())
				.setOwnerName("emu-admin")
				.setIsEnabled(true)
				.setIsBusy(false)
				.setIsAutoNature(false)
				.setIsDeployed(true)
				.setIsExpired(false)
				.setIsInMaintenanceMode(false)
				.setIsVdcEnabled(true)
				.setHonorBootOrder(false)
				.setStatus("POWERED_ON")
				.setLowestHardwareVersionInVApp(9)
				.setPvdcHighestSupportedHardwareVersion((int)EMULATED_HW_VERSION)
				.setDeploymentLeaseInSeconds(0L)
				.setStorageLeaseInSeconds(0L)
				.setMemoryAllocationMB(8192L)
				.setPowerState(VmSummaryProvider.POWER_STATE.ON)
				.setAdded(now)
				.setUpdated(now);

		vapp.setCondition(Hierarchical.CONDITION.NORMAL);
		return gr.save(vapp);
	}

	// ------------------------------------------------------------------------
	// Single VM for a given morId
	// ------------------------------------------------------------------------

	/**
	 * Finds or creates one emulated VM with the given {@code morId} in the
	 * discovery item's emulated vApp, creating the vApp's ancestors as needed.
	 * @return the persisted {@link VirtualMachine}
	 */
	public VirtualMachine accountEmulated(final String morId, final VcloudDiscoveryItem di)
	{

		// Uses the same topology helpers as emulateRefresh, so calling this before or after a
		// refresh reuses the same director, VDC and vApp rows rather than building a second tree.
		// Unlike emulateRefresh, it leaves the item's status and state unchanged.
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final VcloudDiscoveryItem attachedDi = gr.reattach(di);

		// Find or create every ancestor so the resulting Vapp has a fully wired
		//   graph; idempotent on re-call (see findOrCreate... helpers above).
		final VcloudDirector director = findOrCreateDirector(attachedDi);
		final VirtualCenter vc = findOrCreateVirtualCenter(attachedDi, director);
		final Datastore datastore = findOrCreateDatastore(vc);

		final Organization org = findOrCreateOrganization(attachedDi, director);
		final VirtualDatacenter vdc = findOrCreateVirtualDatacenter(attachedDi, org, vc);

		final VdcStorageProfile storageProfile = findOrCreateStorageProfile(vdc);
		final Vapp vapp = findOrCreateVapp(attachedDi, vdc);
		// The host lookup depends only on the vCenter, so running it after the vApp here does not
		// change the result.
		final Host host = findOrCreateHost(vc);

		// Idempotency on morId: a single VM per (vapp, morId).
		final VirtualMachine existing = gr.getSingleByAttribute(
				VirtualMachine.class, Restriction.NAME_ASC_CI,
				new Object[] { "morId", morId, "vapp", vapp });

		// A found VM is moved to the current host and refreshed; its vApp, disks, size and name
		// stay as stored.
		if (existing != null)
		{

			existing.setHost(host);
			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);

			return gr.save(existing);
		}

		// Recovered VMs are named from the morId: morId vm-5 gives emu-vcd-recovered-vm-5. They
		// get a 40 GiB size and no disk is added here, unlike the 80 GiB VMs from findOrCreateVm.
		final VirtualMachine vm = new VirtualMachine()
				.setVapp(vapp)
				.setConfigLocation(datastore)
				.setStorageProfile(storageProfile)
				.setHost(host)
				.setName("emu-vcd-recovered-" + morId)
				.setMorId(morId)
				.setInstanceUuid(
						UUID.nameUUIDFromBytes(
								("emu-vcd-recovered-" + vapp.getId() + "-" + morId)
								.getBytes()).toString())
				.setTemplate(false)
				.setSupported(true)
				.setCbtEnabled(false)
				.setPowerState(VmSummaryProvider.POWER_STATE.ON)
				.setCoreCount(2)
				.setMemorySize(4096L)
				.setHwVersion(EMULATED_HW_VERSION)
				.setFlags(0L)
				.setSize(42949672960L)		// 40 Giga Bytes
				.setGuestId("rhel8_64Guest")
				.setIsReplica(false)
				.setDeployed(true)
				.setStatus("POWERED_ON")
				.setAdded(now)
				.setUpdated(now);

		// The instanceUuid above is name-based via UUID.nameUUIDFromBytes, so the same vApp id and
		// morId map to the same value across calls.
		vm.setCondition(Hierarchical.CONDITION.NORMAL);
		return gr.save(vm);

	}

	private VirtualMachine findOrCreateVm(
			final Vapp vapp,
			final Datastore datastore,
			final VdcStorageProfile storageProfile,
			final Host host,
			final int index)
	{

		// This is an MD5 name-based UUID: vApp 3 with index 100 hashes the text emu-vcd-vm-3-100,
		// giving the same UUID on every run. It is computed even when the VM already exists, but
		// is used only on creation.
		final String instanceUuid = UUID.nameUUIDFromBytes(
				("emu-vcd-vm-" + vapp.getId() + "-" + index).getBytes())
				.toString();

		// Look the VM up by its morId.
		final String morId = "vm-emu-vcd-" + vapp.getId() + "-" + index;
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		// The lookup is by morId alone, which already embeds the vApp id and index, as in
		// vm-emu-vcd-3-100.
		final VirtualMachine existing = gr.getSingleByAttribute(
				VirtualMachine.class, Restriction.NAME_ASC_CI,
				new Object[] { "morId", morId });

		if (existing != null)
		{

			// Existing VMs keep whatever disks they have; ensureVmDisks runs only on the creation
			// path below.
			existing.setHost(host);
			existing.setUpdated(now);
			existing.setCondition(Hierarchical.CONDITION.NORMAL);
			return gr.save(existing);
		}

		final VirtualMachine vm = new VirtualMachine()
				.setVapp(vapp)
				.setConfigLocation(datastore)
				.setStorageProfile(storageProfile)
				.setHost(host)
				.setName("emu-vcd-vm-" + vapp.getId() + "-" + index)
				.setMorId(morId)
				.setInstanceUuid(instanceUuid)
				.setTemplate(false)
				.setSupported(true)
				.setCbtEnabled(false)
				.setPowerState(VmSummaryProvider.POWER_STATE.ON)
				.setCoreCount(2)
				.setMemorySize(4096L)
				.setHwVersion(EMULATED_HW_VERSION)
				.setFlags(0L)
				.setSize(85899345920L)		// 80 Giga Bytes
				.setGuestId("rhel8_64Guest")
				.setIsReplica(false)
				.setDeployed(true)
				.setStatus("POWERED_ON")
				.setAdded(now)
				.setUpdated(now);

		vm.setCondition(Hierarchical.CONDITION.NORMAL);

		// Disk
		ensureVmDisks(vm, datastore, storageProfile);
		// The disk is added to the VM's collection before this single save, so it is part of the
		// VM handed to gr.save.
		return gr.save(vm);

	}

	/**
	 * Adds one emulated {@code VirtualDisk} to {@code vm}'s
	 * {@code virtualDisks} collection unless the VM already has disks.
	 */
	private void ensureVmDisks(
			final VirtualMachine vm, final Datastore datastore,
			final VdcStorageProfile storageProfile)
	{

		// A VM that already has any disk is left alone, so repeated calls do not add a second Hard
		// disk 1.
		if (vm.getVirtualDisks() != null && !vm.getVirtualDisks().isEmpty()) return;

		// 83886080 KB is 80 x 1024 x 1024 KB, that is 80 GiB, matching the VM size of 85899345920
		// bytes. The same value is used for capacity, allocated and allocated-with-snapshots, so
		// the disk shows as fully allocated.
		final long capacityInKb = 83886080L;	// 80 Giga Bytes
		final VirtualDisk disk = new VirtualDisk()
				.setName("Hard disk 1")
				.setIdentifier(2000)
				.setCapacityInKb(capacityInKb)
				.setAllocatedInKb(capacityInKb)
				.setAllocatedWithSnapshotsInKb(capacityInKb)
				.setType(VirtualDisk.TYPE.FLAT)
				.setSupportedState(VirtualDisk.SUPPORTED_STATE.SUPPORTED)
				.setValid(true)
				.setDatastore(datastore)
				.setStorageProfile(storageProfile)
				.setUpdated(DatetimeUtils.getCurrentDatetime())
				.setInstalledInVm(vm);

		// The disk already points back to the VM through installedInVm; adding it here makes both
		// sides of the link agree before the VM is saved.
		vm.getVirtualDisks().add(disk);

	}

} // VcloudDiscoveryEmulator
