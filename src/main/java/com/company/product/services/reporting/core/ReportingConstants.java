package com.company.product.services.reporting.core;

public class ReportingConstants {

    /**
     * The formats a report is written in, each with the extension of its files.
     */
    public enum OUTPUT_TYPE {
        PDF("pdf"),
        HTML("html"),
        CSV("csv"),
        ZIP("zip");

        private final String extension;

        OUTPUT_TYPE(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }
}
