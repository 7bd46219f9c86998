/*
 * Links ransomware scan runs to activity records: each run gets an activity plus an
 * ActivityRansomwareScan row keyed by its operation UUID, whose details hold the run request as
 * JSON. Scan events reach the listener methods through the alerter registration made at startup. A
 * started event creates both records through processRansomwareScanStarted, while finished,
 * stopped, failed, clean-point-not-found, exceed-workload and skipped events find the row by
 * operation UUID and set the activity status. Start and restart rebuild the stored request from
 * that JSON and give it back to the run service under a new UUID; start throws when the run is
 * refused, while restart only logs a warning. Stop marks the activity as stopping and signals the
 * live operation, and crash cleanup settles activities left running or stopping.
 */
package com.company.product.services.activity.core.integration.ransomwarescan.service;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityCrashCleanupContext;
import com.company.product.services.activity.core.integration.ransomwarescan.model.ActivityRansomwareScan;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.exception.FeatureNotLicensed;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.run.core.RansomwareScanRunService;
import com.company.product.services.ransomware.run.core.call.RunRansomwareScanRequest;
import com.company.product.services.ransomware.run.core.events.RansomwareScanCleanPointNotFoundEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanExceedWorkloadEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanFailedEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanFinishedEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanSkippedEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanStartedEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanStoppedEvent;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import jakarta.annotation.PostConstruct;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityRansomwareScanService {

    /**
     * Ransomware detection alerter; it is both the event source for the listener methods below and
     * where restart logs its warnings.
     */
    @Autowired
    @Qualifier("AlerterRansomwareDetection")
    private Alerter alerter;

    /**
     * Used for every read and write of ActivityRansomwareScan rows and for removing orphaned
     * activities in crash cleanup.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    /**
     * Used by stop to find the live operation so its progress listener can be told to stop.
     */
    @Autowired
    protected OperationService operationService;

    @Autowired
    protected ScanServerService scanServerService;

    @Autowired
    private RansomwareScanRunService ransomwareScanRunService;

    /**
     * Consulted by start and restart before a stored request is run again.
     */
    @Autowired
    private LicensingService licensingService;

    /**
     * Shared Gson that writes the run request into the details field and reads it back in
     * getStoredRequest; being static, every instance uses the same one.
     */
    private static final Gson gson = SerializationUtils.getSharedGsonInstance();

    /**
     * Must run after injection because alerter is only set then; the listener methods below are
     * called only once this registration is done.
     */
    @PostConstruct
    private void init() {
        // Add this class as listener so the functions annotated with @EventListener will be executed when an event is triggered.
        alerter.addListenersForInstance(this);
    }

    /**
     * Joins to the owning activity through the activity alias and matches its id. Callers treat a
     * null result as meaning the activity has no scan row.
     */
    public ActivityRansomwareScan getByActivityId(Long activityId) throws ActivityRansomwareScanServiceException {
        try {
            return gr.getSingleByAttribute(ActivityRansomwareScan.class,
                    Restriction.withAlias("activity"),
                    "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    /**
     * Does nothing when the activity has no scan row; when the operation service no longer knows
     * the operation, only the activity status changes.
     */
    public void stop(Long activityId) throws ActivityRansomwareScanServiceException {
        try {
            ActivityRansomwareScan activityRansomwareScan = getByActivityId(activityId);
            if (activityRansomwareScan != null) {
                Operation operation = operationService.get(activityRansomwareScan.getOperationUuid());
                // Set the stop flag so the job will stop.
                activityService.update(activityId, Activity.STATUS.STOPPING, null, DatetimeUtils.getCurrentDatetime());
                // The operation may no longer exist, so the stop signal is sent only when it is
                // found.
                if (operation != null) {
                    operation.getProgressListener().stop();
                }
            }
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    /**
     * Explicit start: every refusal (missing licence or a find-last request that may not be rerun)
     * is thrown, so the caller learns why nothing ran. A missing stored request makes it a silent
     * no-op.
     */
    public void start(Long activityId) throws ActivityRansomwareScanServiceException {
        try {
            RunRansomwareScanRequest request = getStoredRequest(activityId);
            if (request != null) {
                // The licence is checked only after a stored request was found, so an activity
                // without a scan row never reports a licence error.
                if (isScanNotLicensed()) {
                    throw new FeatureNotLicensed(Lang.get("common.action.not.licensed"));
                }

                // Check that the stored request may be run again.
                RansomwareScanRunService.assertFindLastScansOneBackup(request.getShortBackupObjectList());
                RansomwareScanRunService.assertFindLastHasNoTimePeriod(request.getShortBackupObjectList());

                runAgain(request);
            }
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    /**
     * Runs the same kind of checks as start, but each refusal only logs a warning carrying the
     * activity id and returns normally; only lookup, deserialization or run errors are thrown,
     * wrapped.
     */
    public void restart(Long activityId) throws ActivityRansomwareScanServiceException {
        try {
            RunRansomwareScanRequest request = getStoredRequest(activityId);
            if (request == null) {
                return;
            }

            if (isScanNotLicensed()) {
                alerter.l7warn("services.ransomware.scan.restart.skipped.not.licensed", activityId);
                return;
            }
            // The checks run in this order, so a request that fails both find-last checks logs
            // only the several-backups warning.
            if (RansomwareScanRunService.isFindLastWithOtherBackups(request.getShortBackupObjectList())) {
                alerter.l7warn("services.ransomware.scan.restart.skipped.find.last.several.backups", activityId);
                return;
            }
            if (RansomwareScanRunService.isFindLastWithTimePeriod(request.getShortBackupObjectList())) {
                alerter.l7warn("services.ransomware.scan.restart.skipped.find.last.time.period", activityId);
                return;
            }

            runAgain(request);
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    /**
     * Rebuilds the request that was serialized into the details field when the run started; null
     * when the activity has no scan row.
     */
    private RunRansomwareScanRequest getStoredRequest(Long activityId) throws ActivityRansomwareScanServiceException {
        ActivityRansomwareScan activityRansomwareScan = getByActivityId(activityId);
        return activityRansomwareScan == null ? null : gson.fromJson(activityRansomwareScan.getDetails(), RunRansomwareScanRequest.class);
    }

    /**
     * True when the licence does not allow the malware detection job property.
     */
    private boolean isScanNotLicensed() {
        return !licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_MALWARE_DETECTION, false);
    }

    /**
     * Mutates the deserialized request: a new random UUID replaces the stored one and async is
     * forced on before it goes back to the run service, so the rerun does not carry the earlier
     * run's UUID.
     */
    private void runAgain(RunRansomwareScanRequest request) {
        request.setUuid(UUID.randomUUID().toString());
        request.setAsync(true);
        ransomwareScanRunService.run(request);
    }

    /**
     * Attaches the scan row to its activity before saving, so the row can later be found by
     * getByActivityId; returns the id of the saved row.
     */
    public Long createNew(Activity activity, ActivityRansomwareScan activityRansomwareScan)
            throws ActivityRansomwareScanServiceException {
        try {
            activityRansomwareScan.setActivity(activity);
            return gr.save(activityRansomwareScan).getId();
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    /**
     * Builds the type-specific part of an activity view: the operation UUID and trigger type come
     * from the scan row, and progress is whatever getProgress returns, currently -1.
     */
    public ActivitySpecificInfoDto getSpecificInfo(@NN Activity activity)
            throws ActivityRansomwareScanServiceException {
        try {
            ActivityRansomwareScan activityRansomwareScan = getByActivityId(activity.getId());
            return new ActivitySpecificInfoDto()
                    .setSpecificType(Activity.TYPE.RANSOMWARE_SCAN.name())
                    .setSpecificUuid(activityRansomwareScan.getOperationUuid())
                    .setSpecificActivityRunType(activityRansomwareScan.getType())
                    .setProgress(getProgress());
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    public int getProgress() throws ActivityRansomwareScanServiceException {
        return -1;
    }

    /*
     * Internal methods called like service listeners.
     */
    @EventListener
    private void onRansomwareScanStartedEvent(RansomwareScanStartedEvent event)
            throws ActivityRansomwareScanServiceException {
        try {
            RunRansomwareScanRequest request = event.getRequest();
            String name = event.getName();
            // The whole request is kept as JSON so that start and restart can rebuild and rerun it
            // later.
            String details = request != null ? gson.toJson(request) : "";
            processRansomwareScanStarted(request.getScanType(), event.getOperationUuid(), event.getSessionUuid(), name, details);
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    /**
     * Finished, stopped, failed and exceed-workload events are handled the same way: the status
     * carried by the event is written to the matching activity.
     */
    @EventListener
    private void onRansomwareScanFinishedEvent(RansomwareScanFinishedEvent event)
            throws ActivityRansomwareScanServiceException {
        try {
            updateStatus(event.getOperationUuid(), event.getStatus());
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    @EventListener
    private void onRansomwareScanStoppedEvent(RansomwareScanStoppedEvent event)
            throws ActivityRansomwareScanServiceException {
        try {
            updateStatus(event.getOperationUuid(), event.getStatus());
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    @EventListener
    private void onRansomwareScanFailedEvent(RansomwareScanFailedEvent event)
            throws ActivityRansomwareScanServiceException {
        try {
            updateStatus(event.getOperationUuid(), event.getStatus());
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    /**
     * Unlike most handlers this has no wrapper of its own, which loses nothing because
     * updateStatus already wraps its errors.
     */
    @EventListener
    private void onRansomwareScanCleanPointNotFoundEvent(RansomwareScanCleanPointNotFoundEvent event)
            throws ActivityRansomwareScanServiceException {
        updateStatus(event.getOperationUuid(), event.getStatus());
    }

    @EventListener
    private void onRansomwareScanExceedWorkloadEvent(RansomwareScanExceedWorkloadEvent event)
            throws ActivityRansomwareScanServiceException {
        try {
            updateStatus(event.getOperationUuid(), event.getStatus());
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    /**
     * Same direct call as the clean-point handler; the skipped event's own status is applied.
     */
    @EventListener
    private void onRansomwareScanSkippedEvent(RansomwareScanSkippedEvent event)
            throws ActivityRansomwareScanServiceException {
        updateStatus(event.getOperationUuid(), event.getStatus());
    }

    /*
     * Service's internal methods.
     */
    private void updateStatus(String operationUuid, Activity.STATUS status)
            throws ActivityRansomwareScanServiceException {
        // Looks up by operation UUID rather than activity id because events only carry the
        // operation; the matching activity then gets the new status and the current time, with no
        // message.
        try {
            ActivityRansomwareScan activityRansomwareScan = gr.getSingleByAttribute(ActivityRansomwareScan.class, null,
                    ActivityRansomwareScan.COLUMN_OPERATION_UUID, operationUuid);
            activityService.update(activityRansomwareScan.getActivity().getId(), status, null,
                    DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    /**
     * Partial update: a null content or scan server name keeps the stored value, and an unknown
     * operation UUID is ignored without error. Example: (uuid, null, "srv1") changes only the
     * server name and saves the row.
     */
    public void updateRansomwareActivity(String operationUuid, String content, String scanServerName)
            throws ActivityRansomwareScanServiceException {
        try {
            ActivityRansomwareScan activityRansomwareScan = gr.getSingleByAttribute(ActivityRansomwareScan.class, null,
                    ActivityRansomwareScan.COLUMN_OPERATION_UUID, operationUuid);
            if (activityRansomwareScan == null) {
                return;
            }
            if (content != null) {
                activityRansomwareScan.setContent(content);
            }
            if (scanServerName != null) {
                activityRansomwareScan.setScanServerName(scanServerName);
            }
            gr.save(activityRansomwareScan);
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    /**
     * Creates the scan row and its RUNNING activity in one call to the activity service, which
     * receives the unsaved scan row as the activity's specific data.
     */
    public void processRansomwareScanStarted(RansomwareScanConfiguration.SCAN_TRIGGER_TYPE type,
                                             String operationUuid, String sessionUuid, String name, String details)
            throws ActivityRansomwareScanServiceException {

        try {
            ActivityRansomwareScan activityRansomwareScan = new ActivityRansomwareScan()
                    .setSessionUuid(sessionUuid)
                    .setOperationUuid(operationUuid)
                    .setType(type)
                    .setDetails(details);

            // Both stay null for any trigger type not handled below, and only on-demand scans
            // record a user.
            Activity.INITIATOR initiator = null;
            Long userId = null;
            switch (type) {
                case SCAN_ON_SCHEDULE:
                    initiator = Activity.INITIATOR.SCHEDULE;
                    break;
                case SCAN_AFTER_BACKUP:
                    initiator = Activity.INITIATOR.AUTOMATIC;
                    break;
                case SCAN_ON_DEMAND:
                    initiator = Activity.INITIATOR.USER;
                    // For example, a SCAN_ON_DEMAND trigger gives initiator USER and the user id
                    // of the current account, while SCAN_AFTER_BACKUP gives AUTOMATIC with no
                    // user.
                    userId = BasicAccountInfo.createEvenIfEmpty().getUserId();
                    break;
            }

            activityService.createNew(name,
                    Activity.TYPE.RANSOMWARE_SCAN, Activity.STATUS.RUNNING, DatetimeUtils.getCurrentDatetime(),
                    activityRansomwareScan, initiator, userId);
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }

    /**
     * An activity with no scan row is removed outright; RUNNING becomes FAILED with the context's
     * crash message, STOPPING becomes STOPPED, and an activity in any other status is left
     * unchanged.
     */
    public void cleanCrashedRunningActivity(Activity activity, ActivityCrashCleanupContext context)
            throws ActivityRansomwareScanServiceException {
        try {
            ActivityRansomwareScan activityRansomwareScan = getByActivityId(activity.getId());
            if (activityRansomwareScan == null) {
                gr.remove(activity);
            } else if (activity.getStatus() == Activity.STATUS.RUNNING) {
                activityService.update(activity.getId(), Activity.STATUS.FAILED, context.getCrashFailureMessage(),
                        DatetimeUtils.getCurrentDatetime());
            } else if (activity.getStatus() == Activity.STATUS.STOPPING) {
                activityService.update(activity.getId(), Activity.STATUS.STOPPED, null,
                        DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivityRansomwareScanServiceException(t);
        }
    }
}
