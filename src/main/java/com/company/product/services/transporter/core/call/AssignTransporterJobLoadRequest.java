/*
 * Carries a load-assignment request: a load result, requested load keyed by Long id, optional wait
 * limits, flags and a callback, with Lombok accessors whose setters return the object for
 * chaining.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.closure.ExecuteClosure3;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
@RequiredArgsConstructor
public class AssignTransporterJobLoadRequest {
    private LoadResult loadResult;
    private Map<Long, LoadDetailsRequestHolder> requestedLoad;
    private final Integer waitingTimeoutSeconds;
    private final StopListener stopListener;
    private boolean isRecoveryJob;
    private boolean returnImmediatelyIfBlocked;
    private ExecuteClosure3 beforeWaitStartCallback;

    /**
     * Sets both final wait fields to null, and being final they cannot be set afterwards.
     */
    public AssignTransporterJobLoadRequest(LoadResult loadResult, Map<Long, LoadDetailsRequestHolder> requestedLoad, boolean isRecoveryJob, ExecuteClosure3 beforeWaitStartCallback) {
        this.loadResult = loadResult;
        this.waitingTimeoutSeconds = null;
        this.stopListener = null;
        this.requestedLoad = requestedLoad;
        this.isRecoveryJob = isRecoveryJob;
        this.beforeWaitStartCallback = beforeWaitStartCallback;
    }

    /**
     * Needs a result and a non-empty requestedLoad map; the other fields are not checked.
     */
    public boolean isValid() {
        return loadResult != null && requestedLoad != null && !requestedLoad.isEmpty();
    }
}
