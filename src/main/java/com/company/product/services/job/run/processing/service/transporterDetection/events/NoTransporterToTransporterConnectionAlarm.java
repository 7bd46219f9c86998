package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Raised for one job object when none of its source transporters can connect to any of its target
 * transporters. The verdicts travel in customInfo and are shown behind the event's more link.
 */
@EventObject(
        uuid = "AD33B154CD924E849B9CFE53B276910D",
        id = "joex23",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class NoTransporterToTransporterConnectionAlarm extends AbstractJobEvent implements CustomInfoAware {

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

    public NoTransporterToTransporterConnectionAlarm(Job job, SourceObjectInfo srcInfo, Map<TransporterHost, List<TransporterHost>> unreachable, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.verdicts = linkVerdicts(unreachable);
        setL7Title("notification.joex23.title", descriptor.getName(true), srcInfo.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex23.text", srcInfo.getName());
        setCustomInfo(RenderingUtils.serialize(new Custom(verdicts)).getBytes(StandardCharsets.UTF_8));
    }

    public List<TransporterDetectionResponse.Verdict> getVerdicts() {
        return verdicts;
    }

    /**
     * One verdict per transporter and each transporter it could not connect to.
     */
    private static List<TransporterDetectionResponse.Verdict> linkVerdicts(Map<TransporterHost, List<TransporterHost>> unreachable) {
        List<TransporterDetectionResponse.Verdict> verdicts = new ArrayList<>();
        for (Map.Entry<TransporterHost, List<TransporterHost>> entry : unreachable.entrySet()) {
            for (TransporterHost target : entry.getValue()) {
                verdicts.add(TransporterDetectionResponse.Verdict.targetTransporterNotAvailable(entry.getKey(), target.getName(),
                        target.getHost(), TransporterDetectionResponse.REASON.CANNOT_PING));
            }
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
