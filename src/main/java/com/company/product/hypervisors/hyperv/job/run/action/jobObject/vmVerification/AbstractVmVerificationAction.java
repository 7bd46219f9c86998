package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.hyperv.util.WaitForIntegrationToolsAvailableResponse;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError144;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError145;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.image.ImageUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for Hyper-V VM verification actions. The outcome is recorded as the verification state on
 * the execution step.
 */
public abstract class AbstractVmVerificationAction extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * Size of the console thumbnail taken for screenshot verification.
     */
    private static final int SCREENSHOT_WIDTH = 800;
    private static final int SCREENSHOT_HEIGHT = 600;

    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Waits for the integration services of the started VM within the job's RTO. A VM whose OS
     * booted without integration services, or that did not boot in time, raises an alarm and fails
     * verification; a stopped job marks it skipped. Otherwise it succeeds, with a console
     * screenshot when the job asks for one.
     */
    protected void runVmVerification(Job job, JobObjectRunListener runListener, Identifiable srcInfo, JobExecutionStep step,
                                     Msvm_ComputerSystem hypervVm, HypervService hypervService) throws Exception {
        JobOptions jobOptions = job.getJobOptions();
        JobOptions.VM_VERIFICATION_TYPE type = jobOptions.getVmVerificationType();
        long timeoutMillis = jobOptions.getVmVerificationRto() * 60L * 1000L;
        Integer delay = jobOptions.getVmVerificationDelayInSeconds();
        long delayMillis = delay == null ? 0 : delay * 1000L;
        ProgressListener pl = runListener.getProgressListener();

        WaitForIntegrationToolsAvailableResponse response;
        if (VersionService.isProductionMode()) {
            response = HypervUtils.waitForIntegrationToolsAvailable(pl, hypervVm, timeoutMillis, delayMillis);
        } else {
            // no VM is polled outside production mode
            Utils.sleepPeacefully(2000);
            response = new WaitForIntegrationToolsAvailableResponse(WaitForIntegrationToolsAvailableResponse.RESULT.AVAILABLE);
        }

        String integrationSoftwareName = Lang.get("hyperv.services.jobrunner.job.action.sv.tools");
        switch (response.getResult()) {
            case AVAILABLE:
                if (JobOptions.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION == type) {
                    File file = makeScreenshot(hypervVm, hypervService);
                    if (file != null) {
                        jobExecutionStepService.updateScreenshotPath(step, file);
                    }
                }
                jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.SUCCEEDED);
                break;
            case OS_BOOTED:
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError144(job, integrationSoftwareName, srcInfo,
                        describe(job), Lang.toKey("notification.error144.text.tools.not.installed"), type));
                markVerificationFailed(step);
                break;
            case OS_BOOT_TIMEOUT:
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError145(job, srcInfo, describe(job)));
                markVerificationFailed(step);
                break;
            case STOPPED:
                markVerificationSkipped(step);
                break;
            default:
                markVerificationFailed(step);
        }
    }

    /**
     * The console thumbnail as a JPEG stamped with the VM name and the time, or null when it cannot
     * be taken; a missing screenshot does not fail the verification.
     */
    private File makeScreenshot(Msvm_ComputerSystem hypervVm, HypervService hypervService) {
        try {
            InstanceId settingsId = InstanceId.fromInstanceId(hypervVm.getVirtualSystemSettingData().getInstanceID());
            byte[] rgb565 = hypervService.getVirtualSystemManagementService()
                    .getVirtualSystemThumbnailImage(settingsId, SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT);

            BufferedImage image = new BufferedImage(SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < SCREENSHOT_HEIGHT; y++) {
                for (int x = 0; x < SCREENSHOT_WIDTH; x++) {
                    int offset = (y * SCREENSHOT_WIDTH + x) * 2;
                    if (offset + 1 >= rgb565.length) {
                        break;
                    }
                    int pixel = (rgb565[offset] & 0xFF) | ((rgb565[offset + 1] & 0xFF) << 8);
                    int r = ((pixel >> 11) & 0x1F) * 255 / 31;
                    int g = ((pixel >> 5) & 0x3F) * 255 / 63;
                    int b = (pixel & 0x1F) * 255 / 31;
                    image.setRGB(x, y, (r << 16) | (g << 8) | b);
                }
            }
            ImageUtils.addWatermark(image, hypervVm.getElementName(),
                    RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat4()));

            File targetDir = storageFolderService.getFolder("screenshot-data");
            File file = new File(targetDir, UUID.randomUUID().toString() + ".jpg");
            ImageUtils.writeJpegImage(image, file);
            return file;
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    protected void markVerificationFailed(JobExecutionStep step) {
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.FAILED);
    }

    protected void markVerificationSkipped(JobExecutionStep step) {
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.SKIPPED);
    }
}
