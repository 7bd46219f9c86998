/*
 * Refreshes a physical machine's health condition by reattaching it, running discovery through the
 * machine service, and recording the resulting condition with an update timestamp inside a write
 * block. Outside production mode, discovery is skipped and the machine is marked normal. A
 * discovery failure yields INACCESSIBLE, or INACCESSIBLE_VIA_PROXY when the root-cause message
 * mentions the proxy phrase, except for a timeout whose detail says the proxy response could not
 * be handled.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.DiscoverPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RefreshPhysicalMachineOperation extends AbstractDiscoveryOperation {
	
	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private PhysicalMachineService physicalMachineService;
	
	/**
	 * Substring looked for in the root-cause message to recognise proxy-routed failures.
	 */
	private final String VIA_PROXY = "via proxy";
	
	public void run(RefreshPhysicalMachineRequest request) throws PhysicalDiscoveryServiceException {
		try {
			// Reattaches the request's machine before discovery and any condition update use it.
			PhysicalMachine pm = gr.reattach(request.getPhysicalMachine());
			
			if (!VersionService.isProductionMode()) {
				markAs(pm, Hierarchical.CONDITION.NORMAL);
				return;
			}
			
			Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
			try {
				DiscoverPhysicalMachineRequest discoveryRequest = new DiscoverPhysicalMachineRequest(pm);
				physicalMachineService.discover(discoveryRequest);						
			} catch (Throwable t) {
				alerter.error(t);
				// Any throwable from discovery, errors included, is sent to the alerter and
				// downgrades the condition instead of aborting the refresh.
				condition = Hierarchical.CONDITION.INACCESSIBLE;
				Throwable rootCause = Utils.getRootCause(t);
				String rootCauseMessage = rootCause.getMessage();
				if(rootCauseMessage != null && rootCauseMessage.contains(VIA_PROXY)) {	
					// Example: a TimeoutException whose message has "via proxy" and whose detail
					// has the proxy-transporter text stays INACCESSIBLE, while any other "via
					// proxy" failure becomes INACCESSIBLE_VIA_PROXY.
					boolean cannotHandleProxy = false;
					if (rootCause instanceof TimeoutException) {
						String causedDetailMessage = ((TimeoutException) rootCause).getCausedDetailMessage();
						// A null detail message is treated as not matching.
						if (causedDetailMessage != null && causedDetailMessage.contains("Unable to handle response from Proxy Transporter...")) {
							cannotHandleProxy = true;
						}
					}
					if (!cannotHandleProxy)
						condition = Hierarchical.CONDITION.INACCESSIBLE_VIA_PROXY;
				}
			}
			markAs(pm, condition);
		} catch (PhysicalDiscoveryServiceException t) {
			throw t;
		} catch (Throwable t){
			throw new PhysicalDiscoveryServiceException(t);
		}
	}
	
	private void markAs(PhysicalMachine physicalMachine, Hierarchical.CONDITION condition) throws Exception {
		gr.write(() -> {
			// Reattaches inside the write callback so the timestamp and condition are set on the
			// instance this write works with.
			PhysicalMachine pmLocal = gr.reattach(physicalMachine);
			pmLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
		});
	}
	
}
