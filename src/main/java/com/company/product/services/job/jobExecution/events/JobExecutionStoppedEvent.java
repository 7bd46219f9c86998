/*
 * Builds a persistent event for a stopped job execution, recording the job id, execution id and
 * job name. The optional STOP_REASON is first mapped to a localized phrase. That phrase is then
 * placed as the third description argument, between the job type name and the formatted duration.
 * The getters expose only the values captured in the constructor.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask.STOP_REASON;
import com.company.product.utils.RenderingUtils;

import static com.company.product.services.event.PlatformEventConstants.SEVERITY.ERROR;
import static com.company.product.services.event.PlatformEventConstants.SEVERITY.INFO;
import static com.company.product.services.event.PlatformEventConstants.SEVERITY.WARNING;
import static com.company.product.services.i18n.keys.I18nKeyUtils.i18nKey;
import static com.company.product.services.i18n.keys.I18nKeyUtils.prefix;

@EventObject(
        uuid = "8A9E9ED135BEAD280135BEB5F9A70001",
        id = "je.stopped",
        supportedSeverities = {ERROR, WARNING, INFO},
        isTransient = false
)
public class JobExecutionStoppedEvent extends AbstractJobEvent {

    private Long jobExecutionId;
    private Long jobId;
    private String jobName;

    public JobExecutionStoppedEvent(Job job, String reason, STOP_REASON stopReason, int totalSeconds,
                                    Long jobExecutionId, JobTypeDescriptor descriptor) {
        super();
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        this.jobExecutionId = jobExecutionId;
        this.jobId = job.getId();
        this.jobName = job.getName();
        // Computed before the description because the result may be null and needs substitution
        // below.
        Object stopReasonDescription = createStopReasonDescription(stopReason);
        setL7Title("event.je.stopped.title");
        // When there is no stop-reason phrase, an empty string fills that argument so the text
        // keeps its four arguments in the same order. Otherwise the key is passed through prefix
        // with " " set as its text. As in the failed event, 1000L keeps the
        // seconds-to-milliseconds product in long arithmetic.
        setL7Description("event.je.stopped.text", job.getName(),
                descriptor.getJobTypeName(false),
                stopReasonDescription == null ? "" : prefix(stopReasonDescription).setText(" "),
                RenderingUtils.prettyMilliseconds(totalSeconds * 1000L));
    }

    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    private Object createStopReasonDescription(STOP_REASON stopReason) {
        Object stopReasonDescription = null;
        if (stopReason != null)
            switch (stopReason) {
                case DATABASE_SWITCH -> stopReasonDescription = i18nKey("event.je.stopped.reason.switch");
            }
        return stopReasonDescription;
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public String getJobName() {
        return jobName;
    }
}
