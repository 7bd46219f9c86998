/*
 * Removes volatile objects created by the physical integration, reading each object's JSON data
 * into PhysicalVolatileObjectInfo with the inherited gson. remove decodes the object's type and,
 * for plugin objects, resolves the owning physical machine's vid. It then builds an event listener
 * bound to the job and hands the removal to the inherited removePluginObject. isParentOf matches a
 * parent to an object through the discovery item id stored in that data. constructEndpointInfo
 * builds the transporter endpoint for a discovery item from its one transporter host and its
 * stored credentials, choosing password or private-key login.
 */
package com.company.product.hypervisors.physical.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.plugins.physical.transporter.model.PhysicalTransporterHostInfo;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhysicalVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {



    @Autowired private PhysicalTransporterHostService physicalTransporterHostService;

    @Autowired private IntegrationLocatorService integrationLocatorService;

    @Autowired private PhysicalMachineService physicalMachineService;

    @Autowired private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * The stored object type string must spell one of these constants exactly. remove handles only
     * PLUGIN_OBJECT, so a GENERIC object reaches the default branch and throws.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        PLUGIN_OBJECT,
        GENERIC
    }

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest removeIntegrationVolatileObjectRequest) throws VolatileObjectServiceException {
        VolatileObject vo = removeIntegrationVolatileObjectRequest.getVolatileObject();
        String objectType = vo.getObjectType();
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for a null one. Such objects fail here, before the switch can throw
        // FeatureNotSupportedException.
        SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(objectType);
        switch (type) {
            case PLUGIN_OBJECT:
                // fetch object info
                PhysicalVolatileObjectInfo objectInfo = gson.fromJson(vo.getData(), PhysicalVolatileObjectInfo.class);
                Job job = removeIntegrationVolatileObjectRequest.getJob();
                // This can be null when the parent is not a VM type or a lookup finds nothing, and
                // the listener is then built with a null source vid.
                String sourceItemVid = resolvePmVid(vo, objectInfo);
                // The listener runs under the system account and carries the job and the recorded
                // activity, so events raised while the plugin removes the object are reported
                // against that job and source item.
                PhysicalVolatileObjectPluginEventListener listener =
                        new PhysicalVolatileObjectPluginEventListener(EventConstants.SOURCE.VOLATILE_OBJECT,
                                integrationLocatorService, alerter, BasicAccountInfo.createSystem(),
                                job, sourceItemVid, objectInfo.getActivity());
                // remove resource linked to object
                this.removePluginObject(vo, objectInfo, listener);
                break;
            // Covers GENERIC, which has no removal path in this integration.
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Returns the vid of the physical machine linked to the discovery item named in the object's
     * data. It returns null unless the parent type id is set, the data parsed, the parent type is
     * a VM, and both the discovery item and its machine are found.
     */
    private String resolvePmVid(VolatileObject vo, PhysicalVolatileObjectInfo objectInfo) {
        String sourceItemVid = null;
        if (vo.getParentTypeId() != null && objectInfo != null) {
            TypeInfo typeinfo = InventoryTypeService.getTypeInfoFromTypeName(vo.getParentTypeId());
            // only objects whose parent is a VM-type item resolve to a physical machine
            if (InventoryTypeService.isVm(typeinfo)) {
                // The discovery item id comes from the object's stored data, not from the parent
                // type.
                PhysicalDiscoveryItem di = gr.get(PhysicalDiscoveryItem.class, objectInfo.getDiId());
                // resolve Physical Machine using DI
                if (di != null) {
                    PhysicalMachine pm = physicalMachineService.getByDi(di);
                    if (pm != null) {
                        sourceItemVid = InventoryTypeService.toVid(pm);
                    }
                }
            }
        }
        return sourceItemVid;
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        // An object with null data yields null info, so it is never reported as a child of any
        // parent.
        PhysicalVolatileObjectInfo info = vo.getData() == null?null:gson.fromJson(vo.getData(), PhysicalVolatileObjectInfo.class);
        boolean isParent = false;
        // Only parents that expose a discovery item can match. For any other Identifiable the
        // answer is false.
        if (info != null && parent instanceof DiscoveryItemAware) {
            DiscoveryItem di = ((DiscoveryItemAware) parent).getDiscoveryItem();
            if (di != null) {
                // A match means the parent's discovery item id equals the diId recorded when the
                // object was stored.
                isParent = di.getId().equals(info.getDiId());
            }
        }
        return isParent;
    }

    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        // The plugin is cast directly. A plugin that does not implement
        // SupportsVolatileObjectProcessing makes this throw ClassCastException.
        return (SupportsVolatileObjectProcessing) plugin;
    }

    //Assume we only have VA on one PHYSICAL TH
    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        // Expects voInfo to be a PhysicalVolatileObjectInfo. Any other VolatileObjectInfo subtype
        // throws ClassCastException here.
        PhysicalDiscoveryItem di = gr.get(PhysicalDiscoveryItem.class, ((PhysicalVolatileObjectInfo)voInfo).getDiId());
        List<TransporterHost> transporterHosts;
        try {
            transporterHosts = physicalTransporterHostService.getTransportersByDi(di);

            // Zero or several transporter hosts give no endpoint. The caller gets null, as it does
            // when the lookup throws.
            if (transporterHosts.size() != 1) return null;

            TransporterHost th = transporterHosts.get(0);

            PhysicalTransporterHostInfo transporterHostInfo = null;
            Credential credential = physicalDiscoveryItemService.getCredentials(di);
            // Without a private key, the password constructor is used. With a key, the other
            // constructor takes the key's characters and its key password instead. Every other
            // argument is the same in both branches: the name, host and SSH port come from the
            // discovery item, the rest from the transporter host and its runtime info.
            if (credential.getPrivateKey() == null) {
                transporterHostInfo = new PhysicalTransporterHostInfo(
                        di.getName(),
                        di.getHost(),
                        th.getPort(),
                        th.getDataPortRangeStart(),
                        th.getDataPortRangeEnd(),
                        th.getLoadFactor(),
                        credential.getUsername(),
                        credential.getPassword(), // String password
                        TransporterConstants.LOGGING_LEVEL.AUTO,
                        th.getRuntimeInfo().getKeyInBytes(),
                        th.getRuntimeInfo().getFingerprintInBytes(),
                        di.getSshPort(),
                        Boolean.valueOf(th.getIsProxyTransporter()),
                        th.getPublicIp(),
                        th.getPublicPort(),
                        th.getRuntimeInfo().getUuid(),
                        th.isActiveDirectConnect(),
                        th.getInternalPort(),
                        th.getRuntimeInfo().isSupportsBottleneckDetection());
            } else {
                // The private key string is handed over as a char array, together with the key
                // password that unlocks it.
                transporterHostInfo = new PhysicalTransporterHostInfo(
                        di.getName(),
                        di.getHost(),
                        th.getPort(),
                        th.getDataPortRangeStart(),
                        th.getDataPortRangeEnd(),
                        th.getLoadFactor(),
                        credential.getUsername(),
                        credential.getPrivateKey().toCharArray(), // char[] decodedBytes
                        credential.getKeyPassword(),
                        TransporterConstants.LOGGING_LEVEL.AUTO,
                        th.getRuntimeInfo().getKeyInBytes(),
                        th.getRuntimeInfo().getFingerprintInBytes(),
                        di.getSshPort(),
                        Boolean.valueOf(th.getIsProxyTransporter()),
                        th.getPublicIp(),
                        th.getPublicPort(),
                        th.getRuntimeInfo().getUuid(),
                        th.isActiveDirectConnect(),
                        th.getInternalPort(),
                        th.getRuntimeInfo().isSupportsBottleneckDetection());
            }

            // The internal IP is not a constructor argument, so it is set afterwards on whichever
            // object the branch built.
            transporterHostInfo.setInternalIp(th.getInternalIp());

            return transporterHostInfo;

        } catch (PhysicalTransporterHostServiceException e) {
            // The exception is only printed. Control falls through to the final return, so a
            // lookup failure looks the same to the caller as a discovery item without exactly one
            // transporter host.
            e.printStackTrace();
        }

        return null;
    }
}
