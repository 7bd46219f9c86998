package com.company.product.api.services.userrole.ad.adgroup;

import com.company.product.api.services.userrole.ad.adgroup.call.ADGroupListRequest;
import com.company.product.api.services.userrole.ad.adgroup.dto.ADGroupBasicInfoDto;
import com.company.product.api.services.userrole.ad.adgroup.dto.ADGroupShortDto;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * Remote API of Active Directory groups.
 */
public interface ADGroupManagement {

    List<ADGroupShortDto> getAllGroups() throws ADGroupManagementException;

    ListResponse<ADGroupBasicInfoDto> listADGroup(ADGroupListRequest request) throws ADGroupManagementException;

    void disableADGroups(boolean enable, Long... ids) throws ADGroupManagementException;

    void deleteADGroups(Long... ids) throws ADGroupManagementException;

    void assignRoleForADGroups(Long roleId, Long... ids) throws ADGroupManagementException;
}
