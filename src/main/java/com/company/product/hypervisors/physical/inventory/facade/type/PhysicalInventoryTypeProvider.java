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
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Resolves the inventory types of physical machines by model class, type name or type UUID, so that their vids
 * ("TYPE_NAME-id") can be built and read. A type without a model class resolves only by name or
 * UUID.
 */
@Component
public class PhysicalInventoryTypeProvider implements InventoryTypeProvider {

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

    private final static Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private final static Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private final static Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            if (typeInfo.getClazz() != null) {
                CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            }
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        InventoryTypeService.addProvider(new PhysicalInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public String resolveSubType(Class clazz, Object object) {
        return null;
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
