package com.company.product.libs.office365.services.graph.service;

import com.azure.core.credential.TokenCredential;
import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphThrottlingException;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetGroupsResponse;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.model.response.GetTeamsResponse;
import com.company.product.libs.office365.services.graph.model.response.GetUsersResponse;
import com.company.product.libs.office365.services.graph.progress.StopListener;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.AadUserConversationMember;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.ChannelCollectionResponse;
import com.microsoft.graph.models.ConversationMember;
import com.microsoft.graph.models.ConversationMemberCollectionResponse;
import com.microsoft.graph.models.DirectoryObjectCollectionResponse;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.GroupCollectionResponse;
import com.microsoft.graph.models.MailboxSettings;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.SiteCollectionResponse;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;
import com.microsoft.graph.models.UserCollectionResponse;
import com.microsoft.graph.models.odataerrors.ODataError;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.sites.getallsites.GetAllSitesGetResponse;

import java.io.IOException;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

/**
 * Client of Microsoft Graph for one tenant, signed in app-only as the tenant's app registration.
 * It lists what a discovery needs (users, groups, drives, teams, sites) and answers the permission
 * questions about the registration. Graph retries throttled calls itself; a call still throttled
 * after those retries fails with {@link ExchangeGraphThrottlingException}, or, for a single item
 * when skipThrottledItems is set, yields no item.
 */
public class ExchangeGraphService implements AutoCloseable {

    private static final String GRAPH_SCOPE = "https://graph.microsoft.com/.default";

    private static final int PAGE_SIZE = 999;

    private static final String[] USER_FIELDS = { "id", "displayName", "mail", "userPrincipalName", "userType",
            "assignedLicenses", "accountEnabled" };

    private static final String[] GROUP_FIELDS = { "id", "displayName", "mail", "mailEnabled", "groupTypes",
            "resourceProvisioningOptions", "visibility" };

    /** Ranks of the access levels a permission name may carry, weakest first. */
    private static final List<String> ACCESS_LEVELS = List.of("ReadBasic", "Read", "ReadWrite", "FullControl");

    private final ExchangeGraphHostInfo hostInfo;

    private final LoggerInfo loggerInfo;

    private final boolean skipThrottledItems;

    private final TokenCredential credential;

    private final GraphServiceClient graphClient;

    private List<String> permissions;

    /** The ids of the tenant's users by lower-case principal name and mail, read on first need. */
    private Map<String, String> userIdsByName;

    private volatile boolean closed;

    public ExchangeGraphService(ExchangeGraphHostInfo hostInfo, LoggerInfo loggerInfo) {
        this(hostInfo, loggerInfo, false);
    }

    public ExchangeGraphService(ExchangeGraphHostInfo hostInfo, LoggerInfo loggerInfo, boolean skipThrottledItems) {
        this.hostInfo = hostInfo;
        this.loggerInfo = loggerInfo;
        this.skipThrottledItems = skipThrottledItems;
        this.credential = AzureAdTokenClient.createCredential(hostInfo);
        this.graphClient = new GraphServiceClient(credential, GRAPH_SCOPE);
    }

    /**
     * True when a permission the registration holds makes the required one needless: the same
     * resource at an equal or higher access level ("Group.ReadWrite.All" covers "Group.Read.All",
     * "Sites.FullControl.All" covers "Sites.ReadWrite.All"), or directory-wide read access for users
     * and groups.
     */
    public static boolean isRedundantPermission(List<String> existingPermissions, String requiredPermission) {
        if (existingPermissions == null || requiredPermission == null) {
            return false;
        }
        String[] required = requiredPermission.split("\\.");
        for (String existing : existingPermissions) {
            if (existing == null || existing.equals(requiredPermission)) {
                continue;
            }
            String[] held = existing.split("\\.");
            if (required.length >= 2 && held.length == required.length && held[0].equals(required[0])
                    && suffix(held).equals(suffix(required))) {
                int heldLevel = ACCESS_LEVELS.indexOf(held[1]);
                int requiredLevel = ACCESS_LEVELS.indexOf(required[1]);
                if (heldLevel >= 0 && requiredLevel >= 0 && heldLevel >= requiredLevel) {
                    return true;
                }
            }
            if (("Directory.Read.All".equals(existing) || "Directory.ReadWrite.All".equals(existing))
                    && ("User.Read.All".equals(requiredPermission) || "Group.Read.All".equals(requiredPermission))) {
                return true;
            }
        }
        return false;
    }

