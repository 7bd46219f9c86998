/*
 * Runs file-level recovery sessions and their operations: each session's context is stored under
 * the "ITEM_RECOVERY_SERVICE" ephemeral data key by session uuid, and most calls load that context
 * and hand the work to an injected operation bean. Reads and changes of a context's operation map
 * happen while holding that context's lock, and failures are wrapped in service exceptions. OS
 * paths sent by a caller are mapped onto partition paths inside the session by running lsblk or
 * blkid on the session's transporter host through a per-tenant plugin transporter service, then
 * matching the parsed UUIDs or mount points with the session's name resolver. Session open and
 * close events keep a map of user sessions to their open recovery sessions, and disabling a tenant
 * closes every session and clears the stored contexts.
 */
package com.company.product.services.flr.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.FileSystemInfoRequest;
import com.company.product.api.services.recovery.call.FileSystemRequest;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.integration.recovery.service.ActivityRecoveryServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FlrUtils;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.flr.core.call.ItemExportRequest;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.events.FlrSessionClosedEvent;
import com.company.product.services.flr.core.events.FlrSessionOpenedEvent;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.flr.core.operations.FileExportOperation;
import com.company.product.services.flr.core.operations.FlrCollectExtendedInfoOperation;
import com.company.product.services.flr.core.operations.FlrCollectListResultOperation;
import com.company.product.services.flr.core.operations.FlrDownloadOperation;
import com.company.product.services.flr.core.operations.FlrForwardOperation;
import com.company.product.services.flr.core.operations.FlrListOperation;
import com.company.product.services.flr.core.operations.FlrSearchOperation;
import com.company.product.services.flr.core.operations.FlrSessionCloseOperation;
import com.company.product.services.flr.core.operations.FlrSessionOpenOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.operations.AgentSessionOpenOperation;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.rts.util.SessionInfo;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Has no per-request state of its own; all per-session data lives in the ephemeral contexts, and
 * the only shared in-memory state is the user-session map and the per-tenant transporter service.
 */
