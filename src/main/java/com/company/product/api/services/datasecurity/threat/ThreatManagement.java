package com.company.product.api.services.datasecurity.threat;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.threat.dto.InfectedStatisticDto;
import com.company.product.api.services.datasecurity.threat.dto.ScanStatusStatisticResponse;
import com.company.product.api.services.datasecurity.threat.dto.ThreatDto;
import com.company.product.api.services.datasecurity.threat.dto.ThreatStatisticDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * Remote API of threats.
 */
public interface ThreatManagement {

    ListResponse<ThreatDto> listThreats(ListRequest request) throws ThreatManagementException;

    ThreatStatisticDto getThreatStatisticData() throws ThreatManagementException;

    ScanStatusStatisticResponse getScanStatusStatisticData() throws ThreatManagementException;

    List<InfectedStatisticDto> getInfectedStatisticData(ApiConstants.INFECTED_STATISTIC_TYPE type) throws ThreatManagementException;
}
