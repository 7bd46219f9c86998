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
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Raised for one job object when none of its candidate transporters is alive. The verdicts travel
 * in customInfo and are shown behind the event's more link.
 */
@EventObject(
        uuid = "2D233D59A9714F7DB005939360973280",
        id = "joex24",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class NoTransportersAvailableForVmAlarm extends AbstractJobEvent implements CustomInfoAware {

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

    public NoTransportersAvailableForVmAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction, SourceObjectInfo srcInfo, Collection<TransporterHost> deadTransporters, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.verdicts = transporterVerdicts(deadTransporters);
        setL7Title("notification.joex24.title", descriptor.getName(true), srcInfo.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex24.text", srcInfo.getName(), getSourceParentDescription(job, siteRecoveryAction));
        setCustomInfo(RenderingUtils.serialize(new Custom(verdicts)).getBytes(StandardCharsets.UTF_8));
    }

    public List<TransporterDetectionResponse.Verdict> getVerdicts() {
        return verdicts;
    }

    private static List<TransporterDetectionResponse.Verdict> transporterVerdicts(Collection<TransporterHost> deadTransporters) {
        List<TransporterDetectionResponse.Verdict> verdicts = new ArrayList<>();
        for (TransporterHost transporter : deadTransporters) {
            verdicts.add(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(transporter,
                    TransporterDetectionResponse.REASON.CANNOT_PING));
        }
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
