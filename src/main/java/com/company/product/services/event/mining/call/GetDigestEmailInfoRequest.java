/*
 * Carries the options for a digest-email lookup through chained setters that each return the same
 * request; the three flags are Boolean objects, so an unset flag reads as null rather than false.
 */
package com.company.product.services.event.mining.call;

import java.util.List;

public class GetDigestEmailInfoRequest {
    private Boolean isSendErrors;
    private Boolean isSendWarnings;
    private Boolean isCritical;
    /**
     * Holds the event names exactly as passed, by reference; until set it is null, not an empty
     * list.
     */
    private List<String> skipEventNames;

    public List<String> getSkipEventNames() {
        return skipEventNames;
    }

    public GetDigestEmailInfoRequest setSkipEventNames(List<String> skipEventNames) {
        this.skipEventNames = skipEventNames;
        return this;
    }

    public Boolean getIsSendErrors() {
        return isSendErrors;
    }

    public GetDigestEmailInfoRequest setIsSendErrors(Boolean isSendErrors) {
        this.isSendErrors = isSendErrors;
        return this;
    }

    public Boolean getIsSendWarnings() {
        return isSendWarnings;
    }

    public GetDigestEmailInfoRequest setIsSendWarnings(Boolean isSendWarnings) {
        this.isSendWarnings = isSendWarnings;
        return this;
    }

    public Boolean getCritical() {
        return isCritical;
    }

    public GetDigestEmailInfoRequest setCritical(Boolean critical) {
        isCritical = critical;
        return this;
    }

}
