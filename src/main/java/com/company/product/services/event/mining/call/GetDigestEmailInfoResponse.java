/*
 * Holds the result of a digest-email lookup: the composed DigestEmailInfo plus the ids of events
 * folded into it and of events passed over, with chained setters that return this response.
 */
package com.company.product.services.event.mining.call;

import com.company.product.services.event.mining.dto.DigestEmailInfo;

import java.util.Collections;
import java.util.List;

public class GetDigestEmailInfoResponse {
    private DigestEmailInfo digestEmailInfo;
    /**
     * Both id lists start as an immutable empty list, so a response that never sets them reads as
     * empty rather than null; a setter given null replaces that default.
     */
    private List<Long> composedEventIds = Collections.emptyList();
    private List<Long> passedOverEventIds = Collections.emptyList();

    public DigestEmailInfo getDigestEmailInfo() {
        return digestEmailInfo;
    }

    public GetDigestEmailInfoResponse setDigestEmailInfo(DigestEmailInfo digestEmailInfo) {
        this.digestEmailInfo = digestEmailInfo;
        return this;
    }

    public List<Long> getComposedEventIds() {
        return composedEventIds;
    }

    public GetDigestEmailInfoResponse setComposedEventIds(List<Long> composedEventIds) {
        this.composedEventIds = composedEventIds;
        return this;
    }

    public List<Long> getPassedOverEventIds() {
        return passedOverEventIds;
    }

    public GetDigestEmailInfoResponse setPassedOverEventIds(List<Long> passedOverEventIds) {
        this.passedOverEventIds = passedOverEventIds;
        return this;
    }

}
