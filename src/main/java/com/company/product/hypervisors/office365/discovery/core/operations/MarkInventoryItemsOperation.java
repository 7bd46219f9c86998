package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem.DISCOVERY_SERVICE;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphThrottlingException;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * After a refresh, marks NOT_FOUND the Office 365 items that the refresh did not update and plans
 * them for removal. An item of a service that is still discovered is first looked up in the
 * tenant: one that is still there, or whose lookup fails, is spared. Items of services no longer
 * discovered, and the type groups, channels and groups that the refresh did not update, are marked
 * without a lookup.
 */
@Component("Office365MarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

    private enum Liveness {
        /** Still in the tenant */
        PRESENT,
        /** No longer in the tenant */
        GONE,
        /** Could not be decided */
        UNKNOWN
    }

    @FunctionalInterface
    private interface ExistenceCheck {
        boolean exists() throws Exception;
    }

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * @param timestamp the start of the refresh; items updated before it were not found by it
     * @return the ids planned for removal, by type; every type has a set
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Map<HasTypeId, Set<Long>> run(Office365DiscoveryItem di, ExchangeGraphService service,
            List<DISCOVERY_SERVICE> discoveryServices, DateTime timestamp) throws Office365DiscoveryServiceException {
        try {
            Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>(7);
            for (Office365Constants.TYPE type : new Office365Constants.TYPE[] { Office365Constants.TYPE.OFFICE365_TYPE_GROUP,
                    Office365Constants.TYPE.OFFICE365_MAILBOX, Office365Constants.TYPE.OFFICE365_ONE_DRIVE,
                    Office365Constants.TYPE.OFFICE365_SHARE_POINT, Office365Constants.TYPE.OFFICE365_TEAM,
                    Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL, Office365Constants.TYPE.OFFICE365_GROUP }) {
                plannedForRemoval.put(type, new HashSet<>());
            }
            boolean userMailboxes = discoveryServices.contains(DISCOVERY_SERVICE.EXCHANGE_ONLINE);
            boolean groupMailboxes = discoveryServices.contains(DISCOVERY_SERVICE.EXCHANGE_ONLINE_GROUP);
            boolean oneDrives = discoveryServices.contains(DISCOVERY_SERVICE.ONE_DRIVE);
            boolean sharePoints = discoveryServices.contains(DISCOVERY_SERVICE.SHARE_POINT);
            boolean teams = discoveryServices.contains(DISCOVERY_SERVICE.TEAM);

            for (ExchangeMailbox mailbox : list(ExchangeMailbox.class, di)) {
                if (!isStale(mailbox.getUpdated(), timestamp)) {
                    continue;
                }
                boolean isGroup = mailbox.getMailboxType() == ExchangeMailbox.MAILBOX_TYPE.GROUP;
                boolean discovered = isGroup ? groupMailboxes : userMailboxes;
                Liveness liveness = !discovered ? Liveness.GONE
                        : liveness(di, mailbox.getName(), isGroup ? () -> service.isGroupExist(mailbox.getGuid())
                                : () -> service.getUserById(mailbox.getGuid()) != null);
                mark(di, mailbox, mailbox.getName(), liveness, plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_MAILBOX));
            }

            for (OneDrive oneDrive : list(OneDrive.class, di)) {
                if (!isStale(oneDrive.getUpdated(), timestamp)) {
                    continue;
                }
                Liveness liveness = !oneDrives || oneDrive.getOwnerId() == null ? Liveness.GONE
                        : liveness(di, oneDrive.getName(), () -> service.getOneDrive(oneDrive.getOwnerId()) != null);
                mark(di, oneDrive, oneDrive.getName(), liveness, plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_ONE_DRIVE));
            }

            for (SharePoint sharePoint : list(SharePoint.class, di)) {
                if (!isStale(sharePoint.getUpdated(), timestamp)) {
                    continue;
                }
                Liveness liveness = !sharePoints ? Liveness.GONE
                        : liveness(di, sharePoint.getName(), () -> service.isSharePointSiteExist(sharePoint.getGuid()));
                mark(di, sharePoint, sharePoint.getName(), liveness, plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_SHARE_POINT));
            }

            Set<Long> plannedTeams = plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_TEAM);
            List<Team> storedTeams = list(Team.class, di);
            for (Team team : storedTeams) {
                if (!isStale(team.getUpdated(), timestamp)) {
                    continue;
                }
                Liveness liveness = !teams ? Liveness.GONE
                        : liveness(di, team.getName(), () -> service.isGroupExist(team.getGuid()));
                mark(di, team, team.getName(), liveness, plannedTeams);
            }

            // A channel goes with its team, and on its own when the refresh of its team missed it.
            for (Team team : storedTeams) {
                for (TeamChannel channel : gr.getMultipleByAttribute(TeamChannel.class, null, "team", team)) {
                    if (plannedTeams.contains(team.getId()) || isStale(channel.getUpdated(), timestamp)) {
                        mark(di, channel, channel.getName(), Liveness.GONE,
                                plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL));
                    }
                }
            }

            for (Office365Group group : list(Office365Group.class, di)) {
                if (isStale(group.getUpdated(), timestamp)) {
                    mark(di, group, group.getName(), Liveness.GONE, plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_GROUP));
                }
            }

            // Type groups are all refreshed on every run for the services discovered, so a stale one
            // belongs to a service that is no longer discovered.
            for (Office365TypeGroup typeGroup : list(Office365TypeGroup.class, di)) {
                if (isStale(typeGroup.getUpdated(), timestamp)) {
                    mark(di, typeGroup, typeGroup.getName(), Liveness.GONE,
                            plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_TYPE_GROUP));
                }
            }
            return plannedForRemoval;
        } catch (Office365DiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    private <T> List<T> list(Class<T> clazz, Office365DiscoveryItem di) {
        return gr.getMultipleByAttribute(clazz, null, "discoveryItem", di);
    }

    /**
     * An item with no update time was never confirmed by a refresh and counts as stale.
     */
    private static boolean isStale(DateTime updated, DateTime timestamp) {
        return updated == null || updated.isBefore(timestamp);
    }

    /**
     * A throttled tenant fails the whole run: sparing or marking on a refused call would decide on
     * nothing.
     */
    private Liveness liveness(Office365DiscoveryItem di, String name, ExistenceCheck check)
            throws Office365DiscoveryServiceException {
        try {
            return check.exists() ? Liveness.PRESENT : Liveness.GONE;
        } catch (Throwable t) {
            if (Utils.getRootCause(t) instanceof ExchangeGraphThrottlingException) {
                throw new Office365DiscoveryServiceException(t);
            }
            alerter.l7info(Options.prefixedBy(new Identifiable[] { di }), "office365.services.discovery.ict.exist.check",
                    new Object[] { name, Utils.getDescription(t) });
            return Liveness.UNKNOWN;
        }
    }

    private <T extends Hierarchical> void mark(Office365DiscoveryItem di, T item, String name,
            Liveness liveness, Set<Long> planned) {
        if (liveness == Liveness.GONE) {
            item.setCondition(Hierarchical.CONDITION.NOT_FOUND);
            gr.save(item);
            planned.add(item.getId());
        } else {
            alerter.l7info(Options.prefixedBy(new Identifiable[] { di }), "office365.services.discovery.ict.spared",
                    new Object[] { name });
        }
    }
}
