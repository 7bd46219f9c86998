/*
 * Spring service that hands tenant lifecycle, state, locking and remote-tenant info requests to
 * operation beans, and itself runs the license allocation retention alarms for disconnected remote
 * tenants. Initialization enables tenants for startup and then, in multitenancy mode, starts a
 * daemon thread that walks all tenants, refreshes each one's retention alarm, and sleeps a minute
 * before the next pass. Three concurrent id sets act as once-per-period gates: one for the expiry
 * alarm, one for the countdown warning, and one for allocation seen turned off during a
 * disconnect. The connect, disconnect and clear paths reset these gates so the next pass evaluates
 * the tenant again. Version and capability updates for remote tenants hold a shared lock across
 * read, compare and save, and pass the earlier allocation-permitted flag to the save.
 */
package com.company.product.services.multitenancy.core;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.event.RemoteTenantLicenseAllocationRetentionEvent;
import com.company.product.services.msp.msp.handler.SendingRequestToRemoteTenantHandler;
import com.company.product.services.msp.msp.socket.MspProxyModule;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.shared.capability.MspCapabilityUtils;
import com.company.product.services.msp.standalone.handler.ReceivingRequestFromMspHandler;
import com.company.product.services.msp.standalone.socket.StandaloneProxyModule;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationRequest;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;
import com.company.product.services.multitenancy.core.call.CreateTenantRequest;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveTenantRequest;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantRequest;
import com.company.product.services.multitenancy.core.event.RemoteTenantAllocationTurnedOffAlarm;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.operations.DiscoverTenantOperation;
import com.company.product.services.multitenancy.core.operations.ManageRemoteTenantInfoOperation;
import com.company.product.services.multitenancy.core.operations.ManageRemoteTenantOperation;
import com.company.product.services.multitenancy.core.operations.ManageTenantLockingOperation;
import com.company.product.services.multitenancy.core.operations.ManageTenantOperation;
import com.company.product.services.multitenancy.core.operations.ManageTenantStateOperation;
import com.company.product.services.multitenancy.tenant.RemoteTenantInfoDao;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.LicenseAllocationRetentionUtils;
import com.company.product.services.multitenancy.util.RemoteTenantAllocationLock;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PreDestroy;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Singleton bean, so the gate sets and the monitor flag below are shared by every caller and by
 * the monitor thread.
 */
