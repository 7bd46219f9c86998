/*
 * VME-specific volatile object integration that removes VME plugin objects, tests parentage and
 * builds plugin endpoints. remove handles only PLUGIN_OBJECT entries. It parses the stored JSON
 * into VmeVolatileObjectInfo, tries to resolve the parent VM's VID, builds an event listener and
 * hands everything to the base class's removePluginObject. isParentOf matches a parent's discovery
 * item id against the stored one. constructEndpointInfo loads the discovery item and host inside a
 * read and combines the host, its transporter and the manager credentials into the plugin
 * endpoint.
 */
package com.company.product.hypervisors.vme.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeManagerInfo;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vme.plugin.VmePluginDtoHelperService;
import com.company.product.hypervisors.vme.transporter.core.VmeTransporterHostService;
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
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmeVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    /**
     * Constant names must equal the stored object type strings, because remove maps them with
     * valueOf, and a string matching no constant throws before the switch.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        PLUGIN_OBJECT,
        GENERIC,
    }

    @Autowired
    private VmeTransporterHostService vmeTransporterHostService;

    @Autowired
    private VmePluginDtoHelperService vmePluginDtoHelperService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(vo.getObjectType());
        switch (type) {
            case PLUGIN_OBJECT:
                VmeVolatileObjectInfo objectInfo;
                // Missing data gives a null info, which still flows into the listener and
                // removePluginObject.
                objectInfo = vo.getData() == null ? null : gson.fromJson(vo.getData(), VmeVolatileObjectInfo.class);

                Job job = request.getJob();
                String sourceItemVid = null;
                try {
                    // The VID is looked up only when both a job and info exist; any failure is
                    // logged and leaves it null, so the removal still goes ahead.
                    sourceItemVid = job == null || objectInfo == null ? null :
                            resolveVmVid(vo, objectInfo);
                } catch (Exception e) {
                    alerter.error(e);
                }

                VmeVolatileObjectPluginEventListener listener = new VmeVolatileObjectPluginEventListener(EventConstants.SOURCE.VOLATILE_OBJECT,
                        integrationLocatorService,
                        alerter,
                        BasicAccountInfo.createSystem(),
                        job,
                        sourceItemVid,
                        objectInfo == null ? null : objectInfo.getActivity());

                removePluginObject(vo, objectInfo, listener);
                return;
            // GENERIC objects reach this branch and are rejected as unsupported.
            default:
                throw new FeatureNotSupportedException();
        }
    }

    private String resolveVmVid(VolatileObject vo, VmeVolatileObjectInfo objectInfo) throws Exception {
        // The parent id holds the VM's external id; without it or a host id there is nothing to
        // match.
        if (vo.getParentId() == null || objectInfo.getHostId() == null) {
            return null;
        }
        VmeHost host = gr.get(VmeHost.class, objectInfo.getHostId());
        if (host == null) {
            return null;
        }
        // Each VM on the stored host is scanned, and the first one whose external id equals the
        // parent id gives the VID; no match returns null.
        for (VmeVirtualMachine virtualMachine : virtualMachineService.getByHost(host)) {
            if (vo.getParentId().equals(virtualMachine.getExternalId())) {
                return InventoryTypeService.toVid(virtualMachine);
            }
        }
        return null;
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        VmeVolatileObjectInfo info = vo.getData() == null ?
                null :
                gson.fromJson(vo.getData(), VmeVolatileObjectInfo.class);
        boolean isParent = false;
        // A parent that is not DiscoveryItemAware, missing data or a null discovery item all yield
        // false.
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
        // The cast requires the plugin to implement SupportsVolatileObjectProcessing.
        return (SupportsVolatileObjectProcessing) plugin;
    }

    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        try {
            // The lookups run inside the repository read closure; a missing discovery item or host
            // makes the closure return null.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            // The cast requires voInfo to have been built as
                            // VmeVolatileObjectInfo.
                            VmeVolatileObjectInfo info = (VmeVolatileObjectInfo) voInfo;
                            VmeDiscoveryItem di = gr.get(VmeDiscoveryItem.class, info.getDiId());
                            if (di == null) {
                                return null;
                            }
                            VmeHost host = info.getHostId() != null ? gr.get(VmeHost.class, info.getHostId()) : null;
                            if (host == null) {
                                return null;
                            }
                            // A host with no transporter still yields an endpoint, with null
                            // transporter info.
                            TransporterHost th = vmeTransporterHostService.getTransporterOnVmeHost(host);
                            return (T) vmePluginDtoHelperService
                                    .toPluginType(host)
                                    .setTransporterHostInfo(th == null ? null : PluginDtoHelperService.toPluginType(gr, th))
                                    .setManagerInfo(new VmeManagerInfo()
                                            .setHost(di.getHost())
                                            .setPort(di.getPort())
                                            .setUsername(di.getUsername())
                                            .setPassword(di.getPassword()));
                        }
                    });
        } catch (Exception ex) {
            // Any failure during the read is logged and the method returns null, the same result
            // as a missing item or host.
            alerter.error(ex);
        }
        return null;
    }
}
