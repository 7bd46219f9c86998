/*
 * Turns the per-disk results of a malware scan into job alerts, a stored scan log and a ransomware
 * record on the savepoint. handleResponse is the entry point. It folds the list of
 * ScanDiskResponse into one result type and raises events for each disk. When the request's
 * detection mode is FAIL, it also collects the disks to drop from the mount list. It then saves a
 * full scan log through the storage service for non-error outcomes and passes the returned log id
 * to createSavepointRansomwareInfo, which writes a minimal log onto the savepoint;
 * deriveStatusFromResultType gives both logs the same status.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError349;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError367;
import com.company.product.services.job.run.processing.action.jobObject.events.EventMal01;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageException;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageService;
import com.company.product.services.ransomware.scanserver.core.call.CreateSavepointRansomwareInfoRequest;
import com.company.product.services.ransomware.scanserver.core.call.ExecuteDiskScanRequest;
import com.company.product.services.ransomware.scanserver.core.call.ExecuteDiskScanResponse;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.ransomware.scanserver.core.events.DiskAntivirusScanFailedErrorEvent;
import com.company.product.services.ransomware.scanserver.core.events.DiskAntivirusScanFailedInfectedEvent;
import com.company.product.services.ransomware.scanserver.core.events.DiskAntivirusScanFailedWarningEvent;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.savepoint.core.SavepointRansomwareScanService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HandleScanResultOperation")
public class HandleScanResultOperation extends AbstractScanServerOperation {

    @Autowired
    private SavepointRansomwareScanService savepointRansomwareScanService;

    @Autowired
    private RansomwareScanLogStorageService ransomwareScanLogStorageService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private ScanLogOperation scanLogOperation;

    /**
     * Returns the selected disks minus those listed in diskUuidToRemove, keeping their order. When
     * one disk or none was selected, the result is empty whatever the removal list holds. For
     * example, selected [a,b,c] with remove [b] gives [a,c], while selected [a] with remove [a]
     * gives [].
     */
    private String[] getDisksToMount(
            final String[] selectedDisks,
            final List<String> diskUuidToRemove) {
        List<String> disksToMount = new ArrayList<>();
        if (selectedDisks.length > 1) {
            for (String diskUuid : selectedDisks) {
                if (!diskUuidToRemove.contains(diskUuid)) {
                    disksToMount.add(diskUuid);
                }
            }
        }
        return disksToMount.toArray(new String[0]);
    }

    /**
     * Sets a localized "detection process failed" reason filled with the vid of the event. A null
     * event is replaced by a placeholder Event with id 0. If resolving the vid throws, the error
     * goes to the alerter and the reason is still set, with a null vid.
     */
    ExecuteDiskScanResponse setFailedReason(
            ExecuteDiskScanResponse response,
            Event event
    ) {
        String vid = null;
        try {
            if (event == null) {
                event = new Event();
                event.setId(0L);
            }
            vid = InventoryTypeService.toVid(event);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return response.setReason(Lang.get("services.scanserver.uor.malware.detection.process.failed", vid));
    }

    /**
     * The overall result type is SUCCESS when no response failed. Otherwise it is INFECTED if any
     * failed response counts as malware per isMalwareDetected, else WARNING if any failed with
     * WARNING, else ERROR. Errors while recording the result are reported and not rethrown.
     */
    void handleResponse(
            List<ScanDiskResponse> responses,
            ExecuteDiskScanResponse executeDiskScanResponse,
            ExecuteDiskScanRequest request,
            String[] selectedDisks,
            Savepoint savepoint,
            String antivirusName
    ) {
        ScanDiskResponse.SCAN_RESULT_TYPE type = null;
        Long scanServerId = request.getScanServerId();
        // noneMatch is true on an empty list, so an empty response list counts as success and
        // raises no events.
        boolean isSuccess = responses.stream().noneMatch(rs -> rs.isFailed());
        List<String> infectedFiles = null;
        if (isSuccess) {
            type = ScanDiskResponse.SCAN_RESULT_TYPE.SUCCESS;
            responses.forEach(response -> {
                // Each disk response raises its own EventMal01 warning alarm, keyed by its backup
                // name.
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventMal01(null, response.getBackupName()));
            });
        } else {
            boolean hasWarning = false;
            AbstractEvent event;
            List<String> diskUuidToRemoves = new ArrayList<>();
            for (ScanDiskResponse response : responses) {
                if (response.isFailed()) {
                    String backupName = response.getBackupName();
                    String reason = response.getReason();
                    // Only the first value of the response's disk map is used as the disk name; an
                    // empty map gives null.
                    String diskName = response.getDisks().values().stream().findFirst().orElse(null);
                    ScanDiskResponse.SCAN_RESULT_TYPE scanResultType = response.getType();
                    boolean isMalwareDetected = isMalwareDetected (scanResultType);
                    // The per-disk log supplies the infected file paths, which are gathered across
                    // all failed responses so their total can be stored on the savepoint record.
                    RansomwareScanLog scanLog = scanLogOperation.createScanLog(
                            scanServerId,
                            response,
                            false
                    );
                    if (isMalwareDetected) {
                        // Once INFECTED is set it is never overwritten later in the loop, so
                        // malware outranks warnings and errors from other disks.
                        type = ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED;
                        if (!scanLog.getInfectedFiles().isEmpty()) {
                            if (infectedFiles == null) {
                                infectedFiles = new ArrayList<>();
                            }
                            infectedFiles.addAll(scanLog.getInfectedFiles());
                        }
                    }
                    if (ScanDiskResponse.SCAN_RESULT_TYPE.WARNING.equals(scanResultType)) {
                        hasWarning = true;
                    }
                    // In FAIL mode each failed disk raises an error alarm (EventError349 for
                    // malware, EventError367 otherwise) and is marked for removal from the mount
                    // list. In any other mode, a disk event matching the response type is raised
                    // instead.
                    if (CommonConstants.SCAN_MALWARE_DETECTION.FAIL.equals(request.getScanMalwareDetection())) {
                        alerter.alarmError(
                                EventConstants.SOURCE.JOB,
                                isMalwareDetected
                                        ? new EventError349(null, backupName, reason, diskName, scanLog)
                                        : new EventError367(null, backupName, reason, diskName, scanLog)
                        );
                        if (diskName != null) {
                            // The disk name is mapped to a disk uuid through the resolver of the
                            // mount session context stored under ITEM_RECOVERY_SERVICE for the
                            // first mount session uuid. Unresolved names and duplicates are not
                            // added.
                            DiskMountSessionContext context =
                                    ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
                                            executeDiskScanResponse.getDiskMountSessionUuids().get(0));
                            FilesystemObjectNameResolver resolver = context.getResolver();
                            String diskUuid = resolver.diskFromName(diskName);
                            if (diskUuid != null && !diskUuidToRemoves.contains(diskUuid)) {
                                diskUuidToRemoves.add(diskUuid);
                            }
                        }
                    } else {
                        event = null;
                        // Result types other than INFECTED, WARNING and ERROR leave event null, so
                        // no disk event is raised for them.
                        switch (response.getType()) {
                            case INFECTED:
                                event = new DiskAntivirusScanFailedInfectedEvent(backupName, reason, diskName);
                                break;
                            case WARNING:
                                event = new DiskAntivirusScanFailedWarningEvent(backupName, reason, diskName);
                                break;
                            case ERROR:
                                event = new DiskAntivirusScanFailedErrorEvent(backupName, reason, diskName);
                                break;
                        }
                        if (event != null) {
                            alerter.eventError(EventConstants.SOURCE.JOB, event);
                        }
                    }
                }
            }
            // The failed reason is set when no disk remains to mount, which always happens when
            // only one disk was selected. disksToMount is replaced either way, even with an empty
            // array.
            if (!diskUuidToRemoves.isEmpty()) {
                String[] disksToMount = this.getDisksToMount(selectedDisks, diskUuidToRemoves);
                if (disksToMount.length == 0) {
                    this.setFailedReason(executeDiskScanResponse, null);
                }
                executeDiskScanResponse.setDisksToMount(disksToMount);
            }
            // A null type here means no failed response was malware, so any warning outranks a
            // plain error.
            if (type == null) {
                type = hasWarning ? ScanDiskResponse.SCAN_RESULT_TYPE.WARNING : ScanDiskResponse.SCAN_RESULT_TYPE.ERROR;
            }
        }

        try {
            List<String> infectedFilesForStorage = infectedFiles != null
                    ? infectedFiles
                    : Collections.emptyList();
            CreateSavepointRansomwareInfoRequest csrirs = new CreateSavepointRansomwareInfoRequest()
                    .setSavepoint(savepoint)
                    .setScanMethod(request.getScanMethod())
                    .setScanServerId(scanServerId)
                    .setAntivirusName(antivirusName)
                    .setScanResultType(type)
                    .setInfectedFileCount(infectedFilesForStorage.size());
            // A full log is stored only for non-error results and only when the savepoint has a
            // backup object; otherwise scanLogId stays unset. A storage failure is reported, and
            // the savepoint record is still created without a log id.
            if (type != null && type != ScanDiskResponse.SCAN_RESULT_TYPE.ERROR) {
                try {
                    BackupObject backupObject = backupObjectService.getBackupObject(savepoint);
                    if (backupObject != null) {
                        // For example, WARNING with 3 infected files gives INFECTED, and WARNING
                        // with 0 gives NO_THREAT_DETECTED.
                        SavepointRansomwareScan.SCAN_STATUS status = deriveStatusFromResultType(type, infectedFilesForStorage.size());
                        RansomwareScanLog fullScanLog = scanLogOperation.createScanLog(
                                        scanServerId,
                                        antivirusName,
                                        type
                                );
                        fullScanLog.setSavepointRansomwareScanStatus(status != null ? status.name() : null);
                        fullScanLog.setScanMethod(request.getScanMethod() != null ? request.getScanMethod().name() : null);
                        fullScanLog.setCreatedTime(DatetimeUtils.getCurrentDatetime());
                        fullScanLog.setInfectedFiles(infectedFilesForStorage);
                        // The stored log is keyed by tenant, repository uuid (null when the backup
                        // object has no repository), backup object id and savepoint id.
                        RansomwareScanLogStorageService.ScanContext scanContext = new RansomwareScanLogStorageService.ScanContext()
                                .setTenantId(MultitenancyInfoService.getTenantIdentifier())
                                .setRepositoryUuid(backupObject.getRepository() != null
                                                ? backupObject.getRepository().getUuid()
                                                : null)
                                .setBackupObjectId(backupObject.getId())
                                .setSavepointId(savepoint.getId());
                        String scanLogId = ransomwareScanLogStorageService.saveLog(scanContext, fullScanLog);

                        csrirs.setScanLogId(scanLogId);
                    }
                } catch (RansomwareScanLogStorageException e) {
                    alerter.error(e);
                }
            }
            this.createSavepointRansomwareInfo(csrirs);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Collect all infected disks name from disks that have been scanned
     */
    public Set<String> getInfectedDisksName(
            Map<String, String> disksToScan,
            String scanLog,
            String avName) {

        Set<String> disksName = new HashSet<>();
        Set<String> infectedFiles = scanLogOperation.getInfectedFiles(scanLog, avName);
        // A path such as "D:\dir\file" yields letter D. Because find() is used, an uppercase
        // letter followed by a colon anywhere in the path matches. Paths without one fall back to
        // the first disksToScan key contained in the path, and paths matching neither are skipped.
        Pattern patternGetDriverLetter = Pattern.compile("([A-Z])(:)(.+)");
        for (String infectedFile : infectedFiles) {
            String driverLetter;
            Matcher matcherGetMountPath = patternGetDriverLetter.matcher(infectedFile);
            if(matcherGetMountPath.find()) {
                driverLetter = matcherGetMountPath.group(1).trim();
            } else {
                driverLetter = disksToScan.keySet().stream()
                        .filter(infectedFile::contains)
                        .findFirst()
                        .orElse(null);
            }
            if (driverLetter != null) {
                disksName.add(scanLogOperation.resolveDiskName(disksToScan, driverLetter));
            }
        }
        return disksName;
    }

    /**
     * ERROR results create no savepoint record. Otherwise it builds a minimal log with the derived
     * status, the scan method and an empty infected-file list, links it to the full log through
     * scanLogId (which may be null), and hands it to the savepoint service. A null infected count
     * is treated as 0.
     */
    public void createSavepointRansomwareInfo(CreateSavepointRansomwareInfoRequest request) throws SavepointServiceException {
        ScanDiskResponse.SCAN_RESULT_TYPE scanResultType = request.getScanResultType();
        if (ScanDiskResponse.SCAN_RESULT_TYPE.ERROR.equals(scanResultType)) {
            return;
        }
        String antivirusName = request.getAntivirusName();
        String scanLogId = request.getScanLogId();
        Integer infectedFileCount = request.getInfectedFileCount();
        SavepointRansomwareScan.SCAN_STATUS status = deriveStatusFromResultType(scanResultType, infectedFileCount != null ? infectedFileCount : 0);
        RansomwareScanLog minimalLog = scanLogOperation.createScanLog(
                request.getScanServerId(),
                antivirusName,
                scanResultType,
                status,
                request.getScanMethod(),
                Collections.emptyList()
        );
        minimalLog.setScanLogId(scanLogId);
        minimalLog.setCreatedTime(DatetimeUtils.getCurrentDatetime());
        savepointRansomwareScanService.createSavepointRansomwareInfo(request.getSavepoint(), minimalLog);
    }

    /**
     * INFECTED maps to INFECTED, and SUCCESS maps to NO_THREAT_DETECTED. WARNING depends on the
     * infected count. ERROR, any other value and null give null.
     */
    private static SavepointRansomwareScan.SCAN_STATUS deriveStatusFromResultType(
            ScanDiskResponse.SCAN_RESULT_TYPE scanResultType,
            int infectedFileCount
    ) {
        if (scanResultType == null) {
            return null;
        }
        switch (scanResultType) {
            case INFECTED:
                return SavepointRansomwareScan.SCAN_STATUS.INFECTED;
            case WARNING:
                return infectedFileCount > 0
                        ? SavepointRansomwareScan.SCAN_STATUS.INFECTED
                        : SavepointRansomwareScan.SCAN_STATUS.NO_THREAT_DETECTED;
            case SUCCESS:
                return SavepointRansomwareScan.SCAN_STATUS.NO_THREAT_DETECTED;
            default:
                return null;
        }
    }
}
