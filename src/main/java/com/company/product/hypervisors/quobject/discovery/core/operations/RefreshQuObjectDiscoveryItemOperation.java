/*
 * Refreshes one object-storage account (a discovery item): it locks the item, rediscovers its
 * regions and buckets, and writes the result back to the inventory. run takes the exclusive lock
 * and hands off to doRefresh. doRefresh emits a start event, checks for duplicate accounts,
 * discovers against the stored bucket names, and then saves or merges inside one write. For an
 * existing item, the merge is a compare between the new context and the stored one, followed by
 * saving updates and inserts, marking missing buckets NOT_FOUND and removing filtered entities.
 * Failures are mapped by handleFailure to a specific alarm or an alert attached to the item, and
 * the item is left INACCESSIBLE.
 */
package com.company.product.hypervisors.quobject.discovery.core.operations;

import com.company.product.api.hypervisors.quobject.inventory.QuObjectInvalidEndpointException;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.quobject.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.quobject.discovery.core.event.QuObjectCredentialsIncorrectAlarm;
import com.company.product.hypervisors.quobject.discovery.core.event.QuObjectDiscoveryItemUpdateStartedEvent;
import com.company.product.hypervisors.quobject.discovery.core.event.QuObjectDuplicateAccountAlarm;
import com.company.product.hypervisors.quobject.discovery.core.event.QuObjectEmptyAccountAlarm;
import com.company.product.hypervisors.quobject.discovery.core.event.QuObjectIncorrectTimestampAlarm;
import com.company.product.hypervisors.quobject.discovery.core.event.QuObjectInsufficientPermissionsAlarm;
import com.company.product.hypervisors.quobject.discovery.core.event.QuObjectInternetConnectionAlarm;
import com.company.product.hypervisors.quobject.discovery.core.event.QuObjectInvalidEndpointAlarm;
import com.company.product.hypervisors.quobject.discovery.core.event.QuObjectInvalidRegionAlarm;
import com.company.product.hypervisors.quobject.discovery.core.event.QuObjectUnlocatedBucketAlarm;
import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectDiscoveryServiceException;
import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectDuplicateAccountException;
import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectEmptyAccountException;
import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectExpiredCertificateException;
import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectInvalidRegionException;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectBucket;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectRegion;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectStateInfo;
import com.company.product.hypervisors.quobject.discovery.core.services.QuObjectBucketService;
import com.company.product.hypervisors.quobject.discovery.core.services.QuObjectDiscoveryItemService;
import com.company.product.hypervisors.quobject.discovery.core.services.QuObjectRegionService;
import com.company.product.hypervisors.quobject.discovery.core.util.QuObjectComparedContext;
import com.company.product.hypervisors.quobject.discovery.core.util.QuObjectDiscoveryContext;
import com.company.product.hypervisors.quobject.discovery.core.util.QuObjectDiscoveryUtils;
import com.company.product.hypervisors.quobject.discovery.core.util.QuObjectUtils;
import com.company.product.services.backup.core.event.EventError343;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring bean; all collaborators are field-injected, and gr, alerter and lockService come from the
 * superclass.
 */
@Component
public class RefreshQuObjectDiscoveryItemOperation extends AbstractQuObjectDiscoveryOperation {

    @Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired private QuObjectDiscoveryItemService quObjectDiscoveryItemService;

    @Autowired private QuObjectRegionService quObjectRegionService;

    @Autowired private QuObjectBucketService quObjectBucketService;

    @Autowired private IctService ictService;

