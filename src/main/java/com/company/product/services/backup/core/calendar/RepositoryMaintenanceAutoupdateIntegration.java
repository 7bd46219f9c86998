package com.company.product.services.backup.core.calendar;

import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.backup.core.event.ProductUpdateSkipScheduledRepositoryEvent;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Repository maintenance (self-healing, space reclaim, verification) that was scheduled to run while the product update ran.
 */
@Service
public class RepositoryMaintenanceAutoupdateIntegration implements AutoupdateScheduledOperationManagementIntegration {

    private static final Map<MaintenanceExecution.TYPE, String> OPERATION_NAME_KEYS = Map.of(
            MaintenanceExecution.TYPE.SELF_HEAL, "calendar.event.repository.maintenance.selfheal.name",
            MaintenanceExecution.TYPE.SPACE_RECLAIM, "calendar.event.repository.maintenance.reclaim.name",
            MaintenanceExecution.TYPE.BACKUP_VERIFICATION, "calendar.event.repository.maintenance.verification.name");

    @Autowired
    private GenericResolver genericResolver;
    @Autowired
    private RepositoryMaintenanceCalendarService repositoryMaintenanceCalendarService;
    @Autowired
    private ScheduleCalculationService scheduleCalculationService;
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    @Override
    public void handleAutoUpdateConflict(Schedule scheduledAutoUpdateStart, int minutesSpent, Consumer<AbstractEvent> alarmSink) {
        ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek =
                DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
        // the update started at the last run of its start schedule
        DateTime now = DateTime.now();
        List<DateTime> updateStarts = scheduleCalculationService.getRunDateTimes(scheduledAutoUpdateStart, now.minusWeeks(1), now, firstDayOfWeek);
        if (updateStarts.isEmpty()) {
            return;
        }
        DateTime updateStart = updateStarts.get(updateStarts.size() - 1);
        // the minutes spent are truncated: the window takes the started minute too
        DateTime updateEnd = updateStart.plusMinutes(minutesSpent + 1);
        try {
            genericResolver.read(() -> {
                for (BackupRepository backupRepository : genericResolver.getAll(BackupRepository.class)) {
                    for (Map.Entry<MaintenanceExecution.TYPE, Schedule> schedule
                            : repositoryMaintenanceCalendarService.getSchedulesFromRepository(backupRepository).entrySet()) {
                        if (!scheduleCalculationService.getRunDateTimes(schedule.getValue(), updateStart, updateEnd, firstDayOfWeek).isEmpty()) {
                            alarmSink.accept(new ProductUpdateSkipScheduledRepositoryEvent(Lang.get(OPERATION_NAME_KEYS.get(schedule.getKey())),
                                    backupRepository.getName()));
                        }
                    }
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
