package com.company.product.hypervisors.hyperv.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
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
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Volatile-object integration for Hyper-V: plugin objects are removed through the plugin, generic
 * objects (VMs and snapshots the product created) directly on the host.
 */
@Service
public class HypervVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    @Autowired
    private JobService jobService;
    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private HypervPluginDtoHelperService hypervPluginDtoHelperService;

    /**
     * The constant names are the stored objectType strings; remove() resolves them with valueOf.
     */
    public static enum SERIALIZED_OBJECT_TYPE {
        /**
         * Serialized plugin object.
         */
        PLUGIN_OBJECT,
        /**
         * Serialized custom object.
         */
        GENERIC
    }

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(vo.getObjectType());

        switch (type) {
            case PLUGIN_OBJECT:
                HypervVolatileObjectInfo objectInfo = StringUtils.isEmpty(vo.getData()) ? null : gson.fromJson(vo.getData(), HypervVolatileObjectInfo.class);
                Job job = request.getJob();
                String sourceItemVid = null;
                // A failed VID lookup is only reported; removal still goes ahead without it.
                try {
                    if (job != null && objectInfo != null) {
                        sourceItemVid = resolveVmVid(vo, objectInfo);
                    }
                } catch (HypervDiscoveryServiceException e) {
                    alerter.error(e);
                }
                HypervVolatileObjectPluginEventListener listener = new HypervVolatileObjectPluginEventListener(EventConstants.SOURCE.VOLATILE_OBJECT, integrationLocatorService, alerter, BasicAccountInfo.createSystem(),
                        job, sourceItemVid, objectInfo == null ? null : objectInfo.getActivity());
                removePluginObject(vo, objectInfo, listener);
                break;

            case GENERIC:
                removeObject(vo);
                break;

            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Null unless the parent is a VM and exactly one VM of the still existing discovery item has
     * the parent id as uuid.
     */
    private String resolveVmVid(VolatileObject vo, HypervVolatileObjectInfo objectInfo) throws HypervDiscoveryServiceException {
        if (vo.getParentTypeId() == null) {
            return null;
        }
        TypeInfo typeinfo = InventoryTypeService.getTypeInfoFromTypeName(vo.getParentTypeId());
        if (!InventoryTypeService.isVm(typeinfo)) {
            return null;
        }
        HypervDiscoveryItem di = gr.get(HypervDiscoveryItem.class, objectInfo.getDiId());
        if (di == null) {
            return null;
        }
        List<VirtualMachine> vmList = virtualMachineService.getByDiscoveryItem(di, vo.getParentId());
        return vmList.size() == 1 ? InventoryTypeService.toVid(vmList.get(0)) : null;
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        HypervVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), HypervVolatileObjectInfo.class);
        if (info == null || !(parent instanceof DiscoveryItemAware)) {
            return false;
        }
        DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent).getDiscoveryItem();
        return discoveryItem != null && discoveryItem.getId().equals(info.getDiId());
    }

    /**
     * Every failure, an unsupported type included, reaches the caller wrapped.
     */
    private void removeObject(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            HypervConstants.TYPE type = HypervConstants.TYPE.valueOf(vo.getObjectTypeId());
            switch (type) {
                case HYPERV_VM:
                    removeVm(vo);
                    break;
                case HYPERV_SNAPSHOT:
                    removeSnapshot(vo);
                    break;
                default:
                    throw new FeatureNotSupportedException("Volatile object type is not supported: " + type);
            }
        } catch (VolatileObjectServiceException e) {
            throw e;
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * A VM that is gone already only warns. A VM still used by a job is kept with a warning.
     */
    private void removeVm(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            VirtualMachine vm = gr.get(VirtualMachine.class, Long.valueOf(vo.getObjectId()));
            if (vm == null) {
                alerter.l7warn("hyperv.services.volatile.no.item", vo.getName());
                return;
            }
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL));
            if (response.getBlockingJobs().isEmpty()) {
                hypervDiscoveryService.destroyVirtualMachine(new DestroyVirtualMachineRequest()
                        .setVirtualMachine(vm)
                        .setDestroyType(DestroyVirtualMachineRequest.DESTROY_TYPE.FULL));
            } else {
                alerter.l7warn("hyperv.services.volatile.used", vo.getName(), response.getBlockingJobs().size());
            }
        } catch (HypervDiscoveryServiceException | JobServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * The parent id is the uuid of the VM and the object id the snapshot id on it.
     */
    private void removeSnapshot(VolatileObject vo) throws VolatileObjectServiceException {
        List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.Fields.uuid, vo.getParentId());
        if (vms.isEmpty()) {
            alerter.l7warn("hyperv.services.volatile.no.item", vo.getName());
            return;
        }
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
        return (SupportsVolatileObjectProcessing) plugin;
    }

    /**
     * The host the object was created on, as the plugin connects to it; null when the item or the
     * host is gone or the lookup fails.
     */
    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    HypervVolatileObjectInfo info = (HypervVolatileObjectInfo) voInfo;
                    HypervDiscoveryItem di = gr.get(HypervDiscoveryItem.class, info.getDiId());
                    if (di == null) {
                        return null;
                    }
                    HypervHost host = info.getHostId() != null ? gr.get(HypervHost.class, info.getHostId()) : null;
                    if (host == null) {
                        return null;
                    }
                    return (T) hypervPluginDtoHelperService.toPluginType(di, host, gr);
                }
            });
        } catch (Exception ex) {
            alerter.error(ex);
            return null;
        }
    }
}
