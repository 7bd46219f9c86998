package com.company.product.api.services.bandwidth;

import com.company.product.api.services.bandwidth.dto.BandwidthThrottlingRuleDto;
import com.company.product.api.services.bandwidth.dto.SaveBandwidthThrottlingRuleRequestDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remote API of bandwidth throttling.
 */
public interface BandwidthThrottlingManagement {

    ListResponse<BandwidthThrottlingRuleDto> getBandwidthThrottlingRules(ListRequest request) throws BandwidthThrottlingManagementException;

    Long save(SaveBandwidthThrottlingRuleRequestDto requestDto) throws BandwidthThrottlingManagementException;

    BandwidthThrottlingRuleDto get(Long id) throws BandwidthThrottlingManagementException;

    void remove(Long... ids) throws BandwidthThrottlingManagementException;

    void disable(Long... ids) throws BandwidthThrottlingManagementException;

    void enable(Long... ids) throws BandwidthThrottlingManagementException;
}
