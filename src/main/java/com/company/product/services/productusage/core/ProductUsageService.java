/*
 * Builds and sends product usage bundles for each tenant. Each bundle covers a job-run window.
 * When the server cannot send, a browser path can fetch an encrypted bundle instead. Retries and
 * regular resends run as scheduled tasks. Settings hold the send status, the last-sent time, a
 * covered-until time and a list of pending window ends; updates to the last two are serialized by
 * jobRunCoverageLock. A per-tenant retry counter and sending flag keep one send at a time per
 * tenant. A separate yearly task zeroes the usage counters.
 */
package com.company.product.services.productusage.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.support.productUsageBundle.ProductUsageBundleConstants;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.EncryptDataChunkResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.productusage.core.call.CreateEncodedProductUsageBundleResponse;
import com.company.product.services.productusage.core.call.CreateProductUsageBundleRequest;
import com.company.product.services.productusage.core.call.SendProductUsageBundleRequest;
import com.company.product.services.productusage.core.dao.JobRunWindow;
import com.company.product.services.productusage.core.operation.CreateProductUsageBundleOperation;
import com.company.product.services.productusage.core.operation.SendProductUsageBundleOperation;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose tenant-specific state lives in TenantLocal fields; the methods that loop
 * over tenants run each call as that tenant's system account so this state follows the tenant.
 */
@Service
public class ProductUsageService {

    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private CreateProductUsageBundleOperation createProductUsageBundleOperation;
    @Autowired
    private SendProductUsageBundleOperation sendProductUsageBundleOperation;
    @Autowired
    private CallHomeDialogService callHomeDialogService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private ScheduleCalculationService scheduleCalculationService;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Fixed task ids, so removing and re-queuing under the same id replaces a schedule instead of
     * adding a second one. The send id is used by both the regular and the retry schedule, so a
     * retry replaces the regular schedule and a later success replaces the retry.
     */
    private static final String SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID = "JK12166121R25DN4K7RY02H52481952";
    private static final String SCHEDULED_TASK_SENDING_TRIAL_PRODUCT_USAGE_BUNDLE_UUID = "JDORV84Y21R25DN4K7RY0CKDOR859GY";
    private static final String SCHEDULED_TASK_RESET_PRODUCT_USAGE_COUNTER_AFTER_ONE_YEAR_UUID = "UOD489EU54R25DN4K7EUD9H52481380";
    /**
     * Per-tenant count of consecutive failed server sends, starting at 1; handleRetryWhenFail
     * reads and increments it to choose the retry step, and handleAfterSendingBundle sets it back
     * to 1.
     */
    private final TenantLocal<AtomicInteger> retryCounter = new TenantLocal() {
        @Override
        protected AtomicInteger initialValue() {
            return new AtomicInteger(1);
        }
    };
    /**
     * Per-tenant guard taken with compareAndSet so only one bundle is built at a time in a tenant,
     * on either the server or the browser path; each path clears it in a finally block.
     */
    private final TenantLocal<AtomicBoolean> SENDING_NOW = new TenantLocal() {
        @Override
        protected AtomicBoolean initialValue() {
            return new AtomicBoolean(Boolean.FALSE);
        }
    };

    /**
     * Days between regular sends; trial licences use one day instead.
     */
    private static final int EVERY_30_DAYS = 30;
    /**
     * Upper bound on distinct pending window ends kept for browser bundles; markJobRunsPending
     * folds any extra end into the previous one.
     */
    private static final int MAX_PENDING_BROWSER_BUNDLES = 10;
    /**
     * Escaped because String.split takes a regex and a bare asterisk would be a quantifier.
     */
    private static final String PENDING_COUNT_SEPARATOR_REGEX = "\\*";

    // Serializes read-modify-write updates of the pending and covered job-run settings.
    private final Object jobRunCoverageLock = new Object();

    /**
     * Stored by name in the status setting. REQUIRED is written before a server send and COMPLETED
     * after success, so a REQUIRED value found later means the last send did not finish, and
     * shouldSendBundleNow sends again.
     */
    private enum PRODUCT_USAGE_STATUS {
        SEND_PRODUCT_USAGE_REQUIRED,
        SEND_PRODUCT_USAGE_COMPLETED
    }

