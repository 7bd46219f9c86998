package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

import static com.company.product.services.util.logging.Options.prefixedBy;

import org.springframework.stereotype.Component;

/**
 * Discovers every standalone tape drive in turn. A failure on one drive is logged and the others
 * are still discovered.
 */
@Component
public class DiscoverAllTapeDriveOperation extends AbstractTapeDriveOperation {

    public void run(DiscoverAllTapeDriveRequest request) {
        for (TapeDrive drive : gr.getAll(TapeDrive.class)) {
            try {
                DiscoverTapeDriveRequest discoverRequest = new DiscoverTapeDriveRequest().setTapeDrive(drive);
                discoverRequest.setIgnoreDetached(request.isIgnoreDetached());
                discoverRequest.setJob(request.getJob());
                discoverRequest.setAsync(false);
                discoverRequest.setInitiator(request.getInitiator() != null ? request.getInitiator() : AbstractRequest.INITIATOR.SYSTEM);
                tapeDriveService.discover(discoverRequest);
            } catch (Throwable t) {
                alerter.l7info(prefixedBy(drive), "services.tape.drive.discover.failed", t.getMessage());
            }
        }
    }
}
