/*
 * Accepts on-demand malware scan requests from the remoting API, checks them, and passes them on
 * to the scan run service as a core scan request. run checks that the request and its backup
 * object list are present. If the first object scans in a range, run moves that object's dates
 * into the client's time zone. It then builds an asynchronous on-demand antivirus request whose
 * object list comes from convert. Three assertions run on that list before the scan starts. Any
 * throwable anywhere in run reaches the caller wrapped in RansomwareScanRunException.
 */
package com.company.product.services.ransomware.run.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.ransomware.run.RansomwareScanRunException;
import com.company.product.api.services.ransomware.run.RansomwareScanRunManagement;
import com.company.product.api.services.ransomware.run.dto.RansomwareScanRunRequest;
import com.company.product.api.services.ransomware.run.dto.ShortBackupObjectDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.run.core.RansomwareScanRunService;
import com.company.product.services.ransomware.run.core.call.RunRansomwareScanRequest;
import com.company.product.services.ransomware.run.core.dto.ShortBackupObjectInfo;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Spring service exposed through the remoting layer as the RansomwareScanRunManagement API; its
 * only state is the injected scan run service.
 */
@Service
@RemotingApiAction(RansomwareScanRunManagement.class)
public class RansomwareScanRunFacade implements RansomwareScanRunManagement {

    @Autowired
    private RansomwareScanRunService ransomwareScanRunService;

    /**
     * Access is gated by the Secured permission and by the Licensed malware detection property,
     * not by checks inside the method body.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DATA_SECURITY_THREAT")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_MALWARE_DETECTION, value = true)
    public void run(RansomwareScanRunRequest request) throws RansomwareScanRunException {
        // Validation sits inside the same try, so a missing request or an empty list also reaches
        // the caller as RansomwareScanRunException with the original throwable as its cause.
        try {            
            // --> validation
            ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
            List<ShortBackupObjectDto> backupObjects = request.getBackupObjects();
            ValidationUtils.assertNotEmpty(backupObjects, "common.error.empty.value", "backupObjects");
            // <-- end validation
            
            // shift the range dates into the client's time zone
            if (!backupObjects.isEmpty() && ApiConstants.SCAN_MODE.SCAN_IN_RANGE.equals(backupObjects.get(0).getScanMode())) {
                // Only the first backup object decides whether the shift applies and only it is
                // shifted; any later entries keep the zone they arrived with.
                ShortBackupObjectDto backupObject = backupObjects.get(0);
                // withZone keeps each date's instant and changes only the zone its fields are read
                // in, so the end-of-day step in convert gets dates in the client's zone; null
                // dates stay null.
                DateTimeZone clientZone = DatetimeUtils.generateDateTimeZone(request.getClientTimeOffsetToUtc());
                backupObject.setStartDate(backupObject.getStartDate() != null ? backupObject.getStartDate().withZone(clientZone) : null);
                backupObject.setEndDate(backupObject.getEndDate() != null ? backupObject.getEndDate().withZone(clientZone) : null);
            }
            
            // Trigger type, scan method and the async flag are fixed here; only the server id, the
            // timeout and the backup objects come from the client request.
            RunRansomwareScanRequest runRequest = new RunRansomwareScanRequest()
                    .setAsync(true)
                    .setScanType(RansomwareScanConfiguration.SCAN_TRIGGER_TYPE.SCAN_ON_DEMAND)
                    .setScanMethod(RansomwareScanConfiguration.SCAN_METHOD.ANTIVIRUS_SCAN)
                    .setScanServerId(request.getScanServerId())
                    .setTimeout(request.getScanTimeout())
                    .setShortBackupObjectList(convert(backupObjects));
            
            RansomwareScanRunService.assertFindLastScansOneBackup(runRequest.getShortBackupObjectList()); // -> method should have only one source (machine)
            RansomwareScanRunService.assertFindLastHasNoTimePeriod(runRequest.getShortBackupObjectList()); // -> FIND_LAST is selected - no period is selected
            // All three checks see the converted list, whose end dates were already moved to end
            // of day, and the run starts only if none of them throws.
            ransomwareScanRunService.assertScanSourcesAreBackups(runRequest.getShortBackupObjectList());
            ransomwareScanRunService.run(runRequest);
        } catch (Throwable t) {
            throw new RansomwareScanRunException(t);
        }
    }
    
    /**
     * Maps each DTO, in order, to one ShortBackupObjectInfo, and an empty list gives an empty
     * list. Scan mode is translated from the API enum to CommonConstants.SCAN_MODE. Start dates
     * pass through unchanged, and null end dates stay null.
     */
    private List<ShortBackupObjectInfo> convert(List<ShortBackupObjectDto> shortBackupObjectDtoList) {
        return shortBackupObjectDtoList.stream()
                    .map(dto -> new ShortBackupObjectInfo()
                            .setSourceVid(dto.getSourceVid())
                            // scan mode conversion
                            .setScanMode(DtoHelperService.convertTo(CommonConstants.SCAN_MODE.class, dto.getScanMode()))
                            .setSavepointIds(dto.getSavepointIds())
                            // if scan period is incorrect(null) this should not fail
                            .setStartDate(dto.getStartDate() != null ? dto.getStartDate() : null)
                            // include end of day
                            .setEndDate(dto.getEndDate() != null ? DatetimeUtils.toEndOfDay(dto.getEndDate()) : null)
                            .setBackupRepositoryVid(dto.getBackupRepositoryVid()))
                    .collect(Collectors.toList());
    }
    
}
