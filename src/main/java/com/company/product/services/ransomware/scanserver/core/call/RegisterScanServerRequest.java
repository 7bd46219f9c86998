/*
 * Names a scan server by id, the scan session, and the savepoints to scan. Lombok generates
 * accessors with chained setters.
 */
package com.company.product.services.ransomware.scanserver.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RegisterScanServerRequest {

    private Long scanServerId;
    private String scanSessionUuid;
    private List<Savepoint> savePointsToScan;
}
