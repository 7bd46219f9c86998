/*
 * Picks, checks, locks and loads the two transporters that carry a source object's data to its
 * target. Job-wide detection probes each usable transporter against the job's hosts and its peer
 * transporters, and keeps sorted fitness lists. Per-object selection then works through several
 * steps: it fixes transporters by job type, applies manual choices and their replacement modes,
 * and filters the automatic candidates. It then costs one- or two-hop data paths and takes the
 * cheapest, using free load to decide when several are close in cost. The chosen pair and any job
 * proxy are locked and loaded, and the locks are released again on failure. A static lock orders
 * the load comparisons between threads, and subclasses supply the hosts, LU objects and the hotadd
 * and proxy hooks.
 */
package com.company.product.services.job.run.processing.service.transporterDetection;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.Response;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.ict.events.LuNotAvailableAlarm;
import com.company.product.services.ict.events.SourceItemNotAvailableRunViaProxyAlarm;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.dto.SourceObjectVids;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.events.BackupRepositoryTransporterNotAvailableAlarm;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError12;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex125;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex126;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex127;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ManualTransporterValidationResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ValidateTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotBeUsedAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotConnectToFixedTransporterAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotConnectToHostAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableWithReplacementAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionsAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToTransporterConnectionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableForVmAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersExistAlarm;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.call.TransporterListLoadResponse;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;
import com.company.product.services.transporter.core.event.EventNovpn1;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base selection logic. It probes each eligible transporter against the job's hosts and against
 * the other transporters. Results come back as sorted fitness lists keyed by LU or host vid, and
 * by probing transporter id.
 * <p>
 * Base for picking and locking source and target transporters for one source object. Subclasses
 * supply the host parents and the proxy transporter for a host.
 * <p>
 * Base for choosing transporters when a job has fixed ones. The proxy and per-item hooks below
 * return false or null by default, so proxy transporters are fixed only in subclasses that
 * override them.
 * <p>
 * Base for transporter selection: validates manually chosen transporters, builds costed data paths
 * and raises selection alarms through the jobs alerter.
 * <p>
 * Shared steps for picking transporters: checking a manually chosen target transporter, assigning
 * load while its transporters are locked, and reading manually configured transporters from job
 * options.
 */
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

    /**
     * Injected Alerter qualified as AlerterJobs. alarm() sends every selection alarm through it
     * with the JOB_EXECUTION source, and the l7info and l7warn calls trace each selection step
     * with localized message keys.
     */
    @Autowired
    @Qualifier(value = "AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    /**
     * Used for the transporter inventory, availability probes, liveness checks, power-off state,
     * locks and load accounting. Almost every decision in this class depends on its answers.
     */
    @Autowired
    protected TransporterService transporterService;

    /**
     * Builds the JobTypeDescriptor attached to most alarms, from the activity, the hypervisor type
     * and, in one overload, an item vid.
     */
    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Supplies the proxy transporter from the job options; assignTransporterLoad and
     * selectAndLockTransportersAgain lock and load it alongside the pair.
     */
    @Autowired
    protected JobService jobService;

    /**
     * Only used by collectRepositoryTransporters, to list the transporters tied to a source backup
     * object for a given savepoint vid.
     */
    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Resolves the repository for a backup object and savepoint vid in detectFixedTransporters;
     * that repository's transporter becomes a fixed end.
     */
    @Autowired
    protected BackupRepositoryService backupRepositoryService;

    /**
     * Only used by getRepositoryTransporters, to list the members of a federated repository.
     */
    @Autowired
    private BackupService backupService;

    /**
     * Reads the system settings that switch on remote hostname resolution, skipping of manual
     * data-path validation and single-transporter SAN mode, and that set the path cost variation
     * rule.
     */
    @Autowired
    @Qualifier(value = "SettingsService")
    private SettingsService settingsService;

    /**
     * Static, so one lock is shared by every instance and thread. getBestDataPath takes it before
     * comparing transporter loads. releaseLoadBalancingLock frees it, either through the callback
     * that assignTransporterLoad passes with its load request or in the finally block of
     * selectAndLockTransporters.
     */
    private static final ReentrantLock LOAD_BALANCING_LOCK = new ReentrantLock();
    /**
     * Seconds obtainLoadBalancingLock waits for the lock before it logs and carries on without it.
     */
    private static final int LOAD_BALANCING_LOCK_WAIT_TIME = 30;

    /**
     * Public entry point for job-wide detection. It only delegates, and any failure reaches the
     * caller wrapped as TransporterSelectionException.
     */
    @Override
    public TransporterDetectionResponse detectTransporters(DetectTransportersRequest request) throws TransporterSelectionException {
        return doAutomaticTransporterDetection(request);
    }

    /**
     * Works in two phases. First it filters the inventory down to accessible transporters that
     * support the hypervisor type or are fixed by a repository or backup, and records the
     * addresses each one is probed at. Then each kept transporter probes the job's hosts and the
     * other transporters. Usable host answers are stored under the vid of the host and of each of
     * its parents. Peer answers are stored under the probing transporter's id. Every list is
     * sorted before the response is returned.
     */
    private TransporterDetectionResponse doAutomaticTransporterDetection(DetectTransportersRequest request) throws TransporterSelectionException {
        // Any Throwable raised below, including runtime errors from the probes, is rethrown as
        // TransporterSelectionException by the outer catch.
        try {
            Job job = gr.reattach(request.getJob());
            JobOptions options = gr.reattach(request.getOptions());
            CommonConstants.HvType hvType = request.getHvType();
            TransporterDetectionResponse response = new TransporterDetectionResponse();
            List<? extends SourceObject> sourceObjects = request.getSourceObjects();
            // Vid view of the source objects. It is used to find the repository and backup
            // transporters and, when nothing is available, to read the first source item.
            List<SourceObjectVids> sourceObjectVids = SourceObjectVids.of(sourceObjects);
            // With an empty inventory, detection ends at once with an alarm and the
            // noTransportersExist response; no probe runs.
            Collection<TransporterHost> initialTransporters = this.transporterService.getAllTransporters();
            if (initialTransporters.isEmpty()) {
                this.alarm(new NoTransportersExistAlarm(job, request.getSiteRecoveryAction()));
                return TransporterDetectionResponse.noTransportersExist();
            } else {
                // Vids of transporters fixed by a target repository or a source backup. These are
                // kept even when they lack the hypervisor type or sit outside the job's pool.
                Set<String> additionalTransporterVids = this.collectRepositoryTransporters(sourceObjectVids);
                List<TransporterHost> transporterHostList = new ArrayList<>(3);
                // The key is the address and the port joined by an underscore. A probed HostInfo
                // is matched back to its transporter by formatting its host and port the same way,
                // so both sides must build the key identically; a port of null formats as the text
                // null on both sides.
                Map<String, TransporterHost> ipToTransporterMap = new HashMap<>(3);
                // Probe addresses of each kept transporter, by id. In the second phase each
                // non-firewalled transporter is given the addresses of every other transporter to
                // check.
                Map<Long, List<HostInfo>> transporterToIps = new HashMap<>(3);
                Iterator<TransporterHost> transporterIterator = initialTransporters.iterator();

                while (transporterIterator.hasNext()) {
                    TransporterHost th = transporterIterator.next();
                    // An inaccessible transporter is left out with a NOT_OK_STATE verdict.
                    if (th.isAccessible()) {
                        // A transporter that is outside the repository/backup set and lacks the
                        // hypervisor type is only logged as skipped; it gets no verdict, so it
                        // does not appear in the not-available alarms.
                        if (!additionalTransporterVids.contains(InventoryTypeService.toVid(th)) && !this.isTransporterSupportsHvType(th, hvType)) {
                            this.alerter.l7info("services.transporter.selection.transporter.skip", new Object[]{th.getName()});
                        } else {
                            // For this one hypervisor type only, transporters outside the job's
                            // pool are dropped unless a repository or backup fixes them. The
                            // helper logs the skip itself.
                            if (CommonConstants.HvType.VMWARE.equals(hvType) && this.isTransporterNotInPoolOrBelongsToRepository(options, th, additionalTransporterVids)) {
                                continue;
                            }

                            // With remote resolution on, the transporter is probed by its host
                            // name with no port and the HostInfo resolution flag set. It becomes a
                            // candidate without any address check.
                            if (this.getUseRemoteHostnameResolutionForTransporters()) {
                                // keyed as "host_null", matching the portless HostInfo the probe results are looked up with
                                ipToTransporterMap.put(String.format("%s_%s", th.getHost(), null), th);
                                transporterToIps.put(th.getId(), CollectionUtils.arl(new HostInfo[]{(new HostInfo(th.getName(), th.getHost(), null, true, null)).setProxyTransporter(th.getIsProxyTransporter())}));
                                transporterHostList.add(th);
                                this.alerter.l7info("services.transporter.selection.host.candidate1", new Object[]{th.getName(), th.getHost()});
                            } else {
                                // Otherwise each known IP address is probed on the transporter's
                                // port. A transporter with no addresses gets a NO_VALID_IP verdict
                                // and is left out of the candidates, though its empty address list
                                // is still stored, so it adds nothing to its peers' probes.
                                List<InetAddress> addresses = th.getIpAddresses();
                                List<HostInfo> list = new ArrayList<>(2);
                                Iterator<InetAddress> addressIterator = addresses.iterator();

                                while (addressIterator.hasNext()) {
                                    InetAddress address = addressIterator.next();
                                    // keyed as "address_port", the same form the probe results are looked up with
                                    ipToTransporterMap.put(String.format("%s_%s", address.getHostAddress(), th.getPort()), th);
                                    list.add((new HostInfo(th.getName(), address.getHostAddress(), th.getPort(), true, null)).setProxyTransporter(th.getIsProxyTransporter().booleanValue()));
                                }

                                transporterToIps.put(th.getId(), list);
                                if (!addresses.isEmpty()) {
                                    transporterHostList.add(th);
                                    alerter.l7info("services.transporter.selection.host.candidate1", new Object[]{th.getName(), CollectionUtils.toString(list)});
                                } else {
                                    this.alerter.l7info("services.transporter.selection.transporter.skip3", new Object[]{th.getName()});
                                    response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.NO_VALID_IP));
                                }
                            }
                        }
                    } else {
                        this.alerter.l7info("services.transporter.selection.transporter.skip4", new Object[]{th.getName()});
                        response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.NOT_OK_STATE));
                    }
                }

                // When no transporter survived filtering, an alarm lists the verdicts gathered so
                // far and the response goes back without a FINISHED result and without fitness
                // maps.
                if (transporterHostList.isEmpty()) {
                    this.alarm(new NoTransportersAvailableAlarm(job, request.getSiteRecoveryAction(), response.getTransporterVerdicts()));
                    return response;
                } else {
                    // One HostInfo per distinct address, so an address shared by several hosts is
                    // probed only once per transporter.
                    Map<String, HostInfo> hostnameToHostInfo = new HashMap<>(3);
                    // All hosts behind each address, so a single probe answer is applied to every
                    // host that shares the address.
                    Map<String, List<VirtualHost>> hostnameToHosts = new HashMap<>(3);
                    // Guards addHost against registering the same host twice when several source
                    // objects share a source or target host.
                    Map<String, VirtualHost> vidToHost = new HashMap<>(3);
                    // Source objects per host id, handed to the hotadd check when a host is
                    // evaluated.
                    Map<Long, List<SourceObject>> hostToSourceObjects = new HashMap<>(3);
                    boolean useRemoteHostnameResolution = this.getUseRemoteHostnameResolutionForHosts();
                    Iterator<? extends SourceObject> sourceObjectIterator = sourceObjects.iterator();

                    // Registers the source host of each source VM and the host of each target LU.
                    // Either lookup may return null, and that side is then not probed.
                    while (sourceObjectIterator.hasNext()) {
                        SourceObject sourceObject = sourceObjectIterator.next();
                        Identifiable sourceVm = (Identifiable) InventoryUtils.get(this.gr, sourceObject.getSourceVid());
                        VirtualHost sourceHost = this.getSourceHost(sourceVm);
                        if (sourceHost != null) {
                            this.addHost(sourceHost, hostnameToHostInfo, hostnameToHosts, vidToHost, hostToSourceObjects, sourceObject, useRemoteHostnameResolution);
                        }

                        Identifiable targetLuObject = (Identifiable) InventoryUtils.get(this.gr, sourceObject.getTargetLuVid());
                        VirtualHost targetHost = this.getTargetHost(targetLuObject);
                        if (targetHost != null) {
                            this.addHost(targetHost, hostnameToHostInfo, hostnameToHosts, vidToHost, hostToSourceObjects, sourceObject, useRemoteHostnameResolution);
                        }
                    }

                    // The host probe list is built once and shared by all transporters.
                    List<HostInfo> hosts = new ArrayList<>(hostnameToHostInfo.values());
                    // Fitness results per host vid and per parent vid.
                    // getHostTransporterCandidates later looks them up by LU vid.
                    Map<String, List<TransporterFitnessResult>> luVidToFitnessResults = new HashMap<>(10);
                    // Peer results per probing transporter id: each list holds the transporters
                    // that this one reached.
                    Map<Long, List<TransporterFitnessResult>> transporterToFitnessResults = new HashMap<>(3);
                    for (TransporterHost th : transporterHostList) {
                        // A stop request is checked between transporters and returns a bare
                        // stopped response, so all results gathered so far are dropped.
                        if (request.isStopped()) {
                            return (TransporterDetectionResponse) new TransporterDetectionResponse().stopped();
                        }

                        // A non-firewalled transporter checks every other kept transporter's
                        // addresses. A firewalled one checks none and, by the next test, no hosts
                        // either, so it is skipped without a probe.
                        List<HostInfo> hostsToCheck = new ArrayList<>(hosts.size() + 3);
                        if (!th.getFirewalled()) {
                            for (Long id : transporterToIps.keySet()) {
                                if (!id.equals(th.getId())) {
                                    hostsToCheck.addAll(transporterToIps.get(id));
                                }
                            }
                        }

                        // Hosts are added only for a non-firewalled transporter that supports the
                        // hypervisor type. A repository transporter without that type still probes
                        // its peers. When the job has a pool, an out-of-pool transporter that is
                        // not fixed by a repository is skipped completely, peer probes included; a
                        // fixed out-of-pool one keeps only its peer probes.
                        if (!th.getFirewalled() && this.isTransporterSupportsHvType(th, hvType)) {
                            if (options.getTransporterPool() != null) {
                                if (th.getTransporterPool() == null || !th.getTransporterPool().getId().equals(options.getTransporterPool().getId())) {
                                    if (!additionalTransporterVids.contains(InventoryTypeService.toVid(th))) {
                                        continue;
                                    }
                                } else {
                                    hostsToCheck.addAll(hosts);
                                }
                            } else {
                                hostsToCheck.addAll(hosts);
                            }
                        }

                        // Nothing to probe, so no request is sent and no verdict is recorded for
                        // this transporter.
                        if (hostsToCheck.isEmpty()) {
                            continue;
                        }
                        this.alerter.l7info("services.transporter.selection.probe.start", new Object[]{th.getName(), StringUtils.join(hostsToCheck, "\r\n")});
                        TransporterAvailableForResponse transporterAvailableForResponse = null;

                        // A service error is logged and leaves the response null, which the check
                        // below treats as an unreachable transporter with a CANNOT_PING verdict.
                        try {
                            TransporterHost proxyTrans = th.getProxyTransporterFromDeploymentInfo(gr);
                            TransporterAvailableForJobsRequest avRequest = new TransporterAvailableForJobsRequest(th, proxyTrans, hostsToCheck);
                            transporterAvailableForResponse = this.transporterService.isTransporterAvailableFor(avRequest);
                        } catch (TransporterServiceException e) {
                            this.alerter.error(e);
                        }
                        // A reachable transporter that returns no availability map gets a
                        // WRONG_RESPONSE verdict, and none of its probes count.
                        if (transporterAvailableForResponse != null && transporterAvailableForResponse.isTransporterAvailable()) {
                            if (transporterAvailableForResponse.getAvailabilityInfo() == null) {
                                this.alerter.l7warn("services.transporter.selection.probe.result2", new Object[]{th.getName()});
                                response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.WRONG_RESPONSE));
                            } else {
                                Map<String, AvailabilityInfo> hostAvailability = transporterAvailableForResponse.getAvailabilityInfo();
                                Iterator<HostInfo> hostInfoIterator = hostsToCheck.iterator();

                                while (hostInfoIterator.hasNext()) {
                                    HostInfo hostInfo = hostInfoIterator.next();
                                    // Answers are looked up by the probed host string. The fitness
                                    // and the checked address come from that entry and are reused
                                    // for each host or peer behind it.
                                    AvailabilityInfo avInfo = hostAvailability.get(hostInfo.getHost());
                                    Float fitnessValue = avInfo.getFitness();
                                    String addressChecked = avInfo.getAddress();
                                    List<VirtualHost> correspondingHosts = hostnameToHosts.get(hostInfo.getHost());
                                    // The same "host_port" key as built in the first phase. A hit
                                    // means the probed address belongs to another transporter, and
                                    // the answer is a peer link rather than host access.
                                    TransporterHost targetTransporter = ipToTransporterMap.get(String.format("%s_%s", hostInfo.getHost(), hostInfo.getPort()));
                                    // An address that matches neither a host nor a transporter is
                                    // only logged.
                                    if (correspondingHosts != null && !correspondingHosts.isEmpty() || targetTransporter != null) {
                                        if (targetTransporter != null) {
                                            this.handleTargetTransporterAvailabilityCheckResult(th, targetTransporter, avInfo, addressChecked, fitnessValue, response, transporterToFitnessResults);
                                        } else {
                                            Iterator<VirtualHost> hostIterator = correspondingHosts.iterator();

                                            while (hostIterator.hasNext()) {
                                                VirtualHost host = hostIterator.next();
                                                // Hotadd may override the probe. When forced, the
                                                // hotadd check alone decides and its fitness
                                                // replaces the probe's. When merely allowed, it is
                                                // tried only for a host the probe could not reach.
                                                // forceHotAdd and allowHotAdd return false in this
                                                // class, so by default only the probe counts.
                                                boolean canUseTransporter = avInfo.isAvailable();
                                                if (this.forceHotAdd(options)) {
                                                    Pair<Boolean, Float> checkResult = this.canUseHotAddForAtLeastOneSourceObject(th, host, hostToSourceObjects.get(host.getId()));
                                                    canUseTransporter = checkResult.getOne();
                                                    if (canUseTransporter) {
                                                        fitnessValue = checkResult.getTwo();
                                                    }
                                                } else if (!canUseTransporter && this.allowHotAdd(options)) {
                                                    Pair<Boolean, Float> checkResult = this.canUseHotAddForAtLeastOneSourceObject(th, host, hostToSourceObjects.get(host.getId()));
                                                    canUseTransporter = checkResult.getOne();
                                                    if (canUseTransporter) {
                                                        fitnessValue = checkResult.getTwo();
                                                    }
                                                }

                                                // A transporter is stored only when it can be used;
                                                // its fitness is the probe's or the hotadd one.
                                                if (canUseTransporter) {
                                                    // A usable transporter is stored under each parent
                                                    // vid and under the host's own vid with the same
                                                    // fitness. getHostTransporterCandidates can then
                                                    // find it through whichever LU object it finds
                                                    // first.
                                                    Identifiable[] parents = this.getHostParents(host);
                                                    // refineHostTransporterFitnessValue is private and
                                                    // returns its input, so the fitness is unchanged
                                                    // here.
                                                    fitnessValue = this.refineHostTransporterFitnessValue(host, th, fitnessValue);

                                                    for (Identifiable parent : parents) {
                                                        String vid = InventoryTypeService.toVid(parent);
                                                        if (!luVidToFitnessResults.containsKey(vid)) {
                                                            luVidToFitnessResults.put(vid, new ArrayList<>(2));
                                                        }

                                                        luVidToFitnessResults.get(vid).add(new TransporterFitnessResult(th, fitnessValue, addressChecked));
                                                    }

                                                    String hostVid = InventoryTypeService.toVid(host);
                                                    if (!luVidToFitnessResults.containsKey(hostVid)) {
                                                        luVidToFitnessResults.put(hostVid, new ArrayList<>(2));
                                                    }

                                                    luVidToFitnessResults.get(hostVid).add(new TransporterFitnessResult(th, fitnessValue, addressChecked));
                                                    this.alerter.l7info("services.transporter.selection.probe.result4", new Object[]{host.getName(), addressChecked, th.getName(), fitnessValue, Arrays.toString(parents)});
                                                } else {
                                                    // An unusable host gets a CANNOT_PING
                                                    // transporter-to-host verdict. If nothing ends up
                                                    // available, these verdicts choose the
                                                    // host-connections alarm over the generic one.
                                                    response.addTransporterToHostVerdict(TransporterDetectionResponse.Verdict.targetHostNotAvailable(th, host.getName(), addressChecked, TransporterDetectionResponse.REASON.CANNOT_PING));
                                                    this.alerter.l7info("services.transporter.selection.probe.result3", new Object[]{host.getName(), addressChecked, th.getName()});
                                                }
                                            }
                                        }
                                    } else {
                                        this.alerter.l7info("services.transporter.selection.probe.result5", new Object[]{hostInfo.getHost(), addressChecked, th.getName()});
                                    }
                                }
                            }
                        } else {
                            // An unreachable transporter, a failed call or a missing response
                            // gives a CANNOT_PING verdict for the transporter as a whole.
                            this.alerter.l7info("services.transporter.selection.probe.result1", new Object[]{th.getName()});
                            response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.CANNOT_PING));
                        }
                    }

                    // Every list is sorted in TransporterFitnessResult's natural order, so later
                    // readers see the same order in both maps; getHostTransporterCandidates keeps
                    // it when it copies a list.
                    Iterator<List<TransporterFitnessResult>> resultIterator = luVidToFitnessResults.values().iterator();

                    List<TransporterFitnessResult> result;
                    while (resultIterator.hasNext()) {
                        result = resultIterator.next();
                        Collections.sort(result);
                    }

                    resultIterator = transporterToFitnessResults.values().iterator();

                    while (resultIterator.hasNext()) {
                        result = resultIterator.next();
                        Collections.sort(result);
                    }

                    this.alerter.l7info("services.transporter.selection.probe.final.result", new Object[]{luVidToFitnessResults});
                    // FINISHED is set only here, after every probe has run without a stop.
                    response.setLuVidToTransporter(luVidToFitnessResults).setTransporterIdToTransporter(transporterToFitnessResults).setResult(Response.RESULT.FINISHED);
                    // When nothing is available, the alarm depends on the case. For a backup whose
                    // first source item reports a proxy transporter, the LU is flagged
                    // inaccessible and a run-via-proxy alarm is raised. Otherwise a generic alarm
                    // fires when there are no host verdicts, and an alarm listing them fires when
                    // there are. Each of these paths returns the response.
                    if (!response.hasAvailableTransporters()) {
                        TransporterHost proxyTransporter = null;
                        SourceItem sourceItem = null;
                        // Only the first source object is inspected for a proxy, and only for
                        // BACKUP jobs.
                        if (!sourceObjectVids.isEmpty() && Job.TYPE.BACKUP == job.getType()) {
                            sourceItem = (SourceItem) InventoryUtils.getExisting(this.gr, sourceObjectVids.get(0).getSourceVid());
                            if (sourceItem instanceof ProxyTransporterAware) {
                                proxyTransporter = ((ProxyTransporterAware) sourceItem).getProxyTransporterFromVm(this.gr);
                            }
                        }

                        if (Objects.nonNull(proxyTransporter) && Objects.nonNull(sourceItem)) {
                            NotAvailableItemInfo luInfo = new NotAvailableItemInfo(sourceItem, Hierarchical.CONDITION.INACCESSIBLE);
                            this.alerter.alarmError(EventConstants.SOURCE.ICT, new LuNotAvailableAlarm(job, luInfo.getItem(), luInfo.getCondition()));
                            TransporterDetectionResponse.Verdict verdict = TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(proxyTransporter, TransporterDetectionResponse.REASON.CANNOT_PING);
                            if (verdict != null) {
                                this.alerter.alarmError(EventConstants.SOURCE.ICT, new SourceItemNotAvailableRunViaProxyAlarm(job, sourceItem, proxyTransporter.getHost(), this.eventRenderingService.describe(request.getActivity(), hvType, InventoryTypeService.toVid(proxyTransporter))));
                            }

                            return response;
                        } else {
                            if (response.getTransporterToHostVerdicts().isEmpty()) {
                                this.createNoTransporterAvailableAlarm(job, request.getSiteRecoveryAction(), response);
                            } else {
                                this.alarm(new NoTransporterToHostConnectionsAlarm(job, request.getSiteRecoveryAction(), response.getTransporterToHostVerdicts(), this.describe(request.getActivity(), request.getHvType())));
                            }

                            return response;
                        }
                    } else {
                        return response;
                    }
                }
            }
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * Records one transporter probing another. An unreachable peer gets a CANNOT_PING
     * transporter-to-transporter verdict. A reachable peer is appended to the prober's list in
     * transporterToFitnessResults, under the prober's id, with the probe's fitness and address.
     * The peer's own map entry is not touched, so a link counts in the direction it was measured.
     */
    protected void handleTargetTransporterAvailabilityCheckResult(TransporterHost th, TransporterHost targetTransporter, AvailabilityInfo avInfo, String addressChecked, Float fitnessValue, TransporterDetectionResponse response, Map<Long, List<TransporterFitnessResult>> transporterToFitnessResults) {
        if (!avInfo.isAvailable()) {
            response.addTransporterToTransporterVerdict(TransporterDetectionResponse.Verdict.targetTransporterNotAvailable(th, targetTransporter.getName(), addressChecked, TransporterDetectionResponse.REASON.CANNOT_PING));
            this.alerter.l7info("services.transporter.selection.probe.result6", new Object[]{targetTransporter.getName(), addressChecked, th.getName()});
        } else {
            if (!transporterToFitnessResults.containsKey(th.getId())) {
                transporterToFitnessResults.put(th.getId(), new ArrayList<>(2));
            }

            transporterToFitnessResults.get(th.getId()).add(new TransporterFitnessResult(targetTransporter, fitnessValue, addressChecked));
            this.alerter.l7info("services.transporter.selection.probe.result7", new Object[]{targetTransporter.getName(), addressChecked, th.getName(), fitnessValue});
        }

    }

    /**
     * Mode helpers: AUTO asks for an automatic replacement, CUSTOM for the configured one, and
     * NONE keeps the primary. A null mode matches none of the three, because equals on the
     * constant returns false for null.
     */
    private boolean autoSelectReplacementTransporter(CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementMode) {
        return CommonConstants.REPLACEMENT_TRANSPORTER_MODE.AUTO.equals(replacementMode);
    }

    private boolean manualSelectReplacementTransporter(CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementMode) {
        return CommonConstants.REPLACEMENT_TRANSPORTER_MODE.CUSTOM.equals(replacementMode);
    }

    private boolean useOnlyPrimaryTransporter(CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementMode) {
        return CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE.equals(replacementMode);
    }

    /**
     * Hook for the alarm raised when detection finds nothing and no host verdicts exist. The
     * default reports the collected transporter verdicts.
     */
    protected void createNoTransporterAvailableAlarm(Job job, SiteRecoveryAction siteRecoveryAction, TransporterDetectionResponse response) {
        this.alarm(new NoTransportersAvailableAlarm(job, siteRecoveryAction, response.getTransporterVerdicts()));
    }

    /**
     * Private, and returns its input unchanged.
     */
    private Float refineHostTransporterFitnessValue(VirtualHost host, TransporterHost th, Float originalFitnessValue) {
        return originalFitnessValue;
    }

    /**
     * Applied to each source candidate in getHostTransporterCandidates. The default returns the
     * fitness unchanged, so the probe fitness is used as it is.
     */
    protected Float refineSourceHostTransporterFitnessValueForSourceObject(Float originalFitnessValue, Job.TYPE jobType, JobOptions options, boolean isHotAddOnlySupported) throws TransporterSelectionException {
        return originalFitnessValue;
    }

    /**
     * Target-side counterpart of the source refinement hook; also returns its input by default.
     */
    protected Float refineTargetHostTransporterFitnessValueForSourceObject(Float originalFitnessValue, Job.TYPE jobType, JobOptions options, boolean isHotAddOnlySupported) throws TransporterSelectionException {
        return originalFitnessValue;
    }

    /**
     * Builds the vids of transporters that are fixed for the job. These are the transporter of
     * each target backup repository, with every distinct member transporter for a federated
     * repository that is not a FiJob repository. They also include the transporters of each source
     * backup for its savepoint. An invalid vid, a vid of another type and a missing repository or
     * backup are all ignored. Errors from the lookups propagate.
     */
    protected Set<String> collectRepositoryTransporters(List<SourceObjectVids> sourceObjects) throws Exception {
        Set<String> additionalTransporterVids = new HashSet<>();
        for (SourceObjectVids sourceObject : sourceObjects) {
            String targetStorageVid = sourceObject.getTargetStorageVid();
            if (ValidationUtils.isValidVid(targetStorageVid) && InventoryUtils.is(ResourceConstants.TYPE.BACKUP_REPOSITORY, targetStorageVid)) {
                BackupRepository backupRepository = (BackupRepository) InventoryUtils.get(this.gr, targetStorageVid);
                if (backupRepository != null) {
                    // For a non-federated repository without a transporter,
                    // getRepositoryTransporters returns a list holding null, hence the null check.
                    for (TransporterHost transporter : this.getRepositoryTransporters(backupRepository)) {
                        if (transporter != null) {
                            additionalTransporterVids.add(InventoryTypeService.toVid(transporter));
                            this.alerter.l7info("services.transporter.selection.transporter.fixed1", new Object[]{transporter.getName()});
                        }
                    }
                }
            }

            String sourceVid = sourceObject.getSourceVid();
            if (ValidationUtils.isValidVid(sourceVid) && InventoryTypeService.isBackup(sourceVid)) {
                BackupObject backupObject = (BackupObject) InventoryUtils.get(this.gr, sourceVid);
                if (backupObject != null) {
                    // Transporters are requested per backup object and the source object's
                    // savepoint vid; each one is added and logged as fixed.
                    this.backupObjectService.getTransporters(backupObject, sourceObject.getSavepointVid()).forEach((transporterHost) -> {
                        additionalTransporterVids.add(InventoryTypeService.toVid(transporterHost));
                        this.alerter.l7info("services.transporter.selection.transporter.fixed2", new Object[]{transporterHost.getName()});
                    });
                }
            }
        }
        return additionalTransporterVids;
    }

    /**
     * A federated repository that is not a FiJob repository contributes each member's transporter
     * once, deduplicated by id, with members without a transporter skipped. Any other repository
     * contributes its own transporter, which may be null.
     */
    private List<TransporterHost> getRepositoryTransporters( BackupRepository br ) throws BackupServiceException
    {
        List<TransporterHost> transporterHosts = new ArrayList<>();
        if ( br.isFederatedRepository() && !br.isFiJobRepository() )
        {
            List<BackupRepository> members = backupService.getAllFederatedRepositoryMember( br );
            List<Long> addedTransporterIds = new ArrayList<>();
            for ( BackupRepository member : members )
            {
                if ( member.getTransporterHost() != null && !addedTransporterIds.contains( member.getTransporterHost().getId() ) )
                {
                    addedTransporterIds.add( member.getTransporterHost().getId() );
                    transporterHosts.add( member.getTransporterHost() );
                }
            }
        }
        else
        {
            transporterHosts.add( br.getTransporterHost() );
        }
        return transporterHosts;
    }

    /**
     * Parents of a host under which detection also stores that host's fitness results, so a lookup
     * by any of those vids finds the host's transporters.
     */
    protected abstract Identifiable[] getHostParents( VirtualHost host ) throws TransporterSelectionException;

    /**
     * Proxy transporter sent with each probe of a host. getFixedTransporterOnHost also returns it
     * by default as the host's fixed transporter.
     */
    protected abstract TransporterHost resolveProxyTransporter( VirtualHost host ) throws TransporterSelectionException;

    /**
     * Registers a host once per vid. Each address gets a HostInfo carrying the port, the
     * resolution flag and the host's proxy transporter, unless another host already claimed that
     * address. In that case the host is only appended to that address's host list, so one probe
     * answer serves both hosts.
     */
    private void addHost( VirtualHost host, Map<String, HostInfo> hostnameToHostInfo, Map<String, List<VirtualHost>> hostnameToHosts,
                          Map<String, VirtualHost> vidToHost, Map<Long, List<SourceObject>> hostToSourceObjects, SourceObject sourceObject,
                          boolean useRemoteHostnameResolution ) throws Exception
    {

        host = gr.reattach( host );
        String hostVid = InventoryTypeService.toVid( host );

        if ( !vidToHost.containsKey( hostVid ) )
        {
            // Addresses and port are read once per host. A read error gives an empty address array
            // and a null port, so the host is registered but not probed.
            String[] allAddresses = getHostAddresses( host );
            Integer connectionPort = getConnectionPort( host );

            alerter.l7info( "services.transporter.selection.host.candidate2",
                            new Object[]
            { host.getName(), Arrays.toString( allAddresses ) } );

            for ( String address : allAddresses )
            {
                // The first host seen at an address owns its HostInfo, so that host's name, port
                // and proxy are what every transporter probes for all hosts sharing the address.
                if ( !hostnameToHostInfo.containsKey( address ) )
                {
                    hostnameToHostInfo.put( address,
                                            new HostInfo( host.getName(), address, connectionPort, useRemoteHostnameResolution,
                                                          PluginDtoHelperService.toPluginType( resolveProxyTransporter( host ) ) ) );

                    List<VirtualHost> hosts = new ArrayList<>();
                    hosts.add( host );
                    hostnameToHosts.put( address, hosts );
                }
                else
                {
                    hostnameToHosts.get( address ).add( host );
                }
            }

            vidToHost.put( hostVid, host );

            if ( hostToSourceObjects.containsKey( host.getId() ) )
            {
                if ( !hostToSourceObjects.get( host.getId() ).contains( sourceObject ) )
                {
                    hostToSourceObjects.get( host.getId() ).add( sourceObject );
                }
            }
            else
            {
                hostToSourceObjects.put( host.getId(), CollectionUtils.arl( sourceObject ) );
            }
        }
    }

    /**
     * Convenience overload that uses the configured target LU rather than the current one.
     */
    public TransporterHost getManuallyConfiguredTargetTransporter( SourceObject sourceObject, JobOptions options )
    {
        return getManuallyConfiguredTargetTransporter( sourceObject, options, false );
    }

    /**
     * Finds the manually configured target transporter of one source object. The current target LU
     * vid is used only when useCurrentTargetLu is set and that vid is non-null. The lookup always
     * asks for the target side. With the default getTargetLuObjectsForTransporterMapping the
     * candidate array is empty, so only the ALL transporter type can return a transporter. Any
     * error is logged and yields null.
     */
    public TransporterHost getManuallyConfiguredTargetTransporter( SourceObject sourceObject, JobOptions options, boolean useCurrentTargetLu )
    {
        try
        {
            String targetLuVid = sourceObject.getTargetLuVid();
            if ( useCurrentTargetLu && sourceObject.getTargetLuCurrentVid() != null )
            {
                targetLuVid = sourceObject.getTargetLuCurrentVid();
            }

            String targetVid = sourceObject.getTargetVid();

            Identifiable targetLuObject = (Identifiable) InventoryUtils.get( gr, targetLuVid );
            Identifiable targetObject = (Identifiable) InventoryUtils.get( gr, targetVid );

            Identifiable[] targetLuObjectsManuallyConfigured = getTargetLuObjectsForTransporterMapping( targetLuObject, targetObject );

            return getManuallyConfiguredTransporter( options, targetLuObjectsManuallyConfigured, false );
        }
        catch ( Throwable t )
        {
            alerter.error( t );
            return null;
        }
    }

    /**
     * Per-object selection, in order. Fixed transporters come from the job type; single-SAN mode
     * uses the target for both ends. If both ends are fixed they are validated and locked.
     * Otherwise manual ends are applied, validated or replaced, and automatic candidates come from
     * the job detection result with excluded ids removed. The code then checks that a link exists,
     * applies job-setup transporters, chooses among costed live paths, and locks and loads the
     * pair. Each failure raises its alarm and returns a fail response, and the finally block frees
     * the load-balancing lock if this thread holds it.
     */
    public SelectAndLockTransportersResponse selectAndLockTransporters( SelectAndLockTransportersRequest request )
    {
        SourceObject sourceObject = null;
        Job job = null;

        try
        {
            sourceObject = gr.reattach( request.getSourceObject() );
            job = gr.reattach( request.getJob() );

            JobOptions options = request.getOptions();

            SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryAction();

            // True only when the setting is on, the job uses SAN transporter mode and the AUTO
            // transporter type.
            boolean useSingleTransporterWithSAN = getUseSingleTransporterWithSAN( options );

            SourceObjectInfo srcInfo = request.getSrcInfo();

            EventConstants.ACTIVITY activity = request.getActivity();
            CommonConstants.HvType hvType = request.getHvType();
            Job.TYPE jobType = request.getJobType();

            String sourceVid = sourceObject.getSourceVid();
            String targetLuVid = sourceObject.getTargetLuVid();
            String targetVid = sourceObject.getTargetVid();

            alerter.l7info( "services.transporter.selection.vm.start", new Object[] {} );

            Identifiable sourceVm = (Identifiable) InventoryUtils.getExisting( gr, sourceVid );
            Identifiable targetLuObject = (Identifiable) InventoryUtils.get( gr, targetLuVid );
            Identifiable targetObject = (Identifiable) InventoryUtils.get( gr, targetVid );

            DetectFixedTransportersResponse detectResponse = detectFixedTransporters( job, siteRecoveryAction, jobType, hvType, activity,
                                                                                      sourceObject, request.getSourceCartridge(),
                                                                                      request.getSourceCartridgeTransporter(),
                                                                                      request.getTargetStorageVid() );

            // A failed fixed detection has already raised its alarm, so the selection only fails,
            // without the Throwable.
            if ( detectResponse.isFailed() )
            {
                return SelectAndLockTransportersResponse.fail( false );
            }

            TransporterHost sTransporterHost = detectResponse.getsTransporterHost();
            TransporterHost tTransporterHost = detectResponse.gettTransporterHost();
            TransporterHost proxyTransporterHost = detectResponse.getProxyTransporterHost();
            TransporterHost proxyTargetTransporterHost = detectResponse.getProxyTargetTransporterHost();

            // Single-SAN mode replaces the source with the target and goes straight to locking,
            // with no validation or path search.
            if ( useSingleTransporterWithSAN )
            {
                sTransporterHost = tTransporterHost;
                alerter.l7info( "services.transporter.selection.vm.found6", new Object[] { tTransporterHost.toString() } );

                return assignTransporterLoad( job, options, sourceObject, request.getStopListener(), request.getTransporterLoadResult(),
                                              request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(),
                                              sTransporterHost, tTransporterHost );
            }

            boolean sTransporterFixed = detectResponse.issTransporterFixed();
            boolean tTransporterFixed = detectResponse.istTransporterFixed();

            boolean isTargetTransporterSame = detectResponse.isTargetTransporterSame();

            boolean useRemoteHostnameResolution = getUseRemoteHostnameResolutionForHosts();

            // With both ends fixed, only the pair itself is validated; the hosts are passed as
            // null, so no host reachability is checked. The automatic candidates are never built
            // on this path.
            if ( sTransporterFixed && tTransporterFixed )
            {
                boolean validateSuccess = validateManualTransporters( job, hvType, sourceVm, sTransporterHost, tTransporterHost,
                                                                      proxyTransporterHost, proxyTargetTransporterHost, null, null,
                                                                      sourceObject, useRemoteHostnameResolution );

                if ( validateSuccess )
                {
                    return assignTransporterLoad( job, options, sourceObject, request.getStopListener(), request.getTransporterLoadResult(),
                                                  request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(),
                                                  sTransporterHost, tTransporterHost );
                }
                else
                {
                    generateNoTransporterToTransporterConnectionAlarm( job, srcInfo, CollectionUtils.arl( sTransporterHost ),
                                                                       CollectionUtils.arl( tTransporterHost ), activity, hvType );

                    return SelectAndLockTransportersResponse.fail( false );
                }
            }

            // LU objects key the lookups in the detection result. The separate target array is
            // used only to match custom transporter mappings.
            Identifiable[] sourceLuObjects = getSourceLuObjects( sourceVm );
            Identifiable[] targetLuObjects = getTargetLuObjects( targetLuObject );
            Identifiable[] targetLuObjectsManuallyConfigured = getTargetLuObjectsForTransporterMapping( targetLuObject, targetObject );

            VirtualHost sourceHost = getSourceHost( sourceVm );
            VirtualHost targetHost = getTargetHost( targetLuObject );

            // Fills only the ends that are not already set. For a same-transporter job the target
            // is set to the source.
            Pair<TransporterHost, TransporterHost> manualConfiguredTransporters = getManuallyConfiguredTransporters( job, options, srcInfo,
                                                                                                                    sTransporterHost,
                                                                                                                    tTransporterHost,
                                                                                                                    isTargetTransporterSame,
                                                                                                                    sourceLuObjects,
                                                                                                                    targetLuObjectsManuallyConfigured );

            sTransporterHost = manualConfiguredTransporters.getOne();
            tTransporterHost = manualConfiguredTransporters.getTwo();

            // A non-null response from this step is final: a failure, a stop, or a pair that is
            // already locked and loaded. Otherwise the returned pair replaces the current one, and
            // a null end means it is to be chosen automatically.
            ValidateTransportersResponse validationResponse = validateAndReplaceManualTransporters( request, job, sourceVm, sTransporterHost,
                                                                                                    tTransporterHost, proxyTransporterHost,
                                                                                                    proxyTargetTransporterHost, sTransporterFixed,
                                                                                                    tTransporterFixed, isTargetTransporterSame,
                                                                                                    sourceLuObjects,
                                                                                                    targetLuObjectsManuallyConfigured,
                                                                                                    sourceHost, targetHost,
                                                                                                    useRemoteHostnameResolution );
            if ( validationResponse.getResponse() != null )
            {
                return validationResponse.getResponse();
            }

            sTransporterHost = validationResponse.getsTransporterHost();
            tTransporterHost = validationResponse.gettTransporterHost();

            // Job-wide detection result shared by the job's source objects.
            // initializeDeferredResponse may run detection into it on demand during the previous
            // step.
            TransporterDetectionResponse jobDetectionResponse = request.getTransporterDetectionResponse();

            Map<Long, List<TransporterFitnessResult>> transporterToTransporter = jobDetectionResponse.getTransporterIdToTransporter();

            // Candidates for each side, keyed by transporter id in detection order. A null host or
            // an LU list without results gives an empty map.
            Map<Long, TransporterFitnessResult> sourceTransporterCandidates = getHostTransporterCandidates( sourceObject, jobType, options,
                                                                                                            sourceLuObjects, sourceHost,
                                                                                                            jobDetectionResponse, true );
            Map<Long, TransporterFitnessResult> targetTransporterCandidates = getHostTransporterCandidates( sourceObject, jobType, options,
                                                                                                            targetLuObjects, targetHost,
                                                                                                            jobDetectionResponse, false );

            // Excluded ids are removed in place from both maps. If a side lost its last candidate
            // this way, selection fails with a dedicated reason key instead of the host-connection
            // alarms below, which cover sides that had no candidates to begin with.
            Set<Long> excludedAutomaticTransporterIds = request.getExcludedAutomaticTransporterIds();
            ExclusionOutcome exclusionOutcome = removeExcludedAutomaticCandidates( sourceTransporterCandidates, targetTransporterCandidates,
                                                                                   excludedAutomaticTransporterIds );
            if ( exclusionOutcome.isRemoved() )
            {
                alerter.l7info( Options.prefixedBy( job, sourceObject ), "services.transporter.selection.vm.exclude.auto",
                                new Object[] { excludedAutomaticTransporterIds.size(), srcInfo.getName() } );
            }
            if ( exclusionOutcome.hasEmptied() )
            {
                alerter.l7error( Options.prefixedBy( job, sourceObject ), "services.transporter.selection.vm.exclude.auto.empty",
                                 new Object[] {} );
                return SelectAndLockTransportersResponse.fail( false, "services.transporter.selection.vm.exclude.auto.empty" );
            }

            boolean hasAutomaticSourceTransporters = !sourceTransporterCandidates.isEmpty();
            boolean hasAutomaticTargetTransporters = !targetTransporterCandidates.isEmpty();

            // A side with a host but no candidate cannot reach that host. A side with a null host
            // needs no transporter-to-host path and passes.
            if ( sourceHost != null && !hasAutomaticSourceTransporters )
            {
                alarm( new NoTransporterToHostConnectionAlarm( job, srcInfo, sourceHost, getHostAddresses( sourceHost ), null, null,
                                                               describe( activity, hvType, srcInfo.getVid() ) ) );

                return SelectAndLockTransportersResponse.fail( false );
            }

            if ( targetHost != null && !hasAutomaticTargetTransporters )
            {
                alarm( new NoTransporterToHostConnectionAlarm( job, srcInfo, null, null, targetHost, getHostAddresses( targetHost ),
                                                               describe( activity, hvType, srcInfo.getVid() ) ) );
                return SelectAndLockTransportersResponse.fail( false );
            }

            // Reachability depends on which ends are fixed. Both fixed need a direct link. A
            // single fixed end must either be a candidate of the other side itself or link to one
            // of its candidates. With no fixed end, the candidate sets must share a transporter or
            // be joined by one peer link in either direction.
            if ( sTransporterFixed && tTransporterFixed )
            {
                if ( !canAccessTransporter( sTransporterHost, tTransporterHost, transporterToTransporter ) )
                {
                    generateNoTransporterToTransporterConnectionAlarm( job, srcInfo, CollectionUtils.arl( sTransporterHost ),
                                                                       CollectionUtils.arl( tTransporterHost ), activity, hvType );

                    return SelectAndLockTransportersResponse.fail( false );
                }
            }
            else if ( sTransporterFixed )
            {
                if ( !targetTransporterCandidates.containsKey( sTransporterHost.getId() ) )
                {
                    if ( !canAccessTransporters( targetTransporterCandidates, transporterToTransporter, sTransporterHost ) )
                    {
                        List<TransporterHost> transporterList = extractUniqueTransporterHosts( targetTransporterCandidates.values() );
                        generateNoTransporterToTransporterConnectionAlarm( job, srcInfo, CollectionUtils.arl( sTransporterHost ), transporterList,
                                                                           activity, hvType );

                        return SelectAndLockTransportersResponse.fail( false );
                    }
                }
            }
            else if ( tTransporterFixed )
            {
                if ( !sourceTransporterCandidates.containsKey( tTransporterHost.getId() ) )
                {
                    if ( !canAccessTransporters( sourceTransporterCandidates, transporterToTransporter, tTransporterHost ) )
                    {
                        List<TransporterHost> transporterList = extractUniqueTransporterHosts( sourceTransporterCandidates.values() );
                        generateNoTransporterToTransporterConnectionAlarm( job, srcInfo, transporterList, CollectionUtils.arl( tTransporterHost ),
                                                                           activity, hvType );

                        return SelectAndLockTransportersResponse.fail( false );
                    }
                }
            }
            else
            {
                boolean hasLink = hasLink( sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter );

                if ( !hasLink )
                {
                    List<TransporterHost> sourceTransporterList = extractUniqueTransporterHosts( sourceTransporterCandidates.values() );
                    List<TransporterHost> targetTransporterList = extractUniqueTransporterHosts( targetTransporterCandidates.values() );
                    generateNoTransporterToTransporterConnectionAlarm( job, srcInfo, sourceTransporterList, targetTransporterList, activity, hvType );

                    return SelectAndLockTransportersResponse.fail( false );
                }
            }

            // Applies the transporters configured in the job options to any end that is still
            // unset, validating each against the candidates. A non-null response from it ends
            // selection.
            ValidateTransportersResponse detectTransportersResponse = detectTransportersBasedOnJobSetup( request, job, sTransporterHost,
                                                                                                         tTransporterHost, sourceHost,
                                                                                                         sourceLuObjects, sourceVm, targetHost,
                                                                                                         targetLuObjects, sTransporterFixed,
                                                                                                         tTransporterFixed,
                                                                                                         isTargetTransporterSame,
                                                                                                         sourceTransporterCandidates,
                                                                                                         targetTransporterCandidates,
                                                                                                         transporterToTransporter );
            if ( detectTransportersResponse.getResponse() != null )
            {
                return detectTransportersResponse.getResponse();
            }

            sTransporterHost = detectTransportersResponse.getsTransporterHost();
            tTransporterHost = detectTransportersResponse.gettTransporterHost();

            // For a same-transporter job with an unresolved end, the first live source candidate,
            // in detection order, serves both ends. Dead ones are collected by id for the alarm,
            // and a stop request returns a stopped response.
            if ( isTargetTransporterSame && ( sTransporterHost == null || tTransporterHost == null ) )
            {
                Map<Long, TransporterHost> deadTransporters = new HashMap<Long, TransporterHost>( 2 );

                alerter.l7info( "services.transporter.selection.vm.empty1", new Object[] {} );

                for ( TransporterFitnessResult sTfr : sourceTransporterCandidates.values() )
                {
                    if ( request.isStopped() )
                    {
                        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
                    }

                    if ( isTransporterAlive( sTfr.getTransporterHost(), null ) )
                    {
                        sTransporterHost = tTransporterHost = sTfr.getTransporterHost();
                        break;
                    }
                    deadTransporters.put( sTfr.getTransporterHost().getId(), sTfr.getTransporterHost() );
                }

                if ( sTransporterHost == null )
                {
                    // Generate Alarm
                    alarm( new NoTransportersAvailableForVmAlarm( job, siteRecoveryAction, srcInfo, deadTransporters.values(),
                                                                  describe( activity, hvType ) ) );

                    return SelectAndLockTransportersResponse.fail( false );
                }
            }
            else if ( sTransporterHost != null && tTransporterHost != null )
            {
                // Both ends are known, so no path search is needed.
                alerter.l7info( "services.transporter.selection.vm.empty3", new Object[] {} );
            }
            else
            {
                // Builds costed DataPaths from the known source if there is one, otherwise from
                // every source candidate, each one routed through the known target when it is set.
                List<DataPath> paths = new ArrayList<DataPath>( 10 );
                alerter.l7info( "services.transporter.selection.vm.empty2", new Object[] {
                    RenderingUtils.prettyEmpty( sTransporterHost ), RenderingUtils.prettyEmpty( tTransporterHost ) } );

                if ( sTransporterHost != null )
                {
                    // A fixed source may not be a candidate, so it gets a zero-fitness entry at
                    // its own host. A non-fixed source that is missing from the candidates yields
                    // no path, and the selection then fails below with the dead-transporter alarm.
                    TransporterFitnessResult sTfr = sTransporterFixed ? new TransporterFitnessResult( sTransporterHost, 0f, sTransporterHost.getHost() ) : sourceTransporterCandidates.get( sTransporterHost.getId() );
                    if ( sTfr != null )
                    {
                        findBestTarget( sTfr, targetTransporterCandidates, transporterToTransporter, tTransporterHost, paths );
                    }
                }
                else if ( hasAutomaticSourceTransporters )
                {
                    for ( TransporterFitnessResult sTfr : sourceTransporterCandidates.values() )
                    {
                        findBestTarget( sTfr, targetTransporterCandidates, transporterToTransporter, tTransporterHost, paths );
                    }
                }

                alerter.l7info( "services.transporter.selection.vm.found1", new Object[] { paths.size(), StringUtils.join( paths, "\r\n" ) } );

                // Check for dead transporters

                Map<Long, TransporterHost> deadTransporters = new HashMap<Long, TransporterHost>( 2 );

                // Drops every path with a dead end; a path using one transporter at both ends is
                // checked once. Dead transporters are kept by id, so each is listed once in the
                // alarm.
                for ( Iterator<DataPath> iterator = paths.iterator(); iterator.hasNext(); )
                {
                    DataPath dp = iterator.next();

                    boolean sameTransporter = dp.getSource().getId().equals( dp.getTarget().getId() );

                    boolean sourceDead = !isTransporterAlive( dp.getSource(), null );
                    boolean targetDead = sameTransporter ? sourceDead : !isTransporterAlive( dp.getTarget(), null );

                    if ( sourceDead ) deadTransporters.put( dp.getSource().getId(), dp.getSource() );
                    if ( targetDead ) deadTransporters.put( dp.getTarget().getId(), dp.getTarget() );

                    if ( sourceDead || targetDead )
                    {
                        iterator.remove();
                    }
                }

                alerter.l7info( "services.transporter.selection.vm.found2", new Object[] { deadTransporters.size(), paths.size() } );

                // No live path raises an alarm listing the dead transporters. A single path is
                // taken as it is. With several paths, getBestDataPath narrows them by cost and
                // picks by free load.
                if ( paths.isEmpty() )
                {
                    // Generate Alarm
                    alarm( new NoTransportersAvailableForVmAlarm( job, siteRecoveryAction, srcInfo, deadTransporters.values(),
                                                                  describe( activity, hvType ) ) );

                    return SelectAndLockTransportersResponse.fail( false );
                }
                else if ( paths.size() == 1 )
                {
                    sTransporterHost = paths.get( 0 ).getSource();
                    tTransporterHost = paths.get( 0 ).getTarget();
                }
                else
                {
                    DataPath bestPath = getBestDataPath( paths );
                    sTransporterHost = bestPath.getSource();
                    tTransporterHost = bestPath.getTarget();
                    alerter.l7info( "services.transporter.selection.vm.found4", new Object[] { bestPath.toString() } );
                }
            }

            // Any end still null here fails the selection, with a warning naming both ends;
            // String.valueOf prints a null end as null.
            if ( sTransporterHost == null || tTransporterHost == null )
            {
                alerter.l7warn( Options.prefixedBy( job, srcInfo ), "services.transporter.selection.vm.ahdoc.cannot.detect",
                                new Object[] { String.valueOf( sTransporterHost ), String.valueOf( tTransporterHost ) } );

                return SelectAndLockTransportersResponse.fail( false );
            }

            sTransporterHost = gr.reattach( sTransporterHost );
            tTransporterHost = gr.reattach( tTransporterHost );

            alerter.l7info( "services.transporter.selection.vm.load", new Object[] {} );

            // Locks the chosen pair plus any proxy from the job options, then assigns load. The
            // returned response carries the locks for unlockTransporters.
            return assignTransporterLoad( job, options, sourceVm, request.getStopListener(), request.getTransporterLoadResult(),
                                          request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(),
                                          sTransporterHost, tTransporterHost );
        }
        catch ( Throwable t )
        {
            // Any error is logged and returned as a failure carrying the Throwable; locks taken
            // inside assignTransporterLoad are released there.
            alerter.error( t );
            return SelectAndLockTransportersResponse.fail( false, t );
        }
        finally
        {
            // Runs on every exit, including returns before getBestDataPath took the lock, because
            // releaseLoadBalancingLock unlocks only when this thread holds the lock.
            releaseLoadBalancingLock();
        }
    }

    //removes the excluded transporters from both candidate maps and reports whether any was removed
    //and whether the source or target candidates went from non-empty to empty, so the reason for failure can be told apart:
    //could not get transporters vs no eligible transporters after exclusion
    static ExclusionOutcome removeExcludedAutomaticCandidates(
            Map<Long, ?> sourceTransporterCandidates,
            Map<Long, ?> targetTransporterCandidates,
            Set<Long> excludedAutomaticTransporterIds) {
        // With no exclusions nothing changes and every flag is false.
        if (excludedAutomaticTransporterIds.isEmpty()) {
            return new ExclusionOutcome(false, false, false);
        }
        // Emptiness is taken before removal, so a side that started empty is never reported as
        // emptied. Example: source {3}, target {3, 4}, excluded {3}: removed is true, source
        // emptied, target keeps 4, so hasEmptied is true.
        final boolean hadSource = !sourceTransporterCandidates.isEmpty();
        final boolean hadTarget = !targetTransporterCandidates.isEmpty();

        // keySet().removeAll removes the entries from the maps themselves, so the caller's
        // candidate maps lose the excluded ids.
        final boolean removedFromSource =
                sourceTransporterCandidates.keySet().removeAll(excludedAutomaticTransporterIds);
        final boolean removedFromTarget =
                targetTransporterCandidates.keySet().removeAll(excludedAutomaticTransporterIds);
        final boolean removed = removedFromSource || removedFromTarget;

        return new ExclusionOutcome(
                removed,
                hadSource && sourceTransporterCandidates.isEmpty(),
                hadTarget && targetTransporterCandidates.isEmpty());
    }

    /**
     * Immutable result of removeExcludedAutomaticCandidates. The flags let the caller tell "no
     * candidates at all" apart from "candidates existed but all were excluded".
     * <p>
     * Result of removing excluded automatic transporters from the source and target candidate
     * maps. hasEmptied is true if either side lost its last candidate.
     */
    static final class ExclusionOutcome {
        private final boolean removed;
        private final boolean sourceEmptied;
        private final boolean targetEmptied;

        ExclusionOutcome(final boolean removed, final boolean sourceEmptied, final boolean targetEmptied) {
            this.removed = removed;
            this.sourceEmptied = sourceEmptied;
            this.targetEmptied = targetEmptied;
        }

        boolean isRemoved() {
            return removed;
        }

        boolean isSourceEmptied() {
            return sourceEmptied;
        }

        boolean isTargetEmptied() {
            return targetEmptied;
        }

        boolean hasEmptied() {
            return sourceEmptied || targetEmptied;
        }
    }

    /**
     * True when either transporter of the earlier selection is in the excluded set.
     * selectAndLockTransportersAgain then refuses to lock that pair again.
     */
    static boolean isPreviousTransporterExcluded(
            final Set<Long> excludedAutomaticTransporterIds,
            final Long sourceTransporterId,
            final Long targetTransporterId) {
        return excludedAutomaticTransporterIds.contains(sourceTransporterId)
                || excludedAutomaticTransporterIds.contains(targetTransporterId);
    }

    /**
     * Waits up to LOAD_BALANCING_LOCK_WAIT_TIME seconds. On timeout it only logs and returns, so
     * the caller goes on without holding the lock. An interrupt while waiting propagates as
     * InterruptedException.
     */
    protected void obtainLoadBalancingLock() throws InterruptedException {
        if (!LOAD_BALANCING_LOCK.tryLock(LOAD_BALANCING_LOCK_WAIT_TIME, TimeUnit.SECONDS)) {
            alerter.l7info("services.transporter.selection.load.balancing.lock");
        }
    }

    /**
     * Unlocks only when this thread holds the lock, so a call without holding it does nothing.
     * Errors are logged, not thrown, so it never masks the caller's result.
     */
    protected void releaseLoadBalancingLock() {
        try {
            if (LOAD_BALANCING_LOCK.isHeldByCurrentThread()) {
                LOAD_BALANCING_LOCK.unlock();
            }
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Sorts the paths in place and keeps the cheapest ones within the configured variation. Among
     * those it picks the pair with the most free GENERIC_TASK load, and on a tie the lower cost.
     * Example with PERCENTAGE 10: costs 20, 21 and 23 give a cap of 2, so 20 and 21 stay. If their
     * free loads are 5 and 8, the path costing 21 wins. The filters treat element 0 as the
     * cheapest path.
     */
    protected DataPath getBestDataPath(List<DataPath> paths) throws InterruptedException {
        Collections.sort(paths);
        final Pair<CommonConstants.TRANSPORTER_VARIATION_MODE, Integer> transporterDataPathCostLimit = getTransporterDataPathCostVariation();
        final CommonConstants.TRANSPORTER_VARIATION_MODE variationMode = transporterDataPathCostLimit.getOne();
        final Integer variationValue = transporterDataPathCostLimit.getTwo();
        final boolean isThresholdMode = CommonConstants.TRANSPORTER_VARIATION_MODE.THRESHOLD.equals(variationMode);
        if (isThresholdMode) {
            // Both filters return subList views of the sorted list, or the list itself.
            paths = getPathsByThreshold(paths, variationValue);
        } else {
            paths = getPathsByPercentage(paths, variationValue);
        }
        // A single remaining path needs no load comparison, and the lock is not taken.
        if (paths.size() == 1) {
            return paths.get(0);
        }

        // In case several paths remain within the allowed cost variation,
        //   obtain the transporter combo with the most available load
        List<Integer> availableLoads;
        DataPath bestPath;
        Integer biggestAvailableLoad;
        // The lock is held from here until releaseLoadBalancingLock runs, either from the load
        // callback or in the caller's finally block. Concurrent selections therefore compare and
        // assign loads one at a time. If the wait timed out, this selection goes on without the
        // lock.
        obtainLoadBalancingLock();
        bestPath = null;
        biggestAvailableLoad = null;
        availableLoads = new ArrayList<>();

        for (DataPath dp : paths) {
            // Current and pending loads for the pair, in request order: index 0 is the source and
            // index 1 the target.
            TransporterListLoadResponse stats = transporterService.getTransporterLoadStats(
                    CollectionUtils.arl(dp.getSource(), dp.getTarget())
            );
            TransporterListLoadResponse pendingStats = transporterService.getTransporterPendingLoadStats(
                    CollectionUtils.arl(dp.getSource(), dp.getTarget())
            );

            // Free load is the source factor minus its current generic load, plus the target
            // factor minus its current generic load, minus both pending generic loads. A missing
            // summary counts as zero. Example: factors 10 and 8, current 4 and 3, pending 1 and 0
            // give 6 + 5 - 1 = 10.
            int availableLoad = 0;
            TransporterDetailedLoad summary1, summary2, pendingSummary1, pendingSummary2;

            summary1 = stats.getDetailedLoad().get(0);
            availableLoad += dp.getSource().getLoadFactor() -
                    (summary1 == null ? 0 : summary1.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK));
            summary2 = stats.getDetailedLoad().get(1);
            availableLoad += dp.getTarget().getLoadFactor() -
                    (summary2 == null ? 0 : summary2.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK));
            pendingSummary1 = pendingStats.getDetailedLoad().get(0);
            availableLoad -= pendingSummary1 == null ? 0 : pendingSummary1.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
            pendingSummary2 = pendingStats.getDetailedLoad().get(1);
            availableLoad -= pendingSummary2 == null ? 0 : pendingSummary2.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);

            // A strictly larger free load replaces the best path. On an equal load, the lower cost
            // replaces it; otherwise the earlier path, which sorted first, stays.
            if ((biggestAvailableLoad == null) || (availableLoad > biggestAvailableLoad)) {
                biggestAvailableLoad = availableLoad;
                bestPath = dp;
            } else if (availableLoad == biggestAvailableLoad) {
                //same available load. the best path should be the one with smallest cost
                if (dp.getCost() < bestPath.getCost()) {
                    bestPath = dp;
                }
            }
            availableLoads.add(availableLoad);
        }
        alerter.l7info(isThresholdMode ? "services.transporter.selection.vm.found5.threshold" :
                "services.transporter.selection.vm.found5.percentage", paths.size(),
                StringUtils.join(availableLoads), variationValue);
        return bestPath;
    }

    /**
     * Fills unset ends from the job options, source first, then target. A null sub-result means
     * nothing is configured, and that end stays null for automatic choice. A sub-result carrying a
     * response is returned at once, before the target is looked at if it came from the source.
     */
    protected ValidateTransportersResponse detectTransportersBasedOnJobSetup(final SelectAndLockTransportersRequest request,
                                                                             final Job job, TransporterHost sTransporterHost,
                                                                             TransporterHost tTransporterHost,
                                                                             final Identifiable sourceHost, final Identifiable[] sourceLuObjects,
                                                                             Identifiable sourceVm, final Identifiable targetHost, final Identifiable[] targetLuObjects,
                                                                             boolean sTransporterFixed, final boolean tTransporterFixed, boolean isTargetTransporterSame,
                                                                             Map<Long, TransporterFitnessResult> sourceTransporterCandidates, Map<Long, TransporterFitnessResult> targetTransporterCandidates,
                                                                             Map<Long, List<TransporterFitnessResult>> transporterToTransporter) throws Exception {
        if (sTransporterHost == null) {
            final ValidateTransportersResponse resp = detectSourceTransporterBasedOnJobSetup(request, job, sourceHost, sourceLuObjects,
                    sourceVm, tTransporterFixed, isTargetTransporterSame, sourceTransporterCandidates, targetTransporterCandidates,
                    transporterToTransporter, tTransporterHost);
            if (resp != null) {
                if (resp.getResponse() != null) {
                    return resp;
                }
                sTransporterHost = resp.getsTransporterHost();
                if (sTransporterHost != null) {
                    alerter.l7info("services.transporter.selection.vm.source.validated", sTransporterHost.getName());
                }
            }
        }
        // Runs even when the source was set before the call, so a same-transporter job always ends
        // with equal ends and never looks up a separate target.
        if (isTargetTransporterSame) {
            tTransporterHost = sTransporterHost;
        } else if (tTransporterHost == null) {
            final ValidateTransportersResponse resp = detectTargetTransporterBasedOnJobSetup(request, job, targetHost, targetLuObjects,
                    sourceVm, sTransporterFixed, sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter,
                    sTransporterHost);
            if (resp != null) {
                if (resp.getResponse() != null) {
                    return resp;
                }
                tTransporterHost = resp.gettTransporterHost();
                if (tTransporterHost != null) {
                    alerter.l7info("services.transporter.selection.vm.target.validated", tTransporterHost.getName());
                }
            }
        }
        return new ValidateTransportersResponse(sTransporterHost, tTransporterHost);
    }

    /**
     * Uses the detection list of the first LU object that has one, in array order, and copies it
     * into a LinkedHashMap keyed by transporter id. A repeated id replaces the value but keeps its
     * first position. Each fitness passes through the source or target refinement hook. Under
     * forceHotAdd only hotadd-only transporters remain. A null host or no list gives an immutable
     * empty map.
     */
    private Map<Long, TransporterFitnessResult> getHostTransporterCandidates(final SourceObject sourceObject, final Job.TYPE jobType,
                                                                             final JobOptions options, final Identifiable[] luObjects,
                                                                             @N final VirtualHost host, final TransporterDetectionResponse jobDetectionResponse,
                                                                             final boolean isSource) throws TransporterSelectionException {
        Map<Long, TransporterFitnessResult> hostTransporterCandidates = Collections.emptyMap();
        if (host != null) {
            alerter.l7info(isSource ? "services.transporter.selection.vm.source" : "services.transporter.selection.vm.target",
                    RenderingUtils.prettyEmpty(host));

            List<TransporterFitnessResult> list = null;
            for (final Identifiable luObject : luObjects) {
                list = jobDetectionResponse.getBestTransporterListFor(InventoryTypeService.toVid(luObject));
                if (list != null) {
                    break;
                }
            }
            if (list != null) {
                //put to a map sorted by the order in list
                hostTransporterCandidates = new LinkedHashMap<>(list.size());
                for (final TransporterFitnessResult tfr : list) {
                    boolean isHotAddOnlySupported = false;
                    try {
                        // A failed hotadd-only check is logged and counts as false, which under
                        // forceHotAdd drops the candidate.
                        isHotAddOnlySupported = gr.readAndReturn(new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                return (T) isHotAddOnlySupported(tfr.getTransporterHost(), host, sourceObject, isSource);
                            }
                        });
                    } catch (final Exception e) {
                        alerter.error(e);
                    }

                    final Float refinedFitnessValue = isSource ?
                            refineSourceHostTransporterFitnessValueForSourceObject(tfr.getFitnessValue(), jobType, options, isHotAddOnlySupported) :
                            refineTargetHostTransporterFitnessValueForSourceObject(tfr.getFitnessValue(), jobType, options, isHotAddOnlySupported);
                    final TransporterFitnessResult refinedTfr =
                            new TransporterFitnessResult(tfr.getTransporterHost(), refinedFitnessValue, tfr.getIpChecked());

                    // The hotadd-only flag is computed for every candidate but filters only under
                    // forceHotAdd; with the default hooks nothing is filtered.
                    if (forceHotAdd(options) && !isHotAddOnlySupported) {
                        continue;
                    }

                    hostTransporterCandidates.put(tfr.getTransporterHost().getId(), refinedTfr);
                }
            }
        }
        return hostTransporterCandidates;
    }

    /**
     * Do exist a single transporter path among the source and target transporter candidates
     * or
     * Do exist a single transporter path from a source transporter that can reach (transporterToTransporter) a target transporter
     *
     * @param transporterToTransporter    map containing key = a transporter Id; value = a list of target transporters that are reachable by that transporter
     * @return true if there is at least one path
     */
    protected boolean hasLink(final Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
                              final Map<Long, TransporterFitnessResult> targetTransporterCandidates,
                              final Map<Long, List<TransporterFitnessResult>> transporterToTransporter) {
        //check if there is a link with 1 hop
        boolean hasLink = false;
        // One hop: a transporter present in both sets serves the source and the target on its own.
        for (final Long transporterId : sourceTransporterCandidates.keySet()) {
            if (targetTransporterCandidates.containsKey(transporterId)) {
                hasLink = true;
                break;
            }
        }
        if (!hasLink) {
            //if there is no link with 1 hop, check for a 2 hops link
            for (final Long transporterId : transporterToTransporter.keySet()) {
                // Two hops in either direction: a transporter in one set whose probe list holds a
                // member of the other set. Example: source {1}, target {2}, and 2's list holds 1:
                // the reverse call finds the link.
                hasLink = hasPeerLink(sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter, transporterId);
                if (hasLink) {
                    break;
                }
                hasLink = hasPeerLink(targetTransporterCandidates, sourceTransporterCandidates, transporterToTransporter, transporterId);
                if (hasLink) {
                    break;
                }
            }
        }
        return hasLink;
    }

    /**
     * True when transporterId is in the first set and one of the transporters it reached in
     * probing is in the second. Only that transporter's own probe list is read.
     */
    private boolean hasPeerLink(final Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
                                final Map<Long, TransporterFitnessResult> targetTransporterCandidates,
                                final Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
                                final Long transporterId) {
        if (sourceTransporterCandidates.containsKey(transporterId)) {
            final List<TransporterFitnessResult> accessiblePeers = transporterToTransporter.get(transporterId);
            if (accessiblePeers != null) {
                for (final TransporterFitnessResult tfr : accessiblePeers) {
                    if (targetTransporterCandidates.containsKey(tfr.getTransporterHost().getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds the configured source. For ALL it takes the job-wide source, and reads the replacement
     * host and mode only when a source is set. For CUSTOM it takes the first source-kind mapping
     * that matches a source LU object and has a transporter. Other types configure nothing.
     * Returns null when nothing is configured, otherwise selectSourceTransporter's verdict.
     */
    private ValidateTransportersResponse detectSourceTransporterBasedOnJobSetup(
            final SelectAndLockTransportersRequest request, final Job job,
            final Identifiable sourceHost, final Identifiable[] sourceLuObjects, final Identifiable sourceVm, final boolean tTransporterFixed,
            final boolean isTargetTransporterSame, final Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
            final Map<Long, TransporterFitnessResult> targetTransporterCandidates, final Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
            final TransporterHost tTransporterHost) throws Exception {
        final JobOptions options = request.getOptions();
        TransporterHost candidateTransporter = null;
        TransporterHost candidateReplacementTransporter = null;
        CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode = null;
        switch (options.getTransporterType()) {
            case ALL:
                candidateTransporter = getSourceTransporterHost(options);
                if (candidateTransporter != null) {
                    candidateReplacementTransporter = getSourceReplacementTransporterHost(options);
                    replacementTransporterMode = options.getSourceReplacementTransporterMode();
                }
                break;
            case CUSTOM:
                final TransporterMapping customMapping = getCustomTransporterMapping(options, true, sourceLuObjects);
                if (customMapping != null && customMapping.getTransporterHost() != null) {
                    candidateTransporter = customMapping.getTransporterHost();
                    candidateReplacementTransporter = customMapping.getReplacementTransporterHost();
                    replacementTransporterMode = customMapping.getReplacementTransporterMode();
                }
                break;
        }
        if (candidateTransporter == null) {
            return null;
        }
        return selectSourceTransporter(request, job, sourceHost, sourceVm, candidateTransporter,
                candidateReplacementTransporter,
                replacementTransporterMode,
                tTransporterFixed,
                isTargetTransporterSame,
                sourceTransporterCandidates,
                targetTransporterCandidates,
                transporterToTransporter,
                tTransporterHost);
    }
    /**
     * Mirror of the source lookup for the target side, using the target LU objects and the target
     * replacement settings.
     */
    private ValidateTransportersResponse detectTargetTransporterBasedOnJobSetup(
            final SelectAndLockTransportersRequest request, final Job job,
            final Identifiable targetHost, final Identifiable[] targetLuObjects, final Identifiable sourceVm,
            final boolean sTransporterFixed,
            final Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
            final Map<Long, TransporterFitnessResult> targetTransporterCandidates,
            final Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
            final TransporterHost sTransporterHost) throws Exception {
        final JobOptions options = request.getOptions();
        TransporterHost candidateTransporter = null;
        TransporterHost candidateReplacementTransporter = null;
        CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode = null;
        switch (options.getTransporterType()) {
            case ALL:
                candidateTransporter = getTargetTransporterHost(options);
                if (candidateTransporter != null) {
                    candidateReplacementTransporter = getTargetReplacementTransporterHost(options);
                    replacementTransporterMode = options.getTargetReplacementTransporterMode();
                }
                break;
            case CUSTOM:
                final TransporterMapping customMapping = getCustomTransporterMapping(options, false, targetLuObjects);
                if (customMapping != null && customMapping.getTransporterHost() != null) {
                    candidateTransporter = customMapping.getTransporterHost();
                    candidateReplacementTransporter = customMapping.getReplacementTransporterHost();
                    replacementTransporterMode = customMapping.getReplacementTransporterMode();
                }
                break;
        }
        if (candidateTransporter == null) {
            return null;
        }
        return selectTargetTransporter(request, job, targetHost, sourceVm, candidateTransporter,
                candidateReplacementTransporter, replacementTransporterMode, sTransporterFixed,
                sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter, sTransporterHost);
    }

    /**
     * Overload for callers without a tape cartridge; both cartridge arguments are passed as null.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    protected DetectFixedTransportersResponse detectFixedTransporters(
            final Job job, @N final SiteRecoveryAction siteRecoveryAction, final Job.TYPE jobType,
            final CommonConstants.HvType hvType,
            final EventConstants.ACTIVITY activity, final SourceObject sourceObject,
            final String targetStorageVid) throws Exception {
        return detectFixedTransporters(job, siteRecoveryAction, jobType, hvType, activity, sourceObject, null,
                null, targetStorageVid);
    }

    /**
     * Works out the fixed source, target and proxy transporters for the given job type.
     * When one of them is not alive an alarm is raised and an empty response is returned.
     */
    protected DetectFixedTransportersResponse detectFixedTransporters(Job job, @N SiteRecoveryAction siteRecoveryAction, Job.TYPE jobType,
            CommonConstants.HvType hvType, EventConstants.ACTIVITY activity, SourceObject sourceObject,
            TapeCartridge sourceCartridge, TransporterHost sourceCartridgeTransporter, String targetStorageVid) throws Exception {

        Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        Identifiable targetLuObject = (Identifiable) InventoryUtils.get(gr, sourceObject.getTargetLuVid());

        // Hosts come from the subclass hooks and may be null; a null host leaves that end unfixed
        // in the branches that read it.
        VirtualHost sourceHost = this.getSourceHost(sourceItem);
        VirtualHost targetHost = getTargetHost(targetLuObject);

        TransporterHost sTransporterHost = null;
        TransporterHost tTransporterHost = null;
        TransporterHost proxyTransporterHost = null;
        TransporterHost proxyTargetTransporterHost = null;

        boolean proxyTransporterFixed = false;
        boolean proxyTargetTransporterFixed = false;
        boolean isTargetTransporterSame = false;

        boolean sTransporterFixed;
        boolean tTransporterFixed;

        // For replication types, the source comes from the backup's repository when replicating
        // from a backup, and from the source host otherwise. The target comes from the target
        // host. Proxies are checked for liveness before the transporters. The first dead one
        // raises an alarm and returns the no-argument response.
        if (jobType.equals(Job.TYPE.REPLICATION)
                || jobType.equals(Job.TYPE.REPLICA_FAILBACK)
                || jobType.equals(Job.TYPE.REAL_TIME_REPLICATION)) {
            boolean isReplicationFromBackup = sourceItem instanceof BackupObject;
            BackupRepository br = null;

            // Replication from backup
            if ( isReplicationFromBackup ) {
                br = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
                sTransporterHost = br.getTransporterHost();

                // isFixedProxyTransporter returns false in this class, so proxies are looked up
                // only in subclasses that override it.
                if ( isFixedProxyTransporter(sTransporterHost) ) {
                    proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
                    proxyTransporterFixed = proxyTransporterHost != null;
                }
            // Replication from host
            } else if (sourceHost != null) {
                sTransporterHost = getFixedTransporterOnHost(sourceHost);
                if ( isFixedProxyTransporter(sourceHost) ) {
                    proxyTransporterHost = getFixedProxyTransporterOnHost(sourceHost);
                    proxyTransporterFixed = proxyTransporterHost != null;
                }
            }

            if (targetHost != null) {
                tTransporterHost = getFixedTransporterOnHost(targetHost);
                if ( isFixedProxyTransporter(targetHost) ) {
                    proxyTargetTransporterHost = getFixedProxyTransporterOnHost(targetHost);
                    proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
                }
            }

            if ( proxyTransporterFixed ) {
                alerter.l7info(
                        "services.transporter.selection.vm.source.fixed",
                        new Object[]{proxyTransporterHost.getName()}
                );
                // A proxy is checked for liveness with no proxy of its own.
                if (isTransporterAlive(proxyTransporterHost, null) == false) {
                    JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
                    alarmTransporterNotAvailable(job, proxyTransporterHost, sourceItem, descriptor,
                            new EventJoex29(job, siteRecoveryAction, proxyTransporterHost, sourceItem, descriptor)
                    );
                    return new DetectFixedTransportersResponse();
                }
            }

            if ( proxyTargetTransporterFixed ) {
                alerter.l7info(
                        "services.transporter.selection.vm.source.fixed",
                        new Object[]{proxyTargetTransporterHost.getName()}
                );
                if (isTransporterAlive(proxyTargetTransporterHost, null) == false) {
                    JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
                    alarmTransporterNotAvailable(job, proxyTargetTransporterHost, sourceItem, descriptor,
                            new EventJoex29(job, siteRecoveryAction, proxyTargetTransporterHost, sourceItem, descriptor)
                    );
                    return new DetectFixedTransportersResponse();
                }
            }

            // An end counts as fixed exactly when a transporter was found for it.
            sTransporterFixed = sTransporterHost != null;
            tTransporterFixed = tTransporterHost != null;

            if (sTransporterFixed && tTransporterFixed) {
                alerter.l7info(
                        "services.transporter.selection.vm.source.target.fixed",
                        new Object[]{sTransporterHost.getName(), tTransporterHost.getName()}
                );
            } else if (sTransporterFixed) {
                alerter.l7info(
                        "services.transporter.selection.vm.source.fixed",
                        new Object[]{sTransporterHost.getName()}
                );
            } else if (tTransporterFixed) {
                alerter.l7info(
                        "services.transporter.selection.vm.target.fixed",
                        new Object[]{tTransporterHost.getName()}
                );
            }

            // The source is checked through its proxy. A backup source gets the repository alarm,
            // naming the federated parent when the repository is a FiJob member. Any other source
            // gets EventJoex29.
            if (sTransporterFixed && !isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
                JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
                if ( isReplicationFromBackup ) {
                    alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
                            new BackupRepositoryTransporterNotAvailableAlarm(
                                    job,
                                    br.isFiJobRepositoryMember() ? gr.get(BackupRepository.class, br.getFederatedRepositoryId()) : br,
                                    sTransporterHost, sourceItem, descriptor)
                    );
                } else {
                    alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
                            new EventJoex29(job, siteRecoveryAction, sTransporterHost, sourceItem, descriptor)
                    );
                }
                return new DetectFixedTransportersResponse();
            }
            // The target is checked through the target proxy and reported with EventJoex29.
            if (tTransporterFixed && !isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
                JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
                alarmTransporterNotAvailable(job, tTransporterHost, sourceItem, descriptor,
                        new EventJoex29(job, siteRecoveryAction, tTransporterHost, sourceItem, descriptor)
                );
                return new DetectFixedTransportersResponse();
            }

        } else if (jobType.equals(Job.TYPE.BACKUP) || jobType.equals(Job.TYPE.FILE_LEVEL)) {
            // For backup and file-level jobs, the source comes from the host, or, without a host,
            // from the VM hook or the source-item hook. The target is the repository's transporter
            // and is always fixed.
            if (sourceHost != null) {
                sTransporterHost = getFixedTransporterOnHost(sourceHost);
                // The proxy is read from the VM even when the transporter comes from the host; the
                // cast requires the source item to be a VirtualMachine.
                if ( isFixedProxyTransporter(sourceItem) ) {
                    proxyTransporterHost = getFixedProxyTransporterOnVm((VirtualMachine) sourceItem);
                    proxyTransporterFixed = proxyTransporterHost != null;
                }
            } else {
                if (sourceItem instanceof VirtualMachine) {
                    sTransporterHost = getFixedTransporterOnVm((VirtualMachine) sourceItem);
                    if ( isFixedProxyTransporter(sourceItem) ) {
                        proxyTransporterHost = getFixedProxyTransporterOnVm((VirtualMachine) sourceItem);
                        proxyTransporterFixed = proxyTransporterHost != null;
                    }
                } else {
                    sTransporterHost = getFixedTransporterForSourceItem(sourceItem);
                }
            }

            if ( proxyTransporterFixed ) {
                alerter.l7info(
                        "services.transporter.selection.vm.source.fixed",
                        new Object[]{proxyTransporterHost.getName()}
                );
                if (isTransporterAlive(proxyTransporterHost, null) == false) {
                    JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
                    alarmTransporterNotAvailable(job, proxyTransporterHost, sourceItem, descriptor,
                            new EventJoex29(job, siteRecoveryAction, proxyTransporterHost, sourceItem, descriptor)
                    );
                    return new DetectFixedTransportersResponse();
                }
            }

            sTransporterFixed = sTransporterHost != null;

            if (sTransporterFixed) {
                alerter.l7info(
                        "services.transporter.selection.vm.source.fixed",
                        new Object[]{sTransporterHost.getName()}
                );
                // A dead or inaccessible fixed source fails. EventError12 is raised when the VM
                // reports a proxy transporter, and EventJoex29 otherwise.
                if (!isTransporterAlive(sTransporterHost, proxyTransporterHost) || !sTransporterHost.isAccessible()) {
                    TransporterHost proxyTransporter = null;
                    if (sourceItem instanceof ProxyTransporterAware) {
                        proxyTransporter = ((ProxyTransporterAware) sourceItem).getProxyTransporterFromVm(gr);
                    }

                    JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
                    if (Objects.nonNull(proxyTransporter)) {
                        alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
                                new EventError12(job, sourceItem, sTransporterHost, descriptor)
                        );
                    } else {
                        alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
                                new EventJoex29(job, siteRecoveryAction, sTransporterHost, sourceItem, descriptor)
                        );
                    }
                    return new DetectFixedTransportersResponse();
                }
            }

            // targetStorageVid must name a repository; its transporter becomes the fixed target,
            // and its proxy is looked up by transporter.
            BackupRepository br = (BackupRepository) InventoryUtils.getExisting(gr, targetStorageVid);
            tTransporterHost = br.getTransporterHost();

            if ( isFixedProxyTransporter(tTransporterHost) ) {
                proxyTargetTransporterHost = getFixedProxyTransporterByTransporter(tTransporterHost);
                proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
            }

            alerter.l7info(
                    "services.transporter.selection.vm.target.fixed",
                    new Object[]{tTransporterHost.getName()}
                    );

            tTransporterFixed = true;

            // Unlike the replication branch, the target here must also be accessible, not only
            // alive.
            if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost) || !tTransporterHost.isAccessible()) {
                JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
                alarmTransporterNotAvailable(job, tTransporterHost, sourceItem, descriptor,
                        new BackupRepositoryTransporterNotAvailableAlarm(
                                job,
                                br.isFiJobRepositoryMember() ? gr.get(BackupRepository.class, br.getFederatedRepositoryId()) : br,
                                tTransporterHost, sourceItem, descriptor)
                );
                return new DetectFixedTransportersResponse();
            }

        } else if (jobType.equals(Job.TYPE.FLASH_BOOT)) {
            // Source and target transporter are both the repository's transporter
            BackupRepository br = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
            // For flash boot, the repository's transporter serves both ends, so only one liveness
            // check runs and the same-transporter flag is set.
            sTransporterHost = tTransporterHost = br.getTransporterHost();
            isTargetTransporterSame = true;
            sTransporterFixed = true;
            tTransporterFixed = true;

            if ( isFixedProxyTransporter(sTransporterHost) ) {
                proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
                proxyTransporterFixed = proxyTransporterHost != null;
            }

            alerter.l7info(
                    "services.transporter.selection.vm.source.target.fixed.same",
                    new Object[]{sTransporterHost.getName()}
            );

            if (!isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
                JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
                alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
                        new BackupRepositoryTransporterNotAvailableAlarm(
                                job,
                                br.isFiJobRepositoryMember() ? gr.get(BackupRepository.class, br.getFederatedRepositoryId()) : br,
                                sTransporterHost, sourceItem, descriptor)
                );
                return new DetectFixedTransportersResponse();
            }
        } else if (jobType.equals(Job.TYPE.RECOVERY_VMS)) {
            // Source is always backup object
            if (sourceItem instanceof BackupObject) {

                // For VM recovery, the repository's transporter is the fixed source and is checked
                // before any proxy. A source that is not a backup throws
                // FeatureNotSupportedException.
                BackupRepository br = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
                sTransporterHost = br.getTransporterHost();
                sTransporterFixed = true;

                if ( isFixedProxyTransporter(sTransporterHost) ) {
                    proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
                    proxyTransporterFixed = proxyTransporterHost != null;
                }

                alerter.l7info(
                        "services.transporter.selection.vm.source.fixed",
                        new Object[]{sTransporterHost.getName()}
                );

                if (!isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
                    JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
                    alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
                            new BackupRepositoryTransporterNotAvailableAlarm(
                                    job,
                                    br.isFiJobRepositoryMember() ? gr.get(BackupRepository.class, br.getFederatedRepositoryId()) : br,
                                    sTransporterHost, sourceItem, descriptor)
                    );
                    return new DetectFixedTransportersResponse();
                }
            } else {
                throw new FeatureNotSupportedException();
            }

            // The target is fixed only when the target host yields a transporter.
            if (targetHost != null) {
                tTransporterHost = getFixedTransporterOnHost(targetHost);
                if ( isFixedProxyTransporter(targetHost) ) {
                    proxyTargetTransporterHost = getFixedProxyTransporterOnHost(targetHost);
                    proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
                }
            }

            if ( proxyTransporterFixed ) {
                alerter.l7info(
                        "services.transporter.selection.vm.source.fixed",
                        new Object[]{proxyTransporterHost.getName()}
                        );
                if (isTransporterAlive(proxyTransporterHost, null) == false) {
                    JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
                    alarmTransporterNotAvailable(job, proxyTransporterHost, sourceItem, descriptor,
                            new EventJoex29(job, siteRecoveryAction, proxyTransporterHost, sourceItem, descriptor)
                            );
                    return new DetectFixedTransportersResponse();
                }
            }

            if ( proxyTargetTransporterFixed ) {
                alerter.l7info(
                        "services.transporter.selection.vm.source.fixed",
                        new Object[]{proxyTargetTransporterHost.getName()}
                );
                if (isTransporterAlive(proxyTargetTransporterHost, null) == false) {
                    JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
                    alarmTransporterNotAvailable(job, proxyTargetTransporterHost, sourceItem, descriptor,
                            new EventJoex29(job, siteRecoveryAction, proxyTargetTransporterHost, sourceItem, descriptor)
                    );
                    return new DetectFixedTransportersResponse();
                }
            }

            tTransporterFixed = tTransporterHost != null;
            if (tTransporterFixed) {
                alerter.l7info(
                        "services.transporter.selection.vm.target.fixed",
                        new Object[]{tTransporterHost.getName()}
                );
                if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
                    JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
                    alarmTransporterNotAvailable(job, tTransporterHost, sourceItem, descriptor,
                            new EventJoex29(job, siteRecoveryAction, tTransporterHost, sourceItem, descriptor)
                    );
                    return new DetectFixedTransportersResponse();
                }
            }
        } else if (jobType.equals(Job.TYPE.BACKUP_COPY)) {
            // For backup copy, both ends are fixed to the transporters of the source and target
            // repositories. Each is checked through its own proxy, and either failure raises the
            // repository alarm for its side.
            BackupRepository sourceStorage = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
            BackupRepository targetStorage = (BackupRepository) InventoryUtils.getExisting(gr, targetStorageVid);

            sTransporterHost = sourceStorage.getTransporterHost();
            sTransporterFixed = true;

            tTransporterHost = targetStorage.getTransporterHost();
            tTransporterFixed = true;

            if ( isFixedProxyTransporter(sTransporterHost) ) {
                proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
                proxyTransporterFixed = proxyTransporterHost != null;
            }

            if ( isFixedProxyTransporter(tTransporterHost) ) {
                proxyTargetTransporterHost = getFixedProxyTransporterByTransporter(tTransporterHost);
                proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
            }

            alerter.l7info(
                    "services.transporter.selection.vm.source.target.fixed",
                    new Object[]{sTransporterHost.getName(), tTransporterHost.getName()}
            );

            if (!isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
                JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
                alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
                        new BackupRepositoryTransporterNotAvailableAlarm(
                                job,
                                sourceStorage.isFiJobRepositoryMember() ? gr.get(BackupRepository.class, sourceStorage.getFederatedRepositoryId()) : sourceStorage,
                                sTransporterHost, sourceItem, descriptor)
                );
                return new DetectFixedTransportersResponse();
            }
            if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
                JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
                alarmTransporterNotAvailable(job, tTransporterHost, sourceItem, descriptor,
                        new BackupRepositoryTransporterNotAvailableAlarm(
                                job,
                                targetStorage.isFiJobRepositoryMember() ? gr.get(BackupRepository.class, targetStorage.getFederatedRepositoryId()) : targetStorage,
                                tTransporterHost, sourceItem, descriptor)
                );
                return new DetectFixedTransportersResponse();
            }

        } else if (job.isRecoveryTapeBackup()) {
            // For tape recovery, the cartridge's transporter is the source and is checked before
            // it is marked fixed. Its alarm carries the cartridge instead of a repository.
            if (sourceItem instanceof BackupObject) {
                sTransporterHost = sourceCartridgeTransporter;

                if (!isTransporterAlive(sTransporterHost, null)) {
                    JobTypeDescriptor descriptor = describe(activity, hvType);
                    alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
                            new BackupRepositoryTransporterNotAvailableAlarm(
                                    job,
                                    sourceCartridge,
                                    sTransporterHost,
                                    sourceItem,
                                    descriptor)
                    );
                    return new DetectFixedTransportersResponse();
                }

                sTransporterFixed = true;
                alerter.l7info(
                        "services.transporter.selection.vm.source.fixed",
                        new Object[]{sTransporterHost.getName()}
                );
            } else {
                throw new FeatureNotSupportedException();
            }

            if (targetHost != null) {
                tTransporterHost = getFixedTransporterOnHost(targetHost);
                // Here the target proxy is looked up by the target transporter, while the
                // replication and VM recovery branches look it up by host.
                if ( isFixedProxyTransporter(tTransporterHost) ) {
                    proxyTargetTransporterHost = getFixedProxyTransporterByTransporter(tTransporterHost);
                    proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
                }
            }

            tTransporterFixed = tTransporterHost != null;
            if (tTransporterFixed) {
                alerter.l7info(
                        "services.transporter.selection.vm.target.fixed",
                        new Object[]{tTransporterHost.getName()}
                );
                if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
                    JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
                    alarmTransporterNotAvailable(job, tTransporterHost, sourceItem, descriptor,
                            new EventJoex29(job, siteRecoveryAction, tTransporterHost, sourceItem, descriptor)
                    );
                    return new DetectFixedTransportersResponse();
                }
            }
        } else {
            // Any other job type is unsupported.
            throw new FeatureNotSupportedException();
        }

        // Success: the proxies are passed on to manual validation and the fixed flags steer the
        // rest of the selection.
        return new DetectFixedTransportersResponse(
                sTransporterHost,
                tTransporterHost,
                proxyTransporterHost,
                proxyTargetTransporterHost,
                sTransporterFixed,
                tTransporterFixed,
                proxyTransporterFixed,
                proxyTargetTransporterFixed,
                isTargetTransporterSame
        );
    }

    /**
     * Hook that decides whether a fixed proxy is looked up for an item, host or transporter. It is
     * false by default, so no proxy is fixed unless a subclass overrides it.
     */
    protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
        return false;
    }

    /**
     * By default, the fixed transporter on a host is the host's proxy transporter from
     * resolveProxyTransporter; null means nothing is fixed.
     */
    protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
        return resolveProxyTransporter(virtualHost);
    }

    /**
     * Default hooks that return null, meaning nothing is fixed on the VM, no proxy on the VM or
     * host, and nothing on a generic source item.
     */
    protected TransporterHost getFixedTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        return null;
    }

    protected TransporterHost getFixedProxyTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        return null;
    }

    protected TransporterHost getFixedProxyTransporterOnHost(VirtualHost host) throws Exception {
        return null;
    }

    /**
     * Only a transporter for which isFromDeployment is true gets a proxy, read from its deployment
     * info.
     */
    protected TransporterHost getFixedProxyTransporterByTransporter(TransporterHost transporter) throws Exception {
        if (transporter.isFromDeployment()) {
            return transporter.getProxyTransporterFromDeploymentInfo(gr);
        }

        return null;
    }

    protected TransporterHost getFixedTransporterForSourceItem(Identifiable sourceItem) throws Exception {
        return null;
    }

    /**
     * Collects the replacement settings for the configured transporter type. For ALL, the
     * job-level mode counts as CUSTOM and the job's per-side modes and replacement hosts apply.
     * For CUSTOM, the job's mode applies and each side's mapping supplies its own settings. Any
     * other type keeps NONE everywhere. The delegate's sourceLu and targetLu parameters receive
     * the source and target hosts, and its sourceObject receives the source VM.
     */
    protected ValidateTransportersResponse validateAndReplaceManualTransporters(SelectAndLockTransportersRequest request, Job job, Identifiable sourceVm, @N TransporterHost sTransporterHost,
            @N TransporterHost tTransporterHost, @N TransporterHost proxyTransporterHost, @N TransporterHost proxyTargetTransporterHost, boolean sTransporterFixed, boolean tTransporterFixed,
            boolean isTargetTransporterSame, Identifiable[] sourceLuObjects, Identifiable[] targetLuObjects, @N Identifiable sourceHost, @N Identifiable targetHost,
            boolean useRemoteHostnameResolution)
        throws Exception {
        JobOptions options = request.getOptions();
        CommonConstants.REPLACEMENT_TRANSPORTER_MODE joReplaceTransporterMode = CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE;
        CommonConstants.REPLACEMENT_TRANSPORTER_MODE sReplaceMode = CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE;
        TransporterHost sReplacementTransporterHost = null;
        CommonConstants.REPLACEMENT_TRANSPORTER_MODE tReplaceMode = CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE;
        TransporterHost tReplacementTransporterHost = null;

        if (JobOptions.TRANSPORTER_TYPE.ALL.equals(options.getTransporterType())) {
            joReplaceTransporterMode = CommonConstants.REPLACEMENT_TRANSPORTER_MODE.CUSTOM;
            sReplaceMode = options.getSourceReplacementTransporterMode();
            sReplacementTransporterHost = getSourceReplacementTransporterHost(options);
            tReplaceMode = options.getTargetReplacementTransporterMode();
            tReplacementTransporterHost = getTargetReplacementTransporterHost(options);
        }
        else if (JobOptions.TRANSPORTER_TYPE.CUSTOM.equals(options.getTransporterType())) {
            joReplaceTransporterMode = options.getReplacementTransporterMode();
            TransporterMapping sTransporterMapping = getCustomTransporterMapping(options, true, sourceLuObjects);
            TransporterMapping tTransporterMapping = getCustomTransporterMapping(options, false, targetLuObjects);
            if (sTransporterMapping != null) {
                sReplaceMode = sTransporterMapping.getReplacementTransporterMode();
                sReplacementTransporterHost = sTransporterMapping.getReplacementTransporterHost();
            }
            if (tTransporterMapping != null) {
                tReplaceMode = tTransporterMapping.getReplacementTransporterMode();
                tReplacementTransporterHost = tTransporterMapping.getReplacementTransporterHost();
            }
        }

        return validateAndReplaceManualTransporters(request, job, sTransporterHost, tTransporterHost, proxyTransporterHost, proxyTargetTransporterHost, sTransporterFixed, tTransporterFixed,
            isTargetTransporterSame, sourceHost, targetHost, sourceVm, joReplaceTransporterMode, sReplaceMode, tReplaceMode, sReplacementTransporterHost, tReplacementTransporterHost,
            useRemoteHostnameResolution);
    }

    /**
     * Decides what to do with the manual ends. When both are set, a valid pair is kept. Otherwise
     * the job-level mode decides: AUTO clears the non-fixed ends, a mode other than CUSTOM fails
     * with an alarm, and CUSTOM tries the configured replacements. A complete pair is then locked
     * and loaded here. An incomplete one first makes deferred detection run, then each end is
     * reset or kept by availability and mode, and null ends are left for automatic selection.
     */
    private ValidateTransportersResponse validateAndReplaceManualTransporters(SelectAndLockTransportersRequest request, Job job, @N TransporterHost sTransporterHost,
            @N TransporterHost tTransporterHost, @N TransporterHost proxyTransporterHost, @N TransporterHost proxyTargetTransporterHost, boolean sTransporterFixed, boolean tTransporterFixed,
            boolean isTargetTransporterSame, @N Identifiable sourceLu, @N Identifiable targetLu, Identifiable sourceObject,
            CommonConstants.REPLACEMENT_TRANSPORTER_MODE joReplaceMode, @N CommonConstants.REPLACEMENT_TRANSPORTER_MODE sReplaceMode,
            @N CommonConstants.REPLACEMENT_TRANSPORTER_MODE tReplaceMode, @N TransporterHost sReplacementTransporterHost, @N TransporterHost tReplacementTransporterHost,
            boolean useRemoteHostnameResolution)
        throws Exception {
        CommonConstants.HvType hvType = request.getHvType();
        Job.TYPE jobType = request.getJobType();
        SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryAction();
        // The original manual ends, kept so the reset step can judge them after the pair may have
        // been cleared.
        TransporterHost initialSourceTransporter = sTransporterHost;
        TransporterHost initialTargetTransporter = tTransporterHost;

        // Validation runs only when both ends are set. A single manual end goes straight to the
        // reset step.
        if (sTransporterHost != null && tTransporterHost != null) {
            boolean validationSuccess = validateManualTransporters(job, hvType, sourceObject, sTransporterHost, tTransporterHost, proxyTransporterHost, proxyTargetTransporterHost, sourceLu, targetLu,
                request.getSourceObject(), useRemoteHostnameResolution);
            if (validationSuccess) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.no.need");
            }
            else if (autoSelectReplacementTransporter(joReplaceMode)) {
                if (!sTransporterFixed) {
                    sTransporterHost = null;
                }
                if (!tTransporterFixed && !isTargetTransporterSame) {
                    tTransporterHost = null;
                }
            }
            else if (!manualSelectReplacementTransporter(joReplaceMode)) {
                // A job mode of NONE or null forbids replacement. If the source is reachable, the
                // alarm names the target as failing, otherwise the source.
                alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");
                boolean isSourceTransporterAlive = sTransporterHost.isAccessible() && isTransporterAlive(sTransporterHost, null);
                notifyReplacementTransporterError(job, siteRecoveryAction, jobType, hvType, isSourceTransporterAlive ? tTransporterHost : sTransporterHost,
                    isSourceTransporterAlive ? sTransporterHost : tTransporterHost, sourceLu, sourceObject, request.getActivity());
                return new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
            }
            else {
                // For the CUSTOM job mode, each non-fixed end is listed with its configured
                // replacement, added only if that side's mode is CUSTOM and a replacement is set.
                // A fixed end, and the target of a same-transporter job, get an empty list.
                List<TransporterHost> sourceManualThList = new ArrayList<>();
                List<TransporterHost> targetManualThList = new ArrayList<>();
                boolean hasSourceReplacement = false;
                boolean hasTargetReplacement = false;
                if (!sTransporterFixed) {
                    sourceManualThList.add(sTransporterHost);
                    if (manualSelectReplacementTransporter(sReplaceMode) && sReplacementTransporterHost != null) {
                        sourceManualThList.add(sReplacementTransporterHost);
                        hasSourceReplacement = true;
                    }
                }
                if (!tTransporterFixed && !isTargetTransporterSame) {
                    targetManualThList.add(tTransporterHost);
                    if (manualSelectReplacementTransporter(tReplaceMode) && tReplacementTransporterHost != null) {
                        targetManualThList.add(tReplacementTransporterHost);
                        hasTargetReplacement = true;
                    }
                }
                // Computed once, before any replacement, to choose which end the alarms name.
                boolean isSourceTransporterAlive = sTransporterHost.isAccessible() && isTransporterAlive(sTransporterHost, null);
                // When both ends can change: NONE on both fails, and AUTO on both clears both.
                // Otherwise every combination except the original pair is validated in list order,
                // and the first valid one wins. Example: lists [S, S2] and [T, T2] try (S, T2),
                // then (S2, T), then (S2, T2).
                if (CollectionUtils.isNotNullAndNotEmpty(sourceManualThList) && CollectionUtils.isNotNullAndNotEmpty(targetManualThList)) {
                    if (useOnlyPrimaryTransporter(sReplaceMode) && useOnlyPrimaryTransporter(tReplaceMode)) {
                        alarm(new EventJoex29(job, siteRecoveryAction, isSourceTransporterAlive ? tTransporterHost : sTransporterHost, sourceObject,
                            describe(request.getActivity(), hvType, InventoryTypeService.toVid(sourceObject))));
                        return new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
                    }
                    else if (autoSelectReplacementTransporter(sReplaceMode) && autoSelectReplacementTransporter(tReplaceMode)) {
                        if (!sTransporterFixed) {
                            sTransporterHost = null;
                        }
                        if (!tTransporterFixed && !isTargetTransporterSame) {
                            tTransporterHost = null;
                        }
                    }
                    else {
                        boolean validate = false;
                        // try every other source/target combination until one validates
                        pairSearch:
                        for (TransporterHost sourceTh : sourceManualThList) {
                            for (TransporterHost targetTh : targetManualThList) {
                                if (sourceTh == sTransporterHost && targetTh == tTransporterHost) {
                                    continue;
                                }
                                validate = validateManualTransporters(job, hvType, sourceObject, sourceTh, targetTh, null, null, sourceLu, targetLu, request.getSourceObject(),
                                    useRemoteHostnameResolution);
                                // Each end that changed raises a replacement alarm naming the old
                                // and the new transporter.
                                if (validate) {
                                    if (sourceTh != sTransporterHost) {
                                        alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, sTransporterHost, sourceTh));
                                    }
                                    if (targetTh != tTransporterHost) {
                                        alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, tTransporterHost, targetTh));
                                    }
                                    sTransporterHost = sourceTh;
                                    tTransporterHost = targetTh;
                                    break pairSearch;
                                }
                            }
                        }
                        // No combination validated. The setup fails if both ends had replacements,
                        // or if one side is NONE while only the other had one. If either side is
                        // AUTO, both ends are cleared for automatic selection.
                        if (!validate) {
                            if (hasSourceReplacement && hasTargetReplacement) {
                                alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");
                                alarm(new EventJoex29(job, siteRecoveryAction, isSourceTransporterAlive ? tTransporterHost : sTransporterHost, sourceObject,
                                    describe(request.getActivity(), hvType, InventoryTypeService.toVid(sourceObject))));
                                return new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
                            }

                            if (useOnlyPrimaryTransporter(sReplaceMode) && hasTargetReplacement) {
                                alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");
                                alarm(new EventJoex29(job, siteRecoveryAction, sTransporterHost, sourceObject, describe(request.getActivity(), hvType, InventoryTypeService.toVid(sourceObject))));
                                return new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
                            }

                            if (useOnlyPrimaryTransporter(tReplaceMode) && hasSourceReplacement) {
                                alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");
                                alarm(new EventJoex29(job, siteRecoveryAction, tTransporterHost, sourceObject, describe(request.getActivity(), hvType, InventoryTypeService.toVid(sourceObject))));
                                return new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
                            }

                            if (autoSelectReplacementTransporter(sReplaceMode) || autoSelectReplacementTransporter(tReplaceMode)) {
                                sTransporterHost = null;
                                tTransporterHost = null;
                            }
                        }
                    }
                }
                else if (CollectionUtils.isNotNullAndNotEmpty(sourceManualThList)) {
                    // Only the source can change: validateReplacementTransporter applies its mode
                    // against the current target.
                    ValidateTransportersResponse response = validateReplacementTransporter(request, job, sourceObject, sourceLu, targetLu, sTransporterHost, sReplacementTransporterHost, sReplaceMode,
                        tTransporterHost, true, useRemoteHostnameResolution);
                    if (response.getResponse() != null) {
                        return response;
                    }
                    else {
                        sTransporterHost = response.getsTransporterHost();
                    }
                }
                else {
                    // Otherwise the target end is handled the same way, with the roles swapped.
                    ValidateTransportersResponse response = validateReplacementTransporter(request, job, sourceObject, sourceLu, targetLu, tTransporterHost, tReplacementTransporterHost, tReplaceMode,
                        sTransporterHost, false, useRemoteHostnameResolution);
                    if (response.getResponse() != null) {
                        return response;
                    }
                    else {
                        tTransporterHost = response.gettTransporterHost();
                    }
                }
            }
        }

        // Validate load
        if (sTransporterHost != null && tTransporterHost != null) {
            // A complete pair is locked and loaded here, so selectAndLockTransporters returns this
            // response as final, whether success, stop or failure.
            SelectAndLockTransportersResponse response = assignTransporterLoad(job, request.getOptions(), sourceObject, request.getStopListener(), request.getTransporterLoadResult(),
                request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
            return new ValidateTransportersResponse(response);
        }

        // An end is still open, so job-wide detection is run now if it was deferred, since
        // automatic selection needs its result.
        alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.allowed");
        SelectAndLockTransportersResponse prematureResponse = initializeDeferredResponse(job, request);
        if (prematureResponse != null) {
            return new ValidateTransportersResponse(prematureResponse);
        }

        boolean isResetSourceTransporter = true;
        boolean isResetTargetTransporter = true;

        // A non-fixed manual source is judged by getResetTransporterInfo. It is kept if still
        // available or if the modes keep the primary, switched to its replacement when the modes
        // allow it, and reset otherwise.
        if (initialSourceTransporter != null && !sTransporterFixed) {
            Pair<Boolean, TransporterHost> replaceTransporterInfo = getResetTransporterInfo(initialSourceTransporter, sReplacementTransporterHost, joReplaceMode, sReplaceMode);
            isResetSourceTransporter = replaceTransporterInfo.getOne();
            if (!isResetSourceTransporter) {
                sTransporterHost = replaceTransporterInfo.getTwo();
            }
        }

        if (initialTargetTransporter != null && !tTransporterFixed) {
            Pair<Boolean, TransporterHost> replaceTransporterInfo = getResetTransporterInfo(initialTargetTransporter, tReplacementTransporterHost, joReplaceMode, tReplaceMode);
            isResetTargetTransporter = replaceTransporterInfo.getOne();
            if (!isResetTargetTransporter) {
                tTransporterHost = replaceTransporterInfo.getTwo();
            }
        }

        // Reset ends become null so automatic selection fills them. The target of a
        // same-transporter job is never reset here.
        if (!sTransporterFixed && isResetSourceTransporter) {
            sTransporterHost = null;
        }

        if (!tTransporterFixed && !isTargetTransporterSame && isResetTargetTransporter) {
            tTransporterHost = null;
        }

        // Ends may be null, which the callers read as "choose automatically".
        return new ValidateTransportersResponse(sTransporterHost, tTransporterHost);
    }

    /**
     * Returns (reset, transporter). An available transporter is kept, and job mode NONE keeps it
     * anyway. Job mode AUTO resets it. Job mode CUSTOM defers to the object mode: NONE keeps, AUTO
     * resets, CUSTOM switches to the configured replacement, which may be null. Anything else,
     * null modes included, resets. Availability is checked with no proxy, and its errors
     * propagate.
     */
    private Pair<Boolean, TransporterHost> getResetTransporterInfo(TransporterHost initialTransporter, TransporterHost replacementTransporterHost,
        CommonConstants.REPLACEMENT_TRANSPORTER_MODE jobReplaceMode, CommonConstants.REPLACEMENT_TRANSPORTER_MODE jobObjectReplaceMode)
        throws TransporterServiceException {
        if (transporterService.isTransporterAvailable(initialTransporter, null)) {
            return new ImmutablePair(false, initialTransporter);
        }
        if (useOnlyPrimaryTransporter(jobReplaceMode)) {
            return new ImmutablePair(false, initialTransporter);
        }
        if (autoSelectReplacementTransporter(jobReplaceMode)) {
            return new ImmutablePair(true, null);
        }
        if (manualSelectReplacementTransporter(jobReplaceMode)) {

            if (useOnlyPrimaryTransporter(jobObjectReplaceMode)) {
                return new ImmutablePair(false, initialTransporter);
            }
            if (autoSelectReplacementTransporter(jobObjectReplaceMode)) {
                return new ImmutablePair(true, null);
            }
            if (manualSelectReplacementTransporter(jobObjectReplaceMode)) {
                return new ImmutablePair(false, replacementTransporterHost);
            }
        }
        return new ImmutablePair(true, null);
    }

    /**
     * Host of the source item, or null; a null host means no source-host candidates and no source
     * host checks.
     */
    protected abstract VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException;

    protected abstract VirtualHost getTargetHost(Identifiable targetObject) throws TransporterSelectionException;

    /**
     * Source LU objects whose vids key the detection results; getHostTransporterCandidates uses
     * the first one that has results.
     */
    protected abstract Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException;

    /**
     * Target LU objects, used the same way for the target side.
     */
    protected abstract Identifiable[] getTargetLuObjects(@N Identifiable target) throws TransporterSelectionException;

    /**
     * Objects matched against custom transporter mappings for the target. The default is empty, so
     * CUSTOM mappings never match a target unless a subclass overrides this.
     */
    protected Identifiable[] getTargetLuObjectsForTransporterMapping(@N Identifiable targetLuObject, @N Identifiable targetObject) throws TransporterSelectionException {
        return new Identifiable[0];
    }

    /**
     * Locks a previously chosen pair again, by id. It loads the pair, the job, the options and the
     * source object in one closure, and refuses if either id is now excluded. It then locks
     * source, target and proxy, assigns load, runs the power-state hook and returns success.
     * Liveness and reachability are not checked again. On an error, the locks taken so far are
     * released, and fail's flag is true only when no lock list was created.
     */
    @Override
    public SelectAndLockTransportersResponse selectAndLockTransportersAgain(SelectAndLockTransportersAgainRequest request) {
        List<LockContainer> lockContainers = null;
        try {
            // Load hosts and objects in one transaction before locking the transporters
            ReassignTargets targets = (ReassignTargets) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) new ReassignTargets(
                            gr.get(TransporterHost.class, request.getSourceTransporterId()),
                            gr.get(TransporterHost.class, request.getTargetTransporterId()),
                            gr.reattach(request.getJob()),
                            gr.reattach(request.getOptions()),
                            InventoryUtils.getExisting(gr, request.getSrcInfo().getVid()));
                }
            });
            TransporterHost sTransporterHost = targets.sourceTransporterHost;
            TransporterHost tTransporterHost = targets.targetTransporterHost;
            Job job = targets.job;
            JobOptions options = targets.options;
            Identifiable sourceObject = targets.sourceObject;

            if (AbstractTransporterSelectionService.isPreviousTransporterExcluded(
                    request.getExcludedAutomaticTransporterIds(),
                    request.getSourceTransporterId(),
                    request.getTargetTransporterId())) {
                alerter.l7warn(Options.prefixedBy(new Identifiable[]{job, sourceObject}),
                        "services.transporter.selection.reassign.excluded");
                return SelectAndLockTransportersResponse.fail(false);
            }

            alerter.l7info(Options.prefixedBy(new Identifiable[]{job, sourceObject}),
                    "services.transporter.selection.reassign.start");

            // Proxy transporter to be locked by the job, if any
            TransporterHost proxyTransporterHost = jobService.getProxyTransporter(options);
            // Locks the source, then the target if different, then the proxy if distinct from
            // both. On failure lockTransporters releases what it took and rethrows.
            lockContainers = lockTransporters(sTransporterHost, tTransporterHost, proxyTransporterHost, job);

            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);
            proxyTransporterHost = gr.reattach(proxyTransporterHost);
            Map<Long, LoadDetailsRequestHolder> loadMap = createTransporterLoadMap(request.isLockSourceTransporter(),
                    request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost,
                    proxyTransporterHost);

            // The load request carries no lock-release callback here, unlike the one built in
            // assignTransporterLoad.
            AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterJobLoad(
                    new AssignTransporterJobLoadRequest(request.getTransporterLoadResult(), loadMap, job.isRecoveryJob(), null));
            AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();
            if (loadResponseResult != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                alerter.l7warn(Options.prefixedBy(new Identifiable[]{job, sourceObject}),
                        "services.transporter.selection.reassign.failed");
                // STOPPED or CANCELLED give a stopped response; any other non-SATISFIED result
                // fails with the result as text.
                return loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED
                        || loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED
                        ? (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped()
                        : SelectAndLockTransportersResponse.fail(false, String.valueOf(loadResponseResult));
            }

            // Switch on power if needed
            handleTransporterPowerState(sTransporterHost, tTransporterHost, sourceObject, true);

            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);

            alerter.l7info(Options.prefixedBy(new Identifiable[]{job, sourceObject}),
                    "services.transporter.selection.reassigned",
                    sTransporterHost.getName(), tTransporterHost.getName());

            // Successfully chose transporter
            return SelectAndLockTransportersResponse.success(
                    sTransporterHost, tTransporterHost, loadResponse.getAllocatedLoad(), lockContainers);
        } catch (Throwable t) {
            alerter.error(t);
            unlock(lockContainers);
            return SelectAndLockTransportersResponse.fail(lockContainers == null, t);
        }
    }

    /**
     * Holder for the five values read inside one closure, which can return only a single object.
     */
    private static final class ReassignTargets {
        private final TransporterHost sourceTransporterHost;
        private final TransporterHost targetTransporterHost;
        private final Job job;
        private final JobOptions options;
        private final Identifiable sourceObject;

        private ReassignTargets(TransporterHost sourceTransporterHost,
                                TransporterHost targetTransporterHost,
                                Job job,
                                JobOptions options,
                                Identifiable sourceObject) {
            this.sourceTransporterHost = sourceTransporterHost;
            this.targetTransporterHost = targetTransporterHost;
            this.job = job;
            this.options = options;
            this.sourceObject = sourceObject;
        }
    }

    /**
     * Builds the load request per transporter id. The source gets one DISK_MOUNT when it is to be
     * locked, or when the target is to be locked and both ends are the same. Otherwise it gets
     * diskCount GENERIC_TASK units when that is positive, and an empty entry if not. A distinct
     * target follows the same rule with its own flag. A proxy distinct from both gets only
     * GENERIC_TASK units. Example: diskCount 3, no lock flags, three distinct transporters: each
     * gets 3.
     */
    private Map<Long, LoadDetailsRequestHolder> createTransporterLoadMap(boolean lockSourceTransporter,
                                                                         boolean lockTargetTransporter,
                                                                         Integer diskCount,
                                                                         TransporterHost sTransporterHost,
                                                                         TransporterHost tTransporterHost,
                                                                         @N TransporterHost proxyTransporterHost) {
        boolean sameTransporter = sTransporterHost.getId().equals(tTransporterHost.getId());

        Map<Long, LoadDetailsRequestHolder> loadMap = new HashMap<>();
        LoadDetailsRequestHolder sTransporterLoad = new LoadDetailsRequestHolder();
        // && binds tighter than ||, so the target flag counts for the source only when both ends
        // are the same transporter.
        if (lockSourceTransporter || lockTargetTransporter && sameTransporter) {
            sTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT, 1);
        } else if (diskCount != null && diskCount > 0) {
            sTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount);
        }

        loadMap.put(sTransporterHost.getId(), sTransporterLoad);
        if (!sameTransporter) {
            LoadDetailsRequestHolder tTransporterLoad = new LoadDetailsRequestHolder();
            if (lockTargetTransporter) {
                tTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT, 1);
            } else if (diskCount != null && diskCount > 0) {
                tTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount);
            }

            loadMap.put(tTransporterHost.getId(), tTransporterLoad);
        }

        if (proxyTransporterHost != null && !proxyTransporterHost.getId().equals(sTransporterHost.getId())
                && !proxyTransporterHost.getId().equals(tTransporterHost.getId())) {
            LoadDetailsRequestHolder proxyTransporterLoad = new LoadDetailsRequestHolder();
            if (diskCount != null && diskCount > 0) {
                proxyTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount);
            }

            loadMap.put(proxyTransporterHost.getId(), proxyTransporterLoad);
        }
        return loadMap;
    }

    /**
     * Handles one end whose manual pair failed validation. NONE fails with an alarm. AUTO clears
     * this end and keeps the other one. Any other mode, null included, announces the replacement
     * and validates it against the other end. It then returns the replaced pair, or fails with
     * EventJoex29.
     */
    private ValidateTransportersResponse validateReplacementTransporter(SelectAndLockTransportersRequest request,
                                                                        Job job,
                                                                        Identifiable sourceObject,
                                                                        Identifiable sourceLu,
                                                                        Identifiable targetLu,
                                                                        TransporterHost transporterHost,
                                                                        TransporterHost replacementTransporterHost,
                                                                        CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode,
                                                                        TransporterHost otherTransporterHost,
                                                                        boolean isSource, boolean useRemoteHostnameResolution) throws Exception {
        CommonConstants.HvType hvType = request.getHvType();
        Job.TYPE jobType = request.getJobType();
        EventConstants.ACTIVITY activity = request.getActivity();
        SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryAction();

        // Only the primary transporter may be used
        if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
            alerter.l7warn(Options.prefixedBy(new Identifiable[]{job, sourceObject}),
                    "services.transporter.selection.vm.ahdoc.prohibited");
            notifyReplacementTransporterError(job, siteRecoveryAction, jobType, hvType,
                    transporterHost, otherTransporterHost, sourceLu, sourceObject, activity);
            return new ValidateTransportersResponse(
                    SelectAndLockTransportersResponse.failInvalidManualSetup());
        }

        // Auto selection mode
        if (autoSelectReplacementTransporter(replacementTransporterMode)) {
            return isSource
                    ? new ValidateTransportersResponse(null, otherTransporterHost)
                    : new ValidateTransportersResponse(otherTransporterHost, null);
        }

        // The replacement alarm is raised before the replacement is validated, so it appears even
        // when the replacement fails next.
        alarm(new ManualTransporterNotAvailableWithReplacementAlarm(
                job, siteRecoveryAction, transporterHost, replacementTransporterHost));

        boolean validate = isSource
                ? validateManualTransporters(
                job, hvType, sourceObject, replacementTransporterHost, otherTransporterHost, null, null,
                sourceLu, targetLu, request.getSourceObject(), useRemoteHostnameResolution)
                : validateManualTransporters(
                job, hvType, sourceObject, otherTransporterHost, replacementTransporterHost, null, null,
                sourceLu, targetLu, request.getSourceObject(), useRemoteHostnameResolution);

        // Replacement transporter is not valid: raise an alarm and fail with invalid manual setup
        if (!validate) {
            alerter.l7warn(Options.prefixedBy(new Identifiable[]{job, sourceObject}),
                    "services.transporter.selection.vm.ahdoc.prohibited");
            alarm(new EventJoex29(
                    job,
                    siteRecoveryAction,
                    replacementTransporterHost,
                    sourceObject,
                    describe(request.getActivity(), hvType, InventoryTypeService.toVid(sourceObject))));
            return new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
        }
        return isSource
                ? new ValidateTransportersResponse(replacementTransporterHost, otherTransporterHost)
                : new ValidateTransportersResponse(otherTransporterHost, replacementTransporterHost);
    }

    /**
     * Validates the configured source. If that fails, NONE fails the setup and AUTO returns both
     * ends as null. Any other mode validates the replacement in NONE mode, so the replacement's
     * own failure alarms are the primary-only ones, and uses it if valid.
     * detectTransportersBasedOnJobSetup reads only the source field of the result.
     */
    private ValidateTransportersResponse selectSourceTransporter(SelectAndLockTransportersRequest request, Job job,
                                                                 Identifiable sourceHost, Identifiable sourceVm,
                                                                 TransporterHost candidateTransporter,
                                                                 TransporterHost candidateReplacementTransporter,
                                                                 CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode,
                                                                 boolean tTransporterFixed,
                                                                 boolean isTargetTransporterSame,
                                                                 Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
                                                                 Map<Long, TransporterFitnessResult> targetTransporterCandidates,
                                                                 Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
                                                                 TransporterHost tTransporterHost) {
        CommonConstants.HvType hvType = request.getHvType();
        ValidateTransportersResponse response;

        boolean validateSourceTransporter = validateSourceTransporter(candidateTransporter,
                candidateReplacementTransporter, replacementTransporterMode, job,
                request.getSiteRecoveryAction(), request.getActivity(),
                sourceHost, sourceVm, sourceTransporterCandidates,
                targetTransporterCandidates, transporterToTransporter,
                isTargetTransporterSame, tTransporterFixed, tTransporterHost, request.getSrcInfo(), hvType);
        if (validateSourceTransporter) {
            response = new ValidateTransportersResponse(candidateTransporter, null);
        } else if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
            // Transporter is not valid and no replacement is allowed
            response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
        } else if (autoSelectReplacementTransporter(replacementTransporterMode)) {
            response = new ValidateTransportersResponse(null, null);
        } else {
            // autoReplacement mode is not set - check replacement
            boolean validateReplacementTh = validateSourceTransporter(candidateReplacementTransporter, null,
                    CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE, job,
                    request.getSiteRecoveryAction(), request.getActivity(),
                    sourceHost, sourceVm, sourceTransporterCandidates,
                    targetTransporterCandidates, transporterToTransporter,
                    isTargetTransporterSame, tTransporterFixed, tTransporterHost, request.getSrcInfo(), hvType);
            if (validateReplacementTh) {
                response = new ValidateTransportersResponse(candidateReplacementTransporter, null);
            } else {
                // Replacement transporter is not valid either
                response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
            }
        }
        return response;
    }

    /**
     * Mirror of selectSourceTransporter for the target; its caller reads only the target field of
     * the result.
     */
    private ValidateTransportersResponse selectTargetTransporter(SelectAndLockTransportersRequest request, Job job,
                                                                 Identifiable targetHost, Identifiable sourceVm,
                                                                 TransporterHost candidateTransporter,
                                                                 TransporterHost candidateReplacementTransporter,
                                                                 CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode,
                                                                 boolean sTransporterFixed,
                                                                 Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
                                                                 Map<Long, TransporterFitnessResult> targetTransporterCandidates,
                                                                 Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
                                                                 TransporterHost sTransporterHost) {
        CommonConstants.HvType hvType = request.getHvType();
        ValidateTransportersResponse response;

        boolean validateTargetTransporter = validateTargetTransporter(candidateTransporter,
                candidateReplacementTransporter, replacementTransporterMode,
                job, request.getSiteRecoveryAction(), request.getActivity(),
                targetHost, sourceVm, sourceTransporterCandidates,
                targetTransporterCandidates, transporterToTransporter,
                sTransporterFixed, sTransporterHost, request.getSrcInfo(), hvType);
        if (validateTargetTransporter) {
            response = new ValidateTransportersResponse(null, candidateTransporter);
        } else if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
            response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
        } else if (autoSelectReplacementTransporter(replacementTransporterMode)) {
            response = new ValidateTransportersResponse(null, null);
        } else {
            boolean validateReplacementTransporter = validateTargetTransporter(candidateReplacementTransporter,
                    null, CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE, job, request.getSiteRecoveryAction(),
                    request.getActivity(), targetHost, sourceVm, sourceTransporterCandidates,
                    targetTransporterCandidates, transporterToTransporter,
                    sTransporterFixed, sTransporterHost, request.getSrcInfo(), hvType);
            if (validateReplacementTransporter) {
                response = new ValidateTransportersResponse(null, candidateReplacementTransporter);
            } else {
                response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
            }
        }
        return response;
    }

    /**
     * Locks each distinct transporter once, in source, target, proxy order, all under one owner
     * and a reason taken from the job type. Each lock is added to the list before it is asserted,
     * so a lock that comes back not held is still passed to unlock on failure. Any failure
     * releases everything taken and rethrows.
     */
    protected List<LockContainer> lockTransporters(TransporterHost sTransporterHost,
                                                   TransporterHost tTransporterHost,
                                                   @N TransporterHost proxyTransporterHost,
                                                   Job job) throws Exception {
        List<LockContainer> lockContainers = new ArrayList<>();
        try {
            LockingConstants.LOCK_REASON lockReason = getLockReason(job);
            LockOwner lockOwner = LockOwner.create(Lang.get("services.transporter.lock.job.run"));

            LockTransporterForProcessingRequest sourceRequest = new LockTransporterForProcessingRequest(
                    sTransporterHost, lockOwner, lockReason, false, true, false);
            LockContainer lock = transporterService.lockTransporterForProcessing(sourceRequest);
            lockContainers.add(lock);
            LockUtils.assertLocked(lock);

            // Lock the target transporter only if it differs from the source one
            if (!sTransporterHost.getId().equals(tTransporterHost.getId())) {
                LockTransporterForProcessingRequest targetRequest = new LockTransporterForProcessingRequest(
                        tTransporterHost, lockOwner, lockReason, false, true, false);
                lock = transporterService.lockTransporterForProcessing(targetRequest);
                lockContainers.add(lock);
                LockUtils.assertLocked(lock);
            }

            if (proxyTransporterHost != null && !proxyTransporterHost.getId().equals(sTransporterHost.getId())
                    && !proxyTransporterHost.getId().equals(tTransporterHost.getId())) {
                LockTransporterForProcessingRequest proxyRequest = new LockTransporterForProcessingRequest(
                        proxyTransporterHost, lockOwner, lockReason, false, true, false);
                lock = transporterService.lockTransporterForProcessing(proxyRequest);
                lockContainers.add(lock);
                LockUtils.assertLocked(lock);
            }
            return lockContainers;
        } catch (Throwable t) {
            unlock(lockContainers);
            throw t;
        }
    }

    /**
     * Hook to handle the power state of the source and target transporter hosts. Does nothing by default.
     *
     * @param sTransporterHost A source transporter host
     * @param tTransporterHost A target transporter host
     * @param sourceObject     The source object the job operates on
     * @param isRetry          Whether the transporters are being selected again
     */
    protected void handleTransporterPowerState(TransporterHost sTransporterHost, TransporterHost tTransporterHost,
                                               Identifiable sourceObject, boolean isRetry) throws TransporterServiceException {
        // do nothing
    }

    /**
     * Maps each supported job type to its lock reason; FILE_LEVEL shares BACKUP's reason. Any
     * other type throws FeatureNotSupportedException before anything is locked.
     */
    protected LockingConstants.LOCK_REASON getLockReason(Job job) {
        LockingConstants.LOCK_REASON lockReason;
        switch (job.getType()) {
            case FILE_LEVEL:
            case BACKUP:
                lockReason = LockingConstants.LOCK_REASON.BACKUP_JOB_RUN;
                break;
            case REPLICATION:
                lockReason = LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN;
                break;
            case REAL_TIME_REPLICATION:
                lockReason = LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN;
                break;
            case BACKUP_COPY:
                lockReason = LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN;
                break;
            case RECOVERY_VMS:
                lockReason = LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN;
                break;
            case REPLICA_FAILOVER:
                lockReason = LockingConstants.LOCK_REASON.REPLICA_FAILOVER_JOB_RUN;
                break;
            case REPLICA_FAILBACK:
                lockReason = LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN;
                break;
            case FLASH_BOOT:
                lockReason = LockingConstants.LOCK_REASON.FLASH_BOOT;
                break;
            case SITE_RECOVERY:
                lockReason = LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION;
                break;
            case RECOVERY_VMS_FROM_TAPE:
                lockReason = LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;
                break;
            case RECOVERY_BACKUPS_FROM_TAPE:
                lockReason = LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE;
                break;
            default:
                throw new FeatureNotSupportedException("not supported job type");
        }
        return lockReason;
    }

    /**
     * Accepts null, so failure paths can call it before any lock exists.
     */
    protected void unlock(List<LockContainer> lockContainers) {
        if (lockContainers != null) {
            lockContainers.forEach(transporterService::unlock);
        }
    }

    /**
     * Releases what a successful selection holds: first its locks, then its load request by id
     * when a load result is given. A failed or missing response holds nothing and is ignored.
     * Errors are logged, not thrown.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void unlockTransporters(UnlockTransportersRequest request) {
        try {
            SelectAndLockTransportersResponse initialResponse = request.getTransporterLockResponse();
            if (initialResponse != null
                    // Was able to lock
                    && initialResponse.isSuccess()) {
                unlock(initialResponse.getLockContainers());
                if (request.getTransporterLoadResult() != null) {
                    transporterService.removeTransporterLoad(
                            new RemoveTransporterLoadRequest(request.getTransporterLoadResult().getRequestId()));
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Raises an alarm that the source transporters and the target transporters
     * cannot connect to each other.
     */
    protected void generateNoTransporterToTransporterConnectionAlarm(Job job,
                                                                     SourceObjectInfo sourceObjectInfo,
                                                                     List<TransporterHost> sourceTransporterList,
                                                                     List<TransporterHost> targetTransporterList,
                                                                     EventConstants.ACTIVITY activity,
                                                                     CommonConstants.HvType hvType) {
        // Each source transporter maps to the whole target list, and each target to the whole
        // source list. A transporter in both lists ends up mapped to the source list, because the
        // target entries are written last.
        Map<TransporterHost, List<TransporterHost>> map = new HashMap<TransporterHost, List<TransporterHost>>(3);
        for (TransporterHost sourceTransporter : sourceTransporterList) {
            map.put(sourceTransporter, targetTransporterList);
        }
        for (TransporterHost targetTransporter : targetTransporterList) {
            map.put(targetTransporter, sourceTransporterList);
        }

        alarm(new NoTransporterToTransporterConnectionAlarm(job, sourceObjectInfo, map,
                describe(activity, hvType)));
    }

    /**
     * @param sTfr                   current source candidate transporter and its fitness info
     * @param transporterToTargetHost transporter to target host mapping
     * @param transporterToTransporter map from transporter to list of transporters and their fitness info which could be reached from this transporter host.
     * @param tTransporterHost       if not null then request to go via this transporter
     * @param dataPaths              collection to hold produced results
     */
    protected void findBestTarget(TransporterFitnessResult sTfr,
            Map<Long, TransporterFitnessResult> transporterToTargetHost,
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
            TransporterHost tTransporterHost,
            List<DataPath> dataPaths) {
        TransporterHost sourceCandidate = sTfr.getTransporterHost();
        Long sourceCandidateId = sourceCandidate.getId();
        TransporterFitnessResult tTfr;

        // With a required target, only one path is considered. Its cost is the source fitness plus
        // the link fitness, plus the target's host fitness when the target is a candidate (0
        // otherwise). Equal ids have a link fitness of 0. Example: 2 + 1 + 3 = 6. Without a link,
        // no path is added.
        if (tTransporterHost != null) {
            tTfr = transporterToTargetHost == null ? null : transporterToTargetHost.get(tTransporterHost.getId());
            TransporterFitnessResult peerTfr = getTransporterLinkFitness(sourceCandidate, tTransporterHost,
                    transporterToTransporter);

            if (peerTfr != null) {
                float cost = sTfr.getFitnessValue() + peerTfr.getFitnessValue()
                        + (tTfr == null ? 0 : tTfr.getFitnessValue());
                dataPaths.add(new DataPath(sourceCandidate, tTransporterHost, cost));
            }

            return;
        }

        // Direct path: the source candidate also serves the target host, and the cost is its two
        // fitnesses.
        tTfr = transporterToTargetHost.get(sourceCandidateId);

        if (tTfr != null) {
            float cost = sTfr.getFitnessValue() + tTfr.getFitnessValue();
            dataPaths.add(new DataPath(sourceCandidate, sourceCandidate, cost));
        }

        // Peers are gathered from both probe directions, since a link found by either transporter
        // counts. Reverse entries are rebuilt with the probing transporter as their host.
        List<TransporterFitnessResult> accessiblePeers = new ArrayList<TransporterFitnessResult>(5);

        /* Add transporters from list of available transporter peers for the current candidate transporter */
        List<TransporterFitnessResult> directlyAccessiblePeers = transporterToTransporter.get(sourceCandidateId);
        if (directlyAccessiblePeers != null) {
            accessiblePeers.addAll(directlyAccessiblePeers);
        }

        /* Add transporters whose peer lists contain the current sourceCandidate. */
        for (Long transporterId : transporterToTransporter.keySet()) {
            if (transporterId.equals(sourceCandidateId)) {
                continue;
            }

            List<TransporterFitnessResult> peers = transporterToTransporter.get(transporterId);

            if (peers != null) {
                for (TransporterFitnessResult peerTfr : peers) {
                    if (peerTfr.getTransporterHost().getId().equals(sourceCandidateId)) {
                        accessiblePeers.add(new TransporterFitnessResult(
                                gr.get(TransporterHost.class, transporterId),
                                peerTfr.getFitnessValue(), peerTfr.getIpChecked()));
                    }
                }
            }
        }

        // Every peer that is also a target candidate gives a two-hop path costing source plus link
        // plus target fitness. Example: 1.0 + 2.5 + 1.5 = 5.0. A peer seen in both directions adds
        // two paths, which can differ in link fitness.
        for (TransporterFitnessResult peerTfr : accessiblePeers) {
            if (transporterToTargetHost.containsKey(peerTfr.getTransporterHost().getId())) {
                tTfr = transporterToTargetHost.get(peerTfr.getTransporterHost().getId());
                if (tTfr != null) {
                    float cost = sTfr.getFitnessValue() + peerTfr.getFitnessValue() + tTfr.getFitnessValue();
                    dataPaths.add(new DataPath(sourceCandidate, tTfr.getTransporterHost(), cost));
                }
            }
        }
    }

    /**
     * Checks whether the manually selected source and target transporters can be used for the job.
     *
     * @return whether the manually selected transporters are usable.
     */
    protected boolean validateManualTransporters(Job job,
                                                 CommonConstants.HvType hvType,
                                                 Identifiable sourceObject,
                                                 @N TransporterHost sTransporterHost,
                                                 @N TransporterHost tTransporterHost,
                                                 @N TransporterHost proxyTransporterHost,
                                                 @N TransporterHost proxyTargetTransporterHost,
                                                 @N Identifiable sourceHost,
                                                 @N Identifiable targetHost,
                                                 SourceObject sourceObjectConfig,
                                                 boolean useRemoteHostnameResolution) throws Exception {
        boolean hasSourceTransporter = sTransporterHost != null;
        boolean hasTargetTransporter = tTransporterHost != null;
        // Equal ids mean one transporter serves both ends, so the target checks below are skipped.
        boolean isSameTransporter = hasSourceTransporter && hasTargetTransporter &&
                sTransporterHost.getId().equals(tTransporterHost.getId());

        // Checks run in order: accessibility and liveness through the proxy, then hypervisor
        // support where a host exists, then reachability. Each failure logs a reason and returns
        // false. No alarm is raised here, so callers raise their own.
        if (hasSourceTransporter && (
                !sTransporterHost.isAccessible() ||
                !isTransporterAlive(sTransporterHost, proxyTransporterHost))) {
            alerter.l7info(Options.prefixedBy(job, sourceObject),
                    "services.transporter.selection.vm.ahdoc.source.not.accessible",
                    sTransporterHost.getName(),
                    sTransporterHost.isOutdated());
            return false;
        }

        if (!isSameTransporter && hasTargetTransporter && (
                !tTransporterHost.isAccessible() ||
                !isTransporterAlive(tTransporterHost, proxyTargetTransporterHost))) {
            alerter.l7info(Options.prefixedBy(job, sourceObject),
                    "services.transporter.selection.vm.ahdoc.target.not.accessible",
                    tTransporterHost.getName(),
                    tTransporterHost.isOutdated());
            return false;
        }

        if (hasSourceTransporter && sourceHost != null && !isTransporterSupportsHvType(sTransporterHost, hvType)) {
            alerter.l7info(Options.prefixedBy(job, sourceObject),
                    "services.transporter.selection.vm.ahdoc.source.not.support",
                    sTransporterHost.getName(), hvType);
            return false;
        }

        if (!isSameTransporter && hasTargetTransporter && targetHost != null && !isTransporterSupportsHvType(tTransporterHost, hvType)) {
            alerter.l7info(Options.prefixedBy(job, sourceObject),
                    "services.transporter.selection.vm.ahdoc.target.not.support",
                    tTransporterHost.getName(), hvType);
            return false;
        }

        // A single transporter with no hosts has nothing to reach.
        if (isSameTransporter && sourceHost == null && targetHost == null) {
            return true;
        }

        // The setting skips all reachability checks below, once the accessibility, liveness and
        // hypervisor checks have passed.
        if (shouldSkipManualTransporterDataPathValidation()) {
            return true;
        }

        /* Resolve, whether one manually selected transporter can access the hosts */
        if (isSameTransporter) {
            /* Always allow a transporter in Auto Powered-Off mode */
            if (isAutoPoweredOff(sTransporterHost)) {
                return true;
            }

            // The single transporter probes all addresses of both hosts in one request, and any
            // one reachable address is enough.
            String[] sourceHostAddresses = sourceHost != null ?
                    getHostAddresses((VirtualHost) sourceHost) : null;
            String[] targetHostAddresses = targetHost != null ?
                    getHostAddresses((VirtualHost) targetHost) : null;

            List<HostInfo> hostsToCheck = new ArrayList<HostInfo>(3);

            if (sourceHostAddresses != null) {
                Integer port = getConnectionPort((VirtualHost) sourceHost);
                for (String address : sourceHostAddresses) {
                    hostsToCheck.add(
                            new HostInfo(sourceHost.getName(), address, port, useRemoteHostnameResolution,
                                    PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) sourceHost)))
                    );
                }
            }

            if (targetHostAddresses != null) {
                Integer port = getConnectionPort((VirtualHost) targetHost);
                for (String address : targetHostAddresses) {
                    hostsToCheck.add(
                            new HostInfo(targetHost.getName(), address, port, useRemoteHostnameResolution,
                                    PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) targetHost)))
                    );
                }
            }

            if (hostsToCheck.isEmpty()) {
                alerter.l7info(Options.prefixedBy(job, sourceObject),
                        "services.transporter.selection.vm.ahdoc.no.host.address");
                return false;
            }

            TransporterAvailableForJobsRequest checkRequest = new TransporterAvailableForJobsRequest(sTransporterHost,
                    proxyTransporterHost, hostsToCheck);

            TransporterAvailableForResponse transporterAvailableForResponse =
                    transporterService.isTransporterAvailableFor(checkRequest);

            if (!transporterAvailableForResponse.isTransporterAvailable()) {
                alerter.l7info(Options.prefixedBy(job, sourceObject),
                        "services.transporter.selection.vm.ahdoc.not.available",
                        sTransporterHost.getName());
                return false;
            }

            for (AvailabilityInfo availabilityInfo :
                    transporterAvailableForResponse.getAvailabilityInfo().values()) {
                if (availabilityInfo.isAvailable()) {
                    return true;
                }
            }

            alerter.l7info(Options.prefixedBy(job, sourceObject),
                    "services.transporter.selection.vm.ahdoc.no.host.available",
                    sTransporterHost.getName());
            return false;
        } else if (!isAutoPoweredOff(sTransporterHost) && !isAutoPoweredOff(tTransporterHost)) {
            if (hasSourceTransporter && hasTargetTransporter) {
                ManualTransporterValidationResponse sourceTransporterResponse =
                        validateManualTransporter(sTransporterHost, tTransporterHost, proxyTransporterHost,
                                (VirtualHost) sourceHost, useRemoteHostnameResolution);
                boolean sourceTransporterAccessAvailable = sourceTransporterResponse.isFromTransporterAvailable();
                boolean sourceHostAccessAvailable = sourceTransporterResponse.isHostAccessAvailable();

                // A transporter that is up but cannot reach its host may still qualify through
                // hotadd for this one source object; the default hook always answers no.
                if (sourceTransporterAccessAvailable && !sourceHostAccessAvailable) {
                    Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(
                            sTransporterHost, (VirtualHost) sourceHost,
                            CollectionUtils.arl(sourceObjectConfig)
                    );

                    alerter.l7info(Options.prefixedBy(job, sourceObject),
                            "services.transporter.selection.vm.hotadd.checked.result",
                            sTransporterHost.getName(),
                            checkResult.getOne().toString()
                    );

                    sourceHostAccessAvailable = checkResult.getOne();
                }

                if (!sourceTransporterAccessAvailable || !sourceHostAccessAvailable) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject),
                            "services.transporter.selection.vm.ahdoc.path.invalid",
                            sTransporterHost.getName(),
                            sourceTransporterResponse.toString());
                    return false;
                }

                ManualTransporterValidationResponse targetTransporterResponse =
                        validateManualTransporter(tTransporterHost, sTransporterHost, proxyTargetTransporterHost,
                                (VirtualHost) targetHost, useRemoteHostnameResolution);
                boolean targetTransporterAccessAvailable = targetTransporterResponse.isFromTransporterAvailable();
                boolean targetHostAccessAvailable = targetTransporterResponse.isHostAccessAvailable();

                if (targetTransporterAccessAvailable && !targetHostAccessAvailable) {
                    Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(
                            tTransporterHost, (VirtualHost) targetHost,
                            CollectionUtils.arl(sourceObjectConfig)
                    );

                    alerter.l7info(Options.prefixedBy(job, sourceObject),
                            "services.transporter.selection.vm.hotadd.checked.result",
                            tTransporterHost.getName(),
                            checkResult.getOne().toString()
                    );

                    targetHostAccessAvailable = checkResult.getOne();
                }

                if (!targetTransporterAccessAvailable || !targetHostAccessAvailable) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject),
                            "services.transporter.selection.vm.ahdoc.path.invalid",
                            tTransporterHost.getName(),
                            targetTransporterResponse.toString()
                    );
                    return false;
                }

                // The peer link may be shown from either side; it fails only when neither
                // transporter reached the other.
                if (!sourceTransporterResponse.isToTransporterAccessAvailable() &&
                        !targetTransporterResponse.isToTransporterAccessAvailable()) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject),
                            "services.transporter.selection.vm.ahdoc.peer.invalid",
                            sTransporterHost.getName(), tTransporterHost.getName());
                    return false;
                }
            }

            return true;
        }

        return true;
    }

    /**
     * Check, whether manual transporter can connect to provided host or transporter.
     *
     * @param fromTransporter  transporter host which should be validated.
     * @param toTransporter    transporter to which this transporter should be validated.
     * @param proxyTransporter proxy used for RPC call (if any).
     * @param targetHost       which should be accessed via manual fromTransporter mapping.
     * @param useRemoteHostnameResolution whether the target host name is resolved remotely.
     * @return                 whether fromTransporter is available and whether it can access targetHost and toTransporter.
     * @throws TransporterServiceException
     */
    protected ManualTransporterValidationResponse validateManualTransporter(TransporterHost fromTransporter,
                                                                            TransporterHost toTransporter,
                                                                            TransporterHost proxyTransporter,
                                                                            @N VirtualHost targetHost,
                                                                            boolean useRemoteHostnameResolution) throws TransporterServiceException, TransporterSelectionException {
        List<HostInfo> hostsToCheck = new ArrayList<HostInfo>();

        if (targetHost != null) {
            Integer port = getConnectionPort(targetHost);

            for (String address : getHostAddresses(targetHost)) {
                hostsToCheck.add(
                        new HostInfo(targetHost.getName(), address, port, useRemoteHostnameResolution,
                                PluginDtoHelperService.toPluginType(resolveProxyTransporter(targetHost))
                        ));
            }
        }

        // The addresses that stand for the peer transporter, used to tell peer answers apart from
        // host answers.
        Set<String> targetTransporterIpSet = new HashSet<String>(2);

        // The peer is probed by host name when remote resolution is on, and by each IP otherwise.
        // Unlike detection, which sends the transporter's port for IPs, no port is sent here.
        if (getUseRemoteHostnameResolutionForTransporters()) {
            hostsToCheck.add(new HostInfo(toTransporter.getName(), toTransporter.getHost(), null, true, null)
                    .setProxyTransporter(toTransporter.getIsProxyTransporter()));
            // Check that target transporter is available from from transporter.
            targetTransporterIpSet.add(toTransporter.getHost());
        } else {
            for (InetAddress address : toTransporter.getIpAddresses()) {
                hostsToCheck.add(new HostInfo(toTransporter.getName(),
                        address.getHostAddress(), null, true, null).setProxyTransporter(toTransporter.getIsProxyTransporter()));
                targetTransporterIpSet.add(address.getHostAddress());
            }
        }

        TransporterAvailableForJobsRequest request = new TransporterAvailableForJobsRequest(
                fromTransporter, proxyTransporter, hostsToCheck);
        TransporterAvailableForResponse response =
                transporterService.isTransporterAvailableFor(request);

        // An unreachable from-transporter sets all three flags to false.
        if (!response.isTransporterAvailable()) {
            return new ManualTransporterValidationResponse(false, false, false);
        }

        boolean isTargetTransporterAccessAvailable = false;
        // Host access counts as given when there is no host to reach.
        boolean isHostAccessAvailable = targetHost == null;

        // Available addresses are either target transporter addresses or target host addresses.
        for (AvailabilityInfo availabilityInfo : response.getAvailabilityInfo().values()) {
            if (availabilityInfo.isAvailable()) {
                // Any available address outside the peer's set counts as host access. An address
                // shared by a host and the peer counts only for the peer.
                if (targetTransporterIpSet.contains(availabilityInfo.getAddress())) {
                    isTargetTransporterAccessAvailable = true;
                } else {
                    isHostAccessAvailable = true;
                }
            }
        }

        return new ManualTransporterValidationResponse(true, isHostAccessAvailable, isTargetTransporterAccessAvailable);
    }

    /**
     * Checks a configured source in this order. Auto-powered-off passes at once, and the
     * transporter must be alive and be a source-host candidate. For a same-transporter job that is
     * enough. With a fixed target it must link to that target. Otherwise it must link to a target
     * candidate or be one itself. On failure the alarm follows the mode: NONE gives EventJoex29,
     * CUSTOM a replacement-aware alarm, anything else a manual-transporter alarm.
     */
    private boolean validateSourceTransporter(TransporterHost transporterHost,
                                              @N TransporterHost replacementTransporterHost,
                                              CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode,
                                              Job job,
                                              @N SiteRecoveryAction siteRecoveryAction,
                                              EventConstants.ACTIVITY activity,
                                              Identifiable sourceHost, Identifiable sourceVm,
                                              Map<Long, TransporterFitnessResult> transporterToSourceHost,
                                              Map<Long, TransporterFitnessResult> transporterToTargetHost,
                                              Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
                                              boolean isTargetTransporterSame,
                                              boolean tTransporterFixed,
                                              TransporterHost tTransporterHost,
                                              SourceObjectInfo srcInfo,
                                              CommonConstants.HvType hvType) {
        if (isAutoPoweredOff(transporterHost)) {
            // Always allow a transporter in Auto Powered-Off mode
            return true;
        }

        // Check that the transporter is alive.
        if (!isTransporterAlive(transporterHost, null)) {
            if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceVm));

                alarmTransporterNotAvailable(job, transporterHost, sourceVm, descriptor,
                        new EventJoex29(job, siteRecoveryAction, transporterHost, sourceVm, descriptor));
            } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, transporterHost,
                        replacementTransporterHost));
            } else {
                alarm(new ManualTransporterNotAvailableAlarm(job, siteRecoveryAction, transporterHost));
            }
            return false;
        }

        // Check if the source host is accessible.
        if (!canAccessHost(transporterHost, transporterToSourceHost.values())) {
            // Host access was judged from the candidate map built by job detection, with no new
            // probe; the alarm follows the replacement mode.
            if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, sourceVm,
                        describe(activity, hvType, InventoryTypeService.toVid(sourceVm))));
            } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                alarm(new EventJoex125(job, siteRecoveryAction, transporterHost, replacementTransporterHost,
                        sourceHost, srcInfo, describe(activity, hvType, srcInfo.getVid())));
            } else {
                alarm(new ManualTransporterCannotConnectToHostAlarm(job, siteRecoveryAction, transporterHost,
                        sourceHost, srcInfo, describe(activity, hvType)));
            }
            return false;
        }

        // The same transporter on both sides needs no transporter-to-transporter check.
        if (isTargetTransporterSame) {
            return true;
        }

        // A fixed target transporter must be reachable from this transporter.
        if (tTransporterFixed) {
            if (canAccessTransporter(transporterHost, tTransporterHost, transporterToTransporter)) {
                return true;
            }
            if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, sourceVm,
                        describe(activity, hvType, InventoryTypeService.toVid(sourceVm))));
            } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                alarm(new EventJoex126(job, siteRecoveryAction, transporterHost, replacementTransporterHost, tTransporterHost,
                        srcInfo, describe(activity, hvType, srcInfo.getVid())));
            } else {
                alarm(new ManualTransporterCannotConnectToFixedTransporterAlarm(job, siteRecoveryAction, transporterHost, tTransporterHost,
                        srcInfo, describe(activity, hvType)));
            }
            return false;
        }

        if (canAccessTransporters(transporterToTargetHost, transporterToTransporter, transporterHost)) {
            return true;
        }

        if (transporterToTargetHost.containsKey(transporterHost.getId())) {
            // This transporter can reach the target host itself
            return true;
        }

        if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
            alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, sourceVm,
                    describe(activity, hvType, InventoryTypeService.toVid(sourceVm))));
        } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
            alarm(new EventJoex127(job, siteRecoveryAction, transporterHost, replacementTransporterHost,
                    srcInfo, describe(activity, hvType, srcInfo.getVid())));
        } else {
            alarm(new ManualTransporterCannotBeUsedAlarm(job, siteRecoveryAction, transporterHost, srcInfo, describe(activity, hvType)));
        }

        return false;
    }

    /**
     * Mirror of validateSourceTransporter for the target, with differences. It is protected and
     * has no same-transporter shortcut. An auto-powered-off transporter skips every check and
     * reaches the final true.
     */
    protected boolean validateTargetTransporter(TransporterHost transporterHost, @N TransporterHost replacementTransporterHost,
            CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode, Job job, @N SiteRecoveryAction siteRecoveryAction,
            EventConstants.ACTIVITY activity, Identifiable targetHost, Identifiable sourceVm,
            Map<Long, TransporterFitnessResult> transporterToSourceHost,
            Map<Long, TransporterFitnessResult> transporterToTargetHost,
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter, boolean sTransporterFixed,
            TransporterHost sTransporterHost, SourceObjectInfo srcInfo, CommonConstants.HvType hvType) {
        if (isAutoPoweredOff(transporterHost)) {
            // Do not check transporter access when his host is in auto powered off state
        } else if (!isTransporterAlive(transporterHost, null)) {
            if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceVm));
                alarmTransporterNotAvailable(job, transporterHost, sourceVm, descriptor,
                        new EventJoex29(job, siteRecoveryAction, transporterHost, sourceVm, descriptor));
            } else if (manualSelectReplacementTransporter(replacementTransporterMode))
                alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, transporterHost,
                        replacementTransporterHost));
            else
                alarm(new ManualTransporterNotAvailableAlarm(job, siteRecoveryAction, transporterHost));
            return false;
        } else if (!canAccessHost(transporterHost, transporterToTargetHost.values())) {
            if (useOnlyPrimaryTransporter(replacementTransporterMode))
                alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, sourceVm,
                        describe(activity, hvType, InventoryTypeService.toVid(sourceVm))));
            else if (manualSelectReplacementTransporter(replacementTransporterMode))
                alarm(new EventJoex125(job, siteRecoveryAction, transporterHost, replacementTransporterHost, targetHost, srcInfo,
                        describe(activity, hvType, srcInfo.getVid())));
            else
                alarm(new ManualTransporterCannotConnectToHostAlarm(job, siteRecoveryAction, transporterHost, targetHost, srcInfo,
                        describe(activity, hvType)));
            return false;
        } else if (sTransporterFixed) {
            if (canAccessTransporter(sTransporterHost, transporterHost, transporterToTransporter))
                return true;
            if (useOnlyPrimaryTransporter(replacementTransporterMode))
                alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, sourceVm,
                        describe(activity, hvType, InventoryTypeService.toVid(sourceVm))));
            else if (manualSelectReplacementTransporter(replacementTransporterMode))
                alarm(new EventJoex126(job, siteRecoveryAction, transporterHost, replacementTransporterHost, sTransporterHost, srcInfo,
                        describe(activity, hvType, srcInfo.getVid())));
            else
                alarm(new ManualTransporterCannotConnectToFixedTransporterAlarm(job, siteRecoveryAction, transporterHost,
                        sTransporterHost, srcInfo, describe(activity, hvType)));
            return false;
        } else {
            if (canAccessTransporters(transporterToSourceHost, transporterToTransporter, transporterHost))
                return true;
            if (transporterToSourceHost.containsKey(transporterHost.getId()))
                return true;
            if (useOnlyPrimaryTransporter(replacementTransporterMode))
                alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, sourceVm,
                        describe(activity, hvType, InventoryTypeService.toVid(sourceVm))));
            else if (manualSelectReplacementTransporter(replacementTransporterMode))
                alarm(new EventJoex127(job, siteRecoveryAction, transporterHost, replacementTransporterHost, srcInfo,
                        describe(activity, hvType, srcInfo.getVid())));
            else
                alarm(new ManualTransporterCannotBeUsedAlarm(job, siteRecoveryAction, transporterHost, srcInfo,
                        describe(activity, hvType)));
            return false;
        }
        return true;
    }

    /**
     * Locks the pair plus the job's proxy, builds the load map and asks the service for load,
     * passing releaseLoadBalancingLock as the request's callback. STOPPED or CANCELLED unlock and
     * return a stopped response. REQUEST_EXPIRED or any other non-SATISFIED result unlocks and
     * fails with the result as reason. On success the power-state hook runs and the locks travel
     * in the response, for unlockTransporters to release later.
     */
    protected SelectAndLockTransportersResponse assignTransporterLoad(Job job, JobOptions options, Identifiable sourceObject,
            StopListener stopHandler, LoadResult transporterLoadResult, boolean lockSourceTransporter, boolean lockTargetTransporter,
            Integer diskCount, TransporterHost sTransporterHost, TransporterHost tTransporterHost) {
        List<LockContainer> lockContainers = null;
        try {
            TransporterHost proxyTransporterHost = jobService.getProxyTransporter(options);
            lockContainers = lockTransporters(sTransporterHost, tTransporterHost, proxyTransporterHost, job);
            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);
            proxyTransporterHost = gr.reattach(proxyTransporterHost);

            Map<Long, LoadDetailsRequestHolder> loadMap = createTransporterLoadMap(lockSourceTransporter, lockTargetTransporter, diskCount,
                    sTransporterHost, tTransporterHost, proxyTransporterHost);
            AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterJobLoad(new AssignTransporterJobLoadRequest(
                    transporterLoadResult, loadMap, job.isRecoveryJob(), this::releaseLoadBalancingLock));
            AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();
            if (loadResponseResult != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                if (loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED
                        || loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED) {
                    alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.load.stopped");
                    unlock(lockContainers);
                    return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
                }
                if (loadResponseResult == AssignTransporterLoadResponse.RESULT.REQUEST_EXPIRED) {
                    alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.load.expired");
                    unlock(lockContainers);
                    return SelectAndLockTransportersResponse.fail(false, loadResponseResult + "");
                }
                alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.load.fail");
                unlock(lockContainers);
                return SelectAndLockTransportersResponse.fail(false, loadResponseResult + "");
            }

            handleTransporterPowerState(sTransporterHost, tTransporterHost, sourceObject, false);

            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);
            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.detected", sTransporterHost.getName(),
                    tTransporterHost.getName());

            return SelectAndLockTransportersResponse.success(sTransporterHost, tTransporterHost, loadResponse.getAllocatedLoad(),
                    lockContainers);
        } catch (Throwable t) {
            // Errors release any locks taken. fail's flag is true only when no lock list was
            // created, that is when the proxy lookup or the locking itself threw.
            alerter.error(t);
            unlock(lockContainers);
            return SelectAndLockTransportersResponse.fail(lockContainers == null, t);
        }
    }

    /**
     * Runs job-wide detection on demand. With no detection response it fails. If the shared
     * response is still deferred, detection runs while holding that response object's monitor, so
     * callers sharing it run detection one at a time, and the result is stored into it. It returns
     * a stopped or failed response when detection stopped or found nothing, and null to go on
     * otherwise.
     */
    private SelectAndLockTransportersResponse initializeDeferredResponse(Job job, SelectAndLockTransportersRequest request)
            throws TransporterSelectionException {
        TransporterDetectionResponse jobDetectionResponse = request.getTransporterDetectionResponse();
        if (request.getTransporterDetectionResponse() == null) {
            alerter.l7warn("notification.joex18.text");
            return SelectAndLockTransportersResponse.fail(false);
        } else {
            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (request.getTransporterDetectionResponse()) {
                if (jobDetectionResponse.isDeferredResponse()) {
                    SourceObjectInfo srcInfo = request.getSrcInfo();
                    alerter.l7warn(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.ahdoc.start");
                    List<? extends SourceObject> sourceObjects;
                    try {
                        sourceObjects = request.getSourceObjects();
                    } catch (Throwable t) {
                        alerter.error(t);
                        return SelectAndLockTransportersResponse.fail(true);
                    }
                    DetectTransportersRequest detectionRequest = (DetectTransportersRequest) new DetectTransportersRequest().setJob(job)
                            .setSiteRecoveryAction(request.getSiteRecoveryAction()).setSourceObjects(sourceObjects)
                            .setHvType(request.getHvType()).setActivity(request.getActivity()).setStopListener(request.getStopListener());
                    TransporterDetectionResponse detectionResponse = detectTransporters(detectionRequest);
                    jobDetectionResponse.initializeDeferred(detectionResponse);
                    if (detectionResponse.isStopped()) {
                        alerter.l7warn(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.load.stopped");
                        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
                    }
                    if (!detectionResponse.hasAvailableTransporters()) {
                        alerter.l7warn(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.load.fail");
                        return SelectAndLockTransportersResponse.fail(false);
                    }
                }
            }

            return null;
        }
    }

    /**
     * True when the two transporters are the same or either one reached the other in probing.
     */
    protected boolean canAccessTransporter(TransporterHost sourceTransporterHost, TransporterHost targetTransporterHost,
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter) {
        TransporterFitnessResult peerTfr = getTransporterLinkFitness(sourceTransporterHost, targetTransporterHost, transporterToTransporter);
        return (peerTfr != null);
    }

    /**
     * Equal ids give a zero-fitness result at the target's host. Otherwise the source's own probe
     * list is searched first, then the target's, so the fitness measured from the source wins when
     * both exist.
     */
    private TransporterFitnessResult getTransporterLinkFitness(TransporterHost sourceTransporterHost,
            TransporterHost targetTransporterHost, Map<Long, List<TransporterFitnessResult>> transporterToTransporter) {
        if (sourceTransporterHost.getId().equals(targetTransporterHost.getId()))
            return new TransporterFitnessResult(targetTransporterHost, 0, targetTransporterHost.getHost());

        List<TransporterFitnessResult> accesiblePeers = transporterToTransporter.get(sourceTransporterHost.getId());
        if (accesiblePeers != null)
            for (TransporterFitnessResult tfr : accesiblePeers) {
                if (tfr.getTransporterHost().getId().equals(targetTransporterHost.getId()))
                    return tfr;
            }

        accesiblePeers = transporterToTransporter.get(targetTransporterHost.getId());
        if (accesiblePeers != null)
            for (TransporterFitnessResult tfr : accesiblePeers) {
                if (tfr.getTransporterHost().getId().equals(sourceTransporterHost.getId()))
                    return tfr;
            }

        return null;
    }

    /**
     * Checks if {@code transporterHost} is connecting to {@code candidateTransporters}
     *
     * @param candidateTransporters
     * @param transporterToTransporter
     * @param transporterHost
     * @return the answer to the question - if {@code transporterHost} is connecting to {@code candidateTransporters}
     */
    protected boolean canAccessTransporters(Map<Long, TransporterFitnessResult> candidateTransporters,
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter, TransporterHost transporterHost) {

        // An empty candidate map never grants access. Both probe directions count.
        if (candidateTransporters == null || candidateTransporters.isEmpty())
            return false;

        // check if current transporter is connecting to the candidates
        List<TransporterFitnessResult> peers = transporterToTransporter.get(transporterHost.getId());
        if (peers != null && !peers.isEmpty())
            for (TransporterFitnessResult tfr : peers)
                if (candidateTransporters.containsKey(tfr.getTransporterHost().getId()))
                    return true;

        // check if candidates are connecting to the current transporter
        for (Long id : transporterToTransporter.keySet()) {
            if (id.equals(transporterHost.getId()))
                continue;
            // Reverse direction: a candidate whose own probe list contains transporterHost.
            for (TransporterFitnessResult tfr : transporterToTransporter.get(id))
                if (candidateTransporters.containsKey(id) && transporterHost.getId().equals(tfr.getTransporterHost().getId()))
                    return true;
        }

        return false;
    }

    /**
     * Checks if {@code transporterHost} is connecting to any host inside {@code transporterToHost}
     *
     * @param transporterHost
     *            - the transporterHost being checked
     * @param transporterToHost
     *            - the hosts to be checked
     * @return the answer to the question - if {@code transporterHost} is connecting to any host inside {@code transporterToHost}
     */
    private boolean canAccessHost(TransporterHost transporterHost, Collection<TransporterFitnessResult> transporterToHost) {
        // Compares ids only, against the candidates from detection; nothing is probed again.
        for (TransporterFitnessResult tfr : transporterToHost)
            if (tfr.getTransporterHost().getId().equals(transporterHost.getId()))
                return true;

        return false;
    }

    /**
     * An auto-powered-off transporter counts as alive without any call. Any error from the
     * availability call is logged and counts as not alive.
     */
    protected boolean isTransporterAlive(TransporterHost transporterHost, TransporterHost proxyTransporter) {
        try {
            return isAutoPoweredOff(transporterHost) ? true
                    : transporterService.isTransporterAvailable(transporterHost, proxyTransporter);
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * ALL uses the job-wide source or target transporter. CUSTOM uses the first mapping of the
     * matching side kind for a candidate, trying candidates in order and mappings in list order
     * within each. A matching mapping with a null transporter stops only the inner loop, so later
     * candidates are still tried. Other types give null.
     */
    protected TransporterHost getManuallyConfiguredTransporter(JobOptions options, Identifiable[] candidates, boolean isSource)
            throws Exception {
        TransporterHost transporterHost = null;
        switch (options.getTransporterType()) {
        case ALL:
            transporterHost = isSource ? getSourceTransporterHost(options) : getTargetTransporterHost(options);
            break;
        case CUSTOM:
            if (candidates.length > 0) {
                List<TransporterMapping> customMapping = getTransporterMappings(options);
                for (Identifiable candidate : candidates) {
                    for (TransporterMapping mapping : customMapping) {
                        if (isSource == mapping.isSourceKind() && hasMappingFor(mapping, candidate)) {
                            transporterHost = mapping.getTransporterHost();
                            break;
                        }
                    }

                    if (transporterHost != null)
                        break;
                }
            }
            break;
        default:
            break;
        }
        return transporterHost;
    }

    /**
     * Fills only null ends. A same-transporter job sets the target to the source, even when the
     * target was already set.
     */
    protected Pair<TransporterHost, TransporterHost> getManuallyConfiguredTransporters(Job job, JobOptions options,
            SourceObjectInfo srcInfo, TransporterHost sTransporterHost, TransporterHost tTransporterHost, boolean isTargetTransporterSame,
            Identifiable[] sourceLuObjects, Identifiable[] targetLuObjects) throws Exception {

        if (sTransporterHost == null) {
            sTransporterHost = getManuallyConfiguredTransporter(options, sourceLuObjects, true);
            if (sTransporterHost != null)
                alerter.l7info(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.source.manual", sTransporterHost.getName());
        }

        if (isTargetTransporterSame) {
            tTransporterHost = sTransporterHost;
        } else {
            if (tTransporterHost == null) {
                tTransporterHost = getManuallyConfiguredTransporter(options, targetLuObjects, false);
                if (tTransporterHost != null)
                    alerter.l7info(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.target.manual",
                            tTransporterHost.getName());
            }
        }
        return new ImmutablePair<>(sTransporterHost, tTransporterHost);
    }

    /**
     * These four getters read the job-option transporter through an ExecuteAndReturnClosure. Each
     * returns the primary or replacement transporter of the given side, or null when none is set.
     */
    private TransporterHost getSourceTransporterHost(JobOptions options) throws Exception {
        return (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                JobOptions innerJobOptions = gr.reattach(options);
                return (T) gr.reattach(innerJobOptions.getSourceTransporterHost());
            }
        });
    }

    private TransporterHost getSourceReplacementTransporterHost(JobOptions options) throws Exception {
        return (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                JobOptions innerJobOptions = gr.reattach(options);
                return (T) gr.reattach(innerJobOptions.getSourceReplacementTransporterHost());
            }
        });
    }

    protected TransporterHost getTargetTransporterHost(JobOptions options) throws Exception {
        return (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                JobOptions innerJobOptions = gr.reattach(options);
                return (T) gr.reattach(innerJobOptions.getTargetTransporterHost());
            }
        });
    }

    private TransporterHost getTargetReplacementTransporterHost(JobOptions options) throws Exception {
        return (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                JobOptions innerJobOptions = gr.reattach(options);
                return (T) gr.reattach(innerJobOptions.getTargetReplacementTransporterHost());
            }
        });
    }

    /**
     * Returns the job's mapping list read inside the closure; the size() call is kept for its side
     * effect, as its comment says.
     */
    protected List<TransporterMapping> getTransporterMappings(JobOptions options) throws Exception {
        return (List<TransporterMapping>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                JobOptions innerJobOptions = gr.reattach(options);
                List<TransporterMapping> transporterMappings = innerJobOptions.getTransporterMapping();
                // touch the lazy collection so it is loaded inside the read
                transporterMappings.size();
                return (T) transporterMappings;
            }
        });
    }

    /**
     * Returns the first mapping of the requested side that matches any given object, trying
     * objects in order. It returns null when there are no objects or no match. The mapping list is
     * read through a nested closure inside this one.
     */
    public TransporterMapping getCustomTransporterMapping(JobOptions options, boolean isSource, Identifiable... sourceLuObjects)
            throws Exception {
        return (TransporterMapping) gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                if (sourceLuObjects.length > 0) {
                    List<TransporterMapping> customMapping = getTransporterMappings(options);
                    for (Identifiable sourceLuObject : sourceLuObjects) {
                        for (TransporterMapping mapping : customMapping) {
                            if (isSource != mapping.isSourceKind() || !hasMappingFor(mapping, sourceLuObject))
                                continue;
                            return (T) mapping;
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Deduplicates by id for the alarm lists. The result's order follows the HashMap, not the
     * input.
     */
    protected List<TransporterHost> extractUniqueTransporterHosts(Collection<TransporterFitnessResult> list) {
        Map<Long, TransporterHost> transporterList = new HashMap<>(2);
        for (TransporterFitnessResult tfr : list)
            transporterList.put(tfr.getTransporterHost().getId(), tfr.getTransporterHost());
        return new ArrayList<>(transporterList.values());
    }

    /**
     * Every alarm from this class is raised as an error with the JOB_EXECUTION source.
     */
    protected void alarm( AbstractJobEvent event ) {
        this.alerter.alarmError( EventConstants.SOURCE.JOB_EXECUTION, event );
    }

    /**
     * Raises EventNovpn1 instead of the given alarm when the service reports a connection error
     * that maps to a certificate reason key.
     */
    protected void alarmTransporterNotAvailable( Job job, TransporterHost transporterHost, Identifiable sourceItem, JobTypeDescriptor descriptor, AbstractJobEvent notAvailable ) {
        String reasonKey = getCertificateVerificationReasonKey( transporterService.getTransporterConnectionError(
                transporterHost ) );
        alarm( reasonKey == null ? notAvailable : new EventNovpn1( job, sourceItem, transporterHost, descriptor,
                Lang.get( reasonKey ) ) );
    }

    /**
     * Only two errors map to a key. Null and every other error give null, and the caller then
     * keeps its default alarm.
     */
    static String getCertificateVerificationReasonKey( TransporterConstants.TRANSPORTER_CONNECTION_ERROR error ) {
        if ( error == null ) {
            return null;
        } else {
            String s;
            switch ( error ) {
                case CERTIFICATE_FORGED:
                    s = "services.transporter.reason.certificate.integrity.verification.failed";
                    break;
                case CERTIFICATE_CHAIN_FORGED:
                    s = "services.transporter.reason.ca.chain.verification.failed";
                    break;
                default:
                    s = null;
            }

            return s;
        }
    }

    protected JobTypeDescriptor describe( EventConstants.ACTIVITY activity, CommonConstants.HvType hvType ) {
        return eventRenderingService.describe( activity, hvType );
    }

    /**
     * Plain membership test, so a transporter with no listed types supports none.
     */
    protected boolean isTransporterSupportsHvType( TransporterHost th, CommonConstants.HvType hvType ) {
        return th.getSupportedHvTypes().contains( hvType );
    }

    /**
     * Null is not auto-powered-off. A transporter counts as auto-powered-off when its state
     * records that or the service reports it is powering off. Such transporters skip the liveness
     * and reachability checks elsewhere.
     */
    protected boolean isAutoPoweredOff( @N final TransporterHost th ) {
        if ( th == null ) {
            return false;
        } else {
            return th.getStateInfo().getWasAutoPoweredOff() || this.transporterService.isPoweringOff( th );
        }
    }

    /**
     * Errors are logged and give an empty array, so callers treat the host as having no addresses.
     */
    protected String[] getHostAddresses( final VirtualHost host ) {
        try {
            return gr.readAndReturn( new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualHost h = gr.reattach( host );
                    return (T) h.getAddresses();
                }
            } );
        } catch ( Exception e ) {
            this.alerter.error( e );
        }
        return new String[0];
    }

    /**
     * Errors are logged and give null, which HostInfo then receives as the port.
     */
    protected Integer getConnectionPort( final VirtualHost host ) {
        try {
            return gr.readAndReturn( new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualHost h = gr.reattach( host );
                    return (T) h.getConnectionPort();
                }
            } );
        } catch ( Exception e ) {
            this.alerter.error( e );
        }
        return null;
    }

    /**
     * Compares each candidate's vid with the mapping's source vid; any one match is enough.
     */
    protected Boolean hasMappingFor( final TransporterMapping mapping, final Identifiable... candidates ) throws Exception {
        return gr.readAndReturn( new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                TransporterMapping m = gr.reattach( mapping );
                String sourceVid = m.getSourceVid();
                for ( Identifiable i : candidates ) {
                    i = gr.reattach( i );
                    String candidateVid = InventoryTypeService.toVid( i );
                    if ( candidateVid.equals( sourceVid ) )
                        return (T) Boolean.TRUE;
                }
                return (T) Boolean.FALSE;
            }
        } );
    }

    /**
     * Host of a VM, read in one closure; errors are wrapped as TransporterSelectionException.
     */
    protected VirtualHost getHost( final VirtualMachine vm ) throws TransporterSelectionException {
        try {
            return gr.readAndReturn( new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine v = gr.reattach( vm );
                    return (T) gr.reattach( (v.getHost()) );
                }
            } );
        } catch ( Exception e ) {
            throw new TransporterSelectionException( e );
        }
    }

    /**
     * Gathers the first source LU vid and the target LU vid of each object. A source without LU
     * objects adds nothing, and an object whose lookup throws is logged and skipped without
     * stopping the rest.
     */
    protected Set<String> collectSourceAndTargetLuVids( List<SourceObjectVids> sourceObjects ) {
        Set<String> luVids = new HashSet<String>();
        for ( SourceObjectVids so : sourceObjects ) {
            try {
                Identifiable[] sourceLus = getSourceLuObjects( InventoryUtils.getExisting( gr,
                        so.getSourceVid() ) );
                if ( sourceLus.length > 0 )
                    luVids.add( InventoryTypeService.toVid( sourceLus[0] ) );
                if ( !StringUtils.isEmpty( so.getTargetLuVid() ) )
                    luVids.add( so.getTargetLuVid() );
            } catch ( TransporterSelectionException e ) {
                this.alerter.error( e );
            }
        }
        return luVids;
    }

    /**
     * Hotadd hooks: never forced, never allowed, never hotadd-only, and the check answers (false,
     * 0). By default hotadd plays no part in selection.
     */
    protected boolean forceHotAdd( JobOptions options ) {
        return false;
    }

    protected boolean allowHotAdd( JobOptions options ) {
        return false;
    }

    protected Boolean isHotAddOnlySupported( TransporterHost transporterHost, VirtualHost host, SourceObject sourceObject, boolean isSource ) throws TransporterSelectionException {
        return false;
    }

    protected Pair<Boolean, Float> canUseHotAddForAtLeastOneSourceObject( TransporterHost th, VirtualHost host, List<? extends SourceObject> sourceObjects ) {
        return new ImmutablePair<Boolean, Float>( false, 0f );
    }

    /**
     * Default alarm for a forbidden replacement names only transporterHost; jobType,
     * otherTransporterHost and sourceLu are not used by this default.
     */
    protected void notifyReplacementTransporterError( Job job, SiteRecoveryAction siteRecoveryAction, Job.TYPE jobType, CommonConstants.HvType hvType, TransporterHost transporterHost, TransporterHost otherTransporterHost, Identifiable sourceLu, Identifiable sourceObject, EventConstants.ACTIVITY activity ) {
        alarm( new EventJoex29( job, siteRecoveryAction, transporterHost, sourceObject, describe( activity, hvType, InventoryTypeService.toVid( sourceObject ) ) ) );
    }

    /**
     * Read on every call, so a settings change applies to the next selection; it logs only when
     * the option is on.
     */
    protected boolean getUseRemoteHostnameResolutionForHosts() {
        boolean value = settingsService.getBooleanValue( "system.job.resolve.host.hostname.on.transporter", false );
        if ( value ) {
            this.alerter.l7info( "services.transporter.selection.remote.resolution.forced.for.host" );
        }
        return value;
    }

    /**
     * Same pattern for transporter names; it decides whether detection and manual validation probe
     * transporters by host name or by IP.
     */
    protected boolean getUseRemoteHostnameResolutionForTransporters() {
        boolean value = settingsService.getBooleanValue( "system.job.resolve.transporter.hostname.on.transporter", false );
        if ( value ) {
            this.alerter.l7info( "services.transporter.selection.remote.resolution.forced.for.transporter" );
        }
        return value;
    }

    /**
     * Read per validation; when on, validateManualTransporters skips every reachability probe.
     */
    protected boolean shouldSkipManualTransporterDataPathValidation() {
        boolean value = settingsService.getBooleanValue( "system.job.skip.manual.transporter.data.path.validation",
                false );
        if ( value ) {
            this.alerter.l7info( "services.transporter.selection.skip.manual.transporter.data.path.validation" );
        }
        return value;
    }

    protected JobTypeDescriptor describe( EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, String vid ) {
        return eventRenderingService.describe( activity, hvType, vid );
    }

    /**
     * Reads the variation mode as the system user, with PERCENTAGE as the default. The value
     * defaults to 50 for the threshold and 10 for the percent. An unrecognized mode string makes
     * Enum.valueOf throw IllegalArgumentException inside the closure.
     */
    private Pair<CommonConstants.TRANSPORTER_VARIATION_MODE, Integer> getTransporterDataPathCostVariation() {
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                CommonConstants.TRANSPORTER_VARIATION_MODE variationMode = CommonConstants.TRANSPORTER_VARIATION_MODE.valueOf(
                        settingsService.getStringValue(
                                "system.transporter.load.path.cost.variation.option",
                                CommonConstants.TRANSPORTER_VARIATION_MODE.PERCENTAGE.name() ) );
                Integer variationValue;
                if ( CommonConstants.TRANSPORTER_VARIATION_MODE.THRESHOLD.equals( variationMode ) ) {
                    variationValue = settingsService.getIntegerValue(
                            "system.transporter.load.path.cost.variation.threshold",
                            50 );
                } else {
                    variationValue = settingsService.getIntegerValue(
                            "system.transporter.load.path.cost.variation.percent",
                            10 );
                }

                return (T) new ImmutablePair<CommonConstants.TRANSPORTER_VARIATION_MODE, Integer>(
                        variationMode,
                        variationValue );
            }
        }.runAsSystemNoException();
    }

    /**
     * True means skip. That is the case when the job has a pool and the transporter is neither
     * fixed by a repository or backup nor a member of that pool. The skip is logged here.
     */
    protected boolean isTransporterNotInPoolOrBelongsToRepository( final JobOptions jobOptions, final TransporterHost transporterHost, final Set<String> transporterVids ) {
        if ( jobOptions.getTransporterPool() != null &&
                !transporterVids.contains( InventoryTypeService.toVid( transporterHost ) ) && !transporterHost.belongsToPool(
                jobOptions.getTransporterPool().getId() ) ) {
            this.alerter.l7info( "services.transporter.selection.transporter.skip2", transporterHost.getName() );
            return true;
        }
        return false;
    }

    /**
     * Logs when the setting is on, even when the job's mode or type then rules single-SAN out.
     */
    protected boolean getUseSingleTransporterWithSAN( JobOptions options ) {
        boolean value = settingsService.getBooleanValue(
                "system.transporter.use.single.with.san", false );
        if ( value ) {
            this.alerter.l7info( "services.transporter.selection.transporter.single.with.san" );
        }
        return value && JobOptions.TRANSPORTER_MODE.SAN == options.getTransporterMode() &&
                JobOptions.TRANSPORTER_TYPE.AUTO == options.getTransporterType();
    }

    // Method to return a list of paths based on a cost threshold
    private List<DataPath> getPathsByThreshold( List<DataPath> sortedPath, float threshold ) {
        // The threshold is an absolute cost cap, and the int setting is widened to float. Example
        // with 50: costs 30, 45, 60 keep 30 and 45, while costs 55 and 70 keep only 55, the
        // cheapest. The list must be sorted and non-empty, as getBestDataPath provides.
        this.alerter.l7info( "services.transporter.selection.vm.found3.threshold", threshold );
        // If even the shortest path exceeds the threshold, return it
        if ( sortedPath.get( 0 ).getCost() > threshold ) {
            this.alerter.l7info( "services.transporter.selection.vm.empty4.exceeded.threshold", threshold );
            return sortedPath.subList( 0, 1 );
        }

        // Otherwise iterate from shortest to longest path and return all paths that are under the threshold cost
        for ( int i = 1; i < sortedPath.size(); i++ ) {
            if ( sortedPath.get( i ).getCost() > threshold )
                return sortedPath.subList( 0, i ); // Return all paths up to the one that exceeded the threshold
        }
        // If it reaches here all paths are under threshold so return them all
        return sortedPath;
    }

    // Method to return a list of paths based on cost percentage
    private List<DataPath> getPathsByPercentage( List<DataPath> paths, float percentage ) {
        // The cap is a percentage of the cheapest cost, and Math.abs keeps it non-negative. A
        // cheapest cost of 0 gives a cap of 0, so only paths that also cost 0 stay.
        float limitDiff = Math.abs( paths.get( 0 ).getCost() * percentage / 100.0F );
        float bestCost = paths.get( 0 ).getCost();

        this.alerter.l7info( "services.transporter.selection.vm.found3.percentage", bestCost, limitDiff, percentage );
        // Iterate from shortest to longest path and return paths where cost diff is not over the limit
        for ( int i = 1; i < paths.size(); i++ ) {
            float currentCost = paths.get( i ).getCost();
            // If the difference between the best cost and the current cost is over the limit
            if ( currentCost - bestCost > limitDiff ) {
                return paths.subList( 0, i ); // Return all paths up to the one that exceeded the limit
            }
        }
        // If it reaches here all paths are under the limit so return them all
        return paths;
    }

    /**
     * True when a source with a proxy pairs with a target that is itself a proxy transporter, or
     * when a source that is a proxy transporter pairs with a target that has a proxy.
     * Boolean.TRUE.equals treats a null flag as false.
     */
    protected boolean isSourceAndTargetViaDc( TransporterHost sTransporterHost, TransporterHost tTransporterHost, TransporterHost proxyTransporterHost, TransporterHost proxyTargetTransporterHost ) {
        boolean hasSourceTransporter = sTransporterHost != null;
        boolean hasTargetTransporter = tTransporterHost != null;
        boolean hasProxyTransporter = proxyTransporterHost != null;
        boolean hasTargetProxyTransporter = proxyTargetTransporterHost != null;

        return (hasSourceTransporter && hasProxyTransporter && hasTargetTransporter && Boolean.TRUE.equals(
                tTransporterHost.getIsProxyTransporter() )) ||
                (hasSourceTransporter && Boolean.TRUE.equals( sTransporterHost.getIsProxyTransporter() ) &&
                        hasTargetTransporter && hasTargetProxyTransporter);
    }
}
