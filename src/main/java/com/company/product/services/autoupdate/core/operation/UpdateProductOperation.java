/*
 * Performs a product update end to end: it checks the license and maintenance status, marks the
 * update state under LOCK, stops tenant operations and jobs, disables tenants, runs the
 * self-backup, and shuts down the MSP connection. It then verifies the installer and hands it to
 * the OS-specific updater. Afterwards run() polls until the update is no longer running or a
 * timeout passes. Local flags record which steps took effect, so the finally block can resume only
 * those when the update fails or returns. Errors are converted into a failure reason through
 * autoUpdateService and rethrown as AutoUpdateServiceException.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.EventError243;
import com.company.product.services.autoupdate.core.event.UpdateProductStartedEvent;
import com.company.product.services.autoupdate.core.updater.UpdaterService;
import com.company.product.services.autoupdate.execution.AutoUpdateExecutionService;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.maintenance.core.MaintenanceWatchdog;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UpdateProductOperation extends AbstractOperation
{
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private AutoUpdateService autoUpdateService;

    @Autowired
    private AutoUpdateExecutionService autoUpdateExecutionService;

    @Autowired
    private SelfBackupService selfBackupService;

    @Autowired
    @Qualifier("WindowsUpdaterService")
    private UpdaterService windowsUpdaterService;

    @Autowired
    @Qualifier("LinuxUpdaterService")
    private UpdaterService linuxUpdaterService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    @Lazy
    private MspConnectionService mspConnectionService;

    @Autowired
    private JobExecutionService jobExecutionService;

    // Timeout waiting for other activities to shutdown.
    private static final int TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN = 300000; // 5 minutes

    // Timeout in minutes waiting for the running auto update to finish
    private static final int UPDATE_PRODUCT_STOP_SERVICE_TIMEOUT = 4;

    // Delay in seconds before the updater is started
    // after all operations have been stopped
    private static final int UPDATE_PRODUCT_START_DELAY = 30;

    /**
     * The order matters: nothing is stopped until the license checks and state change succeed, and
     * the updater runs only after activities, tenants and MSP are quiesced and the installer's
     * signature has been checked.
     */
    public void run(final AbstractRequest.INITIATOR initiator) throws AutoUpdateServiceException, InterruptedException
    {
        String failureReason = null;
        // Windows uses the Windows updater; every other OS uses the Linux updater, and cleanUp and
        // dumpLog choose the same way.
        UpdaterService updaterService = OsUtils.isWindows() ? windowsUpdaterService : linuxUpdaterService;

        // These flags start false and are set only after the matching step is done, so an early
        // failure skips resuming things that were never stopped.
        boolean isResumeNeeded = false;
        boolean isMspListenerStopped = false;
        boolean areTenantsDisabled = false;

        try
        {
            // Throwing here happens before isResumeNeeded is set, so the catch still records a
            // failure but nothing is resumed.
            boolean canUse = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_USE_AUTO_UPDATE, false);
            if (!canUse)
                throw new AutoUpdateServiceException(Lang.get("autoupdate.feature.is.prohibited.by.license"));

            boolean invalidMed = licensingService.isInvalidMed();
            if (invalidMed)
                throw new AutoUpdateServiceException(Lang.get("autoupdate.maintenace.ended.note", 
                        VersionService.getProductVersion().getSalesEmail()));

            // The state check and the switch to UPDATING_PRODUCT happen under one lock so that two
            // concurrent updates cannot both pass ensureValidStateForCreate.
            synchronized (LOCK)
            {
                ensureValidStateForCreate();
                autoUpdateService.updateState(AutoUpdateState.STATE.UPDATING_PRODUCT, null, null);
                autoUpdateService.persistUpdateInitiatorEmail(initiator, authenticationService.getLoggedUser());
                autoUpdateService.clearAutoUpdateSchedule();
            }

            // The "updates" directory is resolved against the working directory, the same path
            // getAutoUpdaterFile lists.
            File f = new File("updates");
            checkFreeSpace(f, sizeOfDownloads(f));

            User user = authenticationService.getLoggedUser();
            alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new UpdateProductStartedEvent(initiator, user));

            alerter.l7info("autoupdate.begin.stop.all.activities");

            // The execution record is created here but only started just before the updater is
            // launched.
            AutoUpdateExecution execution = autoUpdateExecutionService.createExecution();

            // stop all running activities
            autoUpdateService.setUpdatingState(AutoUpdateState.UPDATING_STATE.STOP_RUNNING_ACTIVITIES);

            // We start the resume from this point because at any future failure
            // we have to resume the activities, tenants and MSP connection.
            isResumeNeeded = true;

            // Tenant operations are stopped first and jobs only if that succeeds; a false result
            // from either step aborts the update.
            boolean isStopAll = stopAllRunningOperations();
            if (isStopAll)
            {
                isStopAll = jobExecutionService.stopAll(TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN, JobRunTask.STOP_REASON.PRODUCT_UPDATE,
                        Lang.toKey("autoupdate.begin.stop.reason"));
            }
            if (!isStopAll)
                throw new AutoUpdateServiceException(Lang.get("autoupdate.cannot.stop.all.activities"));
            else
                alerter.l7info("autoupdate.stopped.all.activities.successfully");

            // disable multi-tenants
            if (MultitenancyInfoService.isMultitenancyModeEnabled())
            {
                // The tenant IDs are copied into a list before the disable request is built from
                // them.
                List<String> tids = new ArrayList<>(multitenancyInfoService.getEnabledLocalTenants().keySet());
                if (!tids.isEmpty())
                {
                    // The flag is set before the disable call because disableTenants swallows
                    // errors, so the tenants are re-enabled even after a partial disable.
                    areTenantsDisabled = true;
                    disableTenants(tids);
                }
            }

            // run self-backup if enabled
            boolean isSelfBackupSucceeded = checkAndRunSelfBackup();

            // if requested to not perform update when self-backup fails
            if (shouldAbortAfterSelfBackup(isSelfBackupSucceeded))
                throw new AutoUpdateServiceException(Lang.get("autoupdate.operation.update.product.selfbackup.failed"));

            // Shutdown MSP connection
            if (MultitenancyInfoService.isMultitenancyModeEnabled())
            {
                // Records whether the MSP listener was running before the shutdown, so that
                // resumeStoppedActivities restarts it only in that case.
                isMspListenerStopped = RemoteTenantConnectionInfoService.isMSPListening();

                boolean shutdownMSP = mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.UPDATE);
                if (!shutdownMSP)
                    throw new AutoUpdateServiceException(Lang.get("autoupdate.operation.update.product.shutdown.msp.failed"));
            }

            // do the update
            autoUpdateService.setUpdatingState(AutoUpdateState.UPDATING_STATE.EXECUTE_UPDATER_SCRIPT);

            // Takes the first entry of "updates"; File.listFiles gives no ordering, so the
            // directory is expected to hold a single installer.
            File updaterFile = getAutoUpdaterFile();

            if (updaterFile == null)
                throw new AutoUpdateServiceException(Lang.get("autoupdate.operation.update.product.cannot.find.installer"));

            // Returns true without checking on non-Windows systems, so only Windows installers can
            // fail here.
            boolean isSignatureOk = checkDigitalSignature(updaterFile);
            if (!isSignatureOk)
            {
                throw new AutoUpdateServiceException(Lang.get("autoupdate.operation.update.product.digital.signature.invalid"));
            }

            autoUpdateService.checkNewObjectsBlockedByAutoUpdate();

            autoUpdateExecutionService.startExecution(execution);
            // Wait a fixed delay before running the updater.
            Thread.sleep(UPDATE_PRODUCT_START_DELAY * 1000L);
            // The 30-second delay (30 * 1000 ms) comes first, then the updater is started.
            updaterService.upgrade(updaterFile);

            // Wait until the auto update is no longer running or the timeout expires.
            DateTime endTime = DatetimeUtils.getCurrentDatetime().plus(UPDATE_PRODUCT_STOP_SERVICE_TIMEOUT * 60000L);
            // Polls once per second for up to 4 * 60000 = 240000 ms; when the update finishes
            // sooner, the method falls through to the finally block with no failure recorded.
            while (autoUpdateService.isAutoUpdateRunning() && DatetimeUtils.getCurrentDatetime().isBefore(endTime))
                Thread.sleep(1000L);

            // Still running after the timeout.
            if (autoUpdateService.isAutoUpdateRunning())
            {
                // The log is dumped before the failure reason is read. If the reason equals the
                // generic stop-service message, the state is set to failed directly and an alarm
                // is raised; any other reason goes through failToUpdateProduct with false.
                dumpLog();
                String stopServiceReason = Lang.get("autoupdate.operation.update.product.cannot.stop.service");

                failureReason = autoUpdateService.getFailureReason(stopServiceReason);
                if (stopServiceReason.equals(failureReason))
                {
                    autoUpdateService.updateState(AutoUpdateState.STATE.UPDATE_PRODUCT_FAILED, failureReason, null);
                    alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError243());
                }
                else
                    autoUpdateService.failToUpdateProduct(failureReason, false);
            }
        }
        catch (InterruptedException ie)
        {
            // An interrupt skips the resume and is rethrown unchanged, which the scheduled task
            // logs as the product restarting.
            isResumeNeeded = false;
            throw ie;
        }
        catch (Throwable t)
        {
            // This also catches the AutoUpdateServiceExceptions thrown above. A full disk replaces
            // the reason with a fixed message; otherwise the root cause's message is used and true
            // is passed.
            if (!MaintenanceWatchdog.isApplicationHasEnoughFreeSpace())
            {
                failureReason = "No space left on device";
                autoUpdateService.failToUpdateProduct(failureReason, false);
            }
            else
            {
                failureReason = getDescription(t);
                autoUpdateService.failToUpdateProduct(failureReason, true);
            }
            // Every non-interrupt failure leaves as an AutoUpdateServiceException wrapping the
            // original throwable.
            throw new AutoUpdateServiceException(t);
        }
        finally
        {
            // IMPORTANT: When completed, re-enable all the previously stopped activities and the Connections
            if (isResumeNeeded)
                resumeStoppedActivities(isMspListenerStopped, areTenantsDisabled);
        }
    }

    /**
     * Errors are logged and swallowed, and the request itself asks for no failure on error, so a
     * partial disable does not stop the update.
     */
    private void disableTenants(List<String> tids)
    {
        try
        {
            multitenancyService
                    .setEnabledState(new SetEnabledStateRequest().setEnable(false).setReason(MultitenancyConstants.STATE_CHANGE_REASON.UPDATE).setTargetTenantUuids(tids)
                            .setFailOnError(false));
        }
        catch (Throwable t)
        {
            alerter.error(t);
        }
    }

    /**
     * Job workers and tenants are each resumed in their own try block so that one failure does not
     * block the next; the MSP restart at the end is not guarded.
     */
    private void resumeStoppedActivities(boolean isMspListenerStopped, boolean areTenantsDisabled)
    {
        alerter.l7info("autoupdate.resume.activities.after.update.failure");

        // Resume all background jobs
        try
        {
            // Restarting the workers undoes jobExecutionService.stopAll; tenant operations stopped
            // per tenant have no matching call here.
            jobExecutionService.restartWorkers();
        }
        catch (Throwable t)
        {
            alerter.error(t);
        }

        // enable multi-tenants
        if (areTenantsDisabled)
        {
            try
            {
                // Unlike the disable request, this passes no target tenant list; UPDATE is set as
                // both the old and the new reason.
                multitenancyService.setEnabledState(new SetEnabledStateRequest().setEnable(true).setOldReason(MultitenancyConstants.STATE_CHANGE_REASON.UPDATE)
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.UPDATE).setFailOnError(false));
            }
            catch (Throwable t)
            {
                alerter.error(t);
            }
        }

        // Restore MSP connection
        if (isMspListenerStopped)
            mspConnectionService.start();
    }

    /**
     * Returns null when the directory is missing, unreadable or empty, which run() reports as a
     * missing installer.
     */
    private File getAutoUpdaterFile()
    {
        File dir = new File("updates");
        File files[] = dir.listFiles();
        if (files == null || files.length == 0)
            return null;
        return files[0];
    }

    /**
     * Reads the setting with true as its default, so updates continue after a failed self-backup
     * unless it is set to false.
     */
    private boolean continueWhenSelfBackupFailed()
    {
        // system.auto.update.continue.when.selfbackup.failed
        // 		true (default, same effect as 'if (selfBackupDidSucceed == true) { then run update }'),
        // 		false (perform update only when the self-backup succeeds)
        return settingsService.getBooleanValue("system.auto.update.continue.when.selfbackup.failed", true);
    }

    /**
     * Aborts only when the backup failed and continuing is disabled: failed with true gives no
     * abort, failed with false gives an abort, and a successful backup never aborts.
     */
    boolean shouldAbortAfterSelfBackup(boolean selfBackupSucceeded)
    {
        return !selfBackupSucceeded && !continueWhenSelfBackupFailed();
    }

    /**
     * Any exception from the certificate check is logged and turned into false.
     */
    private boolean checkDigitalSignature(File updaterFile)
    {
        // Only the Windows installer's digital signature is checked.
        if (OsUtils.isWindows())
        {
            try
            {
                ProductVersion productVersion = VersionService.getProductVersion();
                String cn = productVersion.getDigitalSignatureCommonName();
                String o = productVersion.getDigitalSignatureOrganization();

                CertificateUtils.checkDigitalSignature(updaterFile, cn, o);
            }
            catch (Throwable t)
            {
                alerter.error(t);
                return false;
            }
        }
        return true;
    }

    /**
     * The RUN_SELF_BACKUP state is set only when licensed and not in multitenancy mode, but the
     * backup service is called in every case; any exception counts as a failed backup.
     */
    private boolean checkAndRunSelfBackup()
    {
        try
        {
            // Report the self-backup state only when licensed and not in multitenancy mode.
            if (licensingService.canDo(LicensingConstants.PROPERTY.SELF_BACKUP_CAN_START, false) && !MultitenancyInfoService.isMultitenancyModeEnabled())
                autoUpdateService.setUpdatingState(AutoUpdateState.UPDATING_STATE.RUN_SELF_BACKUP);

            return selfBackupService.checkAndRunSelfBackup();
        }
        catch (Throwable t)
        {
            // a self-backup error counts as a failed self-backup
            alerter.error(t);
            return false;
        }
    }

    /**
     * Returns false as soon as any tenant fails to stop, leaving later tenants running; the
     * exception thrown by runAs propagates to run().
     */
    private boolean stopAllRunningOperations() throws Exception
    {
        if (MultitenancyInfoService.isMultitenancyModeEnabled())
        {
            Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();

            for (String tid : enabledTenants.keySet())
            {
                // if for any reason this tenant is no longer enabled: skip it
                if (!MultitenancyInfoService.isEnabled(tid))
                    continue;

                // Runs stopAll in the tenant's context and unboxes the Boolean returned by the
                // closure.
                boolean result = (Boolean) new RunAsClosure()
                {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <T> T execute() throws Exception
                    {
                        StopAllResponse response = operationService.stopAll(TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN);
                        return (T) (Boolean) response.success();
                    }
                }.runAs(tid);

                if (!result)
                    return result;
            }

            // at this point, all enabled tenants have stopped all their activities and jobs
            return true;
        }
        else
        {
            StopAllResponse response = operationService.stopAll(TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN);
            return response.success();
        }
    }

    /**
     * Delegates cleanup to the updater chosen by OS, in the same way as run().
     */
    public void cleanUp()
    {
        UpdaterService updaterService = OsUtils.isWindows() ? windowsUpdaterService : linuxUpdaterService;
        updaterService.cleanup();
    }

    /**
     * run() calls this when the update is still running after the timeout.
     */
    public void dumpLog()
    {
        UpdaterService updaterService = OsUtils.isWindows() ? windowsUpdaterService : linuxUpdaterService;
        updaterService.dumpLog();
    }

    /**
     * An AutoUpdateServiceException root cause gives its own message, or "N/A" when it has none;
     * any other failure is described from the original throwable, not from its root cause.
     */
    private String getDescription(Throwable throwable)
    {
        Throwable rc = Utils.getRootCause(throwable);
        String failureReason = null;
        if (rc instanceof AutoUpdateServiceException)
            failureReason = rc.getMessage() != null ? rc.getMessage() : "N/A";
        else
            failureReason = Utils.getDescription(throwable);
        return failureReason;
    }
}
