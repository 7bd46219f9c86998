/*
 * Serves listing requests for a virtual mount session and returns the id of an operation record
 * that holds the listing, not the listing itself. run looks up the session context, checks its
 * per-path cache under the context lock and, on a miss, dispatches by list mode to one of four
 * builders: disk and partition roots, filesystem contents, database roots, or the contents of an
 * opened application database (mailboxes or tables). The builders share the session context: they
 * read the open result, the filesystem structure state and uuid maps, record drive-letter mappings
 * in the name resolver, and install the searcher that later search calls use. Results are cached
 * per path plus view type, and the searcher in effect is stored with each result so that a cache
 * hit can restore it.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.fss.model.FileSystemStructureState;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.mssql.model.Table;
import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.rts.exchange.core.ExchangeItemSearcher;
import com.company.product.services.rts.exchange.core.ExchangeMailboxSearcher;
import com.company.product.services.rts.exchange.core.ExchangeService;
import com.company.product.services.rts.mssql.core.MsSqlSearcher;
import com.company.product.services.rts.mssql.core.SqlRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.ListItemsResult;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DatabaseInfo;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.facade.RtsItemRecoveryFacadeListType;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so the recovery services and searchers below are injected by
 * field.
 */
@Component
public class VirtualMountListOperation extends AbstractItemRecoveryOperation {

    /**
     * Limit forced for any request starting at offset 0, so the first page fetched and cached
     * covers up to 10000 entries and later pages can often be served from that cached copy.
     */
    private static final int FIRST_ITEM_LIST_SIZE = 10000;
    /**
     * Lower bound for the limit on a cache miss: a miss with limit 50 fetches 1000 items instead.
     * It is applied after the cache check, so that check still uses the caller's limit.
     */
    private static final int ITEM_LIST_SIZE = 1000;

    /**
     * Lists MS_SQL tables when a database is opened in production mode.
     */
    @Autowired
    private SqlRecoveryService sqlRecoveryService;

    /**
     * Supplies EXCHANGE mailboxes when a database is opened, and paged item lists for NORMAL
     * listings inside a database path.
     */
    @Autowired
    private ExchangeService exchangeService;

    /**
     * Installed as the context searcher after mailboxes are listed.
     */
    @Autowired
    private ExchangeMailboxSearcher exchangeMailboxSearcher;

    /**
     * Installed as the context searcher after a page of items under a database path is listed.
     */
    @Autowired
    private ExchangeItemSearcher exchangeItemSearcher;

    /**
     * Installed as the context searcher after MS_SQL tables are listed.
     */
    @Autowired
    private MsSqlSearcher msSqlSearcher;

