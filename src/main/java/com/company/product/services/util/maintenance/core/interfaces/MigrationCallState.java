package com.company.product.services.util.maintenance.core.interfaces;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * What a migration module collected for its export, kept between collecting and writing.
 */
@Getter
public class MigrationCallState {

    private final Map<String, Object> stateEntries = new HashMap<>();
}
