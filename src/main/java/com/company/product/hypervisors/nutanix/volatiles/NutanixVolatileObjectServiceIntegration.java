package com.company.product.hypervisors.nutanix.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Removes what Nutanix jobs left behind (snapshots, attached disks, helper VMs) through the Nutanix
 * plugin, on the cluster (discovery item) recorded with the object.
 */
@Service
public class NutanixVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    /**
     * Names must match the object type string stored on the volatile object. Only PLUGIN_OBJECT
     * can be removed; GENERIC falls to the unsupported branch.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        PLUGIN_OBJECT,
        GENERIC,
    }

    @Autowired
    private NutanixPluginDtoHelperService nutanixPluginDtoHelperService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        // valueOf throws for any stored type that matches no constant, and for a null type.
        SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(vo.getObjectType());
        switch (type) {
            case PLUGIN_OBJECT:
                NutanixVolatileObjectInfo objectInfo = vo.getData() == null ? null : gson.fromJson(vo.getData(), NutanixVolatileObjectInfo.class);

                Job job = request.getJob();
                String sourceItemVid = null;
                // A failed VM lookup is only alerted, so removal goes on without the VM id.
                try {
                    sourceItemVid = job == null || objectInfo == null ? null : resolveVmVid(vo, objectInfo);
                } catch (Exception e) {
                    alerter.error(e);
                }

                NutanixVolatileObjectPluginEventListener listener = new NutanixVolatileObjectPluginEventListener(EventConstants.SOURCE.VOLATILE_OBJECT,
                        integrationLocatorService,
                        alerter,
                        BasicAccountInfo.createSystem(),
                        job,
                        sourceItemVid,
                        objectInfo == null ? null : objectInfo.getActivity());

                removePluginObject(vo, objectInfo, listener);
                return;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * The VM of the cluster whose uuid is the volatile object's parent id, or null.
     */
    private String resolveVmVid(VolatileObject vo, NutanixVolatileObjectInfo objectInfo) throws Exception {
        if (vo.getParentId() == null || objectInfo.getDiId() == null) {
            return null;
        }
        NutanixDiscoveryItem di = gr.get(NutanixDiscoveryItem.class, objectInfo.getDiId());
        if (di == null) {
            return null;
        }
        List<VirtualMachine> vms = virtualMachineService.getByDiscoveryItem(di, vo.getParentId());
        return vms.isEmpty() ? null : InventoryTypeService.toVid(vms.getFirst());
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        NutanixVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), NutanixVolatileObjectInfo.class);
        boolean isParent = false;
        // Only parents that carry a discovery item can match, by the stored discovery item id.
        if (info != null && parent instanceof DiscoveryItemAware) {
            DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent).getDiscoveryItem();
            if (discoveryItem != null) {
                isParent = discoveryItem.getId().equals(info.getDiId());
            }
        }
        return isParent;
    }

    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        return (SupportsVolatileObjectProcessing) plugin;
    }

    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        try {
            // Null, meaning no endpoint, when the discovery item no longer exists.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    NutanixVolatileObjectInfo info = (NutanixVolatileObjectInfo) voInfo;
                    NutanixDiscoveryItem di = info.getDiId() == null ? null : gr.get(NutanixDiscoveryItem.class, info.getDiId());
                    return di == null ? null : (T) nutanixPluginDtoHelperService.toPluginType(di);
                }
            });
        } catch (Exception ex) {
            alerter.error(ex);
        }
        return null;
    }
}
