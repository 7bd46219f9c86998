package com.company.product.services.job.run.processing.service.differential;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import java.util.List;

/**
 * Base for the per-hypervisor services that choose the differential tracking of a data copy from
 * the requested tracking, the licenses held and the errors of earlier attempts.
 */
public abstract class AbstractDifferentialSelectionService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected LicensingService licensingService;

    public abstract GetDifferentialModeResponse getDifferentialMode(AbstractGetDifferentialModeRequest request);

    /**
     * True when the last plugin call failed on the hypervisor's change tracking.
     */
    protected boolean isCbtErrorOnLastCall(List<ExtendedCallResult.REASON> errorHistory) {
        return errorHistory != null && !errorHistory.isEmpty()
                && ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR.equals(errorHistory.get(errorHistory.size() - 1));
    }

    /**
     * Chooses the tracking mode and fallback action from the requested options and the licenses held, and logs each
     * step under the messages of the hypervisor type, keyed "messagePrefix.services.jobrunner.so.action.diff.*".
     */
    protected GetDifferentialModeResponse selectDifferentialMode(final AbstractGetDifferentialModeRequest request,
            final String messagePrefix) {
        final JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = request.getRequestedMode();
        final JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = request.getRequestedFallbackMode();
        final JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = request.getRequestedFallbackBehavior();

        alerter.l7info(
                messagePrefix + ".services.jobrunner.so.action.diff.requested",
                requestedMode,
                requestedFallbackMode,
                requestedFallbackBehavior,
                request.toString());

        // NONE returns before any license check.
        if (JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE.equals(requestedMode)) {
            alerter.l7info(
                    messagePrefix + ".services.jobrunner.so.action.diff.selected",
                    JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE);
            return GetDifferentialModeResponse.none();
        }

        // Each license is read once: one for hypervisor change tracking, one for proprietary
        // differential transfer.
        final boolean isHypervisorLicensed =
                licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_CBT, true);

        final boolean isProprietaryLicensed =
                licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_DIFFERENTIAL_DATA_TRANSFER, true);

        final JobConstants.DIFF_TRACKING_MODE finalMode;

        // A null mode gets past the NONE check and throws NullPointerException here. Unlicensed
        // modes step down. HYPERVISOR falls to PROPRIETARY, then NONE. DOUBLE_CHECK needs both
        // licenses and otherwise falls to HYPERVISOR, then PROPRIETARY, then NONE. E.g.
        // DOUBLE_CHECK with only the proprietary license gives PROPRIETARY.
        switch (requestedMode) {

            case HYPERVISOR:
                if (isHypervisorLicensed) {
                    finalMode = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR;
                } else {
                    alerter.l7info(messagePrefix + ".services.jobrunner.so.action.diff.no.hypervisor");
                    finalMode = isProprietaryLicensed
                            ? JobConstants.DIFF_TRACKING_MODE.PROPRIETARY
                            : JobConstants.DIFF_TRACKING_MODE.NONE;
                }
                break;

            case DOUBLE_CHECK:
                if (isHypervisorLicensed && isProprietaryLicensed) {
                    finalMode = JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK;
                } else {
                    alerter.l7info(messagePrefix + ".services.jobrunner.so.action.diff.no.double.checked");
                    finalMode = isHypervisorLicensed
                            ? JobConstants.DIFF_TRACKING_MODE.HYPERVISOR
                            : isProprietaryLicensed
                                    ? JobConstants.DIFF_TRACKING_MODE.PROPRIETARY
                                    : JobConstants.DIFF_TRACKING_MODE.NONE;
                }
                break;

            case PROPRIETARY:
                if (isProprietaryLicensed) {
                    finalMode = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
                } else {
                    alerter.l7info(messagePrefix + ".services.jobrunner.so.action.diff.no.proprietary");
                    finalMode = JobConstants.DIFF_TRACKING_MODE.NONE;
                }
                break;

            default:
                throw new FeatureNotSupportedException("unknown diff tracking mode selected");
        }

        // The fallback stays FAIL and retries stay allowed unless the final mode is HYPERVISOR or
        // DOUBLE_CHECK. PROPRIETARY and NONE never reach the fallback logic.
        JobConstants.DIFF_TRACKING_FALLBACK_ACTION finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL;
        boolean fallbackOptionRequired = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR.equals(finalMode) ||
                JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK.equals(finalMode);
        boolean doNotRetryAfterPluginJobRun = false;
        final List<ExtendedCallResult.REASON> errorHistory = request.getPluginCallErrorHistory();

        // With HYPERVISOR and no existing target, the fallback is forced to PROPRIETARY whatever
        // the requested behavior. DOUBLE_CHECK never takes this branch.
        if (fallbackOptionRequired &&
                JobConstants.DIFF_TRACKING_MODE.HYPERVISOR.equals(finalMode) &&
                !request.isTargetExists()) {
            finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;//make sense only for Hypervisor mode
            alerter.l7info(messagePrefix + ".services.jobrunner.so.action.diff.override", finalFallbackAction, finalMode);
        } else if (fallbackOptionRequired) {
            // This is computed once for all behaviors, but IMMEDIATE ignores it.
            boolean cbtErrorOnLastCall = isCbtErrorOnLastCall(errorHistory);
            switch (requestedFallbackBehavior) {

                // IMMEDIATE applies the requested fallback on every attempt, whether or not a CBT
                // error occurred.
                case IMMEDIATE:
                    switch (requestedFallbackMode) {

                        case NONE:
                            doNotRetryAfterPluginJobRun = true;//fail immediately if CBT error has been produced
                            break;

                        case PROPRIETARY:
                            finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
                            break;

                        default:
                            throw new FeatureNotSupportedException("not supported diff fallback mode: " + requestedFallbackMode);

                    }
                    break;

                // NEXT_RETRY changes the outcome only after the previous plugin call reported a
                // CBT error.
                case NEXT_RETRY:
                    switch (requestedFallbackMode) {

                        case NONE:
                            if (cbtErrorOnLastCall) {
                                doNotRetryAfterPluginJobRun = true;//fail immediately if CBT error has been produced
                            }
                            break;

                        case PROPRIETARY:
                            if (cbtErrorOnLastCall) {
                                finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
                            }
                            break;

                        default:
                            throw new FeatureNotSupportedException("not supported diff fallback mode: " + requestedFallbackMode);

                    }
                    break;

                // Same rule as NEXT_RETRY, but only on the last retry. Earlier attempts keep FAIL
                // and allow retries.
                case LAST_RETRY:
                    if (request.getLastRetry()) {//do something only on last reentrant attempt
                        switch (requestedFallbackMode) {

                            case NONE:
                                if (cbtErrorOnLastCall) {
                                    doNotRetryAfterPluginJobRun = true;//fail immediately if CBT error has been produced
                                }
                                break;

                            case PROPRIETARY:
                                if (cbtErrorOnLastCall) {
                                    finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
                                }
                                break;

                            default:
                                throw new FeatureNotSupportedException("not supported diff fallback mode: " + requestedFallbackMode);

                        }
                    }
                    break;

                default:
                    throw new FeatureNotSupportedException("not supported diff fallback behavior: " + requestedFallbackBehavior);
            }
        }

        final GetDifferentialModeResponse response = new GetDifferentialModeResponse(
                finalMode,
                finalFallbackAction,
                false,
                doNotRetryAfterPluginJobRun
        );

        alerter.l7info(messagePrefix + ".services.jobrunner.so.action.diff.selected", response.toString());
        return response;
    }
}
