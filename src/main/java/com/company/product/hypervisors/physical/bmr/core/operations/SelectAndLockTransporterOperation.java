package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.hypervisors.physical.bmr.core.call.SelectAndLockTransportersResponse;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Second step of a bare metal recovery: locks the recovery point for reading and books one task
 * of load on the transporter of its repository, which reads the backup.
 */
@Component
public class SelectAndLockTransporterOperation {

    /**
     * How long to wait for the transporter to have room for the recovery, in seconds.
     */
    private static final int TRANSPORTER_LOAD_TIMEOUT = 3600;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private BackupService backupService;

    @Autowired
    private TransporterService transporterService;

    /**
     * A failure to lock or to get the load is returned as a failed response that still carries
     * what was taken, so that the caller releases it. The wait for load ends when the session is
     * stopped.
     */
    public SelectAndLockTransportersResponse run(RecoveryInfo recoveryInfo) throws Exception {
        Object[] resolved = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                BackupObject backupObject = InventoryUtils.getExisting(gr, recoveryInfo.getBackupObjectVid());
                Savepoint savepoint = InventoryUtils.getExisting(gr, recoveryInfo.getSavepointVid());
                BackupRepository repository = gr.reattach(backupObject.getRepository());
                if (repository.isFederatedRepository() && savepoint.getActualRepositoryId() != null) {
                    repository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
                }
                return (T) new Object[] {backupObject, savepoint, repository.getTransporterHost()};
            }
        });
        BackupObject backupObject = (BackupObject) resolved[0];
        Savepoint savepoint = (Savepoint) resolved[1];
        TransporterHost sourceTransporter = (TransporterHost) resolved[2];

        LockContainer lock = backupService.lockSavepointForProcessing(savepoint, backupObject,
                LockOwner.create(Lang.get("physical.bmr.task", recoveryInfo.getSessionUuid())), false, false,
                LockingConstants.LOCK_REASON.BARE_METAL_RECOVERY);
        if (lock.notGranted()) {
            String reason = Lang.get("physical.bmr.recovery.point.locked", savepoint.getName(), LockUtils.getBlockingActivity(lock, gr));
            alerter.l7warn("physical.bmr.recovery.point.locked", savepoint.getName(), LockUtils.getBlockingActivity(lock, gr));
            return SelectAndLockTransportersResponse.fail(reason, null, lock);
        }

        Map<Long, LoadDetailsRequestHolder> load = new HashMap<>();
        load.put(sourceTransporter.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, 1)));
        AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterNonJobLoad(new AssignTransporterNonJobLoadRequest(
                load, TRANSPORTER_LOAD_TIMEOUT, recoveryInfo.getProgressListener().getProgressListener(),
                new RequestDescription(Lang.get("physical.bmr.transporter.load.title", backupObject.getName()), backupObject.getId()), true));
        if (loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
            String reason = Lang.get("physical.bmr.transporter.load.not.satisfied", sourceTransporter.getName(), loadResponse.getResult());
            alerter.l7warn("physical.bmr.transporter.load.not.satisfied", sourceTransporter.getName(), loadResponse.getResult());
            return SelectAndLockTransportersResponse.fail(reason, loadResponse.getRequestId(), lock);
        }

        alerter.l7info("physical.bmr.transporter.selected", recoveryInfo.getSessionUuid(), sourceTransporter.getName());
        recoveryInfo.getProgressListener().getProgressListener().report(10);
        return SelectAndLockTransportersResponse.success(sourceTransporter, loadResponse.getRequestId(), lock);
    }
}
