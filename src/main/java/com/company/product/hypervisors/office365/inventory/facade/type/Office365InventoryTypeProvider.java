package com.company.product.hypervisors.office365.inventory.facade.type;

import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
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

@Component
public class Office365InventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Lookup table for every Microsoft 365 inventory type; each has its model class.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM, Office365DiscoveryItem.class, "name.office365.discovery.item", CommonConstants.HvType.OFFICE365),
            TypeInfo.construct(Office365Constants.TYPE.OFFICE365_TYPE_GROUP, Office365TypeGroup.class, "name.office365.type.group", CommonConstants.HvType.OFFICE365),
            TypeInfo.construct(Office365Constants.TYPE.OFFICE365_MAILBOX, ExchangeMailbox.class, "name.office365.mailbox", CommonConstants.HvType.OFFICE365),
            TypeInfo.construct(Office365Constants.TYPE.OFFICE365_ONE_DRIVE, OneDrive.class, "name.office365.one.drive", CommonConstants.HvType.OFFICE365),
            TypeInfo.construct(Office365Constants.TYPE.OFFICE365_SHARE_POINT, SharePoint.class, "name.office365.share.point", CommonConstants.HvType.OFFICE365),
            TypeInfo.construct(Office365Constants.TYPE.OFFICE365_TEAM, Team.class, "name.office365.team", CommonConstants.HvType.OFFICE365),
            TypeInfo.construct(Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL, TeamChannel.class, "name.office365.team.channel", CommonConstants.HvType.OFFICE365),
            TypeInfo.construct(Office365Constants.TYPE.OFFICE365_GROUP, Office365Group.class, "name.office365.group", CommonConstants.HvType.OFFICE365),
            TypeInfo.construct(Office365Constants.TYPE.OFFICE365_BACKUP_OBJECT_PHY, Office365PluginBackupObject.class, "name.office365.bo.phy", CommonConstants.HvType.OFFICE365)
    );

    private final static Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private final static Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private final static Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        InventoryTypeService.addProvider(new Office365InventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // Exact class only; the item is ignored.
        return clazz == null ? null : CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    /**
     * A type group's sub type is the kind of items it groups.
     */
    @Override
    public String resolveSubType(Class clazz, Object object) {
        return object instanceof Office365TypeGroup && ((Office365TypeGroup) object).getType() != null
                ? ((Office365TypeGroup) object).getType().name() : null;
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
                return CollectionUtils.set(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeName());
            case SITE:
                return CollectionUtils.set(Office365Constants.TYPE.OFFICE365_SHARE_POINT.getTypeName());
            default:
                return Collections.emptySet();
        }
    }
}
