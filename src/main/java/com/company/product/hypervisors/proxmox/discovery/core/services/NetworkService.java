/*
 * Turns a network interface reported by a Proxmox host into a stored Network record, and looks up
 * stored networks by host. discover reads the interface from the request and skips unsupported
 * types. It then finds the existing record through getByUuid, using the interface name as the
 * uuid, or builds a new one. It copies the type, zone, VLAN flag and comments onto the record and
 * saves it inside a gr.write block. Every failure in the lookup and discover methods is rethrown
 * as ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.CreateNetworkRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.NetworkDiscoveryRequest;
import com.company.product.libs.proxmox.model.NetWork;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("ProxmoxNetworkService")
public class NetworkService {

    /**
     * Upper bound for stored VNet comments; discover cuts longer text, so a 300-character comment
     * keeps only its first 255 characters.
     */
    private static final int COMMENTS_MAX_LENGTH = 255;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Matches on both the owning host and the uuid with no sort restriction. The list may hold
     * zero, one or several records, and discover treats more than one as an error.
     */
    public List<Network> getByUuid(ProxmoxHost parent, String uuid) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Network.class, null, "host", parent, "uuid", uuid);
        } catch (Throwable e) {
            throw new ProxmoxDiscoveryServiceException(e);
        }
    }

    /**
     * Returns every network of the host, ordered by name ascending without regard to case.
     */
    @Transactional(readOnly = true)
    public List<Network> getByHost(ProxmoxHost parent) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, "host", parent);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Returns null and saves nothing when the interface type is not supported; otherwise returns
     * the saved record. Any Throwable is wrapped, including the duplicate-uuid exception raised
     * inside, and rollbackFor rolls the transaction back on it.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Network discover(NetworkDiscoveryRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            NetWork proxmoxNetwork = request.getNetwork();
            RefreshContext context = request.getRefreshContext();
            ProxmoxDiscoveryItem di = context.getDiscoveryItem();
            String name = proxmoxNetwork.getIFace();

            alerter.l7info(Options.prefixedBy(di), "proxmox.services.network.start",
                name, proxmoxNetwork.toString());
            if (!proxmoxNetwork.isSupportedTargetNetwork()) {
                alerter.l7info(Options.prefixedBy(di), "proxmox.services.network.does.not.support", name, proxmoxNetwork.getType());
                return null;
            }
            // The interface name doubles as the uuid, so within one host a network is identified
            // by its interface name.
            String uuid = proxmoxNetwork.getIFace();
            List<Network> networkList = getByUuid(context.getHost(), uuid);
            Network network;
            // Only a new record gets the added timestamp; an existing one keeps its first value,
            // and only its updated timestamp moves.
            if (networkList.isEmpty()) {
                network = new Network().setUuid(uuid)
                    .setHost(context.getHost())
                    .setAdded(context.getTimestamp());
            } else {
                if (networkList.size() != 1)
                    throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.network.duplicate.uuid", uuid));

                network = networkList.get(0);
            }
            Integer vlanAwareFlag = proxmoxNetwork.getVlanaware();
            // Three-way value: a VNet with flag 1 (or any nonzero flag) gives true, a VNet with 0
            // gives false, and a VNet with no flag or any non-VNet interface gives null.
            Boolean vlanAware = proxmoxNetwork.isVnet() && vlanAwareFlag != null ? vlanAwareFlag != 0 : null;
            // Comments are kept only for VNets, and StringUtils.left passes a null comment through
            // as null.
            String comments = proxmoxNetwork.isVnet() ? StringUtils.left(proxmoxNetwork.getComments(), COMMENTS_MAX_LENGTH) : null;
            // Overwrites the discovered fields on every run and resets the condition to NORMAL, so
            // vlanAware and comments return to null once the interface is no longer a VNet.
            network.setName(name)
                .setNetworkType(proxmoxNetwork.getType())
                .setZone(proxmoxNetwork.getZone())
                .setVlanAware(vlanAware)
                .setComments(comments)
                .setUpdated(context.getTimestamp())
                .setCondition(Hierarchical.CONDITION.NORMAL);
            // The end message is logged inside the write block after the save, so it appears only
            // when the save did not throw.
            gr.write(() -> {
                gr.save(network);
                alerter.l7info(Options.prefixedBy(di), "proxmox.services.network.end", name, network.toString());
            });
            return network;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public String createNetwork(CreateNetworkRequest request) throws ProxmoxDiscoveryServiceException {
        return "";
    }

    public void destroyNetwork(DestroyNetworkRequest request) throws ProxmoxDiscoveryServiceException {

    }

}
