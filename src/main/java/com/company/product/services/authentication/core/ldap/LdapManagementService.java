package com.company.product.services.authentication.core.ldap;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.call.LdapAuthenticateResponse;
import com.company.product.services.authentication.core.ldap.call.GetAllGroupsWithSidResponse;
import com.company.product.services.authentication.core.ldap.dto.CompositeLdapUserDataDomain;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo.FOLLOW_REFERRALS_MODE;
import com.company.product.services.authentication.core.ldap.dto.LdapGroup;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.spi.NamingManager;

import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Accessors(chain = true)
public class LdapManagementService {

    /**
     * Receives error, info and warning reports, keyed by message ids, from every method that
     * swallows a failure.
     */
    @Autowired
    @Setter
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    /**
     * Source of the system.auth.ad.integration.* values that control referrals, nested-group
     * resolution, the group cap and the socket timeouts.
     */
    @Autowired
    @Setter
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * SASL mechanism placed in SECURITY_AUTHENTICATION for binds that do not use ldaps.
     */
    public static final String GSS_SPNEGO = "GSS-SPNEGO";

    /**
     * getLdapServer matches this as a plain substring anywhere in the SRV record text, not as a
     * parsed port field.
     */
    private static final String LDAP_SSL_PORT = "636";
    private static final String LDAP_PREFIX = "ldap://";
    private static final String LDAPS_PREFIX = "ldaps://";
    /**
     * Bit tested against userAccountControl in isEnabled. When the bit is set, the account is
     * reported as not enabled: 514 & 2 = 2 means disabled, while 512 & 2 = 0 means enabled.
     */
    private static final int USER_ENABLED_FLAG = 2;
    // LDAP OID for recursive membership matching: matches if object is a member of the given group or any nested subgroup.
    // Only valid in user/group filters against Microsoft Active Directory.
    private static final String LDAP_MATCHING_RULE_IN_CHAIN = "1.2.840.113556.1.4.1941";
    /**
     * Page size sent in every PagedResultsControl, and the multiplier in isOverMaximum.
     */
    private static final int MAX_RECORDS_PER_REQUEST = 1000;
    /**
     * Page cap that getUsers passes to collectUsersPaged; isOverMaximum multiplies it by the page
     * size.
     */
    private static final int MAX_REQUEST = 5;

    public static boolean isDomainAccount(String username) {
        String[] loginName = username.split("[\\\\@]");
        return loginName.length == 2;
    }

    public static Pair<String, String> extractUsernameAndDomain(String fullUsername) {
        String domain = null;
        String username = fullUsername;
        String[] usernameParts = fullUsername.split("[\\\\@]");
        if (usernameParts.length == 2) {
            // Only an '@' after the first character picks the user@domain order. "@corp" splits
            // into ["", "corp"] and falls through to the backslash branch, which gives domain ""
            // and username "corp".
            if (username.indexOf('@') > 0) {
                username = usernameParts[0];
                domain = usernameParts[1];
            } else {
                domain = usernameParts[0];
                username = usernameParts[1];
            }
        }
        return new ImmutablePair<>(username,domain);
    }