    private static String suffix(String[] parts) {
        return parts.length > 2 ? String.join(".", java.util.Arrays.copyOfRange(parts, 2, parts.length)) : "";
    }

    /**
     * The application permissions (app roles) of Microsoft Graph granted to the registration, read
     * from its access token once per service.
     */
    public synchronized List<String> getPermissionList() throws ExchangeGraphServiceException {
        if (permissions == null) {
            try {
                permissions = Collections.unmodifiableList(
                        AzureAdTokenClient.getRoles(AzureAdTokenClient.getAppToken(credential, GRAPH_SCOPE)));
            } catch (IOException e) {
                throw new ExchangeGraphServiceException(e);
            }
            debug("Granted Microsoft Graph permissions: {}", permissions);
        }
        return permissions;
    }

    public boolean hasUserMailboxPermissions() throws ExchangeGraphServiceException {
        return hasAll(Office365LibraryConstants.USER_MAILBOX_PERMISSIONS);
    }

    /**
     * Either group permission is enough, since read-write access includes read access.
     */
    public boolean hasGroupMailboxPermissions() throws ExchangeGraphServiceException {
        List<String> granted = getPermissionList();
        return Office365LibraryConstants.GROUP_MAILBOX_PERMISSIONS.stream()
                .anyMatch(p -> granted.contains(p) || isRedundantPermission(granted, p));
    }

    public boolean hasOneDrivePermissions() throws ExchangeGraphServiceException {
        return hasAll(Office365LibraryConstants.ONE_DRIVE_PERMISSIONS);
    }

    public boolean hasSharePointPermissions() throws ExchangeGraphServiceException {
        return hasAll(Office365LibraryConstants.SHARE_POINT_PERMISSIONS);
    }

    public boolean hasTeamPermissions() throws ExchangeGraphServiceException {
        return hasAll(Office365LibraryConstants.TEAM_PERMISSIONS);
    }

    private boolean hasAll(List<String> required) throws ExchangeGraphServiceException {
        List<String> granted = getPermissionList();
        return required.stream().allMatch(p -> granted.contains(p) || isRedundantPermission(granted, p));
    }

    /**
     * Checks that the user can sign in to the tenant through the registration with the password
     * flow, which fails for a wrong password, a blocked account or an account that needs MFA.
     */
    public void checkOAuth2ClientCredentialToken(String username, String password, String tenantId, String clientId,
            String clientSecret, PrivateKey privateKey, X509Certificate certificate) throws ExchangeGraphServiceException {
        AzureAdTokenClient.getUserToken(tenantId, clientId, clientSecret, privateKey, certificate, username, password,
                GRAPH_SCOPE);
    }

    public GetUsersResponse getUsers() throws ExchangeGraphServiceException {
        List<User> users = new ArrayList<>();
        UserCollectionResponse page = call(() -> graphClient.users().get(rc -> {
            rc.queryParameters.select = USER_FIELDS;
            rc.queryParameters.top = PAGE_SIZE;
        }));
        while (page != null) {
            if (page.getValue() != null) {
                users.addAll(page.getValue());
            }
            String next = page.getOdataNextLink();
            page = next == null ? null : call(() -> graphClient.users().withUrl(next).get());
        }
        return new GetUsersResponse(users);
    }

    /**
     * The user with the id, or null when the tenant has no such user.
     */
    public User getUserById(String userId) throws ExchangeGraphServiceException {
        return callForItem(() -> graphClient.users().byUserId(userId).get(rc -> rc.queryParameters.select = USER_FIELDS));
    }

    public GetGroupsResponse getGroups() throws ExchangeGraphServiceException {
        List<Group> groups = new ArrayList<>();
        GroupCollectionResponse page = call(() -> graphClient.groups().get(rc -> {
            rc.queryParameters.select = GROUP_FIELDS;
            // Microsoft 365 (unified) groups are the ones with a mailbox and a site.
            rc.queryParameters.filter = "groupTypes/any(c:c eq 'Unified')";
            rc.queryParameters.top = PAGE_SIZE;
        }));
        while (page != null) {
            if (page.getValue() != null) {
                groups.addAll(page.getValue());
            }
            String next = page.getOdataNextLink();
            page = next == null ? null : call(() -> graphClient.groups().withUrl(next).get());
        }
        return new GetGroupsResponse(groups);
    }

