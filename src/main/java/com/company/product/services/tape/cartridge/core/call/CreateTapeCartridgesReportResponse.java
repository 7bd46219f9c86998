package com.company.product.services.tape.cartridge.core.call;

import java.io.File;

/**
 * The report file made for a set of tape cartridges.
 */
public class CreateTapeCartridgesReportResponse {

    private final File report;

    public CreateTapeCartridgesReportResponse(File report) {
        this.report = report;
    }

    public File getReport() {
        return report;
    }
}
