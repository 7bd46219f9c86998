package com.company.product.services.job.management.core;

import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.CanRemoveScheduleResponse;
import com.company.product.services.job.management.core.call.SaveJobRetentionPolicyRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.operations.AbstractJobModificationOperation;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The schedules of jobs: reading them, saving them from the editor, and turning them into the
 * schedules the scheduler runs.
 */
@Service
public class JobSchedulePropertiesService extends AbstractJobModificationOperation {

    /**
     * The job's schedules in the order of their positions.
     */
    @Transactional(readOnly = true)
    public List<JobScheduleProperties> get(Job job) {
        List<JobScheduleProperties> schedules = new ArrayList<>(gr.reattach(job).getJobSchedules());
        schedules.sort(Comparator.comparing(schedule -> schedule.getPosition() == null ? Integer.MAX_VALUE : schedule.getPosition()));
        return schedules;
    }

    @Transactional(readOnly = true)
    public List<JobScheduleProperties> getByScheduleRetentionType(Job job, List<JobScheduleConstants.ScheduleRetentionType> types) {
        return get(job).stream().filter(schedule -> types.contains(schedule.getScheduleRetentionType())).collect(Collectors.toList());
    }

    /**
     * A schedule cannot be removed while other jobs' trigger schedules wait for the job it belongs to
     * and it is that job's only schedule; those jobs block it.
     */
    @Transactional(readOnly = true)
    public CanRemoveScheduleResponse canRemove(List<Long> scheduleIds) {
        List<Job> blockingJobs = new ArrayList<>();
        for (Long scheduleId : scheduleIds) {
            JobScheduleProperties schedule = gr.get(JobScheduleProperties.class, scheduleId);
            if (schedule == null || schedule.getJob() == null) {
                continue;
            }
            String scheduleVid = InventoryTypeService.toVid(schedule);
            for (JobScheduleProperties trigger : gr.getMultipleByAttribute(JobScheduleProperties.class, null, "triggerItemSchedule", scheduleVid)) {
                if (trigger.getJob() != null && !blockingJobs.contains(trigger.getJob())) {
                    blockingJobs.add(trigger.getJob());
                }
            }
        }
        return new CanRemoveScheduleResponse().setBlockingJobs(blockingJobs);
    }

    /**
     * Saves the schedules (and, when given, the retention policy) the editor sent for the job.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void save(SaveJobSchedulesRequest request) {
        Job job = gr.reattach(request.getJob());
        assertScheduleIntervalsAreUsable(request.getSchedules());
        List<JobScheduleProperties> schedules = job.getJobSchedules();
        populateSchedules(schedules, request.getSchedules(), false);
        int position = 1;
        for (JobScheduleProperties schedule : schedules) {
            schedule.setJob(job).setPosition(position++).setLastUpdated(DateTime.now());
        }
        if (request.getRetentionPolicy() != null && !request.isLegacyOnly()) {
            applyRetentionPolicy(false, job.getJobOptions(), request.getRetentionPolicy());
        }
        gr.save(job.setScheduleRetention(request.isScheduleRetention()).setPrioritySchedule(request.isPrioritySchedule()).setUpdated(DateTime.now()));
    }

    @Transactional(rollbackFor = Throwable.class)
    public void saveRetentionPolicy(SaveJobRetentionPolicyRequest request) {
        Job job = gr.reattach(request.getJob());
        applyRetentionPolicy(false, job.getJobOptions(), request.getRetentionPolicy());
        gr.save(job.getJobOptions());
    }

    /**
     * The schedule as the scheduler runs it.
     */
    public Schedule toSchedule(JobScheduleProperties properties) {
        return new Schedule()
                .setUuid(String.valueOf(properties.getId()))
                .setName(properties.getScheduleName())
                .setType(properties.getType())
                .setOn(properties.getOn())
                .setEvery(properties.getEvery())
                .setEveryType(properties.getEveryType())
                .setStartTime(properties.getStartTime())
                .setEndTime(properties.getEndTime())
                .setTimezone(properties.resolveTimezone())
                .setEffectiveDate(properties.getEffectiveDate())
                .setMonthlyEveryType(properties.getMonthlyEveryType())
                .setDayOfMonth(properties.getDayOfMonth())
                .setDayOfWeek(properties.getDayOfWeek())
                .setMonth(properties.getMonth())
                .setTriggerRunType(properties.getTriggerRunType())
                .setTriggerEvents(properties.getTriggerEvents())
                .setTriggerItem(properties.getTriggerItem())
                .setTriggerItemSchedule(properties.getTriggerItemSchedule());
    }
}
