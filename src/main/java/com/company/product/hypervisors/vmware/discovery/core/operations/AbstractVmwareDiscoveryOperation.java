/*
 * Gives each VMware discovery operation that extends it one injected reference to the inventory
 * services for virtual machines, hosts, vCenters, datacenters, clusters, resource pools, folders,
 * datastores, datastore clusters and networks, plus volatile object handling, an alert dump and
 * settings. The fields are protected and filled by Spring field injection, so subclasses must be
 * Spring-managed beans and cannot use these services in their constructors, where the fields are
 * still null.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Used as base class for any VMware specific discovery operation.
 *
 */
public abstract class AbstractVmwareDiscoveryOperation extends AbstractDiscoveryOperation {

    @Autowired
    protected VirtualMachineService virtualMachineService;

    @Autowired
    protected EsxHostService esxHostService;

    @Autowired
    protected VirtualCenterService virtualCenterService;

    @Autowired
    protected DatacenterService datacenterService;

    @Autowired
    protected ClusterService clusterService;

    @Autowired
    protected ResourcePoolService resourcePoolService;

    @Autowired
    protected FolderService folderService;

    @Autowired
    protected DatastoreService datastoreService;

    @Autowired
    protected DatastoreClusterService datastoreClusterService;

    @Autowired
    protected NetworkService networkService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    /**
     * The qualifier selects the bean registered as AlerterDump; renaming that bean or adding
     * another without matching this name breaks injection at startup.
     */
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    /**
     * Injected by bean name as well, so the SettingsService bean must keep this name.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

}
