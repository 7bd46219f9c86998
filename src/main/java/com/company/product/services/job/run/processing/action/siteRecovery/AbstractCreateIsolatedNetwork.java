/*
 * Supports site recovery actions that use isolated test networks by working out which host each
 * source object's isolated network belongs on. createHostSet does this for all source objects
 * inside a read transaction. analyzeAndWriteResult repeats the same mapping to stamp a network
 * identifier on the source objects whose host matches a given one. postRun walks hostVidSet and
 * clears those identifiers host by host. getOriginalHostVid is left to subclasses for failback to
 * the original location.
 */
package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractCreateIsolatedNetwork extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun, SupportsPostSiteRecoveryActionRun {

	@Autowired
	protected JobService jobService;

	// Keeps all resource hosts/clusters to create isolated network on.
	protected Set<String> hostVidSet;

	/**
	 * Returns distinct host vids, since the set drops duplicates when several source objects map
	 * to the same host; objects without an isolated mapping add nothing, so the set may be empty.
	 */
	protected Set<String> createHostSet(SiteRecoveryAction siteRecoveryAction) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				Set<String> result = new HashSet<>();

				// The action is reattached for this read so its objects and job options are loaded
				// through gr in this transaction.
				SiteRecoveryAction action = gr.reattach(siteRecoveryAction);
				List<NetworkMapping> networkMappings = getNetworkMappings(action);
				// Go through all source objects within this failover/test failover operation
				for (SourceObject sourceObject : action.getObjects()) {
					String targetHostVid = getTargetHostVidToCreateIsolatedNetwork(siteRecoveryAction, networkMappings, sourceObject);
					if (targetHostVid != null)
						result.add(targetHostVid);
				}
				return (T) result;
			}
		});
	}

	/**
	 * Must run inside a write, as postRun does with gr.write; each source object whose computed
	 * host equals targetLuVid gets networkIdentifier saved, and a null identifier clears it.
	 */
	protected void analyzeAndWriteResult(SiteRecoveryAction siteRecoveryAction, String networkIdentifier, String targetLuVid) throws Exception {
		siteRecoveryAction = gr.reattach(siteRecoveryAction);
		List<NetworkMapping> networkMappings = getNetworkMappings(siteRecoveryAction);
		for (SourceObject sourceObject : siteRecoveryAction.getObjects()) {
			String targetHostVid = getTargetHostVidToCreateIsolatedNetwork(siteRecoveryAction, networkMappings, sourceObject);
			if (targetHostVid != null && targetHostVid.equals(targetLuVid)) {
				sourceObject.setIsolatedNetworkIdentifier(networkIdentifier);
				gr.save(sourceObject);
			}
		}
	}

	private List<NetworkMapping> getNetworkMappings(SiteRecoveryAction siteRecoveryAction) {
		// Load the network mappings from the job options
		List<String> networkMappingVidList = siteRecoveryAction.getJob().getJobOptions().getNetworkMappingVidList();

		return InventoryUtils.get(gr, networkMappingVidList);
	}

	// Check if a source object connects to a isolated network
	private String getTargetHostVidToCreateIsolatedNetwork(SiteRecoveryAction siteRecoveryAction, List<NetworkMapping> networkMappings, SourceObject sourceObject) throws Exception {
		String targetHostVid = null;
		String sourceVid;
		// sourceObject.getSourceVid() names the replica VM here; jobService maps it back to the
		// replication source, using the real-time lookup only for VMWARE_REAL_TIME_FAILOVER.
		if (siteRecoveryAction.getType() == SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER)
			sourceVid = jobService.getRealtimeReplicationSourceVidFromTargetVid(sourceObject.getSourceVid());
		else
			sourceVid = jobService.getReplicationSourceVidFromTargetVid(sourceObject.getSourceVid());

		// Objects with no known replication source, and sources that are not VMs, never get an
		// isolated network host.
		if (sourceVid == null)
			return targetHostVid;

		if (InventoryTypeService.isVm(sourceVid)) {
			VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
			VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			// NICs are checked in order, and the first one tied to an isolated mapping that yields
			// a host decides the result.
			List<? extends VmVirtualNic> sourceVmNics = vm.getVirtualNics();
			for (VmVirtualNic sourceVmNic : sourceVmNics) {
				if (sourceVmNic.getNetwork() != null) {
					// Get the network on the source vm
					String sourceNetworkVid = InventoryTypeService.toVid(sourceVmNic.getNetwork());
					// Go through the network mapping list to check if this network is in isolated mode
					for (NetworkMapping networkMapping : networkMappings) {
						// Only mappings for this NIC's source network whose test network type is
						// ISOLATED_NETWORK are considered.
						if (!sourceNetworkVid.equals(networkMapping.getSourceNetworkVid())) {
							continue;
						}
						boolean isIsolatedNetwork = networkMapping.getTestNetworkType().equals(NetworkMapping.NETWORK_TYPE.ISOLATED_NETWORK);
						if (!isIsolatedNetwork) {
							continue;
						}
						// The host depends on the action kind: failover uses the replica VM's
						// current host, failback to the original location asks the subclass, and
						// any other action uses the source object's target LU vid. For example, a
						// failover whose replica runs on host-1 returns the vid of host-1.
						if (SiteRecoveryActionUtils.isFailoverAction(siteRecoveryAction)) {
							targetHostVid = InventoryTypeService.toVid(replicaVm.getHost());
							break;
						} else if (SiteRecoveryActionUtils.isFailbackToOriginalLocation(siteRecoveryAction)) {
							targetHostVid = getOriginalHostVid(replicaVm);
						} else {
							targetHostVid = sourceObject.getTargetLuVid();
						}

						// A null host from this mapping lets the search try the next mapping and
						// then the next NIC.
						if (targetHostVid != null)
							break;
					}

					if (targetHostVid != null)
						return targetHostVid;
				}
			}
		}

		return targetHostVid;
	}

	protected abstract String getOriginalHostVid(VirtualMachine vm);

	@Override
	public RunSiteRecoveryActionResponse postRun(RunSiteRecoveryActionRequest request) {
		try {
			SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
			// No collected hosts means there is nothing to clear.
			if (hostVidSet == null || hostVidSet.isEmpty())
				return RunSiteRecoveryActionResponse.succeeded();
			
			for (String hostVid : hostVidSet) {
				// Clear the isolated network identifier of the source objects on this host
				try {
					// Each host is cleared in its own write and a failure is only logged, so one
					// host's error neither stops the others nor fails the action.
					gr.write(() -> analyzeAndWriteResult(action, null, hostVid));
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
			return RunSiteRecoveryActionResponse.succeeded();
		} catch (Exception e) {
			// Reached only for failures outside the per-host loop, such as loading the action
			// details.
			alerter.error(e);
			return RunSiteRecoveryActionResponse.failed(e);
		}
	}
}
