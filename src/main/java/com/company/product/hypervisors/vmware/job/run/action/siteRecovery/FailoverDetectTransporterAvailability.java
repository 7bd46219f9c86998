package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The transporters of a test or planned failover, which replicates the last changes of each source
 * VM into its replica: those of the replication job objects of the action's replicas. Prototype
 * scope gives a new instance per lookup.
 */
@Component( "SiteRecoveryVmwareFailoverDetectTransporterAvailability" )
@Scope( ConfigurableBeanFactory.SCOPE_PROTOTYPE )
public class FailoverDetectTransporterAvailability extends AbstractDetectTransporterAvailability
{
    @Override
    List<? extends SourceObject> getSourceObjects( RunSiteRecoveryActionRequest request )
    {
        List<SourceObject> replicationJobObjects = new ArrayList<>();
        for ( SourceObject actionObject : request.getActionRunContext().getActionObjects() )
        {
            replicationJobObjects.addAll( jobService.collectJobObjectsByTargetVidList( new String[] { actionObject.getSourceVid() },
                    Job.TYPE.REPLICATION ) );
        }
        return replicationJobObjects;
    }
}
