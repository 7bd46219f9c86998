package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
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
 * Removes inventory records for Proxmox items no longer found, in the order VMs, storages, pools,
 * networks, hosts, clusters. Each type runs in its own try block, so a failure in one type is
 * logged and the later types still run.
 */
@Component("ProxmoxRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {

	@Autowired
	private ProxmoxTransporterHostService proxmoxTransporterHostService;
	@Autowired
	private TransporterService transporterService;

	/**
	 * Types with no entry or an empty set in removeIdsByLabel are skipped. Anything that escapes
	 * the inner handlers is rethrown wrapped in ProxmoxDiscoveryServiceException.
	 */
	@Override
	public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> removeIdsByLabel)
			throws ProxmoxDiscoveryServiceException {
		try {
			// Virtual Machines
			removeAll(di, removeIdsByLabel.get(ProxmoxConstants.TYPE.PROXMOX_VM), VirtualMachine.class);
			// Storages
			removeAll(di, removeIdsByLabel.get(ProxmoxConstants.TYPE.PROXMOX_STORAGE), ProxmoxStorage.class);
			// Pools
			removeAll(di, removeIdsByLabel.get(ProxmoxConstants.TYPE.PROXMOX_POOL), ProxmoxPool.class);
			// Networks
			removeAll(di, removeIdsByLabel.get(ProxmoxConstants.TYPE.PROXMOX_NETWORK), Network.class);

			// Hosts
			final Set<Long> hostIds = removeIdsByLabel.get(ProxmoxConstants.TYPE.PROXMOX_HOST);
			if (hostIds != null && !hostIds.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "proxmox.services.discovery.ict.about.to.remove", hostIds.toString());
				for (Long hostId : hostIds) {
					try {
						removeHost(di, gr.get(ProxmoxHost.class, hostId));
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}

			// Clusters
			removeAll(di, removeIdsByLabel.get(ProxmoxConstants.TYPE.PROXMOX_CLUSTER), ProxmoxCluster.class);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	private void removeAll(DiscoveryItem di, Set<Long> idList, Class<?> type) {
		if (idList == null || idList.isEmpty()) {
			return;
		}
		alerter.l7warn(Options.prefixedBy(di), "proxmox.services.discovery.ict.about.to.remove", idList.toString());
		try {
			gr.remove(type, idList);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * The transporter deployed on the host is removed when nothing else needs it, and otherwise
	 * only loses this host from its deployment info. Storages are detached from the host before the
	 * host itself is removed.
	 */
	private void removeHost(DiscoveryItem di, ProxmoxHost host) throws Exception {
		if (host == null) {
			return;
		}
		final TransporterHost th = proxmoxTransporterHostService.getTransporterOnProxmoxHost(host);
		if (th != null) {
			final OperationCheckResponse canRemoveResponse = transporterService.canRemove(
					new CanRemoveTransporterRequest()
							.setTransporterHost(th)
							.setSkippedVidList(CollectionUtils.arl(InventoryTypeService.toVid(host))));
			if (canRemoveResponse.isCanProceed()) {
				alerter.l7warn(Options.prefixedBy(di), "proxmox.services.discovery.ict.host.transporter.remove", host.getName());
				final RemoveTransporterRequest request = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
				request.setAsync(false);
				transporterService.remove(request);
			} else {
				alerter.l7warn(Options.prefixedBy(di), "proxmox.services.discovery.ict.host.transporter.keep", host.getName());
				proxmoxTransporterHostService.removeProxmoxHostsFromDeploymentInfo(th, CollectionUtils.arl(host));
			}
		}

		alerter.l7warn(Options.prefixedBy(di), "proxmox.services.discovery.ict.host.remove", host.getName());
		gr.write(() -> {
			final ProxmoxHost managedHost = gr.reattach(host);
			if (managedHost == null) {
				return; // already removed
			}
			for (ProxmoxStorage storage : gr.getMultipleByAttribute(ProxmoxStorage.class, null, "hosts.id", CollectionUtils.arl(host.getId()))) {
				if (storage.getHosts().removeIf(h -> h.getId().equals(host.getId()))) {
					gr.save(storage);
				}
			}
			gr.remove(managedHost);
		});
	}
}
