package com.company.product.services.job.run.processing.service.differential.call;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * What a differential selection service decides from: the tracking the job asks for, whether the
 * target already exists, where the run is in its retries and the plugin errors of earlier calls.
 * Each hypervisor type has its own subclass.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(of = {"requestedMode", "requestedFallbackMode", "requestedFallbackBehavior", "targetExists", "retryCount", "nextLastRetry",
        "lastRetry", "pluginCallErrorHistory"})
public abstract class AbstractGetDifferentialModeRequest {
    private VirtualMachine sourceVm;
    private boolean targetExists;
    private Job job;
    private CommonConstants.HvType hvType;
    private EventConstants.ACTIVITY activity;
    private JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode;
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode;
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior;
    /**
     * True on the attempt before the last one.
     */
    private Boolean nextLastRetry;
    /**
     * True on the last attempt.
     */
    private Boolean lastRetry;
    private List<ExtendedCallResult.REASON> pluginCallErrorHistory;
    private int retryCount;
}
