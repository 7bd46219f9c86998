package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Raised for one job object when no transporter reaches its source or target host. The verdicts
 * travel in customInfo and are shown behind the event's more link.
 */
@EventObject(
        uuid = "5DC145C7E46940BE993FEDF92D40C840",
        id = "joex22",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class NoTransporterToHostConnectionAlarm extends AbstractJobEvent implements CustomInfoAware {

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

    public NoTransporterToHostConnectionAlarm(Job job, SourceObjectInfo srcInfo, @N VirtualHost sourceHost, @N String[] sourceAddresses, @N VirtualHost targetHost, @N String[] targetAddresses, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.verdicts = hostVerdicts(sourceHost, sourceAddresses, targetHost, targetAddresses);
        setL7Title("notification.joex22.title", descriptor.getName(true), srcInfo.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex22.text", srcInfo.getName());
        setCustomInfo(RenderingUtils.serialize(new Custom(verdicts)).getBytes(StandardCharsets.UTF_8));
    }

    public List<TransporterDetectionResponse.Verdict> getVerdicts() {
        return verdicts;
    }

    /**
     * One verdict per address of each given host; the transporter side stays empty because no
     * transporter reached the host.
     */
    private static List<TransporterDetectionResponse.Verdict> hostVerdicts(VirtualHost sourceHost, String[] sourceAddresses,
                                                                          VirtualHost targetHost, String[] targetAddresses) {
        List<TransporterDetectionResponse.Verdict> verdicts = new ArrayList<>();
        addHostVerdicts(verdicts, sourceHost, sourceAddresses);
        addHostVerdicts(verdicts, targetHost, targetAddresses);
        return verdicts;
    }

    private static void addHostVerdicts(List<TransporterDetectionResponse.Verdict> verdicts, VirtualHost host, String[] addresses) {
        if (host != null && addresses != null) {
            for (String address : addresses) {
                verdicts.add(new TransporterDetectionResponse.Verdict(null, null, host.getName(), address,
                        TransporterDetectionResponse.REASON.CANNOT_PING));
            }
        }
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
