/*
 * Refreshes one stored AMI against AWS. run reads the AMI's discovery item and region inside a gr
 * read closure, then asks the discovery service for the image by its AMI id. If AWS returns no
 * image, it falls back to the savepoints amiService still finds for the AMI, and it marks the AMI
 * NOT_FOUND only when that list is empty. If an image is returned, the inherited updateAmi stores
 * it and savepoints are reconciled afterwards. Every write runs inside gr.write against a
 * reattached copy of the AMI.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryServiceFactory;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class RefreshAmiOperation extends AbstractAwsAmiRefreshOperation {

    public void run(RefreshAmiRequest request) throws AwsDiscoveryServiceException {
        try {
            Ami ami = gr.reattach(request.getAmi());

            // The AMI's getters are called only inside readAndReturn, and both results are
            // reattached again below before use. The unchecked casts depend on the closure
            // returning the pair in the order (discovery item, region).
            Pair<AwsDiscoveryItem, Region> info = (Pair<AwsDiscoveryItem, Region>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Ami amiLocal = gr.reattach(request.getAmi());

                    return (T) new ImmutablePair<>(
                            amiLocal.getDiscoveryItem(),
                            amiLocal.getRegion()
                    );
                }
            });

            AwsDiscoveryItem di = gr.reattach(info.getOne());
            Region region = gr.reattach(info.getTwo());

            // The current time is passed as the discovery timestamp, and a null result selects the
            // not-found branch below.
            Ami newAmi = DiscoveryServiceFactory.create().discoverImage(
                    di,
                    region.getUuid(),
                    ami.getAmiId(),
                    DatetimeUtils.getCurrentDatetime()
            );

            // For example, if the image is gone but two savepoints are still listed, they are
            // reconciled and the condition stays unchanged. If the image is gone and no savepoints
            // are listed, the updated time is set and the condition becomes NOT_FOUND.
            if (newAmi == null) {
                List<Savepoint> liveSavepoints = amiService.discoverSavepoints(ami);

                if (!liveSavepoints.isEmpty()) {
                    reconcileSavepoints(ami, liveSavepoints);
                } else {
                    gr.write(() -> {
                        Ami amiLocal = gr.reattach(ami);

                        amiLocal
                                .setUpdated(DatetimeUtils.getCurrentDatetime())
                                .setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    });
                }
            } else {
                updateAmi(
                        ami.getReplicaUuid(),
                        di,
                        region.getUuid(),
                        newAmi
                );

                // The image has already been stored at this point, so a savepoint failure is only
                // reported through alerter and the refresh still succeeds. In the not-found branch
                // above, the same failure propagates and is wrapped.
                try {
                    reconcileSavepoints(ami, amiService.discoverSavepoints(ami));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * Merges the live savepoints into the AMI's stored savepoint list within a single write,
     * working on a reattached AMI and using one current timestamp for the whole merge.
     */
    private void reconcileSavepoints(final Ami ami, final List<Savepoint> liveSavepoints) throws Exception {
        gr.write(() -> {
            Ami amiLocal = gr.reattach(ami);
            DiscoveryUtils.reconcileSavepoints(amiLocal.getSavepoints(), liveSavepoints, DatetimeUtils.getCurrentDatetime());
        });
    }
}
