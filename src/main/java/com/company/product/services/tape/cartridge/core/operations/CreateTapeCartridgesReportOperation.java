package com.company.product.services.tape.cartridge.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.call.CreateTapeCartridgesReportRequest;
import com.company.product.services.tape.cartridge.core.call.CreateTapeCartridgesReportResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes a CSV report on the given tape cartridges, one row per cartridge, with dates in the
 * client's time zone. The caller gets the file and removes it once sent.
 */
@Component
public class CreateTapeCartridgesReportOperation {

    private static final String[] HEADER = {"Name", "Barcode", "Label", "Type", "Status", "State", "Contents",
            "Device", "Location", "Media pool", "Backups", "Last written", "Overwritable after", "Capacity", "Free space"};

    @Autowired
    private GenericResolver gr;

    public CreateTapeCartridgesReportResponse run(CreateTapeCartridgesReportRequest request) throws TapeCartridgeServiceException {
        File report = null;
        try {
            report = File.createTempFile("tape-cartridges-", ".csv");
            DateTimeZone zone = request.getClientZone();
            try (Writer writer = Files.newBufferedWriter(report.toPath(), StandardCharsets.UTF_8);
                 CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT.builder().setHeader(HEADER).build())) {
                gr.read(() -> {
                    for (TapeCartridge cartridge : gr.get(TapeCartridge.class, Arrays.asList(request.getIds()))) {
                        printer.printRecord(cartridge.getName(), cartridge.getBarcode(), cartridge.getLabel(),
                                cartridge.getType(), cartridge.getStatus(), cartridge.getState(), cartridge.getContents(),
                                cartridge.getDevice() == null ? "" : cartridge.getDevice().getName(),
                                cartridge.getLocation() == null ? "" : cartridge.getLocation().getName(),
                                cartridge.getMediaPool() == null ? "" : cartridge.getMediaPool().getName(),
                                cartridge.getNumberOfBackups(), inZone(cartridge.getLastWritten(), zone),
                                inZone(cartridge.getOverwritableAfter(), zone), cartridge.getCapacity(), cartridge.getFreeSpace());
                    }
                });
            }
            return new CreateTapeCartridgesReportResponse(report);
        } catch (Throwable t) {
            if (report != null) {
                report.delete();
            }
            throw new TapeCartridgeServiceException(t);
        }
    }

    private static String inZone(DateTime dateTime, DateTimeZone zone) {
        return dateTime == null ? "" : dateTime.withZone(zone).toString("yyyy-MM-dd HH:mm:ss");
    }
}
