package com.company.product.services.selfbackup.core.operation;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.ApplyRetentionPolicyRequest;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Keeps the newest self-backups, as many as the retention of the options says, and removes the
 * older ones: in the repository of the request, or in all targets.
 */
@Component
public class ApplyRetentionPolicyOperation {

    @Autowired
    @Qualifier("AlerterSelfBackup")
    private Alerter alerter;

    @Autowired
    private BackupService backupService;

    @Autowired
    @Lazy
    private SelfBackupService selfBackupService;

    public void run(ApplyRetentionPolicyRequest request) throws SelfBackupServiceException {
        try {
            SelfBackupOptions options = selfBackupService.getSelfBackupOptions();
            if (options == null || options.getRetention() <= 0) {
                return;
            }
            List<BackupRepository> repositories = request.getRepository() != null
                    ? List.of(request.getRepository()) : selfBackupService.getSelfBackupTargets();
            for (BackupRepository repository : repositories) {
                for (BackupObject backupObject : backupService.getSelfBackupObject(repository)) {
                    List<Savepoint> savepoints = new ArrayList<>(backupObject.getSavepoints() == null
                            ? List.of() : backupObject.getSavepoints());
                    if (savepoints.size() <= options.getRetention()) {
                        continue;
                    }
                    savepoints.sort(Comparator.comparing(Savepoint::getCreated).reversed());
                    List<Savepoint> expired = new ArrayList<>(savepoints.subList(options.getRetention(), savepoints.size()));
                    alerter.l7info("selfbackup.retention.remove", repository.getName(), expired.size(), options.getRetention());
                    RemoveSavepointsRequest removeRequest = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.SELF_BACKUP)
                            .setBo(backupObject).setSpList(expired);
                    backupService.removeBackupObjectSavepoints(removeRequest);
                }
            }
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }
}
