package com.company.product.hypervisors.office365.job.run.action.transporter;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Transporter selection for Office 365. Office 365 items (mailboxes, OneDrives, sites, teams) live
 * in the cloud, not on a host, so no host or host transporter takes part: transporters come from
 * the job's settings and the target repository. An item is mapped to transporters through itself
 * and its discovery item (tenant). The transporter of the target repository reads the item as well,
 * so source and target are the same transporter.
 */
@Service
public class Office365TransporterSelectionService extends AbstractTransporterSelectionService {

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
    protected VirtualHost getTargetHost(Identifiable targetObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        if (sourceObject == null) {
            return new Identifiable[0];
        }
        if (sourceObject instanceof DiscoveryItemAware && ((DiscoveryItemAware<?>) sourceObject).getDiscoveryItem() instanceof Identifiable) {
            return new Identifiable[] { sourceObject, (Identifiable) ((DiscoveryItemAware<?>) sourceObject).getDiscoveryItem() };
        }
        return new Identifiable[] { sourceObject };
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        // A null target gives an empty array, never an array holding null.
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[] { targetLuObject };
    }

    /**
     * The target repository's transporter, fixed on the target side, is the fixed source as well.
     */
    @Override
    protected DetectFixedTransportersResponse detectFixedTransporters(Job job, @N SiteRecoveryAction siteRecoveryAction, Job.TYPE jobType,
            CommonConstants.HvType hvType, EventConstants.ACTIVITY activity, SourceObject sourceObject,
            TapeCartridge sourceCartridge, TransporterHost sourceCartridgeTransporter, String targetStorageVid) throws Exception {
        DetectFixedTransportersResponse response = super.detectFixedTransporters(job, siteRecoveryAction, jobType, hvType, activity, sourceObject,
                sourceCartridge, sourceCartridgeTransporter, targetStorageVid);
        if (response.isFailed() || response.issTransporterFixed() || !response.istTransporterFixed()) {
            return response;
        }
        return new DetectFixedTransportersResponse(response.gettTransporterHost(), response.gettTransporterHost(),
                response.getProxyTargetTransporterHost(), response.getProxyTargetTransporterHost(), true, true,
                response.getProxyTargetTransporterHost() != null, response.getProxyTargetTransporterHost() != null, true);
    }
}
