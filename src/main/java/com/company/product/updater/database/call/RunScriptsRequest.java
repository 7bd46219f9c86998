package com.company.product.updater.database.call;

import com.company.product.updater.database.DatabaseConfiguration;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Brings a database to the current schema: an empty one gets the initial schema first, then the
 * change log runs. With trackUpdateChangesets, the change sets about to run are logged.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RunScriptsRequest {

    private DatabaseConfiguration dc;
    private boolean trackUpdateChangesets;
    private String configPath;
    private String emptyCheckQuery;
    private String currentBuild;
    private String initialDbSchemaPath;
    private String changelogDbSchemaPath;
}
