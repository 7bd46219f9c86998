package com.company.product.services.backup.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.EnumMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Schedules the maintenance of a backup repository by its maintenance settings: self-healing,
 * backup verification, space reclaim, and the scheduled detach and attach. Each reload replaces
 * the tasks in force; a schedule that is turned off leaves no task.
 */
@Component
public class ReloadRepositorySchedulesOperation {

    private enum SCHEDULE_KIND {
        SELF_HEAL,
        VERIFICATION,
        CONSOLIDATION,
        DETACH,
        ATTACH
    }

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Lazy
    private BackupService backupService;

    /**
     * Replaces the scheduled tasks of the repository with those of its live maintenance settings.
     * Errors are logged and never thrown.
     */
    public void run(BackupRepository repository) {
        try {
            removeSchedules(repository.getId());
            final Map<SCHEDULE_KIND, Schedule> schedules = new EnumMap<>(SCHEDULE_KIND.class);
            final Long id = repository.getId();
            gr.read(() -> {
                BackupRepository br = gr.reattach(repository);
                BackupRepositoryMaintenanceInfo info = br == null ? null : br.getMaintenanceInfo();
                if (info == null) {
                    return;
                }
                if (Boolean.TRUE.equals(info.getUseSelfHealSchedule())) {
                    put(schedules, SCHEDULE_KIND.SELF_HEAL, info.getSelfHealSchedule(), info.getLastScheduledSelfHealRunAttempt());
                }
                if (Boolean.TRUE.equals(info.getUseVerificationSchedule())) {
                    put(schedules, SCHEDULE_KIND.VERIFICATION, info.getVerificationSchedule(), info.getLastScheduledVerificationRunAttempt());
                }
                if (Boolean.TRUE.equals(info.getUseConsolidationSchedule())) {
                    put(schedules, SCHEDULE_KIND.CONSOLIDATION, info.getConsolidationSchedule(), info.getLastScheduledConsolidationRunAttempt());
                }
                // Attach is scheduled together with detach: both follow the detach flag.
                if (Boolean.TRUE.equals(info.getUseDetachSchedule())) {
                    put(schedules, SCHEDULE_KIND.DETACH, info.getDetachSchedule(), info.getLastScheduledDetachRunAttempt());
                    put(schedules, SCHEDULE_KIND.ATTACH, info.getAttachSchedule(), info.getLastScheduledAttachRunAttempt());
                }
            });
            for (Map.Entry<SCHEDULE_KIND, Schedule> entry : schedules.entrySet()) {
                final SCHEDULE_KIND kind = entry.getKey();
                final String taskName = toTaskName(id, kind);
                taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), entry.getValue(),
                        (TaskClosure) factory -> runScheduled(id, kind));
            }
            alerter.l7info(Options.prefixedBy(repository), "services.backup.repo.schedules.reloaded", schedules.keySet().toString());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Removes every scheduled task of the repository.
     */
    public void removeSchedules(Long backupRepositoryId) {
        for (SCHEDULE_KIND kind : SCHEDULE_KIND.values()) {
            taskExecutorService.removeTask(toTaskName(backupRepositoryId, kind));
        }
    }

    private static void put(Map<SCHEDULE_KIND, Schedule> schedules, SCHEDULE_KIND kind, Schedule schedule, DateTime lastRunAttempt) {
        if (schedule == null) {
            return;
        }
        // Runs are counted from the last scheduled run attempt, so a reload does not run a
        // periodic schedule again at once.
        schedule.setReferenceTime(lastRunAttempt);
        schedules.put(kind, schedule);
    }

    private static String toTaskName(Long backupRepositoryId, SCHEDULE_KIND kind) {
        return "backup_repository_" + backupRepositoryId + "_" + kind.name().toLowerCase();
    }

    private void runScheduled(Long backupRepositoryId, SCHEDULE_KIND kind) throws Exception {
        // The run attempt is stamped first, so that the next run is counted from this one.
        gr.write(() -> {
            BackupRepository repository = gr.get(BackupRepository.class, backupRepositoryId);
            if (repository != null && repository.getMaintenanceInfo() != null) {
                recordRunAttempt(repository.getMaintenanceInfo(), kind, DatetimeUtils.getCurrentDatetime());
                gr.save(repository.getMaintenanceInfo());
            }
        });
        final BackupRepository br = gr.get(BackupRepository.class, backupRepositoryId);
        if (br == null) {
            removeSchedules(backupRepositoryId);
            return;
        }
        switch (kind) {
            case SELF_HEAL:
                backupService.startMaintenance(newMaintenanceRequest(br).setSelfHealing(true));
                break;
            case VERIFICATION:
                backupService.startMaintenance(newMaintenanceRequest(br).setVerifyBackups(true));
                break;
            case CONSOLIDATION:
                backupService.startMaintenance(newMaintenanceRequest(br).setSpaceReclaim(true));
                break;
            case DETACH:
                backupService.detach((DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest()
                        .setBr(br)
                        .setDetachReason(StateInfo.DETACH_REASON.SCHEDULED)
                        .setInitiator(AbstractRequest.INITIATOR.SCHEDULE));
                break;
            case ATTACH:
                backupService.attach((AttachBackupRepositoryRequest) new AttachBackupRepositoryRequest()
                        .setBr(br)
                        .setInitiator(AbstractRequest.INITIATOR.SCHEDULE));
                break;
        }
    }

    private static StartMaintenanceRequest newMaintenanceRequest(BackupRepository br) {
        StartMaintenanceRequest request = new StartMaintenanceRequest().setBr(br);
        request.setInitiator(AbstractRequest.INITIATOR.SCHEDULE);
        return request;
    }

    private static void recordRunAttempt(BackupRepositoryMaintenanceInfo info, SCHEDULE_KIND kind, DateTime now) {
        switch (kind) {
            case SELF_HEAL:
                info.setLastScheduledSelfHealRunAttempt(now);
                break;
            case VERIFICATION:
                info.setLastScheduledVerificationRunAttempt(now);
                break;
            case CONSOLIDATION:
                info.setLastScheduledConsolidationRunAttempt(now);
                break;
            case DETACH:
                info.setLastScheduledDetachRunAttempt(now);
                break;
            case ATTACH:
                info.setLastScheduledAttachRunAttempt(now);
                break;
        }
    }
}
