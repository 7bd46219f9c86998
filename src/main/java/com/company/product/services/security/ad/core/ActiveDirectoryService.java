/*
 * Synchronizes each enabled Active Directory domain with the locally stored groups and users. For
 * each domain it opens an authenticated LDAP connection and reads the domain's groups and their
 * parent links. Then, under an exclusive edit lock on the domain, it resets the local groups,
 * marks vanished ones deleted, renames or restores matched ones, creates new ones and rebuilds the
 * parent tree. It then removes local users no longer in the directory and drops integrated group
 * names the directory no longer knows; when enabled, it also provisions nested-group members and
 * deprovisions provisioned users not among them. The repository, alerter, lock and LDAP helpers
 * come from AbstractActiveDirectoryService, and a failure in one domain is logged without stopping
 * the others.
 */
package com.company.product.services.security.ad.core;

import com.company.product.services.authentication.core.AdUserResolutionService;
import com.company.product.services.authentication.core.call.LdapAuthenticateResponse;
import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo;
import com.company.product.services.authentication.core.ldap.dto.LdapGroup;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.AbstractActiveDirectoryService;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.ADGroupService;
import com.company.product.services.security.ad.adgroup.core.AdGroupServiceException;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.security.user.core.UsersServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectoryService extends AbstractActiveDirectoryService {

    @Autowired
    private AdUserResolutionService adUserResolutionService;

    @Autowired
    private UserService userService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private ADGroupService adGroupService;

    /**
     * Runs a sync over all enabled domains; getADDomainActive yields null when there are none,
     * which the overload treats as nothing to do. Every Throwable is logged through the alerter
     * and swallowed, so callers do not receive sync failures despite the throws clause.
     */
    public void synchronizeActiveDirectory() throws AdGroupServiceException {
        try {
            synchronizeActiveDirectory(getADDomainActive());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * A null or empty list returns at once. Domains are processed one after another, each inside
     * its own catch, so the outer catch only guards the initial dump and the final summary.
     */
    public void synchronizeActiveDirectory(List<ADDomain> adDomains) throws AdGroupServiceException {
        try {
            if (CollectionUtils.isNullOrEmpty(adDomains)) {
                return;
            }

            alerter.l7info("services.ad.sync.domain.dump", CollectionUtils.toString(adDomains.stream().map(ADDomain::toString).collect(Collectors.toList())));
            // Collects a per-run summary: a line when each domain starts and another only when
            // that domain finishes without error, all logged once at the end.
            StringBuilder logStr = new StringBuilder();
            logStr.append(Lang.get("services.ad.sync.ad.starts"));

            for (ADDomain adDomain : adDomains) {
                // Declared outside the try so the finally can release the lock and close the
                // connection; each stays null when the step that assigns it did not run.
                LdapConnection connection = null;
                LockResult lockDomain = null;
                try {
                    // Skips only this domain, so any domains after this one are still
                    // synchronized in this run.
                    if (adDomain == null || adDomain.getPassword() == null) continue;
                    logStr.append(Lang.get("services.ad.sync.ad.starts.each.domain", adDomain.toString()));

                    // Throws AdGroupServiceException when no server is found or the bind fails,
                    // which sends control to the catch below and on to the next domain.
                    connection = createLdapConnection(adDomain);
                    // Only the groups named in the domain's integrated groups setting are fetched;
                    // that setting is a comma-separated list, as removeInvalidGroups rebuilds it.
                    List<LdapGroup> domainGroups = fetchGroups(connection, LdapManagementService.extractGroupsAsList(adDomain.getIntegratedGroups()));
                    // Child group name to parent group name, built from the fetched groups before
                    // any local state changes; updateGroupRelationships reads it in that shape.
                    Map<String, String> childParents = extractParentGroups(domainGroups);

                    // The directory reads above happen before the lock is taken, so the lock
                    // covers only the local writes that follow.
                    lockDomain = lockExclusively(adDomain, toLockOwner(Lang.get("services.ad.sync.lock.fetch.data")), LockingConstants.LOCK_REASON.EDIT);
                    // Reset clears every parent link, so updateGroupRelationships must run after
                    // it and rebuild the whole tree. groupsAddedSid is filled by createLocalGroups
                    // and read later only to log which new or restored groups got a parent.
                    Collection<ADGroup> localGroups = resetADGroupsInDomain(adDomain);
                    List<String> groupsAddedSid = new ArrayList<>();
                    markLocalGroupsDeletedAndUpdateInfoGroups(domainGroups, localGroups);
                    createLocalGroups(adDomain, domainGroups, localGroups, groupsAddedSid);

                    // Group name to sid, so the relationship step can fall back to a sid lookup
                    // when a group is not found locally by name.
                    Map<String, String> mapsSid = getMapGroupNameAndSid(domainGroups);
                    updateGroupRelationships(adDomain, childParents, groupsAddedSid, mapsSid);
                    deleteUsers(connection, adDomain);
                    removeInvalidGroups(connection, adDomain);
                    resolveNestedGroupUsers(connection, adDomain);
                    logStr.append(Lang.get("services.ad.sync.done.for.each.domain", adDomain.getDomainName()));
                } catch (Throwable t) {
                    alerter.error(t);
                } finally {
                    lockService.unlock(lockDomain);
                    if (connection != null) connection.close();
                }
            }

            logStr.append(Lang.get("services.ad.sync.done"));
            alerter.l7info(logStr.toString());

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Every local group of the domain loses its parent and gets a descriptive name built from its
     * own name only; groups in DELETED state also lose their role. The saved list becomes the
     * local snapshot that the delete, rename and create steps compare against.
     */
    private Collection<ADGroup> resetADGroupsInDomain(ADDomain adDomain) {
        List<ADGroup> localGroups = gr.getMultipleByAttribute(ADGroup.class, null, "adDomain", adDomain);
        for (ADGroup localGroup : localGroups) {
            localGroup.setParent(null);
            localGroup.setDescriptiveName(buildDescriptiveName(adDomain, localGroup.getName()));
            if (localGroup.getRole() != null && ADGroup.STATE.DELETED == localGroup.getState()) {
                localGroup.setRole(null);
            }
        }
        return gr.save(localGroups);
    }

    /**
     * Returns null in two cases: silently when no domain rows exist at all, and with an error
     * alert when rows exist but none is ENABLED.
     */
    private List<ADDomain> getADDomainActive() {

        if (gr.getInstanceCount(ADDomain.class) == 0) {
            return null;
        }

        List<ADDomain> adDomainList = gr.getMultipleByAttribute(ADDomain.class, null, "state", ADDomain.STATE.ENABLED);
        if (CollectionUtils.isNullOrEmpty(adDomainList)) {
            alerter.l7error("services.ad.domain.data.no.active.domain");
            return null;
        }
        return adDomainList;
    }

    /**
     * Resolves a reachable server for the domain, honouring the preferred DC and LDAPS flag, then
     * binds with the domain's stored account. Returns the open connection or throws
     * AdGroupServiceException.
     */
    private LdapConnection createLdapConnection(ADDomain adDomain) throws AdGroupServiceException {
        LdapConnection connection = null;
        String alertDescription = "";
        try {
            String ldapServer = ldapManagementService.getLdapServer(adDomain.getDomainName(), adDomain.getPreferredDc(), adDomain.isUseLdaps());
            // A null server means no domain controller could be reached.
            if (ldapServer == null) {
                alerter.l7error("services.ad.cannot.start.due.to.connection.error", StringUtils.firstNonBlank(adDomain.getDomainName(), adDomain.getPreferredDc()));
                alertDescription = Lang.get("services.auth.ad.login.domain.controller.not.reachable");
                throw new AdGroupServiceException(alertDescription);
            }

            LdapAuthenticateResponse response = ldapManagementService.authenticate(new LdapConnectionInfo(ldapServer, adDomain.getDomainName(),
                    adDomain.getUserName(), adDomain.getPassword(), ldapManagementService.getFollowReferralsModeOption()));
            if (!response.isSuccess()) {
                alerter.l7error("services.ad.cannot.start.due.to.incorrect.credentials", StringUtils.firstNonBlank(adDomain.getDomainName(), adDomain.getPreferredDc()));
                alertDescription = Lang.get("services.auth.ad.login.domain.invalid.credentials");
                throw new AdGroupServiceException(response.getReason());
            }

            connection = response.getConnection();
            alerter.l7info("services.auth.ad.login.domain.controller.connect.successfully", adDomain.getDomainName(), adDomain.getPreferredDc());

            return connection;
        } catch (Throwable t) {
            alertDescription = t.toString();
            if (connection != null) {
                connection.close();
            }
            throw new AdGroupServiceException(t);
        } finally {
            // Runs on success and on failure, so the domain's connection state is recorded on
            // every attempt; the description stays empty on success.
            updateAdDomainConnectionStateAndAlert(adDomain, alertDescription);
        }
    }

    /**
     * Assigns each child group its parent, one parent per pass of the while loop. Each pass
     * re-sorts the remaining parents by level against the remaining children, takes the first
     * parent that exists locally, links all of its children, then drops that parent and those
     * children. Parents never found locally are skipped but stay in the list; the pass count is
     * capped at the initial number of distinct parents, so such parents end the loop and are
     * reported at the end.
     */
    private void updateGroupRelationships(ADDomain adDomain, Map<String, String> childParents, List<String> groupsAddedSid, Map<String, String> mapsSid) {
        alerter.l7info("services.ad.sync.update.parent.relationship.start");
        // keySet is a live view: removing a name from children below also removes that entry from
        // childParents.
        Set<String> children = childParents != null ? childParents.keySet() : new HashSet<>();
        List<String> parents = childParents != null ? childParents.values().stream().distinct().collect(Collectors.toList()) : new ArrayList<>();

        // Names in this set are compared in lower case; a child in it is left as a root so a
        // circular chain never becomes a parent loop.
        Set<String> cycleBreakGroups = findCycleBreakGroups(childParents);
        // Example: {A→P, B→P, P→Q} gives parents [P, Q] and two passes; if Q were missing locally,
        // one pass links P's or Q's children and the other finds nothing, leaving Q reported as
        // unprocessed.
        int maxNumIterate = parents.size();
        while (!parents.isEmpty() && maxNumIterate > 0) {
            UserRoleUtils.sortAdGroupByLevel(parents, children);
            for (String parent : parents) {
                ADGroup parentGroup = gr.getSingleByAttribute(ADGroup.class, null, "name", parent, "adDomain", adDomain);

                // cannot find the parent with that name (maybe user is not in current domain or have changed name)
                if (parentGroup == null) {
                    alerter.l7warn("services.ad.sync.cannot.find.parent.group.with.name", parent, adDomain.getName());
                    if (parent != null && mapsSid.get(parent) != null) {
                        parentGroup = gr.getSingleByAttribute(ADGroup.class, null, "sid", mapsSid.get(parent), "adDomain", adDomain);
                        if (parentGroup == null) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                List<ADGroup> beUpdated = new ArrayList<>();
                for (String child : children) {
                    // Parent names match case-insensitively; each key has a non-null parent value.
                    if (childParents.get(child).equalsIgnoreCase(parent)) {
                        ADGroup childGroup = gr.getSingleByAttribute(ADGroup.class, null, "name", child, "adDomain", adDomain);
                        if (childGroup == null) {
                            alerter.l7warn("services.ad.sync.cannot.find.group.with.name", child, adDomain.getName());
                            if (child != null && mapsSid.get(child) != null) {
                                childGroup = gr.getSingleByAttribute(ADGroup.class, null, "sid", mapsSid.get(child), "adDomain", adDomain);
                                if (childGroup == null) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }

                        if (cycleBreakGroups.contains(child.toLowerCase())) {
                            alerter.l7warn("services.ad.sync.skip.circular.group.relationship", childGroup.getName(), parent);
                            // The cycle-breaking child keeps no parent and a descriptive name from
                            // its own name only, but it is still saved and removed from children
                            // like a linked child.
                            childGroup.setDescriptiveName(buildDescriptiveName(adDomain, childGroup.getName())).setParent(null);
                            beUpdated.add(childGroup);
                            continue;
                        }

                        // The descriptive name chains off the parent's descriptive name, which is
                        // why parents are sorted by level: a parent must be linked to its own
                        // parent first to pass down the full path.
                        childGroup.setDescriptiveName(buildDescriptiveName(adDomain, parentGroup.getDescriptiveName(), childGroup.getName()))
                                .setParent(parentGroup);
                        // Role and tenant are copied from the parent only when
                        // isGroupNotAddedBefore is true for the child.
                        if (UserRoleUtils.isGroupNotAddedBefore(childGroup)) {
                            childGroup.setRole(parentGroup.getRole())
                                    .setTenant(parentGroup.getTenant());
                        }
                        beUpdated.add(childGroup);

                        // Only for logging: groups created or restored in this run are reported
                        // when they get a parent.
                        if (groupsAddedSid.contains(childGroup.getSid())) {
                            alerter.l7info("services.ad.sync.group.added.to.group", childGroup.getName(), parentGroup.getName());
                        }
                    }
                }
                gr.save(beUpdated);
                // Children are removed by their local name, so they are not matched again in later
                // passes.
                beUpdated.forEach(item -> children.remove(item.getName()));
                parents.remove(parent);
                // Stops after one parent so the next pass re-sorts what remains.
                break;
            }
            maxNumIterate--;
        }
        alerter.l7info("services.ad.sync.updating.parent.for.groups.finish");
        if (parents.size() > 0) {
            alerter.l7warn("services.ad.sync.parent.groups.not.processed.completely", parents.stream().filter(Objects::nonNull).collect(Collectors.joining(",")));
        }
    }

    /**
     * Matches each local group to a directory group by sid. A match with a different name
     * (case-sensitive) is renamed and stamped updated; a local group with no match, including one
     * with a null sid, has its users marked deleted and is then marked deleted itself.
     */
    private void markLocalGroupsDeletedAndUpdateInfoGroups(List<LdapGroup> domainGroups, Collection<ADGroup> localGroups) {
        List<ADGroup> groupsToBeDeleted = new ArrayList<>();
        List<ADGroup> groupsToUpdate = new ArrayList<>();
        alerter.l7info("services.ad.sync.mark.deleted.group.start");

        // Null-sid directory groups are left out, so a local group with a null sid finds no match
        // here.
        Map<String, LdapGroup> domainGroupsBySid = indexGroupsBySid(domainGroups);
        for (ADGroup localGroup : localGroups) {
            LdapGroup domainGroup = domainGroupsBySid.get(localGroup.getSid());
            if (domainGroup != null) {
                if (!domainGroup.getName().equals(localGroup.getName())) {
                    localGroup.setName(domainGroup.getName()).setUpdated(DatetimeUtils.getCurrentDatetime());
                    alerter.l7info("services.ad.sync.group.change.name", localGroup.getName(), localGroup.getSid(), domainGroup.getName());
                    groupsToUpdate.add(localGroup);
                }
                continue;
            }
            // remove user out of that group
            List<User> users = gr.getMultipleByAttribute(User.class, null, "adGroup.id", localGroup.getId());
            if (CollectionUtils.isNotNullAndNotEmpty(users)) {
                UserRoleUtils.markDeletedUsers(users, false);
                gr.save(users);
                String collect = users.stream().filter(Objects::nonNull).map(User::getLogin).collect(Collectors.joining(","));
                alerter.l7info("services.ad.sync.remove.users.out.of.groups", collect, localGroup.getName());
            }
            groupsToBeDeleted.add(localGroup);
        }

        if (CollectionUtils.isNotNullAndNotEmpty(groupsToBeDeleted)) {
            // Second user pass: users of the vanished groups that are flagged as in the active
            // domain are gathered again and marked deleted before the groups themselves are marked
            // and saved.
            List<User> deletedUsers = new ArrayList<>();
            for (ADGroup group : groupsToBeDeleted) {
                deletedUsers.addAll(gr.getMultipleByAttribute(User.class, null, "adGroup", group, "isInActiveDomain", true));
            }
            UserRoleUtils.markDeletedUsers(deletedUsers, false);
            UserRoleUtils.markDeletedForADGroups(groupsToBeDeleted, true);
            if (CollectionUtils.isNotNullAndNotEmpty(deletedUsers)) {
                gr.save(deletedUsers);
            }
            if (CollectionUtils.isNotNullAndNotEmpty(groupsToBeDeleted)) {
                gr.save(groupsToBeDeleted);
            }
            alerter.l7info("services.ad.sync.update.deleted.groups.finish", groupsToBeDeleted.stream().filter(Objects::nonNull).map(ADGroup::getName).collect(Collectors.joining(",")));
            alerter.l7info("services.ad.sync.mark.deleted.group.finish");
        }

        if (CollectionUtils.isNotNullAndNotEmpty(groupsToUpdate)) {
            gr.save(groupsToUpdate);
            alerter.l7info("services.ad.sync.update.info.groups.finish", groupsToUpdate.stream().filter(Objects::nonNull).map(ADGroup::getName).collect(Collectors.joining(",")));
        }
    }

    /**
     * Indexes directory groups by sid, skipping null sids; with duplicate sids the first group
     * wins.
     */
    private Map<String, LdapGroup> indexGroupsBySid(List<LdapGroup> domainGroups) {
        Map<String, LdapGroup> result = new HashMap<>(domainGroups.size());
        for (LdapGroup domainGroup : domainGroups) {
            if (domainGroup.getSid() != null) {
                result.putIfAbsent(domainGroup.getSid(), domainGroup);
            }
        }
        return result;
    }

    /**
     * Adds a local group for each directory group whose sid has no local match, and restores a
     * matched local group that is flagged deleted. Matched, non-deleted groups are left alone here
     * because renames are handled in markLocalGroupsDeletedAndUpdateInfoGroups. Each added or
     * restored sid is recorded in groupsAddedSid.
     */
    private void createLocalGroups(ADDomain adDomain, List<LdapGroup> domainGroups, Collection<ADGroup> localGroups, List<String> groupsAddedSid) {
        List<ADGroup> groupsNew = new ArrayList<>();
        Map<String, ADGroup> localGroupsBySid = new HashMap<>(localGroups.size());
        for (ADGroup localGroup : localGroups) {
            if (localGroup.getSid() != null) {
                localGroupsBySid.putIfAbsent(localGroup.getSid(), localGroup);
            }
        }

        for (LdapGroup domainGroup : domainGroups) {
            // A directory group with a null sid never matches and is always created as new.
            ADGroup localGroup = domainGroup.getSid() != null ? localGroupsBySid.get(domainGroup.getSid()) : null;
            if (localGroup == null) {
                alerter.l7info("services.ad.sync.group.added", domainGroup.getName(), domainGroup.getSid());
                groupsAddedSid.add(domainGroup.getSid());
                groupsNew.add(createAdGroup(adDomain, domainGroup));
            } else if (localGroup.getDeleted()) {
                alerter.l7info("services.ad.sync.group.reset.state", domainGroup.getName(), domainGroup.getSid());
                groupsAddedSid.add(domainGroup.getSid());
                groupsNew.add(removeStateDeleted(adDomain, localGroup, domainGroup));
            }
        }

        if (CollectionUtils.isNotNullAndNotEmpty(groupsNew)) {
            gr.save(groupsNew);
            alerter.l7info("services.ad.sync.create.new.groups.finish", groupsNew.stream().filter(Objects::nonNull).map(ADGroup::getName).collect(Collectors.joining(",")));
        }
    }

    /**
     * Compares enabled AD users of this domain that are in the active domain against the
     * directory's user list and removes those no longer present.
     */
    private void deleteUsers(LdapConnection connection, ADDomain adDomain) {
        alerter.l7info("services.ad.sync.removing.ad.users.start");
        List<User> localADUser = gr.getMultipleByAttribute(User.class, null,
                "type", User.TYPE.ACTIVE_DIRECTORY,
                "state", User.STATE.ENABLED,
                "isInActiveDomain", true,
                "adDomain", adDomain);
        if (CollectionUtils.isNotNullAndNotEmpty(localADUser)) {
            List<LdapUserAccount> ldapUserAccounts = fetchUsers(connection, null);

            if (ldapManagementService.isOverMaximum(ldapUserAccounts.size())) {
                alerter.l7info("services.ad.sync.exceed.maximum.users.supported");
                List<String> filterUsers = localADUser.stream().map(u -> u.getLogin().split("@")[0]).collect(Collectors.toList());
                ldapUserAccounts = fetchUsers(connection, filterUsers);
            }

            doDeleteUsers(ldapUserAccounts, localADUser);
        }
    }

    /**
     * A local user survives when either its sid or its login equals one from the directory, so a
     * renamed account with the same sid is kept. Login comparison here is case-sensitive.
     */
    private void doDeleteUsers(List<LdapUserAccount> ldapUserAccounts, List<User> activeADUser) {
        List<String> sids = ldapUserAccounts.stream().map(LdapUserAccount::getSid).filter(Objects::nonNull).collect(Collectors.toList());
        List<String> logins = ldapUserAccounts.stream().map(LdapUserAccount::getLoginName).collect(Collectors.toList());

        List<User> deletedUsers = activeADUser.stream().filter(u -> !sids.contains(u.getSid()) && !logins.contains(u.getLogin())).collect(Collectors.toList());
        if (CollectionUtils.isNotNullAndNotEmpty(deletedUsers)) {
            for (User user : deletedUsers) {
                // Users are removed from the repository, not just marked deleted as in the group
                // steps.
                gr.remove(user);
                alerter.l7info("services.user.group.remove.user", user.getLogin(), user.getId());
            }
        }
    }

    /**
     * Active only when nested-group resolution is enabled. For each group added in this domain, it
     * collects every direct and nested member plus primary-group members, then resolves each
     * member into a local user. When all lookups succeed, it deprovisions provisioned users that
     * were not resolved.
     */
    private void resolveNestedGroupUsers(LdapConnection connection, ADDomain adDomain) {
        if (!ldapManagementService.isResolveNestedGroupsEnabled()) {
            return;
        }

        alerter.l7info("services.ad.sync.resolve.nested.groups.start", adDomain.getDomainName());
        List<ADGroup> mappedGroups = adGroupService.getAddedGroupsByDomain(adDomain);
        if (mappedGroups == null) {
            alerter.l7info("services.ad.sync.resolve.nested.groups.finished", 0, adDomain.getDomainName());
            return;
        }

        Map<String, List<String>> groupDns;
        try {
            // Returns group DNs keyed by lower-cased group name, which is why the lookup below
            // lowercases the name; a group name can map to several DNs.
            groupDns = ldapManagementService.getGroupDistinguishedNames(connection,
                    mappedGroups.stream().map(ADGroup::getName).filter(Objects::nonNull).collect(Collectors.toList()));
        } catch (NamingException e) {
            // Without DNs no member list is known, so the run stops before any deprovisioning.
            alerter.l7warn("services.ad.sync.resolve.nested.groups.aborted", adDomain.getDomainName(), Utils.getDescription(e));
            return;
        }

        // Keyed by lower-cased login, so a user found through several groups or DNs is resolved
        // only once, in the order first seen.
        Map<String, LdapUserAccount> members = new LinkedHashMap<>();
        // Cleared by any failed member lookup; decides below whether deprovisioning is allowed.
        boolean complete = true;

        for (ADGroup group : mappedGroups) {
            if (group == null || group.getName() == null) {
                continue;
            }
            List<String> groupDnList = groupDns.get(group.getName().toLowerCase());
            if (CollectionUtils.isNullOrEmpty(groupDnList)) {
                continue;
            }
            for (String groupDn : groupDnList) {
                try {
                    collectGroupMembers(connection, group, groupDn, members);
                } catch (NamingException e) {
                    complete = false;
                    alerter.l7warn("services.ad.resolve.nested.groups.group.failed", group.getName(), Utils.getDescription(e));
                }
            }
        }

        int resolved = 0;
        Set<String> resolvedLogins = new HashSet<>();
        for (LdapUserAccount account : members.values()) {
            // An existing user in the active domain is reused; otherwise a new user object is
            // built from the directory account for the checks and resolution below.
            User existing = findExistingAdUser(account.getLoginName());
            User candidate = existing != null ? existing : UserRoleUtils.createADUser(account);
            if (isIdentityUsedByAnotherUser(account, candidate)) {
                // Identity taken by another user: still count the member as resolved so that an
                // already provisioned user is not deprovisioned below.
                resolvedLogins.add(account.getLoginName().toLowerCase());
                continue;
            }
            // Only a non-null result counts as resolved; a null result leaves the login out of
            // resolvedLogins, so that user may be deprovisioned below.
            if (adUserResolutionService.resolveUser(account, adDomain, candidate) != null) {
                resolved++;
                resolvedLogins.add(account.getLoginName().toLowerCase());
            }
        }

        // Only deprovision when every group resolved cleanly; a failed group lookup may hide members.
        if (complete) {
            deprovisionUnresolvedUsers(adDomain, resolvedLogins);
        } else {
            alerter.l7info("services.ad.sync.resolve.nested.groups.partial", adDomain.getDomainName());
        }

        alerter.l7info("services.ad.sync.resolve.nested.groups.finished", resolved, adDomain.getDomainName());
    }

    /**
     * Returns true when the candidate's login, or the account's non-blank email, already belongs
     * to a different user id. The caller then skips resolution but still counts the login as
     * resolved.
     */
    private boolean isIdentityUsedByAnotherUser(LdapUserAccount account, User candidate) {
        try {
            if (usersService.isUsernameUsedByAnotherUser(candidate.getLogin(), candidate.getId())) {
                alerter.l7warn("services.ad.sync.resolve.nested.groups.username.used", account.getLoginName());
                return true;
            }
            if (StringUtils.isNotBlank(account.getEmail())
                    && usersService.isEmailUsedByAnotherUser(account.getEmail(), candidate.getId())) {
                alerter.l7warn("services.ad.sync.resolve.nested.groups.email.used", account.getEmail(),
                        account.getLoginName());
                return true;
            }
            return false;
        } catch (UsersServiceException e) {
            // Fail closed when the identity lookup fails.
            alerter.error(e);
            return true;
        }
    }

    /**
     * Nested members found under the group's DN get the mapped group name merged into their stored
     * account. Members whose primary group is this group are found by sid and are only added,
     * without a merge.
     */
    private void collectGroupMembers(LdapConnection connection, ADGroup group, String groupDn, Map<String, LdapUserAccount> members) throws NamingException {
        for (LdapUserAccount member : ldapManagementService.getNestedGroupMembers(connection, groupDn)) {
            LdapUserAccount account = putMember(members, member);
            // Seed the mapped group directly for nested members.
            if (account != null) {
                // putMember returns the account already stored for that login, so a second group
                // for the same user is merged into the first stored instance.
                adUserResolutionService.mergeNestedGroups(account, Collections.singleton(group.getName()));
            }
        }
        for (LdapUserAccount member : ldapManagementService.getPrimaryGroupMembers(connection, group.getSid())) {
            putMember(members, member);
        }
    }

    /**
     * On success returns the member account stored for its login; on null/incomplete/missing-login
     * input returns null and adds nothing.
     */
    private LdapUserAccount putMember(Map<String, LdapUserAccount> members, LdapUserAccount member) {
        if (member == null || StringUtils.isBlank(member.getLoginName()) || member.getMemberOf() == null) {
            return null;
        }
        // Lower-cased keys make JDoe and jdoe one entry; the first account stored for a login is
        // kept.
        return members.computeIfAbsent(member.getLoginName().toLowerCase(), login -> member);
    }

    /**
     * Checks the same user set as deleteUsers, but marks users deleted instead of removing them,
     * and only touches provisioned users whose lower-cased login is absent from resolvedLogins.
     */
    private void deprovisionUnresolvedUsers(ADDomain adDomain, Set<String> resolvedLogins) {
        List<User> provisioned = gr.getMultipleByAttribute(User.class, null,
                "type", User.TYPE.ACTIVE_DIRECTORY,
                "state", User.STATE.ENABLED,
                "isInActiveDomain", true,
                "adDomain", adDomain);
        if (CollectionUtils.isNullOrEmpty(provisioned)) {
            return;
        }

        for (User user : provisioned) {
            if (!isProvisionedAdUser(user) || user.getLogin() == null) {
                continue;
            }
            if (!resolvedLogins.contains(user.getLogin().toLowerCase())) {
                // Saved one by one, so users processed before a failure stay deprovisioned.
                UserRoleUtils.markDeletedUsers(Collections.singletonList(user), false);
                gr.save(user);
                alerter.l7info("services.ad.sync.nested.user.deprovisioned", user.getLogin(), adDomain.getDomainName());
            }
        }
    }

    /**
     * Provisioned means persisted (has an id), has a role and is not in DELETED state.
     */
    private boolean isProvisionedAdUser(User user) {
        return user != null
                && user.getId() != null
                && user.getRole() != null
                && User.STATE.DELETED != user.getState();
    }

    /**
     * Looks up logins case-insensitively and takes the first match flagged as in the active
     * domain. A lookup error is alerted and treated as no match, so the caller builds a new user
     * instead.
     */
    private User findExistingAdUser(String loginName) {
        try {
            return userService.getByLoginIgnoreCase(loginName).stream()
                    .filter(u -> Boolean.TRUE.equals(u.getInActiveDomain()))
                    .findFirst()
                    .orElse(null);
        } catch (UserServiceException e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Drops from the domain's integrated groups setting every name the directory reports as
     * nonexistent, matched exactly. Example: "A,B,C" with B missing is saved as "A,C". Nothing is
     * saved when all names exist.
     */
    private void removeInvalidGroups(LdapConnection connection, ADDomain adDomain) {
        alerter.l7info("services.ad.sync.removing.non.existing.groups.start");
        List<String> nonExistingGroups = ldapManagementService.getNonExistingGroups(connection, adDomain.getIntegratedGroups());
        List<String> oldGroups = LdapManagementService.extractGroupsAsList(adDomain.getIntegratedGroups());

        if (CollectionUtils.isNotNullAndNotEmpty(nonExistingGroups)) {
            List<String> remains = new ArrayList<>(oldGroups.size());
            for (String oldGroup : oldGroups) {
                if (!nonExistingGroups.contains(oldGroup)) {
                    remains.add(oldGroup);
                }
            }
            adDomain.setIntegratedGroups(String.join(",", remains));
            gr.save(adDomain);
            alerter.l7info("services.ad.sync.removing.non.existing.groups.finish", String.join(",", nonExistingGroups));
        }
    }

    /**
     * Lock owner label is the localized base text with the action name filled in.
     */
    private LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("services.ad.domain.lock.owner.base", actionName));
    }
}