    /**
     * Lowercases, splits on commas, trims and drops blanks, so " Admins, ,Ops " gives ["admins",
     * "ops"]. Null input gives an immutable empty list; other input gives a new mutable list.
     */
    public static List<String> extractGroupsAsList(String groups) {
        if (groups == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>(1);
        String[] groupArr = groups.toLowerCase().split(",");
        for (String group : groupArr) {
            group = group.trim();
            if (!StringUtils.isEmpty(group)) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Maps the referral setting to an enum. A missing value, an empty value or a failed lookup all
     * give FOLLOW, and "ignore" in any case gives IGNORE. Any other text throws
     * FeatureNotSupportedException, so a bad setting surfaces instead of silently picking a mode.
     */
    public FOLLOW_REFERRALS_MODE getFollowReferralsModeOption() {
        String modeString = null;
        try {
            modeString = settingsService.getValue("system.auth.ad.integration.follow.referrals");
        } catch (Throwable ignored) {

        }
        final FOLLOW_REFERRALS_MODE mode;
        // modeString is null when the lookup threw, because the catch leaves the initial value in
        // place.
        if ("follow".equalsIgnoreCase(modeString) || modeString == null || modeString.isEmpty()) {
            mode = FOLLOW_REFERRALS_MODE.FOLLOW;
        } else if ("ignore".equalsIgnoreCase(modeString)) {
            mode = FOLLOW_REFERRALS_MODE.IGNORE;
        } else {
            throw new FeatureNotSupportedException("unsupported mode: " + modeString);
        }

        return mode;
    }

    /**
     * Boolean.parseBoolean returns false for null or any text other than "true" in any case, and a
     * failed lookup also gives false, so nested resolution is off unless it is set explicitly.
     */
    public boolean isResolveNestedGroupsEnabled() {
        try {
            return Boolean.parseBoolean(settingsService.getValue("system.auth.ad.integration.resolve.nested.groups"));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Both a non-positive value and an unreadable value give 100000, so getAllGroupsWithSid always
     * has a positive cap.
     */
    public int getMaxSupportedAdGroups() {
        final int configured = getIntSetting("system.auth.ad.integration.max.groups", 100_000);
        return configured > 0 ? configured : 100_000;
    }

    public int getTimeoutSetting(String key, int defaultValue) {
        return getIntSetting(key, defaultValue);
    }

    /**
     * Any Throwable, including NumberFormatException on a null or non-numeric value, gives the
     * default.
     */
    private int getIntSetting(String key, int defaultValue) {
        try {
            return Integer.parseInt(settingsService.getValue(key));
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public String getLdapServer(String ldapDomain, @N String preferredDc, boolean useLdaps) {
        try {
            // The preferred host is used exactly as given, so it may carry its own ":port".
            if (!StringUtils.isEmpty(preferredDc)) {
                String prefix = useLdaps ? LDAPS_PREFIX : LDAP_PREFIX;
                return prefix + preferredDc;
            }

            List<String> serverRecords = getSRVRecords(ldapDomain);
            if (serverRecords.isEmpty()) {
                return null;
            }

            String serverRecord = serverRecords.get(0);
            boolean useSsl = serverRecord.contains(LDAP_SSL_PORT);
            if (useLdaps && !useSsl) {
                //cannot use ldaps with this dc
                return null;
            }

            // SRV text has the form "priority weight port target." Taking what follows the last
            // space and dropping the last character removes the trailing dot: "0 100 389
            // dc1.corp.example." becomes "dc1.corp.example".
            String hostName = serverRecord.substring(serverRecord.lastIndexOf(' ') + 1, serverRecord.length() - 1);
            String prefix = useSsl ? LDAPS_PREFIX : LDAP_PREFIX;
            return prefix + hostName;
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Binds with the given credentials and wraps the live connection, or a categorized failure, in
     * LdapAuthenticateResponse. Failures are not thrown; they become one of three fail kinds with
     * a localized message, and the underlying exceptions are logged.
     */
    public LdapAuthenticateResponse authenticate(LdapConnectionInfo connectionInfo) {
        // An empty or null password is rejected before any network call.
        if (StringUtils.isEmpty(connectionInfo.getPassword())) {
            return LdapAuthenticateResponse.failInvalidUsernameOrPassword(Lang.get("services.auth.ad.login.domain.invalid.credentials"));
        }

        LdapConnection connection;
        try {
            // The inner try sends only AuthenticationNotSupportedException to the ldaps retry.
            // Exceptions thrown by that retry escape to the outer catches below, which sort them
            // by type.
            try {
                connection = createConnection(connectionInfo);
            } catch (AuthenticationNotSupportedException e) {
                connection = tryWithLdaps(connectionInfo, e);
            }
        } catch (CommunicationException e) {
            // When the URL is already ldaps, there is nothing to switch to, so the message says
            // the controller does not accept ldaps.
            if (connectionInfo.getLdapServerUrl().startsWith(LDAPS_PREFIX)) {
                alerter.error(e);
                return LdapAuthenticateResponse.failDcNotReachable(Lang.get("services.auth.ad.login.domain.controller.not.use.ldaps"));
            }

            try {
                connection = tryWithLdaps(connectionInfo, e);
            } catch (Throwable t) {
                alerter.error(e);
                // tryWithLdaps rethrows the original exception when it cannot switch, so this
                // comparison stops the same exception from being logged twice.
                if (!e.equals(t)) {
                    alerter.error(t);
                }
                return LdapAuthenticateResponse.failDcNotReachable(Lang.get("services.auth.ad.login.domain.controller.not.reachable"));
            }
        } catch (AuthenticationException e) {
            // A rejected plain bind is retried over ldaps, which also switches from GSS-SPNEGO
            // with the bare username to a simple bind as user@domain (see getEnvironment). Only
            // when that retry also fails is the result reported as invalid credentials.
            try {
                connection = tryWithLdaps(connectionInfo, e);
            } catch (Throwable t) {
                alerter.error(e);
                if (!e.equals(t)) {
                    alerter.error(t);
                }
                return LdapAuthenticateResponse.failInvalidUsernameOrPassword(Lang.get("services.auth.ad.login.domain.invalid.credentials"));
            }
        } catch (Throwable e) {
            alerter.error(e);
            return LdapAuthenticateResponse.failOther(Utils.getDescription(e));
        }

        return LdapAuthenticateResponse.success(connection);
    }

    protected LdapConnection tryWithLdaps(LdapConnectionInfo connectionInfo, Throwable original) throws Throwable {
        String ldapServerUrl = connectionInfo.getLdapServerUrl();
        if (connectionInfo.getLdapServerUrl().startsWith(LDAP_PREFIX)) {
            alerter.l7info("services.ad.switching.to.ldaps", ldapServerUrl, Utils.getDescription(original));
            ldapServerUrl = ldapServerUrl.replace(LDAP_PREFIX, LDAPS_PREFIX);
            LdapConnectionInfo newConnectionInfo = new LdapConnectionInfo(ldapServerUrl, connectionInfo.getDomainName(),
                    connectionInfo.getUsername(), connectionInfo.getPassword(), connectionInfo.getFollowReferralsMode());
            return createConnection(newConnectionInfo);
        }
        // An ldaps or other non-ldap URL cannot be upgraded, so the triggering exception is
        // rethrown unchanged.
        throw original;
    }

    /**
     * Runs one unpaged subtree search for groups, optionally limited to the given cn values. It
     * returns their lower-cased cn names, because collectItemNames uses extractCn.
     */
    public Set<String> getAllGroups(LdapConnection connection, List<String> filterGroups) {
        try {
            String[] attrIDs = {"distinguishedName"};
            SearchControls controls = new SearchControls();
            controls.setReturningAttributes(attrIDs);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            String filter = "(&(objectClass=group)" + buildGroupsFilter(filterGroups) + ")";
            Set<String> groups = new HashSet<>();
            collectItemNames(groups, connection.getDomainName(), connection.getContext(), controls, filter);

            return groups;
        } catch (NamingException e) {
            alerter.error(e);
            // Null, unlike an empty set, tells getNonExistingGroups that the groups could not be
            // read.
            return null;
        }
    }

    /**
     * Pages through groups on the connection's context, collecting cn, decoded SID and first
     * parent cn for each group. It stops when the server sends no cookie or the configured cap is
     * reached. hasMoreItems is true when the cap stopped the loop while the server still had
     * pages. The finally block clears the request controls so the paging state does not leak into
     * later searches on the same context.
     */
    public GetAllGroupsWithSidResponse getAllGroupsWithSid(final LdapConnection connection, List<String> filterGroups) throws Exception {
        final LdapContext ctx = connection.getContext();
        try {
            List<LdapGroup> groups = new ArrayList<>();
            String[] attrIDs = {"distinguishedName", "objectSid", "memberOf"};
            String filter = "(&(objectClass=group)" + buildGroupsFilter(filterGroups) + ")";

            // The first page request is sent with criticality true, so a server that does not
            // support paging fails the search instead of ignoring the control.
            ctx.setRequestControls(new Control[]{new PagedResultsControl(MAX_RECORDS_PER_REQUEST, true)});

            int maxGroups = getMaxSupportedAdGroups();
            int numberRequest = 0;
            byte[] cookie = null;
            do {
                SearchControls ctls = new SearchControls();
                ctls.setReturningAttributes(attrIDs);
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                NamingEnumeration<SearchResult> answer = ctx.search(toPath(connection.getDomainName()), filter, ctls);
                numberRequest++;

                while (answer.hasMoreElements()) {
                    SearchResult sr = answer.next();

                    Attributes attributes = sr.getAttributes();
                    String groupCN = null;
                    String strSid = null;
                    if (attributes != null) {
                        // Each group entry is assumed to carry distinguishedName and objectSid.
                        // objectSid arrives as byte[] because createConnection registers it as a
                        // binary attribute.
                        String name = (String) attributes.get("distinguishedName").get();
                        groupCN = extractCnWithoutLowerCase(name);
                        byte[] sid = (byte[]) attributes.get("objectSid").get();
                        strSid = decodeSid(sid);

                        String parentGroup = null;
                        //groups has no member of when there are no parents
                        if (attributes.get("memberOf") != null) {
                            // Attribute.get() returns a single value, so only one parent is kept
                            // even when the group has several memberOf values.
                            parentGroup = extractCnWithoutLowerCase((String) attributes.get("memberOf").get());
                        }

                        if (groupCN == null && strSid == null) {
                            continue;
                        }
                        LdapGroup groupAD = new LdapGroup(groupCN, strSid, parentGroup);
                        groups.add(groupAD);
                    }
                }

                // The response controls belong to the search just completed; the cookie is reset
                // first so that a response without a paging control ends the loop.
                Control[] controls = ctx.getResponseControls();
                cookie = null;
                if (controls != null) {
                    for (Control control : controls) {
                        if (control instanceof PagedResultsResponseControl) {
                            PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                            cookie = prrc.getCookie();
                        }
                    }
                } else {
                    alerter.l7info("services.ad.fetch.all.groups.no.control.were.sent");
                }

                // Prepares the next page with the returned cookie. After the last page this is set
                // with a null cookie, and the finally block removes it.
                ctx.setRequestControls(new Control[]{new PagedResultsControl(MAX_RECORDS_PER_REQUEST, cookie, true)});
            } while (cookie != null && groups.size() < maxGroups);

            // For example, with a cap of 100000 and a page size of 1000, the loop stops once 100
            // full pages are collected; if the server still returned a cookie, this is true.
            final boolean hasMoreItems = (cookie != null);
            alerter.l7info("services.ad.fetch.all.groups.number.request", numberRequest, MAX_RECORDS_PER_REQUEST, hasMoreItems);
            return new GetAllGroupsWithSidResponse(groups, hasMoreItems);
        } finally {
            // Unlike resetRequestControls, a NamingException from this reset propagates and can
            // replace an exception already thrown in the try block.
            ctx.setRequestControls(null);
        }
    }

    /**
     * A username takes precedence over filterUsers and matches exactly one sAMAccountName. A null
     * username with no filter users matches every user object.
     */
    public String buildStringUserFilter(String username, List<String> filterUsers) {
        if (username != null) {
            return "(&(objectClass=user)(sAMAccountName=" + escapeLdapFilterValue(username) + "))";
        } else if (CollectionUtils.isNotEmpty(filterUsers)) {
            return "(&(objectClass=user)" + buildUsersFilter(filterUsers) + ")";
        } else {
            return "(&(objectClass=user))";
        }
    }

    /**
     * Same shape as buildStringUserFilter, but the single-user case matches userPrincipalName. The
     * list case still matches sAMAccountName through buildUsersFilter.
     */
    public String buildStringUserPrincipalNameFilter(String loginName, List<String> filterUsers) {
        if (loginName != null) {
            return "(&(objectClass=user)(userPrincipalName=" + escapeLdapFilterValue(loginName) + "))";
        } else if (CollectionUtils.isNotEmpty(filterUsers)) {
            return "(&(objectClass=user)" + buildUsersFilter(filterUsers) + ")";
        } else {
            return "(&(objectClass=user))";
        }
    }

    /**
     * Attributes read by getFullUserData. A new array is returned each call, so callers may modify
     * it.
     */
    public String[] buildFullAttributesForUser() {
        return new String[]{
                "displayName",
                "userPrincipalName",
                "sAMAccountName",
                "memberOf",
                "mail",
                "distinguishedName",
                "userAccountControl",
                "objectSid",
                "primaryGroupID"
        };
    }

    /**
     * Attributes needed by getShortUserData: login-name resolution and SID only.
     */
    public String[] buildShortAttributesForUser() {
        return new String[]{
                "userPrincipalName",
                "sAMAccountName",
                "objectSid"
        };
    }

    /**
     * Collects users matching searchFilter, converting each result with the given function. The
     * mapper is expected to match attrIDs, for example getFullUserDataFunction with
     * buildFullAttributesForUser. Paging is capped by MAX_REQUEST.
     */
    public List<LdapUserAccount> getUsers(LdapConnection connection,
                                          Function<CompositeLdapUserDataDomain, LdapUserAccount> function,
                                          String searchFilter,
                                          String[] attrIDs) {
        List<LdapUserAccount> usersList = new ArrayList<>();
        try {
            // On a NamingException or IOException, users gathered from earlier pages stay in
            // usersList, so the caller receives a partial list and the error is only logged.
            int numberRequest = collectUsersPaged(connection, searchFilter, attrIDs, function, MAX_REQUEST, usersList);
            alerter.l7info("services.ad.fetch.all.users.number.request", numberRequest, MAX_RECORDS_PER_REQUEST);
        } catch (NamingException | IOException e) {
            alerter.error(e);
        }

        return usersList;
    }

    /**
     * Shared paging loop for user searches. It appends each non-null mapped user to result and
     * returns the number of search requests made. A maxRequests of zero or less removes the page
     * cap. The finally block clears the context's request controls even when the search throws.
     */
    private int collectUsersPaged(LdapConnection connection, String searchFilter, String[] attrIDs,
                                  Function<CompositeLdapUserDataDomain, LdapUserAccount> function,
                                  int maxRequests, List<LdapUserAccount> result) throws NamingException, IOException {
        final String domainName = connection.getDomainName();
        // Passed to the mapper as the fallback "@domain" suffix when a user has no
        // userPrincipalName domain.
        final String defaultDomainName = "@" + domainName;
        final LdapContext ctx = connection.getContext();
        int numberRequest = 0;
        try {
            // The first page control is non-critical, so a server without paging returns a single
            // unpaged result set. Follow-up pages are marked critical.
            ctx.setRequestControls(new Control[]{new PagedResultsControl(MAX_RECORDS_PER_REQUEST, false)});

            byte[] cookie;
            do {
                SearchControls ctls = new SearchControls();
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                ctls.setReturningAttributes(attrIDs);

                NamingEnumeration<SearchResult> fetchData = ctx.search(toPath(domainName), searchFilter, ctls);
                numberRequest++;

                while (fetchData.hasMoreElements()) {
                    SearchResult sr = fetchData.next();

                    // Entries the mapper rejects by returning null are skipped silently here; the
                    // mappers log the reason themselves.
                    LdapUserAccount user = function.apply(new CompositeLdapUserDataDomain(sr, defaultDomainName));
                    if (user != null) {
                        result.add(user);
                    }
                }

                cookie = null;
                Control[] controls = ctx.getResponseControls();
                if (controls != null) {
                    for (Control control : controls) {
                        if (control instanceof PagedResultsResponseControl) {
                            PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                            cookie = prrc.getCookie();
                        }
                    }
                } else {
                    alerter.l7info("services.ad.fetch.all.users.no.control.were.sent");
                }

                // Carries the server's cookie into the next request. A null cookie ends the loop
                // on the following condition check.
                ctx.setRequestControls(new Control[]{new PagedResultsControl(MAX_RECORDS_PER_REQUEST, cookie, true)});
            } while (cookie != null && (maxRequests <= 0 || numberRequest <= maxRequests));

            // This count is reported in the getUsers log line together with the page size.
            return numberRequest;
        } finally {
            resetRequestControls(ctx);
        }
    }

    /**
     * Swallows and logs a failure to clear the controls, so it cannot mask an exception already
     * thrown from the paging loop in collectUsersPaged.
     */
    private void resetRequestControls(LdapContext ctx) {
        try {
            ctx.setRequestControls(null);
        } catch (NamingException e) {
            alerter.error(e);
        }
    }

    /**
     * Builds the login user's lower-cased group names. It adds the primary group first, then the
     * cn of each memberOf value, then, when the setting is on, every group reached through
     * nesting. On a NamingException it returns what was gathered so far.
     */
    public Set<String> getUserGroups(LdapConnection connection) {
        Set<String> groups = new HashSet<>();
        // getUserPrimaryGroup returns null when the group cannot be resolved, and HashSet accepts
        // null, so the set can contain a null entry.
        String userPrimaryGroups = getUserPrimaryGroup(connection);
        groups.add(userPrimaryGroups);

        try {
            String[] attrIDs = {"memberOf"};
            SearchControls controls = new SearchControls();
            controls.setReturningAttributes(attrIDs);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // String.valueOf turns a null username into the text "null", which
            // escapeLdapFilterValue accepts, instead of throwing.
            String filter = "(&(objectClass=user)(sAMAccountName=" + escapeLdapFilterValue(String.valueOf(connection.getUsername())) + "))";
            collectItemNames(groups, connection.getDomainName(), connection.getContext(), controls, filter);

            // Nested lookup first needs the user's DN. A missing DN gives an empty set from the
            // strict method rather than an error.
            if (isResolveNestedGroupsEnabled()) {
                String userDn = getUserDistinguishedName(connection);
                groups.addAll(getUserNestedGroupNames(connection, userDn));
            }

            return groups;
        } catch (NamingException e) {
            alerter.error(e);
            // Groups added before the failure, such as the primary group, are kept.
            return groups;
        }
    }

    /**
     * Logs a warning and returns an empty set on failure. Use the strict variant when a partial or
     * empty answer must not be mistaken for "no groups".
     */
    public Set<String> getUserNestedGroupNames(LdapConnection connection, String userDn) {
        try {
            return getUserNestedGroupNamesStrict(connection, userDn);
        } catch (NamingException e) {
            alerter.l7warn("services.ad.resolve.nested.groups.failed", userDn, Utils.getDescription(e));
            return new HashSet<>();
        }
    }

    /**
     * Returns the nested-group name set of the given user or throws, instead of returning a
     * partial set. {@link #getUserGroups} uses the swallowing variant {@link #getUserNestedGroupNames}.
     */
    public Set<String> getUserNestedGroupNamesStrict(LdapConnection connection, String userDn) throws NamingException {
        Set<String> groups = new HashSet<>();
        if (StringUtils.isBlank(userDn)) {
            return groups;
        }

        String[] attrIDs = {"distinguishedName"};
        SearchControls controls = new SearchControls();
        controls.setReturningAttributes(attrIDs);
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // The in-chain rule makes the server walk nested membership, so one search returns groups
        // the user belongs to directly or through any number of intermediate groups. The returned
        // DNs become lower-cased cn names via collectItemNames.
        String filter = "(&(objectClass=group)(member:" + LDAP_MATCHING_RULE_IN_CHAIN + ":=" + escapeLdapFilterValue(userDn) + "))";
        collectItemNames(groups, connection.getDomainName(), connection.getContext(), controls, filter);
        return groups;
    }

    /** Resolves group common names (cn) to their distinguished names. */
    public Map<String, List<String>> getGroupDistinguishedNames(LdapConnection connection, Collection<String> groupNames) throws NamingException {
        // Keys are lower-cased cn values; each maps to a list because the same cn can exist in
        // several OUs, as in "cn=ops,ou=a" and "cn=ops,ou=b".
        Map<String, List<String>> result = new HashMap<>();
        if (CollectionUtils.isEmpty(groupNames)) {
            return result;
        }

        // Builds an OR over the escaped names, so ["Ops", "Dev"] gives "(|(cn=Ops)(cn=Dev))".
        // Blank names are skipped.
        StringBuilder names = new StringBuilder("(|");
        for (String groupName : groupNames) {
            if (StringUtils.isNotBlank(groupName)) {
                names.append("(cn=").append(escapeLdapFilterValue(groupName)).append(")");
            }
        }
        names.append(")");

        String[] attrIDs = {"distinguishedName", "cn"};
        SearchControls controls = new SearchControls();
        controls.setReturningAttributes(attrIDs);
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        String filter = "(&(objectClass=group)" + names + ")";
        NamingEnumeration<SearchResult> answer = connection.getContext().search(toPath(connection.getDomainName()), filter, controls);
        while (answer.hasMoreElements()) {
            Attributes attrs = answer.next().getAttributes();
            if (attrs == null || attrs.get("distinguishedName") == null) {
                continue;
            }
            String dn = (String) attrs.get("distinguishedName").get();
            // When the cn attribute is absent, the cn is taken from the DN, for example
            // "CN=Ops,OU=Groups,DC=corp" gives "Ops".
            String cn = attrs.get("cn") != null ? (String) attrs.get("cn").get() : extractCnWithoutLowerCase(dn);
            if (cn != null) {
                result.computeIfAbsent(cn.toLowerCase(), key -> new ArrayList<>()).add(dn);
            }
        }
        return result;
    }

    /** Users that belong to the given group directly or through a nested group. */
    public List<LdapUserAccount> getNestedGroupMembers(LdapConnection connection, String groupDn) throws NamingException {
        List<LdapUserAccount> members = new ArrayList<>();
        if (StringUtils.isBlank(groupDn)) {
            return members;
        }

        // Same in-chain rule as the nested group search, applied to the user's memberOf, so direct
        // and indirect members come back in one paged search. Paging is uncapped because 0 is
        // passed as maxRequests.
        String filter = "(&(objectClass=user)(memberOf:" + LDAP_MATCHING_RULE_IN_CHAIN + ":=" + escapeLdapFilterValue(groupDn) + "))";
        try {
            collectUsersPaged(connection, filter, buildFullAttributesForUser(), getFullUserDataFunction(), 0, members);
        } catch (IOException e) {
            throw toNamingException(e);
        }
        return members;
    }

    /**
     * Users whose primary group is the given group. In Active Directory a primary-group membership
     * is stored only in the user's primaryGroupID attribute, not as a "member" entry of the group,
     * so {@link #getNestedGroupMembers} cannot resolve it.
     */
    public List<LdapUserAccount> getPrimaryGroupMembers(LdapConnection connection, String groupSid) throws NamingException {
        List<LdapUserAccount> members = new ArrayList<>();
        // The SID must contain a '-' so that a relative id can be cut from its tail; otherwise the
        // result is empty with no search.
        if (StringUtils.isBlank(groupSid) || groupSid.lastIndexOf('-') < 0) {
            return members;
        }

        // The relative id is the text after the last '-': "S-1-5-21-1-2-3-513" gives "513".
        String rid = groupSid.substring(groupSid.lastIndexOf('-') + 1);
        if (!StringUtils.isNumeric(rid)) {
            return members;
        }

        // The rid is placed into the filter without escaping; the isNumeric check above means it
        // holds only digits.
        String filter = "(&(objectClass=user)(primaryGroupID=" + rid + "))";
        try {
            collectUsersPaged(connection, filter, buildFullAttributesForUser(), getFullUserDataFunction(), 0, members);
        } catch (IOException e) {
            throw toNamingException(e);
        }
        return members;
    }

    // Wraps the IO error (PagedResults decode) so callers only have to handle NamingException.
    private static NamingException toNamingException(IOException e) {
        // The IOException's message is copied and the exception is kept as the root cause, so
        // NamingException.getRootCause returns it.
        NamingException wrapped = new NamingException(e.getMessage());
        wrapped.setRootCause(e);
        return wrapped;
    }

    /**
     * Looks up the login user's DN by sAMAccountName and takes the first match. It returns null
     * when no entry or no distinguishedName attribute is found.
     */
    private String getUserDistinguishedName(LdapConnection connection) throws NamingException {
        String[] attrIDs = {"distinguishedName"};
        SearchControls controls = new SearchControls();
        controls.setReturningAttributes(attrIDs);
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        String filter = "(&(objectClass=user)(sAMAccountName=" + escapeLdapFilterValue(connection.getUsername()) + "))";
        NamingEnumeration<SearchResult> answer = connection.getContext().search(toPath(connection.getDomainName()), filter, controls);
        // No uniqueness check is made here, unlike getUserPrimaryGroup, which gives up when
        // several entries match.
        if (answer.hasMoreElements()) {
            Attributes attrs = answer.next().getAttributes();
            if (attrs != null && attrs.get("distinguishedName") != null) {
                return (String) attrs.get("distinguishedName").get();
            }
        }
        return null;
    }

    /**
     * Escapes the five characters that RFC 4515 reserves in filter values as backslash plus two
     * hex digits, so "a*(b)" becomes "a\2a\28b\29". It must be applied to values only, not to
     * whole filters. A null value throws NullPointerException at value.length().
     */
    private static String escapeLdapFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the same shared mapper instance on every call. Like the short variant, it reports
     * errors through this bean's alerter.
     */
    public Function<CompositeLdapUserDataDomain, LdapUserAccount> getFullUserDataFunction() {
        return getFullUserData;
    }

    public Function<CompositeLdapUserDataDomain, LdapUserAccount> getShortUserDataFunction() {
        return getShortUserData;
    }

    /**
     * Runs one unpaged search and, for every value of every returned attribute, adds the
     * lower-cased first cn found by extractCn. Values without a cn are skipped. The String cast
     * means callers must request only text DN attributes; the callers here ask for
     * distinguishedName or memberOf.
     */
    private void collectItemNames(Collection<String> result, String domainName, DirContext ctx, SearchControls searchControls, String filter) throws NamingException {
        NamingEnumeration<SearchResult> answer = ctx.search(toPath(domainName), filter, searchControls);
        while (answer.hasMoreElements()) {
            SearchResult sr = answer.next();
            Attributes attrs = sr.getAttributes();
            if (attrs != null) {
                NamingEnumeration ae = attrs.getAll();
                while (ae.hasMoreElements()) {
                    Attribute attr = (Attribute) ae.next();
                    Enumeration values = attr.getAll();
                    while (values.hasMoreElements()) {
                        // A memberOf attribute with several values yields several names from one
                        // entry.
                        String item = (String) values.nextElement();

                        String itemName = extractCn(item);
                        if (itemName != null) {
                            result.add(itemName);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or empty list returns "", so the caller's "(&(objectClass=group))" matches every
     * group. ["a", "b"] gives "(|(cn=a)(cn=b))".
     */
    private String buildGroupsFilter(List<String> filterGroups) {
        if (filterGroups != null && !filterGroups.isEmpty()) {
            StringBuilder builder = new StringBuilder("(|");

            for (String filterGroup : filterGroups) {
                builder.append("(cn=").append(escapeLdapFilterValue(filterGroup)).append(")");
            }

            builder.append(")");
            return builder.toString();
        } else {
            return "";
        }
    }

    /**
     * Same shape as buildGroupsFilter, using sAMAccountName: ["u1", "u2"] gives
     * "(|(sAMAccountName=u1)(sAMAccountName=u2))".
     */
    private String buildUsersFilter(List<String> filterUsers) {
        if (filterUsers != null && !filterUsers.isEmpty()) {
            StringBuilder builder = new StringBuilder("(|");

            for (String filterUser : filterUsers) {
                builder.append("(sAMAccountName=").append(escapeLdapFilterValue(filterUser)).append(")");
            }

            builder.append(")");
            return builder.toString();
        } else {
            return "";
        }
    }

    /**
     * Resolves the login user's primary group in two searches. The first reads the user's
     * objectSid and primaryGroupID and builds the group SID. The second finds the group with that
     * objectSid and returns its lower-cased sAMAccountName. The result is null when the user or
     * group is missing, when either search matches more than one entry, or when a NamingException
     * is logged.
     */
    public String getUserPrimaryGroup(LdapConnection connection) {
        String primaryGroupSID = null;
        String primaryGroupName = null;
        try {
            LdapContext ctx = connection.getContext();
            String[] attrIDs = {"objectSid", "primaryGroupID"};
            SearchControls controls = new SearchControls();
            controls.setReturningAttributes(attrIDs);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            String domainName = connection.getDomainName();
            String filter = "(&(objectClass=user)(sAMAccountName=" + escapeLdapFilterValue(String.valueOf(connection.getUsername())) + "))";
            NamingEnumeration<SearchResult> answer = ctx.search(toPath(domainName), filter, controls);
            SearchResult searchResult = null;

            if (answer.hasMoreElements()) {
                searchResult = answer.nextElement();
                // A second matching user makes the answer ambiguous, so null is returned instead
                // of picking one.
                if (answer.hasMoreElements()) {
                    return primaryGroupName;
                }

                String strPrimaryGroupID = (String) searchResult.getAttributes().get("primaryGroupID").get();
                byte[] objectSID = (byte[]) searchResult.getAttributes().get("objectSid").get();
                String strObjectSid = decodeSid(objectSID);

                // The user SID keeps its domain part and the relative id is replaced:
                // "S-1-5-21-1-2-3-1105" with primaryGroupID "513" gives "S-1-5-21-1-2-3-513".
                primaryGroupSID = strObjectSid.substring(0, strObjectSid.lastIndexOf('-') + 1) + strPrimaryGroupID;
            }
            if (primaryGroupSID == null) return primaryGroupName;

            // The group is looked up by the string form of that SID.
            String searchFilter = "(&(objectClass=group)(objectSid=" + primaryGroupSID + "))";
            SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(new String[]{"sAMAccountName"});
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            NamingEnumeration<SearchResult> results = ctx.search(toPath(domainName), searchFilter, searchControls);

            if (results.hasMoreElements()) {
                searchResult = results.nextElement();
                if (results.hasMoreElements()) {
                    return primaryGroupName;
                }
                primaryGroupName = (String)searchResult.getAttributes().get("sAMAccountName").get();
            }

            // Lower-casing keeps the primary group name comparable with the lower-cased names from
            // collectItemNames in getUserGroups.
            return primaryGroupName == null ? null : primaryGroupName.toLowerCase();
        } catch (NamingException e) {
            alerter.error(e);
        }
        // primaryGroupName is assigned only just before the successful return, so this path
        // returns null.
        return primaryGroupName;
    }

    //Sid Converter Method
    private static String decodeSid(byte[] sid) {
        // Converts a binary SID to the "S-revision-authority-subauth..." text form. Byte 0 is the
        // revision, byte 1 the sub-authority count, bytes 2 to 7 a big-endian authority, then
        // 4-byte little-endian sub-authorities. For example, bytes 01 01 00 00 00 00 00 05 15 00
        // 00 00 give "S-1-5-21". The authority is written in hex, which matches decimal for values
        // below 10.
        final StringBuilder strSid = new StringBuilder("S-");
        // get version
        final int revision = sid[0];
        strSid.append(revision);
        // next byte is the count of sub-authorities
        final int countSubAuths = sid[1] & 0xFF;
        // get the authority
        long authority = 0;
        // Shifts of 40, 32, ..., 0 bits place byte 2 highest and byte 7 lowest.
        for (int i = 2; i <= 7; i++) {
            authority |= ((long) sid[i]) << (8 * (5 - (i - 2)));
        }
        strSid.append("-");
        strSid.append(Long.toHexString(authority));
        // iterate all the sub-auths
        int offset = 8;
        int size = 4; // 4 bytes each
        // Each sub-authority is masked to unsigned bytes and assembled low byte first: 15 00 00 00
        // gives 21. The byte array must hold 8 + 4 * count bytes.
        for (int j = 0; j < countSubAuths; j++) {
            long subAuthority = 0;
            for (int k = 0; k < size; k++) {
                subAuthority |= (long) (sid[offset + k] & 0xFF) << (8 * k);
            }
            strSid.append("-");
            strSid.append(subAuthority);
            offset += size;
        }
        return strSid.toString();
    }

    @Deprecated
    //Returns the cn lower-cased; new implementations should use extractCnWithoutLowerCase
    private String extractCn(String path) {
        // Returns the text after the first '=' of the first component starting with "cn":
        // "CN=Domain Admins,CN=Users,DC=corp" gives "domain admins". It returns null when there is
        // no such component.
        path = path.toLowerCase();
        String[] parts = path.split(",");
        for (String part : parts) {
            if (part.startsWith("cn")) {
                return part.split("=")[1];
            }
        }
        return null;
    }

    /**
     * Queries DNS through the JNDI "dns" URL context for "_ldap._tcp.<domain>" SRV records. It
     * returns each record's raw text in server order and closes the context even when the lookup
     * fails.
     */
    protected List<String> getSRVRecords(String ldapDomain) throws NamingException {
        DirContext context = (DirContext) NamingManager.getURLContext("dns", new Hashtable<>());
        try {
            String ldapDNSUrl = "dns:///_ldap._tcp." + ldapDomain;

            String[] attrIds = {"SRV"};
            Attributes attributes = context.getAttributes(ldapDNSUrl, attrIds);
            Attribute servers = attributes.get("SRV");

            List<String> serverRecords = new LinkedList<>();
            for (int i = 0; i < servers.size(); i++) {
                String s = (String) servers.get(i);
                serverRecords.add(s);
            }

            return serverRecords;
        } finally {
            context.close();
        }
    }

    /**
     * Builds the JNDI environment and opens an InitialLdapContext, which binds at once, so bad
     * credentials or unreachable hosts throw here. authenticate sorts those exceptions by type.
     */
    public LdapConnection createConnection(LdapConnectionInfo connectionInfo) throws NamingException {
        Hashtable<String, Object> env = getEnvironment(connectionInfo);
        // Registers objectSID as a binary attribute so searches return its value as byte[]; the
        // casts before decodeSid depend on this.
        env.put("java.naming.ldap.attributes.binary", "objectSID");

        return new LdapConnection(connectionInfo.getDomainName(), connectionInfo.getUsername(), connectionInfo.getLdapServerUrl(), new InitialLdapContext(env, null));
  }

    /**
     * Every bind gets the LDAP factory, a read timeout (default 10000 ms), the referral mode, the
     * URL and the password. An "ldaps" URL adds the custom SSL socket factory and a simple bind as
     * user@domain. Any other URL binds with GSS-SPNEGO as the bare username and adds a connect
     * timeout (default 2000 ms).
     */
    private Hashtable<String, Object> getEnvironment(LdapConnectionInfo connectionInfo) {
        String ldapServerUrl = connectionInfo.getLdapServerUrl();
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(getTimeoutSetting("system.auth.ad.integration.read.timeout", 10_000)));
        env.put(Context.REFERRAL, resolveFollowReferralModeString(connectionInfo.getFollowReferralsMode()));
        env.put(Context.PROVIDER_URL, ldapServerUrl);
        env.put(Context.SECURITY_CREDENTIALS, connectionInfo.getPassword());

        if(ldapServerUrl.startsWith("ldaps")) {
            env.put("java.naming.ldap.factory.socket", LdapSSLSocketFactory.class.getName());
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            String principal = getPrincipal(connectionInfo.getDomainName(), connectionInfo.getUsername());
            env.put(Context.SECURITY_PRINCIPAL, principal);
        } else {
            // The connect timeout is set only in this branch, so ldaps connections use the
            // provider's default connect timeout.
            env.put(Context.SECURITY_AUTHENTICATION, GSS_SPNEGO);
            env.put(Context.SECURITY_PRINCIPAL, connectionInfo.getUsername());
            env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(getTimeoutSetting("system.auth.ad.integration.connect.timeout", 2_000)));
        }

        return env;
    }

    /**
     * Translates the enum into the "follow" or "ignore" text that Context.REFERRAL expects. Any
     * other constant throws FeatureNotSupportedException.
     */
    private String resolveFollowReferralModeString(FOLLOW_REFERRALS_MODE followReferralsMode) {
        final String mode;
      switch (followReferralsMode) {
          case FOLLOW:
              mode = "follow";
              break;
          case IGNORE:
              mode = "ignore";
              break;
          default:
              throw new FeatureNotSupportedException("unsupported mode: " + followReferralsMode);
      }

      return mode;
    }

    /**
     * Joins the values as given, with no check for a domain already present in the username.
     */
    private String getPrincipal(String domainName, String username) {
        return username + "@" + domainName;
    }

    /**
     * Turns a DNS domain into a search base: "corp.example.com" gives "dc=corp,dc=example,dc=com".
     * Empty labels are skipped, so "corp..com" gives "dc=corp,dc=com".
     */
    private String toPath(String domainName) {
        StringBuilder buf = new StringBuilder();
        String[] tokens = domainName.split("\\.");

        for (String token : tokens) {
            if (token.length() != 0) {
                if (buf.length() > 0) {
                    buf.append(",");
                }
                buf.append("dc=").append(token);
            }
        }
        return buf.toString();
    }

    /**
     * Returns the cn of every memberOf value with its original case kept. A DN without a cn
     * component adds a null entry.
     */
    private List<String> getMemberOfForUser(SearchResult sr) throws NamingException {
        List<String> result = new ArrayList<>();
        //user has no member of when there are no parents
        if (sr.getAttributes().get("memberOf") != null) {
            Attribute memberOf = sr.getAttributes().get("memberOf");

            int size = memberOf.size();
            for (int i = 0; i < size; i++) {
                result.add(extractCnWithoutLowerCase((String) memberOf.get(i)));
            }
        }
        return result;
    }

    /**
     * Case-preserving counterpart of extractCn: "CN=Sales Team,OU=Groups,DC=corp" gives "Sales
     * Team". It returns null when no component qualifies.
     */
    private String extractCnWithoutLowerCase(String path) {
        String[] parts = path.split(",");
        for (String part : parts) {
            // A length above 3 ensures at least "cn=" plus one character before the split reads
            // index 1.
            if (part.length() > 3 && part.substring(0, 2).equalsIgnoreCase("cn")) {
                //cn=aa bb cc data => part.split should work on such example
                return part.split("=")[1];
            }
        }
        return null;
    }

    /**
     * @return null if there are no groups to check for or they cannot be read
     */
    public List<String> getNonExistingGroups(LdapConnection connection, String preferredGroups) {
        // The configured names are lower-cased here, which matches the lower-cased names
        // getAllGroups returns through extractCn, so the contains check below compares like with
        // like.
        List<String> tempGroups = extractGroupsAsList(preferredGroups);
        if (CollectionUtils.isEmpty(tempGroups)) {
            return null;
        }

        // Only the named groups are searched. For preferred groups "Admins,Ops" where only Admins
        // exists, the result is ["ops"].
        Set<String> allAdGroups = getAllGroups(connection, tempGroups);
        if (allAdGroups == null) {
            return null;
        }
        List<String> notExistingGroups = new ArrayList<>(tempGroups.size());
        for (String tempGroup : tempGroups) {
            if (!allAdGroups.contains(tempGroup)) {
                notExistingGroups.add(tempGroup);
            }
        }

        return notExistingGroups;
    }

    /**
     * The limit is 5 * 1000 = 5000, so 5000 returns false and 5001 returns true.
     */
    public boolean isOverMaximum(int number) {
        return number > MAX_REQUEST * MAX_RECORDS_PER_REQUEST;
    }


    /**
     * A missing userAccountControl counts as enabled. Otherwise its decimal text is parsed as a
     * long and the account counts as disabled when bit 2 is set.
     */
    private boolean isEnabled(SearchResult sr) throws NamingException {
        boolean enabled = true;

        //if the user has the specified field in the account's userAccountControl
        if (sr.getAttributes().get("userAccountControl") != null) {
            String userAccountControl = (String) sr.getAttributes().get("userAccountControl").get();
            if((Long.parseLong(userAccountControl) & USER_ENABLED_FLAG) != 0) {
                enabled = false;
            }
        }
        return enabled;
    }

    private String getDisplayName(SearchResult sr, String loginName) throws NamingException {
        String displayName = getPropertyString(sr, "displayName");
        return displayName != null ? displayName : loginName.split("@")[0];
    }

    /**
     * Returns the first value only, or null when the attribute is absent.
     */
    private String getPropertyString(SearchResult sr, String propertyName) throws NamingException {
        return sr.getAttributes().get(propertyName) != null ? (String) sr.getAttributes().get(propertyName).get() : null;
    }

    /**
     * Returns null instead of throwing when objectSid was not returned, for example when it was
     * not requested.
     */
    private String getSid(SearchResult sr) throws NamingException {
        if (sr.getAttributes().get("objectSid") != null) {
            byte[] byteSid = (byte[]) sr.getAttributes().get("objectSid").get();
            return decodeSid(byteSid);
        }
        return null;
    }

    /**
     * Builds "name@domain". A sAMAccountName that already contains '@' is replaced by
     * userPrincipalName, with a warning; if the UPN is absent, null is returned and the mappers
     * drop the user. Otherwise the domain suffix comes from the UPN's last '@' or from the
     * configured default.
     */
    private String getLoginName(SearchResult sr, String defaultDomainName) throws NamingException {
        String sAMAccountName = (String) sr.getAttributes().get("sAMAccountName").get();
        String loginName;
        // sAMAccountName is read without a null check, so the search must request it; both
        // attribute lists do.
        if (sAMAccountName.contains("@")) {
            if (sr.getAttributes().get("userPrincipalName") == null) {
                alerter.l7warn("services.ad.ldap.not.valid", sAMAccountName);
                return null;
            }
            loginName = (String) sr.getAttributes().get("userPrincipalName").get();
            alerter.l7warn("services.ad.ldap.containing.special.character.in.sAMAccountName", loginName, sAMAccountName);
        } else {
            String userPrincipalName = sr.getAttributes().get("userPrincipalName") != null ? (String) sr.getAttributes().get("userPrincipalName").get() : null;
            String domain = (userPrincipalName != null && userPrincipalName.contains("@"))
                    ? userPrincipalName.substring(userPrincipalName.lastIndexOf('@'))
                    : defaultDomainName;
            // A UPN domain that differs from the configured one only triggers a warning; the UPN's
            // domain is still used.
            if (!domain.equalsIgnoreCase(defaultDomainName)) {
                alerter.l7warn("services.ad.ldap.upn.not.have.domain.name.like.configuration", sAMAccountName, userPrincipalName);
            }
            loginName = sAMAccountName + domain;
        }
        return loginName;
    }

    /**
     * Mapper for buildShortAttributesForUser results: login name plus SID. It returns null, which
     * callers skip, when no login name can be derived or a NamingException is logged.
     */
    private final Function<CompositeLdapUserDataDomain, LdapUserAccount> getShortUserData = new Function<CompositeLdapUserDataDomain, LdapUserAccount>() {
        @Override
        public LdapUserAccount apply(CompositeLdapUserDataDomain compositeLdapUserDataDomain) {
            try {
                SearchResult sr = compositeLdapUserDataDomain.getSearchResult();
                String defaultDomainName = compositeLdapUserDataDomain.getDefaultDomainName();
                String loginName = getLoginName(sr, defaultDomainName);
                if (loginName == null) {
                    return null;
                }

                return new LdapUserAccount(loginName, getSid(sr));
            } catch (NamingException e) {
                alerter.error(e);
                return null;
            }
        }
    };

    /**
     * Mapper for buildFullAttributesForUser results. It builds an account with display name, mail,
     * memberOf cn list, enabled flag, SID, primary group SID and DN. It returns null when no login
     * name can be derived or a NamingException is logged.
     */
    private final Function<CompositeLdapUserDataDomain, LdapUserAccount> getFullUserData = new Function<CompositeLdapUserDataDomain, LdapUserAccount>() {
        @Override
        public LdapUserAccount apply(CompositeLdapUserDataDomain compositeLdapUserDataDomain) {
            try {
                SearchResult sr = compositeLdapUserDataDomain.getSearchResult();
                String defaultDomainName = compositeLdapUserDataDomain.getDefaultDomainName();
                String loginName = getLoginName(sr, defaultDomainName);
                if (loginName == null) {
                    return null;
                }

                final String strSid = getSid(sr);
                String primaryGroupSID = null;
                if (sr.getAttributes().get("primaryGroupID") != null && strSid != null) {
                    // Same derivation as getUserPrimaryGroup: the user SID's domain prefix plus
                    // the primaryGroupID value, for example "S-1-5-21-1-2-3-" + "513". It is left
                    // null when either attribute is missing.
                    primaryGroupSID = strSid.substring(0, strSid.lastIndexOf('-') + 1) + sr.getAttributes().get("primaryGroupID").get();
                }
                LdapUserAccount account =  new LdapUserAccount(loginName, getDisplayName(sr, loginName), getPropertyString(sr, "mail"),
                        getMemberOfForUser(sr), isEnabled(sr), strSid, primaryGroupSID);
                account.setDistinguishedName(getPropertyString(sr, "distinguishedName"));
                return account;
            } catch (NamingException e) {
                alerter.error(e);
                return null;
            }
        }
    };
}
