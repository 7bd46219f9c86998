/*
 * Reports the outcome of a load-assignment request: a RESULT status, the allocated load keyed by
 * Long id, and the request id, either filled through chained setters or passed all at once.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
@NoArgsConstructor
public class AssignTransporterLoadResponse {
    public enum RESULT {
        SATISFIED, STOPPED, CANCELLED, TIMED_OUT, ERROR, OTHER, REQUEST_EXPIRED, WAITING;

    }
    private RESULT result;
    private Map<Long, LoadDetailsHolder> allocatedLoad;

    private Long requestId;
    
    
    public AssignTransporterLoadResponse(RESULT result, Map<Long, LoadDetailsHolder> allocatedLoad,
            Long requestId) {
        this.result = result;
        this.allocatedLoad = allocatedLoad;
        this.requestId = requestId;
    }
    /**
     * Boxes id to Long for the map lookup and returns null when no entry exists; allocatedLoad
     * must be set first.
     */
    public LoadDetailsHolder getAllocatedLoadFor(long id) {
        return this.allocatedLoad.get(id);
    }

}
