package com.company.product.services.reporting.core.operations.jobskippeditem;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Removes the reports of the items that job runs skipped, together with the recovery points they
 * were made for. The reports of a backup are kept in the report folder under
 * skipped-items/BACKUP-UUID, one file or folder per recovery point named after its id (for
 * example "42.csv").
 */
@Service
public class SkippedItemsReportCleanupService {

    static final String REPORT_FOLDER = "report-data";
    static final String SKIPPED_ITEMS_FOLDER = "skipped-items";

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Removes the skipped-item reports of the recovery points of the backup; the folder of the
     * backup goes too once it is empty.
     */
    public void removeReportsOfSavepoints(BackupObject backupObject, Collection<Long> savepointIds) throws StorageFolderServiceException {
        if (backupObject == null || backupObject.getUuid() == null || savepointIds == null || savepointIds.isEmpty()) {
            return;
        }
        File backupFolder = new File(new File(storageFolderService.getFolder(REPORT_FOLDER), SKIPPED_ITEMS_FOLDER), backupObject.getUuid());
        if (!backupFolder.isDirectory()) {
            return;
        }
        int removed = 0;
        for (Long savepointId : savepointIds) {
            if (savepointId == null) {
                continue;
            }
            String prefix = savepointId + ".";
            File[] reports = backupFolder.listFiles((dir, name) -> name.equals(String.valueOf(savepointId)) || name.startsWith(prefix));
            if (reports == null) {
                continue;
            }
            for (File report : reports) {
                if (FileUtils.deleteQuietly(report)) {
                    removed++;
                }
            }
        }
        String[] left = backupFolder.list();
        if (left != null && left.length == 0) {
            FileUtils.deleteQuietly(backupFolder);
        }
        if (removed > 0) {
            alerter.l7info("service.reporting.skipped.items.reports.removed", backupObject.getName(), removed);
        }
    }
}
