package com.company.product.hypervisors.nas.job.run.action.transporter;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Transporter selection for NAS. A file share sits on no host: it is reached only through the
 * transporter assigned to its discovery item, which is therefore the share's fixed transporter.
 */
@Service
public class NasTransporterSelectionService extends AbstractTransporterSelectionService {

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) {
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return null;
    }

    /**
     * A file share contributes its discovery item, so transporter mappings can name the NAS.
     */
    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        if (sourceObject instanceof NasFileShare && ((NasFileShare) sourceObject).getDiscoveryItem() != null) {
            return new Identifiable[] {((NasFileShare) sourceObject).getDiscoveryItem()};
        }
        return new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[] {targetLuObject};
    }

    /**
     * The transporter assigned to the share's discovery item, or to the discovery item itself.
     */
    @Override
    protected TransporterHost getFixedTransporterForSourceItem(Identifiable sourceItem) throws Exception {
        NasDiscoveryItem di = null;
        if (sourceItem instanceof NasFileShare) {
            di = ((NasFileShare) gr.reattach(sourceItem)).getDiscoveryItem();
        } else if (sourceItem instanceof NasDiscoveryItem) {
            di = (NasDiscoveryItem) gr.reattach(sourceItem);
        }
        return di == null ? null : di.getTransporterHost();
    }
}
