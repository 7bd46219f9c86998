package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.operation.PingWithKeyResponse;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * First step of a bare metal recovery: makes sure that what the session was set up with is still
 * there, the transporter of the booted machine and the backup and recovery point to restore.
 */
@Component
public class RefreshResourcesOperation {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TransporterService transporterService;

    /**
     * The booted machine's transporter must answer with the key it gave when the session was
     * created (a certificate not yet valid is tolerated, as at creation). The backup object name
     * is refreshed, since it may have been renamed since the session started.
     */
    public void run(RecoveryInfo recoveryInfo) throws BareMetalRecoveryServiceException {
        alerter.l7info("physical.bmr.resources.refresh", recoveryInfo.getSessionUuid());

        PingWithKeyResponse ping = transporterService.pingWithKey(recoveryInfo.getTransporterHostInfo());
        if (ping.getResult() != PingWithKeyResponse.RESULT.OK && ping.getResult() != PingWithKeyResponse.RESULT.CERTIFICATE_NOT_YET_VALID) {
            throw new BareMetalRecoveryServiceException(Lang.get("physical.bmr.transporter.not.accessible",
                    recoveryInfo.getTransporterHostInfo().getHost(), ping.getResult()));
        }

        try {
            gr.read(() -> {
                BackupObject backupObject = InventoryUtils.get(gr, recoveryInfo.getBackupObjectVid());
                if (backupObject == null) {
                    throw new BareMetalRecoveryServiceException(Lang.get("physical.bmr.backup.not.found", recoveryInfo.getBackupObjectName()));
                }
                Savepoint savepoint = InventoryUtils.get(gr, recoveryInfo.getSavepointVid());
                if (savepoint == null) {
                    throw new BareMetalRecoveryServiceException(Lang.get("physical.bmr.recovery.point.not.found", backupObject.getName()));
                }
                recoveryInfo.setBackupObjectName(backupObject.getName());
            });
        } catch (BareMetalRecoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BareMetalRecoveryServiceException(t);
        }
        recoveryInfo.getProgressListener().getProgressListener().report(5);
    }
}
