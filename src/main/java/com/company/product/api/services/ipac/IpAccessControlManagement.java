package com.company.product.api.services.ipac;

import com.company.product.api.services.ipac.dto.IpAccessControlDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remote API of IP access control rules.
 */
public interface IpAccessControlManagement {

    ListResponse<IpAccessControlDto> getIpAccessControlList(ListRequest req) throws IpAccessControlManagementException;

    Long createOrUpdateIpAccessControl(IpAccessControlDto dto) throws IpAccessControlManagementException;

    void removeIpAccessControl(Long id) throws IpAccessControlManagementException;

    boolean isIpAddressExist(String value, String oldValue) throws IpAccessControlManagementException;

    boolean isIpPatternExist(String value, String oldValue) throws IpAccessControlManagementException;
}