@Service
public class MultitenancyService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private RemoteTenantInfoDao remoteTenantInfoDao;

    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected ConfigurationInfoService configurationInfoService;

    @Autowired
    private ManageTenantStateOperation manageTenantStateOperation;

    @Autowired
    protected ManageTenantLockingOperation manageTenantLockingOperation;

    @Autowired
    private ManageRemoteTenantInfoOperation manageRemoteTenantInfoOperation;

    @Autowired
    private ManageTenantOperation manageTenantOperation;

    @Autowired
    private DiscoverTenantOperation discoverTenantOperation;

    @Autowired
    private ManageRemoteTenantOperation manageRemoteTenantOperation;

    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private StandaloneProxyModule standaloneProxyModule;

    @Autowired
    private MspProxyModule mspProxyModule;

    @Autowired
    @Qualifier("AlerterMt")
    protected Alerter alerter;

    /**
     * Ids of tenants whose expiry branch has already run in the current disconnect period; a false
     * result from add() stops a repeat, and the id is removed on failure so the next pass retries.
     */
    private final Set<Long> expiredRetentionAlarmTenantIds = ConcurrentHashMap.newKeySet();

    /**
     * Ids of tenants that have passed the countdown gate, which opens 30 minutes after a
     * disconnect and before the retention expiry, in the current disconnect period.
     */
    private final Set<Long> countdownRetentionAlarmTenantIds = ConcurrentHashMap.newKeySet();

    /**
     * Ids of tenants whose allocation was seen inactive while disconnected; while an id is
     * present, earlier retention events are ignored and a fresh alarm may be raised. Among the
     * methods here, only a disconnect removes it.
     */
    private final Set<Long> cancelledAllocationTenantIds = ConcurrentHashMap.newKeySet();

    /**
     * Sleep between monitor passes in milliseconds: 60 * 1000 = 60000, one minute after each pass
     * ends.
     */
    private static final long LICENSE_ALLOCATION_RETENTION_REFRESH_DELAY = 60 * 1000L;

    /**
     * A disconnect must be older than this many minutes before a countdown warning is considered.
     */
    private static final int REMOTE_DISCONNECT_WARNING_THRESHOLD_MINUTES = 30;

    /**
     * Volatile so the monitor thread sees the false written by destroyMe; also keeps a second
     * setup call from starting a second thread.
     */
    private volatile boolean licenseAllocationRetentionMonitorRunning = false;

    @PostInitialize
    public void initialize() {
        // Startup enabling runs before the monitor starts, so the first pass sees tenants after
        // startup enabling.
        manageTenantStateOperation.enableOnStartup();
        this.setupLicenseAllocationRetentionMonitor();
    }

    @PreDestroy
    public void destroyMe() {
        // The loop checks this flag only between passes, so the thread ends after its current
        // sleep at the latest.
        this.licenseAllocationRetentionMonitorRunning = false;
    }

    private void setupLicenseAllocationRetentionMonitor() {
        // No monitor outside multitenancy mode.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || licenseAllocationRetentionMonitorRunning) {
            return;
        }
        licenseAllocationRetentionMonitorRunning = true;
        Thread licenseAllocationRetentionMonitor = new Thread(() -> {
            while (licenseAllocationRetentionMonitorRunning) {
                // Any Throwable from a pass is reported and the loop goes on, so one bad pass does
                // not end the monitor.
                try {
                    refreshRemoteLicenseAllocationRetentionAlarms();
                } catch (Throwable t) {
                    alerter.error(t);
                }
                try {
                    Thread.sleep(LICENSE_ALLOCATION_RETENTION_REFRESH_DELAY);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and ends the thread; an interrupt is the other
                    // way, besides the flag, to stop the monitor.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        });
        licenseAllocationRetentionMonitor.setName("Remote tenant license allocation retention monitor");
        // Daemon, so the monitor does not keep the JVM alive at shutdown.
        licenseAllocationRetentionMonitor.setDaemon(true);
        licenseAllocationRetentionMonitor.start();
    }

    /**
     * A remote tenant counts as configured while it has a live connection; a local tenant counts
     * as configured when its mandatory product configuration is set. Any failure is wrapped in
     * MultitenancyServiceException.
     */
    public boolean isConfigured(final Tenant tenant) throws MultitenancyServiceException {
        try {
            if (tenant.isRemoteTenant()) {
                //remote tenants are considered to be configured if there is a remote connection
                return remoteTenantConnectionInfoService.isConnected(tenant.getUuid());
            } else {
                // Reads the configuration as the system user in the tenant's own context, because
                // the configuration belongs to that tenant.
                ProductConfigurationResponse response = new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) configurationInfoService.getProductConfiguration();
                    }
                }.runAsSystem(tenant.getUuid());
                return response.areMandatoryConfigured();
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }


    /**
     * Create new tenant with given params and add it to queue for asynchronous creation.
     * Lock the tenant for creation.
     *
     * @param request
     * @throws MultitenancyServiceException
     **/
    public Tenant create(CreateTenantRequest request) throws MultitenancyServiceException {
        // Tenant creation, update and rollback go to ManageTenantOperation; this class adds no
        // checks of its own.
        return manageTenantOperation.create(request);
    }

    public Tenant update(UpdateTenantRequest request) throws MultitenancyServiceException {
        return manageTenantOperation.update(request);
    }

    public void rollback(Tenant tenant) throws MultitenancyServiceException {
        manageTenantOperation.rollback(tenant);
    }

    /**
     * Enable given tenant and add it to queue for asynchronous starting.
     *
     * @param request
     * @throws MultitenancyServiceException
     **/
    public void enable(EnableTenantRequest request) throws MultitenancyServiceException {
        // State changes go to ManageTenantStateOperation unchanged.
        manageTenantStateOperation.enable(request);
    }

    /**
     * Set enabled state for given tenant and add it to queue for asynchronous starting or stopping.
     *
     * @param request
     * @throws MultitenancyServiceException
     **/
    public void setEnabledState(SetEnabledStateRequest request) throws MultitenancyServiceException {
        manageTenantStateOperation.setEnabledState(request);
    }

    /**
     * Set master tenant to given state, remove disallow flag if necessary, and add all enabled non-started local tenants to queue for asynchronous starting if the tenant is being disabled.
     *
     * @param enable
     * @param reason
     * @throws MultitenancyServiceException
     **/
    public void setMasterTenantState(boolean enable, MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        manageTenantStateOperation.setMasterTenantState(enable, reason);
    }

    /**
     * Read all the enabled local tenants that are not started yet and add them to queue for asynchronous starting.
     *
     * @param reason
     * @throws MultitenancyServiceException
     */
    public void startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        manageTenantStateOperation.startEnabledNonStartedLocalTenants(reason);
    }

    /**
     * The returned list comes straight from the state operation.
     */
    public List<String> stopRunningLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        return manageTenantStateOperation.stopRunningLocalTenants(reason);
    }

    public List<String> getTenantUuidsToEnable(MultitenancyConstants.STATE_CHANGE_REASON disabledReason) throws MultitenancyServiceException {
        return manageTenantStateOperation.getTenantUuidsToEnable(disabledReason);
    }

    public void markTenantsDisabled(Collection<String> tids, MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        manageTenantStateOperation.markTenantsDisabled(tids, reason);
    }

    public Set<String> getKnownTenantUuids() throws MultitenancyServiceException {
        return manageTenantStateOperation.getKnownTenantUuids();
    }

    /**
     * The check result is built by ManageTenantOperation; remove does not call canRemove here.
     */
    public OperationCheckResponse canRemove(Tenant tenant) throws MultitenancyServiceException {
        return manageTenantOperation.canRemove(tenant);
    }

    /**
     * Remove given tenant.
     *
     * @param request
     * @throws MultitenancyServiceException
     **/
    public void remove(RemoveTenantRequest request) throws MultitenancyServiceException {
        manageTenantOperation.remove(request);
    }

    /**
     * Discover the given tenant.
     *
     * @param request
     * @throws MultitenancyServiceException
     **/
    public void discover(DiscoverTenantRequest request) throws MultitenancyServiceException {
        discoverTenantOperation.discover(request);
    }

    /**
     * Clears only allocation-turned-off alarms for the tenant, through the call that keeps
     * preserved events. Lookup or alerter failures are wrapped.
     */
    public void clearAlarmsForTenant(String tenantUuid) throws MultitenancyServiceException {
        try {
            Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
            alerter.clearAlarmsWithPreservedEventsForItem(tenant, RemoteTenantAllocationTurnedOffAlarm.class);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Returns false for an unknown tenant, a local tenant, a tenant without remote info, or when
     * the DAO reports nothing marked. Only after a successful mark are the retention alarm and its
     * expiry and countdown gates cleared.
     */
    public boolean updateLastUsedAddress(String tenantUuid, String host) throws MultitenancyServiceException {
        try {
            Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);

            if (tenant == null || !tenant.isRemoteTenant() || tenant.getRemoteTenantInfo() == null) {
                return false;
            }

            if (!remoteTenantInfoDao.markConnected(tenantUuid, tenant.getRemoteTenantInfo().getId(), host)) {
                return false;
            }

            // Clearing here means the next disconnect starts a new alarm cycle; the
            // cancelled-allocation gate is left as it is.
            clearRemoteLicenseAllocationRetentionAlarm(tenant);

            return true;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public void markRemoteTenantDisconnected(String tenantUuid) throws MultitenancyServiceException {
        try {
            Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);

            if (tenant == null || !tenant.isRemoteTenant() || tenant.getRemoteTenantInfo() == null) {
                return;
            }

            // If the DAO does not mark the disconnect, the gates stay as they are.
            if (!remoteTenantInfoDao.markDisconnected(tenantUuid, tenant.getRemoteTenantInfo().getId(), DateTime.now())) {
                return;
            }

            // A new disconnect period resets all three gates, so the refresh can raise a fresh
            // countdown and expiry alarm for it.
            expiredRetentionAlarmTenantIds.remove(tenant.getId());
            countdownRetentionAlarmTenantIds.remove(tenant.getId());
            cancelledAllocationTenantIds.remove(tenant.getId());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Raises the countdown warning with the remaining retention time as text. It does nothing when
     * allocation is inactive or when a not-dismissed retention event already exists for the
     * tenant. Errors are reported, not thrown.
     */
    private void alarmRemoteLicenseAllocationRetention(Tenant tenant) {
        try {
            if (!isRemoteLicenseAllocationActive(tenant)
                    || alerter.existNotDismissed(ResourceConstants.TYPE.TENANT.getTypeUuid(), tenant.getId(), RemoteTenantLicenseAllocationRetentionEvent.class)) {
                return;
            }

            alerter.alarmWarning(
                    EventConstants.SOURCE.LICENSING,
                    new RemoteTenantLicenseAllocationRetentionEvent(tenant.getId(), tenant.getName(), formatRemoteLicenseAllocationRetentionRemaining(tenant))
            );
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Decides per tenant between no action, dismissal, expiry alarm and countdown warning. Example
     * with 24 hours of retention and a disconnect at 10:00: nothing before 10:30; a countdown
     * warning on the first pass after 10:30; an expiry alarm on the first pass after 10:00 the
     * next day.
     */
    public void refreshRemoteLicenseAllocationRetentionAlarm(final Tenant tenant) {
        if (tenant == null
                || !tenant.isRemoteTenant()
                || tenant.getRemoteTenantInfo() == null
                || tenant.getRemoteTenantInfo().getLastDisconnected() == null) {
            return;
        }

        // A live connection overrides a stored lastDisconnected time, so no alarm is raised.
        if (remoteTenantConnectionInfoService.isConnected(tenant.getUuid())) {
            return;
        }

        // Allocation off or not permitted leads to the dismissal path instead of alarming.
        if (!isRemoteLicenseAllocationActive(tenant)) {
            dismissCancelledRemoteLicenseAllocationRetentionAlarm(tenant);
            return;
        }

        // Cheap exit before resolving hours once the expiry branch has run in this period.
        if (expiredRetentionAlarmTenantIds.contains(tenant.getId())) {
            return;
        }

        DateTime lastDisconnected = tenant.getRemoteTenantInfo().getLastDisconnected();
        int licenseRetentionHours = resolveRemoteLicenseRetentionHours(tenant);
        DateTime retentionExpiry = lastDisconnected.plusHours(licenseRetentionHours);
        // Example: lastDisconnected 10:00 and retention 48 hours give an expiry two days later at
        // 10:00; expired once now is past that.
        boolean expired = retentionExpiry.isBeforeNow();
        // An earlier alarm is only counted if allocation has not been seen turned off since the disconnect
        boolean countEarlierAlarm = !cancelledAllocationTenantIds.contains(tenant.getId());
        // Alarms raised before allocation was last turned off are not counted
        DateTime allocationLastInactive = tenant.getRemoteTenantInfo().getAllocationLastInactive();

        if (expired) {
            // add() is false when the id is already present, so the expiry branch runs once per
            // gate period.
            if (!expiredRetentionAlarmTenantIds.add(tenant.getId())) {
                return;
            }

            // Runs as master system for the alerter calls and waits for the closure to finish.
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    try {
                        // Skips when the last retention event was added at or after the later of
                        // expiry and allocationLastInactive. Example: expiry 10:00, allocation
                        // last inactive 12:00, event added 11:00: 11:00 is before 12:00, so a new
                        // alarm is raised.
                        if (countEarlierAlarm && isRemoteLicenseAllocationRetentionAlarmRaisedSince(tenant, latest(retentionExpiry, allocationLastInactive))) {
                            // we already alarmed since the expiry plus allocation restart, no need to raise the alarm again
                            return null;
                        }

                        // Existing retention alarms for the tenant, such as the countdown warning,
                        // are cleared first, so the expiry alarm replaces them.
                        alerter.clearAlarmsForItemByLParamAndType(tenant.getId(), ResourceConstants.TYPE.TENANT, RemoteTenantLicenseAllocationRetentionEvent.class);
                        alerter.alarmWarning(
                                EventConstants.SOURCE.LICENSING,
                                new RemoteTenantLicenseAllocationRetentionEvent(tenant.getId(), tenant.getName())
                        );
                    } catch (Throwable t) {
                        // Removing the id reopens the gate so the next pass retries after a
                        // failure.
                        expiredRetentionAlarmTenantIds.remove(tenant.getId());
                        alerter.error(t);
                    }
                    return null;
                }
            }.runAsMasterSystemNoException();

            return;
        }

        // Countdown only after the threshold: a disconnect at 10:00 qualifies strictly after
        // 10:30.
        if (!lastDisconnected.plusMinutes(REMOTE_DISCONNECT_WARNING_THRESHOLD_MINUTES).isBeforeNow()) {
            return;
        }

        // Countdown gate: the warning is tried once per disconnect period, even if
        // alarmRemoteLicenseAllocationRetention then skips it.
        if (!countdownRetentionAlarmTenantIds.add(tenant.getId())) {
            return;
        }

        new RunAsClosure() {
            @Override
            public <T> T execute() {
                // Warns when earlier events don't count, or when no retention event was added
                // since the later of disconnect and allocationLastInactive.
                if (!countEarlierAlarm
                        || !isRemoteLicenseAllocationRetentionAlarmRaisedSince(tenant, latest(lastDisconnected, allocationLastInactive))) {
                    alarmRemoteLicenseAllocationRetention(tenant);
                }

                return null;
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * True when the tenant's last retention event was added at or after since. An event without an
     * added time counts as not raised. On error it returns false, which lets the caller raise an
     * alarm.
     */
    private boolean isRemoteLicenseAllocationRetentionAlarmRaisedSince(Tenant tenant, DateTime since) {
        try {
            Event lastEvent = alerter.getLastEventFor(tenant, RemoteTenantLicenseAllocationRetentionEvent.class);

            return lastEvent != null && lastEvent.getAdded() != null && !lastEvent.getAdded().isBefore(since);
        } catch (Throwable t) {
            alerter.error(t);

            return false;
        }
    }

    /**
     * Returns otherMoment only when it is non-null and strictly later; otherwise moment. Example:
     * (10:00, null) gives 10:00; (10:00, 12:00) gives 12:00.
     */
    private static DateTime latest(DateTime moment, @N DateTime otherMoment) {
        return otherMoment != null && otherMoment.isAfter(moment) ? otherMoment : moment;
    }

    private static boolean isRemoteLicenseAllocationActive(Tenant tenant) {
        // A null allocation flag counts as off; a permitted tenant also needs the flag to be TRUE.
        return Boolean.TRUE.equals(tenant.getAllocateLicenseToRemote()) && tenant.isRemoteLicenseAllocationPermitted();
    }

    private void dismissCancelledRemoteLicenseAllocationRetentionAlarm(final Tenant tenant) {
        Long tenantId = tenant.getId();
        // Read before the DAO write, so it records whether an expiry or countdown alarm was
        // handled in this period.
        final boolean raised = expiredRetentionAlarmTenantIds.contains(tenantId) || countdownRetentionAlarmTenantIds.contains(tenantId);

        // Proceeds the first time allocation is seen off in a disconnect period, or again while an
        // alarm gate is still set; otherwise each pass returns here.
        if (!cancelledAllocationTenantIds.add(tenantId) && !raised) {
            return;
        }

        new RunAsClosure() {
            @Override
            public <T> T execute() {
                try {
                    // The time stored here comes back as allocationLastInactive, so retention
                    // events before it stop counting against later alarms.
                    remoteTenantInfoDao.markAllocationInactive(
                            tenant.getUuid(),
                            tenant.getRemoteTenantInfo().getId(),
                            DateTime.now()
                    );

                    // Clears when a gate was set or a not-dismissed retention event exists;
                    // clearing also empties the expiry and countdown gates, so later passes stop
                    // at the check above.
                    if (raised || alerter.existNotDismissed(ResourceConstants.TYPE.TENANT.getTypeUuid(), tenantId, RemoteTenantLicenseAllocationRetentionEvent.class)) {
                        clearRemoteLicenseAllocationRetentionAlarm(tenant);
                    }
                } catch (Throwable t) {
                    // Removing the id lets the next pass try the dismissal again.
                    cancelledAllocationTenantIds.remove(tenantId);
                    alerter.error(t);
                }

                return null;
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * One monitor pass. All tenants are loaded as master system. A null result ends the pass;
     * otherwise each tenant is refreshed in turn on the calling thread.
     */
    public void refreshRemoteLicenseAllocationRetentionAlarms() {
        Collection<Tenant> tenants = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.getAll(Tenant.class);
            }
        }.runAsMasterSystemNoException();

        if (tenants == null) {
            return;
        }

        for (Tenant tenant : tenants) {
            refreshRemoteLicenseAllocationRetentionAlarm(tenant);
        }
    }

    /**
     * Remaining retention time as text, rounded up to whole hours and never below 1 hour.
     * Examples: 25.2 hours left gives 26, so "1 day 2 hours"; 47.5 hours gives 48, so "2 days";
     * past expiry gives "1 hour". Without a disconnect time the full retention period is shown.
     */
    private String formatRemoteLicenseAllocationRetentionRemaining(Tenant tenant) {
        int retentionHours = resolveRemoteLicenseRetentionHours(tenant);
        int remainingHours = retentionHours;
        DateTime lastDisconnected = tenant.getRemoteTenantInfo() != null ? tenant.getRemoteTenantInfo().getLastDisconnected() : null;

        if (lastDisconnected != null) {
            long remainingMillis = lastDisconnected.plusHours(retentionHours).getMillis() - DateTime.now().getMillis();
            // ceil turns any partial hour into a whole one, so 0.1 hours left reads as 1 hour.
            remainingHours = remainingMillis <= 0 ? 1 : (int) Math.ceil(remainingMillis / (1000.0 * 60 * 60));
        }

        // Also covers a resolved retention of zero or less when no disconnect time is known.
        remainingHours = Math.max(1, remainingHours);
        int days = remainingHours / 24;
        int hours = remainingHours % 24;

        if (days <= 0) {
            return formatRetentionTimePart(remainingHours, "hour");
        }

        if (hours <= 0) {
            return formatRetentionTimePart(days, "day");
        }

        return formatRetentionTimePart(days, "day") + " " + formatRetentionTimePart(hours, "hour");
    }

    /**
     * Retention length in hours, chosen by LicenseAllocationRetentionUtils.resolve from the
     * tenant's current and desired values and day/hour units.
     */
    private int resolveRemoteLicenseRetentionHours(Tenant tenant) {
        return LicenseAllocationRetentionUtils.resolve(
                tenant.getAllocateLicenseRetentionValue(),
                tenant.getRetentionUnitIsDays(),
                tenant.getAllocateLicenseRetentionValueDesired(),
                tenant.getRetentionUnitIsDaysDesired()
        );
    }

    private String formatRetentionTimePart(int value, String unit) {
        // Adds a plural s except for exactly 1: (1, "day") gives "1 day", (3, "hour") gives "3
        // hours".
        return value + " " + unit + (value == 1 ? "" : "s");
    }

    public void clearRemoteTenantAllocationTurnedOffAlarm(Tenant tenant) {
        manageTenantOperation.clearRemoteTenantAllocationTurnedOffAlarm(tenant);
    }

    /**
     * Clears retention alarms and the expiry and countdown gates, but not the cancelled-allocation
     * gate. Errors are reported, not thrown, so callers such as updateLastUsedAddress carry on.
     */
    public void clearRemoteLicenseAllocationRetentionAlarm(Tenant tenant) {
        try {
            alerter.clearAlarmsForItemByLParamAndType(tenant.getId(), ResourceConstants.TYPE.TENANT, RemoteTenantLicenseAllocationRetentionEvent.class);
            expiredRetentionAlarmTenantIds.remove(tenant.getId());
            countdownRetentionAlarmTenantIds.remove(tenant.getId());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public String saveRemoteTenantInfo(String stUuid, Long tenantId, String version, List<String> capabilities) throws MultitenancyServiceException {
        // Remote tenant info save and revert go to ManageRemoteTenantInfoOperation.
        return manageRemoteTenantInfoOperation.save(stUuid, tenantId, version, capabilities);
    }

    public void revertRemoteTenantInfo(Long tenantId, RemoteTenantInfo remoteTenantInfo) throws MultitenancyServiceException {
        manageRemoteTenantInfoOperation.revert(tenantId, remoteTenantInfo);
    }

    /**
     * Any Throwable from the save, including runtime errors, reaches callers as
     * MultitenancyServiceException.
     */
    public void saveRemoteTenantWithAllocationChange(Tenant tenant, boolean wasLicenseAllocationPermitted) throws MultitenancyServiceException {
        try {
            manageTenantOperation.saveRemoteTenantWithAllocationChange(tenant, wasLicenseAllocationPermitted);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public CheckUserAuthenticationResponse checkUserAuthentication(CheckUserAuthenticationRequest request) {
        // Authentication checks for remote tenants go to ManageRemoteTenantOperation.
        return manageRemoteTenantOperation.checkUserAuthentication(request);
    }

    public boolean isLocked(String uuid, Long id) throws MultitenancyServiceException {
        // Edit, exclusive and creation locks are all handled by ManageTenantLockingOperation;
        // these methods only forward.
        return manageTenantLockingOperation.isLocked(uuid, id);
    }

    public String lockTenantForEditing(Tenant tenant) throws MultitenancyServiceException {
        return manageTenantLockingOperation.lockTenantForEditing(tenant);
    }

    public String refreshExclusiveLock(String uuid, Long id) throws MultitenancyServiceException {
        return manageTenantLockingOperation.refreshExclusiveLock(uuid, id);
    }

    public boolean claimEditLock(String uuid, Long id) throws MultitenancyServiceException {
        return manageTenantLockingOperation.claimEditLock(uuid, id);
    }

    public void releaseEditLock(String uuid) {
        manageTenantLockingOperation.releaseEditLock(uuid);
    }

    public void completeEditLock(String uuid) throws MultitenancyServiceException {
        manageTenantLockingOperation.completeEditLock(uuid);
    }

    /**
     * Create lock for given tenant.
     *
     * @param tenant
     * @return
     * @throws MultitenancyServiceException
     */
    public String lockTenantForCreation(Tenant tenant) throws MultitenancyServiceException {
        return manageTenantLockingOperation.lockTenantForCreation(tenant);
    }

    /**
     * Check, whether lock for given tenant exists and is held by given UUID.
     *
     * @param uuid
     * @param tenant
     * @return
     * @throws MultitenancyServiceException
     */
    public String claimCreationLock(String uuid, Tenant tenant) throws MultitenancyServiceException {
        return manageTenantLockingOperation.claimCreationLock(uuid, tenant);
    }

    public void completeCreationLock(Long tenantId, String uuid) {
        manageTenantLockingOperation.completeCreationLock(tenantId, uuid);
    }

    public void dropCreationLock(Long tenantId, String uuid) {
        manageTenantLockingOperation.dropCreationLock(tenantId, uuid);
    }

    public boolean isLockedForCreation(Tenant tenant) {
        return manageTenantLockingOperation.isLockedForCreation(tenant);
    }

    /**
     * The returned set comes straight from the locking operation.
     */
    public Set<Long> getTenantIdsLockedForCreation() {
        return manageTenantLockingOperation.getTenantIdsLockedForCreation();
    }

    public void dropExclusiveLock(String uuid) throws MultitenancyServiceException {
        // The public name differs from the delegate: dropExclusiveLock forwards to dropLock.
        manageTenantLockingOperation.dropLock(uuid);
    }

    public static Exception retrieveStartupException() {
        // Reads a static field of the state operation.
        return ManageTenantStateOperation.startupException;
    }

    protected void enqueue(String taskNameKey, TaskClosure closure) {
        // The task name is localized through Lang.get before the closure is queued.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    public void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        // Debug mode is set statically on both request handlers and on both proxy module beans, so
        // it affects the standalone and the MSP side.
        ReceivingRequestFromMspHandler.setDebugMode(debugMode, logApiRequestsInDebugMode);
        SendingRequestToRemoteTenantHandler.setDebugMode(debugMode, logApiRequestsInDebugMode);

        standaloneProxyModule.setDebugMode(debugMode, logApiRequestsInDebugMode);
        mspProxyModule.setDebugMode(debugMode, logApiRequestsInDebugMode);
    }

    public Tenant getTenantByUuid(String tenantUuid) throws MultitenancyServiceException {
        try {
            // Wraps lookup failures; whatever getByUuid returns, null included, is passed on
            // unchanged.
            return gr.getByUuid(Tenant.class, tenantUuid);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Holds RemoteTenantAllocationLock for the whole read, compare and save, so it is serialized
     * with updateRemoteTenantCapabilities and any other holder of that lock. The unlock in finally
     * covers early returns and failures.
     */
    public void updateRemoteTenantVersionCompatibleInfo(String tenantUuid, String version, List<String> capabilities)
            throws MultitenancyServiceException {
        RemoteTenantAllocationLock.LOCK.lock();

        try {
            Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
            if (tenant == null) {
                // Unknown tenant or missing remote info is a silent no-op.
                return;
            }

            RemoteTenantInfo remoteTenantInfo = tenant.getRemoteTenantInfo();
            if (remoteTenantInfo == null) {
                return;
            }

            String capabilitiesColumnValue = MspCapabilityUtils.toColumnValue(capabilities);
            // Skips the save when neither version nor capabilities changed.
            if (!remoteTenantInfo.hasVerCompatibleInfoChanged(version, capabilitiesColumnValue)) {
                return;
            }

            // Captured before the mutation, so the save can compare the old permission with the
            // new one.
            boolean wasLicenseAllocationPermitted = tenant.isRemoteLicenseAllocationPermitted();
            remoteTenantInfo.setVersion(version);
            remoteTenantInfo.setCapabilities(capabilitiesColumnValue);

            manageTenantOperation.saveRemoteTenantWithAllocationChange(tenant, wasLicenseAllocationPermitted);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        } finally {
            RemoteTenantAllocationLock.LOCK.unlock();
        }
    }

    public void updateRemoteTenantCapabilities(String tenantUuid, String shortVersion, List<String> capabilities)
            throws MultitenancyServiceException {
        RemoteTenantAllocationLock.LOCK.lock();

        try {
            Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
            if (tenant == null) {
                return;
            }

            RemoteTenantInfo remoteTenantInfo = tenant.getRemoteTenantInfo();
            if (remoteTenantInfo == null) {
                return;
            }

            // Capabilities implied by shortVersion are merged in before comparing, so a version
            // alone can change the stored value.
            String capabilitiesColumnValue = MspCapabilityUtils.toColumnValue(
                    MspCapabilityUtils.withVersionImpliedCapabilities(shortVersion, capabilities)
            );
            // Objects.equals also treats a null stored value as a change unless the new value is
            // null too.
            if (Objects.equals(remoteTenantInfo.getCapabilities(), capabilitiesColumnValue)) {
                return;
            }

            boolean wasLicenseAllocationPermitted = tenant.isRemoteLicenseAllocationPermitted();
            remoteTenantInfo.setCapabilities(capabilitiesColumnValue);

            manageTenantOperation.saveRemoteTenantWithAllocationChange(tenant, wasLicenseAllocationPermitted);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        } finally {
            RemoteTenantAllocationLock.LOCK.unlock();
        }
    }

    /**
     * Sets the completion time only on the first call, but saves the tenant on every call. Runs as
     * master system, and any failure, including an unknown tenant, is wrapped.
     */
    public void markSetupWizardCompleted(final String tenantUuid) throws MultitenancyServiceException {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Tenant tenant = getTenantByUuid(tenantUuid);
                    if (!tenant.isWizardCompleted()) {
                        tenant.setSetupWizardCompletedAt(DatetimeUtils.getCurrentDatetime());
                    }

                    gr.save(tenant);
                    return null;
                }
            }.runAsMasterSystem();
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

}
