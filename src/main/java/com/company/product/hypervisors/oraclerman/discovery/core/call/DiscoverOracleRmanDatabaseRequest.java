package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Discovers one stored database on its host.
 */
@Getter
@AllArgsConstructor
public class DiscoverOracleRmanDatabaseRequest {

    private final OracleRmanDatabase oracleRmanDatabase;
}
