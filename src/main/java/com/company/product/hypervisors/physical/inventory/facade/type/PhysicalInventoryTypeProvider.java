package com.company.product.hypervisors.physical.inventory.facade.type;

import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.Cpu;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.Nic;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.VideoAdapter;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
import com.company.product.services.inventory.core.type.AbstractInventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Resolves the inventory types of physical machines by model class, type name or type UUID, so that their vids
 * ("TYPE_NAME-id") can be built and read. A type without a model class resolves only by name or
 * UUID.
 */
@Component
public class PhysicalInventoryTypeProvider extends AbstractInventoryTypeProvider {

    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM, PhysicalDiscoveryItem.class, "name.physical.di", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_MACHINE_GROUP, PhysicalMachineGroup.class, "name.physical.group", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PM, PhysicalMachine.class, "name.physical.pm", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_DISK, Disk.class, "name.physical.disk", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_VOLUME, Volume.class, "name.physical.volume", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_NIC, Nic.class, "name.physical.nic", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_CPU, Cpu.class, "name.physical.cpu", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_VIDEO_ADAPTER, VideoAdapter.class, "name.physical.video.adapter", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_VOLUME_SNAPSHOT, null, "name.physical.volume.snapshot", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_BACKUP_OBJECT_PHY, PhysicalPluginBackupObject.class, "name.physical.bo.phy", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_FILE_LEVEL_BACKUP_OBJECT_PHY, FileLevelPluginBackupObject.class, "name.physical.file.level.bo.phy", CommonConstants.HvType.PHYSICAL)
    );

    static {
        InventoryTypeService.addProvider(new PhysicalInventoryTypeProvider());
    }

    public PhysicalInventoryTypeProvider() {
        super(TYPE_INFO_LIST);
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String typeName) {
        TypeInfo typeInfo = clazz != null ? resolve(clazz, null) : resolve(typeName);
        return typeInfo == null ? null : typeInfo.getDisplayName();
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return PhysicalConstants.DISCOVERY_ITEMS;
            case VM:
                return PhysicalConstants.PMS;
            case VIRTUAL_DISK:
                return PhysicalConstants.PHYSICAL_DISKS;
            case VIRTUAL_NIC:
                return PhysicalConstants.PHYSICAL_NICS;
            case VOLUME:
                return PhysicalConstants.PHYSICAL_VOLUMES;
            default:
                return Collections.emptySet();
        }
    }
}
