package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Removes everything discovered under an Office 365 discovery item.
 */
@Component("Office365RemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<Office365DiscoveryItem> {

    /**
     * Rolls back on any Throwable, including checked exceptions, which Spring's default rule would
     * let commit.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void removeContents(Office365DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemContents(discoveryItem);
    }

    /**
     * Removes in order: channels, teams, sites (sub-sites first), OneDrives, mailboxes, groups, then
     * type groups (inner ones first), so nothing removed is still referenced.
     */
    @Override
    protected void removeDiscoveryItemContents(Office365DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<Team> teams = gr.getMultipleByAttribute(Team.class, null, "discoveryItem", discoveryItem);
            for (Team team : teams) {
                gr.remove(gr.getMultipleByAttribute(TeamChannel.class, null, "team", team));
            }
            gr.remove(teams);

            List<SharePoint> sites = new ArrayList<>(gr.getMultipleByAttribute(SharePoint.class, null, "discoveryItem", discoveryItem));
            sites.sort(Comparator.<SharePoint>comparingInt(RemoveNotFoundItemsOperation::depth).reversed());
            for (SharePoint site : sites) {
                gr.remove(site);
            }

            gr.remove(gr.getMultipleByAttribute(OneDrive.class, null, "discoveryItem", discoveryItem));
            gr.remove(gr.getMultipleByAttribute(ExchangeMailbox.class, null, "discoveryItem", discoveryItem));
            gr.remove(gr.getMultipleByAttribute(Office365Group.class, null, "discoveryItem", discoveryItem));

            List<Office365TypeGroup> typeGroups = new ArrayList<>(
                    gr.getMultipleByAttribute(Office365TypeGroup.class, null, "discoveryItem", discoveryItem));
            typeGroups.sort(Comparator.<Office365TypeGroup>comparingInt(RemoveNotFoundItemsOperation::depth).reversed());
            for (Office365TypeGroup typeGroup : typeGroups) {
                gr.remove(typeGroup);
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
