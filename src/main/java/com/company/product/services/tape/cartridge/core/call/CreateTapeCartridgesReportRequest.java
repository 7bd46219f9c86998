package com.company.product.services.tape.cartridge.core.call;

import org.joda.time.DateTimeZone;

/**
 * Request for a report on the given tape cartridges, with dates in the client's time zone.
 */
public class CreateTapeCartridgesReportRequest {

    private final DateTimeZone clientZone;
    private final Long[] ids;

    public CreateTapeCartridgesReportRequest(DateTimeZone clientZone, Long... ids) {
        this.clientZone = clientZone;
        this.ids = ids;
    }

    public DateTimeZone getClientZone() {
        return clientZone;
    }

    public Long[] getIds() {
        return ids;
    }
}
