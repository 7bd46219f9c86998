package com.company.product.services.security.ad;

import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.call.GetAllGroupsWithSidResponse;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapGroup;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.AdGroupServiceException;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the Active Directory synchronization shares: reading groups and users from a domain,
 * building the local group rows and their descriptive names, finding cycles in the group
 * hierarchy, locking a domain and reporting whether it could be reached.
 */
public abstract class AbstractActiveDirectoryService {

    /**
     * Separates the domain and the group names of a descriptive name, e.g. "corp.example\\Admins\\Backup".
     */
    protected static final String DESCRIPTIVE_NAME_SEPARATOR = "\\";

    @Autowired
    @Qualifier("AlerterUsersRoles")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected LdapManagementService ldapManagementService;

    /**
     * The groups of the domain, restricted to the given names (all groups when none is given).
     * A failed read throws, so that the synchronization does not take a domain without groups for
     * one whose groups are all gone.
     */
    protected List<LdapGroup> fetchGroups(LdapConnection connection, List<String> filterGroups) throws AdGroupServiceException {
        try {
            GetAllGroupsWithSidResponse response = ldapManagementService.getAllGroupsWithSid(connection, filterGroups);
            if (response.isHasMoreItems()) {
                alerter.l7warn("services.ad.sync.exceed.maximum.groups.supported", ldapManagementService.getMaxSupportedAdGroups());
            }
            return response.getGroups() == null ? new ArrayList<>() : response.getGroups();
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        }
    }

    /**
     * The users of the domain, restricted to the given logins (all users when none is given).
     */
    protected List<LdapUserAccount> fetchUsers(LdapConnection connection, List<String> filterUsers) {
        return ldapManagementService.getUsers(connection, ldapManagementService.getShortUserDataFunction(),
                ldapManagementService.buildStringUserFilter(null, filterUsers), ldapManagementService.buildShortAttributesForUser());
    }

    /**
     * Child group name to parent group name, for the groups that are members of another group.
     */
    protected Map<String, String> extractParentGroups(List<LdapGroup> domainGroups) {
        Map<String, String> childParents = new LinkedHashMap<>();
        for (LdapGroup group : domainGroups) {
            if (group.getName() != null && StringUtils.isNotBlank(group.getParentGroup())) {
                childParents.put(group.getName(), group.getParentGroup());
            }
        }
        return childParents;
    }

    /**
     * Group name to SID; the first group of a name wins.
     */
    protected Map<String, String> getMapGroupNameAndSid(List<LdapGroup> domainGroups) {
        Map<String, String> result = new HashMap<>(domainGroups.size());
        for (LdapGroup group : domainGroups) {
            if (group.getName() != null && group.getSid() != null) {
                result.putIfAbsent(group.getName(), group.getSid());
            }
        }
        return result;
    }

    /**
     * The groups (lower case names) whose link to their parent closes a cycle: following the
     * parents from every group, the first group met a second time is where the cycle is broken.
     */
    protected Set<String> findCycleBreakGroups(Map<String, String> childParents) {
        Set<String> result = new HashSet<>();
        if (childParents == null || childParents.isEmpty()) {
            return result;
        }
        Map<String, String> lowerChildParents = new HashMap<>(childParents.size());
        childParents.forEach((child, parent) -> {
            if (child != null && parent != null) {
                lowerChildParents.put(child.toLowerCase(), parent.toLowerCase());
            }
        });

        Set<String> done = new HashSet<>();
        for (String start : lowerChildParents.keySet()) {
            if (done.contains(start)) {
                continue;
            }
            List<String> path = new ArrayList<>();
            Set<String> onPath = new HashSet<>();
            String current = start;
            while (current != null && !done.contains(current)) {
                if (!onPath.add(current)) {
                    // current is reached again: the group whose parent link leads back here breaks
                    // the cycle.
                    String breaker = path.get(path.size() - 1);
                    if (!cycleAlreadyBroken(result, path, current)) {
                        result.add(breaker);
                    }
                    break;
                }
                path.add(current);
                current = lowerChildParents.get(current);
            }
            done.addAll(path);
        }
        return result;
    }

    private static boolean cycleAlreadyBroken(Set<String> breakers, List<String> path, String cycleStart) {
        for (int i = path.indexOf(cycleStart); i >= 0 && i < path.size(); i++) {
            if (breakers.contains(path.get(i))) {
                return true;
            }
        }
        return false;
    }

    protected String buildDescriptiveName(ADDomain adDomain, String groupName) {
        return adDomain.getDomainName() + DESCRIPTIVE_NAME_SEPARATOR + groupName;
    }

    /**
     * The descriptive name of a group under its parent: the parent's descriptive name and the
     * group's name; the domain and the name when the parent has none.
     */
    protected String buildDescriptiveName(ADDomain adDomain, String parentDescriptiveName, String groupName) {
        if (StringUtils.isBlank(parentDescriptiveName)) {
            return buildDescriptiveName(adDomain, groupName);
        }
        return parentDescriptiveName + DESCRIPTIVE_NAME_SEPARATOR + groupName;
    }

    /**
     * A new local group for a directory group; it has no role until one is assigned.
     */
    protected ADGroup createAdGroup(ADDomain adDomain, LdapGroup domainGroup) {
        return new ADGroup()
                .setName(domainGroup.getName())
                .setSid(domainGroup.getSid())
                .setDescriptiveName(buildDescriptiveName(adDomain, domainGroup.getName()))
                .setState(ADGroup.STATE.ENABLED)
                .setAdDomain(adDomain)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Brings back a deleted local group that is in the directory again, with the directory's name.
     * Its role was cleared when it was deleted.
     */
    protected ADGroup removeStateDeleted(ADDomain adDomain, ADGroup localGroup, LdapGroup domainGroup) {
        return localGroup
                .setName(domainGroup.getName())
                .setDescriptiveName(buildDescriptiveName(adDomain, domainGroup.getName()))
                .setState(ADGroup.STATE.ENABLED)
                .setAdDomain(adDomain)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Locks the domain exclusively; a lock that is not granted throws naming what blocks it.
     */
    protected LockResult lockExclusively(ADDomain adDomain, LockOwner owner, LockingConstants.LOCK_REASON reason) throws Exception {
        return LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(adDomain, owner, reason)));
    }

    /**
     * Reports whether the domain could be reached: an empty description means it was, any other
     * is why not.
     */
    protected void updateAdDomainConnectionStateAndAlert(ADDomain adDomain, String alertDescription) {
        String domainName = StringUtils.firstNonBlank(adDomain.getDomainName(), adDomain.getPreferredDc());
        if (StringUtils.isEmpty(alertDescription)) {
            alerter.l7info("services.ad.domain.connection.state.connected", domainName);
        } else {
            alerter.l7error("services.ad.domain.connection.state.disconnected", domainName, alertDescription);
        }
    }
}
