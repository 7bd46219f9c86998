package com.company.product.services.util.maintenance.core.interfaces;

import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;

import java.io.IOException;
import java.math.BigInteger;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A part of the product whose data moves with an export bundle: it estimates and writes its data
 * into the bundle, and checks and reads it back on import.
 */
public interface ProductMigrationAware {

    /**
     * The module's name, also the folder of its entries in the bundle.
     */
    String getModuleName();

    /**
     * About how many bytes the module adds to a bundle.
     */
    BigInteger estimateSize() throws IOException;

    /**
     * Collects what the module exports; called while the export holds the product still.
     */
    MigrationCallState collectExportData() throws IOException;

    void exportTo(ZipOutputStream zos, MigrationCallState state) throws Exception;

    void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException;

    void importFrom(ZipFile zipFile, ExportBundleMetadata metadata);
}