    /**
     * True while the tenant has the group (or the team, which is a group).
     */
    public boolean isGroupExist(String groupId) throws ExchangeGraphServiceException {
        return callForItem(() -> graphClient.groups().byGroupId(groupId).get(rc -> rc.queryParameters.select = new String[] { "id" })) != null;
    }

    /**
     * True when the group has at least one member.
     */
    public boolean isGroupContainsMember(String groupId) throws ExchangeGraphServiceException {
        DirectoryObjectCollectionResponse members = call(() -> graphClient.groups().byGroupId(groupId).members()
                .get(rc -> rc.queryParameters.top = 1));
        return members != null && members.getValue() != null && !members.getValue().isEmpty();
    }

    /**
     * False when Exchange does not serve the user's mailbox through the REST API (on-premises or
     * inactive mailboxes).
     */
    public boolean isMailboxEnabledForRestApi(String userId) throws ExchangeGraphServiceException {
        try {
            call(() -> graphClient.users().byUserId(userId).mailFolders().get(rc -> rc.queryParameters.top = 1));
            return true;
        } catch (ExchangeGraphServiceException e) {
            if (e.getCause() instanceof ODataError && "MailboxNotEnabledForRESTAPI".equalsIgnoreCase(code((ODataError) e.getCause()))) {
                return false;
            }
            throw e;
        }
    }

    /**
     * The mailbox type ("user", "shared", "room"...) of each user that has a mailbox, by user id.
     * Users whose mailbox settings cannot be read are left out.
     */
    public Map<String, String> getMailboxTypeMap(List<String> userIds, int parallelism)
            throws ExchangeGraphServiceException, IOException {
        Map<String, String> types = new ConcurrentHashMap<>();
        forEachInParallel(userIds, parallelism, userId -> {
            MailboxSettings settings;
            try {
                settings = callForItem(() -> graphClient.users().byUserId(userId).mailboxSettings()
                        .get(rc -> rc.queryParameters.select = new String[] { "userPurpose" }));
            } catch (ExchangeGraphThrottlingException e) {
                throw e;
            } catch (ExchangeGraphServiceException e) {
                // A user without a mailbox Exchange serves (or one the app may not read) has no type.
                warn("Cannot read the mailbox type of user {}: {}", userId, e.getMessage());
                return;
            }
            if (settings != null && settings.getUserPurpose() != null) {
                types.put(userId, settings.getUserPurpose().getValue().toLowerCase(Locale.ROOT));
            }
        });
        return types;
    }

    /**
     * The user's OneDrive, or null when none is provisioned for the user.
     */
    public Drive getOneDrive(String userId) throws ExchangeGraphServiceException {
        return callForItem(() -> graphClient.users().byUserId(userId).drive().get());
    }

    /**
     * The teams of the tenant: the groups provisioned as teams, each read as a team.
     */
    public GetTeamsResponse getTeams(int parallelism) throws ExchangeGraphServiceException {
        List<String> teamIds = new ArrayList<>();
        GroupCollectionResponse page = call(() -> graphClient.groups().get(rc -> {
            rc.queryParameters.select = new String[] { "id", "resourceProvisioningOptions" };
            rc.queryParameters.filter = "resourceProvisioningOptions/Any(x:x eq 'Team')";
            rc.queryParameters.top = PAGE_SIZE;
        }));
        while (page != null) {
            if (page.getValue() != null) {
                page.getValue().stream().map(Group::getId).filter(id -> id != null).forEach(teamIds::add);
            }
            String next = page.getOdataNextLink();
            page = next == null ? null : call(() -> graphClient.groups().withUrl(next).get());
        }
        List<Team> teams = Collections.synchronizedList(new ArrayList<>());
        try {
            forEachInParallel(teamIds, parallelism, teamId -> {
                Team team = callForItem(() -> graphClient.teams().byTeamId(teamId).get());
                if (team != null) {
                    teams.add(team);
                }
            });
        } catch (IOException e) {
            throw new ExchangeGraphServiceException(e);
        }
        return new GetTeamsResponse(new ArrayList<>(teams));
    }

