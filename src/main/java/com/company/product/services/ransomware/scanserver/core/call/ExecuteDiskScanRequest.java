/*
 * Carries the parameters of one disk scan as a mutable bean whose accessors, no-argument
 * constructor, equals, hashCode and toString are generated by Lombok. With chained accessors each
 * setter returns the same instance, so a request can be built as new
 * ExecuteDiskScanRequest().setJobId(...).setScanType(...).
 */
package com.company.product.services.ransomware.scanserver.core.call;

import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.scanserver.dto.SourceObjectDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.run.core.dto.ExtendedSavepointInfo;
import com.company.product.services.ransomware.run.core.dto.RansomwareScanOperation;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * Generated equals and hashCode cover every field, including the listener, run context, list and
 * maps, so changing any field after storing a request in a hash-based collection changes its hash
 * code.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class ExecuteDiskScanRequest {
    String uuid;
    Long jobId;
    Long scanServerId;
    CommonConstants.ANTIVIRUS_SCAN_TYPE scanType;
    CommonConstants.SCAN_MALWARE_DETECTION scanMalwareDetection;
    Integer scanTimeout;
    StopListener stopListener;
    String scanSessionUuid;
    RansomwareScanConfiguration.SCAN_METHOD scanMethod;
    List<ExtendedSavepointInfo> savepointToScanList;
    String activityName;
    RansomwareScanOperation operation;
    RansomwareScanConfiguration.SCAN_TRIGGER_TYPE scanTriggerType;
    Integer autoRetryFailedSavepoints;
    Integer retryInterval;
    JobRunContext jobRunContext;
    /**
     * Lookups in this map, and in the DTO-keyed map below, depend on the equals and hashCode of
     * their key types.
     */
    Map<SourceObject, Savepoint> sourceSavepoints;
    String connectedIpAddress;
    MountDisksRequestDto request;
    Map<SourceObjectDto, Savepoint> sourceDtoSavepoints;
}
