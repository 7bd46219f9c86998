/*
 * Holds the inputs for recording a savepoint's ransomware scan outcome as a mutable Lombok bean
 * whose setters return this, so a request can be built in one chained expression.
 */
package com.company.product.services.ransomware.scanserver.core.call;

import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateSavepointRansomwareInfoRequest {

    private Savepoint savepoint;

    private RansomwareScanConfiguration.SCAN_METHOD scanMethod;

    private Long scanServerId;

    private String antivirusName;

    private ScanDiskResponse.SCAN_RESULT_TYPE scanResultType;

    private String log;

    private Map<String, String> disksToScan;

    private String scanLogId;

    /**
     * Boxed, so it stays null until a count is set.
     */
    private Integer infectedFileCount;

}
