package com.company.product.services.job.run.processing.service.transporterDetection;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ValidateTransportersResponse;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterListLoadResponse;
import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected TransporterService transporterService;

    /**
     * Static, so one lock is shared by every instance and subclass in the JVM. Load balancing is
     * serialized process-wide, not per service bean.
     */
    private static final ReentrantLock LOAD_BALANCING_LOCK = new ReentrantLock();

    //removes the excluded transporters from both candidate maps and reports whether any was removed
    //and whether the source or target candidates went from non-empty to empty, so the reason for failure can be told apart:
    //could not get transporters vs no eligible transporters after exclusion
    static ExclusionOutcome removeExcludedAutomaticCandidates(
            Map<Long, ?> sourceTransporterCandidates,
            Map<Long, ?> targetTransporterCandidates,
            Set<Long> excludedAutomaticTransporterIds) {
        // An empty exclusion set short-circuits without touching either map.
        if (excludedAutomaticTransporterIds.isEmpty()) {
            return new ExclusionOutcome(false, false, false);
        }
        final boolean hadSource = !sourceTransporterCandidates.isEmpty();
        final boolean hadTarget = !targetTransporterCandidates.isEmpty();

        // removeAll on keySet() mutates the caller's maps directly. Unmodifiable maps would throw
        // here if any key matched.
        final boolean removedFromSource =
                sourceTransporterCandidates.keySet().removeAll(excludedAutomaticTransporterIds);
        final boolean removedFromTarget =
                targetTransporterCandidates.keySet().removeAll(excludedAutomaticTransporterIds);
        final boolean removed = removedFromSource || removedFromTarget;

        // An "emptied" flag is true only if that map had entries before and has none now. A map
        // that was already empty is never reported as emptied. For example, source {1,2} with
        // exclusions {1,2} gives removed=true and sourceEmptied=true.
        return new ExclusionOutcome(
                removed,
                hadSource && sourceTransporterCandidates.isEmpty(),
                hadTarget && targetTransporterCandidates.isEmpty());
    }

    /**
     * Immutable result of removeExcludedAutomaticCandidates. The flags let the caller tell "no
     * candidates at all" apart from "candidates existed but all were excluded".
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
     * True if either side of the previous pairing is in the exclusion set.
     */
    static boolean isPreviousTransporterExcluded(
            final Set<Long> excludedAutomaticTransporterIds,
            final Long sourceTransporterId,
            final Long targetTransporterId) {
        return excludedAutomaticTransporterIds.contains(sourceTransporterId)
                || excludedAutomaticTransporterIds.contains(targetTransporterId);
    }

    /**
     * Waits at most 30 seconds for the JVM-wide lock. On timeout it only logs and returns
     * normally, without holding the lock, so the caller carries on unserialized.
     */
    protected void obtainLoadBalancingLock() throws InterruptedException {
        if (!LOAD_BALANCING_LOCK.tryLock(30L, TimeUnit.SECONDS)) {
            alerter.l7info("services.transporter.selection.load.balancing.lock");
        }
    }

    protected void releaseLoadBalancingLock() {
        try {
            // The guard lets callers release without tracking whether the acquire succeeded.
            // ReentrantLock.unlock on a lock the thread does not hold throws
            // IllegalMonitorStateException. This releases one hold count only, so a thread that
            // acquired twice still holds the lock afterwards.
            if (LOAD_BALANCING_LOCK.isHeldByCurrentThread()) {
                LOAD_BALANCING_LOCK.unlock();
            }
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    protected DataPath getBestDataPath(List<DataPath> paths) throws InterruptedException {
        // Sorts the caller's list in place, so DataPath must be Comparable and the caller sees the
        // new order.
        Collections.sort(paths);
        final Pair<CommonConstants.TRANSPORTER_VARIATION_MODE, Integer> transporterDataPathCostLimit = getTransporterDataPathCostVariation();
        final CommonConstants.TRANSPORTER_VARIATION_MODE variationMode = transporterDataPathCostLimit.getOne();
        final Integer variationValue = transporterDataPathCostLimit.getTwo();
        final boolean isThresholdMode = CommonConstants.TRANSPORTER_VARIATION_MODE.THRESHOLD.equals(variationMode);
        if (isThresholdMode) {
            paths = getPathsByThreshold(paths, variationValue);
        } else {
            paths = getPathsByPercentage(paths, variationValue);
        }
        // If filtering leaves no paths, the loop below never runs and null is returned.
        if (paths.size() == 1) {
            return paths.get(0);
        }

        // In case several paths remain within the allowed cost variation,
        //   obtain the transporter combo with the most available load
        List<Integer> availableLoads;
        DataPath bestPath;
        Integer biggestAvailableLoad;
        // Taken only when more than one path survives filtering; the single-path return above
        // never locks. This method does not release it, so a caller must call
        // releaseLoadBalancingLock after it returns or throws.
        obtainLoadBalancingLock();
        bestPath = null;
        biggestAvailableLoad = null;
        availableLoads = new ArrayList<>();

        for (DataPath dp : paths) {
            TransporterListLoadResponse stats = transporterService.getTransporterLoadStats(
                    CollectionUtils.arl(dp.getSource(), dp.getTarget())
            );
            TransporterListLoadResponse pendingStats = transporterService.getTransporterPendingLoadStats(
                    CollectionUtils.arl(dp.getSource(), dp.getTarget())
            );

            int availableLoad = 0;
            TransporterDetailedLoad summary1, summary2, pendingSummary1, pendingSummary2;

            // Index 0 is the source and index 1 the target, matching the order passed to the
            // load-stat calls. A null summary counts as zero load. For example, source factor 10
            // with load 4, target factor 8 with load 3, and pending loads 2 and 1 give
            // (10-4)+(8-3)-2-1 = 8. The result can be negative.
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

            // A strictly larger available load wins. On an equal load, the path with the lower
            // cost wins, and the path seen first is kept when costs are also equal.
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

    protected ValidateTransportersResponse detectTransportersBasedOnJobSetup(final SelectAndLockTransportersRequest request,
                                                                             final Job job, TransporterHost sTransporterHost,
                                                                             TransporterHost tTransporterHost,
                                                                             final Identifiable sourceHost, final Identifiable[] sourceLuObjects,
                                                                             Identifiable sourceVm, final Identifiable targetHost, final Identifiable[] targetLuObjects,
                                                                             boolean sTransporterFixed, final boolean tTransporterFixed, boolean isTargetTransporterSame,
                                                                             Map<Long, TransporterFitnessResult> sourceTransporterCandidates, Map<Long, TransporterFitnessResult> targetTransporterCandidates,
                                                                             Map<Long, List<TransporterFitnessResult>> transporterToTransporter) throws Exception {
        // The source is resolved before the target so that target detection receives the source
        // host chosen here.
        if (sTransporterHost == null) {
            final ValidateTransportersResponse resp = detectSourceTransporterBasedOnJobSetup(request, job, sourceHost, sourceLuObjects,
                    sourceVm, tTransporterFixed, isTargetTransporterSame, sourceTransporterCandidates, targetTransporterCandidates,
                    transporterToTransporter, tTransporterHost);
            // A null result means the job setup names no source transporter, and the host stays
            // null. A non-null inner response ends selection at once and is returned unchanged.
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
        // This overrides any target host passed in, even when the source host is still null.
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
        // Either host may be null here when neither the job setup nor the caller supplied one.
        return new ValidateTransportersResponse(sTransporterHost, tTransporterHost);
    }

    private Map<Long, TransporterFitnessResult> getHostTransporterCandidates(final SourceObject sourceObject, final Job.TYPE jobType,
                                                                             final JobOptions options, final Identifiable[] luObjects,
                                                                             @N final VirtualHost host, final TransporterDetectionResponse jobDetectionResponse,
                                                                             final boolean isSource) throws TransporterSelectionException {
        // Returned unchanged when host is null or no lu object has a list. That map is immutable
        // and empty, so callers must not add to it.
        Map<Long, TransporterFitnessResult> hostTransporterCandidates = Collections.emptyMap();
        if (host != null) {
            alerter.l7info(isSource ? "services.transporter.selection.vm.source" : "services.transporter.selection.vm.target",
                    RenderingUtils.prettyEmpty(host));

            List<TransporterFitnessResult> list = null;
            // The first lu object that has a candidate list wins, and the rest are ignored.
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
                    // A failed hot-add check is logged and treated as unsupported. When hot-add is
                    // forced, such a transporter is therefore dropped.
                    try {
                        isHotAddOnlySupported = gr.readAndReturn(new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                return (T) isHotAddOnlySupported(tfr.getTransporterHost(), host, sourceObject, isSource);
                            }
                        });
                    } catch (final Exception e) {
                        alerter.error(e);
                    }

                    // Refinement uses the hot-add result. It runs before the force-hot-add filter,
                    // so skipped candidates are still refined.
                    final Float refinedFitnessValue = isSource ?
                            refineSourceHostTransporterFitnessValueForSourceObject(tfr.getFitnessValue(), jobType, options, isHotAddOnlySupported) :
                            refineTargetHostTransporterFitnessValueForSourceObject(tfr.getFitnessValue(), jobType, options, isHotAddOnlySupported);
                    final TransporterFitnessResult refinedTfr =
                            new TransporterFitnessResult(tfr.getTransporterHost(), refinedFitnessValue, tfr.getIpChecked());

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
        // One hop means the same transporter appears among both the source and the target
        // candidates.
        for (final Long transporterId : sourceTransporterCandidates.keySet()) {
            if (targetTransporterCandidates.containsKey(transporterId)) {
                hasLink = true;
                break;
            }
        }
        if (!hasLink) {
            //if there is no link with 1 hop, check for a 2 hops link
            for (final Long transporterId : transporterToTransporter.keySet()) {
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

    private boolean hasPeerLink(final Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
                                final Map<Long, TransporterFitnessResult> targetTransporterCandidates,
                                final Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
                                final Long transporterId) {
        // The starting transporter must itself be a candidate on the first map's side. A missing
        // peer list counts as no link.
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
        // ALL uses the job-wide source transporter, and CUSTOM uses the mapping that matches the
        // source lu objects. Any other type leaves the candidate null. The replacement host and
        // mode are read only when a primary transporter is found.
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
        // Null tells detectTransportersBasedOnJobSetup that no fixed source transporter is
        // configured.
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
        // This mirrors the source variant but uses the target options and the target lu objects.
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
        // Null tells detectTransportersBasedOnJobSetup that no fixed target transporter is
        // configured.
        if (candidateTransporter == null) {
            return null;
        }
        return selectTargetTransporter(request, job, targetHost, sourceVm, candidateTransporter,
                candidateReplacementTransporter, replacementTransporterMode, sTransporterFixed,
                sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter, sTransporterHost);
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    protected DetectFixedTransportersResponse detectFixedTransporters(
            final Job job, @N final SiteRecoveryAction siteRecoveryAction, final Job.TYPE jobType,
            final CommonConstants.HvType hvType,
            final EventConstants.ACTIVITY activity, final SourceObject sourceObject,
            final String targetStorageVid) throws Exception {
        // Delegates to the fuller overload and passes null for its two extra arguments.
        return detectFixedTransporters(job, siteRecoveryAction, jobType, hvType, activity, sourceObject, null,
                null, targetStorageVid);
    }

}
