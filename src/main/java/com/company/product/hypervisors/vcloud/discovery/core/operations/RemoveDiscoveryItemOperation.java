/*
 * Decides whether a vCloud discovery item can be removed and deletes the inventory stored under
 * it. canRun collects blocking jobs and a possible ransomware exclusion dependency, and permits
 * removal only when it finds none. removeDiscoveryItemContents deletes VMs, vApps, datacenters,
 * organizations, virtual centers and the director in that order. removeChildContents does the same
 * for the vApp, datacenter and organization entities but keeps the virtual centers and the
 * director. Every failure surfaces as HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.OrganizationService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDirectorService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.ransomware.exclusionitems.core.RansomwareExclusionItemService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<VcloudDiscoveryItem> {

    @Autowired
    private VcloudDirectorService vcloudDirectorService;
    @Autowired
    private OrganizationService organizationService;
    @Autowired
    private VirtualDatacenterService virtualDatacenterService;
    @Autowired
    private VappService vappService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private VirtualCenterService virtualCenterService;
    @Autowired
    private RansomwareExclusionItemService ransomwareExclusionItemService;

    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Jobs are requested with the ALL filter, but only the blocking ones are counted as
            // dependents.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();
            List<TransporterHost> transporterHosts = new ArrayList<>();

            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + transporterHosts.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(transporterHosts);

            // The exclusion item is looked up by the inventory id from InventoryTypeService.toVid
            // and is added only when one exists.
            Identifiable dependentRansomwareExclusionItem = ransomwareExclusionItemService.getFakeDependentRansomwareExclusionObjectByDiVid(InventoryTypeService.toVid(di));
            if (dependentRansomwareExclusionItem != null){
                dependentItems.add(dependentRansomwareExclusionItem);
            }

            // The dependents go back with a flag that is true only when the list is empty. For
            // example, two blocking jobs and no exclusion item give a list of two and false.
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
        } catch (Throwable e) {
            // Any failure, including one from the job or exclusion lookups, is wrapped so callers
            // handle a single exception type.
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    protected void removeDiscoveryItemContents(VcloudDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // The sets collapse duplicate entities returned by the lookups, so no entity is passed
            // to remove twice.
            Set<VirtualCenter> virtualCenters = new HashSet<>();
            Set<Organization> organizations = new HashSet<>();
            Set<VirtualDatacenter> virtualDatacenters = new HashSet<>();
            Set<Vapp> vapps = new HashSet<>();

            // The director is fetched before anything is removed and may be null, which the final
            // step checks.
            VcloudDirector vcloudDirector = vcloudDirectorService.getWithDiscoveryItem(di);
            virtualCenters.addAll(virtualCenterService.getWithDiscoveryItem(di));

            organizations.addAll(organizationService.getWithDiscoveryItem(di));
            virtualDatacenters.addAll(virtualDatacenterService.getWithDiscoveryItem(di));
            vapps.addAll(vappService.getWithDiscoveryItem(di));

            // VMs are removed per vApp first. Removal then runs from vApps through datacenters,
            // organizations and virtual centers to the director, strictly in the order written
            // here.
            for (Vapp vapp : vapps) {
                virtualMachineService.removeAllByVapp(vapp);
            }

            vappService.remove(vapps);
            virtualDatacenterService.remove(virtualDatacenters);
            organizationService.remove(organizations);
            virtualCenterService.remove(virtualCenters);
            if (vcloudDirector != null) vcloudDirectorService.remove(vcloudDirector);
        } catch (Throwable e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * A public variant that clears only organizations, datacenters, vApps and their VMs, leaving
     * the item's virtual centers and director in place.
     */
    public void removeChildContents(VcloudDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            Set<Organization> organizations = new HashSet<>();
            Set<VirtualDatacenter> virtualDatacenters = new HashSet<>();
            Set<Vapp> vapps = new HashSet<>();

            organizations.addAll(organizationService.getWithDiscoveryItem(di));
            virtualDatacenters.addAll(virtualDatacenterService.getWithDiscoveryItem(di));
            vapps.addAll(vappService.getWithDiscoveryItem(di));

            // As in the full removal, each vApp's VMs are removed before the vApps themselves.
            for (Vapp vapp : vapps) {
                virtualMachineService.removeAllByVapp(vapp);
            }

            vappService.remove(vapps);
            virtualDatacenterService.remove(virtualDatacenters);
            organizationService.remove(organizations);
        } catch (Throwable e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }
}
