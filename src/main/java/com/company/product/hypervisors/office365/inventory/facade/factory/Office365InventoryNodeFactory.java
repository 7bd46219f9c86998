package com.company.product.hypervisors.office365.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Builds the nodes of the Microsoft 365 items. They have no node DTO classes of their own, so
 * every node is an {@link InventoryNodeImpl} carrying the item's type and the OFFICE365
 * hypervisor type; the extended flag adds nothing.
 */
@Component
public class Office365InventoryNodeFactory extends AbstractInventoryNodeFactory {

    private static InventoryNodeImpl newNode(Office365Constants.TYPE type) {
        return new InventoryNodeImpl()
                .setType(type.getValue())
                .setHvType(ApiConstants.HvType.OFFICE365.name());
    }

    protected InventoryNode create(Office365DiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return newNode(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM)
                .setIdentifier(discoveryItem.getId())
                .setVid(InventoryTypeService.toVid(discoveryItem))
                .setName(discoveryItem.getName())
                .setDescription(discoveryItem.getTenantId())
                .setAccessible(discoveryItem.isAccessible())
                .setReplicable(false);
    }

    /**
     * A type group is named by its localization key when it has one (the built-in groups such as
     * "Mailboxes"), else by its stored name; its sub type is the kind of items it groups.
     */
    protected InventoryNode create(Office365TypeGroup typeGroup, boolean fillInExtendedInfo) {
        String name = StringUtils.isNotEmpty(typeGroup.getLocalizationKey())
                ? Lang.get(typeGroup.getLocalizationKey()) : typeGroup.getName();
        return newNode(Office365Constants.TYPE.OFFICE365_TYPE_GROUP)
                .setIdentifier(typeGroup.getId())
                .setVid(InventoryTypeService.toVid(typeGroup))
                .setName(name)
                .setSubType(typeGroup.getType() != null ? typeGroup.getType().name() : null)
                .setAccessible(typeGroup.isAccessible())
                .setReplicable(false);
    }

    protected InventoryNode create(ExchangeMailbox mailbox, boolean fillInExtendedInfo) {
        return newNode(Office365Constants.TYPE.OFFICE365_MAILBOX)
                .setIdentifier(mailbox.getId())
                .setVid(InventoryTypeService.toVid(mailbox))
                .setName(mailbox.getName())
                .setDescription(mailbox.getMail() != null ? mailbox.getMail() : mailbox.getUserPrincipalName())
                .setSubType(mailbox.getMailboxType() != null ? mailbox.getMailboxType().name() : null)
                .setAccessible(mailbox.isAccessible())
                .setReplicable(false);
    }

    protected InventoryNode create(OneDrive oneDrive, boolean fillInExtendedInfo) {
        return newNode(Office365Constants.TYPE.OFFICE365_ONE_DRIVE)
                .setIdentifier(oneDrive.getId())
                .setVid(InventoryTypeService.toVid(oneDrive))
                .setName(oneDrive.getName())
                .setDescription(oneDrive.getOwnerName())
                .setAccessible(oneDrive.isAccessible())
                .setReplicable(false);
    }

    protected InventoryNode create(SharePoint sharePoint, boolean fillInExtendedInfo) {
        return newNode(Office365Constants.TYPE.OFFICE365_SHARE_POINT)
                .setIdentifier(sharePoint.getId())
                .setVid(InventoryTypeService.toVid(sharePoint))
                .setName(sharePoint.getName())
                .setDescription(sharePoint.getSiteUrl())
                .setAccessible(sharePoint.isAccessible())
                .setReplicable(false);
    }

    protected InventoryNode create(Team team, boolean fillInExtendedInfo) {
        return newNode(Office365Constants.TYPE.OFFICE365_TEAM)
                .setIdentifier(team.getId())
                .setVid(InventoryTypeService.toVid(team))
                .setName(team.getName())
                .setAccessible(team.isAccessible())
                .setReplicable(false);
    }

    protected InventoryNode create(TeamChannel channel, boolean fillInExtendedInfo) {
        return newNode(Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL)
                .setIdentifier(channel.getId())
                .setVid(InventoryTypeService.toVid(channel))
                .setName(channel.getName())
                .setDescription(channel.getDescription())
                .setAccessible(channel.isAccessible())
                .setReplicable(false);
    }

    protected InventoryNode create(Office365Group group, boolean fillInExtendedInfo) {
        return newNode(Office365Constants.TYPE.OFFICE365_GROUP)
                .setIdentifier(group.getId())
                .setVid(InventoryTypeService.toVid(group))
                .setName(group.getName())
                .setDescription(group.getDescription())
                .setAccessible(group.isAccessible())
                .setReplicable(false);
    }
}
