/*
 * Supplies the VMware-specific answers that the transporter selection base class asks for: which
 * host, cluster and resource pool stand behind a source VM or a target, which alarm to raise when
 * no transporter fits, and whether a transporter can do hot-add. Hot-add is judged by finding the
 * transporter's own VM through its BIOS UUID, then checking that this VM runs on the candidate ESX
 * host or that its ESX host reaches every datastore the disks use. When hot-add applies and the
 * job options force it, fitness values are replaced by a fixed value. Most inventory reads run
 * inside gr.readAndReturn closures, with objects passed through gr.reattach before their relations
 * are followed.
 */
package com.company.product.hypervisors.vmware.job.run.action.transporter;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Pair;
import com.company.product.dto.Triplet;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.job.run.action.transporter.events.NoVmwareTransportersAvailableAlarm;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmwareTransporterSelectionService extends AbstractTransporterSelectionService {

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private VirtualMachineService virtualMachineService;

	@Autowired
	private DatastoreService datastoreService;

	/**
	 * Fixed value that replaces a computed fitness value whenever hot-add applies; both
	 * refineHostTransporterFitnessValueForSourceObject and canUseHotAddForAtLeastOneSourceObject
	 * return it.
	 */
	private static final float TRANSPORTER_SUPPORTS_HOT_ADD_FITNESS_VALUE = -999f;


	/**
	 * With no verdicts the VMware-specific alarm is raised; otherwise the generic alarm is used so
	 * that it can carry the per-transporter verdicts.
	 */
	@Override
	protected void createNoTransporterAvailableAlarm(Job job, SiteRecoveryAction siteRecoveryAction, TransporterDetectionResponse response) {
		AbstractJobEvent alarm;
		if (response.getTransporterVerdicts().isEmpty()) {
			alarm = new NoVmwareTransportersAvailableAlarm(job, siteRecoveryAction);
		} else {
			alarm = new NoTransportersAvailableAlarm(job, siteRecoveryAction, response.getTransporterVerdicts());
		}

		alarm(alarm);
	}

	/**
	 * Only an ESX host gets a parent here: a one-element array holding its cluster, or an empty
	 * array for a standalone host or any other host type.
	 */
	@Override
	protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
		if (host instanceof EsxHost) {
			Cluster cluster = getCluster((EsxHost) host);
			Identifiable[] result;
			if (cluster != null) {
				result = new Identifiable[]{cluster};
			} else {
				result = new Identifiable[0];
			}
			return result;
		}

		return new Identifiable[0];
	}


	/**
	 * The host is cast to EsxHost, so a non-ESX host fails with a ClassCastException; that and any
	 * other failure reach the caller wrapped in a TransporterSelectionException.
	 */
	@Override
	protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
		try {
			return VmwareUtils.getProxyTransporter(gr, (EsxHost) host);
		} catch (Exception e) {
			throw new TransporterSelectionException(e);
		}
	}

	/**
	 * Any source object other than a VirtualMachine has no source host, so the result is null.
	 */
	@Override
	protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
		return sourceObject instanceof VirtualMachine ? getHost((VirtualMachine) sourceObject) : null;
	}

	/**
	 * A Cluster resolves to its first available ESX host by hostname, and an EsxHost to itself. A
	 * ResourcePool climbs past nested pools to the first cluster or host above it. Any other type
	 * yields null.
	 */
	@Override
	protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
		try {
			VirtualHost host = null;
			if (targetLuObject instanceof Cluster) {
				host = clusterService.getFirstAvailableEsxHostOrderedByHostname((Cluster) targetLuObject);
			} else if (targetLuObject instanceof EsxHost) {
				host = (EsxHost) targetLuObject;
			} else if (targetLuObject instanceof ResourcePool) {
				Hierarchical parent = getFirstNonResourcePoolParent((ResourcePool) targetLuObject);

				if (parent instanceof Cluster) {
					host = clusterService.getFirstAvailableEsxHostOrderedByHostname((Cluster) parent);
				} else {
					host = (EsxHost) parent;
				}
				host = gr.reattach(host);
			}
			return host;
		} catch (Throwable t) {
			throw new TransporterSelectionException(t);
		}
	}

	@Override
	public Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
		try {
			if (sourceObject instanceof VirtualMachine) {
				// The VM's host is cast to EsxHost; a failure there, or in the cluster lookup, is
				// wrapped in a TransporterSelectionException.
				EsxHost esxHost = (EsxHost) getHost((VirtualMachine) sourceObject);

				Cluster cluster = getCluster(esxHost);

				// A standalone ESX host yields only itself; a clustered one yields the host and its cluster
				return cluster == null ? new Identifiable[]{esxHost} : new Identifiable[]{esxHost, cluster};
			} else {
				return new Identifiable[0];
			}
		} catch (Throwable t) {
			throw new TransporterSelectionException(t);
		}
	}

	/**
	 * A null target gives an empty array. Otherwise the target is resolved without manual
	 * configuration, so a cluster target always gets the first available host by hostname.
	 */
	@Override
	public Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
		try {
			if (targetLuObject == null) {
				return new Identifiable[0];
			}

			Triplet<Cluster, EsxHost, ResourcePool> targets = resolveTargets(targetLuObject, null, false);
			return getTargetLuObjects(targets);
		} catch (Throwable t) {
			throw new TransporterSelectionException(t);
		}
	}

	/**
	 * Same as getTargetLuObjects except that manual configuration is on. For a cluster, or a pool
	 * under a cluster, the host then comes from targetObject when it is a VirtualMachine;
	 * otherwise the host stays null and only the cluster and pool are returned.
	 */
	@Override
	protected Identifiable[] getTargetLuObjectsForTransporterMapping(@N Identifiable targetLuObject, @N Identifiable targetObject) throws TransporterSelectionException {
		try {
			if (targetLuObject == null) {
				return new Identifiable[0];
			}

			Triplet<Cluster, EsxHost, ResourcePool> targets = resolveTargets(targetLuObject, targetObject, true);
			return getTargetLuObjects(targets);
		} catch (Throwable t) {
			throw new TransporterSelectionException(t);
		}
	}

	/**
	 * Flattens the triplet into an array in the order host, cluster, pool, skipping nulls. For
	 * example, pool P under cluster C with resolved host H gives [H, C, P]. A standalone ESX host
	 * E gives [E]. An all-null triplet gives an empty array.
	 */
	private Identifiable[] getTargetLuObjects(Triplet<Cluster, EsxHost, ResourcePool> targets) throws TransporterSelectionException {
		try {
			Cluster targetCluster = targets.getOne();
			EsxHost targetHost = targets.getTwo();
			ResourcePool targetResourcePool = targets.getThree();

			List<Identifiable> identifiables = new ArrayList<>();

			if (targetHost != null) {
				identifiables.add(targetHost);
			}

			if (targetCluster != null) {
				identifiables.add(targetCluster);
			}

			if (targetResourcePool != null) {
				identifiables.add(targetResourcePool);
			}

			Identifiable[] result = new Identifiable[identifiables.size()];
			int i = 0;
			for (Identifiable identifiable : identifiables) {
				result[i++] = identifiable;
			}

			return result;
		} catch (Throwable t) {
			throw new TransporterSelectionException(t);
		}
	}

	/**
	 * Source-side variant: hot-add counts only for backup and replication jobs.
	 */
	@Override
	protected Float refineSourceHostTransporterFitnessValueForSourceObject(Float originalFitnessValue, Job.TYPE jobType, JobOptions options, boolean isHotAddOnlySupported) throws TransporterSelectionException {
		return refineHostTransporterFitnessValueForSourceObject(originalFitnessValue, jobType, options, true, isHotAddOnlySupported);
	}

	/**
	 * Target-side variant: hot-add counts only for replication and recovery jobs.
	 */
	@Override
	protected Float refineTargetHostTransporterFitnessValueForSourceObject(Float originalFitnessValue, Job.TYPE jobType, JobOptions options, boolean isHotAddOnlySupported) throws TransporterSelectionException {
		return refineHostTransporterFitnessValueForSourceObject(originalFitnessValue, jobType, options, false, isHotAddOnlySupported);
	}

	/**
	 * The original value is kept unless hot-add is supported and the transporter mode is HOT_ADD;
	 * AUTO mode always keeps it.
	 */
	private Float refineHostTransporterFitnessValueForSourceObject(Float originalFitnessValue, Job.TYPE jobType, JobOptions options, boolean isSource, boolean isHotAddOnlySupported) {
		if (isHotAddOnlySupported && forceHotAdd(options)) {
			boolean isReplicationJob = jobType == Job.TYPE.REPLICATION;
			boolean isBackupJob = jobType == Job.TYPE.BACKUP;
			boolean isRecoveryJob = jobType == Job.TYPE.RECOVERY_VMS;

			// Worked cases: REPLICATION gets the hot-add value on both sides, BACKUP only on the
			// source side, and RECOVERY_VMS only on the target side. Every other job type keeps
			// originalFitnessValue.
			boolean isHotAddSupportedJob = isSource ? isBackupJob || isReplicationJob : isReplicationJob || isRecoveryJob;

			if (isHotAddSupportedJob) {
				return TRANSPORTER_SUPPORTS_HOT_ADD_FITNESS_VALUE;
			}
		}
		return originalFitnessValue;
	}


	/**
	 * Runs only the storage test of the target branch of isHotAddOnlySupported, without the
	 * co-location check. When the source object has no target disk storages the result is false,
	 * because canAccessAllStorages rejects an empty collection.
	 */
	public Boolean canUseHotAddForTarget(EsxHost transporterEsx, SourceObject sourceObject) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				// The transporter ESX host must reach every target storage of the source object's disks
				Collection<Storage> storages = collectTargetStorages(sourceObject);
				return (T) (Boolean) canAccessAllStorages(transporterEsx, storages);
			}
		});
	}


	/**
	 * Support is true in two cases: the transporter's VM runs on the candidate host, or the VM's
	 * ESX host reaches all storages for the requested side. Each other outcome logs an info
	 * message naming the transporter and returns false.
	 */
	@Override
	protected Boolean isHotAddOnlySupported(TransporterHost transporterHost, VirtualHost host, SourceObject sourceObject, boolean isSource) throws TransporterSelectionException {
		try {
			transporterHost = gr.reattach(transporterHost);
			host = gr.reattach(host);
			sourceObject = gr.reattach(sourceObject);

			// The BIOS UUID from the transporter's runtime info is what ties the transporter to a
			// VM in the inventory; without it no hot-add is possible.
			String biosUuid = VmwareUtils.getPrettyBiosUuid(transporterHost.getRuntimeInfo().getBiosRawUuid());
			boolean supported = false;
			if (biosUuid != null) {
				VmwareDiscoveryItem di = ((EsxHost) host).getDiscoveryItem();
				// The lookup is limited to the discovery item of the candidate host and also takes
				// the transporter's IP addresses.
				VirtualMachine vm = virtualMachineService.getByBiosUuid(di, biosUuid, transporterHost.getIpAddresses());
				if (vm != null) {
					EsxHost transporterEsx = vm.getHost();
					EsxHost candidateEsx = (EsxHost) host;

					// Hosts are compared by id, not by reference, since they come from different
					// lookups.
					if ((transporterEsx != null) && transporterEsx.getId().equals(candidateEsx.getId())) {
						//Co-located transporter doing hot add
						supported = true;
					} else {
						// On the source side the datastores of the source disks are checked; on
						// the target side the storages those disks map to are checked.
						Collection<Storage> storages = isSource ? collectSourceStorages(sourceObject) : collectTargetStorages(sourceObject);
						if (canAccessAllStorages(transporterEsx, storages)) {
							//Transporter can access storages, supporting cross host hot add
							supported = true;
						} else {
							// cannot perform any sort of hot add with this transporter on this host
							Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
							alerter.l7info(isSource ? "vmware.services.transporter.selection.no.hotadd3.source" : "vmware.services.transporter.selection.no.hotadd3.target",
								new Object[]{transporterHost.getName(), sourceItem.getName()});
						}
					}
				} else {
					// UUID not resolving against VMWare, so cannot support any hotadd
					alerter.l7info("vmware.services.transporter.selection.no.hotadd2", new Object[]{transporterHost.getName(), di.getName()});
				}
			} else {
				// no bios uuid
				alerter.l7info("vmware.services.transporter.selection.no.hotadd1", new Object[]{transporterHost.getName()});
			}
			return supported;
		} catch (Throwable t) {
			throw new TransporterSelectionException(t);
		}
	}

	/**
	 * An empty collection returns false. A Datastore must be in the host's datastore list. For a
	 * DatastoreCluster, at least one of its member datastores must be there. Example: host with
	 * {DS1, DS3} and storages {DS1, DSC}, where DSC holds {DS2, DS3}, gives true; a host with only
	 * {DS1} fails at DSC.
	 */
	private boolean canAccessAllStorages(EsxHost host, Collection<Storage> storages) throws DatastoreServiceException {
		if (storages.isEmpty()) {
			return false;
		}

		List<Datastore> hostDatastores = host.getDatastores();

		// Caches each datastore cluster's members by id, so a cluster that appears more than once
		// is looked up from the service only once per call.
		Map<Long, List<Datastore>> datastoreClusterDatastoresMap = new HashMap<>();

		boolean canAccessAllStorages = true;

		for (Storage storage : storages) {
			if (storage instanceof Datastore) {
				if (!CommonUtils.containsIdentifiable(hostDatastores, (Datastore) storage)) {
					canAccessAllStorages = false;
					break;
				}
			} else if (storage instanceof DatastoreCluster) {
				List<Datastore> datastoreClusterDatastores;

				if (datastoreClusterDatastoresMap.containsKey(storage.getId())) {
					datastoreClusterDatastores = datastoreClusterDatastoresMap.get(storage.getId());
				} else {
					datastoreClusterDatastores = datastoreService.getByDatastoreCluster((DatastoreCluster) storage);
					datastoreClusterDatastoresMap.put(storage.getId(), datastoreClusterDatastores);
				}

				if (!CommonUtils.containsAnyIdentifiable(hostDatastores, datastoreClusterDatastores)) {
					canAccessAllStorages = false;
					break;
				}
			} else {
				// Any other storage type, or a null entry, stops the check with an exception; a
				// null adds no class name to the message.
				throw new FeatureNotSupportedException("Unsupported storage: " + (storage == null ? "" : storage.getClass().getSimpleName()));
			}
		}

		return canAccessAllStorages;
	}

	/**
	 * Gathers the datastores of the VirtualDisk source items of non-skipped mappings. They are
	 * de-duplicated by id with the first one kept, and disks without a datastore are ignored.
	 */
	private Collection<Storage> collectSourceStorages(SourceObject sourceObject) {
		Map<Long, Storage> sourceStoragesMap = new HashMap<>();
		for (ComponentMapping cm : sourceObject.getComponentMappings()) {
			if (cm.isSkipped()) {
				continue;
			}
			Identifiable sourceMapping = InventoryUtils.get(gr, cm.getSourceVid());
			if (sourceMapping instanceof VirtualDisk) {
				Datastore datastore = ((VirtualDisk) sourceMapping).getDatastore();
				if (datastore != null && !sourceStoragesMap.containsKey(datastore.getId())) {
					sourceStoragesMap.put(datastore.getId(), datastore);
				}
			}
		}
		return sourceStoragesMap.values();
	}

	/**
	 * Only non-skipped mappings whose source vid is a virtual disk count. Example: disks mapped to
	 * DS1 and DS1, plus one unmapped disk with default DS2, give {DS1, DS2}.
	 */
	private Collection<Storage> collectTargetStorages(SourceObject sourceObject) {
		Map<String, Storage> targetStoragesMap = new HashMap<>();
		for (ComponentMapping cm : sourceObject.getComponentMappings()) {
			if (!InventoryTypeService.isVirtualDisk(cm.getSourceVid())) continue;
			if (cm.isSkipped()) continue;
			Storage targetStorage = InventoryUtils.get(gr, cm.getTargetVid());
			// Each mapped disk contributes the storage it maps to; a disk with no mapping falls
			// back to the source object's default target storage.
			if (targetStorage == null) {     //An unmapped disk is checked against the source object's default target storage
				targetStorage = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
			}
			if (targetStorage != null) {
				// De-duplication is by the storage's vid string, keeping the first occurrence.
				String vid = InventoryTypeService.toVid((Identifiable) targetStorage);
				if (!targetStoragesMap.containsKey(vid)) {
					targetStoragesMap.put(vid, targetStorage);
				}
			}
		}
		return targetStoragesMap.values();
	}

	/**
	 * An unrecognised class gives an all-null triplet, which callers turn into an empty array.
	 * Each recognised type fills the cluster, host and pool it implies; isUseManuallyConfig only
	 * changes how the host of a cluster is chosen.
	 */
	private Triplet<Cluster, EsxHost, ResourcePool> resolveTargets(Identifiable targetLuObject, Identifiable targetObject, boolean isUseManuallyConfig) throws ClusterServiceException, TransporterSelectionException {
		VmwareConstants.TYPE type = VmwareConstants.TYPE.getByClass(targetLuObject);
		if (type == null) {
			return new ImmutableTriplet<>(null, null, null);
		}

		EsxHost targetHost = null;
		Cluster targetCluster = null;
		ResourcePool targetResourcePool = null;

		if (VmwareConstants.TYPE.VMWARE_CLUSTER.equals(type)) {
			targetCluster = (Cluster) targetLuObject;

			// With manual configuration the ESX host comes from the target VM,
			// otherwise the first available host of the cluster is used
			if (isUseManuallyConfig) {
				if (targetObject instanceof VirtualMachine) {
					targetHost = ((VirtualMachine) targetObject).getHost();
				}
			} else {
				targetHost = clusterService.getFirstAvailableEsxHostOrderedByHostname(targetCluster);
			}

		} else if (VmwareConstants.TYPE.VMWARE_ESX.equals(type)) {
			targetHost = (EsxHost) targetLuObject;
		} else if (VmwareConstants.TYPE.VMWARE_RESOURCE_POOL.equals(type)) {
			targetResourcePool = (ResourcePool) targetLuObject;

			// Nested pools are skipped so that the owning cluster or standalone host is reached.
			Hierarchical parent = getFirstNonResourcePoolParent(targetResourcePool);

			if (parent instanceof Cluster) {
				targetCluster = (Cluster) parent;

				if (isUseManuallyConfig) {
					if (targetObject instanceof VirtualMachine) {
						targetHost = ((VirtualMachine) targetObject).getHost();
					}
				} else {
					targetHost = clusterService.getFirstAvailableEsxHostOrderedByHostname(targetCluster);
				}

			} else {
				// Outside a cluster the first non-pool parent is taken to be the ESX host itself.
				targetHost = (EsxHost) parent;
			}
		} else if (VmwareConstants.TYPE.VM.equals(type)) {
			// The host, its cluster and the VM's pool come straight from the target VM, so manual
			// configuration does not apply here. An object of VM type that is not a VirtualMachine
			// instance leaves all three null.
			if (targetLuObject instanceof VirtualMachine) {
				VirtualMachine targetVm = (VirtualMachine) targetLuObject;

				targetHost = targetVm.getHost();
				targetCluster = gr.reattach(targetHost.getCluster());
				targetResourcePool = gr.reattach(((VirtualMachine) targetLuObject).getResourcePool());
			}
		} else {
			// A type recognised by getByClass but not one of the four handled here is rejected.
			throw new FeatureNotSupportedException("unknown target type");
		}
		return new ImmutableTriplet<>(targetCluster, targetHost, targetResourcePool);
	}

	/**
	 * Both the host and its cluster are reattached inside a read closure before being returned.
	 * Callers treat a null result as a standalone host.
	 */
	private Cluster getCluster(EsxHost host) throws TransporterSelectionException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					return (T) gr.reattach(gr.reattach(host).getCluster());
				}
			});
		} catch (Exception e) {
			throw new TransporterSelectionException(e);
		}
	}

	/**
	 * The pool is reattached before its parents are walked, and the parent found is reattached in
	 * turn; any failure is wrapped in a TransporterSelectionException.
	 */
	private Hierarchical getFirstNonResourcePoolParent(ResourcePool resourcePool) throws TransporterSelectionException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					Hierarchical parent = gr.reattach(resourcePool).getFirstNonResourcePoolParent();
					return (T) gr.reattach((Identifiable) parent);
				}
			});
		} catch (Exception e) {
			throw new TransporterSelectionException(e);
		}
	}

	/**
	 * For each source object, the source side is checked first and the target side only when that
	 * fails. The first object that passes returns (true, hot-add value). An empty list, no pass,
	 * or any exception (logged, ending the loop) gives (false, 0).
	 */
	@Override
	protected Pair<Boolean, Float> canUseHotAddForAtLeastOneSourceObject(final TransporterHost th, final VirtualHost host, final List<? extends SourceObject> sourceObjects) {
		try {
			for (final SourceObject sourceObject : sourceObjects) {
				boolean isHotAddOnlySupported = gr.readAndReturn(new ExecuteAndReturnClosure() {
					@Override
					public <T> T execute() throws Exception {
						Boolean isHotAddOnlySupported = isHotAddOnlySupported(th, host, sourceObject, true);
						if (!isHotAddOnlySupported) {
							isHotAddOnlySupported = isHotAddOnlySupported(th, host, sourceObject, false);
						}

						return (T) isHotAddOnlySupported;
					}
				});
				if (isHotAddOnlySupported) {
					return new ImmutablePair<>(true, TRANSPORTER_SUPPORTS_HOT_ADD_FITNESS_VALUE);
				}
			}
		} catch (Exception e) {
			alerter.error(e);
		}

		return new ImmutablePair<>(false, 0f);
	}

	/**
	 * Hot-add is forced only in HOT_ADD mode.
	 */
	@Override
	protected boolean forceHotAdd(JobOptions options) {
		return options.getTransporterMode() == JobOptions.TRANSPORTER_MODE.HOT_ADD;
	}

	/**
	 * Hot-add is allowed here only in AUTO mode; HOT_ADD mode is handled by forceHotAdd, not by
	 * this method.
	 */
	@Override
	protected boolean allowHotAdd(JobOptions options) {
		return options.getTransporterMode() == JobOptions.TRANSPORTER_MODE.AUTO;
	}

	/**
	 * Returns the ids of transporters that run inside one of the source VMs. Source VMs are the
	 * source items of VM type that resolve to a VirtualMachine with a discovery item. A null or
	 * empty list, or no such VMs, gives an empty set.
	 */
	public Set<Long> collectExcludedTransporterIdsOnSourceVms(final List<? extends SourceObject> sourceObjects) throws TransporterSelectionException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					Set<Long> result = new HashSet<>();

					if (sourceObjects == null || sourceObjects.isEmpty()) {
						return (T) result;
					}

					List<VirtualMachine> sourceVms = new ArrayList<>(sourceObjects.size());
					for (SourceObject sourceObject : sourceObjects) {
						String sourceVid = sourceObject.getSourceVid();
						if (sourceVid != null && InventoryTypeService.isVm(sourceVid)) {
							Identifiable sourceItem = InventoryUtils.get(gr, sourceVid);
							if (sourceItem instanceof VirtualMachine && ((VirtualMachine) sourceItem).getDiscoveryItem() != null) {
								sourceVms.add((VirtualMachine) sourceItem);
							}
						}
					}

					if (sourceVms.isEmpty()) {
						return (T) result;
					}

					TransporterHost th;
					for (TransporterHost transporterHost : transporterService.getAllTransporters()) {
						th = gr.reattach(transporterHost);
						// Transporters without runtime info or a BIOS UUID cannot be matched to a
						// VM and are never excluded.
						if (th.getRuntimeInfo() == null) {
							continue;
						}
						String transporterBiosUuid = VmwareUtils.getPrettyBiosUuid(th.getRuntimeInfo().getBiosRawUuid());
						if (transporterBiosUuid == null) {
							continue;
						}
						for (VirtualMachine sourceVm : sourceVms) {
							// Each source VM's discovery item is searched for the transporter's
							// VM. The first match whose id equals that source VM's id excludes the
							// transporter, and the remaining VMs are skipped.
							VirtualMachine transporterVm = virtualMachineService.getByBiosUuid(sourceVm.getDiscoveryItem(), transporterBiosUuid, th.getIpAddresses());
							if (transporterVm != null && transporterVm.getId().equals(sourceVm.getId())) {
								result.add(th.getId());
								break;
							}
						}
					}

					return (T) result;
				}
			});
		} catch (Throwable t) {
			throw new TransporterSelectionException(t);
		}
	}

	/**
	 * Only a TransporterHost that came from a deployment counts as a fixed proxy; any other item
	 * gives false.
	 */
	@Override
	protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
		boolean result = false;
		if (sourceItem instanceof TransporterHost) {
			result = ((TransporterHost) sourceItem).isFromDeployment();
		}
		return result;
	}

}
