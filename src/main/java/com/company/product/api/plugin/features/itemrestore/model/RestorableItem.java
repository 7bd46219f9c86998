package com.company.product.api.plugin.features.itemrestore.model;

/**
 * An item that a recovery session lists and recovers: a disk, partition, file or folder, or an
 * application object.
 */
public interface RestorableItem {
}
