package com.company.product.updater.database.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The outcome of checking a database against this product: whether it is empty, whether it
 * records its product configuration (version and mode) at all, and whether that configuration
 * fits. When it does not, version is the newer product version the database belongs to, state
 * tells a tenancy mismatch, and invalidKey a database encrypted with another key.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckCompatibleDatabaseResponse {

    public enum COMPATIBLE_TYPE {
        COMPATIBLE,
        NONE,
        SINGLE_TO_MULTI,
        MULTI_TO_SINGLE
    }

    private boolean emptyDatabase;
    private boolean productConfigurationChangeSetApplied;
    private boolean compatible;
    private String version;
    private boolean invalidKey;
    private COMPATIBLE_TYPE state = COMPATIBLE_TYPE.NONE;
}
