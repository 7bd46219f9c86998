package com.company.product.services.reporting.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Reporting side of the tenant lifecycle. The report folder (one per tenant) is registered when
 * the master tenant is enabled. Generated reports (the CSV, PDF and zip files made for download or
 * mail) are removed once a day after {@value #REPORT_KEEP_DAYS} days; the reports of skipped items
 * stay with their recovery points. The report folder of a destroyed tenant is removed with it.
 */
@Service
public class ReportingEventHandlingService implements TenantLifecycleAware {

    static final String REPORT_FOLDER = "report-data";

    /**
     * Kept with the recovery points they were made for, not by age.
     */
    static final String SKIPPED_ITEMS_FOLDER = "skipped-items";

    static final int REPORT_KEEP_DAYS = 7;

    private static final String CLEANUP_SCHEDULE_UUID = "8A9E9EF1A1C04B7E9D3F5C2B6E7D0061";

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            storageFolderService.register(REPORT_FOLDER, true, false);
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isMasterTenant()) {
            return;
        }
        String name = Lang.get("service.reporting.task.cleanup");
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(CLEANUP_SCHEDULE_UUID, name, ScheduleConstants.EveryType.DAY, 1, null).beSilent(),
                (TaskClosure) factory -> removeExpiredReportsOfEnabledTenants());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            taskExecutorService.removeTask(CLEANUP_SCHEDULE_UUID);
        }
    }

    @Override
    public void tenantAfterRemove(TenantRemoveLifecycleRequest request) {
        if (!request.isDestroy()) {
            return;
        }
        try {
            File folder = storageFolderService.getFolder(REPORT_FOLDER, request.getTid());
            FileUtils.deleteQuietly(folder);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void removeExpiredReportsOfEnabledTenants() {
        for (String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    removeExpiredReports(storageFolderService.getFolder(REPORT_FOLDER));
                }
            }.runAsSystemNoException(tid);
        }
    }

    private void removeExpiredReports(File folder) {
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(REPORT_KEEP_DAYS);
        File[] reports = folder.listFiles(file -> file.isFile() && file.lastModified() < cutoff);
        if (reports == null) {
            return;
        }
        int removed = 0;
        for (File report : reports) {
            if (!SKIPPED_ITEMS_FOLDER.equals(report.getName()) && FileUtils.deleteQuietly(report)) {
                removed++;
            }
        }
        if (removed > 0) {
            alerter.l7info("service.reporting.expired.reports.removed", removed, folder.getAbsolutePath());
        }
    }
}
