/*
 * Checks that the transporters a federated member uses also exist in a given tenant. For each
 * member, both the desired transporter and the current one are checked. A transporter counts as
 * assigned when, running as system in the tenant, a transporter exists whose masterTenantVid
 * equals the master-side vid. A set of already-checked vids, shared across one call, means each
 * transporter is queried once. The first missing transporter raises the localized exception built
 * by notAssignedToTenant.
 */
package com.company.product.services.backup.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("FederatedMemberTenantTransporterService")
public class FederatedMemberTenantTransporterService
{
	@Autowired
	GenericResolver gr;

	/**
	 * Example: two members that both use transporter T cause one tenant query for T, because the
	 * checked set is shared across all members.
	 */
	public void assertMembersTransportersAssignedToTenant(
		Tenant tenant,
		Collection<BackupRepository> members)
		throws Exception
	{
		var checkedTransporterVids = new HashSet<String>();
		for (var member : members)
			for (var transporter : new TransporterHost[] { member.getTransporterHostDesired(),
				member.getTransporterHost() })
				assertTransporterAssignedToTenant(tenant, member, transporter, checkedTransporterVids);
	}

	public void assertTransporterAssignedToTenant(
		Tenant tenant,
		BackupRepository member,
		TransporterHost transporter)
		throws Exception
	{
		assertTransporterAssignedToTenant(tenant, member, transporter, new HashSet<>());
	}

	/**
	 * Runs as system in the tenant, in a new read transaction, and reports whether any tenant
	 * transporter maps back to this master vid.
	 */
	public boolean isTransporterAssignedToTenant(String tenantUuid, String transporterVid)
		throws Exception
	{
		return (Boolean) new RunAsClosure()
		{
			@Override
			public <T> T execute() throws Exception
			{
				return (T) gr.readAndReturnInNew(new ExecuteAndReturnClosure()
				{
					@Override
					public <T> T execute()
					{
						var tenantTransporter = gr.getSingleByAttribute(
							TransporterHost.class,
							null,
							"masterTenantVid",
							transporterVid);
						return (T) Boolean.valueOf(tenantTransporter != null);
					}
				});
			}
		}.runAsSystem(tenantUuid);
	}

	public static BackupServiceException notAssignedToTenant(
		String memberName,
		String transporterName,
		String tenantName)
	{
		return new BackupServiceException(
			Lang.get(
				"services.backup.federated.operation.save.failed.frm.transporter.not.assigned",
				memberName,
				transporterName,
				tenantName));
	}

	private void assertTransporterAssignedToTenant(
		Tenant tenant,
		BackupRepository member,
		TransporterHost transporter,
		Set<String> checkedTransporterVids)
		throws Exception
	{
		// A null transporter, or one without an id, is skipped. Set.add returns false for a vid
		// already checked, which short-circuits the tenant query.
		if (transporter == null || transporter.getId() == null)
			return;

		var transporterVid = InventoryTypeService.toVid(transporter);
		if (checkedTransporterVids.add(transporterVid)
			&& !isTransporterAssignedToTenant(tenant.getUuid(), transporterVid))
			throw notAssignedToTenant(
				member.getName(),
				transporter.getName(),
				tenant.getName());
	}
}
