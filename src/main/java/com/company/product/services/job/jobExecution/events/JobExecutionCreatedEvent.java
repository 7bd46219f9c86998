/*
 * Builds the event recorded when a job execution is created. It ties the event to the job and
 * execution ids and composes a localized title and description from how the run was started and
 * what it backs up.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.jobExecution.model.JobExecution.BACKUP_TYPE;
import com.company.product.services.job.jobExecution.model.JobExecution.FULL_BACKUP_MODE;
import com.company.product.services.job.jobExecution.model.JobExecution.RUN_TYPE;
import com.company.product.services.job.management.core.model.Job;

import java.util.Objects;

import static com.company.product.services.i18n.keys.I18nKeyUtils.i18nKey;
import static com.company.product.services.job.jobExecution.model.JobExecution.RUN_TYPE.NOT_PROCESSED_ON_LAST_RUN;

@EventObject(uuid = "2C905082336017630133601763400000", id = "je.created")
public class JobExecutionCreatedEvent extends AbstractJobEvent {

    /**
     * The job and descriptor are dereferenced unconditionally, so neither may be null; runType,
     * backupType and fullBackupMode may be null because they are only compared.
     */
    public JobExecutionCreatedEvent(boolean isScheduled, int totalRuns, Job job, RUN_TYPE runType,
            BACKUP_TYPE backupType, FULL_BACKUP_MODE fullBackupMode, Long jobExecutionId, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setL7Title("event.je.created.title");
        // Objects.equals keeps a null HvType from throwing; a null value simply counts as not
        // OFFICE365.
        boolean isOffice365 = Objects.equals(job.getHvType(), HvType.OFFICE365);
        // Arguments are positional. A scheduled run picks the on-schedule template; totalRuns 0
        // gives text1, otherwise text2 with the count, e.g. 3; text5 appears only for a FULL
        // backup with a mode set; each absent part becomes an empty string.
        setL7Description(isScheduled ? "event.je.created.on.schedule.text" : "event.je.created.text",
                job.getName(), i18nKey(totalRuns == 0 ? "event.je.created.text1" : "event.je.created.text2", totalRuns),
                runType == NOT_PROCESSED_ON_LAST_RUN ? i18nKey(isOffice365 ? "event.je.created.text6" : "event.je.created.text3") : "",
                backupType == null ? "" : i18nKey("event.je.created.text4", backupType),
                backupType == BACKUP_TYPE.FULL && fullBackupMode != null ? i18nKey("event.je.created.text5", fullBackupMode) : "",
                descriptor.getJobTypeName(false)
        );
    }
}
