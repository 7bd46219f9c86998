package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.CreateNetworkRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.NetworkDiscoveryRequest;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.services.HypervNetworkService;
import intel.management.wsman.core.services.HypervService;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The virtual switches (networks) of Hyper-V hosts.
 */
@Service("HypervNetworkService")
public class NetworkService {
    @Autowired
    private GenericResolver gr;


    @Transactional(readOnly = true)
    public List<Network> getByHost(HypervHost host) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Network.class, null, "host", host);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Creates or updates the network of the context's host that has the switch's instance id as
     * uuid, with the switch's name, stamped with the refresh time.
     */
    @Transactional
    public Network discover(NetworkDiscoveryRequest request) throws HypervDiscoveryServiceException {
        try {
            RefreshContext context = request.getRefreshContext();
            Msvm_VirtualEthernetSwitchSettingData hypervNetwork = request.getNetwork();
            HypervHost host = gr.reattach(context.getHost());

            Network network = gr.getSingleByAttribute(Network.class, null, "host", host, "uuid", hypervNetwork.getInstanceID());
            if (network == null) {
                network = new Network().setHost(host).setUuid(hypervNetwork.getInstanceID());
            }

            network
                    .setName(hypervNetwork.getElementName())
                    .setUpdated(context.getTimestamp());

            return gr.save(network);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Creates a private virtual switch on the host and records it as a network of the host.
     * Returns the switch's instance id, which is the network's uuid. Outside production mode no
     * host is called: the emulated host takes the switch as it is asked for.
     */
    public String createNetwork(CreateNetworkRequest request) throws HypervDiscoveryServiceException {
        try (HypervService hypervService = VersionService.isProductionMode() ? HypervUtils.createHypervService(gr, request.getHost()) : null) {
            Msvm_VirtualEthernetSwitchSettingData hypervNetwork = hypervService == null ? emulatedPrivateSwitch(request.getNetworkName())
                    : new HypervNetworkService(hypervService.getConnection()).createPrivateSwitch(request.getNetworkName(), request.getDescription());
            gr.write(() -> {
                HypervHost host = gr.reattach(request.getHost());
                gr.save(new Network()
                        .setHost(host)
                        .setUuid(hypervNetwork.getInstanceID())
                        .setName(hypervNetwork.getElementName())
                        .setUpdated(DatetimeUtils.getCurrentDatetime()));
            });
            return hypervNetwork.getInstanceID();
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    private static Msvm_VirtualEthernetSwitchSettingData emulatedPrivateSwitch(String name) {
        Msvm_VirtualEthernetSwitchSettingData hypervNetwork = new Msvm_VirtualEthernetSwitchSettingData();
        hypervNetwork.setInstanceID("Microsoft:" + UUID.randomUUID().toString().toUpperCase());
        hypervNetwork.setElementName(name);
        return hypervNetwork;
    }
}
