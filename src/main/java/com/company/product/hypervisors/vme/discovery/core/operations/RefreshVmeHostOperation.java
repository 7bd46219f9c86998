/*
 * Refreshes one stored VME host against the VME API. run reattaches the host, resolves its
 * discovery item, and opens a VmeService from that item's connection details for the refresh.
 * doRefresh finds the host's server through resolveServer and passes a found server, with the
 * host's cluster, to HostService.discover. A missing server marks the host NOT_FOUND, and a lookup
 * or discovery failure marks it INACCESSIBLE and throws. run returns the host reattached after the
 * refresh, so the caller sees the updated record.
 */
package com.company.product.hypervisors.vme.discovery.core.operations;

import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.services.HostService;
import com.company.product.libs.vme.exception.VmeNotFoundException;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.service.VmeService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmeRefreshHostOperation")
public class RefreshVmeHostOperation extends AbstractVmeDiscoveryOperation {

    @Autowired
    private HostService hostService;

    /**
     * doRefresh receives the copy reattached before the refresh, while the returned host is
     * reattached again afterwards.
     */
    public VmeHost run(VmeHost host) throws VmeDiscoveryServiceException {
        try {
            VmeHost localHost = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) gr.reattach(host);
                }
            });
            VmeDiscoveryItem di = resolveDiscoveryItem(host);
            try (VmeService service = new VmeService(
                    di.getHost(),
                    di.getPort(),
                    di.getUsername(),
                    di.getPassword(),
                    null)) {
                doRefresh(localHost, service);
            }
            return gr.reattach(host);
        } catch (VmeDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    /**
     * There are three outcomes: discover is called, the host is marked NOT_FOUND and the call
     * returns normally, or the host is marked INACCESSIBLE and an exception is thrown.
     */
    private void doRefresh(VmeHost host, VmeService service) throws VmeDiscoveryServiceException {
        try {
            ServerDto server;
            try {
                server = resolveServer(service, host);
            } catch (VmeNotFoundException t) {
                alerter.error(t);
                markAs(host, Hierarchical.CONDITION.NOT_FOUND);
                return;
            } catch (Throwable t) {
                alerter.error(t);
                markAs(host, Hierarchical.CONDITION.INACCESSIBLE);
                throw new VmeDiscoveryServiceException(t);
            }

            // resolveServer returns null when none of its lookups matched.
            if (server == null) {
                markAs(host, Hierarchical.CONDITION.NOT_FOUND);
                return;
            }

            try {
                VmeCluster cluster = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) gr.reattach(host).getCluster();
                    }
                });
                hostService.discover(cluster, server, DatetimeUtils.getCurrentDatetime());
            } catch (Throwable t) {
                markAs(host, Hierarchical.CONDITION.INACCESSIBLE);
                throw new VmeDiscoveryServiceException(t);
            }
        } catch (VmeDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    /**
     * Resolves the host's server by its stored server identifier first, then by
     * a numeric identity, and finally by matching the identity against the UUID
     * of every server, before deciding the host no longer exists.
     */
    private ServerDto resolveServer(VmeService service, VmeHost host) throws Exception {
        // A server fetched by the stored id is accepted only if the host has no identity, or the
        // identity equals that server's UUID or its id as text. Example: stored id 5 with identity
        // "abc" is accepted when server 5 has UUID "abc", and otherwise the lookup falls through.
        String identity = host.getUuid();
        if (host.getServerId() != null) {
            ServerDto server = service.getServer(host.getServerId());
            if (server != null && (identity == null
                    || identity.equals(server.getUuid())
                    || identity.equals(String.valueOf(server.getId())))) {
                return server;
            }
        }
        // A numeric identity ends the search here, and even a null result is returned without
        // listing all servers.
        if (identity != null && identity.matches("\\d+")) {
            return service.getServer(Long.parseLong(identity));
        }

        // An identity that is neither null nor numeric is compared against every listed server's
        // UUID. A null identity matches nothing, so the listing is scanned and the method then
        // returns null.
        for (ServerDto candidate : service.listAllServers(null)) {
            if (identity != null && identity.equals(candidate.getUuid())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The discovery item is passed to initialize inside the closure because run reads its
     * connection fields after the closure returns.
     */
    private VmeDiscoveryItem resolveDiscoveryItem(VmeHost host) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VmeHost localHost = gr.reattach(host);
                VmeDiscoveryItem di = localHost.getDiscoveryItem();
                gr.initialize(di);
                return (T) di;
            }
        });
    }

    /**
     * Only the updated timestamp and the condition are changed.
     */
    private void markAs(VmeHost host, Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            VmeHost hostLocal = gr.reattach(host);
            hostLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
        });
    }
}
