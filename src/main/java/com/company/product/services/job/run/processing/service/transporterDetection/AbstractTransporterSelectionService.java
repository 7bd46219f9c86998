package com.company.product.services.job.run.processing.service.transporterDetection;
import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.Response;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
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
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionsAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersExistAlarm;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base selection logic. It probes each eligible transporter against the job's hosts and against
 * the other transporters. Results come back as sorted fitness lists keyed by LU or host vid, and
 * by probing transporter id.
 */
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

    @Autowired
    @Qualifier(value = "AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    protected JobService jobService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    protected BackupRepositoryService backupRepositoryService;

    @Autowired
    private BackupService backupService;

    @Autowired
    @Qualifier(value = "SettingsService")
    private SettingsService settingsService;

    private static final ReentrantLock LOAD_BALANCING_LOCK = new ReentrantLock();
    private static final int LOAD_BALANCING_LOCK_WAIT_TIME = 30;

    @Override
    public TransporterDetectionResponse detectTransporters(DetectTransportersRequest request) throws TransporterSelectionException {
        return doAutomaticTransporterDetection(request);
    }

    private TransporterDetectionResponse doAutomaticTransporterDetection(DetectTransportersRequest request) throws TransporterSelectionException {
        try {
            Job job = (Job) gr.reattach(request.getJob());
            JobOptions options = (JobOptions) gr.reattach(request.getOptions());
            CommonConstants.HvType hvType = request.getHvType();
            TransporterDetectionResponse response = new TransporterDetectionResponse();
            List<? extends SourceObject> sourceObjects = request.getSourceObjects();
            List<SourceObjectVids> sourceObjectVids = SourceObjectVids.of(sourceObjects);
            Collection<TransporterHost> initialTransporters = this.transporterService.getAllTransporters();
            // No transporters at all is reported separately from "none available", with its own
            // alarm and response.
            if (initialTransporters.isEmpty()) {
                this.alarm(new NoTransportersExistAlarm(job, request.getSiteRecoveryAction()));
                return TransporterDetectionResponse.noTransportersExist();
            } else {
                // Collected first because these transporters bypass the hypervisor-type check
                // below and the pool check in the probe loop.
                Set<String> additionalTransporterVids = this.collectRepositoryTransporters(sourceObjectVids);
                List<TransporterHost> transporterHostList = new ArrayList<>(3);
                Map<String, TransporterHost> ipToTransporterMap = new HashMap<>(3);
                Map<Long, List<HostInfo>> transporterToIps = new HashMap<>(3);
                Iterator<TransporterHost> transporterIterator = initialTransporters.iterator();

                while (transporterIterator.hasNext()) {
                    TransporterHost th = transporterIterator.next();
                    if (th.isAccessible()) {
                        // A repository or backup transporter is kept even if it does not support
                        // the hypervisor type. Any other unsupported transporter is skipped with a
                        // log line and no verdict.
                        if (!additionalTransporterVids.contains(InventoryTypeService.toVid(th)) && !this.isTransporterSupportsHvType(th, hvType)) {
                            this.alerter.l7info("services.transporter.selection.transporter.skip", new Object[]{th.getName()});
                        } else {
                            // For VMware only, a transporter for which this check is true is
                            // dropped silently, with no verdict and no log line.
                            if (CommonConstants.HvType.VMWARE.equals(hvType) && this.isTransporterNotInPoolOrBelongsToRepository(options, th, additionalTransporterVids)) {
                                continue;
                            }

                            // With remote resolution the transporter is keyed and probed by its
                            // host name. It gets no port and becomes a candidate without its IP
                            // list being checked.
                            if (this.getUseRemoteHostnameResolutionForTransporters()) {
                                ipToTransporterMap.put(th.getHost(), th);
                                transporterToIps.put(th.getId(), CollectionUtils.arl(new HostInfo[]{(new HostInfo(th.getName(), th.getHost(), null, true, null)).setProxyTransporter(th.getIsProxyTransporter())}));
                                transporterHostList.add(th);
                                this.alerter.l7info("services.transporter.selection.host.candidate1", new Object[]{th.getName(), th.getHost()});
                            } else {
                                // With local resolution there is one HostInfo per IP, carrying the
                                // transporter's port. A transporter without addresses keeps an
                                // empty IP list and gets a NO_VALID_IP verdict instead of
                                // candidacy.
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
                        // Inaccessible transporters are never probed; they only receive a
                        // NOT_OK_STATE verdict.
                        response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.NOT_OK_STATE));
                    }
                }

                // The result is not set to FINISHED on this path. It is set only after probing.
                if (transporterHostList.isEmpty()) {
                    this.alarm(new NoTransportersAvailableAlarm(job, request.getSiteRecoveryAction(), response.getTransporterVerdicts()));
                    return response;
                } else {
                    Map<String, HostInfo> hostnameToHostInfo = new HashMap<>(3);
                    Map<String, List<VirtualHost>> hostnameToHosts = new HashMap<>(3);
                    Map<String, VirtualHost> vidToHost = new HashMap<>(3);
                    Map<Long, List<SourceObject>> hostToSourceObjects = new HashMap<>(3);
                    boolean useRemoteHostnameResolution = this.getUseRemoteHostnameResolutionForHosts();
                    Iterator<? extends SourceObject> sourceObjectIterator = sourceObjects.iterator();

                    // Each source object contributes its source host and its target LU host.
                    // Either may be null and is then skipped.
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

                    // One entry per hostnameToHostInfo key, so a host shared by several source
                    // objects is probed once per transporter.
                    List<HostInfo> hosts = new ArrayList<>(hostnameToHostInfo.values());
                    Map<String, List<TransporterFitnessResult>> luVidToFitnessResults = new HashMap<>(10);
                    Map<Long, List<TransporterFitnessResult>> transporterToFitnessResults = new HashMap<>(3);
                    for (TransporterHost th : transporterHostList) {
                        // Checked once per transporter, before its probe. The stopped response is
                        // fresh, so verdicts gathered so far are dropped.
                        if (request.isStopped()) {
                            return (TransporterDetectionResponse) new TransporterDetectionResponse().stopped();
                        }

                        // A non-firewalled transporter always probes the addresses of every other
                        // candidate transporter. It also probes the job's hosts only if it
                        // supports the hypervisor type and is in the job's pool, or the job has no
                        // pool. A firewalled transporter probes nothing.
                        List<HostInfo> hostsToCheck = new ArrayList<>(hosts.size() + 3);
                        if (!th.getFirewalled()) {
                            for (Long id : transporterToIps.keySet()) {
                                if (!id.equals(th.getId())) {
                                    hostsToCheck.addAll(transporterToIps.get(id));
                                }
                            }
                        }

                        if (!th.getFirewalled() && this.isTransporterSupportsHvType(th, hvType)) {
                            if (options.getTransporterPool() != null) {
                                // A transporter without a pool never matches a job that names one.
                                if (th.getTransporterPool() == null || !th.getTransporterPool().getId().equals(options.getTransporterPool().getId())) {
                                    // Outside the job's pool and not a repository or backup
                                    // transporter: skipped entirely, without a probe of the other
                                    // transporters or a verdict. A repository transporter outside
                                    // the pool still probes the other transporters, but never the
                                    // hosts.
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

                        // Firewalled transporters always land here and are skipped without a
                        // verdict.
                        if (hostsToCheck.isEmpty()) {
                            continue;
                        }
                        this.alerter.l7info("services.transporter.selection.probe.start", new Object[]{th.getName(), StringUtils.join(hostsToCheck, "\r\n")});
                        TransporterAvailableForResponse transporterAvailableForResponse = null;

                        // A failed probe is logged and leaves the response null, which yields a
                        // CANNOT_PING verdict below.
                        try {
                            TransporterHost proxyTrans = th.getProxyTransporterFromDeploymentInfo(gr);
                            TransporterAvailableForJobsRequest avRequest = new TransporterAvailableForJobsRequest(th, proxyTrans, hostsToCheck);
                            transporterAvailableForResponse = this.transporterService.isTransporterAvailableFor(avRequest);
                        } catch (TransporterServiceException e) {
                            this.alerter.error(e);
                        }
                        if (transporterAvailableForResponse != null && transporterAvailableForResponse.isTransporterAvailable()) {
                            // Reported available but without per-host data: treated as a
                            // WRONG_RESPONSE, and none of its hosts are recorded.
                            if (transporterAvailableForResponse.getAvailabilityInfo() == null) {
                                this.alerter.l7warn("services.transporter.selection.probe.result2", new Object[]{th.getName()});
                                response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.WRONG_RESPONSE));
                            } else {
                                Map<String, AvailabilityInfo> hostAvailability = transporterAvailableForResponse.getAvailabilityInfo();
                                Iterator<HostInfo> hostInfoIterator = hostsToCheck.iterator();

                                while (hostInfoIterator.hasNext()) {
                                    HostInfo hostInfo = hostInfoIterator.next();
                                    // The availability map is keyed by the probed HostInfo host.
                                    // It must hold an entry for every probed host, or the
                                    // dereference below fails the whole detection through the
                                    // outer catch.
                                    AvailabilityInfo avInfo = hostAvailability.get(hostInfo.getHost());
                                    Float fitnessValue = avInfo.getFitness();
                                    String addressChecked = avInfo.getAddress();
                                    List<VirtualHost> correspondingHosts = hostnameToHosts.get(hostInfo.getHost());
                                    TransporterHost targetTransporter = ipToTransporterMap.get(String.format("%s_%s", hostInfo.getHost(), hostInfo.getPort()));
                                    // A match with another transporter's address takes precedence
                                    // over a host match. An address matching neither is only
                                    // logged.
                                    if (correspondingHosts != null && !correspondingHosts.isEmpty() || targetTransporter != null) {
                                        if (targetTransporter != null) {
                                            this.handleTargetTransporterAvailabilityCheckResult(th, targetTransporter, avInfo, addressChecked, fitnessValue, response, transporterToFitnessResults);
                                        } else {
                                            Iterator<VirtualHost> hostIterator = correspondingHosts.iterator();

                                            while (hostIterator.hasNext()) {
                                                VirtualHost host = hostIterator.next();
                                                boolean canUseTransporter = avInfo.isAvailable();
                                                // With forced hot-add, the hot-add check replaces
                                                // the probe verdict, even when the network probe
                                                // succeeded. With hot-add merely allowed, the check
                                                // runs only when the probe failed. The fitness is
                                                // replaced only when hot-add is usable.
                                                if (this.forceHotAdd(options)) {
                                                    Pair<Boolean, Float> checkResult = this.canUseHotAddForAtLeastOneSourceObject(th, host, hostToSourceObjects.get(host.getId()));
                                                    canUseTransporter = (Boolean) checkResult.getOne();
                                                    if (canUseTransporter) {
                                                        fitnessValue = (Float) checkResult.getTwo();
                                                    }
                                                } else if (!canUseTransporter && this.allowHotAdd(options)) {
                                                    Pair<Boolean, Float> checkResult = this.canUseHotAddForAtLeastOneSourceObject(th, host, hostToSourceObjects.get(host.getId()));
                                                    canUseTransporter = (Boolean) checkResult.getOne();
                                                    if (canUseTransporter) {
                                                        fitnessValue = (Float) checkResult.getTwo();
                                                    }
                                                }

                                                if (canUseTransporter) {
                                                    Identifiable[] parents = this.getHostParents(host);
                                                    fitnessValue = this.refineHostTransporterFitnessValue(host, th, fitnessValue);

                                                    // The same result is recorded under every parent's
                                                    // vid and under the host's own vid. One vid can
                                                    // therefore collect results from several hosts and
                                                    // transporters.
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
                                                    // Reported as CANNOT_PING even when the failed
                                                    // hot-add check decided the outcome.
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
                            this.alerter.l7info("services.transporter.selection.probe.result1", new Object[]{th.getName()});
                            response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.CANNOT_PING));
                        }
                    }

                    // Each list is sorted by TransporterFitnessResult's natural order. That order
                    // is what callers receive.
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
                    // The response becomes FINISHED only on this path, after all candidates were
                    // probed.
                    response.setLuVidToTransporter(luVidToFitnessResults).setTransporterIdToTransporter(transporterToFitnessResults).setResult(Response.RESULT.FINISHED);
                    if (!response.hasAvailableTransporters()) {
                        TransporterHost proxyTransporter = null;
                        SourceItem sourceItem = null;
                        // Only backup jobs are checked, and only the first source object. Its
                        // proxy transporter, if any, decides which alarms follow.
                        if (!sourceObjectVids.isEmpty() && Job.TYPE.BACKUP == job.getType()) {
                            sourceItem = (SourceItem) InventoryUtils.getExisting(this.gr, sourceObjectVids.get(0).getSourceVid());
                            if (sourceItem instanceof ProxyTransporterAware) {
                                proxyTransporter = ((ProxyTransporterAware) sourceItem).getProxyTransporterFromVm(this.gr);
                            }
                        }

                        // With a proxy transporter the LU-not-available and run-via-proxy alarms
                        // are raised instead of the generic ones.
                        if (Objects.nonNull(proxyTransporter) && Objects.nonNull(sourceItem)) {
                            NotAvailableItemInfo luInfo = new NotAvailableItemInfo(sourceItem, Hierarchical.CONDITION.INACCESSIBLE);
                            this.alerter.alarmError(EventConstants.SOURCE.ICT, new LuNotAvailableAlarm(job, luInfo.getItem(), luInfo.getCondition()));
                            TransporterDetectionResponse.Verdict verdict = TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(proxyTransporter, TransporterDetectionResponse.REASON.CANNOT_PING);
                            if (verdict != null) {
                                this.alerter.alarmError(EventConstants.SOURCE.ICT, new SourceItemNotAvailableRunViaProxyAlarm(job, sourceItem, proxyTransporter.getHost(), this.eventRenderingService.describe(request.getActivity(), hvType, InventoryTypeService.toVid(proxyTransporter))));
                            }

                            return response;
                        } else {
                            // Without transporter-to-host verdicts the failure is blamed on the
                            // transporters themselves. Otherwise the alarm lists the failed
                            // transporter-to-host connections.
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
            // Every Throwable is wrapped, including runtime errors and Errors, so callers only
            // ever see TransporterSelectionException.
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * Records a transporter-to-transporter probe. Results are stored under the probing
     * transporter's id and name the target transporter. A failed probe adds a CANNOT_PING verdict
     * instead.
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
     * Overridable hook; this base raises the generic alarm with the per-transporter verdicts.
     */
    protected void createNoTransporterAvailableAlarm(Job job, SiteRecoveryAction siteRecoveryAction, TransporterDetectionResponse response) {
        this.alarm(new NoTransportersAvailableAlarm(job, siteRecoveryAction, response.getTransporterVerdicts()));
    }

    /**
     * Returns the probe fitness unchanged; being private, it cannot be overridden.
     */
    private Float refineHostTransporterFitnessValue(VirtualHost host, TransporterHost th, Float originalFitnessValue) {
        return originalFitnessValue;
    }

    /**
     * Base version keeps the fitness as is; subclasses may adjust it per job type and options.
     */
    protected Float refineSourceHostTransporterFitnessValueForSourceObject(Float originalFitnessValue, Job.TYPE jobType, JobOptions options, boolean isHotAddOnlySupported) throws TransporterSelectionException {
        return originalFitnessValue;
    }

    /**
     * Base version keeps the fitness as is; subclasses may adjust it per job type and options.
     */
    protected Float refineTargetHostTransporterFitnessValueForSourceObject(Float originalFitnessValue, Job.TYPE jobType, JobOptions options, boolean isHotAddOnlySupported) throws TransporterSelectionException {
        return originalFitnessValue;
    }

    /**
     * Returns the vids of transporters that must be considered regardless of hypervisor support or
     * pool. These are the transporters of a target backup repository and those holding a source
     * backup at the given savepoint. The set removes duplicates across source objects.
     */
    protected Set<String> collectRepositoryTransporters(List<SourceObjectVids> sourceObjects) throws Exception {
        Set<String> additionalTransporterVids = new HashSet<>();
        for (SourceObjectVids sourceObject : sourceObjects) {
            String targetStorageVid = sourceObject.getTargetStorageVid();
            // Only a valid vid of the backup repository type is resolved; other target storages
            // contribute nothing.
            if (ValidationUtils.isValidVid(targetStorageVid) && InventoryUtils.is(ResourceConstants.TYPE.BACKUP_REPOSITORY, targetStorageVid)) {
                BackupRepository backupRepository = (BackupRepository) InventoryUtils.get(this.gr, targetStorageVid);
                if (backupRepository != null) {
                    for (TransporterHost transporter : this.getRepositoryTransporters(backupRepository)) {
                        // Null transporters of the repository are skipped.
                        if (transporter != null) {
                            additionalTransporterVids.add(InventoryTypeService.toVid(transporter));
                            this.alerter.l7info("services.transporter.selection.transporter.fixed1", new Object[]{transporter.getName()});
                        }
                    }
                }
            }

            String sourceVid = sourceObject.getSourceVid();
            // Only a source that is itself a backup adds the transporters holding it.
            if (ValidationUtils.isValidVid(sourceVid) && InventoryTypeService.isBackup(sourceVid)) {
                BackupObject backupObject = (BackupObject) InventoryUtils.get(this.gr, sourceVid);
                if (backupObject != null) {
                    this.backupObjectService.getTransporters(backupObject, sourceObject.getSavepointVid()).forEach((transporterHost) -> {
                        additionalTransporterVids.add(InventoryTypeService.toVid(transporterHost));
                        this.alerter.l7info("services.transporter.selection.transporter.fixed2", new Object[]{transporterHost.getName()});
                    });
                }
            }
        }
        return additionalTransporterVids;
    }
}
