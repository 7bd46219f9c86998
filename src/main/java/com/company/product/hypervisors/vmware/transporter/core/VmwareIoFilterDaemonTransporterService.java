/*
 * Registers VMware I/O filter daemons as transporters, looks them up per ESX host or cluster,
 * removes them with their daemon info rows, and reads the daemon's advanced settings from the
 * host. Removal runs in three phases: a read pass gathers the host's daemon rows and owning
 * transporters into a DaemonRemoval, every owner is locked, and then the deletes run. On a
 * multitenant master, each enabled non-master tenant's copies are deleted first, under that
 * tenant's system user, before the master records. A row is deleted only once no transporter still
 * references it, and locks taken in a phase are released in its finally block.
 */
package com.company.product.hypervisors.vmware.transporter.core;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareIoFilterDaemonTransporterService {

	@Autowired
	private GenericResolver gr;

	@Autowired
	private TransporterService transporterService;

	@Autowired
	private EsxHostService esxHostService;

	@Autowired
	private LockService lockService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * Keys of ESX advanced system settings, read through the host's OptionManager by
	 * getValueOfAdvancedSystemSettingsByKey.
	 */
	public static final String USER_VARS_NBR_FILTER_KEY = "UserVars.NbrFilterKey";
	public static final String USER_VARS_NBR_FILTER_UUID = "UserVars.NbrFilterUUID";

	/**
	 * Sent as the load factor of every daemon transporter built by addIoFilterDaemon.
	 */
	private static final int MAX_LOAD_FACTOR = 500;
	private static final int ADDITIONAL_LOAD_FACTOR = 2;

	/**
	 * Builds a daemon-type transporter request named after the ESX host and addressed at its
	 * primary address, with control port 33088 and the four data ports 33089 to 33092. A null
	 * transporterHost sends a null id; otherwise the given transporter's id is sent, and
	 * TransporterService.add receives the request either way.
	 */
	public EditTransporterResponse addIoFilterDaemon(final EsxHost esxHost, final TransporterHost transporterHost) throws TransporterServiceException {

		AddTransporterRequest requestTransporterHost = new AddTransporterRequest()
				.setId(transporterHost == null ? null : transporterHost.getId())
				.setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
				.setName(esxHost.getName())
				.setDescription("nakfilter-install")
				.setHost(esxHost.getPrimaryAddress())
				.setPort(33088)
				.setDataPortRangeStart(33089)
				.setDataPortRangeEnd(33092)
				.setLoadFactor(MAX_LOAD_FACTOR)
				.setAdditionalLoadFactor(ADDITIONAL_LOAD_FACTOR)
				.setPreventModification(false)
				.setMonitorAddressChanges(false)
				.setFirewalled(false)
				.setLocal(false)
				.setProxyTransporter(false)
				.setType(TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON);
		return transporterService.add(requestTransporterHost);
	}

	/**
	 * Scans every transporter of the daemon type inside a read closure and returns the first whose
	 * daemon info points at the given host, or null when none matches. It relies on each
	 * transporter of that type carrying daemon info with an ESX host.
	 */
	public TransporterHost getIoFilterDaemonTransporter(EsxHost host) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() {
				List<TransporterHost> ioFilterDaemonTransporters = gr
						.getMultipleByAttribute(TransporterHost.class, null, "type", TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON);
				for (TransporterHost item : ioFilterDaemonTransporters) {
					VmwareIoFilterDaemonInfo vmwareIoFilterDaemon = item.getVmwareIoFilterDaemonInfo();
					// Compares ids rather than entity instances, so a host object loaded outside
					// this read closure still matches.
					if (host.getId().equals(vmwareIoFilterDaemon.getEsxHost().getId())) {
						return (T) item;
					}
				}
				return null;
			}
		});
	}

	/**
	 * Returns the given vid only when it resolves to a daemon transporter whose ESX host sits in
	 * the same cluster as the host of the source VM; otherwise it returns null. For example, a
	 * daemon on a host in cluster 7 and a VM on another host in cluster 7 give back the daemon's
	 * vid, while a VM in cluster 8 gives null.
	 */
	public String getIoFilterDaemonTransporterVid(final String ioFilterDaemonTransporterVid, final String sourceVid) {
		Object obj = InventoryUtils.getExisting(gr, ioFilterDaemonTransporterVid);
		if (obj instanceof TransporterHost) {
			TransporterHost th = (TransporterHost) InventoryUtils.getExisting(gr, ioFilterDaemonTransporterVid);
			if (th.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
				VirtualMachine virtualMachine = (VirtualMachine) InventoryUtils.getExisting(gr, sourceVid);
				// Each entity is passed through gr.reattach before its host or cluster association
				// is followed.
				EsxHost hostOfVm = gr.reattach(virtualMachine.getHost());
				Cluster clusterOfVm = gr.reattach(hostOfVm.getCluster());
				EsxHost esxHost = gr.reattach(th.getVmwareIoFilterDaemonInfo().getEsxHost());
				Cluster cluster = gr.reattach(esxHost.getCluster());
				if (cluster.getId().equals(clusterOfVm.getId())) {
					return ioFilterDaemonTransporterVid;
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing when the host has no daemon rows. Otherwise it locks every owning transporter,
	 * clears tenant copies when running as multitenant master, then deletes the master records,
	 * and always releases the owner locks.
	 */
	public void removeIoFilterDaemons(final EsxHost esxHost) throws Exception {

		DaemonRemoval removal = collectDaemonRemoval(esxHost);
		if (removal == null) {
			return; // the host has no daemons
		}

		// Locks are gathered as they are taken, so if a later lock attempt throws, the finally
		// block still releases the ones already held.
		List<LockResult> locks = new ArrayList<>();
		try {
			for (TransporterHost owner : removal.owners) {
				locks.add(lockForRemoval(owner));
			}

			boolean isMultitenantMaster =
				MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant();

			// Tenant copies are removed before the master records. collectTenantUuids throws
			// before any tenant is touched if one of them is disabled.
			if (isMultitenantMaster) {
				for (String tenantUuid : collectTenantUuids(removal)) {
					this.<Void> runInTenant(tenantUuid, () -> removeInTenant(tenantUuid, removal));
				}
			}

			// Runs in single-tenant mode too, with the flag false, so tenant assignment lists are
			// then left alone.
			removeInMaster(removal, isMultitenantMaster);
		}
		finally {
			unlockAll(locks);
		}
	}

	/**
	 * Collects everything associated with the host's VMware I/O filter daemons. Returns
	 * null if the host has no daemons.
	 *
	 * @param esxHost the host to query.
	 * @return the collected removal information, or null.
	 */
	DaemonRemoval collectDaemonRemoval(final EsxHost esxHost) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() {

				// A null or empty result makes the caller return without locking or writing
				// anything.
				List<VmwareIoFilterDaemonInfo> rows = gr.getMultipleByAttribute(
					VmwareIoFilterDaemonInfo.class, null, "esxHost", esxHost);
				if (rows == null || rows.isEmpty()) {
					return null; // nothing to do.
				}

				DaemonRemoval removal = new DaemonRemoval(esxHost, InventoryTypeService.toVid(esxHost), esxHost.getName());

				for (VmwareIoFilterDaemonInfo row : rows) {
					removal.rowIds.add(row.getId());
					List<TransporterHost> owners = gr.getMultipleByAttribute(TransporterHost.class,
						null, "vmwareIoFilterDaemonInfo", row);
					for (TransporterHost owner : owners) {
						// Set.add returns false for an owner already seen, so an owner referenced
						// by several rows is listed, converted to a vid, and has its tenants added
						// only once.
						if (removal.ownerIds.add(owner.getId())) {
							removal.owners.add(owner);
							removal.ownerVids.add(InventoryTypeService.toVid(owner));
							if (owner.getTenants() != null) {
								// just add all the corresponding tenants for later logic just in case
								owner.getTenants().forEach(tenant -> removal.tenantUuids.add(tenant.getUuid()));
							}
						}
					}
				}
				return (T) removal;
			}
		});
	}

	/**
	 * Collects the uuids of all tenants other than the master tenant, including the owners'
	 * tenants, and verifies they are all enabled before anything is removed.
	 */
	private Set<String> collectTenantUuids(final DaemonRemoval removal) throws Exception {

		// A LinkedHashSet drops duplicates between the tenant list and the owners' tenants while
		// keeping the order of first appearance.
		Set<String> tenantUuids = new LinkedHashSet<>();
		for (Tenant tenant : tenantService.getAllTenant(false)) {
			tenantUuids.add(tenant.getUuid());
		}
		tenantUuids.addAll(removal.tenantUuids);
		// The master tenant is excluded because removeInMaster handles it directly.
		tenantUuids.removeIf(MultitenancyInfoService::isMasterTenant);

		// Every tenant is checked before any deletion, so one disabled tenant aborts the whole
		// removal with the host name and tenant uuid in the message.
		for (String tenantUuid : tenantUuids) {
			if (!MultitenancyInfoService.isEnabled(tenantUuid)) {
				throw new TransporterServiceException(Lang.get(
					"service.realtime.replication.setting.up.rtr.remove.transporter.tenant.disabled",
					removal.hostName, tenantUuid));
			}
		}
		return tenantUuids;
	}

	/**
	 * Runs the given closure as the system user of the given tenant.
	 */
	void runInTenant(final String tenantUuid, final ExecuteClosure closure) throws Exception {
		// The closure's return value is discarded and null is returned; exceptions from the
		// closure propagate to the caller.
		new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				closure.execute();
				return null;
			}
		}.runAsSystem(tenantUuid);
	}

	/**
	 * Removes the given host's daemons and associated transporters under the given tenant.
	 */
	void removeInTenant(final String tenantUuid, final DaemonRemoval removal) throws Exception {

		// Tenant copies are found by their masterTenantVid matching an owner's vid; owners with no
		// copy in this tenant are skipped.
		List<TransporterHost> copies = gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() {

				List<TransporterHost> copies = new ArrayList<>();
				for (String ownerVid : removal.ownerVids) {
					TransporterHost copy = gr.getSingleByAttribute(
						TransporterHost.class, null, "masterTenantVid", ownerVid);
					if (copy != null) {
						copies.add(copy);
					}
				}
				return (T) copies;
			}
		});

		// The tenant copies are locked separately from the master owners, which the caller already
		// holds.
		List<LockResult> locks = new ArrayList<>();
		try {
			for (TransporterHost copy : copies) {
				locks.add(lockForRemoval(copy));
			}

			// All deletes for this tenant run in a single write closure.
			gr.write(() -> {

				// Remove the tenant's copies of the transporters and collect their daemon rows.

				Set<Long> rowIds = new LinkedHashSet<>();
				for (TransporterHost copy : copies) {
					// Each copy is reloaded by id inside the write, and one already deleted since
					// the read pass is skipped.
					TransporterHost local = gr.get(TransporterHost.class, copy.getId());
					if (local != null) {
						rowIds.addAll(detachAndRemove(local));
						alerter.l7info("service.realtime.replication.setting.up.rtr.removed.transporter.local",
							local.getHost(), tenantUuid);
					}
				}

				// Also collect the daemon rows of the tenant's copy of the host.

				EsxHost localHost = gr.getSingleByAttribute(
					EsxHost.class, null, "masterTenantVid", removal.hostVid);
				// The tenant's copy of the host may hold rows not reached through any transporter
				// copy, so those are collected too.
				if (localHost != null) {
					addRowIdsOfHost(rowIds, localHost);
				}

				// Rows are removed only after every transporter that pointed at them has been
				// removed and flushed.
				removeUnreferencedRows(rowIds, removal.hostName);
			});
		}
		finally {
			unlockAll(locks);
		}
	}

	/**
	 * Removes the owners from every tenant's assignment list, then deletes the owners and finally
	 * any of the host's daemon rows left unreferenced, all within one write.
	 */
	private void removeInMaster(final DaemonRemoval removal, final boolean isMultitenantMaster) throws Exception {
		gr.write(() -> {

			if (isMultitenantMaster) {
				for (Tenant tenant : gr.getAll(Tenant.class)) {
					List<TransporterHost> assigned = tenant.getTransporterHosts();
					// removeIf returns true only when something was removed, so only tenants whose
					// list changed are saved.
					if (assigned != null && assigned.removeIf(th -> removal.ownerIds.contains(th.getId()))) {
						gr.save(tenant);
					}
				}
			}

			// Remove the owning transporters and collect their daemon rows.

			Set<Long> rowIds = new LinkedHashSet<>(removal.rowIds);
			// Owners are reloaded by id, and one already gone since collection is skipped.
			for (Long ownerId : removal.ownerIds) {
				TransporterHost owner = gr.get(TransporterHost.class, ownerId);
				if (owner != null) {
					rowIds.addAll(detachAndRemove(owner));
					alerter.l7info("service.realtime.replication.setting.up.rtr.removed.transporter",
						owner.getHost());
				}
			}

			addRowIdsOfHost(rowIds, removal.host); // rows of the host not yet collected.
			removeUnreferencedRows(rowIds, removal.hostName);
		});
	}

	/**
	 * Adds the ids of the rows associated with the host.
	 */
	private void addRowIdsOfHost(final Set<Long> rowIds, final EsxHost esxHost) {
		// A null result adds nothing; rows already in the set are not duplicated.
		List<VmwareIoFilterDaemonInfo> rows = gr.getMultipleByAttribute(
			VmwareIoFilterDaemonInfo.class, null, "esxHost", esxHost);
		if (rows != null) {
			rows.forEach(row -> rowIds.add(row.getId()));
		}
	}

	/**
	 * Detaches and removes the given transporter host and returns the id of the
	 * VmwareIoFilterDaemonInfo found therein.
	 */
	private Set<Long> detachAndRemove(final TransporterHost transporterHost) {

		// Holds at most one id, because a transporter carries at most one daemon info.
		Set<Long> rowIds = new LinkedHashSet<>();

		VmwareIoFilterDaemonInfo row = transporterHost.getVmwareIoFilterDaemonInfo();
		if (row != null) {
			rowIds.add(row.getId());
			// The reference is cleared before deleting, so the row counts as unreferenced when
			// removeUnreferencedRows checks it later.
			transporterHost.setVmwareIoFilterDaemonInfo(null);
		}

		gr.removeAndFlush(transporterHost);
		return rowIds;
	}

	/**
	 * Removes the given rows which ought to be unreferenced if they still exist.
	 */
	private void removeUnreferencedRows(final Collection<Long> rowIds, final String hostName)
		throws TransporterServiceException
	{
		// Ids come from several sources, so some may already be deleted; those are skipped.
		for (Long rowId : rowIds) {

			VmwareIoFilterDaemonInfo row = gr.get(VmwareIoFilterDaemonInfo.class, rowId);
			if (row == null) {
				continue;
			}

			// Make sure that the row is no longer referenced by any transporter.

			if (gr.getInstanceCount(TransporterHost.class, null, "vmwareIoFilterDaemonInfo", row) != 0) {
				// A row still referenced by any transporter aborts the write closure with this
				// exception, naming the row id and host.
				throw new TransporterServiceException(Lang.get(
					"service.realtime.replication.setting.up.rtr.remove.transporter.daemon.info.referenced",
					String.valueOf(rowId), hostName));
			}
			// Each row is flushed individually, so the reference count for later rows reflects the
			// deletes already made.
			gr.removeAndFlush(row);
		}
	}

	// Takes an exclusive delete lock on the transporter.

	private LockResult lockForRemoval(final TransporterHost transporterHost) throws Exception {
		// The lock owner label is built from localized strings, with the removal text placed
		// inside the base owner text.
		LockOwner owner = LockOwner.create(
			Lang.get("services.transporter.lock.owner.base", Lang.get("services.transporter.lock.removal")));
		// Requests an exclusive lock with the DELETE_TRANSPORTER reason and passes the result
		// through LockUtils.assertLocked before handing it to the caller's lock list.
		return LockUtils.assertLocked(lockService.lock(
			LockRequest.exclusive(transporterHost, owner, true, LockingConstants.LOCK_REASON.DELETE_TRANSPORTER)));
	}

	/**
	 * Releases the locks in the order they were taken.
	 */
	private void unlockAll(final List<LockResult> locks) {
		for (LockResult lock : locks) {
			lockService.unlock(lock);
		}
	}

	/** Models the collected information about the host daemons to remove. */
	static final class DaemonRemoval {
		final EsxHost host;
		final String hostVid;
		final String hostName;
		/**
		 * Ids of the daemon info rows found for the host at collection time, used as the starting
		 * set in removeInMaster.
		 */
		final Set<Long> rowIds = new LinkedHashSet<>();
		/**
		 * Deduplicates owners; owners, ownerVids and tenantUuids grow only when this set accepts a
		 * new id.
		 */
		final Set<Long> ownerIds = new LinkedHashSet<>();
		final List<TransporterHost> owners = new ArrayList<>();
		/**
		 * Used by removeInTenant to find each tenant's copies through masterTenantVid.
		 */
		final Set<String> ownerVids = new LinkedHashSet<>();
		/**
		 * Tenants assigned to any owner, merged with the full tenant list in collectTenantUuids.
		 */
		final Set<String> tenantUuids = new LinkedHashSet<>();
		DaemonRemoval(EsxHost host, String hostVid, String hostName) {
			this.host = host;
			this.hostVid = hostVid;
			this.hostName = hostName;
		}
	}

	/**
	 * Returns the value of the UserVars.NbrFilterKey advanced setting on the host, or null for a
	 * null host.
	 */
	public String getMasterPasswordIoFilterFromVcenter(EsxHost esxHost) throws Exception {
		return getValueOfAdvancedSystemSettingsByKey(esxHost, USER_VARS_NBR_FILTER_KEY);
	}

	public String getUuidIoFilter(EsxHost esxHost) throws Exception {
		return getValueOfAdvancedSystemSettingsByKey(esxHost, USER_VARS_NBR_FILTER_UUID);
	}

	/**
	 * Resolves the host's discovery item, opens a service instance from it, binds a HostSystem by
	 * the host's MOR id, and returns the first option value for the key as a String.
	 */
	private String getValueOfAdvancedSystemSettingsByKey(EsxHost esxHost, String parameterKey) throws Exception {
		if (esxHost == null) {
			return null;
		}
		HostSystem hostSystem = (HostSystem) gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				VmwareDiscoveryItem discoveryItem = gr.reattach(esxHost).getDiscoveryItem();
				// A tenant copy of the host with no discovery item of its own borrows the master
				// host's, looked up by masterTenantVid and read as the master system user.
				if (discoveryItem == null && esxHost.getMasterTenantVid() != null) {
					discoveryItem = (VmwareDiscoveryItem) new RunAsClosure() {
						@Override
						public <T> T execute() throws Exception {
							EsxHost esxHostMaster = esxHostService.getByVid(esxHost.getMasterTenantVid());
							esxHostMaster = gr.reattach(esxHostMaster);
							return (T) esxHostMaster.getDiscoveryItem();
						}
					}.runAsMasterSystem();
				}
				ServiceInstance si = VmwareUtils.createServiceInstance(gr, discoveryItem);
				// The MOR id comes from the given host even when the connection comes from the
				// master host's discovery item.
				return (T) VmwareUtils.createHostSystem(esxHost.getMorId(), si);
			}
		});
		OptionManager optionManager = hostSystem.getOptionManager();
		OptionValue[] objects = optionManager.queryOptions(parameterKey);
		// Takes only the first returned option, so the key must resolve to at least one value
		// whose content is a String.
		return (String) objects[0].getValue();
	}
}
