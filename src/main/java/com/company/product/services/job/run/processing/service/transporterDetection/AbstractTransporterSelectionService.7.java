package com.company.product.services.job.run.processing.service.transporterDetection;
import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex125;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex126;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex127;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ManualTransporterValidationResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotBeUsedAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotConnectToFixedTransporterAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotConnectToHostAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableWithReplacementAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToTransporterConnectionAlarm;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for transporter selection: validates manually chosen transporters, builds costed data paths
 * and raises selection alarms through the jobs alerter.
 */
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected TransporterService transporterService;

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
        // Each transporter on one side maps to the whole list of the other side. A transporter in
        // both lists ends up mapped to the source list, because the target loop runs second. The
        // capacity is only a sizing hint.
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
		// dataPaths is only appended to, so paths from several candidates can be gathered in one
		// list.
		TransporterHost sourceCandidate = sTfr.getTransporterHost();
		Long sourceCandidateId = sourceCandidate.getId();
		TransporterFitnessResult tTfr;

		// A fixed target transporter yields at most one path, and only when a link from the
		// candidate to it is known; no other route is tried.
		if (tTransporterHost != null) {
			tTfr = transporterToTargetHost == null ? null : transporterToTargetHost.get(tTransporterHost.getId());
			TransporterFitnessResult peerTfr = getTransporterLinkFitness(sourceCandidate, tTransporterHost,
					transporterToTransporter);

			if (peerTfr != null) {
				// Cost is the sum of fitness values along the path. For example, source 1.0, link
				// 2.0 and target 0.5 give 3.5. With no target-host entry for the fixed transporter
				// its part is 0, giving 3.0.
				float cost = sTfr.getFitnessValue() + peerTfr.getFitnessValue()
						+ (tTfr == null ? 0 : tTfr.getFitnessValue());
				dataPaths.add(new DataPath(sourceCandidate, tTransporterHost, cost));
			}

			return;
		}

		// Without a fixed target, transporterToTargetHost must not be null. A candidate that
		// reaches the target host itself gives a path with the candidate on both ends, costing
		// source plus target fitness.
		tTfr = transporterToTargetHost.get(sourceCandidateId);

		if (tTfr != null) {
			float cost = sTfr.getFitnessValue() + tTfr.getFitnessValue();
			dataPaths.add(new DataPath(sourceCandidate, sourceCandidate, cost));
		}

        // Links are treated as usable both ways. Peers come from the candidate's own list and from
        // every other transporter whose list names the candidate. A peer found both ways is added
        // twice and yields two data paths.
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
                        // The reverse entry reuses the fitness of the link as measured from the
                        // other side. That transporter is loaded through the resolver once per
                        // matching entry.
                        accessiblePeers.add(new TransporterFitnessResult(
                                gr.get(TransporterHost.class, transporterId),
                                peerTfr.getFitnessValue(), peerTfr.getIpChecked()));
                    }
                }
            }
        }

        for (TransporterFitnessResult peerTfr : accessiblePeers) {
            if (transporterToTargetHost.containsKey(peerTfr.getTransporterHost().getId())) {
                tTfr = transporterToTargetHost.get(peerTfr.getTransporterHost().getId());
                if (tTfr != null) {
                    float cost = sTfr.getFitnessValue() + peerTfr.getFitnessValue() + tTfr.getFitnessValue();
                    // The path ends at the host stored in the peer's target-host entry.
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
        boolean isSameTransporter = hasSourceTransporter && hasTargetTransporter &&
                sTransporterHost.getId().equals(tTransporterHost.getId());

        // The source transporter's liveness is checked through its proxy, if one is given. A
        // failure here rejects the pair before any hypervisor-type or path check.
        if (hasSourceTransporter && (
                !sTransporterHost.isAccessible() ||
                !isTransporterAlive(sTransporterHost, proxyTransporterHost))) {
            alerter.l7info(Options.prefixedBy(job, sourceObject),
                    "services.transporter.selection.vm.ahdoc.source.not.accessible",
                    sTransporterHost.getName(),
                    sTransporterHost.isOutdated());
            return false;
        }

        // When both sides use the same transporter, it was already checked as the source, so the
        // target checks are skipped.
        if (!isSameTransporter && hasTargetTransporter && (
                !tTransporterHost.isAccessible() ||
                !isTransporterAlive(tTransporterHost, proxyTargetTransporterHost))) {
            alerter.l7info(Options.prefixedBy(job, sourceObject),
                    "services.transporter.selection.vm.ahdoc.target.not.accessible",
                    tTransporterHost.getName(),
                    tTransporterHost.isOutdated());
            return false;
        }

        // Hypervisor-type support is required only for a side whose host is known.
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

        // One transporter with neither host known has nothing to probe.
        if (isSameTransporter && sourceHost == null && targetHost == null) {
            return true;
        }

        // Subclasses can accept the manual pair after the liveness and hypervisor-type checks
        // without probing any data path.
        if (shouldSkipManualTransporterDataPathValidation()) {
            return true;
        }

        /* Resolve, whether one manually selected transporter can access the hosts */
        if (isSameTransporter) {
            /* Always allow a transporter in Auto Powered-Off mode */
            if (isAutoPoweredOff(sTransporterHost)) {
                return true;
            }

            // Hosts are cast to VirtualHost here, so a non-null host must be one. Each address of
            // each host becomes a separate entry to probe.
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

            // Neither host yielded an address, so no path can be checked.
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

            // One reachable address of either host is enough for the single transporter.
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

                // The transporter answers but cannot reach the host over the network, so hot-add
                // for the source object is tried instead. Only the boolean of the result is used.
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

                // The same check with roles swapped: the target transporter, through its own
                // proxy, must reach the target host and is probed for the source transporter.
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

                // The link between the two manual transporters needs to work in one direction
                // only; validation fails only when neither can reach the other.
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
        // One request probes both the target host's addresses and the toTransporter's addresses,
        // through the proxy if one is given.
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

        Set<String> targetTransporterIpSet = new HashSet<String>(2);

        // With remote resolution, the transporter's host name is sent once and resolved by
        // fromTransporter. Otherwise every locally known IP is probed. Either way, the sent values
        // are recorded to tell transporter replies from host replies.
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

        // An unreachable fromTransporter reports every kind of access as unavailable.
        if (!response.isTransporterAvailable()) {
            return new ManualTransporterValidationResponse(false, false, false);
        }

        boolean isTargetTransporterAccessAvailable = false;
        // With no target host to probe, host access is reported as available, so callers can only
        // fail on the transporter-to-transporter result.
        boolean isHostAccessAvailable = targetHost == null;

        // Available addresses are either target transporter addresses or target host addresses.
        for (AvailabilityInfo availabilityInfo : response.getAvailabilityInfo().values()) {
            if (availabilityInfo.isAvailable()) {
                // An address is classified only by membership in targetTransporterIpSet. An
                // address shared by the host and the peer transporter counts as transporter
                // access, and any other available address counts as host access.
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
     * Checks a source transporter in order: alive, reaches the source host, then reaches the
     * target side. An auto powered-off transporter passes at once. Each failure raises one alarm,
     * chosen by replacement mode (primary only, manually selected replacement, otherwise), and
     * returns false.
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

        // Otherwise the target side must be reachable through the transporter links, or directly
        // as checked next.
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

}
