package com.company.product.services.event.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes every saved event to a CSV file, oldest first.
 */
@Component
public class ExportEventsOperation {

    private static final String[] HEADER = {"Id", "Added", "Updated", "Type", "Severity", "Source", "Name", "Title", "Description", "JobId", "Dismissed"};

    @Autowired
    private GenericResolver gr;

    public void run(File file) throws EventServiceException {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT.builder().setHeader(HEADER).build())) {
            gr.read(() -> gr.iterateAll(Event.class, (IteratorCallback<Event>) event -> {
                try {
                    printer.printRecord(event.getId(), event.getAdded(), event.getUpdated(), event.getType(), event.getSeverity(), event.getSource(),
                            event.getName(), event.getTitle(), event.getDescription(), event.getJobId(), event.getDismissed());
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }));
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }
}
