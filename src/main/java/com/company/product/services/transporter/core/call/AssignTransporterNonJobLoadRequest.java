package com.company.product.services.transporter.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Load to take on transporters for work outside a job run (recovery sessions, repository
 * migrations ...), waiting at most waitingTimeoutSeconds for it.
 */
@Getter
@AllArgsConstructor
public class AssignTransporterNonJobLoadRequest {
    /**
     * Load requested per transporter id.
     */
    private final Map<Long, LoadDetailsRequestHolder> requestedLoad;
    private final Integer waitingTimeoutSeconds;
    private final StopListener stopListener;
    private final RequestDescription requestDescription;
    /**
     * Whether the load may also use the additional load factor that transporters keep for
     * recovery sessions.
     */
    private final boolean useAdditionalLoadFactor;
}
