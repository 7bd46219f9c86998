/*
 * Detaches one datastore from a tenant's discovered VMware inventory, then removes the datastore
 * only if every dependent deletion succeeded. Virtual disks on the datastore are removed first.
 * Virtual machines whose configLocation is the datastore are then deleted through the
 * integration's VM delete function, and any item that fails is recorded. Next, every ESX host with
 * a non-null masterTenantVid is re-read, stripped of its link to the datastore, and saved in one
 * batch. If any VM deletion failed, the datastore is returned as it is instead of being removed.
 */
package com.company.product.hypervisors.vmware.discovery.core.tenant;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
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

class RemoveDatastoreClosure extends RunAsClosure {
	final String tenantUuid;
	final Datastore datastore;
	final CanAssignToTenant removingParent;
	final VmwareTenantDiscoveryIntegration integration;
		
	/**
	 * Only the integration is null-checked here; tenantUuid, datastore and removingParent are
	 * stored as given and first used in execute.
	 */
	RemoveDatastoreClosure(final VmwareTenantDiscoveryIntegration integration, final String tenantUuid, final Datastore datastore, final CanAssignToTenant removingParent) {
		super();
		this.tenantUuid = tenantUuid;
		this.datastore = datastore;
		this.removingParent = removingParent;
		this.integration = Objects.requireNonNull(integration);
	}

	@Override
	public <T> T execute() throws Exception {
		// Holds whatever deleteList reports as not deleted; a single entry is enough to skip
		// removing the datastore at the end.
		List<Identifiable> itemsDeletedFail = new ArrayList<>();
		integration.removeByParentObject(VirtualDisk.class, tenantUuid, "datastore", datastore);

		// Looks up the VMs whose configLocation attribute points at this datastore, so only VMs
		// configured on it are deleted.
		List<VirtualMachine> vms = integration.gr.getMultipleByAttribute(VirtualMachine.class, null, "configLocation", datastore);
		// delete the virtual machines whose configuration is located on this datastore
		itemsDeletedFail.addAll(integration.deleteList(vms, datastore, tenantUuid, integration.deleteVmFunction));
		// Restricts the host scan to ESX hosts whose masterTenantVid is set.
		FilterCriterion hostFilter = FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.NOT_NULL);
		ArrayList<FilterCriterion> hostCriteria = new ArrayList<>();
		hostCriteria.add(hostFilter);
		final ListResult hosts = integration.gr.getList(EsxHost.class, Filter.create(hostCriteria));
		if (CollectionUtils.isNotNullAndNotEmpty(hosts.getList())) {
			List<EsxHost> updateds = new ArrayList<>();
			for (Object host : hosts.getList()) {
				// Each listed host is re-read by id inside readAndReturn, and the filtering is
				// applied to that fresh copy rather than to the list entry.
				EsxHost updated = integration.gr.readAndReturn(new ExecuteAndReturnClosure() {
					
					@SuppressWarnings("unchecked")
					@Override
					public <T> T execute() throws Exception {
						EsxHost esxHost = integration.gr.get(EsxHost.class, ((Identifiable)host).getId());
						List<Datastore> collect = esxHost.getDatastores().stream().filter(d -> !datastore.getId().equals(d.getId())).collect(Collectors.toList());
						// Equal sizes mean the host never referenced this datastore, so null is
						// returned and the host is not saved; for example, 3 datastores with no id
						// match give 3 == 3.
						if (collect.size() == esxHost.getDatastores().size()) return null;
						esxHost.setDatastores(collect);
						return (T) esxHost;
					}
				});
				if (updated != null) {
					updateds.add(updated);
				}
			}
			// Changed hosts are saved in one call; the list is empty when no host referenced the
			// datastore.
			integration.gr.save(updateds);
		}
		// Removal goes through removeLocalItem only when no VM deletion failed; otherwise the
		// untouched datastore is returned.
		return (CollectionUtils.isNullOrEmpty(itemsDeletedFail))
			? (T) integration.removeLocalItem(datastore, removingParent, tenantUuid)
			: (T) datastore;
	}
}
