package com.company.product.hypervisors.vcloud.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Builds the nodes of the VMware Cloud Director items. They have no node DTO classes of their
 * own, so every node is an {@link InventoryNodeImpl} carrying the item's type and the VCLOUD
 * hypervisor type; the extended flag adds nothing. The director, organizations, virtual data
 * centers, vApps and VMs are replicable; the vCenter resources and storage profiles are not.
 */
@Component
public class VcloudInventoryNodeFactory extends AbstractInventoryNodeFactory {

    private static InventoryNodeImpl newNode(VcloudConstants.TYPE type, Hierarchical item, boolean replicable) {
        return new InventoryNodeImpl()
                .setType(type.getTypeName())
                .setHvType(ApiConstants.HvType.VCLOUD.name())
                .setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setAccessible(item.isAccessible())
                .setReplicable(replicable);
    }

    protected InventoryNode create(VcloudDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return newNode(VcloudConstants.TYPE.VCLOUD_DIRECTOR, discoveryItem, true)
                .setDescription(discoveryItem.getHost());
    }

    protected InventoryNode create(VirtualCenter virtualCenter, boolean fillInExtendedInfo) {
        return newNode(VcloudConstants.TYPE.VCLOUD_VC, virtualCenter, false);
    }

    protected InventoryNode create(Host host, boolean fillInExtendedInfo) {
        return newNode(VcloudConstants.TYPE.VCLOUD_HOST, host, false);
    }

    protected InventoryNode create(Datastore datastore, boolean fillInExtendedInfo) {
        return newNode(VcloudConstants.TYPE.VCLOUD_DATASTORE, datastore, false);
    }

    protected InventoryNode create(Organization organization, boolean fillInExtendedInfo) {
        return newNode(VcloudConstants.TYPE.VCLOUD_ORG, organization, true);
    }

    protected InventoryNode create(VirtualDatacenter vdc, boolean fillInExtendedInfo) {
        return newNode(VcloudConstants.TYPE.VCLOUD_VDC, vdc, true);
    }

    protected InventoryNode create(VdcStorageProfile storageProfile, boolean fillInExtendedInfo) {
        return newNode(VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE, storageProfile, false);
    }

    protected InventoryNode create(Vapp vapp, boolean fillInExtendedInfo) {
        return newNode(VcloudConstants.TYPE.VCLOUD_VAPP, vapp, true);
    }

    protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) {
        return newNode(VcloudConstants.TYPE.VCLOUD_VM, vm, true);
    }
}
