/*
 * Creates one isolated network per target host for a site recovery action, reusing a network
 * already recorded for that host in the run's test cleanup info. Host VIDs come from createHostSet
 * and are kept in the inherited hostVidSet field. For each host with no recorded network, a create
 * request with a random name is built and sent through the ESX management service of the VMware
 * plugin held as action state; on success the name is recorded in the cleanup info. Each host that
 * then has a network is passed with it to analyzeAndWriteResult inside gr.write.
 * getOriginalHostVid maps a VMware replica VM to the LuVid kept in its original info.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateNetworkRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateNetworkResponse;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractCreateIsolatedNetwork;

import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component( "SiteRecoveryVmwareCreateIsolatedNetwork" )
@Scope( ConfigurableBeanFactory.SCOPE_PROTOTYPE )
public class CreateIsolatedNetwork extends AbstractCreateIsolatedNetwork
{
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Override
    public RunSiteRecoveryActionResponse run( RunSiteRecoveryActionRequest request ) throws Exception
    {
        try
        {
            JobRunContext context = request.getJobRunContext();
            SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();

            Set<String> hostVidSet = createHostSet( action );
            // With no hosts the action succeeds at once, without storing the set or needing the
            // plugin holder.
            if ( hostVidSet.isEmpty() )
            {
                return RunSiteRecoveryActionResponse.succeeded();
            }
            this.hostVidSet = hostVidSet;

            // The plugin holder must already be action state; if it is absent the null dereference
            // is caught below and the action fails.
            HypervisorPluginHolder holder = context.getActionState( HypervisorPluginHolder.class );
            VmwarePlugin vmwarePlugin = (VmwarePlugin)holder.getPlugin( CommonConstants.HvType.VMWARE );
            EsxManagementService managementService = vmwarePlugin.getEsxManagementService();

            // We will create different isolated network per HV host
            for ( String hostVid : hostVidSet )
            {
                // A host that already has a recorded network is not sent a second create request.
                String networkUuid = request.getJobRunContext().getSiteRecoveryTestCleanupInfo().getIsolatedNetwork( hostVid );
                if ( networkUuid == null )
                {
                    // prepare the request, with a random network name, inside a read transaction
                    CreateNetworkRequest createNetworkRequest = (CreateNetworkRequest)gr.readAndReturn( new ExecuteAndReturnClosure()
                    {
                        @Override
                        public <T> T execute() throws Exception
                        {
                            // Passing a null name makes prepareRequest generate a random one.
                            return (T)prepareRequest( hostVid, null );
                        }
                    } );

                    CreateNetworkResponse createNetworkResponse = executeRequest( createNetworkRequest, managementService );
                    // On an unsuccessful response networkUuid stays null, so the host is skipped
                    // without failing the action.
                    if ( createNetworkResponse.isSuccess() )
                    {
                        // The generated network name doubles as the identifier recorded for the
                        // host.
                        networkUuid = createNetworkRequest.getName();
                        // map the network
                        request.getJobRunContext().getSiteRecoveryTestCleanupInfo().accountIsolatedNetwork( hostVid, networkUuid );
                    }
                }

                if ( networkUuid != null )
                {
                    // The lambda needs an effectively final copy, because networkUuid is
                    // reassigned above.
                    String finalNetworkUuid = networkUuid;
                    gr.write( () -> {
                        analyzeAndWriteResult( action, finalNetworkUuid, hostVid );
                    } );
                }
            }

            return RunSiteRecoveryActionResponse.succeeded();
        }
        catch ( Exception e )
        {
            alerter.error( e );
            return RunSiteRecoveryActionResponse.failed( e );
        }
    }

    @Override
    protected String getOriginalHostVid( final VirtualMachine replicaVm )
    {
        if ( replicaVm instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine )
        {
            com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vmwareVm = (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine)replicaVm;
            if ( vmwareVm.getOriginalInfo() != null )
            {
                return vmwareVm.getOriginalInfo().getLuVid();
            }
        }
        return null;
    }

    private CreateNetworkRequest prepareRequest( String targetLuVid, String networkName )
    {
        if ( networkName == null )
        {
            // A random UUID string has 36 characters; removing its 4 dashes leaves 32 hex digits,
            // and substring(2) keeps the last 30.
            networkName = UUID.randomUUID().toString().replaceAll( "-", "" ).substring( 2 );
        }

        // The host VID is turned into a pair and looked up with InventoryUtils.getExisting; the
        // result must be DiscoveryItemAware with a VmwareDiscoveryItem, otherwise the casts throw
        // and run reports failure.
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid( targetLuVid );
        Identifiable targetLu = (Identifiable)InventoryUtils.getExisting( gr, targetLuInfo );
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem)((DiscoveryItemAware)targetLu).getDiscoveryItem();
        // The host and its discovery item are converted to the plugin's TargetHostInfo, which with
        // the name forms the create request.
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType( targetLu, targetDi );
        return new CreateNetworkRequest().setHost( targetHostInfo ).setName( networkName );
    }

    private CreateNetworkResponse executeRequest( CreateNetworkRequest request, EsxManagementService managementService )
    {
        return managementService.createNetwork( request );
    }
}
