package com.company.product.services.job.executionStep.model;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import java.util.List;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionStep {

    public enum STATE {
        FAILED,
        RUNNING,
        SKIPPED,
        STOPPED,
        SUCCEEDED,
        WAITING
    }

    public enum VERIFICATION_STATE {
        FAILED,
        SKIPPED,
        STOPPED,
        SUCCEEDED,
        WAITING
    }

    public enum WAITING_REASON {
        DRIVE_BUSY,
        TAPE_CARTRIDGE_BUSY,
        WAITING_INSERTED_TAPE,
        WAITING_NEW_TAPE
    }

    private Long id;

    private DateTime started;

    private Job job;

    private Integer skippedItemsCount;

    private JobExecutionStep.VERIFICATION_STATE verificationState;

    private JobExecution jobExecution;

    private Boolean failedWithFullBackup;

    private Boolean fullBackup;

    private JobExecutionStep.STATE state;

    private DateTime startedWaiting;

    private String sourceVid;

    private Long dataTransferred;

    private DateTime finished;

    private Long duration;

    private Integer bottleneckSourcePercent;

    private Integer bottleneckSourceTransporterPercent;

    private Integer bottleneckNetworkPercent;

    private Integer bottleneckTargetTransporterPercent;

    private Integer bottleneckTargetWritePercent;

    private Integer progress;

    private Long processedItem;

    private Long newProcessedItem;

    private String transporterModes;

    private Long speed;

    private Long dataTransferredUncompressed;

    private Long totalDuration;

    private Long bandwidthLimit;

    private List<LogicalStep> logicalSteps;

    private JobExecutionStep.WAITING_REASON waitingReason;

    private String waitingForVid;

    private Long waitingTimeout;

    private String verificationScreenshotName;

    private Boolean succeeded;

    private Integer runCount;
}