    /**
     * The qualifier picks the named FilterRemoveListOperation bean, which trims the removal map in
     * deleteData before anything is deleted.
     */
    @Autowired
    @Qualifier("QuObjectFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;

    /**
     * Used only in handleFailure, to clear out contents stored for a new item whose first refresh
     * failed.
     */
    @Autowired private RemoveQuObjectDiscoveryItemOperation removeQuObjectDiscoveryItemOperation;

    /**
     * The flags are read once at the start so the failure path can still choose the add, edit or
     * refresh title, whatever the refresh changed on the item.
     */
    public void run(RefreshDiscoveryItemRequest request) throws QuObjectDiscoveryServiceException {
        LockResult lock = null;
        QuObjectDiscoveryItem di = request.getDiscoveryItem();
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        try {
            // The lock is taken before any work, so two refreshes of the same item never run
            // doRefresh at the same time.
            lock = lockExclusively(
                    di,
                    LockOwner.create(Lang.get("quobject.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);

            // doRefresh handles its own failures and does not rethrow them, so this catch mostly
            // sees lock failures and errors thrown outside doRefresh.
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // The failure is skipped silently only when all three hold: no lock was obtained, the
            // cause is a LockServiceException, and the request allows skipping. The finally block
            // still runs on this early return.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            } else {
                try {
                    // This path builds the generic error from the thrown exception's own
                    // description. It does not unwrap to the root cause as handleFailure does.
                    AbstractEvent alarm = new EventError63(
                            di,
                            getDiTypeName(),
                            Utils.getDescription(t),
                            getLearnMoreLinkForError63());
                    if (request.getPreferredErrorTarget().isAlarm()) {
                        alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                    } else {
                        // Title choice by example: a pending create gives the add title whatever
                        // hasChanges is; an existing item with changes gives the edit title;
                        // neither gives the refresh title.
                        String title =
                                Lang.get(
                                        isNew
                                                ? "quobject.event.di.cannot.add.title"
                                                : hasChanges
                                                        ? "quobject.event.di.cannot.edit.title"
                                                        : "quobject.event.di.cannot.refresh.title");

                        hypervisorDiscoveryService.attachAlert(
                                di, new Alert(0L, title, alarm.getDescription()));
                    }
                } catch (Exception e) {
                    alerter.error(e);
                }

                // The state is changed only when this call holds the lock, so a failed lock
                // attempt leaves the item's state as its current holder set it.
                if (lock != null) {
                    try {
                        quObjectDiscoveryItemService.setState(
                                di, Stateful.STATE.INACCESSIBLE, false);
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }

                // The original throwable is wrapped so callers see one checked exception type.
                throw new QuObjectDiscoveryServiceException(t);
            }
        } finally {
            // The unlock runs on success, on the skip return and on a rethrow.
            lockService.unlock(lock);
        }
    }

    private void doRefresh(
            QuObjectDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // The start time is passed to discovery and is used again at the end to work out the
        // duration in the updated event.
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        Event event;
        try {
            // After reattaching, di refers to the reattached instance. If reattach itself throws,
            // the catch block below still works with the item as it was passed in.
            di = gr.reattach(di);

            // A null event selects the start branch of handleEvent. The returned event is kept so
            // the same event can get its final progress update.
            event = handleEvent(startTime, di, isNew, null);

            quObjectDiscoveryItemService.setStatus(di, QuObjectStateInfo.STATUS.UPDATING);

            alerter.l7info(
                    Options.prefixedBy(di),
                    "quobject.services.discovery.verify.existed.di",
                    di.getName(),
                    di.getAccessKey(),
                    di.getId());
            // Any other item with the same endpoint and access key makes this throw before
            // discovery starts. handleFailure then turns that into the duplicate-account alarm.
            verifyExistedDiscoveryItem(
                    di,
                    quObjectDiscoveryItemService.getByEndpointAndAccessKey(
                            di.getEndpoint(), di.getAccessKey()));

            // Bucket names already stored in the DB, grouped by region uuid, are passed to
            // the discover method.
            Map<String, Set<String>> storedBucketNames =
                    storedBucketNamesByRegion(createInitialContext(di));

            // Selected regions
            List<String> discoveryRegions = quObjectDiscoveryItemService.getRegions(di);

            // Discovery runs outside the write block, so remote calls are not made while the write
            // is open.
            QuObjectDiscoveryContext newContext =
                    QuObjectDiscoveryUtils.discover(
                            di,
                            discoveryRegions,
                            storedBucketNames,
                            hypervisorDiscoveryService,
                            startTime,
                            alerter);

            // When saving, the new context is compared with the stored one and items that
            // were not found are handled separately.
            QuObjectDiscoveryItem finalDi = di;
            // finalDi exists because the lambda can only capture an effectively final variable,
            // and di is reassigned in this method.
            gr.write(
                    () -> {
                        // save discovery item
                        gr.save(finalDi);

                        // A new item has nothing stored to compare against, so everything
                        // discovered is saved. The compare, the ICT run and the deletions are all
                        // skipped.
                        if (isNew) {
                            saveData(newContext);
                        } else {
                            // The stored context is read a second time here, inside the write. The
                            // compare therefore uses what is stored at write time, not the
                            // snapshot taken before discovery.
                            QuObjectDiscoveryContext initialContext =
                                    createInitialContext(finalDi);
                            QuObjectComparedContext comparedModel =
                                    QuObjectDiscoveryUtils.compare(newContext, initialContext);

                            handleContext(comparedModel);

                            // Only an existing item that was not accessible is switched back to OK
                            // inside the write.
                            if (!finalDi.isAccessible()) {
                                quObjectDiscoveryItemService.setState(
                                        finalDi, Stateful.STATE.OK, true);
                            }

                            // A failed ICT run is only logged, so deleteData still runs
                            // afterwards.
                            try {
                                ictService.runIctOnAllJobs(
                                        RunIctOnAllJobsRequest.sync(
                                                IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                                                CommonConstants.HvType.QUOBJECT));
                            } catch (Throwable t) {
                                alerter.error(t);
                            }

                            // Deletion comes last: handleContext has already saved the missing
                            // buckets as NOT_FOUND, and deleteData then removes whatever the
                            // filter leaves in the removal map.
                            deleteData(finalDi, comparedModel);
                        }
                    });

            // The item is set to OK after the write for new and existing items alike.
            // reportUnlocatedBuckets may lower it to WARNING straight after.
            di = quObjectDiscoveryItemService.setState(di, Stateful.STATE.OK, false);

            di = reportUnlocatedBuckets(di, newContext.getUnlocatedBuckets());

            // Passing the non-null start event selects the completion branch, which emits the
            // updated event with the elapsed seconds.
            handleEvent(startTime, di, isNew, event);
            alerter.updateProgressAndDescription(event, 100, null);

        } catch (Throwable t) {
            // Reporting and the INACCESSIBLE state change each have their own try block, so a
            // failure in one does not stop the other. Either way, the caller of doRefresh returns
            // normally.
            try {
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t2) {
                alerter.error(t2);
            }

            try {
                quObjectDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t2) {
                alerter.error(t2);
            }

            // no exception re-throwing here
        }
    }

    /**
     * A null or empty list returns the item unchanged. Otherwise the item is set to WARNING and a
     * warning alarm names the buckets, each step guarded on its own. The item returned is the one
     * from setState, or the previous one if setState failed.
     */
    private QuObjectDiscoveryItem reportUnlocatedBuckets(
            QuObjectDiscoveryItem di, List<String> unlocated) {
        if (unlocated == null || unlocated.isEmpty()) {
            return di;
        }

        try {
            di = quObjectDiscoveryItemService.setState(di, Stateful.STATE.WARNING, true);
        } catch (Throwable t) {
            alerter.error(t);
        }

        try {
            alerter.alarmWarning(
                    EventConstants.SOURCE.DISCOVERY, new QuObjectUnlocatedBucketAlarm(di, unlocated));
        } catch (Throwable t) {
            alerter.error(t);
        }

        return di;
    }

    /**
     * Every stored region gets an entry, even one with no buckets. Example: regions r1 and r2 with
     * buckets a and b in r1 give {r1:{a,b}, r2:{}}. A bucket whose region is not in the region
     * list still gets a set through computeIfAbsent.
     */
    private static Map<String, Set<String>> storedBucketNamesByRegion(
            QuObjectDiscoveryContext stored) {
        Map<String, Set<String>> names = new HashMap<>();

        for (QuObjectRegion region : stored.getRegions()) {
            names.put(region.getUuid(), new HashSet<>());
        }

        for (QuObjectBucket bucket : stored.getBuckets()) {
            names.computeIfAbsent(bucket.getRegion().getUuid(), k -> new HashSet<>())
                    .add(bucket.getName());
        }

        return names;
    }

    /**
     * The save order is regions, then any bucket regions that have no id yet, then buckets. Each
     * bucket's region has then been saved before the bucket.
     */
    private void saveData(QuObjectDiscoveryContext context) {
        gr.save(context.getRegions());

        // A bucket's region may not be in the DB yet, so it is saved first.
        for (QuObjectBucket bucket : context.getBuckets()) {
            if (bucket.getRegion().getId() == null) {
                gr.save(bucket.getRegion());
            }
        }

        gr.save(context.getBuckets());
    }

    /**
     * Missing buckets are not deleted here. They are flagged NOT_FOUND and saved, and only the
     * buckets in the context are touched, not its regions.
     */
    private void markNotFound(QuObjectDiscoveryContext context) {
        for (QuObjectBucket bucket : context.getBuckets()) {
            bucket.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        }

        gr.save(context.getBuckets());
    }

    private void deleteData(QuObjectDiscoveryItem di, QuObjectComparedContext context) {
        try {
            QuObjectDiscoveryContext deleteContext = context.getDeleteContext();
            // The map goes from inventory type to the ids planned for removal.
            Map<HasTypeId, Set<Long>> plannedForRemoval = deleteContext.toMap();

            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(
                        Options.prefixedBy(di),
                        "quobject.services.discovery.removal.dump1",
                        new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }

            // The same map is dumped before and after this call, so any entries the filter drops
            // from it show up as the difference between the two dumps.
            filterRemoveListOperation.run(plannedForRemoval);

            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(
                        Options.prefixedBy(di),
                        "quobject.services.discovery.removal.dump2",
                        new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }

            // Each type key is resolved to its entity class, and all of that type's ids are
            // removed in one call. Null or empty id sets are skipped.
            for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
                Set<Long> list = entry.getValue();
                if (list != null && !list.isEmpty()) {
                    alerter.info(
                            Options.prefixedBy(di),
                            MessageFormat.format(
                                    "Removing {0}. ID={1}",
                                    InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(),
                                    entry.getValue()));
                    gr.remove(
                            InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(),
                            entry.getValue());
                }
            }

        } catch (Throwable t) {
            // Any failure during removal is logged and swallowed, so it does not abort the
            // surrounding write or the refresh.
            alerter.error(t);
        }
    }

    /**
     * The lists are final locals filled inside the read lambda, because the lambda cannot assign
     * to local variables. The result holds the regions and buckets currently stored for the item.
     */
    private QuObjectDiscoveryContext createInitialContext(QuObjectDiscoveryItem di)
            throws Exception {
        List<QuObjectRegion> oldRegions = new ArrayList<>();
        List<QuObjectBucket> oldBuckets = new ArrayList<>();

        gr.read(
                () -> {
                    oldRegions.addAll(quObjectRegionService.get(di));
                    oldBuckets.addAll(quObjectBucketService.getByDiscoveryItem(di));
                });

        return new QuObjectDiscoveryContext().setRegions(oldRegions).setBuckets(oldBuckets);
    }

    private void handleFailure(
            QuObjectDiscoveryItem di,
            AbstractRequest.ERROR_TARGET preferredErrorTarget,
            Throwable originalException) {
        alerter.l7info(
                Options.prefixedBy(di),
                "quobject.services.discovery.handle.exception.starting",
                di.getName(),
                di.getAccessKey(),
                di.getId());

        AbstractEvent alarm;

        // The flags are read from the item passed in, before it is reattached, to choose the title
        // below.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        // Classification uses the innermost cause, because wrapped exceptions would not match the
        // checks below. In debug mode that cause is also logged in full.
        Throwable rootCause = Utils.getRootCause(originalException);
        if (GlobalSettingsService.isDebugMode()) {
            alerter.error(rootCause);
        }

        try {
            // If reattach fails, the error is logged and the alarm is built from the item as
            // passed in.
            di = gr.reattach(di);
        } catch (Throwable t) {
            alerter.error(t);
        }

        // handling 'special' quobject exceptions first
        if (rootCause instanceof QuObjectDuplicateAccountException) {
            alarm = new QuObjectDuplicateAccountAlarm(di);
        } else if (rootCause instanceof QuObjectEmptyAccountException) {
            alarm = new QuObjectEmptyAccountAlarm(di);
        } else if (rootCause instanceof QuObjectExpiredCertificateException) {
            alarm = new EventError343(di);
        } else if (QuObjectUtils.isInvalidEndpointException(rootCause)
                || rootCause instanceof QuObjectInvalidEndpointException
                || rootCause instanceof CertificateException) {
            alarm = new QuObjectInvalidEndpointAlarm(di);
        } else if (rootCause instanceof QuObjectInvalidRegionException) {
            alarm = new QuObjectInvalidRegionAlarm(di);
        } else if (QuObjectUtils.isIncorrectTimestampException(rootCause)) {
            alarm = new QuObjectIncorrectTimestampAlarm(di);
        } else if (QuObjectUtils.isAccessDeniedException(rootCause)) {
            alarm = new QuObjectInsufficientPermissionsAlarm(di);
        } else if (AwsUtils.isNotAuthorizedException(rootCause)
                || QuObjectUtils.isInsufficientPermissionsS3Exception(rootCause)
                || AwsUtils.isInsufficientPermissionsException(rootCause)) {
            alarm = new QuObjectCredentialsIncorrectAlarm(di);
        } else if (Utils.isConnectionException(rootCause)) {
            alarm = new QuObjectInternetConnectionAlarm(di);
        } else {
            // Anything not matched above falls back to the generic error, carrying the root
            // cause's description.
            alarm =
                    new EventError63(
                            di,
                            getDiTypeName(),
                            Utils.getDescription(rootCause),
                            getLearnMoreLinkForError63());
        }

        try {
            // The request decides where the error goes: a system alarm, or an alert attached to
            // the item with the add, edit or refresh title.
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title =
                        Lang.get(
                                isNew
                                        ? "quobject.event.di.cannot.add.title"
                                        : hasChanges
                                                ? "quobject.event.di.cannot.edit.title"
                                                : "quobject.event.di.cannot.refresh.title");

                hypervisorDiscoveryService.attachAlert(
                        di, new Alert(0L, title, alarm.getDescription()));
            }

            // Contents are removed only for a pending create. If the alert step throws, this
            // cleanup is skipped, since both share one try block.
            if (isNew) { // remove contents created for a new item that failed
                removeQuObjectDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Updates and inserts are saved, and deletions are only marked NOT_FOUND here; the actual
     * removal happens later in deleteData.
     */
    private void handleContext(QuObjectComparedContext comparedModel) {
        saveData(comparedModel.getUpdateContext());
        saveData(comparedModel.getInsertContext());
        markNotFound(comparedModel.getDeleteContext());
    }

    /**
     * A null event means start: the start is logged and the new started event is returned. A
     * non-null event means completion: an updated event with the duration is emitted and the given
     * event is returned unchanged.
     */
    private Event handleEvent(
            DateTime startTime, QuObjectDiscoveryItem di, boolean isNew, Event event) {
        if (event == null) {
            String accountName = di.getName();
            alerter.l7info(
                    Options.prefixedBy(di),
                    "quobject.services.discovery.starting",
                    accountName,
                    di.getAccessKey(),
                    di.getEndpoint(),
                    di.getId());

            return alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new QuObjectDiscoveryItemUpdateStartedEvent(accountName));
        } else {
            DateTime endTime = DatetimeUtils.getCurrentDatetime();

            DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
            discoveryItemEventInfo
                    .setItemType(Lang.get("name.quobject.di"))
                    .setName(di.getName())
                    .setTitle(Lang.toKey("name.quobject"));

            // secondsBetween counts whole seconds. For example, a start at 10:00:00.900 and an end
            // at 10:00:42.100 give 41.
            alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdatedEvent(
                            discoveryItemEventInfo,
                            Seconds.secondsBetween(startTime, endTime).getSeconds(),
                            di,
                            isNew));

            return event;
        }
    }

    /**
     * The list may include the item itself, which is ignored by id. An empty list, or one holding
     * only this item, passes. The first item with a different id is thrown as the duplicate.
     */
    private void verifyExistedDiscoveryItem(
            QuObjectDiscoveryItem di, List<QuObjectDiscoveryItem> sameKeyItemList)
            throws QuObjectDuplicateAccountException {
        for (QuObjectDiscoveryItem candidate : sameKeyItemList) {
            if (!candidate.getId().equals(di.getId())) {
                // another item with the same endpoint and access key is a duplicate
                throw new QuObjectDuplicateAccountException(candidate);
            }
        }
    }

    /**
     * Localized type name used as the item type in the generic error event.
     */
    private static I18nKey getDiTypeName() {
        return Lang.toKey("name.quobject.di");
    }

    /**
     * Localized learn-more text passed to the generic error event.
     */
    private static String getLearnMoreLinkForError63() {
        return Lang.get("notification.error63.text.s3_compatible.learn.more");
    }
}
