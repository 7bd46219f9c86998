/*
 * Emulates an Office 365 discovery refresh. emulateRefresh marks the item as updating and
 * reattaches it through the shared GenericResolver. It then makes sure the item has a user-mailbox
 * type group and two mailboxes, tagged user1 and user2, and finally marks the item OK. The group
 * is looked up by item and type, and each mailbox by a GUID derived from the item id and tag, so a
 * repeated refresh updates the stored records instead of creating new ones.
 */
package com.company.product.emulation.plugin.office365.discovery;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates two emulated user {@link ExchangeMailbox}es per Office 365 discovery item
 * and links them to the user mailbox {@link Office365TypeGroup}.
 */
@Service
public class Office365DiscoveryEmulator {

    @Autowired
    private Office365DiscoveryItemService office365DiscoveryItemService;

    @Autowired
    private GenericResolver gr;

    /**
     * The status is set on the caller's object, but all later work uses the reattached instance,
     * and the item returned by setState is what the caller receives.
     */
    public Office365DiscoveryItem emulateRefresh(Office365DiscoveryItem di) {
        try {
            office365DiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            // The group and mailboxes are linked to this reattached instance rather than to the
            // passed one.
            Office365DiscoveryItem attached = gr.reattach(di);

            Office365TypeGroup userMailboxGroup = findOrCreateTypeGroup(attached);
            findOrCreateMailbox(attached, userMailboxGroup, "user1");
            findOrCreateMailbox(attached, userMailboxGroup, "user2");

            return office365DiscoveryItemService.setState(attached, Stateful.STATE.OK, false);
        } catch (Office365DiscoveryServiceException e) {
            // The checked service exception is rethrown unchecked, and if an earlier step fails
            // the item is never set to OK.
            throw new RuntimeException(e);
        }
    }

    private Office365TypeGroup findOrCreateTypeGroup(Office365DiscoveryItem di) {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // An existing group has only its updated time refreshed; its name and localization key
        // stay as stored.
        Office365TypeGroup existing = gr.getSingleByAttribute(Office365TypeGroup.class, Restriction.NAME_ASC_CI, new Object[]{"discoveryItem", di, "type", Office365TypeGroup.TYPE.USER_MAILBOX});
        if (existing != null) {
            existing.setUpdated(now);
            return gr.save(existing);
        }
        Office365TypeGroup group = new Office365TypeGroup()
                .setDiscoveryItem(di)
                .setName("Users")
                .setLocalizationKey("name.office365.type.group.user.mailbox")
                .setType(Office365TypeGroup.TYPE.USER_MAILBOX)
                .setAdded(now)
                .setUpdated(now);
        return gr.save(group);
    }

    private ExchangeMailbox findOrCreateMailbox(Office365DiscoveryItem di, Office365TypeGroup group, String userTag) {
        // nameUUIDFromBytes is deterministic, so the same id and tag always give the same GUID;
        // for example, item 42 with user1 always hashes the string emu-o365-mailbox-42-user1 to
        // one GUID.
        String guid = UUID.nameUUIDFromBytes(("emu-o365-mailbox-" + di.getId() + "-" + userTag).getBytes()).toString();
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // An existing mailbox is refreshed only in its updated time and condition; its group,
        // names and flags stay as stored.
        ExchangeMailbox existing = gr.getSingleByAttribute(ExchangeMailbox.class, Restriction.NAME_ASC_CI, new Object[]{"guid", guid});
        if (existing != null) {
            existing.setUpdated(now);
            existing.setCondition(Hierarchical.CONDITION.NORMAL);
            return gr.save(existing);
        }
        // For item 42 and user1 this gives user1@emu-tenant-42.onmicrosoft.com, which is used as
        // name, user principal name and mail.
        String upn = userTag + "@emu-tenant-" + di.getId() + ".onmicrosoft.com";
        ExchangeMailbox mailbox = new ExchangeMailbox()
                .setDiscoveryItem(di)
                .setOffice365TypeGroup(group)
                .setName(upn)
                .setGuid(guid)
                .setUserPrincipalName(upn)
                .setMail(upn)
                .setGivenName("Emu")
                .setSurname(userTag)
                .setSize(0L)
                .setHasLicense(true)
                .setRestNotSupported(false)
                .setUserType(ExchangeMailbox.USER_TYPE.MEMBER)
                .setMailboxType(ExchangeMailbox.MAILBOX_TYPE.USER)
                .setOwnerType(Office365Constants.OWNER_TYPE.USER)
                .setIgnoreLicenseCounting(false)
                .setHasNoMember(false)
                .setAdded(now)
                .setUpdated(now);
        // Condition is set outside the chain, so new mailboxes end as NORMAL, like refreshed ones.
        mailbox.setCondition(Hierarchical.CONDITION.NORMAL);
        return gr.save(mailbox);
    }
}
