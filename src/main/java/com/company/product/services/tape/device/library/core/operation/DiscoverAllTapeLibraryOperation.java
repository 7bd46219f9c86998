package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.logging.Options;

import org.springframework.stereotype.Component;

/**
 * Discovers every attached tape library in turn. A failure on one library is logged and the
 * others are still discovered.
 */
@Component
public class DiscoverAllTapeLibraryOperation extends AbstractTapeLibraryOperation {

    public void run(DiscoverAllTapeLibraryRequest request) {
        for (TapeLibrary library : gr.getAll(TapeLibrary.class)) {
            try {
                DiscoverTapeLibraryRequest discoverRequest = new DiscoverTapeLibraryRequest()
                        .setTapeLibrary(library)
                        .setType(request.getType())
                        .setScheduled(request.isScheduled());
                discoverRequest.setJob(request.getJob());
                discoverRequest.setAsync(false);
                discoverRequest.setInitiator(request.getInitiator() != null ? request.getInitiator() : AbstractRequest.INITIATOR.SYSTEM);
                tapeLibraryService.discover(discoverRequest);
            } catch (Throwable t) {
                alerter.l7info(Options.prefixedBy(library), "services.tape.library.discover.failed", t.getMessage());
            }
        }
    }
}
