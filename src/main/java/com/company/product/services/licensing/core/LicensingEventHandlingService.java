package com.company.product.services.licensing.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Licensing side of the tenant lifecycle. Once the master tenant is enabled, the time the product
 * works is accounted to the licenses of all enabled tenants every minute (this drives expiry and
 * grace periods); once any tenant is enabled, its jobs are checked against its license. A disabled
 * or removed tenant drops its licensing state.
 */
@Service
public class LicensingEventHandlingService implements TenantLifecycleAware {

    private static final String ELAPSED_TIME_SCHEDULE_UUID = "8A9E9EF1A1C04B7E9D3F5C2B6E7D0011";

    private static final int ELAPSED_TIME_RATE_IN_MINUTES = 1;

    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Monotonic time of the last accounting, so that a change of the system clock neither adds nor
     * takes away worked time.
     */
    private final AtomicLong lastAccountedNanos = new AtomicLong();

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (request.isMasterTenant()) {
            startElapsedTimeAccounting();
        }

        new RunAsClosure() {
            @Override
            public <T> T execute() {
                licensingService.runCheckAllLicenseCompliance();
                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            // The time worked up to now still counts
            accountElapsedTime();
            taskExecutorService.removeTask(ELAPSED_TIME_SCHEDULE_UUID);
        }

        dropState(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        dropState(request.getTid());
    }

    private void startElapsedTimeAccounting() {
        lastAccountedNanos.set(System.nanoTime());
        String name = Lang.get("services.licensing.task.elapsed.time");
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(ELAPSED_TIME_SCHEDULE_UUID, name, ScheduleConstants.EveryType.MINUTE,
                        ELAPSED_TIME_RATE_IN_MINUTES, null).beSilent(),
                (TaskClosure) factory -> accountElapsedTime());
    }

    private void accountElapsedTime() {
        try {
            long now = System.nanoTime();
            long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(now - lastAccountedNanos.getAndSet(now));
            licensingService.accountElapsedTime(elapsedMillis, System.currentTimeMillis(), false);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void dropState(String tid) {
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                licensingService.handleTenantDisable();
                return null;
            }
        }.runAsSystemNoException(tid);
    }
}