    public List<Channel> getChannelsOfTeam(String teamId) throws ExchangeGraphServiceException {
        List<Channel> channels = new ArrayList<>();
        ChannelCollectionResponse page = call(() -> graphClient.teams().byTeamId(teamId).channels().get());
        while (page != null) {
            if (page.getValue() != null) {
                channels.addAll(page.getValue());
            }
            String next = page.getOdataNextLink();
            page = next == null ? null : call(() -> graphClient.teams().byTeamId(teamId).channels().withUrl(next).get());
        }
        return channels;
    }

    /**
     * The user ids of the team's members that are users of the tenant (guests left out) and whose
     * mailbox, when its type is known, is a user mailbox. Members missing from the user cache are
     * looked up, at most parallelism at a time.
     */
    public List<String> getMembersOfTeam(String teamId, Map<String, String> mailboxTypeMap, Map<String, User> userCache,
            int parallelism) throws ExchangeGraphServiceException {
        List<String> memberIds = new ArrayList<>();
        ConversationMemberCollectionResponse page = call(() -> graphClient.teams().byTeamId(teamId).members().get());
        while (page != null) {
            if (page.getValue() != null) {
                for (ConversationMember member : page.getValue()) {
                    if (member instanceof AadUserConversationMember && ((AadUserConversationMember) member).getUserId() != null) {
                        memberIds.add(((AadUserConversationMember) member).getUserId());
                    }
                }
            }
            String next = page.getOdataNextLink();
            page = next == null ? null : call(() -> graphClient.teams().byTeamId(teamId).members().withUrl(next).get());
        }
        Map<String, User> users = new ConcurrentHashMap<>();
        List<String> unknown = new ArrayList<>();
        for (String id : memberIds) {
            User cached = userCache == null ? null : userCache.get(id);
            if (cached != null) {
                users.put(id, cached);
            } else {
                unknown.add(id);
            }
        }
        try {
            forEachInParallel(unknown, parallelism, id -> {
                User user = getUserById(id);
                if (user != null) {
                    users.put(id, user);
                }
            });
        } catch (IOException e) {
            throw new ExchangeGraphServiceException(e);
        }
        List<String> members = new ArrayList<>();
        for (String id : memberIds) {
            User user = users.get(id);
            if (user == null || "Guest".equalsIgnoreCase(user.getUserType())) {
                continue;
            }
            String type = mailboxTypeMap == null ? null : mailboxTypeMap.get(id);
            if (type == null || "user".equalsIgnoreCase(type)) {
                members.add(id);
            }
        }
        return members;
    }

    /**
     * All sites of the tenant, with a SharePoint Online client for each SharePoint host they live on.
     * The clients sign in with the given user, or app-only when the registration uses a certificate.
     */
    public GetSharePointsResponse getSharePointSites(String username, String password, List<String> licensedUserIds,
            ExchangeGraphHostInfo exchangeGraphHostInfo, int parallelism) throws ExchangeGraphServiceException {
        List<Site> sites = new ArrayList<>();
        GetAllSitesGetResponse page = call(() -> graphClient.sites().getAllSites().get(rc -> rc.queryParameters.top = PAGE_SIZE));
        while (page != null) {
            if (page.getValue() != null) {
                sites.addAll(page.getValue());
            }
            String next = page.getOdataNextLink();
            page = next == null ? null : call(() -> graphClient.sites().getAllSites().withUrl(next).get());
        }
        sites = rootSites(sites);
        // Sites are discovered in parallel, and each adds the client of its host when it is missing.
        Map<String, SharePointOnlineService> services = new ConcurrentHashMap<>();
        for (Site site : sites) {
            String domain = domainOf(site);
            if (domain != null && !services.containsKey(domain)) {
                services.put(domain, new SharePointOnlineService(domain, username, password, exchangeGraphHostInfo, loggerInfo));
            }
        }
        debug("Found {} sites on {} SharePoint hosts for {} licensed users", sites.size(), services.size(),
                licensedUserIds == null ? 0 : licensedUserIds.size());
        return new GetSharePointsResponse(sites, services);
    }

    /**
     * The root sites of the site collections, which Graph gives a site collection or root facet: a
     * listing of all sites also holds their sub-sites, which are discovered below their roots. When
     * no site carries either facet, all are kept.
     */
    private static List<Site> rootSites(List<Site> sites) {
        List<Site> roots = new ArrayList<>();
        for (Site site : sites) {
            if (site.getRoot() != null || site.getSiteCollection() != null) {
                roots.add(site);
            }
        }
        return roots.isEmpty() ? sites : roots;
    }