    /**
     * Completes a send that did not go through the server path. It clears the server-failure flag,
     * so createEncodedProductUsageBundle stops offering bundles. It then commits the oldest
     * pending window, marks the status completed and rebuilds the regular schedule.
     */
    public void markSendProductUsageBundleCompleted() throws Exception {
        settingsService.setValue("system.cannot.send.product.usage.by.server", Boolean.FALSE.toString());
        commitPendingJobRuns();
        handleAfterSendingBundle();
    }

    /**
     * Advances covered-until to the end of a window the server has sent; advanceCoveredUntil never
     * moves it backwards.
     */
    void markJobRunsCovered(JobRunWindow window) throws Exception {
        synchronized (jobRunCoverageLock) {
            advanceCoveredUntil(window.getTo());
        }
    }

    /**
     * Records the end of a browser bundle's window as pending; ends are counted, so two bundles
     * for the same end give count 2. When an eleventh distinct end arrives, the latest entry is
     * removed and its count added to the new last key. With ends T1..T10 plus T11*1, T11 goes and
     * T10 grows by 1, so commits still see as many pending bundles, only with an earlier end.
     */
    void markJobRunsPending(JobRunWindow window) throws Exception {
        synchronized (jobRunCoverageLock) {
            TreeMap<DateTime, Integer> pending = getPendingEnds();
            pending.merge(window.getTo(), 1, Integer::sum);
            if (pending.size() > MAX_PENDING_BROWSER_BUNDLES) {
                Map.Entry<DateTime, Integer> latest = pending.pollLastEntry();
                pending.merge(pending.lastKey(), latest.getValue(), Integer::sum);
            }
            setPendingEnds(pending);
        }
    }

    /**
     * Treats the earliest pending end as the one just delivered. Its count drops by one, the key
     * goes once the count reaches zero, and covered-until moves up to that end. Example: T1*2,T2*1
     * becomes T1*1,T2*1 with covered-until at least T1. With nothing pending nothing changes.
     */
    void commitPendingJobRuns() throws Exception {
        synchronized (jobRunCoverageLock) {
            TreeMap<DateTime, Integer> pending = getPendingEnds();
            if (!pending.isEmpty()) {
                DateTime earliest = pending.firstKey();
                if (pending.merge(earliest, -1, Integer::sum) <= 0) {
                    pending.remove(earliest);
                }
                advanceCoveredUntil(earliest);
                setPendingEnds(pending);
            }
        }
    }

    /**
     * Parses the pending setting, a comma-separated list of time*count entries. Blank entries are
     * skipped, a missing count means 1, and repeated times are summed. A null setting gives an
     * empty map. The TreeMap keeps ends in time order, which firstKey, lastKey and pollLastEntry
     * rely on.
     */
    private TreeMap<DateTime, Integer> getPendingEnds() throws Exception {
        String value = settingsService.getValue("system.product.usage.job.runs.pending.until");
        TreeMap<DateTime, Integer> ends = new TreeMap<>();
        if (value != null) {
            for (String entry : value.split(",")) {
                if (!entry.isBlank()) {
                    String[] parts = entry.trim().split(PENDING_COUNT_SEPARATOR_REGEX);
                    int count = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                    ends.merge(DateTime.parse(parts[0]), count, Integer::sum);
                }
            }
        }
        return ends;
    }

    /**
     * Writes the map back in the same format, e.g. T1*2,T2*1, keys ascending; an empty map is
     * stored as null, not as an empty string.
     */
    private void setPendingEnds(TreeMap<DateTime, Integer> ends) throws Exception {
        settingsService.setValue("system.product.usage.job.runs.pending.until",
                ends.isEmpty() ? null
                        : ends.entrySet().stream()
                        .map(e -> e.getKey() + "*" + e.getValue())
                        .collect(Collectors.joining(",")));
    }

