package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Removes the records of the Office 365 items no longer found, children before what they sit in:
 * channels, teams, sites (deepest first), OneDrives, mailboxes, groups, then type groups (deepest
 * first). Each type runs in its own try block, so a failure in one type is logged and the later
 * types still run.
 */
@Component("Office365RemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {

    @Override
    public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> removeIdsByLabel)
            throws Office365DiscoveryServiceException {
        try {
            remove(di, removeIdsByLabel.get(Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL), TeamChannel.class);
            remove(di, removeIdsByLabel.get(Office365Constants.TYPE.OFFICE365_TEAM), Team.class);

            Set<Long> siteIds = removeIdsByLabel.get(Office365Constants.TYPE.OFFICE365_SHARE_POINT);
            if (siteIds != null && !siteIds.isEmpty()) {
                alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.ict.about.to.remove", siteIds.toString());
                try {
                    List<SharePoint> sites = new ArrayList<>();
                    for (Long id : siteIds) {
                        SharePoint site = gr.get(SharePoint.class, id);
                        if (site != null) {
                            sites.add(site);
                        }
                    }
                    // A sub-site goes before its parent site.
                    sites.sort(Comparator.<SharePoint>comparingInt(RemoveNotFoundItemsOperation::depth).reversed());
                    for (SharePoint site : sites) {
                        gr.remove(site);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            remove(di, removeIdsByLabel.get(Office365Constants.TYPE.OFFICE365_ONE_DRIVE), OneDrive.class);
            remove(di, removeIdsByLabel.get(Office365Constants.TYPE.OFFICE365_MAILBOX), ExchangeMailbox.class);
            remove(di, removeIdsByLabel.get(Office365Constants.TYPE.OFFICE365_GROUP), Office365Group.class);

            Set<Long> typeGroupIds = removeIdsByLabel.get(Office365Constants.TYPE.OFFICE365_TYPE_GROUP);
            if (typeGroupIds != null && !typeGroupIds.isEmpty()) {
                alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.ict.about.to.remove", typeGroupIds.toString());
                try {
                    List<Office365TypeGroup> typeGroups = new ArrayList<>();
                    for (Long id : typeGroupIds) {
                        Office365TypeGroup typeGroup = gr.get(Office365TypeGroup.class, id);
                        if (typeGroup != null) {
                            typeGroups.add(typeGroup);
                        }
                    }
                    // A type group goes before the one it is shown in.
                    typeGroups.sort(Comparator.<Office365TypeGroup>comparingInt(RemoveNotFoundItemsOperation::depth).reversed());
                    for (Office365TypeGroup typeGroup : typeGroups) {
                        gr.remove(typeGroup);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    private <T> void remove(DiscoveryItem di, Set<Long> ids, Class<T> clazz) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.ict.about.to.remove", ids.toString());
        try {
            gr.remove(clazz, ids);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    static int depth(SharePoint site) {
        int depth = 0;
        for (SharePoint parent = site.getParentSite(); parent != null; parent = parent.getParentSite()) {
            depth++;
        }
        return depth;
    }

    static int depth(Office365TypeGroup typeGroup) {
        int depth = 0;
        for (Office365TypeGroup parent = typeGroup.getParentTypeGroup(); parent != null; parent = parent.getParentTypeGroup()) {
            depth++;
        }
        return depth;
    }
}
