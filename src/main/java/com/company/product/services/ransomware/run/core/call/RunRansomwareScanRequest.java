package com.company.product.services.ransomware.run.core.call;

import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.run.core.dto.ShortBackupObjectInfo;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RunRansomwareScanRequest {

    /**
     * Unique internal identifier of the request.
     * Is later used for hashCode() and equals()
     */
    private String uuid;

    /**
     * Indicates whether the scan is performed on a calling thread
     * or in a new thread (async)
     */
    private boolean async = false;

    /**
     * Scan trigger type
     */
    private RansomwareScanConfiguration.SCAN_TRIGGER_TYPE scanType;

    /**
     * Backup objects to be scanned
     */
    private List<ShortBackupObjectInfo> shortBackupObjectList;

    /**
     * Savepoint Ids to be scanned
     */
    private List<Long> savepointIdsCreatedFromJobRun;

    /**
     * Job ID which has triggered this scan
     */
    private Long jobId;

    /**
     * Scan method to use
     */
    private RansomwareScanConfiguration.SCAN_METHOD scanMethod;

    /**
     * Custom scan server id
     */
    private Long scanServerId;

    /**
     * Optional scan timeout
     */
    private Integer timeout;

    {
        // Every instance gets a new random UUID. @Data builds equals and hashCode from all fields,
        // including uuid, so two separately built requests differ unless uuid is set to the same
        // value.
        this.uuid = UUID.randomUUID().toString();
    }
}
