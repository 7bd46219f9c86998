package com.company.product.services.authentication.core;

import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.ADGroupService;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Resolves a directory account to the product user it logs in as: the account's groups (its own
 * memberOf and the mapped groups it reaches through nested groups) are matched with the groups of
 * the domain added to the product, and the first enabled group with a role gives the user its
 * role and tenant.
 */
@Service
public class AdUserResolutionService {

    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ADGroupService adGroupService;

    /**
     * Mapped group names reached through nested groups, per account object. Weak keys, so an
     * account is forgotten with the synchronization run that read it.
     */
    private final Map<LdapUserAccount, Set<String>> nestedGroups = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Adds group names the account is a member of through nested groups.
     */
    public void mergeNestedGroups(LdapUserAccount account, Collection<String> groupNames) {
        if (account == null || groupNames == null || groupNames.isEmpty()) {
            return;
        }
        synchronized (nestedGroups) {
            nestedGroups.computeIfAbsent(account, a -> new LinkedHashSet<>()).addAll(groupNames);
        }
    }

    /**
     * The group names of the account: its direct memberOf names and the nested ones merged in.
     */
    public Set<String> getGroupNames(LdapUserAccount account) {
        Set<String> names = new LinkedHashSet<>();
        if (account.getMemberOf() != null) {
            account.getMemberOf().stream().filter(n -> n != null).forEach(names::add);
        }
        synchronized (nestedGroups) {
            Set<String> nested = nestedGroups.get(account);
            if (nested != null) {
                names.addAll(nested);
            }
        }
        return names;
    }

    /**
     * Gives the user the role and tenant of the account's mapped group and saves it. Returns the
     * saved user, or null when no enabled mapped group with a role covers the account (the user is
     * then left as it is).
     */
    public User resolveUser(LdapUserAccount account, ADDomain adDomain, User candidate) {
        ADGroup group = findMappedGroup(account, adDomain);
        if (group == null) {
            return null;
        }
        candidate.setAdGroup(group)
                .setRole(group.getRole())
                .setTenant(group.getTenant())
                .setAdDomain(adDomain)
                .setIsInActiveDomain(true)
                .setState(User.STATE.ENABLED)
                .setDeleted(false)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        if (account.getSid() != null) {
            candidate.setSid(account.getSid());
        }
        if (account.getDisplayName() != null) {
            candidate.setFullName(account.getDisplayName());
        }
        if (account.getEmail() != null) {
            candidate.setEmail(account.getEmail());
        }
        User saved = gr.save(candidate);
        alerter.l7info("services.ad.sync.nested.user.resolved", saved.getLogin(), group.getName(), adDomain.getDomainName());
        return saved;
    }

    private ADGroup findMappedGroup(LdapUserAccount account, ADDomain adDomain) {
        Set<String> lowerNames = new LinkedHashSet<>();
        for (String name : getGroupNames(account)) {
            lowerNames.add(name.toLowerCase());
        }
        if (lowerNames.isEmpty()) {
            return null;
        }
        List<ADGroup> groups = adGroupService.getAddedGroupsByDomain(adDomain);
        return groups.stream()
                .filter(g -> g.getName() != null && lowerNames.contains(g.getName().toLowerCase()))
                .filter(g -> g.getState() == ADGroup.STATE.ENABLED && g.getRole() != null)
                .min(Comparator.comparing(ADGroup::getId, Comparator.nullsLast(Comparator.naturalOrder())))
                .orElse(null);
    }
}
