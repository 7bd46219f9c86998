/*
 * Deletes the physical machines of a discovery item and unlinks its transporter hosts, inside one
 * transaction that rolls back on any Exception. Machines are collected first. Each transporter
 * host of the item is then either deleted, when its deploy is still pending, or stripped of its
 * physical deployment link. The machines are removed last, once no saved deployment info points at
 * them. Any throwable is wrapped in HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(value = "PhysicalRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<PhysicalDiscoveryItem> {
	
	@Autowired
	private PhysicalMachineService physicalMachineService;
	
	@Autowired
	private PhysicalTransporterHostService physicalTransporterHostService;
	
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void removeDiscoveryItemContents(PhysicalDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		try {
			// Keyed by id with putIfAbsent, so a machine listed twice is removed once. The linked
			// map keeps the service's order, and the first instance seen for an id wins.
			Map<Long, PhysicalMachine> pms = new LinkedHashMap<>();
			List<PhysicalMachine> allByDi = physicalMachineService.getAllByDi(discoveryItem);
			for(PhysicalMachine pm : allByDi) {
				pms.putIfAbsent(pm.getId(), pm);
			}
			
			// management of transporters while removing a discovery contents
			List<TransporterHost> transporters = physicalTransporterHostService.getTransportersByDi(discoveryItem);			
			if (transporters.size() > 0) {
				for (TransporterHost transporterHost : transporters) {
					// A host whose deploy is still pending is deleted and flushed at once instead
					// of being unlinked.
					if(transporterHost.getStateInfo().getChangeStatus().deployIsPending()) 
						gr.removeAndFlush(new Identifiable[]{transporterHost});
					else {
						PhysicalDeploymentInfo deploymentInfo = transporterHost.getPhysicalDeploymentInfo();
						// setting null the physical machine relationship on the transporter host deploy info
						deploymentInfo.setPhysicalMachine(null);
						gr.save(deploymentInfo);
						// setting null the physical DeployInfo relationship on the transporter host
						// also forcing TH type to GENERIC if there are no other referencing items
						boolean hasHost = (transporterHost.getHypervDeploymentInfo() != null || transporterHost.getProxmoxDeploymentInfo() != null);
						boolean hasOracleRman = transporterHost.getOracleRmanDeploymentInfo() != null;
						boolean hasReferencedItems = (hasHost || hasOracleRman);
						transporterHost.setPhysicalDeploymentInfo(null).setPreventModification(hasReferencedItems);
						if (!hasReferencedItems) {
							transporterHost.setType(TransporterHost.TYPE.GENERIC);
						}
						gr.save(transporterHost);
					}
				}				
			}
			
			// Runs after the transporter loop, so each deployment info has already dropped its
			// machine reference and been saved before the machines are removed.
			for(PhysicalMachine pm : pms.values())
				gr.remove(new Identifiable[]{pm});
		} catch (Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
}
