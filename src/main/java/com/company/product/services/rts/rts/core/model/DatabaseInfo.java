package com.company.product.services.rts.rts.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A database found on a mounted disk: its name, the server instance it belongs to, and the path
 * of its data file.
 */
@Getter
@AllArgsConstructor
public class DatabaseInfo {

    private final String name;
    private final String instanceName;
    private final String dataFilePath;
}
