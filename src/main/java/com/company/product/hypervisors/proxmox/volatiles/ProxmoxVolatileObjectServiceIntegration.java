/*
 * Removes volatile objects recorded against Proxmox discovery items and tells the framework which
 * parent owns each one. remove() dispatches on the serialized object type. Plugin objects have
 * their JSON data parsed into ProxmoxVolatileObjectInfo, optionally resolved to a source VM
 * identifier, and handed to the inherited plugin removal with an event listener. Generic objects
 * are routed by type id to VM destruction or snapshot deletion. constructEndpointInfo builds the
 * plugin endpoint from the stored discovery item and host ids, and getService supplies the plugin
 * as the processing service.
 */
package com.company.product.hypervisors.proxmox.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProxmoxVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    @Autowired
    private JobService jobService;
    @Autowired
    private ProxmoxDiscoveryService proxmoxDiscoveryService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private ProxmoxTransporterHostService proxmoxTransporterHostService;
    @Autowired
    private ProxmoxPluginDtoHelperService proxmoxPluginDtoHelperService;

    /**
     * Constants are matched by name against VolatileObject.getObjectType() in remove(), so
     * renaming one stops already stored objects from matching.
     */
    public static enum SERIALIZED_OBJECT_TYPE {

        /**
         * Serialized plugin object.
         * 
         */
        PLUGIN_OBJECT,
        /**
         * Serialized custom object.
         * 
         */
        GENERIC

    };


    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        String objectType = vo.getObjectType();
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // a null one, so such objects fail before the switch is reached.
        SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(objectType);

        switch (type) {
            case PLUGIN_OBJECT:
                // Null or empty data leaves objectInfo null; removal still proceeds, but with no
                // VM lookup and no activity passed to the listener.
                ProxmoxVolatileObjectInfo objectInfo = StringUtils.isEmpty(vo.getData()) ? null : gson.fromJson(vo.getData(), ProxmoxVolatileObjectInfo.class);
                Job job = request.getJob();
                String sourceItemVid = null;
                try {
                    // The VM identifier is resolved only when there is both a job and parsed info;
                    // otherwise it stays null.
                    if (job != null && objectInfo != null) {
                        sourceItemVid = resolveVmVid(vo, objectInfo);
                    }
                } catch (ProxmoxDiscoveryServiceException e) {
                    // A failed lookup is reported but does not stop removal; the listener then
                    // gets a null source identifier.
                    alerter.error(e);
                }
                // The listener runs as the system account and carries the job, the resolved VM
                // identifier and the stored activity for events raised during plugin removal.
                ProxmoxVolatileObjectPluginEventListener listener = new ProxmoxVolatileObjectPluginEventListener(EventConstants.SOURCE.VOLATILE_OBJECT, integrationLocatorService, alerter, BasicAccountInfo.createSystem(),
                        job, sourceItemVid, objectInfo == null ? null : objectInfo.getActivity());
                removePluginObject(vo, objectInfo, listener);
                break;

            case GENERIC:
                removeObject(vo);
                break;

            // Reached only for a constant without a case above; both current constants are
            // handled.
            default:
                throw new FeatureNotSupportedException();
        }

    }

    /**
     * Returns an inventory identifier only when the parent type is a VM, the discovery item is
     * found and exactly one VM under it matches the parent id. Zero or several matches give null;
     * for example, two VMs sharing a parent id yield null rather than either one.
     */
    private String resolveVmVid(VolatileObject vo, ProxmoxVolatileObjectInfo objectInfo) throws ProxmoxDiscoveryServiceException {
        String sourceItemVid = null;
        if (vo.getParentTypeId() != null && objectInfo != null) {
            TypeInfo typeinfo = InventoryTypeService.getTypeInfoFromTypeName(vo.getParentTypeId());
            if (InventoryTypeService.isVm(typeinfo)) {
                ProxmoxDiscoveryItem di = gr.get(ProxmoxDiscoveryItem.class, objectInfo.getDiId());
                if (di != null) {
                    List<VirtualMachine> vmList = virtualMachineService.getByDiscoveryItem(di, vo.getParentId());
                    if (vmList.size() == 1) {
                        sourceItemVid = InventoryTypeService.toVid(vmList.get(0));
                    }
                }
            }
        }
        return sourceItemVid;
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        // Only null data is skipped here, and the info must parse for any parent to match.
        ProxmoxVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), ProxmoxVolatileObjectInfo.class);
        boolean isParent = false;
        if (info != null) {
            // A parent matches only if it exposes a discovery item whose id equals the stored
            // discovery item id; any other parent gives false.
            if (parent instanceof DiscoveryItemAware) {
                DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent).getDiscoveryItem();
                if (discoveryItem != null) {
                    isParent = discoveryItem.getId().equals(info.getDiId());
                }
            }
        }
        return isParent;
    }

    /**
     * Remove a non-plugin object for a proxmox DI.
     * 
     * @param vo
     * @throws VolatileObjectServiceException
     */
    private void removeObject(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            // The type id must equal a ProxmoxConstants.TYPE constant name; an unknown one throws
            // IllegalArgumentException, which the catch below wraps.
            ProxmoxConstants.TYPE type = ProxmoxConstants.TYPE.valueOf(vo.getObjectTypeId());
            switch (type) {
                case PROXMOX_VM:
                    removeVm(vo);
                    break;
                case PROXMOX_SNAPSHOT:
                    removeSnapshot(vo);
                    break;
                default:
                    throw new FeatureNotSupportedException("Volatile object type is not supported: " + type.toString());
            }

        } catch (Throwable e) {
            // Every failure, including the unsupported-type exception and unchecked errors,
            // reaches callers as a VolatileObjectServiceException.
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * Remove a proxmox VM.
     * 
     * @param vo a volatile object for the proxmox VM to be removed
     * @throws VolatileObjectServiceException
     */
    private void removeVm(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            // The object id is parsed as a numeric VM key; a non-numeric id throws
            // NumberFormatException, which removeObject wraps.
            VirtualMachine vm = gr.get(VirtualMachine.class, Long.valueOf(vo.getObjectId()));
            if (vm == null) {
                // A VM that no longer exists only produces a warning, so removing it a second time
                // still counts as success.
                alerter.l7warn("proxmox.services.volatile.no.item", vo.getName());
                return;
            }
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL));
            // The VM is destroyed only when no job blocks on it; otherwise it is kept and the
            // warning reports the blocking job count, for example 2 for two jobs.
            if (response.getBlockingJobs().isEmpty()) {
                proxmoxDiscoveryService.destroyVirtualMachine(new DestroyVirtualMachineRequest().setVirtualMachine(vm));
            } else {
                alerter.l7warn("proxmox.services.volatile.used", vo.getName(), response.getBlockingJobs().size());
            }
        } catch (ProxmoxDiscoveryServiceException | JobServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * Delete a proxmox VM snapshot.
     * 
     * @param vo a volatile object for the proxmox VM snapshot to be removed
     * @throws VolatileObjectServiceException
     */
    private void removeSnapshot(VolatileObject vo) throws VolatileObjectServiceException {
        List<VirtualMachine> vms;
        try {
            // For snapshots the parent id is treated as the VM UUID and the object id as the
            // snapshot identifier.
            vms = virtualMachineService.getByUuid(vo.getParentId());
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
        // A missing VM produces a warning and is treated as already removed.
        if (vms.isEmpty()) {
            alerter.l7warn("proxmox.services.volatile.no.item", vo.getName());
            return;
        }
        // Several VMs sharing one UUID cannot be told apart, so removal fails rather than picking
        // one.
        if (vms.size() > 1) {
            throw new VolatileObjectServiceException("ambiguous parent VM for volatile snapshot " + vo.getName() + ": UUID " + vo.getParentId() + " matches " + vms.size() + " VMs"); 
        }
        try {
            virtualMachineService.removeSnapshot(vms.get(0), vo.getObjectId());
        } catch (Exception e) {
            throw new VolatileObjectServiceException(e);
        }
    }
    
    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        // The cast requires the plugin to implement SupportsVolatileObjectProcessing; otherwise it
        // throws ClassCastException.
        return (SupportsVolatileObjectProcessing) plugin;
    }

    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        try {
            // The lookups and DTO building run inside readAndReturn; any exception falls to the
            // catch, which reports it and returns null.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {

                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    // The cast is unchecked, so the info must have been created as
                    // ProxmoxVolatileObjectInfo.
                    ProxmoxVolatileObjectInfo proxmoxVolatileObjectInfo = (ProxmoxVolatileObjectInfo) voInfo;
                    ProxmoxDiscoveryItem di = gr.get(ProxmoxDiscoveryItem.class, proxmoxVolatileObjectInfo.getDiId());
                    // A missing discovery item or host, or a null host id, yields null endpoint
                    // info rather than an error.
                    if (di == null) {
                        return null;
                    }
                    ProxmoxHost host = proxmoxVolatileObjectInfo.getHostId() != null ? gr.get(ProxmoxHost.class, proxmoxVolatileObjectInfo.getHostId()) : null;
                    if (host == null) {
                        return null;
                    }
                    
                    // The endpoint combines the discovery item and host with the transporter host
                    // info for that Proxmox host.
                    TransporterHost th = proxmoxTransporterHostService.getTransporterOnProxmoxHost(host);
                    return (T) proxmoxPluginDtoHelperService.toPluginType(di, host, gr).setTransporterHostInfo(PluginDtoHelperService.toPluginType(gr, th));
                }
            });
        } catch (Exception ex) {
            alerter.error(ex);
            return null;
        }

    }

    @SuppressWarnings("unused")
    private String getHostNameOrIp(final ProxmoxHost proxmoxHost) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {

            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                // return host name or ip of the reattached host
                return (T) gr.reattach(proxmoxHost).getHostNameOrIp();
            }
        });
    }

}