@Service
public class ItemRecoveryService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    private EphemeralDataService ephemeralDataService;
    @Autowired
    private StorageFolderService storageFolderService;
    @Autowired
    private FlrSearchOperation flrSearchOperation;
    @Autowired
    private FlrCollectExtendedInfoOperation flrCollectExtendedInfoOperation;
    @Autowired
    private FlrListOperation flrListOperation;
    @Autowired
    private FlrCollectListResultOperation flrCollectListResultOperation;
    @Autowired
    private FlrForwardOperation flrForwardOperation;
    @Autowired
    private FlrDownloadOperation flrDownloadOperation;
    @Autowired
    private FlrSessionCloseOperation flrSessionCloseOperation;
    @Autowired
    private FlrSessionOpenOperation flrSessionOpenOperation;
    @Autowired
    private AgentSessionOpenOperation agentSessionOpenOperation;
    @Autowired
    private FileExportOperation fileExportOperation;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Maps a user session id to the ids of recovery sessions it has open. Compound updates
     * synchronise on the map itself, which is the same lock the synchronized wrapper uses, so a
     * check-then-add or remove-then-drop is atomic with respect to single calls.
     */
    private final Map<String, List<String>> userSessionFlrSessionsMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Captures what follows "transporter/" in a mount point, e.g. "/mnt/transporter/vol1" gives
     * "vol1", which is the short mount path the resolver looks up.
     */
    private final static String PATTERN_GET_MOUNT_POINT = "transporter\\/(.*)";
    /**
     * lsblk prints one line per block device with the columns name, type, UUID and mount point, no
     * header; grep keeps only disk, partition and LVM rows. getMountPointMap reads the last two
     * whitespace-separated columns.
     */
    private final static String GET_DISK_INFO_COMMAND = "sudo lsblk -oNAME,TYPE,UUID,MOUNTPOINT --noheadings | grep 'disk\\|part\\|lvm'";
    /**
     * blkid prints lines of the form device: PARTUUID="value"; getPartUuidMap splits on the colon
     * and strips the quotes.
     */
    private final static String GET_PARTUUID_INFO_COMMAND = "sudo blkid -s PARTUUID";
    /**
     * Same output shape as the PARTUUID command but with the filesystem UUID, parsed by
     * getUuidMap.
     */
    private final static String GET_UUID_INFO_COMMAND = "sudo blkid -s UUID";
    /**
     * The Java literal is the Windows volume GUID path prefix \\?\Volume{ ; a drive uuid starting
     * with it marks a Windows volume path rather than a Linux filesystem UUID.
     */
    private static final String WINDOWS_VOLUME_PATH_PREFIX = "\\\\?\\Volume{";
    /**
     * One transporter service per tenant, built in initialValue the first time it is requested by
     * creating a universal plugin instance that logs through both alerters.
     */
    private final TenantLocal<TransporterService> pluginTransporterService = new TenantLocal<TransporterService>() {
        @Override
        protected TransporterService initialValue() {
            try {
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
                return plugin.getTransporterService();
            } catch (PluginServiceException e) {
                // A plugin failure here is unrecoverable for the tenant, so it is rethrown
                // unchecked and surfaces from whichever get() call triggered initialisation.
                throw new RuntimeException("Fatal error: cannot setup plugin transporter service for the tenant", e);
            }
        }
    };

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant at startup registers the "flr-data" storage folder and hands this
        // instance to the alerter, so these steps are not repeated for each tenant or on later
        // enables.
        if (request.isStartup() && request.isMasterTenant()) {
            storageFolderService.register("flr-data", true, false);
            alerter.addListenersForInstance(this);
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Runs as the disabled tenant so the session operations and ephemeral data service act on
        // that tenant's data rather than the caller's.
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                // Sessions are closed before the contexts are removed, while the close operations
                // can still find their contexts under the ITEM_RECOVERY_SERVICE key.
                flrSessionOpenOperation.closeAllSessions();
                agentSessionOpenOperation.closeAllSessions();
                ephemeralDataService.removeAll("ITEM_RECOVERY_SERVICE");
                return null;
            }
        }.runAs(request.getTid());
    }

    @EventListener
    private void onFlrSessionOpened(FlrSessionOpenedEvent event) {
        // Events without either id cannot be filed, so they are ignored rather than adding a null
        // key or entry.
        if (event.getUserSessionId() == null || event.getFlrSessionId() == null) {
            return;
        }
        synchronized (userSessionFlrSessionsMap) {
            List<String> flrSessions = userSessionFlrSessionsMap.computeIfAbsent(event.getUserSessionId(), k -> new ArrayList<>());
            // The contains check keeps each recovery session id once per user session even if the
            // open event is delivered twice.
            if (!flrSessions.contains(event.getFlrSessionId())) {
                flrSessions.add(event.getFlrSessionId());
            }
        }
    }

    @EventListener
    private void onFlrSessionClosed(FlrSessionClosedEvent event) {
        if (event.getUserSessionId() == null || event.getFlrSessionId() == null) {
            return;
        }
        synchronized (userSessionFlrSessionsMap) {
            List<String> flrSessions = userSessionFlrSessionsMap.get(event.getUserSessionId());
            // A close for a user session that was never recorded, or was already emptied, is a
            // no-op.
            if (flrSessions == null) {
                return;
            }
            flrSessions.remove(event.getFlrSessionId());
            // Dropping the key when the last session closes keeps the map from growing with idle
            // user sessions and lets hasActiveRecoverySessions fall through to false.
            if (flrSessions.size() == 0) {
                userSessionFlrSessionsMap.remove(event.getUserSessionId());
            }
        }
    }

    /**
     * Returns the operation's response; opening a session is expected to store its context and
     * raise the opened event that onFlrSessionOpened records.
     */
    public OpenResponse createSession(OpenRequest request) throws ItemRecoveryServiceException {
        return flrSessionOpenOperation.run(request);
    }

    /**
     * Returns null when no context exists for the uuid instead of failing, so callers can poll a
     * session that has expired.
     */
    public FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException {
        AbstractSessionContext context = (AbstractSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
        if (context == null) {
            return null;
        }
        FilesystemObjectNameResolver filesystemObjectNameResolver;

        try {
            // The resolver lookup reads the context again and throws the service exception, which
            // is rewrapped to match this method's management exception signature.
            filesystemObjectNameResolver = getNameResolver(sessionUuid);
        } catch (ItemRecoveryServiceException e) {
            throw new ItemRecoveryManagementException(e);
        }
        return FlrUtils.getState(sessionUuid, this.ephemeralDataService, filesystemObjectNameResolver);
    }

    /**
     * Fetches the result of a listing started by list, keyed by the operation id that list
     * returned.
     */
    public FlrSessionListResult getListResult(String uuid, String operationId) throws ItemRecoveryServiceException {
        return flrCollectListResultOperation.run(uuid, operationId);
    }

    /**
     * Returns the operation id of the started listing; throws when the session context is missing.
     */
    public String list(ListPathRequest request) throws ItemRecoveryServiceException {
        FlrSessionContext context = (FlrSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getUuid());
        if (context == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
        }
        // Only contexts with a file system structure state need the device maps; each map is
        // fetched once from the transporter host and then cached on the context, so later listings
        // skip the blkid calls.
        if (context.getFileSystemStructureState() != null) {
            try {
                if (context.getPartUuidMap() == null) {
                    Map<String, String> partUuidMap = getPartUuidMap(context.getUuid());
                    context.setPartUuidMap(partUuidMap);
                }
                if (context.getUuidMap() == null) {
                    Map<String, String> uuidMap = getUuidMap(context.getUuid());
                    context.setUuidMap(uuidMap);
                }
            } catch (ItemRecoveryManagementException e) {
                throw new ItemRecoveryServiceException(e);
            }
        }
        // The maps are in place before the list operation runs, so it can read them from the
        // context.
        return flrListOperation.run(request);
    }

    /**
     * Returns false for a null id or when the operation cannot be removed (see doRemove); a
     * missing session throws.
     */
    public boolean removeOperation(String uuid, String operationId) throws ItemRecoveryServiceException {
        try {
            if (operationId == null || uuid == null) {
                return false;
            }
            FlrSessionContext context = (FlrSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
            if (context == null) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
            }
            return doRemove(context, operationId);
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Returns null for null ids or an unknown operation id, and throws only when the session
     * context is missing.
     */
    public OperationStatus getOperationState(String uuid, String operationId) throws ItemRecoveryServiceException {
        try {
            if (operationId == null || uuid == null) {
                return null;
            }
            AbstractSessionContext<?, ?> context = (AbstractSessionContext<?, ?>) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
            if (context == null) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
            }
            // A new OperationStatus is built under the context lock so the returned status is
            // taken while no other call in this class is changing the operation map.
            synchronized (context.getLOCK()) {
                ItemRecoveryOperation op = context.getOperations().get(operationId);
                return op == null ? null : new OperationStatus(op);
            }
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Same lookup rules as getOperationState but returns the operation's own result object, or
     * null when the id is unknown.
     */
    public Result getOperationResult(String uuid, String operationId) throws ItemRecoveryServiceException {
        try {
            if (operationId == null || uuid == null) {
                return null;
            }
            FlrSessionContext context = (FlrSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
            if (context == null) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
            }
            synchronized (context.getLOCK()) {
                ItemRecoveryOperation op = context.getOperations().get(operationId);
                return op == null ? null : op.getResult();
            }
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Delegates to the collect-extended-info operation and returns its string result.
     */
    public String getExtendedInfo(String uuid, String path) throws ItemRecoveryServiceException {
        return flrCollectExtendedInfoOperation.run(uuid, path);
    }

    /**
     * Starts a search under the given path with the filter and returns what the search operation
     * returns.
     */
    public String search(String uuid, String path, TypedDataFilter filter) throws ItemRecoveryServiceException {
        return flrSearchOperation.run(uuid, path, filter);
    }

    /**
     * Delegates the forward request and returns the operation's string result.
     */
    public String forward(ItemForwardRequest request) throws ItemRecoveryServiceException {
        return flrForwardOperation.run(request);
    }

    /**
     * Returns null when the paths are acceptable, otherwise a localized message; it never throws,
     * so callers must test the return value.
     */
    public String checkPaths(String sessionUuid, List<String> paths) {
        FlrSessionContext context = (FlrSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
        if (context == null) {
            return Lang.get("services.flr.error.no.session.state");
        }
        // Rejects a set of paths the context reports as not belonging to a single session.
        if (!context.doPathsBelongToSingleSession(paths)) {
            return Lang.get("the items belong to different databases");
        }
        return null;
    }

    /**
     * Delegates the download request; nothing is returned to the caller.
     */
    public void download(ItemDownloadRequest request) throws ItemRecoveryServiceException {
        flrDownloadOperation.run(request);
    }

    /**
     * Delegates closing; the close operation is expected to raise the closed event that updates
     * the user-session map.
     */
    public void closeSession(CloseRequest request) throws ItemRecoveryServiceException {
        flrSessionCloseOperation.run(request);
    }

    /**
     * Throws when no context is stored for the uuid; any failure while reading it is wrapped in
     * ItemRecoveryServiceException.
     */
    public FilesystemObjectNameResolver getNameResolver(String uuid) throws ItemRecoveryServiceException {
        try {
            AbstractSessionContext context = (AbstractSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
            if (Objects.isNull(context)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
            }
            return context.getResolver();
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * True only when the user session has at least one recorded recovery session; an unknown or
     * null id gives false.
     */
    public boolean hasActiveRecoverySessions(String userSessionId) {
        if (userSessionFlrSessionsMap.containsKey(userSessionId)) {
            List<String> activeRecoverySessions = userSessionFlrSessionsMap.get(userSessionId);
            return activeRecoverySessions != null && activeRecoverySessions.size() > 0;
        }
        return false;
    }

    /**
     * Removes an operation under the context lock. Session-opening operations (OLR or FLR open
     * requests) are never removed here and give false, so the operation that created the session
     * stays in the map.
     */
    private boolean doRemove(FlrSessionContext context, String operationId) {
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation op = context.getOperations().get(operationId);
            if (op == null) {
                return false;
            } else if (op.getRequest() instanceof OlrOpenRequest || op.getRequest() instanceof FlrOpenRequest) {
                return false;
            }
            // Setting the stop flag before removal lets a still-running operation see it and end,
            // even though it can no longer be found by id.
            if (op.getRequest() != null) {
                op.getRequest().setStop(true);
            }
            context.getOperations().remove(op.getId());
            return true;
        }
    }

    /**
     * Asks an operation to stop without removing it, unlike doRemove. A closed session is only
     * logged, not reported as an error.
     */
    public void stopOperation(String sessionUuid, String operationUuid, Object reason) throws ItemRecoveryServiceException {
        AbstractSessionContext<?, ?> context = (AbstractSessionContext<?, ?>) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
        if (context == null) {
            alerter.l7info("services.flr.stop.session.closed", sessionUuid, operationUuid);
            return;
        }
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation op = context.getOperations().get(operationUuid);
            if (op != null) {
                // Only the stop flag is set; the operation keeps its entry and its state is left
                // for the operation itself to change.
                op.getRequest().setStop(true);
            }
        }
    }

    /**
     * False when the session is gone, the id is unknown, or the operation is in any state other
     * than STARTED.
     */
    public boolean isStartedOperation(String sessionUuid, String operationUuid) {
        AbstractSessionContext<?, ?> context = (AbstractSessionContext<?, ?>) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
        if (context == null) {
            return false;
        }
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation op = context.getOperations().get(operationUuid);
            return op != null && op.getState() == ItemRecoveryOperation.STATE.STARTED;
        }
    }

    /**
     * Starts app-content listings for the app database the given paths belong to and returns the
     * paths rewritten onto the new root when appScan finds one, otherwise the input paths
     * unchanged. The listing operations are removed again in finally blocks, and every failure
     * surfaces as ActivityServiceException.
     */
    public List<String> listByAppAndGetNewPaths(String sessionUuid, boolean appScan, FlrConstants.APP_TYPE appType, List<String> paths) throws ActivityServiceException {
        RecoveryIntegration recoveryIntegration = integrationLocatorService.getIntegrations(RecoveryIntegration.class).get(appType);
        List<String> newPaths = new ArrayList<>();
        String operationId = null;
        try {
            String appPath = null;
            // The app database path is cut from the first path at the first supported extension it
            // contains: with extension "mdf" and "/a/b/db/x.mdf/t1", splitting on ".mdf" gives
            // "/a/b/db/x", and adding the extension back gives "/a/b/db/x.mdf". If no extension
            // matches, appPath stays null.
            List<String> extensions = recoveryIntegration.getSupportedAppDbExtensions();
            for (String extension : extensions) {
                String splitStr = "." + extension;
                if (paths.get(0).contains(splitStr)) {
                    appPath = paths.get(0).split(Pattern.quote(splitStr))[0] + "." + extension;
                    break;
                }
            }
            // With appScan, the application root is listed first (up to 4000 items) so the first
            // returned item can supply the current root prefix for the old paths.
            if (appScan) {
                try {
                    ListPathRequest request = new ListPathRequest()
                        .setUuid(sessionUuid)
                        .setPath("/")
                        .setListMode(FlrConstants.LIST_MODE.APP_ROOT)
                        .setListFilter(FlrConstants.LIST_FILTER.NORMAL)
                        .setStart(0)
                        .setLimit(4000);
                    operationId = list(request);
                    FlrSessionListResult result = getListResult(sessionUuid, operationId);
                    RestorableItem[] restorableItems = result.getObjects();
                    // Remapping needs both a listed item and a found app path; otherwise newPaths
                    // stays empty and the original paths are returned.
                    if (restorableItems.length > 0 && appPath != null) {
                        FlrFile flrFile = (FlrFile) restorableItems[0];
                        String[] newPathSplit = flrFile.getPath().split("/");
                        String[] oldPathSplit = appPath.split("/");
                        // Splitting "/disk2/part1/x" on "/" gives "", "disk2", "part1", so the
                        // prefix is the first two segments "disk2/part1"; the old app path
                        // "/a/b/db/x.mdf" gives "a/b". Both paths must have at least three
                        // segments.
                        String newPathPrefix = newPathSplit[1] + "/" + newPathSplit[2];
                        String oldPathPrefix = oldPathSplit[1] + "/" + oldPathSplit[2];

                        // Only the first occurrence is replaced, so "/a/b/db/x.mdf" becomes
                        // "/disk2/part1/db/x.mdf", and each input path is rewritten the same way
                        // into newPaths.
                        appPath = appPath.replaceFirst(oldPathPrefix, newPathPrefix);
                        paths.forEach(s -> newPaths.add(s.replaceFirst(oldPathPrefix, newPathPrefix)));
                    }
                } catch (Throwable t) {
                    throw new ActivityRecoveryServiceException(t);
                } finally {
                    // The root listing is removed whether or not it succeeded, and a failure to
                    // remove is only logged so it does not hide the original outcome.
                    if (operationId != null) {
                        try {
                            removeOperation(sessionUuid, operationId);
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                }
            }

            try {
                FilesystemObjectNameResolver resolver = getNameResolver(sessionUuid);
                String appPathConvert = RtsUtils.convertPath(appPath, resolver, false, null);
                // An empty or null conversion falls back to the root path "/".
                appPath = (appPathConvert != null && !appPathConvert.isEmpty()) ? appPathConvert : "/";
                ListPathRequest request = new ListPathRequest()
                    .setUuid(sessionUuid)
                    .setPath(appPath)
                    .setListMode(FlrConstants.LIST_MODE.APP_CONTENTS)
                    .setListFilter(recoveryIntegration.getListFilterByApp())
                    .setStart(0)
                    .setLimit(4000);
                // Starts listing the app contents with the integration's filter; the resulting
                // operation is removed again in the finally block below.
                operationId = list(request);
            } catch (Throwable t) {
                throw new ActivityRecoveryServiceException(t);
            } finally {
                if (operationId != null) {
                    try {
                        removeOperation(sessionUuid, operationId);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
        // Callers get the rewritten paths only when remapping happened; otherwise they get back
        // the list they passed in.
        return newPaths.isEmpty() ? paths : newPaths;
    }

    /**
     * Validates the request and session uuid first. Returns an empty list when the session has no
     * transporter host; otherwise the conversion is chosen by the host's operating system.
     */
    public List<String> convertOsPathToPartitionPath(String sessionUuid, FileSystemRequest fsRequest) throws ItemRecoveryManagementException {
        ValidationUtils.assertNotNull(fsRequest, "common.error.empty.value", "fsRequest");
        ValidationUtils.assertNotEmpty(fsRequest.getFileSystemInfoRequests(), "common.error.empty.value", "fsRequest.fileSystemInfoRequests");
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        List<String> fullPaths = new ArrayList<>();
        try {
            FilesystemObjectNameResolverImpl resolver = (FilesystemObjectNameResolverImpl) getNameResolver(sessionUuid);
            TransporterHost transporterHost = getTransporterHost(sessionUuid);
            // A null host, including the case of a missing session context, leaves fullPaths empty
            // instead of throwing.
            if (transporterHost != null) {
                FileSystemInfoRequest[] fsInfoRequests = fsRequest.getFileSystemInfoRequests();
                fullPaths = transporterHost.getRuntimeInfo().isWindows() ?
                    convertOsPathToPartitionPathForWindows(fsInfoRequests, resolver) :
                    convertOsPathToPartitionPathForLinux(fsInfoRequests, resolver, transporterHost);
            }
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
        return fullPaths;
    }

    /**
     * Runs blkid for PARTUUIDs on the session's transporter host and returns device to PARTUUID; a
     * missing host is reported as having no session state.
     */
    public Map<String, String> getPartUuidMap(String sessionUuid) throws ItemRecoveryManagementException {
        try {
            TransporterHost transporterHost = getTransporterHost(sessionUuid);
            if (transporterHost == null) {
                throw new ItemRecoveryManagementException(Lang.get("services.flr.error.no.session.state"));
            }
            return getPartUuidMap(transporterHost);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Same as getPartUuidMap but for filesystem UUIDs.
     */
    public Map<String, String> getUuidMap(String sessionUuid) throws ItemRecoveryManagementException {
        try {
            TransporterHost transporterHost = getTransporterHost(sessionUuid);
            if (transporterHost == null) {
                throw new ItemRecoveryManagementException(Lang.get("services.flr.error.no.session.state"));
            }
            return getUuidMap(transporterHost);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * On a Windows host the drive uuid is passed to the resolver as a volume path. Requests with
     * no drive uuid, or whose volume the resolver does not know, are dropped, so the result can be
     * shorter than the input.
     */
    private List<String> convertOsPathToPartitionPathForWindows(FileSystemInfoRequest[] fsInfoRequests, FilesystemObjectNameResolverImpl resolver) {
        List<String> fullPaths = new ArrayList<>();
        for (FileSystemInfoRequest request : fsInfoRequests) {
            String pathExcludeDriveLetter = request.getPathExcludeDriveLetter();
            String driveUuid = request.getDriveUuid();
            if (driveUuid != null) {
                alerter.l7info("services.flr.convert.os.path.before", pathExcludeDriveLetter);
                // Backslashes become forward slashes so "Users\x" is appended as "Users/x" after
                // the partition root.
                pathExcludeDriveLetter = pathExcludeDriveLetter.replaceAll("\\\\", "/");
                String rootPath = resolver.getDiskPartNameByVolumePath(driveUuid);
                if (rootPath != null) {
                    rootPath += "/" + (pathExcludeDriveLetter);
                    fullPaths.add(rootPath);
                    alerter.l7info("services.flr.convert.os.path.after", rootPath);
                }
            }
        }
        return fullPaths;
    }

    /**
     * On a Linux host the drive uuid is a filesystem UUID resolved through lsblk mount points.
     * Example: lsblk maps "abc-1" to "vol1", the resolver maps "vol1" to a partition root R, and
     * "docs\a.txt" becomes R/docs/a.txt.
     */
    private List<String> convertOsPathToPartitionPathForLinux(FileSystemInfoRequest[] fsInfoRequests, FilesystemObjectNameResolverImpl resolver,
        TransporterHost transporterHost) throws GenericException {
        List<String> fullPaths = new ArrayList<>();
        // A single Windows volume path among the requests sends the whole batch down the PARTUUID
        // route instead of mount points.
        if (hasWindowsVolumePath(fsInfoRequests)) {
            return convertWindowsPathToPartitionPathForLinux(fsInfoRequests, resolver, transporterHost);
        }
        Map<String, String> mountPointMap = getMountPointMap(transporterHost);
        for (FileSystemInfoRequest request : fsInfoRequests) {
            String pathExcludeDriveLetter = request.getPathExcludeDriveLetter();
            String driveUuid = request.getDriveUuid();
            if (driveUuid != null) {
                alerter.l7info("services.flr.convert.os.path.before", pathExcludeDriveLetter);
                pathExcludeDriveLetter = pathExcludeDriveLetter.replaceAll("\\\\", "/");
                // An unknown uuid gives a null mount path; if the resolver returns null for it the
                // request is skipped.
                String rootPath = resolver.getDiskPartNameByMountPath(mountPointMap.get(driveUuid));
                if (rootPath != null) {
                    rootPath += "/" + (pathExcludeDriveLetter);
                    fullPaths.add(rootPath);
                    alerter.l7info("services.flr.convert.os.path.after", rootPath);
                }
            }
        }
        return fullPaths;
    }

    /**
     * True when any request carries a drive uuid starting with the Windows volume prefix.
     */
    private boolean hasWindowsVolumePath(FileSystemInfoRequest[] fsInfoRequests) {
        return Arrays.stream(fsInfoRequests)
            .anyMatch(fsInfoRequest -> fsInfoRequest.getDriveUuid() != null && fsInfoRequest.getDriveUuid().startsWith(WINDOWS_VOLUME_PATH_PREFIX));
    }

    /**
     * For Windows volumes backed up on a Linux transporter, the resolver's patched volume path is
     * matched against the PARTUUID values from blkid to find the device, and the device is
     * resolved to a partition root. Requests that fail any step are skipped.
     */
    private List<String> convertWindowsPathToPartitionPathForLinux(FileSystemInfoRequest[] fsInfoRequests, FilesystemObjectNameResolverImpl resolver,
        TransporterHost transporterHost) throws GenericException {
        List<String> fullPaths = new ArrayList<>();
        Map<String, String> deviceMap = getPartUuidMap(transporterHost);
        for (FileSystemInfoRequest request : fsInfoRequests) {
            String pathExcludeDriveLetter = request.getPathExcludeDriveLetter();
            String driveUuid = request.getDriveUuid();
            if (driveUuid != null) {
                alerter.l7info("services.flr.convert.os.path.before", pathExcludeDriveLetter);
                pathExcludeDriveLetter = pathExcludeDriveLetter.replaceAll("\\\\", "/");
                String patchedVolumePath = resolver.getPatchedVolumePathByVolumePath(driveUuid);

                if (patchedVolumePath != null) {
                    // A reverse lookup over the device to PARTUUID map; with several devices
                    // sharing the value, whichever the HashMap yields first is used.
                    String device = deviceMap.entrySet().stream()
                        .filter(e -> e.getValue().equals(patchedVolumePath))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null);

                    if (device != null) {
                        String rootPath = resolver.getDiskPartNameByDevicePath(device);
                        if (rootPath != null) {
                            rootPath += "/" + (pathExcludeDriveLetter);
                            fullPaths.add(rootPath);
                            alerter.l7info("services.flr.convert.os.path.after", rootPath);
                        }
                    }
                }
            }
        }
        return fullPaths;
    }

    /**
     * Runs the PARTUUID command through the tenant's transporter service on the given host,
     * capturing output into scriptOutput. A failed command gives an empty map rather than an
     * error.
     */
    private Map<String, String> getPartUuidMap(TransporterHost transporterHost) throws GenericException {
        Map<String, String> result = new HashMap<>();
        ByteArrayOutputStream scriptOutput = new ByteArrayOutputStream();
        ExecuteCommandRequest executeCommandRequest = new ExecuteCommandRequest(
            PluginDtoHelperService.toPluginType(transporterHost),
            null,
            null,
            "/bin/sh",
            new String[] { "-c", GET_PARTUUID_INFO_COMMAND },
            scriptOutput, null, ExecuteCommandRequest.TARGET.TRANSPORTER);

        ExecuteCommandResponse response = pluginTransporterService.get().executeCommand(executeCommandRequest);
        if (response.isOk()) {
            String log = scriptOutput.toString();
            alerter.info(log);
            // Lines are split on both Windows and Unix line endings, and blank lines are skipped.
            String[] lineArr = log.split("\r\n|\n");
            for (String line : lineArr) {
                if (!StringUtils.isEmpty(line)) {
                    // For "/dev/sda1: PARTUUID="abc-1"" the split gives "/dev/sda1" and "
                    // PARTUUID="abc-1""; the last part is the value, the one before it the device,
                    // and the text between the first and last quote, abc-1, is stored under
                    // "/dev/sda1".
                    String[] infos = line.trim().split(":");
                    int length = infos.length;
                    if (length > 1) {
                        String uuid = infos[length - 1];
                        String device = infos[length - 2];
                        // Only entries whose device starts with "/" are kept, so lines not naming
                        // a device path are ignored.
                        if (device.startsWith("/") && uuid != null) {
                            uuid = uuid.substring(uuid.indexOf("\"") + 1, uuid.lastIndexOf("\""));
                            result.put(device, uuid);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same command execution and parsing as getPartUuidMap, keyed by device with the filesystem
     * UUID as value.
     */
    private Map<String, String> getUuidMap(TransporterHost transporterHost) throws GenericException {
        Map<String, String> result = new HashMap<>();
        ByteArrayOutputStream scriptOutput = new ByteArrayOutputStream();
        ExecuteCommandRequest executeCommandRequest = new ExecuteCommandRequest(
            PluginDtoHelperService.toPluginType(transporterHost),
            null,
            null,
            "/bin/sh",
            new String[] { "-c", GET_UUID_INFO_COMMAND },
            scriptOutput, null, ExecuteCommandRequest.TARGET.TRANSPORTER);

        ExecuteCommandResponse response = pluginTransporterService.get().executeCommand(executeCommandRequest);
        if (response.isOk()) {
            String log = scriptOutput.toString();
            alerter.info(log);
            String[] lineArr = log.split("\r\n|\n");
            for (String line : lineArr) {
                if (!StringUtils.isEmpty(line)) {
                    String[] infos = line.trim().split(":");
                    int length = infos.length;
                    if (length > 1) {
                        String uuid = infos[length - 1];
                        String device = infos[length - 2];
                        if (device.startsWith("/") && uuid != null) {
                            uuid = uuid.substring(uuid.indexOf("\"") + 1, uuid.lastIndexOf("\""));
                            result.put(device, uuid);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns filesystem UUID to short mount point, taken from the lsblk command; only mounts
     * under a path containing "transporter/" are included, and a failed command gives an empty
     * map.
     */
    private Map<String, String> getMountPointMap(TransporterHost transporterHost) throws GenericException {
        Map<String, String> result = new HashMap<>();
        ByteArrayOutputStream scriptOutput = new ByteArrayOutputStream();
        ExecuteCommandRequest executeCommandRequest = new ExecuteCommandRequest(
            PluginDtoHelperService.toPluginType(transporterHost),
            null,
            null,
            "/bin/sh",
            new String[] { "-c", GET_DISK_INFO_COMMAND },
            scriptOutput, null, ExecuteCommandRequest.TARGET.TRANSPORTER);

        ExecuteCommandResponse response = pluginTransporterService.get().executeCommand(executeCommandRequest);
        if (response.isOk()) {
            String log = scriptOutput.toString();
            alerter.info(log);
            String[] lineArr = log.split("\r\n|\n");
            for (String line : lineArr) {
                if (!StringUtils.isEmpty(line)) {
                    // For "sda1 part abc-1 /mnt/transporter/vol1" the last column is the mount
                    // point and the one before it the UUID, giving abc-1 to vol1. Rows need more
                    // than two columns.
                    String[] infos = line.trim().split("\\s+");
                    int length = infos.length;
                    if (length > 2) {
                        String mountPoint = infos[length - 1];
                        String uuid = infos[length - 2];
                        // An unmounted row ends with its UUID, which does not start with "/", so
                        // it is skipped.
                        if (mountPoint.startsWith("/")) {
                            Pattern pattern = Pattern.compile(PATTERN_GET_MOUNT_POINT);
                            Matcher matcher = pattern.matcher(mountPoint);
                            if (matcher.find()) {
                                String shortMountPoint = matcher.group(1);
                                if (uuid != null && shortMountPoint != null) {
                                    result.put(uuid, shortMountPoint);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null when no context exists. Reading the context through getAndProlong differs from
     * the plain get used elsewhere.
     */
    private TransporterHost getTransporterHost(String sessionUuid) throws ItemRecoveryServiceException, BackupObjectServiceException {
        TransporterHost transporterHost = null;
        FlrSessionContext sessionContext = (FlrSessionContext) ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE", sessionUuid);
        if (sessionContext != null) {
            String proxyTransporterVid = sessionContext.getProxyTransporterVid();
            // A proxy transporter set on the session takes precedence; otherwise the host comes
            // from the repository of the session's backup object.
            if (proxyTransporterVid != null) {
                transporterHost = InventoryUtils.get(gr, proxyTransporterVid);
            } else {
                BackupObject backupObject = gr.get(BackupObject.class, sessionContext.getTargetId());
                if (Objects.isNull(backupObject)) {
                    throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.object"));
                }
                BackupRepository backupRepository = gr.reattach(backupObject.getRepository());
                // For a federated repository the actual repository is chosen from the backup
                // object and the session's savepoint, and its transporter host is used.
                if (backupRepository.isFederatedRepository()) {
                    Savepoint sp = gr.get(Savepoint.class, sessionContext.getSpId());
                    backupRepository = backupRepositoryService.getActualBackupRepository(backupObject, sp);
                }
                transporterHost = backupRepository.getTransporterHost();
            }
        }
        return transporterHost;
    }

    /**
     * Loads the session context and passes it with the request to the export operation.
     */
    public void export(ItemExportRequest request) throws ItemRecoveryServiceException {
        FlrSessionContext context = (FlrSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
        fileExportOperation.run(context, request);
    }

    /**
     * Lists only the current user's recovery sessions; other context types under the same key are
     * skipped.
     */
    public List<SessionInfo> listSessions() {
        List<SessionInfo> sessionInfoList = new ArrayList<>();
        List<Object> contexts = ephemeralDataService.getAllForUser("ITEM_RECOVERY_SERVICE", BasicAccountInfo.create().getUserId());
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (Object context : contexts) {
            if (context instanceof FlrSessionContext) {
                // The last field is the session age in whole seconds, from the context's start
                // date to the current time read once before the loop.
                sessionInfoList.add(new SessionInfo(((FlrSessionContext) context).getUuid(), SessionInfo.TYPE.FLR,
                    ((FlrSessionContext) context).getSpUuid(),
                    Seconds.secondsBetween(((FlrSessionContext) context).getStartDate(), now).getSeconds(),
                    null));
            }
        }
        return sessionInfoList;
    }
}