    /**
     * Registers an operation for the request, fills it with the listing, either cached or freshly
     * built, and returns the operation's id. Any failure, runtime errors included, is wrapped in
     * RtsItemRecoveryServiceException.
     */
    public String run(final ListPathRequest listPathRequest, final RtsItemRecoveryFacadeListType rtsItemRecoveryFacadeListType)
            throws RtsItemRecoveryServiceException {

        try {
            final String uuid = listPathRequest.getUuid();
            final String path = listPathRequest.getPath();
            Integer start = listPathRequest.getStart();
            Integer limit = listPathRequest.getLimit();

            // A start of exactly 0 replaces the caller's limit with 10000. A null start keeps the
            // limit as given.
            if (null != start && 0 == start) {
                limit = FIRST_ITEM_LIST_SIZE;
            }

            // Context is looked up by session uuid. If the lookup yields null, the first
            // dereference below throws and the catch block wraps the error.
            final VirtualMountSessionContext virtualMountSessionContext = (VirtualMountSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);

            // For searchable lists the context searcher is reset before listing and written back
            // afterwards, so the searcher left in the context is the one that matches this
            // listing.
            final boolean isSearchable = rtsItemRecoveryFacadeListType.isSearchable();

            if (isSearchable) {
                //as new list with searching asked, clean searcher
                virtualMountSessionContext.clearVirtualMountContextSearcher();
            }
            alerter.l7info("services.rts.before.list", virtualMountSessionContext.getUuid(), path, listPathRequest.getListFilter(), listPathRequest.getListMode(), start, limit);

            // The operation is created and registered before any listing work, so a failure inside
            // getListData leaves it in the operations map marked as failed.
            final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);

            FlrSessionListResult flrSessionListResult;
            // The context lock guards the operations map, the list cache and the operation state.
            // On a miss, the listing itself runs outside the lock.
            synchronized (virtualMountSessionContext.getLOCK()) {
                virtualMountSessionContext.getOperations().put(operation.getId(), operation);
                flrSessionListResult = getCachedResult(virtualMountSessionContext, path, listPathRequest.getViewType());

                // A cached page is discarded when the requested window does not fit inside it.
                // Example: for a cached start of 0 and count of 10000, start 0 with limit 10000
                // ends at 10000 and is kept, while start 9500 with limit 1000 ends at 10500 and
                // forces a fresh listing. The check runs only when start, limit and the cached
                // start and count are all non-null; otherwise any cached result is used as it is.
                if (Objects.nonNull(flrSessionListResult) && Objects.nonNull(start) && Objects.nonNull(limit) && Objects.nonNull(flrSessionListResult.getStart())
                        && Objects.nonNull(flrSessionListResult.getCount()) && (start < flrSessionListResult.getStart() || start > (flrSessionListResult.getStart() + flrSessionListResult.getCount())
                        || (start + limit) > (flrSessionListResult.getStart() + flrSessionListResult.getCount()))) {
                    alerter.l7info("services.rts.list.cache2", virtualMountSessionContext.getUuid(), path);
                    flrSessionListResult = null;
                }
            }


            // A null result, even one cached earlier, counts as a miss and triggers a fresh
            // listing.
            if (Objects.nonNull(flrSessionListResult)) {
                alerter.l7info("services.rts.list.cache", virtualMountSessionContext.getUuid(), path);
            } else {
                if (Objects.nonNull(limit) && limit < ITEM_LIST_SIZE) {
                    limit = ITEM_LIST_SIZE;
                }
                flrSessionListResult = getListData(listPathRequest, path, virtualMountSessionContext, operation, start, limit, listPathRequest.getViewType());
                // The searcher set during listing, for example by the table or mailbox builders,
                // is stored on the result so that it travels with the cached copy.
                if (Objects.nonNull(flrSessionListResult)) flrSessionListResult.setVirtualMountContextSearcher(virtualMountSessionContext.getVirtualMountContextSearcher());
                synchronized (virtualMountSessionContext.getLOCK()) {
                    // The key is built the same way as in getCachedResult; if the two differ,
                    // every later lookup for this path misses.
                    final String cacheKey = (listPathRequest.getViewType() == null) ? path : path + listPathRequest.getViewType();
                    // addResultToCache always stores a null result; a non-null result may be
                    // rejected based on its object count.
                    addResultToCache(virtualMountSessionContext, cacheKey, flrSessionListResult);
                }
            }

            synchronized (virtualMountSessionContext.getLOCK()) {
                // The result is published under the lock because the operation is reachable
                // through the shared operations map.
                operation.setResult(flrSessionListResult).setSucceeded();
            }
            if (isSearchable) {
                // save searcher as it could be changed while listing (e.g. for mssql)
                virtualMountSessionContext.setVirtualMountSessionListResult(flrSessionListResult);
                // On a cache hit this restores the searcher saved with the cached result,
                // replacing the one cleared at the start.
                if (Objects.nonNull(flrSessionListResult)) virtualMountSessionContext.setVirtualMountContextSearcher(flrSessionListResult.getVirtualMountContextSearcher());
            }

            // Callers receive only the id; the listing is reached through the operation stored in
            // the context.
            return operation.getId();
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Dispatches on list mode. An unhandled mode leaves the result null, which is logged as "null"
     * and returned. Any throwable marks the operation failed before it is rethrown to run.
     */
    private FlrSessionListResult getListData(final ListPathRequest listPathRequest, final String path,
                                             final VirtualMountSessionContext virtualMountSessionContext,
                                             final ItemRecoveryOperation operation, final Integer start,
                                             final Integer limit, final FlrConstants.RECOVERY_VIEW_TYPE viewType) throws GenericException, RtsItemRecoveryServiceException {
        FlrSessionListResult flrSessionListResult = null;
        try {
            switch (listPathRequest.getListMode()) {
                case NORMAL:
                    flrSessionListResult = listItems(path, virtualMountSessionContext, operation, start, limit);
                    break;
                case FS_ROOT:
                    flrSessionListResult = listRootFilesystem(path, virtualMountSessionContext, viewType);
                    break;
                case APP_ROOT:
                    flrSessionListResult = listRootApplicationDatabase(path, virtualMountSessionContext);
                    break;
                case APP_CONTENTS:
                    flrSessionListResult = openApplicationDatabase(path, virtualMountSessionContext);
                    break;
                default:
                    break;
            }

            alerter.l7info("services.rts.list.done", virtualMountSessionContext.getUuid(), Objects.isNull(flrSessionListResult) ? "null" : flrSessionListResult.getObjectCount(), path);

            return flrSessionListResult;
        } catch (final Throwable t) {
            operation.setFailed();
            throw t;
        }
    }

    /**
     * The key is the path with the view type's string form appended when a view type is given, and
     * the path alone otherwise.
     */
    private FlrSessionListResult getCachedResult(final VirtualMountSessionContext virtualMountSessionContext, final String path,
                                                 final FlrConstants.RECOVERY_VIEW_TYPE viewType) {
        final String cachePath = (viewType != null) ? path + viewType : path;
        return virtualMountSessionContext.getListResultCache().get(cachePath);
    }

    /**
     * Paths the agent context reports as in its list are paged through listApplicationDatabase;
     * all other paths go to listFilesystem, which ignores start and limit.
     */
    private FlrSessionListResult listItems(final String path, final VirtualMountSessionContext context,
                                           final ItemRecoveryOperation operation, final Integer start,
                                           final Integer limit) throws GenericException {
        final AgentSessionContext agentSessionContext = context.getAgentSessionContext();
        return agentSessionContext.isPathInList(path) ?
                listApplicationDatabase(path, context, start, limit) :
                listFilesystem(path, context, operation);
    }

    /**
     * Only a default branch exists, so every application type lists the filesystem the same way.
     */
    private FlrSessionListResult listFilesystem(final String path, final VirtualMountSessionContext context, final ItemRecoveryOperation operation) throws GenericException {
        final AgentSessionContext agentSessionContext = context.getAgentSessionContext();
        switch (agentSessionContext.getApplicationType()) {
            default:
                // Example: "/disk1" splits to ["", "disk1"], trimmed to ["disk1"]; with a single
                // component, the partitions of the disk whose uuid is "disk1" are returned.
                // "/disk1/dir" keeps two components and is listed through the mount session.
                String[] pathComponents = path.split("/");
                if (pathComponents.length > 0 && "".equals(pathComponents[0])) {
                    pathComponents = Arrays.copyOfRange(pathComponents, 1, pathComponents.length);
                }
                Object[] os;
                // With one component and no open result, no matching disk or a disk without
                // partitions, the result is the empty list.
                if (pathComponents.length == 1) {
                    final VirtualMountOpenResult virtualMountOpenResult = RtsUtils.findOpenOperationResult(context);
                    os = FlrConstants.EMPTY_LIST;
                    if (Objects.nonNull(virtualMountOpenResult)) {
                        for (final VirtualMountDisk virtualMountDisk : virtualMountOpenResult.getDisks()) {
                            if (virtualMountDisk.getUuid().equals(pathComponents[0])) {
                                os = Objects.nonNull(virtualMountDisk.getPartitions()) ? virtualMountDisk.getPartitions() : FlrConstants.EMPTY_LIST;
                                break;
                            }
                        }
                    }
                } else {
                    final ListRequest listRequest = new ListRequest(path, null, null, null, null);
                    // The request is recorded on the operation and the operation is marked started
                    // under the lock before the session call.
                    synchronized (context.getLOCK()) {
                        operation.setRequest(listRequest).setStarted();
                    }
                    os = context.getVirtualMountSession().list(listRequest).getFiles();
                    // A null file array becomes the empty list, so the sort and the count below do
                    // not dereference null.
                    if (Objects.isNull(os)) os = FlrConstants.EMPTY_LIST;
                    // Sorted in place, folders first and then by name ignoring case.
                    sortFilesystemResult((NamedRestorableItem[]) os);
                }

                if (Objects.isNull(os)) return null;

                // Every entry is returned at once, and the count equals the array length.
                return new FlrSessionListResult((RestorableItem[]) os, path, true, false, FlrConstants.LIST_RESULT.OK, null, null, os.length);
        }
    }

    /**
     * Opens a database path for APP_CONTENTS and lists its top-level items: mailboxes for EXCHANGE
     * and tables for MS_SQL. Other application types give null.
     */
    private FlrSessionListResult openApplicationDatabase(final String path, final VirtualMountSessionContext virtualMountSessionContext) throws RtsItemRecoveryServiceException {
        final AgentSessionContext agentSessionContext = virtualMountSessionContext.getAgentSessionContext();

        NamedRestorableItem[] items = null;
        FlrConstants.LIST_RESULT listCallResult = FlrConstants.LIST_RESULT.OK;
        switch (agentSessionContext.getApplicationType()) {
            case EXCHANGE:
                // Outside production mode, database info and a single fixed mailbox folder are
                // produced directly, with no service call.
                if (!VersionService.isProductionMode()) {
                    agentSessionContext.addDatabaseInfo(path, new DatabaseInfo("EmulatedDbName", null, null));
                    if (!agentSessionContext.isDatabaseInList(path)) {
                        agentSessionContext.addDatabasePath(path);
                    }
                    items = new NamedRestorableItem[] {
                            new Folder("123", "test", Folder.TYPE.MAILBOX)
                    };
                } else {
                    items = getExchangeMailboxes(agentSessionContext, path);
                    // The path is added as a database path only when it is not already present, so
                    // repeated opens add no duplicates.
                    if (!agentSessionContext.isDatabaseInList(path)) {
                        agentSessionContext.addDatabasePath(path);
                    }
                    // The searcher is installed only after the mailboxes are fetched; if fetching
                    // throws, the context keeps whatever searcher it had.
                    activateExchangeMailboxSearcher(virtualMountSessionContext);
                }
                break;
            case MS_SQL: {
                if (!VersionService.isProductionMode()) {
                    agentSessionContext.addDatabaseInfo(path, new DatabaseInfo("EmulatedDbName", null, null));
                    items = new NamedRestorableItem[] {
                            new Table("123", "dbo.Product"),
                            new Table("1234", "dbo.Marketing"),
                            new Table("12344", "dbo.Student"),
                            new Table("12346", "dbo.Price"),
                            new Table("12334", "dbo.Customers"),
                            new Table("156234", "dbo.Invoices"),
                            new Table("12534", "dbo.Sellers"),
                            new Table("123234", "dbo.Clients"),
                            new Table("143234", "dbo.Accountant"),
                            new Table("12345", "dbo.Persons")
                    };
                } else {
                    final ListItemsResult tables = sqlRecoveryService.listTables(agentSessionContext, path);
                    // PERMISSIONS and STOPPED_INSTANCE become the result code while the returned
                    // item list is still mapped. Any other error aborts with
                    // FeatureNotSupportedException.
                    if (tables.getError() != null) {
                        switch (tables.getError()) {
                            case PERMISSIONS:
                                listCallResult = FlrConstants.LIST_RESULT.PERMISSIONS;
                                break;
                            case STOPPED_INSTANCE:
                                listCallResult = FlrConstants.LIST_RESULT.STOPPED_INSTANCE;
                                break;
                            default:
                                throw new FeatureNotSupportedException();
                        }
                    }
                    // Each table name serves as both the id and the name of its Table item.
                    items = tables.getItems().stream().map(n -> new Table(n, n)).toArray(NamedRestorableItem[]::new);
                    virtualMountSessionContext.setVirtualMountContextSearcher(msSqlSearcher);
                }
            }
            break;
            default:
                break;
        }

        FlrSessionListResult flrSessionListResult = null;
        // Items stay null only for unhandled application types; in that case nothing is logged and
        // null is returned.
        if (Objects.nonNull(items)) {
            alerter.l7info("services.olr.opened.session", virtualMountSessionContext.getUuid(), path);
            flrSessionListResult = new FlrSessionListResult(items, path, true, false, listCallResult, null, null, items.length);
        }
        return flrSessionListResult;
    }

    private void activateExchangeMailboxSearcher(final VirtualMountSessionContext virtualMountSessionContext) {
        virtualMountSessionContext.setVirtualMountContextSearcher(exchangeMailboxSearcher);
    }

    private NamedRestorableItem[] getExchangeMailboxes(final AgentSessionContext agentSessionContext, final String path) {
        return exchangeService.getMailboxes(agentSessionContext, path).toArray(new NamedRestorableItem[] {});
    }

    /**
     * Pages through the items under a database path. Only EXCHANGE is handled; any other type
     * throws FeatureNotSupportedException.
     */
    private FlrSessionListResult listApplicationDatabase(final String path, final VirtualMountSessionContext context,
                                                         final Integer start, final Integer limit) {

        final FlrConstants.APP_TYPE applicationType = context.getAgentSessionContext().getApplicationType();
        switch (applicationType) {
            case EXCHANGE:
                final ItemListDescriptor<? extends ExchangeItem> itemListDescriptor = getExchangeItemListDescriptor(context, path, start, limit);
                // The searcher is switched to the item searcher after the page is fetched.
                activateExchangeItemSearcher(context);
                final NamedRestorableItem[] items = itemListDescriptor.getItems().toArray(new NamedRestorableItem[]{});
                // Example for the more flag below: a total of 2500 with start 1000 and 1000 items
                // returned gives 2500 > 2000, so more items remain. A null start counts as 0.
                int itemTotalCount = itemListDescriptor.getItemTotalCount();

                // The "more" flag is set when the total count exceeds the start offset plus the
                // items returned on this page.
                return new FlrSessionListResult(items, path, itemTotalCount > (Objects.nonNull(start) ? start : 0) + items.length, false, true, true, start, limit, itemTotalCount);
            default:
                throw new FeatureNotSupportedException("Not supported application type " + applicationType);
        }
    }

    private void activateExchangeItemSearcher(final VirtualMountSessionContext virtualMountSessionContext) {
        virtualMountSessionContext.setVirtualMountContextSearcher(exchangeItemSearcher);
    }

    private ItemListDescriptor<? extends ExchangeItem> getExchangeItemListDescriptor(final VirtualMountSessionContext virtualMountSessionContext, final String path,
                                                                                     final Integer start, final Integer limit) {
        return exchangeService.getItemListDescriptor(virtualMountSessionContext, path, start, limit, null);
    }

    /**
     * Database roots come from the open operation result. A missing result or database array gives
     * an empty list rather than null.
     */
    private FlrSessionListResult listRootApplicationDatabase(final String path, final VirtualMountSessionContext virtualMountSessionContext) {
        synchronized (virtualMountSessionContext.getLOCK()) {
            final VirtualMountOpenResult virtualMountOpenResult = RtsUtils.findOpenOperationResult(virtualMountSessionContext);
            final Object[] os = Objects.isNull(virtualMountOpenResult) || Objects.isNull(virtualMountOpenResult.getDatabases()) ?
                    FlrConstants.EMPTY_LIST :
                    virtualMountOpenResult.getDatabases();
            return new FlrSessionListResult((RestorableItem[]) os, path, true, true, FlrConstants.LIST_RESULT.OK, null, null, os.length);
        }
    }

    /**
     * Builds the root entries of the filesystem view. The HARD_DRIVES_PARTITIONS view returns the
     * raw disks. Other views return partitions labelled by drive letter or mount point taken from
     * the filesystem structure state, plus a "/" folder for a root volume, and record each label's
     * disk-part name in the resolver. Runs under the context lock because it changes partitions
     * and the resolver.
     */
    private FlrSessionListResult listRootFilesystem(final String path, final VirtualMountSessionContext context, final FlrConstants.RECOVERY_VIEW_TYPE viewType) {
        synchronized (context.getLOCK()) {
            final VirtualMountOpenResult result = RtsUtils.findOpenOperationResult(context);
            // With no open result or no disks, the context's OLR support flag is passed in place
            // of the fixed true used elsewhere.
            if (result == null || result.getDisks() == null) {
                return new FlrSessionListResult((RestorableItem[]) FlrConstants.EMPTY_LIST, path, context.isOlrSupport(), false, FlrConstants.LIST_RESULT.OK, null, null, FlrConstants.EMPTY_LIST.length);
            }
            final VirtualMountDisk disks[] = result.getDisks();
            if (viewType == FlrConstants.RECOVERY_VIEW_TYPE.HARD_DRIVES_PARTITIONS) {
                return new FlrSessionListResult(disks, path, true, true, FlrConstants.LIST_RESULT.OK, null, null, disks.length);
            }

            final FileSystemStructureState fss = context.getFileSystemStructureState();
            final Map<String, String> partUuidMap = context.getPartUuidMap();
            final Map<String, String> uuidMap = context.getUuidMap();
            // Without a structure state the volume list is empty, so every volume lookup below
            // fails and partitions go through generateNoLetter.
            final List<FileSystemStructureState.Volume> volumes = fss == null ? Collections.emptyList() : fss.getVolumes();

            // A missing structure state is treated as a Windows backup.
            final boolean isWindowsBackup = fss == null || fss.isWindows();
            final FilesystemObjectNameResolver resolver = context.getResolver();
            // The counter is passed to and returned from each generateNoLetter call, and
            // incremented here when a title is generated locally, so generated titles stay
            // numbered in sequence across all disks.
            int noLetterCounter = 1;

            final List<RestorableItem> list = new ArrayList<>();

            // Mappings are merged from all disks; a key present on several disks keeps the value
            // from the last one.
            final Map<String, String> mapping = collectMapping(disks);

            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                alerter.l7info("services.rts.init.session.result.fss.mapping.info", entry.getKey(), entry.getValue());
            }

            // Windows backup without partition uuids: use drive letters or volume GUIDs from mount paths
            if (isWindowsBackup && (partUuidMap == null || partUuidMap.isEmpty())) {

                for (final VirtualMountDisk disk : disks) {
                    // Disks without partitions add nothing.
                    if (disk.getPartitions() == null || disk.getPartitions().length == 0) continue;
                    for (final VirtualMountPartition partition : disk.getPartitions()) {
                        final String mountPath = partition.getMountPath();
                        final String diskPartName = resolver.getDiskPartNameByMountPath(mountPath);
                        // A partition that already has a drive letter is listed under that letter.
                        if (partition.getDriveLetter() != null && !partition.getDriveLetter().isEmpty()) {
                            final String driveLetter = partition.getDriveLetter();

                            saveMappingResult(resolver, driveLetter, diskPartName);
                            list.add(partition);
                        } else if (mountPath != null && mountPath.contains("{") && mountPath.contains("}")) {
                            // Takes the text between the first "{" and the first "}" of the mount
                            // path, lowercased; for "x{AB12}y" this gives "ab12".
                            String uuid = mountPath.substring(mountPath.indexOf("{") + 1, mountPath.indexOf("}"));
                            uuid = uuid.toLowerCase();

                            final String originalUuid = RtsUtils.findOriginalUuidFromMapping(uuid, mapping);
                            final FileSystemStructureState.Volume volume = getVolume(volumes, originalUuid);
                            // A matched volume with a drive letter gives that letter to the
                            // partition; otherwise the partition gets a generated name.
                            if (volume != null && volume.getDriveLetter() != null && !volume.getDriveLetter().isEmpty()) {
                                final String driveLetter = volume.getDriveLetter();
                                partition.setDriveLetter(driveLetter);

                                saveMappingResult(resolver, driveLetter, diskPartName);
                                list.add(partition);
                            } else {
                                noLetterCounter = RtsUtils.generateNoLetter(partition, isWindowsBackup, noLetterCounter, resolver, list);
                                alerter.l7info("services.rts.init.session.result.fss.no.mapping.windows", uuid, originalUuid);
                            }
                        } else {
                            noLetterCounter = RtsUtils.generateNoLetter(partition, isWindowsBackup, noLetterCounter, resolver, list);
                            alerter.l7info("services.rts.init.session.result.fss.no.mapping.windows", null, null);
                        }
                    }
                }
            } else {
                // Otherwise partitions are matched by device path: non-PHY disks through the disk
                // mappings, PHY disks through the uuid and partition-uuid maps.
                for (final VirtualMountDisk disk : disks) {
                    if (disk.getPartitions() == null || disk.getPartitions().length == 0) continue;
                    for (VirtualMountPartition partition : disk.getPartitions()) {
                        final String devicePath = partition.getDevice();
                        String originalUuid = null;
                        final String diskPartName = resolver.getDiskPartNameByMountPath(partition.getMountPath());

                        if (disk.getType() != VirtualMountDisk.DISK_TYPE.PHY) {
                            // Dashes are removed from the device path, and the first mapping entry
                            // whose value appears in it gives the original uuid. The HashMap's
                            // iteration order decides which entry wins when several match.
                            final String devicePathReplaced = devicePath.replaceAll("-", "");
                            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                                if (devicePathReplaced.contains(entry.getValue())) {
                                    originalUuid = entry.getKey();
                                    break;
                                }
                            }

                            if (originalUuid == null) {
                                noLetterCounter = RtsUtils.generateNoLetter(partition, isWindowsBackup, noLetterCounter, resolver, list);
                            } else {
                                // The text after the last dash narrows the volume search; "a-b-c"
                                // gives "c", and a path without a dash is used whole.
                                final String lastPart = devicePath.substring(devicePath.lastIndexOf("-") + 1);
                                final FileSystemStructureState.Volume volume = RtsUtils.findLvmVolume(volumes, originalUuid, lastPart);
                                if (volume == null) {
                                    noLetterCounter = RtsUtils.generateNoLetter(partition, isWindowsBackup, noLetterCounter, resolver, list);
                                } else {
                                    String driveLetter = volume.getMountPoint();
                                    // A root volume, meaning one mounted at "/" or a boot volume
                                    // without a mount point in a non-Windows backup, is shown as a
                                    // "/" folder built from the partition's size and files. The
                                    // partition then takes "/" as its label and is not listed
                                    // separately.
                                    if (((driveLetter == null || driveLetter.isEmpty()) && !isWindowsBackup && volume.isBoot()) || (driveLetter != null && driveLetter.equals("/"))) {
                                        driveLetter = "/";
                                        VirtualMountFolder folder = new VirtualMountFolder("/", partition.getSize(), 0L, partition.getFiles());
                                        list.add(folder);
                                    }

                                    // Only a volume without any mount point adds the partition
                                    // itself, under a generated title. A mount point other than
                                    // "/" labels the partition and records the mapping without
                                    // adding the partition to the list.
                                    if (driveLetter == null || driveLetter.isEmpty()) {
                                        driveLetter = RtsUtils.generateNoLetterTitle(isWindowsBackup, noLetterCounter++);
                                        list.add(partition);
                                    }
                                    partition.setDriveLetter(driveLetter);
                                    final String _diskPartName = resolver.getDiskPartNameByMountPath(partition.getMountPath());
                                    saveMappingResult(resolver, driveLetter, _diskPartName);
                                }
                            }
                        } else {
                            // For PHY disks, both ids are looked up by device path; if both are
                            // missing or empty, the partition gets a generated name.
                            final String uuid = uuidMap == null ? null : uuidMap.get(devicePath);
                            final String partUuid = partUuidMap == null ? null : partUuidMap.get(devicePath);
                            if ((uuid == null || uuid.isEmpty()) && (partUuid == null || partUuid.isEmpty())) {
                                noLetterCounter = RtsUtils.generateNoLetter(partition, isWindowsBackup, noLetterCounter, resolver, list);
                                alerter.l7info("services.rts.init.session.result.fss.no.mapping", devicePath, partUuid, uuid);
                            } else {
                                // The partition uuid is preferred over the filesystem uuid when
                                // both are present.
                                originalUuid = RtsUtils.findOriginalUuidFromMapping(ObjectUtils.firstNonNull(partUuid, uuid), mapping);

                                FileSystemStructureState.Volume volume;
                                // With no original uuid from the mapping, an exact match on the
                                // filesystem uuid is used; otherwise the substring match in
                                // findCandidate is used.
                                if (originalUuid == null) {
                                    volume = getVolumeByUuid(volumes, uuid);
                                } else {
                                    volume = getVolume(volumes, originalUuid);
                                }

                                // As a fallback, another device sharing the same filesystem uuid
                                // is looked up, and the volume recorded for that device's path is
                                // used.
                                if (volume == null) {
                                    final String candidateDevice = findDeviceWithDuplicatedUuid(uuid, devicePath, uuidMap);
                                    if (candidateDevice != null) {
                                        volume = getVolumeByDevice(volumes, candidateDevice);
                                    }
                                }

                                if (volume == null) {
                                    noLetterCounter = RtsUtils.generateNoLetter(partition, isWindowsBackup, noLetterCounter, resolver, list);
                                    alerter.l7info("services.rts.init.session.result.fss.no.mapping", devicePath, partUuid, uuid);
                                } else {
                                    // Windows backups label by drive letter, others by mount
                                    // point.
                                    String driveLetter = isWindowsBackup ? volume.getDriveLetter() : volume.getMountPoint();
                                    // Unlike the non-PHY branch, driveLetter is not set to "/"
                                    // here. A boot volume without a mount point therefore adds the
                                    // "/" folder and then the partition under a generated title.
                                    // In a non-Windows backup, a volume mounted at "/" adds only
                                    // the folder.
                                    if (((driveLetter == null || driveLetter.isEmpty()) && !isWindowsBackup && volume.isBoot()) || (driveLetter != null && driveLetter.equals("/"))) {
                                        VirtualMountFolder folder = new VirtualMountFolder("/", partition.getSize(), 0L, partition.getFiles());
                                        list.add(folder);
                                    }

                                    if (driveLetter == null || driveLetter.isEmpty()) {
                                        driveLetter = RtsUtils.generateNoLetterTitle(isWindowsBackup, noLetterCounter++);
                                        list.add(partition);
                                    } else {
                                        // Windows partitions with a letter are listed. Non-Windows
                                        // partitions with a mount point are labelled and mapped
                                        // but appear only through the "/" folder, and only when
                                        // that mount point is "/".
                                        if (isWindowsBackup) {
                                            list.add(partition);
                                        }
                                    }

                                    partition.setDriveLetter(driveLetter);
                                    saveMappingResult(resolver, driveLetter, diskPartName);
                                }
                            }
                        }
                    }
                }
            }

            // The order follows disk and partition order, with each "/" folder placed where its
            // partition was processed.
            final NamedRestorableItem[] array = list.toArray(new NamedRestorableItem[0]);
            return new FlrSessionListResult(array, path, true, true, FlrConstants.LIST_RESULT.OK, null, null, array.length);
        }
    }

    private FileSystemStructureState.Volume getVolume(final List<FileSystemStructureState.Volume> volumes, final String originalUuid) {
        return findCandidate(volumes, originalUuid);
    }

    /**
     * Exact, case-sensitive comparison against the filesystem uuid; the first volume in list order
     * wins.
     */
    private FileSystemStructureState.Volume getVolumeByUuid(final List<FileSystemStructureState.Volume> volumes, final String uuid) {
        for (FileSystemStructureState.Volume volume : volumes) {
            if (volume.getUuid() != null && volume.getUuid().equals(uuid)) {
                return volume;
            }
        }

        return null;
    }

    /**
     * Matches on the volume path, considering only volumes that have a uuid.
     */
    private FileSystemStructureState.Volume getVolumeByDevice(final List<FileSystemStructureState.Volume> volumes, final String device) {
        for (FileSystemStructureState.Volume volume : volumes) {
            if (volume.getUuid() != null && volume.getPath().equals(device)) {
                return volume;
            }
        }

        return null;
    }

    /**
     * Returns the first other device that maps to the same uuid. The map's iteration order decides
     * which device is returned when several share it.
     */
    private String findDeviceWithDuplicatedUuid(final String uuid, final String device, final Map<String, String> uuidMap) {
        for (Map.Entry<String, String> entry : uuidMap.entrySet()) {
            if (entry.getValue().equals(uuid) && !entry.getKey().equals(device)) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Returns the first volume whose lowercased uuid or partition uuid contains originalUuid,
     * which is compared as given. Example: "ab12" matches a volume uuid "AB12-CD". Ids of two
     * characters or fewer never match.
     */
    private FileSystemStructureState.Volume findCandidate(final List<FileSystemStructureState.Volume> volumes, final String originalUuid) {
        if (originalUuid == null || originalUuid.length() <= 2) return null;

        for (FileSystemStructureState.Volume volume : volumes) {
            final String uuid = volume.getUuid() == null ? "" : volume.getUuid().toLowerCase();
            final String partitionUuid = volume.getPartitionUuid() == null ? "" : volume.getPartitionUuid().toLowerCase();
            if(!uuid.contains(originalUuid) && !partitionUuid.contains(originalUuid)) continue;
            return volume;
        }

        return null;
    }

    private Map<String, String> collectMapping(final VirtualMountDisk[] disks) {
        final Map<String, String> mapping = new HashMap<>();

        for (final VirtualMountDisk disk : disks) {
            if (disk.getMappings() != null) {
                mapping.putAll(disk.getMappings());
            }
        }

        return mapping;
    }

    /**
     * The first label wins: an existing mapping for the drive letter is left unchanged and nothing
     * is logged.
     */
    private void saveMappingResult(final FilesystemObjectNameResolver resolver, final String driveLetter, final String diskPartName) {
        final String existsValue = resolver.getDiskPartNameByDriveLetter(driveLetter);
        if (existsValue != null) return;

        resolver.putDriveLetterToDiskPartName(driveLetter, diskPartName);
        alerter.l7info("services.rts.init.session.result.fss.mapping", driveLetter, diskPartName);
    }

    /**
     * Null results are always stored; non-null ones only when willBeCached accepts their object
     * count. A rejection leaves any earlier entry under the key in place.
     */
    private void addResultToCache(final VirtualMountSessionContext virtualMountSessionContext, final String path, final FlrSessionListResult flrSessionListResult) {
        final String uuid = virtualMountSessionContext.getUuid();
        if (Objects.isNull(flrSessionListResult) || willBeCached(flrSessionListResult.getObjectCount())) {
            final Map<String, FlrSessionListResult> listResultCache = virtualMountSessionContext.getListResultCache();
            listResultCache.put(path, flrSessionListResult);
            alerter.l7info("services.rts.caching.ok", uuid, path);
        } else {
            alerter.l7info("services.rts.caching.reject", uuid, path);
        }
    }

    /**
     * Example: folder "b", file "A.txt" and folder "a" sort to "a", "b", "A.txt", since folders
     * come first and names compare ignoring case.
     */
    private void sortFilesystemResult(final NamedRestorableItem[] files) {
        Arrays.sort(files, (f1, f2) -> {
            final boolean f1Folder = f1 instanceof VirtualMountFolder;
            final boolean f2Folder = f2 instanceof VirtualMountFolder;
            if (!f1Folder && !f2Folder) return f1.getName().compareToIgnoreCase(f2.getName());
            if (f1Folder && f2Folder) return f1.getName().compareToIgnoreCase(f2.getName());
            return f1Folder ? -1 : 1;
        });
    }
}
