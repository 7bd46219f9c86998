/*
 * Assigns transporter hosts to a tenant by calling one discovery integration per transporter type,
 * then rebuilds the tenant's transporter references from the stored hosts. assignTransporters
 * first copies changed public IPs and ports from the request onto the stored hosts and saves them.
 * It then asks each integration to assign the VIDs of its type and, running as the system user,
 * collects every assigned host. Hosts whose endpoint changed but were not collected get their
 * edits rolled back; collected ones are pushed to their tenants through doUpdateLocalTransporters.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.integration.HypervisorTransporterTenantDiscoveryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.TransporterTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantTransporterRequest;
import com.company.product.services.multitenancy.core.event.TenantTranAssignedFailedAlarm;
import com.company.product.services.multitenancy.discovery.call.AssignTransporterTenantRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersPerTypeResponse;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersResponse;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stateless Spring service; all of its state lives in the injected resolver, integration locator
 * and alerter.
 */
@Service
public class TenantTransporterDiscoverService {

	@Autowired
	private GenericResolver genericResolver;

	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Autowired
	@Qualifier("AlerterTenantDiscovery")
	private Alerter alerter;

	/**
	 * Any failure outside the per-integration loop is logged once and rethrown as
	 * HypervisorDiscoveryServiceException. A failing integration only marks its own type in the
	 * response.
	 */
	public AssignTransportersResponse assignTransporters(final AssignTransporterTenantRequest request) throws HypervisorDiscoveryServiceException {
		try {
			AssignTransportersResponse res = new AssignTransportersResponse();

			// Reattaching the request's tenant gives a managed entity, so the host references set
			// later can be saved with it.
			final Tenant tenant = genericResolver.reattach(request.getTenant());

			List<TransporterHostDto> transporters = request.getTransporters();
			List<Long> transporterId = transporters.stream().map(TransporterHostDto::getId).collect(Collectors.toList());
			// Loads the stored hosts that match the request's DTO ids.
			List<TransporterHost> masterThs = genericResolver.get(TransporterHost.class, transporterId);

			List<TransporterHost> needUpdatePublicIp = new ArrayList<>();
			for (TransporterHost th : masterThs) {
				TransporterHostDto needUpdateTh = transporters.stream()
						.filter(dto -> dto.getId() == th.getId() && !th.samePublicIpAndPort(dto.getPublicIp(), dto.getPublicPort()))
						.findFirst()
						.orElse(null);
				if (needUpdateTh != null) {
					th.setPublicIp(needUpdateTh.getPublicIp());
					th.setPublicPort(needUpdateTh.getPublicPort());
					needUpdatePublicIp.add(th);
				}
			}

			if (!needUpdatePublicIp.isEmpty()) {
				// Endpoint changes are saved before any integration is called.
				genericResolver.save(needUpdatePublicIp);
			}

			if (transporters != null) {
				Collection<HypervisorTransporterTenantDiscoveryIntegration> integrations = integrationLocatorService
						.getIntegrations(HypervisorTransporterTenantDiscoveryIntegration.class).getIntegrations();
				alerter.l7info("services.mt.assigned.transporter.start", tenant.getUuid());
				for (HypervisorTransporterTenantDiscoveryIntegration integration : integrations) {
					try {
						// Collects the VIDs of this integration's type. The integration is still
						// called when the list is empty.
						List<String> collect = transporters.stream()
								.filter(transporter -> integration.getType().equals(transporter.getType()))
								.map(TransporterHostDto::getVid)
								.collect(Collectors.toList());
						final TransporterTenantDiscoveryRequest assignRequest = new TransporterTenantDiscoveryRequest()
								.setTenantUuid(tenant.getUuid()).setTransMasterVid(collect)
								.setUnassignedRepositoryIDs(request.getUnassignedRepositoryIDs());
						AssignTransportersPerTypeResponse subResponse = integration
								.assignTransporterToLocalTenant(assignRequest);
						res.addResponse(integration.getType(), subResponse);
					} catch (Throwable t) {
						res.addResponse(integration.getType(),
								new AssignTransportersPerTypeResponse().setHasCriticalError(true));
					}
				}

				// Runs under the system identity for the tenant's uuid. It maps each host that
				// passes MultiTenantUtils.isAssignedTransporter to an id derived from its master
				// tenant VID.
				List<Long> ids = new RunAsClosure() {
					@Override
					public <T> T execute() {
						final List<TransporterHost> all = genericResolver.getAll(TransporterHost.class);
						return (T) all.stream().filter(MultiTenantUtils::isAssignedTransporter)
								.map(host -> InventoryTypeService.getIdFromVid(host.getMasterTenantVid()))
								.collect(Collectors.toList());
					}
				}.runAsSystem(tenant.getUuid());
				alerter.l7info("services.mt.assigned.transporter.save.reference", tenant.getUuid(), ids);
				// Replaces the tenant's host set with the hosts found by those ids.
				tenant.setTransporterHosts(genericResolver.get(TransporterHost.class, ids));

				if (!needUpdatePublicIp.isEmpty()) {
					// Changed hosts that did not end up assigned get rollbackEditChanges applied,
					// and the results are saved.
					List<TransporterHost> rollbackThs = needUpdatePublicIp.stream()
							.filter(host -> !ids.contains(host.getId()))
							.map(TransporterHost::rollbackEditChanges)
							.collect(Collectors.toList());
					genericResolver.save(rollbackThs);

					// Changed hosts that are assigned are pushed to their tenants with a refresh
					// alarm. Errors there are logged inside doUpdateLocalTransporters and do not
					// abort this method.
					List<TransporterHost> updateIpThs = needUpdatePublicIp.stream()
							.filter(host -> ids.contains(host.getId()))
							.toList();
					for (TransporterHost th : updateIpThs) {
						doUpdateLocalTransporters(th, true);
					}
				}

				// The tenant is saved after its host references and the host updates are complete.
				genericResolver.save(tenant);
				alerter.l7info("services.mt.assigned.transporter.end", tenant.getUuid());
			}
			return res;
		} catch (Throwable t) {
			alerter.l7error("services.mt.assigned.transporter.end.with.error");
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Tenant uuids are read inside readAndReturn on a reattached host, so the host's tenant
	 * collection can be loaded. All errors are sent to the alerter and never rethrown.
	 */
	public void doUpdateLocalTransporters(final TransporterHost transporterHost, boolean generateRefreshAlarm) {
		try {
			List<String> tenantUuids = genericResolver.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() {
					TransporterHost th = genericResolver.reattach(transporterHost);
					return (T) th.getTenants().stream()
							.map(Tenant::getUuid)
							.collect(Collectors.toList());
				}
			});

			if (CollectionUtils.isNotEmpty(tenantUuids)) {
				String transporterMasterVid = InventoryTypeService.toVid(transporterHost);
				// The integration is chosen by the host's type. With no linked tenants, this
				// lookup is skipped.
				HypervisorTransporterTenantDiscoveryIntegration integration = integrationLocatorService
						.getIntegrations(HypervisorTransporterTenantDiscoveryIntegration.class)
						.get(transporterHost.getType());
				for (String tenantUuid : tenantUuids) {
					// Disabled tenants are only logged. Each enabled tenant gets its own update
					// request carrying the same master VID and alarm flag.
					if (!MultitenancyInfoService.isEnabled(tenantUuid)) {
						alerter.l7info("services.mt.refresh.assigned.transporter.skip.disabled", transporterMasterVid, tenantUuid);
					} else {
						UpdateTenantTransporterRequest request = new UpdateTenantTransporterRequest(tenantUuid, transporterMasterVid, generateRefreshAlarm);
						integration.updateTenantTransporterToLocal(request);
					}
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * A null or empty list raises nothing. Otherwise a single non-transient alarm lists the names
	 * of all the failed transporters for the tenant.
	 */
	public void generateEventsForTransporterIssues(List<TransporterHostDto> transporterUnassignedFailed, Tenant tenant) {
		if (CollectionUtils.isNotEmpty(transporterUnassignedFailed)) {
			final List<String> trNames = transporterUnassignedFailed.stream()
					.map(TransporterHostDto::getName)
					.collect(Collectors.toList());
			alerter.alarmError(EventConstants.SOURCE.MT, new TenantTranAssignedFailedAlarm(tenant, trNames)
					.setTransient(false));
		}
	}
}
