/*
 * Stores and reads OneDrive records for Office 365 discovery through the GenericResolver, and
 * every public method wraps any Throwable in Office365DiscoveryServiceException. The two discover
 * methods take a Graph Drive from a DiscoverOneDriveRequest and look up the record that matches
 * both the request's discovery item and the drive id. They then take an exclusive lock, either on
 * the stored entity or, for a new record, on a string key. Next they copy the drive's quota and
 * owner data onto the record and save it inside a resolver write block. The lock is released in a
 * finally block on every exit. User drives get their condition from the owner's license, while
 * group drives take their owner from the "group" entry of the owner's additional data.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverOneDriveRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.User;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class OneDriveService {
    /**
     * Receives the start, end and warning messages for each discovered drive.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Used only when GlobalSettingsService reports debug mode, to dump the whole Graph Drive
     * object recursively.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Serves every query, save and write block here, and is also passed to LockUtils to name the
     * activity that blocks a lock.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    /**
     * A single owner is shared by every lock this service takes, whether the lock is on an entity
     * or on a string key.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 One drive service");


    /**
     * Results come back ordered by Restriction.NAME_ASC_CI.
     */
    public List<OneDrive> getByDiscoveryItem(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(OneDrive.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }


    public List<OneDrive> getByTypeGroup(Office365TypeGroup typeGroup) throws Office365DiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(OneDrive.class, Restriction.NAME_ASC_CI, "office365TypeGroup", typeGroup);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * The whole list is passed as the "guid" attribute value, and no ordering is requested.
     */
    public List<OneDrive> getByGuids(final List<String> guidList) throws Office365DiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(OneDrive.class, null, "guid", guidList);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Counts records in the resolver without loading them.
     */
    public int getOneDriveCount(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException{
        try {
            return gr.getInstanceCount(OneDrive.class, null, "discoveryItem", di);
        } catch (Throwable t) {
            throw  new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Sums the "usedSize" attribute over every record of the discovery item.
     */
    public long getOneDrivesSize(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException{
        try {
            return gr.getSum(OneDrive.class, null, "usedSize", "discoveryItem", di);
        } catch (Throwable t) {
            throw  new Office365DiscoveryServiceException(t);
        }
    }


    /**
     * The condition is set on the passed object before saving, so if the save throws, the caller's
     * object still holds the new condition.
     */
    public void setCondition(final OneDrive oneDrive, final Hierarchical.CONDITION condition)
            throws Office365DiscoveryServiceException {
        try {
            oneDrive.setCondition(condition);
            gr.save(oneDrive);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }


    /**
     * Returns null when the drive has no id or the item has duplicate records. Returns the record
     * untouched, possibly a new unsaved instance, when the lock is refused. Otherwise returns the
     * saved record.
     */
    public OneDrive discoverUserOneDrive(final ExchangeGraphService exchangeGraphService,
                                         final DiscoverOneDriveRequest request) throws Office365DiscoveryServiceException {
        LockResult lock = null;
        try {
            final Office365DiscoveryItem di = request.getDi();
            final Drive drive = request.getDrive();

            final String displayName = drive.getName();
            alerter.l7info(
                    Options.prefixedBy(di),
                    "office365.services.discovery.item.start",
                    displayName, Office365Utils.getClassName(drive)
            );

            if (GlobalSettingsService.isDebugMode()) {
                alerterDump.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.item.start.dump",
                        Office365Utils.getClassName(drive), ReflectionToStringBuilder.toString(drive, ToStringRecursiveStyle.getInstance())
                );
            }

            // Without a drive id, neither the lookup below nor the lock key can be built, so the
            // drive is skipped with a warning.
            if (drive.getId() == null || drive.getId().isEmpty()) {
                alerter.l7warn(
                        "office365.services.discovery.item.no.id",
                        displayName, Office365Utils.getClassName(drive)
                );
                return null;
            }

            // Matching on both the discovery item and the guid keeps the same drive under a
            // different discovery item as a separate record.
            final List<OneDrive> candidates = gr.getMultipleByAttribute(OneDrive.class, null,
                    "discoveryItem", di,
                    "guid", drive.getId()
            );

            // When more than one record matches, the method warns and skips the drive instead of
            // choosing one to update.
            if (candidates.size() > 1) {
                alerter.l7warn(
                        "office365.services.discovery.item.duplicates",
                        Office365Utils.getPluralClassName(drive), drive.getId()
                );
                return null;
            }

            // A new OneDrive has a null id until it is saved, and the next branch uses that null
            // to choose the kind of lock.
            OneDrive oneDrive = candidates.size() == 1 ? candidates.get(0) : new OneDrive();

            if (oneDrive.getId() != null) {
                lock = lockService.lock(LockRequest.exclusive(oneDrive, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                // A new record has no entity to lock yet, so a string key is locked instead: drive
                // id "abc" and discovery item id 42 give "abc_42".
                final String lockUuid = createLockUuid(di, drive);
                final LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
                lock = lockService.lock(lockRequest);
                // Once the key lock is held, the query is repeated. If another caller saved the
                // record in the meantime, the key lock is dropped and the method starts again, so
                // the existing-record path locks that entity instead of creating a second record.
                if (!lock.notGranted() && !gr.getMultipleByAttribute(OneDrive.class, null,
                        "discoveryItem", di, "guid", drive.getId()).isEmpty()) {
                    lockService.unlock(lock);
                    // Setting lock to null keeps the finally block from unlocking a lock that was
                    // already released.
                    lock = null;
                    return discoverUserOneDrive(exchangeGraphService, request);
                }
            }

            // When the lock is refused, the warning names the blocking activity and the record is
            // returned without changes.
            if (lock.notGranted()) {
                alerter.l7warn(
                        "office365.services.discovery.item.cannot.lock",
                        displayName, Office365Utils.getClassName(drive), Office365Utils.getClassName(drive),
                        LockUtils.getBlockingActivity(lock, gr)
                );
                return oneDrive;
            }

            // The guid and the added timestamp are set only on a new record, so an existing record
            // keeps the time it was first seen.
            if (oneDrive.getId() == null) {
                oneDrive.setGuid(drive.getId())
                        .setAdded(request.getTimestamp());
            }

            oneDrive.setDiscoveryItem(request.getDi()).setOffice365TypeGroup(request.getTypeGroup());

            // First the mailbox stored for the same discovery item under the owner's user id is
            // checked, and its license flag decides. If there is no such mailbox, the user is
            // fetched from Graph. No license gives NOT_FOUND; if neither a mailbox nor a user is
            // found, the condition stays NORMAL.
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            final ExchangeMailbox mb = gr.getSingleByAttribute(ExchangeMailbox.class, null,
                    "discoveryItem", di,
                    "guid", drive.getOwner().getUser().getId());

            if (mb != null) {
                if (!mb.isHasLicense()) condition = Hierarchical.CONDITION.NOT_FOUND;
            } else {
                final User user = exchangeGraphService.getUserById(drive.getOwner().getUser().getId());
                if (user != null) {
                    if (!Office365Utils.hasLicense(user)) condition = Hierarchical.CONDITION.NOT_FOUND;
                }
            }

            oneDrive.setCondition(condition);

            // The name is set from the drive here, but for drives other than document libraries it
            // is overwritten below with the owner's display name.
            oneDrive.setName(drive.getName())
                    .setDriveType(OneDrive.DriveTypeEnum.fromValue(drive.getDriveType()))
                    .setStorageState(OneDrive.StorageStateEnum.fromValue(drive.getQuota().getState()))
                    .setWebUrl(drive.getWebUrl())
                    .setTotalSize(drive.getQuota().getTotal())
                    .setUsedSize(drive.getQuota().getUsed())
                    .setRemainingSize(drive.getQuota().getRemaining())
                    .setDeletedSize(drive.getQuota().getDeleted())
                    .setUpdated(request.getTimestamp())
                    .setOwnerType(Office365Constants.OWNER_TYPE.USER)
                    .setIgnoreLicenseCounting(false)
            ;

            // For every drive type except DOCUMENT_LIBRARY, the owner user's id and display name
            // become the owner fields and the name. The license-counting flag is true only when
            // the owner's id appears in the request's list. Document libraries keep the false
            // value set above.
            if (oneDrive.getDriveType() != OneDrive.DriveTypeEnum.DOCUMENT_LIBRARY) {
                oneDrive
                        .setOwnerId(drive.getOwner().getUser().getId())
                        .setOwnerName(drive.getOwner().getUser().getDisplayName())
                        .setName(drive.getOwner().getUser().getDisplayName());

                oneDrive.setIgnoreLicenseCounting(request.getIgnoreLicenceCountingUsers()
                        .contains(drive.getOwner().getUser().getId()));
            }

            // The save and the end message run in one write block, so the end message is logged
            // only after the save has run inside it.
            gr.write(() -> {
                gr.save(oneDrive);
                alerter.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.item.end",
                        displayName, Office365Utils.getClassName(drive), oneDrive.toString()
                );
            });

            return oneDrive;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        } finally {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * Works like discoverUserOneDrive, except that the owner comes from the "group" entry of the
     * drive owner's additional data, with no license check and no license-counting flag. The group
     * object is turned into JSON with Gson and parsed again as a JsonObject so that its
     * "displayName" and "id" can be read. A missing displayName is not caught by the inner try and
     * ends up as Office365DiscoveryServiceException through the outer catch.
     */
    public OneDrive discoverGroupOneDrive(final DiscoverOneDriveRequest request) throws Office365DiscoveryServiceException {
        LockResult lock = null;
        try {
            final Office365DiscoveryItem di = request.getDi();
            final Drive drive = request.getDrive();

            Object objGroup = drive.getOwner().getAdditionalData().get("group");
            final JsonObject jsonObject = JsonParser.parseString(new Gson().toJson(objGroup)).getAsJsonObject();
            final String displayName = jsonObject.get("displayName").getAsString();

            String ownerId;

            // A missing or non-string "id" throws inside this inner try, and an empty id is
            // rejected. Both cases return null before any logging.
            try {
                 ownerId = jsonObject.get("id").getAsString();
                if (StringUtils.isEmpty(ownerId)) return null;
            } catch (Throwable t) {
                return null;
            }

            alerter.l7info(
                    Options.prefixedBy(di),
                    "office365.services.discovery.item.start",
                    displayName, Office365Utils.getClassName(drive)
            );

            if (GlobalSettingsService.isDebugMode()) {
                alerterDump.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.item.start.dump",
                        Office365Utils.getClassName(drive), ReflectionToStringBuilder.toString(drive, ToStringRecursiveStyle.getInstance())
                );
            }

            if (drive.getId() == null || drive.getId().isEmpty()) {
                alerter.l7warn(
                        "office365.services.discovery.item.no.id",
                        displayName, Office365Utils.getClassName(drive)
                );
                return null;
            }

            final List<OneDrive> candidates = gr.getMultipleByAttribute(OneDrive.class, null,
                    "discoveryItem", di,
                    "guid", drive.getId()
            );

            if (candidates.size() > 1) {
                alerter.l7warn(
                        "office365.services.discovery.item.duplicates",
                        Office365Utils.getPluralClassName(drive), drive.getId()
                );
                return null;
            }

            OneDrive oneDrive = candidates.size() == 1 ? candidates.get(0) : new OneDrive();

            // The lock and recheck sequence matches the user path: entity lock for a stored
            // record, key lock plus re-query for a new one.
            if (oneDrive.getId() != null) {
                lock = lockService.lock(LockRequest.exclusive(oneDrive, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                final String lockUuid = createLockUuid(di, drive);
                final LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
                lock = lockService.lock(lockRequest);
                if (!lock.notGranted() && !gr.getMultipleByAttribute(OneDrive.class, null,
                        "discoveryItem", di, "guid", drive.getId()).isEmpty()) {
                    lockService.unlock(lock);
                    lock = null;
                    // The recursion repeats the full parse and lookup using the same request.
                    return discoverGroupOneDrive(request);
                }
            }

            if (lock.notGranted()) {
                alerter.l7warn(
                        "office365.services.discovery.item.cannot.lock",
                        displayName, Office365Utils.getClassName(drive), Office365Utils.getClassName(drive),
                        LockUtils.getBlockingActivity(lock, gr)
                );
                return oneDrive;
            }

            if (oneDrive.getId() == null) {
                oneDrive.setGuid(drive.getId())
                        .setAdded(request.getTimestamp());
            }

            oneDrive.setDiscoveryItem(request.getDi()).setOffice365TypeGroup(request.getTypeGroup());

            // Group drives are always set to NORMAL, since no mailbox or license lookup is made
            // for them.
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

            oneDrive.setCondition(condition);

            // The name comes from the group's display name, and the owner id comes from the group
            // JSON. Because ignoreLicenseCounting is not set on this path, an existing record
            // keeps its earlier value.
            oneDrive.setName(displayName)
                    .setDriveType(OneDrive.DriveTypeEnum.fromValue(drive.getDriveType()))
                    .setStorageState(OneDrive.StorageStateEnum.fromValue(drive.getQuota().getState()))
                    .setWebUrl(drive.getWebUrl())
                    .setTotalSize(drive.getQuota().getTotal())
                    .setUsedSize(drive.getQuota().getUsed())
                    .setRemainingSize(drive.getQuota().getRemaining())
                    .setDeletedSize(drive.getQuota().getDeleted())
                    .setUpdated(request.getTimestamp())
                    .setOwnerId(ownerId)
                    .setOwnerType(Office365Constants.OWNER_TYPE.GROUP);

            gr.write(() -> {
                gr.save(oneDrive);
                alerter.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.item.end",
                        displayName, Office365Utils.getClassName(drive), oneDrive.toString()
                );
            });

            return oneDrive;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        } finally {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * Looks up by guid across all discovery items and returns the id of the owning discovery item,
     * or null when no record exists. A record whose discovery item is null throws here and is
     * wrapped, unlike detectSourceAccountByOneDriveId.
     */
    public Long detectSourceAccount(String itemGuid) throws Office365DiscoveryServiceException {
        try {
            final OneDrive item = gr.getSingleByAttribute(OneDrive.class, null,
                    "guid", itemGuid);
            return item != null ? item.getDiscoveryItem().getId() : null;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Builds the lock key as the drive id, an underscore, then the discovery item id. It is used
     * only for records that are not yet stored.
     */
    private String createLockUuid(Office365DiscoveryItem di, Drive drive) {
        return drive.getId()+"_"+di.getId();
    }

    /**
     * The guid is not limited to a single discovery item here.
     */
    public OneDrive getByGuid(final String guid) throws Office365DiscoveryServiceException {
        try {
            return gr.getSingleByAttribute(OneDrive.class, null, "guid", guid);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Returns null for a null id, a missing record, or a record with no discovery item; otherwise
     * returns that discovery item's id.
     */
    public Long detectSourceAccountByOneDriveId(Long oneDriveId) throws Office365DiscoveryServiceException {
        try {
            if (oneDriveId == null) return null;
            final OneDrive oneDrive = gr.get(OneDrive.class, oneDriveId);
            return (oneDrive == null || oneDrive.getDiscoveryItem() == null) ? null : oneDrive.getDiscoveryItem().getId();
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
