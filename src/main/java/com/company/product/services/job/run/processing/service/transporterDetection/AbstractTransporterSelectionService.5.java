package com.company.product.services.job.run.processing.service.transporterDetection;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ValidateTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableWithReplacementAlarm;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected TransporterService transporterService;

    /**
     * Derives replacement modes before validating. ALL uses a job-wide CUSTOM mode with per-side
     * settings from the options. CUSTOM takes the job mode from the options and the per-side
     * settings from the custom mapping for the given LU objects. A missing mapping leaves that
     * side at NONE with no replacement host.
     */
    protected ValidateTransportersResponse validateAndReplaceManualTransporters(SelectAndLockTransportersRequest request, Job job, Identifiable sourceVm, @N TransporterHost sTransporterHost,
            @N TransporterHost tTransporterHost, @N TransporterHost proxyTransporterHost, @N TransporterHost proxyTargetTransporterHost, boolean sTransporterFixed, boolean tTransporterFixed,
            boolean isTargetTransporterSame, Identifiable[] sourceLuObjects, Identifiable[] targetLuObjects, @N Identifiable sourceHost, @N Identifiable targetHost,
            boolean useRemoteHostnameResolution)
        throws Exception {
        JobOptions options = request.getOptions();
        // Any transporter type other than ALL or CUSTOM keeps every mode at NONE and both
        // replacement hosts null.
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

        // The host objects are passed as the LU arguments and the VM as the source object of the
        // overload below.
        return validateAndReplaceManualTransporters(request, job, sTransporterHost, tTransporterHost, proxyTransporterHost, proxyTargetTransporterHost, sTransporterFixed, tTransporterFixed,
            isTargetTransporterSame, sourceHost, targetHost, sourceVm, joReplaceTransporterMode, sReplaceMode, tReplaceMode, sReplacementTransporterHost, tReplacementTransporterHost,
            useRemoteHostnameResolution);
    }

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
        TransporterHost initialSourceTransporter = sTransporterHost;
        TransporterHost initialTargetTransporter = tTransporterHost;

        // Validation and replacement run only when both manual transporters are given. If either
        // is missing, the code goes straight to the deferred path below.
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
                alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");
                // The accessibility check comes first so that only an accessible transporter is
                // probed. If the source is alive, the target is reported as the failing one, and
                // the other way round.
                boolean isSourceTransporterAlive = sTransporterHost.isAccessible() && isTransporterAlive(sTransporterHost, null);
                notifyReplacementTransporterError(job, siteRecoveryAction, jobType, hvType, isSourceTransporterAlive ? tTransporterHost : sTransporterHost,
                    isSourceTransporterAlive ? sTransporterHost : tTransporterHost, sourceLu, sourceObject, request.getActivity());
                return new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
            }
            else {
                // Each list holds the primary and then an optional manual replacement. A list
                // stays empty for a fixed side, and for a target that is the same as the source.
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
                boolean isSourceTransporterAlive = sTransporterHost.isAccessible() && isTransporterAlive(sTransporterHost, null);
                if (CollectionUtils.isNotNullAndNotEmpty(sourceManualThList) && CollectionUtils.isNotNullAndNotEmpty(targetManualThList)) {
                    // Neither side may be replaced, so the failed pair cannot be recovered.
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
                                // The original pair already failed validation above, so it is
                                // skipped; identity comparison works because each list holds the
                                // very references passed in.
                                if (sourceTh == sTransporterHost && targetTh == tTransporterHost) {
                                    continue;
                                }
                                validate = validateManualTransporters(job, hvType, sourceObject, sourceTh, targetTh, null, null, sourceLu, targetLu, request.getSourceObject(),
                                    useRemoteHostnameResolution);
                                if (validate) {
                                    if (sourceTh != sTransporterHost) {
                                        alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, sTransporterHost, sourceTh));
                                    }
                                    if (targetTh != tTransporterHost) {
                                        alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, tTransporterHost, targetTh));
                                    }
                                    sTransporterHost = sourceTh;
                                    tTransporterHost = targetTh;
                                    // The first pair that validates wins and ends both loops; an
                                    // alarm is raised for each side whose primary was swapped out.
                                    break pairSearch;
                                }
                            }
                        }
                        if (!validate) {
                            // Every listed combination, replacements included, was tried and none
                            // validated, so the job object fails.
                            if (hasSourceReplacement && hasTargetReplacement) {
                                alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");
                                alarm(new EventJoex29(job, siteRecoveryAction, isSourceTransporterAlive ? tTransporterHost : sTransporterHost, sourceObject,
                                    describe(request.getActivity(), hvType, InventoryTypeService.toVid(sourceObject))));
                                return new ValidateTransportersResponse(SelectAndLockTransportersResponse.failInvalidManualSetup());
                            }

                            // The source may not be replaced and the target replacement did not
                            // help, so the source is reported as the cause.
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

                            // Both sides are cleared here, a fixed one included, so the deferred
                            // path below decides them. If no check above matches, the failed
                            // original pair goes on to load assignment unchanged.
                            if (autoSelectReplacementTransporter(sReplaceMode) || autoSelectReplacementTransporter(tReplaceMode)) {
                                sTransporterHost = null;
                                tTransporterHost = null;
                            }
                        }
                    }
                }
                else if (CollectionUtils.isNotNullAndNotEmpty(sourceManualThList)) {
                    // A non-null inner response is a final result; otherwise the returned source
                    // host replaces the primary.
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
            SelectAndLockTransportersResponse response = assignTransporterLoad(job, request.getOptions(), sourceObject, request.getStopListener(), request.getTransporterLoadResult(),
                request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
            return new ValidateTransportersResponse(response);
        }

        // At least one side is still unresolved at this point. A non-null deferred response ends
        // selection early.
        alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.allowed");
        SelectAndLockTransportersResponse prematureResponse = initializeDeferredResponse(job, request);
        if (prematureResponse != null) {
            return new ValidateTransportersResponse(prematureResponse);
        }

        // A side without an initial manual transporter starts out reset, so it is cleared unless
        // fixed.
        boolean isResetSourceTransporter = true;
        boolean isResetTargetTransporter = true;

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

        if (!sTransporterFixed && isResetSourceTransporter) {
            sTransporterHost = null;
        }

        // A target that is the same as the source is never cleared.
        if (!tTransporterFixed && !isTargetTransporterSame && isResetTargetTransporter) {
            tTransporterHost = null;
        }

        // Null sides in this result are the ones still to be selected.
        return new ValidateTransportersResponse(sTransporterHost, tTransporterHost);
    }

    /**
     * Returns (reset, host). A reset side is cleared by the caller; otherwise the returned host is
     * used. An available initial transporter is always kept. In manual job mode with a manual
     * object mode, the replacement host is returned even when it is null, which leaves that side
     * unset but not reset.
     */
    private Pair<Boolean, TransporterHost> getResetTransporterInfo(TransporterHost initialTransporter, TransporterHost replacementTransporterHost,
        CommonConstants.REPLACEMENT_TRANSPORTER_MODE jobReplaceMode, CommonConstants.REPLACEMENT_TRANSPORTER_MODE jobObjectReplaceMode)
        throws TransporterServiceException {
        if (transporterService.isTransporterAvailable(initialTransporter, null)) {
            return new ImmutablePair(false, initialTransporter);
        }
        // Job-wide primary-only mode keeps the initial transporter even though it is unavailable.
        if (useOnlyPrimaryTransporter(jobReplaceMode)) {
            return new ImmutablePair(false, initialTransporter);
        }
        if (autoSelectReplacementTransporter(jobReplaceMode)) {
            return new ImmutablePair(true, null);
        }
        // Manual job mode defers to the per-side mode; any mode not matched below resets the side.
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

    protected abstract VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException;

    protected abstract VirtualHost getTargetHost(Identifiable targetObject) throws TransporterSelectionException;

    protected abstract Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException;

    protected abstract Identifiable[] getTargetLuObjects(@N Identifiable target) throws TransporterSelectionException;

    /**
     * Returns an empty array unless a subclass overrides it.
     */
    protected Identifiable[] getTargetLuObjectsForTransporterMapping(@N Identifiable targetLuObject, @N Identifiable targetObject) throws TransporterSelectionException {
        return new Identifiable[0];
    }
}
