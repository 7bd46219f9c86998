/*
 * Refreshes a stored Oracle RMAN database by running discovery through the database service and
 * recording the outcome as a condition on the entity. Outside production mode, discovery is
 * skipped and the database is marked NORMAL. A discovery failure is reported through the inherited
 * alerter and becomes INACCESSIBLE rather than propagating. Only failures outside that inner
 * block, such as the reattach or the final write, reach the caller, wrapped as
 * OracleRmanDiscoveryServiceException.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.call.DiscoverOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refresh Oracle RMAN Database Operation
 */
@Component
public class RefreshOracleRmanDatabaseOperation extends AbstractDiscoveryOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;

    /**
     * Run
     *
     * @param request refresh request
     */
    public void run(RefreshOracleRmanDatabaseRequest request) throws OracleRmanDiscoveryServiceException {
        try {
            // The request's database is reattached through the resolver before use. markAs
            // reattaches it again inside its own write block.
            OracleRmanDatabase database = gr.reattach(request.getOracleRmanDatabase());

            // If not production code, just mark as ok
            if (!VersionService.isProductionMode()) {
                // Outside production mode the database is marked NORMAL without any discovery
                // being attempted.
                markAs(database, Hierarchical.CONDITION.NORMAL);
                return;
            }

            // Discover
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

            // Throwable is caught so that any discovery failure, errors included, only downgrades
            // the condition. The condition is still written afterwards.
            try {
                DiscoverOracleRmanDatabaseRequest discoveryRequest = new DiscoverOracleRmanDatabaseRequest(database);
                oracleRmanDatabaseService.discover(discoveryRequest, false);
            } catch (Throwable t) {
                alerter.error(t);
                // A failed discovery leaves the database marked INACCESSIBLE, and run returns
                // normally.
                condition = Hierarchical.CONDITION.INACCESSIBLE;
            }

            // Reflect condition
            markAs(database, condition);

        } catch (OracleRmanDiscoveryServiceException t) {
            // Rethrown unchanged so that it is not wrapped a second time by the next catch.
            throw t;
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    /**
     * Mark OracleRmanDatabase with a condition
     *
     * @param oracleRmanDatabase OracleRmanDatabase to mark
     * @param condition          condition to use
     * @throws Exception if the write fails
     */
    private void markAs(OracleRmanDatabase oracleRmanDatabase, Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            // Reattached inside the write lambda so that the changes land on the instance bound to
            // that write.
            OracleRmanDatabase oracleRmanDatabaseLocal = gr.reattach(oracleRmanDatabase);
            // setUpdated returns the entity, which lets setCondition be chained onto it.
            oracleRmanDatabaseLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
        });
    }

}
