/*
 * Supplies the source objects for failback transporter detection. When the action fails back to
 * the original location, each action object's target LuVid is replaced with the original LuVid of
 * its replica VM, read from inventory; in other cases the objects come back unchanged. The list
 * and its objects are the ones held by the action run context, so they are changed in place.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;

import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component( "SiteRecoveryVmwareFailbackDetectTransporterAvailability" )
@Scope( ConfigurableBeanFactory.SCOPE_PROTOTYPE )
public class FailbackDetectTransporterAvailability extends AbstractDetectTransporterAvailability
{
    @Override
    List<? extends SourceObject> getSourceObjects( RunSiteRecoveryActionRequest request )
    {
        List<SourceObject> sourceObjects = request.getActionRunContext().getActionObjects();
        if ( !SiteRecoveryActionUtils.isFailbackToOriginalLocation( request.getSiteRecoveryActionWithDetails() ) )
        {
            return sourceObjects;
        }

        // On failback to the original location, target the original LuVid of each replica VM
        for ( SourceObject sourceObject : sourceObjects )
        {
            // Each call rewrites the object in place, so a second call in the same run looks up
            // the same replica VM again.
            sourceObject.setTargetLuVid( getFailbackOriginalLuVid( sourceObject ) );
        }

        return sourceObjects;
    }

    private String getFailbackOriginalLuVid( SourceObject sourceObject )
    {
        try
        {
            return (String)gr.readAndReturn( new ExecuteAndReturnClosure()
            {
                @Override
                public <T> T execute() throws Exception
                {
                    // Prefers the replica VM's original LuVid; when the VM or its original info is
                    // missing, the current target LuVid is kept.
                    VirtualMachine replicaVm = (VirtualMachine)InventoryUtils.get( FailbackDetectTransporterAvailability.this.gr, sourceObject.getSourceVid() );

                    if ( replicaVm != null && replicaVm.getOriginalInfo() != null )
                    {
                        return (T)replicaVm.getOriginalInfo().getLuVid();
                    }
                    // Fallback to previous luVid if possible
                    return (T)sourceObject.getTargetLuVid();
                }
            } );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return sourceObject.getTargetLuVid();
    }
}