    /**
     * The ids of the root sites of the groups that have one.
     */
    public List<String> getGroupSharePointSiteIds(List<String> groupIds, int parallelism) throws ExchangeGraphServiceException {
        Set<String> siteIds = ConcurrentHashMap.newKeySet();
        try {
            forEachInParallel(groupIds, parallelism, groupId -> {
                Site site = callForItem(() -> graphClient.groups().byGroupId(groupId).sites().bySiteId("root").get());
                if (site != null && site.getId() != null) {
                    siteIds.add(site.getId());
                }
            });
        } catch (IOException e) {
            throw new ExchangeGraphServiceException(e);
        }
        return new ArrayList<>(siteIds);
    }

    /**
     * The direct sub-sites of the site; paging ends early when the listener asks to stop.
     */
    public List<Site> getSubSitesByParentId(String siteId, StopListener stopListener) throws ExchangeGraphServiceException {
        List<Site> sites = new ArrayList<>();
        SiteCollectionResponse page = call(() -> graphClient.sites().bySiteId(siteId).sites().get());
        while (page != null) {
            if (page.getValue() != null) {
                sites.addAll(page.getValue());
            }
            if (stopListener != null && stopListener.isStopped()) {
                break;
            }
            String next = page.getOdataNextLink();
            page = next == null ? null : call(() -> graphClient.sites().bySiteId(siteId).sites().withUrl(next).get());
        }
        return sites;
    }

    public boolean isSharePointSiteExist(String siteId) throws ExchangeGraphServiceException {
        return callForItem(() -> graphClient.sites().bySiteId(siteId).get(rc -> rc.queryParameters.select = new String[] { "id" })) != null;
    }

    /**
     * The ids of the licence-counting users that the site knows, read through SharePoint Online. A
     * site whose own users cannot be told apart from its parent's (it inherits them) gets its
     * parent's members. Without skipPreflightAccessCheck, access to the site is checked first so
     * that an access problem fails with SharePoint's own error.
     */
    public List<String> collectMembersOfSite(Site site, String username, String password,
            ExchangeGraphHostInfo exchangeGraphHostInfo, Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap,
            List<String> allLicenseCountingUsers, Map<String, String> mailboxTypeMap, List<String> membersOfParentSite,
            boolean skipPreflightAccessCheck) throws ExchangeGraphServiceException, SharePointOnlineServiceException {
        String domain = domainOf(site);
        if (domain == null || site.getWebUrl() == null) {
            return membersOfParentSite == null ? new ArrayList<>() : new ArrayList<>(membersOfParentSite);
        }
        SharePointOnlineService service = domainSharePointOnlineServiceMap.computeIfAbsent(domain,
                d -> new SharePointOnlineService(d, username, password, exchangeGraphHostInfo, loggerInfo));
        if (!skipPreflightAccessCheck) {
            service.checkAccess(site.getWebUrl());
        }
        Map<String, String> idsByName = getUserIdsByName();
        Set<String> members = new LinkedHashSet<>();
        for (String name : service.getSiteUserNames(site.getWebUrl())) {
            String userId = idsByName.get(name);
            if (userId == null) {
                continue;
            }
            if (allLicenseCountingUsers != null && !allLicenseCountingUsers.contains(userId)) {
                continue;
            }
            String type = mailboxTypeMap == null ? null : mailboxTypeMap.get(userId);
            if (type == null || "user".equalsIgnoreCase(type)) {
                members.add(userId);
            }
        }
        if (members.isEmpty() && membersOfParentSite != null) {
            members.addAll(membersOfParentSite);
        }
        return new ArrayList<>(members);
    }

    private synchronized Map<String, String> getUserIdsByName() throws ExchangeGraphServiceException {
        if (userIdsByName == null) {
            Map<String, String> ids = new HashMap<>();
            for (User user : getUsers().getUsers()) {
                if (user.getId() == null) {
                    continue;
                }
                if (user.getUserPrincipalName() != null) {
                    ids.put(user.getUserPrincipalName().toLowerCase(Locale.ROOT), user.getId());
                }
                if (user.getMail() != null) {
                    ids.putIfAbsent(user.getMail().toLowerCase(Locale.ROOT), user.getId());
                }
            }
            userIdsByName = ids;
        }
        return userIdsByName;
    }

