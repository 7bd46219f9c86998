package com.company.product.services.util.maintenance.core.operations;

import com.company.product.utils.serialization.SerializationUtils;

import com.google.gson.Gson;

/**
 * Base of the export and import of configuration bundles: the bundle format and how its
 * metadata.txt is written.
 */
public abstract class AbstractMigrationOperation {

    /**
     * The bundle format written by this version; only bundles of the same format are imported.
     */
    protected static final int EXPORT_BUNDLE_FORMAT_VERSION = 1;

    protected static final String METADATA_ENTRY = "metadata.txt";

    protected final Gson gson = SerializationUtils.createGsonSerializer().create();
}
