/*
 * Decides whether the host or cluster reached through a Hyper-V service is already stored, and
 * whether it belongs to the given discovery item or to another. In cluster mode the cluster is
 * read from the service and looked up by UUID through ClusterService. Otherwise the host's
 * identity info is gathered and matched through the identification service. A stored candidate is
 * resolved to its discovery item in a read transaction and compared using sharesSameDiscoveryItem,
 * giving MATCH_FOUND or DUPLICATE_FOUND; no candidate gives NOTHING_FOUND. Duplicates are logged
 * as warnings, and the outcome is logged as info before returning.
 */
package com.company.product.hypervisors.hyperv.discovery.core.parse;

import static com.company.product.hypervisors.hyperv.discovery.core.parse.UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND;
import static com.company.product.hypervisors.hyperv.discovery.core.parse.UniquenessAssessmentResult.RESULT.MATCH_FOUND;
import static com.company.product.hypervisors.hyperv.discovery.core.parse.UniquenessAssessmentResult.RESULT.NOTHING_FOUND;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.identification.HypervIdentificationService;
import com.company.product.hypervisors.hyperv.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.parse.UniquenessAssessmentResult.RESULT;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.services.HypervService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Checks whether the host or cluster behind a Hyper-V service is already known, and whether it belongs to the given
 * HypervDiscoveryItem or to another one.
 */
@Component
public class HypervUniquenessDetector {

    @Autowired
    private HypervIdentificationService identificationService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private HostService hostService;

    @Autowired
    private ClusterService clusterService;

    /**
     * Duplicate warnings and the final result are logged through this discovery alerter, prefixed
     * by the discovery item being checked.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * existingDi in the returned result is set only for DUPLICATE_FOUND and stays null for
     * MATCH_FOUND and NOTHING_FOUND. A service that reports no cluster or no host ends the check
     * with an exception rather than a result. Example: in cluster mode, a UUID already stored
     * under another discovery item D2 yields DUPLICATE_FOUND with existingDi D2, and a warning
     * names the cluster, D2 and the UUID.
     */
    public UniquenessAssessmentResult isHostOrClusterUnique(HypervService hypervService, HypervDiscoveryItem di, boolean isClusterMode) throws HypervException, HypervDiscoveryServiceException {
        RESULT result = NOTHING_FOUND;

        HypervDiscoveryItem existingDi = null;

        if (isClusterMode) {
            // In cluster mode, look the cluster up by its UUID...
            final MSCluster_Cluster cluster = HypervUtils.getCluster(hypervService);

            if (cluster == null)
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.no.cluster"));

            // The cluster UUID is the only key for the cluster lookup; a null candidate means no
            // stored cluster has it.
            final String uuid = HypervUtils.getClusterUuid(cluster);
            final HypervCluster candidate = clusterService.getByUuid(uuid);

            if (candidate == null) {
                result = NOTHING_FOUND;
            } else {

                final HypervDiscoveryItem alienDi = getDi(candidate);

                // The stored candidate's discovery item decides the outcome: if di shares it, the
                // cluster is the one this item already discovered.
                if (di.sharesSameDiscoveryItem(alienDi)) {
                    result = MATCH_FOUND;
                } else {
                    result = DUPLICATE_FOUND;
                    alerter.l7warn(Options.prefixedBy(di), "hyperv.services.uniqueness.not.unique.cluster", cluster.getName(), alienDi.getName(), uuid);
                    existingDi = alienDi;
                }

            }
        } else {

            final Msvm_ComputerSystem targetHost = hypervService.getHypervHostService().getHost();

            if (targetHost == null)
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.no.host2"));

            // The host is matched on identity info gathered from the live host, and that same info
            // is passed to the stored-host lookup.
            final HostIdentityInfo hostIdentityInfo = hostService.gatherIdentityInfo(hypervService, targetHost, null);
            // The request disallows alien discovery items, but a returned candidate is still
            // compared with di below, so one tied to a different item yields DUPLICATE_FOUND.
            final FindLocalHostRequest request = new FindLocalHostRequest().setDi(di).setIdentity(hostIdentityInfo).setAllowAlienDi(false);
            final HypervHost candidate = identificationService.findLocalHost(request);

            if (candidate != null) {
                final HypervDiscoveryItem alienDi = getDi(candidate);
                if (di.sharesSameDiscoveryItem(alienDi)) {
                    result = MATCH_FOUND;
                } else {
                    result = DUPLICATE_FOUND;
                    // The warning carries both the gathered identity and the stored candidate's
                    // identity. String.valueOf renders a null value as "null" instead of failing.
                    alerter.l7warn(Options.prefixedBy(di), "hyperv.services.uniqueness.not.unique.host", hostIdentityInfo.getName(), alienDi.getName(), String.valueOf(hostIdentityInfo), String.valueOf(candidate.getIdentityInfo()));
                    existingDi = alienDi;
                }
            }

        }

        // Reached for every outcome that did not throw, so each completed check leaves one info
        // entry with its result.
        alerter.l7info(Options.prefixedBy(di), "hyperv.services.discovery.uniqueness.result", result);
        return new UniquenessAssessmentResult(result, existingDi);
    }

    /**
     * Reads the host's discovery item inside a read transaction, reattaching the host first so a
     * detached instance can be navigated. Any failure is wrapped in
     * HypervDiscoveryServiceException.
     */
    private HypervDiscoveryItem getDi(final HypervHost host) throws HypervDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final HypervHost localHost = gr.reattach(host);
                    return (T) gr.reattach(localHost.getDiscoveryItem());
                }
            });
        } catch (Exception e) {
            throw new HypervDiscoveryServiceException(e);
        }
    }

    /**
     * Works like the host variant, but follows the cluster's discovery item.
     */
    private HypervDiscoveryItem getDi(final HypervCluster cluster) throws HypervDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final HypervCluster localCluster = gr.reattach(cluster);
                    return (T) gr.reattach(localCluster.getDiscoveryItem());
                }
            });
        } catch (Exception e) {
            throw new HypervDiscoveryServiceException(e);
        }
    }
}
