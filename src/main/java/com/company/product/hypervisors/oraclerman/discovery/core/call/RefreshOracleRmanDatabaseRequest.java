package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Refreshes one database from its host.
 */
@Data
@Accessors(chain = true)
public class RefreshOracleRmanDatabaseRequest {

    private OracleRmanDatabase oracleRmanDatabase;
    private StopListener stopListener;
}
