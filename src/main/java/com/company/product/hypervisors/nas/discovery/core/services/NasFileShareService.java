/*
 * Stores and refreshes NAS file share records through a generic resolver and asks the transporter
 * host of each share's discovery item about the share. discover reattaches the share and its
 * discovery item and sends a GET_SHARE_INFO request. It turns each non-OK result into its own
 * exception, saves the returned capacity with NORMAL condition, and moves an already-created
 * discovery item to OK. isFolderExist and isItemReadable send CHECK_FOLDER or CHECK_ITEM_ACCESS
 * and answer false only for one specific negative result. The lookup and getter methods run in
 * read-only transactions.
 */
package com.company.product.hypervisors.nas.discovery.core.services;

import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.hypervisors.nas.discovery.core.call.DiscoverNasFileShareRequest;
import com.company.product.hypervisors.nas.discovery.core.exception.AssignedTransporterInaccessibleException;
import com.company.product.hypervisors.nas.discovery.core.exception.AssignedTransporterOutOfDateException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareCredentialsConflictException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareIncorrectCredentialsException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareInsufficientPermissionsException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareUnreachableException;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NasFileShareService
{

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected  Alerter alerter;

    @Autowired
    private NasDiscoveryItemService nasDiscoveryItemService;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Transactional(readOnly = true)
    public NasFileShare getByDi(NasDiscoveryItem di)
    {
        // Finds the share whose discoveryItem attribute matches di; getByNasGroup below uses the
        // same resolver pattern with the nasGroup attribute.
        return gr.getSingleByAttribute(NasFileShare.class, null, "discoveryItem", di);
    }

    @Transactional(readOnly = true)
    public List<NasFileShare> getByNasGroup(NasGroup nasGroup)
    {
        return gr.getMultipleByAttribute(NasFileShare.class, null, "nasGroup", nasGroup);
    }

    @Transactional(readOnly = true)
    public Long getCapacity(NasFileShare nasFileShare)
    {
        // Capacity is read from the instance the resolver returns inside this transaction, not
        // from the argument the caller passed.
        nasFileShare = gr.reattach(nasFileShare);
        return nasFileShare.getCapacity();
    }

    public NasFileShare discover(DiscoverNasFileShareRequest request) throws NasDiscoveryServiceException
    {
        try
        {
            NasFileShare fileShare = gr.reattach(request.getNasFileShare());
            NasDiscoveryItem di = gr.reattach(fileShare.getDiscoveryItem());
            // Taken before the transporter call, because the state update near the end must skip
            // items whose creation is still pending.
            boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

            TransporterHost th = di.getTransporterHost();

            // An out-of-date transporter fails before any request is sent; the catch at the end
            // wraps this exception like every other.
            if (th.getIsOutOfDate())
            {
                throw new AssignedTransporterOutOfDateException();
            }

            // The plugin request is built from both the transporter host and the discovery item,
            // then given the share-info command.
            CollectNasInfoRequest collectNasInfoRequest = PluginDtoHelperService.toPluginType(th, di).setCommand(CollectNasInfoRequest.COMMAND.GET_SHARE_INFO);

            CollectNasInfoResponse collectNasResponse = transporterDiscoveryService.collectNasInfo(collectNasInfoRequest);

            // A null response gets its own localized message so it is not confused with a non-OK
            // result.
            if (collectNasResponse == null)
            {
                throw new NasDiscoveryServiceException(Lang.get("nas.services.discovery.response.empty"));
            }

            // The raw response is logged, prefixed by the share, before its result is examined, so
            // failures are logged too.
            alerter.l7info(Options.prefixedBy(fileShare), "nas.services.discovery.response", collectNasResponse.toString());

            if (collectNasResponse.getResult() != CollectNasInfoResponse.RESULT.OK)
            {
                // Each known failure result maps to a dedicated exception, and any other non-OK
                // value falls to a generic localized error. All of them reach the caller wrapped,
                // as the cause of a NasDiscoveryServiceException.
                switch (collectNasResponse.getResult())
                {
                    case TRANSPORTER_UNAVAILABLE:
                        throw new AssignedTransporterInaccessibleException();
                    case SHARE_UNREACHABLE:
                        throw new ShareUnreachableException();
                    case SHARE_INCORRECT_CREDENTIALS:
                        throw new ShareIncorrectCredentialsException();
                    case SHARE_CREDENTIALS_CONFLICT:
                        throw new ShareCredentialsConflictException();
                    case PATH_INSUFFICIENT_PERMISSION:
                        throw new ShareInsufficientPermissionsException();
                    default:
                        throw new NasDiscoveryServiceException(Lang.get("nas.services.discovery.unknown.error"));
                }
            }

            // Only reached on OK: the capacity comes from the response and the condition is reset
            // to NORMAL in the same chain.
            fileShare.setCapacity(collectNasResponse.getCapacity()).setCondition(Hierarchical.CONDITION.NORMAL);

            final NasFileShare finalNasFileShare = gr.save(fileShare);

            // Runs a separate write through the resolver that reattaches the saved share and saves
            // it again with the capacity it already holds.
            gr.write(() -> {
                NasFileShare localNasFileShare = gr.reattach(finalNasFileShare);
                localNasFileShare.setCapacity(localNasFileShare.getCapacity());
                gr.save(localNasFileShare);
            });

            // The state changes only for items that are neither pending creation nor already OK,
            // so a first discovery leaves the state as it is.
            if (!isNew && di.getStateInfo().getState() != Stateful.STATE.OK)
            {
                nasDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            }

            return gr.reattach(fileShare);
        }
        catch (Throwable t)
        {
            // Catches Throwable, so the specific exceptions above and runtime errors alike reach
            // the caller as the cause of this exception.
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * Answers true unless the transporter explicitly reports FOLDER_NOT_EXIST. A null response,
     * any other result such as SHARE_UNREACHABLE, or a thrown error (which is logged) all give
     * true.
     */
    public boolean isFolderExist(NasFileShare fileShare, String folder)
    {
        try
        {
            NasDiscoveryItem di = gr.reattach(fileShare.getDiscoveryItem());
            TransporterHost th = di.getTransporterHost();

            CollectNasInfoRequest collectNasInfoRequest = PluginDtoHelperService.toPluginType(th, di).setTargetFolder(folder).setCommand(CollectNasInfoRequest.COMMAND.CHECK_FOLDER);

            CollectNasInfoResponse collectNasResponse = transporterDiscoveryService.collectNasInfo(collectNasInfoRequest);

            // If getResult returned null, the equals call would throw, and the catch below would
            // then return true.
            return collectNasResponse == null || !collectNasResponse.getResult().equals(CollectNasInfoResponse.RESULT.FOLDER_NOT_EXIST);
        }
        catch (Throwable t)
        {
            alerter.error(t);
            return true;
        }
    }

    /**
     * Like isFolderExist, but false only for PATH_INSUFFICIENT_PERMISSION; the item path is sent
     * as the target folder.
     */
    public boolean isItemReadable(NasFileShare fileShare, String item)
    {
        try
        {
            NasDiscoveryItem di = gr.reattach(fileShare.getDiscoveryItem());
            TransporterHost th = di.getTransporterHost();

            CollectNasInfoRequest collectNasInfoRequest = PluginDtoHelperService.toPluginType(th, di).setTargetFolder(item).setCommand(CollectNasInfoRequest.COMMAND.CHECK_ITEM_ACCESS);

            CollectNasInfoResponse collectNasResponse = transporterDiscoveryService.collectNasInfo(collectNasInfoRequest);

            // The constant is compared first, so a null result gives true without an exception.
            return collectNasResponse == null || !CollectNasInfoResponse.RESULT.PATH_INSUFFICIENT_PERMISSION.equals(collectNasResponse.getResult());
        }
        catch (Throwable t)
        {
            alerter.error(t);
            return true;
        }
    }
    /**
     * Reattaches first so the share's discovery item and its transporter host are read inside this
     * read-only transaction.
     */
    @Transactional(readOnly = true)
    public TransporterHost getTransporter (NasFileShare fileShare){
        fileShare = gr.reattach(fileShare);
        return fileShare.getDiscoveryItem().getTransporterHost();
    }

}