    /**
     * Only moves forward: the value is written when none is stored yet or when the new end is
     * later, so committing an older end cannot roll coverage back.
     */
    private void advanceCoveredUntil(DateTime until) throws Exception {
        String coveredUntil = settingsService.getValue("system.product.usage.job.runs.covered.until");
        if (coveredUntil == null || until.isAfter(DateTime.parse(coveredUntil))) {
            settingsService.setValue("system.product.usage.job.runs.covered.until", until.toString());
        }
    }

    /**
     * Passes the stored covered-until time, or null when none is stored, and the current time to
     * JobRunWindow.since, so the window start follows whatever has been marked covered.
     */
    JobRunWindow newJobRunWindow() throws Exception {
        String coveredUntil = settingsService.getValue("system.product.usage.job.runs.covered.until");
        return JobRunWindow.since(coveredUntil == null ? null : DateTime.parse(coveredUntil),
                DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Marks a send as needed before any work starts, so a failure or stop partway leaves REQUIRED
     * behind for shouldSendBundleNow.
     */
    private void handleBeforeSendingBundle() throws Exception {
        settingsService.setValue("system.product.usage.status", PRODUCT_USAGE_STATUS.SEND_PRODUCT_USAGE_REQUIRED.toString());
    }

    /**
     * A send is due when the last attempt left REQUIRED, or when the interval since the last send
     * has passed. Example: non-trial, last sent 30 days ago, lastSent plus 30 days is not after
     * now, so true; sent 29 days ago gives false. With no last-sent time and no REQUIRED status it
     * returns false.
     */
    private boolean shouldSendBundleNow() throws Exception {
        String status = settingsService.getValue("system.product.usage.status");
        if (PRODUCT_USAGE_STATUS.SEND_PRODUCT_USAGE_REQUIRED.toString().equals(status)) {
            return true;
        }

        String lastSentTime = settingsService.getValue("system.product.usage.last.sent.time");
        if (lastSentTime != null) {
            DateTime lastSent = DateTime.parse(lastSentTime);

            int every = isTrialLicense() ? 1 : EVERY_30_DAYS;
            if (!lastSent.plusDays(every).isAfterNow()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True once any send has been recorded; resume uses it to decide whether a regular schedule
     * can be built from the last-sent time.
     */
    private boolean atLeastOneBundleWasSent() throws Exception {
        String lastSentTime = settingsService.getValue("system.product.usage.last.sent.time");
        return (lastSentTime != null);
    }

    /**
     * Order matters: the last-sent time must be stored before scheduleSendProductUsageBundle,
     * which parses it as the schedule's reference time. Rescheduling also replaces any retry task
     * under the shared id, and the retry counter starts again at 1.
     */
    private void handleAfterSendingBundle() throws Exception {
        settingsService.setValue("system.product.usage.status", PRODUCT_USAGE_STATUS.SEND_PRODUCT_USAGE_COMPLETED.toString());

        DateTime now = DatetimeUtils.getCurrentDatetime();
        settingsService.setValue("system.product.usage.last.sent.time", now.toString());

        scheduleSendProductUsageBundle();
        retryCounter.get().set(1);
    }

    /**
     * Builds and sends one server bundle for the current tenant. It returns at once if a send is
     * already running in this tenant or collection is disabled. Build or send failures are not
     * thrown: they are logged, the server-failure flag is set, a retry is scheduled, and the
     * status stays REQUIRED with the window uncovered. Only failures of that recovery are wrapped
     * in ProductUsageServiceException.
     */
    public void createAndSendProductUsageBundle(boolean isUninstall) throws ProductUsageServiceException {
        if (!SENDING_NOW.get().compareAndSet(false, true)) {
            return;
        }
        try {
            if (isDisableDataCollection()) {
                return;
            }
            File bundleFile = null;
            try {
                handleBeforeSendingBundle();

                JobRunWindow window = newJobRunWindow();
                bundleFile = createProductUsageBundle(isUninstall, ProductUsageBundleConstants.TRANSFER_TYPE.SERVER, window);
                sendProductUsageBundleOperation.run(new SendProductUsageBundleRequest(bundleFile));
                // Coverage moves only after the send returns without error, so a failed send keeps
                // the same window start for the next attempt.
                markJobRunsCovered(window);

                handleAfterSendingBundle();
            } catch (Exception e) {
                // Connection problems get a localized message with the cause's description; any
                // other exception goes to alerter.error as is.
                if (Utils.isConnectionException(e)) {
                    alerter.l7error("services.productusage.cannot.send", new Object[]{Utils.getDescription(e)});
                } else {
                    alerter.error(e);
                }
                // The browser sends the bundle while the server can't (createEncodedProductUsageBundle).
                settingsService.setValue("system.cannot.send.product.usage.by.server", Boolean.TRUE.toString());
                handleRetryWhenFail();
            } finally {
                // Runs on success and failure; deleteQuietly also accepts the null left when
                // bundle creation threw.
                FileUtils.deleteQuietly(bundleFile);
            }
        } catch (Exception e) {
            throw new ProductUsageServiceException(e);
        } finally {
            // In the outer finally, so the early return for disabled collection also releases the
            // guard.
            SENDING_NOW.get().set(false);
        }
    }

    /**
     * Uninstall sends run on the calling thread, so the attempt is made before this returns; other
     * sends are queued as a task under the system account. Errors are logged, not thrown, either
     * way.
     */
    public void sendProductUsageBundle(boolean isUninstall) {
        if (isDisableDataCollection()) {
            return;
        }
        if (isUninstall) {
            try {
                createAndSendProductUsageBundle(true);
            } catch (Exception e) {
                alerter.error(e);
            }
        } else {
            String name = Lang.get("services.productusage.task.send.usage.bundle");
            taskExecutorService.queue(name, BasicAccountInfo.createSystem(), (factory) -> {
                try {
                    createAndSendProductUsageBundle(false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            });
        }
    }

    /**
     * For a trial licence, unless uninstalling, the per-tenant sending is left to a one-time
     * queued task; otherwise each enabled tenant is sent to at once.
     */
    public void sendProductUsageBundlesForEnabledTenants(boolean isUninstall) {
        if (isDisableDataCollection()) {
            return;
        }
        if (isTrialLicense() && !isUninstall) {
            scheduleSendTrialProductUsageBundlesForEnabledTenants();
        } else {
            doSendProductUsageBundlesForEnabledTenants(isUninstall);
        }
    }

    /**
     * Removes the earlier trial task, then queues a run-once periodical schedule with a four-hour
     * step and a reference one second before now. Any failure, including one in queuing, is logged
     * rather than thrown.
     */
    private void scheduleSendTrialProductUsageBundlesForEnabledTenants() {
        try {
            taskExecutorService.removeTask(SCHEDULED_TASK_SENDING_TRIAL_PRODUCT_USAGE_BUNDLE_UUID);

            String nameSendEveryDay = Lang.get("services.productusage.task.send.trial.usage.bundle.after.4h");

            DateTime referenceTime = DateTime.now().minusSeconds(ONE_SECOND);
            Schedule scheduleSendUsage = Schedule.createPeriodical(SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID, nameSendEveryDay,
                    ScheduleConstants.EveryType.HOUR, EVERY_4_HOURS, referenceTime).runOnce();

            taskExecutorService.queueUnique(nameSendEveryDay, BasicAccountInfo.createSystem(), scheduleSendUsage, (TaskClosure) (factory) -> {
                try {
                    doSendProductUsageBundlesForEnabledTenants(false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Runs sendProductUsageBundle as each enabled tenant's system account, so the TenantLocal
     * state used inside belongs to that tenant. A failure in one tenant is logged and the loop
     * moves on.
     */
    private void doSendProductUsageBundlesForEnabledTenants(boolean isUninstall) {
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
        for (String tid : tenants.keySet()) {
            try {
                new RunAsClosureNoReturn() {
                    @Override
                    public void execute() {
                        sendProductUsageBundle(isUninstall);
                    }
                }.runAsSystem(tid);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Restores sending for the current tenant: it sends now if due, or else rebuilds the regular
     * schedule from the last-sent time when one exists. A tenant that never sent and has no
     * REQUIRED status gets no schedule here.
     */
    public void resumeSendProductUsageBundle() {
        try {
            if (shouldSendBundleNow()) {
                sendProductUsageBundle(false);
            } else if (atLeastOneBundleWasSent()) {
                scheduleSendProductUsageBundle();
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Checks disabled collection once for all tenants, then resumes each enabled tenant under its
     * system account; per-tenant errors are logged and skipped.
     */
    public void resumeSendProductUsageBundleForEnabledTenants() {
        if (isDisableDataCollection()) {
            return;
        }

        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
        for (String tid : tenants.keySet()) {
            try {
                new RunAsClosureNoReturn() {
                    @Override
                    public void execute() {
                        ProductUsageService.this.resumeSendProductUsageBundle();
                    }
                }.runAsSystem(tid);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Returns true, meaning do not collect, in any of these cases: no licence is installed, the
     * user setting is off, the licence does not permit auto-sending, the licence is in limited
     * mode, or its client string contains the NFR purpose name. The licence property and the user
     * setting both default to false, so a missing value disables collection.
     */
    public boolean isDisableDataCollection() {
        LicenseInfoResponse response = licensingService.getLicenseInfo();
        if (!response.isInstalled()) {
            return true;
        }

        boolean licenseAllows = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_AUTOSEND_PRODUCT_USAGE_DATA, false);
        // A one-element array, because the anonymous closure can only write through an effectively
        // final reference.
        boolean[] userAllows = {true};

        new RunAsClosureNoReturn() {
            @Override
            public void execute() {
                // Read as the master tenant's system account, so the master tenant's value decides
                // for every tenant that calls this.
                userAllows[0] = settingsService.getBooleanValue("system.product.usage.enable.data.collection", false);
            }
        }.runAsMasterSystemNoException();

        return !userAllows[0] || !licenseAllows
                || response.isLimitedMode()
                || response.getClient().contains(LicensingConstants.PURPOSE.NFR.name());
    }

    /**
     * Browser fallback: it returns an encrypted bundle and its key only when a server send has
     * failed, collection is enabled and no other send is running in this tenant; otherwise it
     * returns null. The window is marked pending, not covered, because delivery is unknown here.
     * markSendProductUsageBundleCompleted later commits the earliest pending end.
     */
    public CreateEncodedProductUsageBundleResponse createEncodedProductUsageBundle() throws Exception {
        boolean cannotSendByServer = settingsService.getBooleanValue(
                "system.cannot.send.product.usage.by.server",
                false
        );
        if (!cannotSendByServer) {
            return null;
        }
        if (isDisableDataCollection()) {
            return null;
        }
        if (!SENDING_NOW.get().compareAndSet(false, true)) {
            return null;
        }

        File bundleFile = null;
        try {
            JobRunWindow window = newJobRunWindow();

            bundleFile = createProductUsageBundle(false, ProductUsageBundleConstants.TRANSFER_TYPE.BROWSER, window);
            markJobRunsPending(window);

            // The whole bundle is read into memory and encrypted in one call.
            byte[] fileContents = FileUtils.readFileToByteArray(bundleFile);
            EncryptDataChunkResponse encryptResponse = this.callHomeDialogService.encryptDataChunk(fileContents);
            return new CreateEncodedProductUsageBundleResponse()
                    .setBundleFileContents(encryptResponse.getEncryptedData())
                    .setKey(encryptResponse.getEncryptionKey());
        } finally {
            FileUtils.deleteQuietly(bundleFile);
            // Releases the guard on every exit; exceptions still propagate to the caller.
            SENDING_NOW.get().set(false);
        }
    }

    /**
     * Uses the oldest master-tenant user with an email, or else the system user with a warning,
     * and logs the user, tenant id and thread id. The request carries the current local tenant,
     * transfer type, uninstall flag and window. The operation returns the bundle file, which each
     * caller deletes in its finally block.
     */
    private File createProductUsageBundle(boolean isUninstall,
                                          ProductUsageBundleConstants.TRANSFER_TYPE transferType,
                                          JobRunWindow window) throws Exception {
        User user = authenticationService.getOldestMasterTenantUserWithEmail();
        if (user == null) {
            alerter.l7warn("services.productusage.using.system.user", new Object[0]);
            user = this.authenticationService.getSystemUser();
        }
        alerter.l7info("services.productusage.using.detected.user", new Object[]{user, MultitenancyInfoService.getTenantIdentifier(), Thread.currentThread().getId()});

        Tenant tenant = multitenancyInfoService.getCurrentLocalTenant();
        CreateProductUsageBundleRequest request = new CreateProductUsageBundleRequest()
                .setUser(user)
                .setTransferType(transferType)
                .setUninstall(isUninstall)
                .setTenant(tenant)
                .setJobRunWindow(window);
        return createProductUsageBundleOperation.run(request);
    }

    /**
     * Replaces the send task with a periodic one anchored at the last-sent time: daily for trial,
     * every 30 days otherwise. Errors are logged, not thrown.
     */
    public void scheduleSendProductUsageBundle() {
        try {
            if (isDisableDataCollection()) {
                return;
            }
            taskExecutorService.removeTask(SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID);

            String nameSendInDays = isTrialLicense() ?
                    Lang.get("services.productusage.task.send.trial.usage.bundle.every.day") :
                    Lang.get("services.productusage.task.send.usage.bundle.every.30d");

            String lastSentTime = settingsService.getValue("system.product.usage.last.sent.time");
            DateTime referenceTime = DateTime.parse(lastSentTime);

            // A last-sent time equal to or after now is moved one second back, so the reference
            // always lies before now.
            if (!referenceTime.isBeforeNow()) {
                referenceTime = referenceTime.minusSeconds(ONE_SECOND);
            }

            int every = isTrialLicense() ? EVERY_DAY : EVERY_30_DAYS;

            Schedule scheduleSendUsage = Schedule.createPeriodical(SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID, nameSendInDays,
                    ScheduleConstants.EveryType.DAY, every, referenceTime);

            taskExecutorService.queueUnique(nameSendInDays, BasicAccountInfo.createSystem(), scheduleSendUsage, (TaskClosure) factory -> {
                try {
                    createAndSendProductUsageBundle(false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Replaces the send task with a retry schedule referenced one second before now. The counter
     * value read before the increment picks the step: values 1 to 6 give four hours, so the first
     * six failures since the last success retry every four hours and the seventh onward daily.
     * Each failure re-creates the schedule, so only the latest step applies.
     */
    public void handleRetryWhenFail() {
        try {
            if (isDisableDataCollection()) {
                return;
            }

            taskExecutorService.removeTask(SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID);

            String nameSendRetry = isTrialLicense() ?
                    Lang.get("services.productusage.task.retry.send.trial.usage.bundle") :
                    Lang.get("services.productusage.task.retry.send.usage.bundle");

            DateTime now = DatetimeUtils.getCurrentDatetime();
            DateTime referenceTime = now.minusSeconds(ONE_SECOND);
            Schedule scheduleSendRetry;
            if (retryCounter.get().getAndIncrement() <= 6) {         // try to send every 4 hours for 6 times(1 day)
                scheduleSendRetry = Schedule.createPeriodical(SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID, nameSendRetry,
                        ScheduleConstants.EveryType.HOUR, EVERY_4_HOURS, referenceTime);
            } else {
                scheduleSendRetry = Schedule.createPeriodical(SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID, nameSendRetry,
                        ScheduleConstants.EveryType.DAY, EVERY_DAY, referenceTime);
            }

            taskExecutorService.queueUnique(nameSendRetry, BasicAccountInfo.createSystem(), scheduleSendRetry, (TaskClosure) factory -> {
                try {
                    createAndSendProductUsageBundle(false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Drops the given tenant's retry counter and sending flag.
     */
    public void removeTenantData(String tid) {
        retryCounter.remove(tid);
        SENDING_NOW.remove(tid);
    }

    /**
     * Zeroes nine usage counters in one setValues call, then stores the reset time that the yearly
     * schedule is anchored on.
     */
    public void resetProductUsageCounter() throws SettingServiceException {
        String zeroInString = String.valueOf(0);
        settingsService.setValues("system.product.usage.auto.update.run.count", zeroInString,
                "system.product.usage.live.chat.started.count", zeroInString,
                "system.product.usage.self.backup.run.count", zeroInString,
                "system.product.usage.job.created.from.calendar.count", zeroInString,
                "system.product.usage.global.search.run.count", zeroInString,
                "system.product.usage.api.called.by.user.count", zeroInString,
                "system.product.usage.local.user.created.count", zeroInString,
                "system.product.usage.custom.role.created.count", zeroInString,
                "system.product.usage.brand.configuration.updated.count", zeroInString);
        settingsService.setValue("system.product.usage.last.reset.counter.time", new DateTime().toString());
    }

    /**
     * Rebuilds the yearly reset task from the last reset time. If the next reset computed from
     * that time is not in the future, for example after a last reset 400 days ago, the counters
     * are reset at once and the schedule is anchored at now instead. The task then repeats every
     * 365 days; errors are logged, not thrown.
     */
    public void scheduleResetProductUsageCounterAfterOneYear() {
        try {
            taskExecutorService.removeTask(SCHEDULED_TASK_RESET_PRODUCT_USAGE_COUNTER_AFTER_ONE_YEAR_UUID);

            String nameResetCounter = Lang.get("services.productusage.task.reset.usage.counter.after.one.year");
            String lastResetCounterTime = settingsService.getValue("system.product.usage.last.reset.counter.time");
            DateTime referenceTime = DateTime.parse(lastResetCounterTime);
            if (!resolveNextResetTime(nameResetCounter, referenceTime).isAfterNow()) {
                resetProductUsageCounter();
                referenceTime = new DateTime();
            }

            Schedule scheduleResetCounter = createResetSchedule(nameResetCounter, referenceTime);

            taskExecutorService.queueUnique(nameResetCounter, BasicAccountInfo.createSystem(), scheduleResetCounter, (TaskClosure) (factory) -> {
                try {
                    resetProductUsageCounter();
                } catch (Exception e) {
                    alerter.error(e);
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * The queued task and resolveNextResetTime both build their schedule here, so the next time
     * checked matches the task that runs.
     */
    private Schedule createResetSchedule(String name, DateTime referenceTime) {
        return Schedule.createPeriodical(SCHEDULED_TASK_RESET_PRODUCT_USAGE_COUNTER_AFTER_ONE_YEAR_UUID,
                name, ScheduleConstants.EveryType.DAY, EVERY_365_DAYS, referenceTime);
    }

    /**
     * Asks the schedule calculator for the next run of the 365-day schedule, passing the last
     * reset time as both time arguments.
     */
    DateTime resolveNextResetTime(String name, DateTime lastResetTime) {
        Schedule schedule = createResetSchedule(name, lastResetTime);

        return scheduleCalculationService.getNextRunDate(schedule, lastResetTime, lastResetTime);
    }

    /**
     * Runs the yearly reset scheduling as each enabled tenant's system account, one tenant at a
     * time.
     */
    public void scheduleResetProductUsageCounterAfterOneYearForEnabledTenants() {
        multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet().stream()
                .forEach(tid -> new RunAsClosureNoReturn() {
                    @Override
                    public void execute() {
                        scheduleResetProductUsageCounterAfterOneYear();
                    }
                }.runAsSystemNoException(tid));
    }

    /**
     * Queries the licence on every call, so a licence change shows up at the next check.
     */
    private boolean isTrialLicense() {
        return licensingService.getLicenseInfo().getType() == LicensingConstants.TYPE.TRIAL;
    }

    /**
     * Schedule steps: one day, four hours, the one-second shift applied to reference times, and
     * the yearly reset period.
     */
    private static final int EVERY_DAY = 1;
    private static final int EVERY_4_HOURS = 4;
    private static final int ONE_SECOND = 1;
    private static final int EVERY_365_DAYS = 365;
}
