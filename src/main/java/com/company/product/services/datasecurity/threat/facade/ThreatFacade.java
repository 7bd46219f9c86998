/*
 * Remoting API entry point for threat data; every public method requires the
 * PERMISSION_VIEW_DATA_SECURITY_THREAT authority. It turns UI list requests and API enum values
 * into service-layer types, calls ThreatService, and maps the results back to API DTOs.
 * getThreatStatisticData also counts events through the generic resolver and attaches that count
 * as the total number of issues. Any failure, including ThreatServiceException, is rethrown as
 * ThreatManagementException.
 */
package com.company.product.services.datasecurity.threat.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.threat.ThreatManagement;
import com.company.product.api.services.datasecurity.threat.ThreatManagementException;
import com.company.product.api.services.datasecurity.threat.dto.InfectedStatisticDto;
import com.company.product.api.services.datasecurity.threat.dto.ScanStatusStatisticResponse;
import com.company.product.api.services.datasecurity.threat.dto.ThreatDto;
import com.company.product.api.services.datasecurity.threat.dto.ThreatStatisticDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.datasecurity.threat.core.ThreatService;
import com.company.product.services.datasecurity.threat.mining.call.GetThreatRequest;
import com.company.product.services.datasecurity.threat.mining.call.GetThreatResponse;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@RemotingApiAction(ThreatManagement.class)
public class ThreatFacade implements ThreatManagement {
    /**
     * Used only to count events in getThreatStatisticData.
     */
    private final GenericResolver gr;
    private final ThreatService threatService;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DATA_SECURITY_THREAT")
    public ListResponse<ThreatDto> listThreats(ListRequest request) throws ThreatManagementException {
        try {
            GetThreatRequest cri = createGetThreatRequest(request);
            GetThreatResponse response = threatService.listThreats(cri);
            // method stays null when the DTO has none and is converted otherwise. description is
            // set only when the type is not NOT_SCANNED and the method is ANTIVIRUS_SCAN; in every
            // other case it is null.
            List<ThreatDto> dtos = response.getThreatBasicDtos().stream()
                    .map(threatBasicDto -> new ThreatDto()
                            .setId(threatBasicDto.getId())
                            .setSourceName(threatBasicDto.getSourceName())
                            .setType(DtoHelperService.convertTo(ApiConstants.RANSOMWARE_SCAN_STATUS.class, threatBasicDto.getType()))
                            .setMethod(threatBasicDto.getMethod() != null
                                    ? DtoHelperService.convertTo(ApiConstants.SCAN_METHOD.class, threatBasicDto.getMethod()) : null)
                            .setJobName(threatBasicDto.getJobName())
                            .setDescription(threatBasicDto.getType() != SavepointRansomwareScan.SCAN_STATUS.NOT_SCANNED
                                    && threatBasicDto.getMethod() == RansomwareScanConfiguration.SCAN_METHOD.ANTIVIRUS_SCAN
                                    ? ApiConstants.RANSOMWARE_SCAN_DESCRIPTION.ANTIVIRUS_SCAN_DESCRIPTION : null)
                            .setRecoveryDate(threatBasicDto.getRecoveryDate())
                            .setDetectionDate(threatBasicDto.getDetectionDate())
                            .setSavepointId(threatBasicDto.getSavepointId())
                            .setBackupObjectId(threatBasicDto.getBackupObjectId())
                            .setBackupRepositoryId(threatBasicDto.getBackupRepositoryId())
                            .setLocationName(threatBasicDto.getLocationName())
                    )
                    .collect(Collectors.toList());

            // The total comes from the service's separate count, not from dtos.size(), so paging
            // can show the full result size.
            return new ListResponse<>(dtos, response.getTotal());
        } catch (Throwable t) {
            throw new ThreatManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DATA_SECURITY_THREAT")
    public ThreatStatisticDto getThreatStatisticData() throws ThreatManagementException {
        try {
            // OR criterion: the event source equals the RANSOMWARE_SCAN ordinal, or the event name
            // equals the given literal. Because it uses the ordinal, the match depends on the
            // enum's declaration order.
            FilterCriterion sourceCriterion = new FilterCriterion()
                    .setType(FilterCriterion.TYPE.OR)
                    .setCriteria(new FilterCriterion[] {
                            new FilterCriterion()
                                    .setName(EventFilter.SOURCE.getField())
                                    .setType(FilterCriterion.TYPE.EQ)
                                    .setValue(ApiConstants.EVENT_SOURCE.RANSOMWARE_SCAN.ordinal()),
                            new FilterCriterion()
                                    .setName(EventFilter.NAME.getField())
                                    .setType(FilterCriterion.TYPE.EQ)
                                    .setValue("infected1")
                    });
            List<FilterCriterion> cris = new ArrayList<>();
            // Only events that are not dismissed are counted, alongside the source criterion.
            cris.add(FilterCriterion.create(EventFilter.DISMISSED.getField(), FilterCriterion.TYPE.EQ, false));
            cris.add(sourceCriterion);

            int issueAlarmCount = gr.getInstanceCount(Event.class, Filter.create(cris));
            ThreatStatisticDto response = threatService.getThreatStatisticData();

            // setTotalIssues returns the DTO itself, so the chained call returns the updated
            // response.
            return response.setTotalIssues(issueAlarmCount);
        } catch (Throwable t) {
            throw new ThreatManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DATA_SECURITY_THREAT")
    public ScanStatusStatisticResponse getScanStatusStatisticData() throws ThreatManagementException {
        try {
            return threatService.getScanStatusStatisticData();
        } catch (Throwable t) {
            throw new ThreatManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DATA_SECURITY_THREAT")
    public List<InfectedStatisticDto> getInfectedStatisticData(ApiConstants.INFECTED_STATISTIC_TYPE type) throws ThreatManagementException {
        try {
            // Converts the API enum to the CommonConstants enum that ThreatService switches on.
            return threatService.getInfectedStatisticData(DtoHelperService.convertTo(CommonConstants.INFECTED_STATISTIC_TYPE.class, type));
        } catch (Throwable t) {
            throw new ThreatManagementException(t);
        }
    }

    private GetThreatRequest createGetThreatRequest(ListRequest request) {
        GetThreatRequest cri = new GetThreatRequest();
        // Boolean.TRUE.equals turns a null sortAsc into false, so sorting defaults to descending.
        cri.setSortAsc(Boolean.TRUE.equals(request.getFilter().getSortAsc()))
                .setSortColumnName(request.getFilter().getSort())
                .setStart(request.getFilter().getStart())
                .setCount(request.getFilter().getCount());

        // DateTime.parse reads ISO-formatted text; an absent value gives null, and malformed text
        // throws, which listThreats wraps in ThreatManagementException.
        DateTime fromDateTime = request.getStringValue("fromDateTime") != null
                ? DateTime.parse(request.getStringValue("fromDateTime"))
                : null;
        DateTime toDateTime = request.getStringValue("toDateTime") != null
                ? DateTime.parse(request.getStringValue("toDateTime"))
                : null;

        // Search text, method and location IDs are taken from the named request values; the string
        // method value is converted to the API scan method enum.
        cri.setSearchText(request.getStringValue("searchText"))
                .setFromDateTime(fromDateTime)
                .setToDateTime(toDateTime)
                .setMethod(DtoHelperService.convertTo(ApiConstants.SCAN_METHOD.class, request.getStringValue("method")))
                .setLocationIds(request.getListLongValue("locationId"));

        return cri;
    }
}
