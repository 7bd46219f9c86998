package com.company.product.services.externaldatabase.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Moves the product to an external database that holds its data already: the same steps as a migration, without
 * copying any data. A failure puts the product back on its old database.
 */
@Component
public class SwitchDatabaseOperation extends AbstractExternalDatabaseOperation {

    public void run(final SwitchDatabaseRequest request) throws ExternalDatabaseServiceException {
        // The state checks and the switch to RUNNING happen under LOCK before the task is queued,
        // so a second call arriving meanwhile is rejected as running.
        synchronized (LOCK) {
            SwitchDatabaseState state = stateHolder.get();
            if (state == null) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.no.state"));
            }
            if (SwitchDatabaseState.STATE.RUNNING.equals(state.getState())) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.running"));
            }
            state.setType(SwitchDatabaseState.TYPE.SWITCH)
                    .setState(SwitchDatabaseState.STATE.RUNNING)
                    .setFailureReason(null)
                    .setProgressListener(ProgressListener.create(0, 100, null));
        }
        taskExecutorService.queue(
                Lang.get("services.externaldatabase.switch.task.name"),
                BasicAccountInfo.createMasterSystem(), factory -> {
                    synchronized (LOCK) {
                        SwitchDatabaseState state = stateHolder.get();
                        state.getProgressListener().report(5);
                        request.setProgressListener(state.getProgressListener());
                    }
                    // Leaves time for the caller's session to end before the services stop.
                    Utils.sleepPeacefully(PRE_ACTION_SWITCH_DATABASE_DELAY * 1000L);
                    runSwitchDatabase(request);
                });
    }

    private void runSwitchDatabase(final SwitchDatabaseRequest request) {
        String failureReason = null;
        try {
            alerter.l7info("services.externaldatabase.switch.start", MultitenancyInfoService.getTenantIdentifier());
            request.getProgressListener().report(30);

            if (!stopAllActivities()) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.cannot.stop.all.activities"));
            }
            if (!selfBackupService.checkAndRunSelfBackup()) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.selfbackup.failed.before"));
            }

            final String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
            final DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
            // Enabled tenants are captured before they are disabled, so exactly these are
            // re-enabled afterwards, both on success and after a restore.
            final List<String> enabledTenantIds = new ArrayList<>(multitenancyInfoService.getEnabledLocalAndRemoteTenants().keySet());
            multitenancyService.setEnabledState(new SetEnabledStateRequest()
                    .setEnable(false)
                    .setFailOnError(true)
                    .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH));
            boolean masterEnabledOnTarget = false;
            boolean tenantsStartedOnTarget = false;
            try {
                multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);

                DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
                integration.saveDatabaseSettings(url, "", request.getUsername(), request.getPassword());
                request.getProgressListener().report(60);

                integration.switchSessionFactory();
                multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                masterEnabledOnTarget = true;
                awaitRepositoriesReattached();
                request.getProgressListener().report(90);

                tenantsStartedOnTarget = true;
                multitenancyService.setEnabledState(new SetEnabledStateRequest()
                        .setEnable(true)
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH)
                        .setTargetTenantUuids(enabledTenantIds)
                        .setFailOnError(false));
                multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
            } catch (Exception exception) {
                restoreOldDatabase(dc, masterEnabledOnTarget, tenantsStartedOnTarget, exception);
                multitenancyService.setEnabledState(new SetEnabledStateRequest()
                        .setEnable(true)
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH)
                        .setTargetTenantUuids(enabledTenantIds)
                        .setFailOnError(false));
                multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                throw exception;
            }
            alerter.l7info("services.externaldatabase.switch.done", MultitenancyInfoService.getTenantIdentifier());
            request.getProgressListener().report(100);
        } catch (Exception e) {
            alerter.error(e);
            failureReason = Utils.getDescription(e);
        } finally {
            synchronized (LOCK) {
                stateHolder.get()
                        .setState(failureReason == null ? SwitchDatabaseState.STATE.SUCCEEDED : SwitchDatabaseState.STATE.FAILED)
                        .setFailureReason(failureReason);
            }
        }
    }
}
