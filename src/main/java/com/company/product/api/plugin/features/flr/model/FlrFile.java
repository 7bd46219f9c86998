package com.company.product.api.plugin.features.flr.model;

/**
 * A file found in a backup.
 */
public class FlrFile extends FlrFsObject {
}
