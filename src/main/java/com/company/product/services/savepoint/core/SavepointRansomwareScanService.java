/*
 * Records ransomware scan results on savepoints, keeps per-repository history rows of infected
 * scan dates, and summarizes scan states for a backup object. createSavepointRansomwareInfo
 * reattaches a savepoint and appends a scan entry built by createSavepointRansomware. It then
 * rewrites the savepoint metadata with the scan log and saves it. createInfectedHistories adds
 * active history rows for a repository, and inactiveInfectedHistories marks that repository's
 * active rows inactive. getRansomwareScanInfo counts savepoints by their last scan status. All
 * persistence goes through the shared GenericResolver.
 */
package com.company.product.services.savepoint.core;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.util.RansomwareUtils;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.dto.RansomwareScanInfo;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScanInfectedHistory;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SavepointRansomwareScanService {

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SavepointDao savepointDao;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Create and persist the ransomware scan info.
     *
     * @param savepoint the savepoint.
     * @return the savepoint with ransomware scan.
     */
    @Transactional(rollbackFor = Throwable.class)
    public Savepoint createSavepointRansomwareInfo(Savepoint savepoint, RansomwareScanLog scanLog) throws SavepointServiceException {
        try {
            // All later changes and the return value use the reattached instance sp, not the
            // savepoint that was passed in.
            Savepoint sp = gr.reattach(savepoint);
            String scanStatus = scanLog.getSavepointRansomwareScanStatus();
            String scanMethod = scanLog.getScanMethod();

            alerter.l7info("services.savepoint.create.ransomware.scan.info",
                    new Object[]{sp.getId(), scanLog.toString()});
            // The status and method strings from the log are converted to enums, and the new scan
            // entry is stamped with the current time.
            SavepointRansomwareScan savepointRansomwareScan = createSavepointRansomware(sp,
                    DtoHelperService.convertTo(SavepointRansomwareScan.SCAN_STATUS.class, scanStatus),
                    DtoHelperService.convertTo(RansomwareScanConfiguration.SCAN_METHOD.class, scanMethod),
                    DatetimeUtils.getCurrentDatetime());

            // A savepoint with no scans yet may have a null list, so an empty one is created
            // first; otherwise the add below would fail on the first scan.
            if (sp.getSavepointRansomwareScans() == null) {
                sp.setSavepointRansomwareScans(new ArrayList<>());
            }

            sp.getSavepointRansomwareScans().add(savepointRansomwareScan);

            // Update the savepoint metadata.
            EditSavepointMetadataRequest editSavepointMetadataRequest = new EditSavepointMetadataRequest(sp)
                    .setRansomwareScanLog(scanLog);

            // The metadata is rebuilt from the savepoint together with the scan log. new
            // String(byte[]) decodes these bytes with the platform default charset.
            byte[] savepointMetadata = savepointService.editSavepointMetadata(editSavepointMetadataRequest);

            sp.setMetadata(new String(savepointMetadata));

            // The savepoint is saved first, and its metadata is then pushed again as bytes from
            // getByteArrayMetadata.
            gr.save(sp);
            savepointService.updateSavepointMetadata(sp, sp.getByteArrayMetadata());

            return sp;
        } catch (Throwable t) {
            // Any Throwable is wrapped. Because the exception leaves the method and rollbackFor
            // covers Throwable, the transaction is rolled back.
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Only builds the entity: nothing is saved or added to the savepoint's scan list, so the
     * caller must do both.
     */
    public SavepointRansomwareScan createSavepointRansomware(Savepoint savepoint,
            SavepointRansomwareScan.SCAN_STATUS scanStatus, RansomwareScanConfiguration.SCAN_METHOD scanMethod,
            DateTime created) {
        return new SavepointRansomwareScan().setSavepoint(savepoint).setScanStatus(scanStatus).setScanMethod(scanMethod)
                .setCreated(created);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void createInfectedHistories(BackupRepository backupRepository) throws SavepointServiceException {
        try {
            // Each infected scan date from the repository becomes one history row. For example,
            // three dates give three active rows.
            List<DateTime> infectedDates =
                    savepointDao.getInfectedScanDatesByRepository(backupRepository.getId());
            List<SavepointRansomwareScanInfectedHistory> infectedHistories = new ArrayList<>(infectedDates.size());
            // One timestamp is taken before the loop, so every row created in this call gets the
            // same added and updated value.
            DateTime now = DateTime.now();
            for (DateTime infectedDate : infectedDates) {
                infectedHistories.add(new SavepointRansomwareScanInfectedHistory()
                        .setRepositoryUuid(backupRepository.getUuid())
                        .setInfectedDate(infectedDate)
                        .setActive(true)
                        .setAdded(now)
                        .setUpdated(now));
            }
            
            // The save is skipped when the repository has no infected dates.
            if (!infectedHistories.isEmpty()) {
                gr.save(infectedHistories);
            }
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void inactiveInfectedHistories(String repoUuid) {
        // Only rows for this repository that are still active are fetched. Unlike
        // createInfectedHistories, failures here are not wrapped in SavepointServiceException.
        List<SavepointRansomwareScanInfectedHistory> infectedHistories =
                gr.getMultipleByAttribute(SavepointRansomwareScanInfectedHistory.class, null,
                        new Object[]{"repositoryUuid", repoUuid, "isActive", true});
        if (!infectedHistories.isEmpty()) {
            // DateTime.now() runs once per row inside the lambda, so updated times can differ
            // slightly between rows.
            infectedHistories.forEach(history -> history.setActive(false).setUpdated(DateTime.now()));
            gr.save(infectedHistories);
        }
    }

    /**
     * Returns the ransomware scan info for the selected backup object.
     * @param backupObject the backup object
     * @return the info, or a <code>null</code> if the ransomware scan is no supported
     */
    @Transactional(readOnly = true)
    public RansomwareScanInfo getRansomwareScanInfo(BackupObject backupObject) {

        BackupObject bo = gr.reattach(backupObject);
        // Unsupported hypervisor or source types return null, so callers must handle a null
        // result.
        if (!RansomwareUtils.isRansomwareScanSupported(bo.getHvType(), bo.getSourceType())) {
            return null;
        }

        int infectedSavepointCount = 0;
        int noThreatSavepointCount = 0;
        int cleanSavepointCount = 0;
        int notScannedSavepointCount = 0;
        for (Savepoint savepoint : bo.getSavepoints()) {
            SavepointRansomwareScan.SCAN_STATUS ransomwareScanStatus = savepoint.getLastSavepointRansomwareScanStatus();
            // A savepoint with no last scan status is counted as not scanned, the same as an
            // explicit NOT_SCANNED status.
            if (ransomwareScanStatus == null) {
                notScannedSavepointCount++;
                continue;
            }
            switch (ransomwareScanStatus) {
            case INFECTED:
                infectedSavepointCount++;
                break;
            case NO_THREAT_DETECTED:
                noThreatSavepointCount++;
                break;
            case CLEAN:
                cleanSavepointCount++;
                break;
            case NOT_SCANNED:
                notScannedSavepointCount++;
                break;
            // Any other status value is counted in neither the scanned total nor the not scanned
            // total.
            default:
                // nothing
            }
        }

        // The scanned count is the sum of infected, no threat and clean. For example, 2 infected,
        // 1 no threat, 3 clean and 4 not scanned give 6 scanned and 4 not scanned.
        return new RansomwareScanInfo()
                .setScannedRecoveryPointCount(infectedSavepointCount + noThreatSavepointCount + cleanSavepointCount)
                .setInfectedRecoveryPointCount(infectedSavepointCount)
                .setNoThreatRecoveryPointCount(noThreatSavepointCount)
                .setCleanRecoveryPointCount(cleanSavepointCount)
                .setNotScannedRecoveryPointCount(notScannedSavepointCount);
    }
}
