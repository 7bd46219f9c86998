package com.company.product.services.selfbackup.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Schedules the product's backup of itself by the daily schedule of the options, replacing the
 * schedule in force; without a schedule, no backup is scheduled.
 */
@Component
public class ReloadBackupSystemScheduleOperation {

    /**
     * The uuid of the scheduled task, the same for every reload so that a reload replaces it.
     */
    static final String SCHEDULED_TASK_BACKUP_SYSTEM = "self_backup_backup_system_schedule";

    @Autowired
    @Qualifier("AlerterSelfBackup")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Lazy
    private SelfBackupService selfBackupService;

    public void run(@N SelfBackupOptions options) {
        taskExecutorService.removeTask(SCHEDULED_TASK_BACKUP_SYSTEM);
        Schedule schedule = options == null ? null : ScheduleUtils.fromDailyScheduleString(options.getSchedule());
        if (schedule == null) {
            alerter.l7info("selfbackup.schedule.removed");
            return;
        }
        schedule.setUuid(SCHEDULED_TASK_BACKUP_SYSTEM);
        schedule.setName(Lang.get("selfbackup.start.backup.system.task"));
        schedule.setReferenceTime(options.getLastScheduledRunAttempt());
        alerter.l7info("selfbackup.schedule.reloaded", options.getSchedule());
        taskExecutorService.queueUnique(SCHEDULED_TASK_BACKUP_SYSTEM, BasicAccountInfo.createMasterSystem(), schedule,
                (TaskClosure) factory -> {
                    recordRunAttempt();
                    selfBackupService.checkAndRunSelfBackup();
                });
    }

    /**
     * Stamps the options with the time of the scheduled run, the reference of the next one.
     */
    private void recordRunAttempt() throws Exception {
        gr.write(() -> {
            SelfBackupOptions options = selfBackupService.getSelfBackupOptions();
            if (options != null) {
                gr.save(options.setLastScheduledRunAttempt(DatetimeUtils.getCurrentDatetime()));
            }
        });
    }
}
