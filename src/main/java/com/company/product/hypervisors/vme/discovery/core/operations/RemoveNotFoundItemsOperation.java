/*
 * Removes inventory items that discovery no longer finds, taking the id sets for each type from
 * the map and working through them in a fixed order: virtual machines, storages, groups, networks,
 * hosts, clusters, then clouds. A type whose set is missing or empty is skipped. Each type's
 * removal sits in its own catch, so a failure there is reported and the next type still runs.
 * Virtual machines and hosts get transporter handling first: a transporter tied to a VM is
 * removed, while one on a host is either removed or kept with the host stripped from its
 * deployment info, based on a can-remove check.
 */
package com.company.product.hypervisors.vme.discovery.core.operations;

import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeGroup;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeNetwork;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStorage;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.transporter.core.VmeTransporterHostService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name instead of the default one derived from the class name.
 */
@Component("VmeRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {

	@Autowired
	private VmeTransporterHostService vmeTransporterHostService;
	@Autowired
	private TransporterService transporterService;
	@Autowired
	private VmeDiscoveryDao dao;

	@Override
	public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> removeIdsByLabel)
			throws VmeDiscoveryServiceException {
		// The per-type blocks catch their own failures, so this outer catch only sees exceptions
		// from the map lookups and from the host lookup and transporter checks, which sit outside
		// the inner try.
		try {
			Set<Long> idList;
	
			// Virtual Machines
			idList = removeIdsByLabel.get(VmeConstants.TYPE.VME_VM);
			if (idList != null && !idList.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "vme.services.discovery.ict.about.to.remove", idList.toString());
				// One try covers the whole VM set, so a failure on any single VM stops the loop
				// and also skips the removal of every VM in the set; storages are still processed
				// afterwards.
				try {
					// Transporters of the VMs are removed one by one before the VMs themselves
					for (Long id : idList) {
						VmeVirtualMachine target = gr.get(VmeVirtualMachine.class, id);
						String vid = InventoryTypeService.toVid(target);
						TransporterHost th = transporterService.getByVmVid(vid);
						if (th != null) {
							// Removal is requested with destroy set to false and async set to
							// false, and it runs before the VM records themselves are removed.
							RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest()
									.setInstance(th)
									.setDestroy(false);
							removeTransporterRequest.setAsync(false);
							transporterService.remove(removeTransporterRequest);
						}
					}
					// All VMs in the set are removed in one call, reached only if every
					// transporter lookup and removal above succeeded.
					gr.remove(VmeVirtualMachine.class, idList);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
	
			// Storages
			idList = removeIdsByLabel.get(VmeConstants.TYPE.VME_STORAGE);
			if (idList != null && !idList.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "vme.services.discovery.ict.about.to.remove", idList.toString());
				try {
					gr.remove(VmeStorage.class, idList);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
		
			// Groups
			idList = removeIdsByLabel.get(VmeConstants.TYPE.VME_GROUP);
			if (idList != null && !idList.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "vme.services.discovery.ict.about.to.remove", idList.toString());
				try {
					gr.remove(VmeGroup.class, idList);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}

			// Networks
			idList = removeIdsByLabel.get(VmeConstants.TYPE.VME_NETWORK);
			if (idList != null && !idList.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "vme.services.discovery.ict.about.to.remove", idList.toString());
				try {
					gr.remove(VmeNetwork.class, idList);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
	
			// Hosts
			idList = removeIdsByLabel.get(VmeConstants.TYPE.VME_HOST);
			if (idList != null && !idList.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "vme.services.discovery.ict.about.to.remove", idList.toString());
				// The host lookup, transporter lookup and can-remove check below run outside the
				// per-host try, so an exception from them aborts the remaining hosts, clusters and
				// clouds and is wrapped by the outer catch.
				for (Long hostId : idList) {
					VmeHost host = gr.get(VmeHost.class, hostId);
					// check if a transporter is deployed on the host
					TransporterHost th = vmeTransporterHostService
							.getTransporterOnVmeHost(host);
					// At most one of these flags becomes true; when no transporter is found both
					// stay false and only the host itself is removed.
					boolean shouldKeepTransporter = false; 
					boolean shouldRemoveTransporter = false; 
					if (th != null) {
						// check whether the transporter can be removed, ignoring this host
						OperationCheckResponse canRemoveResponse = transporterService.canRemove(
								new CanRemoveTransporterRequest()
										.setTransporterHost(th)
										.setSkippedVidList(CollectionUtils.arl(InventoryTypeService.toVid(host))));
						if (canRemoveResponse.isCanProceed()) {
							// Conditions for transporter removal are met
							shouldRemoveTransporter = true;
						} else {
							// Transporter should remain deployed
							shouldKeepTransporter = true;
						}
					}
					try {
						if (shouldRemoveTransporter) {
							alerter.l7warn(Options.prefixedBy(di), "vme.services.discovery.ict.host.transporter.remove", host.getName());
							RemoveTransporterRequest request = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
							request.setAsync(false);
							transporterService.remove(request);
						} else if (shouldKeepTransporter) {
							alerter.l7warn(Options.prefixedBy(di), "vme.services.discovery.ict.host.transporter.keep", host.getName());
							vmeTransporterHostService.removeVmeHostsFromDeploymentInfo(th, CollectionUtils.arl(host));
						}

						alerter.l7warn(Options.prefixedBy(di), "vme.services.discovery.ict.host.remove", host.getName());
						// The returned null case means the host no longer exists, so nothing is
						// unlinked or removed.
						gr.write(() -> {
							VmeHost managedHost = gr.reattach(host);
							if (null == managedHost) return; // already removed
							// Each storage listing this host drops it before the host is removed,
							// and only a storage whose list actually changed is saved; for
							// example, hosts [A, B] with A removed becomes [B] and is saved.
							for (VmeStorage storage: dao.listStoragesByHost(host.getId())) {
								if (storage.getHosts().removeIf(h -> h.getId().equals(host.getId()))) {
									alerter.l7info(Options.prefixedBy(di), "vme.services.storage.related.remove.inaccessible.host", host.getUuid(),
										storage.getName());
									gr.save(storage);
								}
							}
							gr.remove(managedHost);
						});
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}
		
			// Clusters
			idList = removeIdsByLabel.get(VmeConstants.TYPE.VME_CLUSTER);
			// Clusters are processed only after all hosts.
			if (idList != null && !idList.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "vme.services.discovery.ict.about.to.remove", idList.toString());
				try {
					gr.remove(VmeCluster.class, idList);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
			
			// Clouds
			idList = removeIdsByLabel.get(VmeConstants.TYPE.VME_CLOUD);
			if (idList != null && !idList.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "vme.services.discovery.ict.about.to.remove", idList.toString());
				try {
					gr.remove(VmeCloud.class, idList);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}

		} catch (Throwable t) {
			// Wraps any uncaught failure so callers see only the declared
			// VmeDiscoveryServiceException.
			throw new VmeDiscoveryServiceException(t);
		}
	}
}
