/*
 * Detaches one network from a tenant's discovered VMware inventory. Virtual NICs attached to the
 * network are removed first. Every ESX host with a non-null masterTenantVid is then re-read,
 * filtered so it no longer lists the network, and the changed hosts are saved in one batch. The
 * network itself is then removed through removeLocalItem. There is no failure tracking, so the
 * removal always runs once the earlier steps return without throwing.
 */
package com.company.product.hypervisors.vmware.discovery.core.tenant;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

class RemoveNetworkClosure extends RunAsClosure {
	final String tenantUuid;
	final Network network;
	final CanAssignToTenant removingParent;
	final VmwareTenantDiscoveryIntegration integration;
	
	RemoveNetworkClosure(final VmwareTenantDiscoveryIntegration integration, final String tenantUuid, final Network network, final CanAssignToTenant removingParent) {
		super();
		this.tenantUuid = tenantUuid;
		this.network = network;
		this.removingParent = removingParent;
		// Only the integration is null-checked; the other arguments are stored unchanged.
		this.integration = Objects.requireNonNull(integration);
	}

	@Override
	public <T> T execute() throws Exception {
		// NICs go first so that no VirtualNic still points at the network when it is removed.
		integration.removeByParentObject(VirtualNic.class, tenantUuid, "network", network);

		final FilterCriterion hostFilter = FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.NOT_NULL);
		final ListResult hosts = integration.gr.getList(EsxHost.class, Filter.create(hostFilter));
		if (CollectionUtils.isNotNullAndNotEmpty(hosts.getList())) {
			List<EsxHost> updateds = new ArrayList<>();
			for (Object host : hosts.getList()) {
				EsxHost updated = integration.gr.readAndReturn(new ExecuteAndReturnClosure() {
					
					@SuppressWarnings("unchecked")
					@Override
					public <T> T execute() throws Exception {
						EsxHost esxHost = integration.gr.get(EsxHost.class, ((Identifiable)host).getId());
						// The count is taken before filtering so the comparison below can tell
						// whether anything was dropped.
						int numNetworks = esxHost.getNetworks().size();
						List<Network> collect = esxHost.getNetworks().stream().filter(n -> !network.getId().equals(n.getId())).collect(Collectors.toList());
						// No match means the host is left alone: null keeps it out of the save
						// batch.
						if (collect.size() == numNetworks) return null;
						esxHost.setNetworks(collect);
						return (T) esxHost;
					}
				});
				if (updated != null) {
					updateds.add(updated);
				}
			}
			// One batched save for all changed hosts; the list may be empty.
			integration.gr.save(updateds);
		}
		return (T) integration.removeLocalItem(network, removingParent, tenantUuid);
	}
}
