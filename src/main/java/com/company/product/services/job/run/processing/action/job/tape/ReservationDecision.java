/*
 * Carries the outcome of a reservation check: whether it was granted, whether the source was
 * eligible, a Reason code, and the source VID lists behind it. The constructor fixes every field
 * except an optional reason suffix, which setReasonSuffix attaches afterward and
 * getFormattedReason appends to the reason name.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import java.util.List;

class ReservationDecision {
    private final boolean granted;
    private final boolean eligible;
    private final Reason reason;
    private final String currentSourceVid;
    private final List<String> eligibleSourceVids;
    private final List<String> completedSourceVids;
    private final List<String> reservedSourceVids;
    /**
     * Stays null unless setReasonSuffix is called; it is the only field that can change after
     * construction.
     */
    private String reasonSuffix;

    
    ReservationDecision(boolean granted, boolean eligible, Reason reason, String currentSourceVid,
            List<String> eligibleSourceVids, List<String> completedSourceVids, List<String> reservedSourceVids) {
        this.granted = granted;
        this.eligible = eligible;
        this.reason = reason;
        this.currentSourceVid = currentSourceVid;
        this.eligibleSourceVids = eligibleSourceVids;
        this.completedSourceVids = completedSourceVids;
        this.reservedSourceVids = reservedSourceVids;
    }

    

    /**
     * Returns this so the call can be chained right after the constructor; passing null brings
     * back the plain reason name.
     */
    ReservationDecision setReasonSuffix(String reasonSuffix) {
        this.reasonSuffix = reasonSuffix;
        return this;
    }

    boolean isGranted() {
        return granted;
    }

    
    boolean isEligible() {
        return eligible;
    }

    
    Reason getReason() {
        return reason;
    }

    
    /**
     * For MAX_SLOTS_REACHED with suffix "2" this yields "MAX_SLOTS_REACHED:2", and without a
     * suffix just "MAX_SLOTS_REACHED".
     */
    String getFormattedReason() {
        return this.reasonSuffix == null ? this.reason.format() : this.reason.format(reasonSuffix);
    }

    
    String getCurrentSourceVid() {
        return currentSourceVid;
    }

    
    List<String> getEligibleSourceVids() {
        return eligibleSourceVids;
    }

    
    List<String> getCompletedSourceVids() {
        return completedSourceVids;
    }

    
    List<String> getReservedSourceVids() {
        return reservedSourceVids;
    }

    
    enum Reason {
        ALREADY_RESERVED, MISSING_SOURCE_OR_ORDER, OUTSIDE_ELIGIBLE_WINDOW, WAIT_EARLIER_SOURCE, MAX_SLOTS_REACHED, GRANTED;


        public String format() {
            return this.name();
        }

        public String format(String suffix) {
            return this.name() + ":" + suffix;
        }
    }
}
