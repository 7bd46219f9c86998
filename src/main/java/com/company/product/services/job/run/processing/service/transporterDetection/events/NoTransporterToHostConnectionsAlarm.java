package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Raised when no transporter of the job reaches any of the job's hosts. The verdicts travel in
 * customInfo and are shown behind the event's more link.
 */
@EventObject(
        uuid = "BABECE6C27BF4BCF80A90076A14C0D1D",
        id = "joex19",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class NoTransporterToHostConnectionsAlarm extends AbstractJobEvent implements CustomInfoAware {

    /**
     * The serialized form of the verdicts, as read back when the stored event is rendered.
     */
    public static class Custom {
        private List<TransporterDetectionResponse.Verdict> verdicts;

        public Custom(List<TransporterDetectionResponse.Verdict> verdicts) {
            this.verdicts = verdicts;
        }

        public List<TransporterDetectionResponse.Verdict> getVerdicts() {
            return verdicts;
        }
    }

    private final List<TransporterDetectionResponse.Verdict> verdicts;
    private byte[] customInfo;

    public NoTransporterToHostConnectionsAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction, List<TransporterDetectionResponse.Verdict> verdicts, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.verdicts = verdicts;
        setL7Title("notification.joex19.title", descriptor.getName(true), getSourceParentDescription(job, siteRecoveryAction));
        setL7Description("notification.joex19.text", verdicts.size());
        setCustomInfo(RenderingUtils.serialize(new Custom(verdicts)).getBytes(StandardCharsets.UTF_8));
    }

    public List<TransporterDetectionResponse.Verdict> getVerdicts() {
        return verdicts;
    }

    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    @Override
    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