    private static String domainOf(Site site) {
        if (site.getSiteCollection() != null && site.getSiteCollection().getHostname() != null) {
            return site.getSiteCollection().getHostname();
        }
        if (site.getWebUrl() != null) {
            try {
                return URI.create(site.getWebUrl()).getHost();
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Drops the service's state; the service must not be used afterwards.
     */
    @Override
    public synchronized void close() {
        closed = true;
        permissions = null;
        userIdsByName = null;
    }

    @FunctionalInterface
    private interface GraphTask {
        void run(String item) throws ExchangeGraphServiceException, IOException;
    }

    /**
     * Runs the task for every item on virtual threads, at most parallelism at a time, and fails with
     * the first failure once all have ended.
     */
    private void forEachInParallel(List<String> items, int parallelism, GraphTask task)
            throws ExchangeGraphServiceException, IOException {
        if (items == null || items.isEmpty()) {
            return;
        }
        Semaphore gate = new Semaphore(Math.max(1, parallelism));
        Throwable[] failure = new Throwable[1];
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            for (String item : items) {
                gate.acquire();
                executor.submit(() -> {
                    try {
                        task.run(item);
                    } catch (Throwable t) {
                        synchronized (failure) {
                            if (failure[0] == null) {
                                failure[0] = t;
                            }
                        }
                    } finally {
                        gate.release();
                    }
                });
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExchangeGraphServiceException(e);
        }
        if (failure[0] instanceof ExchangeGraphServiceException) {
            throw (ExchangeGraphServiceException) failure[0];
        }
        if (failure[0] instanceof IOException) {
            throw (IOException) failure[0];
        }
        if (failure[0] != null) {
            throw new ExchangeGraphServiceException(failure[0]);
        }
    }

    /**
     * Runs one Graph call. A call still throttled after Graph's own retries fails with
     * ExchangeGraphThrottlingException, any other Graph error with ExchangeGraphServiceException
     * whose cause is Graph's error.
     */
    private <T> T call(Supplier<T> graphCall) throws ExchangeGraphServiceException {
        if (closed) {
            throw new ExchangeGraphServiceException("The Microsoft Graph service of tenant " + hostInfo.getTenantId() + " is closed");
        }
        try {
            return graphCall.get();
        } catch (ODataError e) {
            if (e.getResponseStatusCode() == 429) {
                throw new ExchangeGraphThrottlingException("Microsoft Graph throttled the requests of tenant "
                        + hostInfo.getTenantId() + ": " + e.getMessage());
            }
            logException(e);
            throw new ExchangeGraphServiceException(describe(e), e);
        }
    }

    /**
     * Like call, for one item: an item Graph does not find is null, and so is a throttled one when
     * throttled items are skipped.
     */
    private <T> T callForItem(Supplier<T> graphCall) throws ExchangeGraphServiceException {
        try {
            return call(graphCall);
        } catch (ExchangeGraphThrottlingException e) {
            if (skipThrottledItems) {
                warn("Skipped a throttled item: {}", e.getMessage());
                return null;
            }
            throw e;
        } catch (ExchangeGraphServiceException e) {
            if (e.getCause() instanceof ODataError && SharePointUtils.isNotFoundException(e.getCause())) {
                return null;
            }
            throw e;
        }
    }

    private static String code(ODataError error) {
        return error.getError() == null ? null : error.getError().getCode();
    }

    private static String describe(ODataError error) {
        String message = error.getError() != null && error.getError().getMessage() != null
                ? error.getError().getMessage() : error.getMessage();
        return "Microsoft Graph answered HTTP " + error.getResponseStatusCode()
                + (code(error) == null ? "" : " (" + code(error) + ")") + ": " + message;
    }

    private void debug(String format, Object... arguments) {
        if (loggerInfo != null && loggerInfo.isDebugMode() && loggerInfo.getLogger() != null) {
            loggerInfo.getLogger().debug(format, arguments);
        }
    }

    private void warn(String format, Object... arguments) {
        if (loggerInfo != null && loggerInfo.getLogger() != null) {
            loggerInfo.getLogger().warn(format, arguments);
        }
    }

    private void logException(Throwable t) {
        if (loggerInfo != null && loggerInfo.getExceptionLogger() != null) {
            loggerInfo.getExceptionLogger().error(t.getMessage(), t);
        }
    }
}
