/*
 * Exposes IP access control management as a remote API, with each public method requiring the same
 * permission and licensing property and allowed for the master tenant. Listing and removal go
 * straight to GenericResolver, while create/update and the duplicate checks delegate to
 * IpAccessControlService. Entities are copied into DTOs before they leave the facade. Failures
 * inside the try blocks are wrapped in IpAccessControlManagementException.
 */
package com.company.product.services.ipac.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.ipac.IpAccessControlManagement;
import com.company.product.api.services.ipac.IpAccessControlManagementException;
import com.company.product.api.services.ipac.dto.IpAccessControlDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.ipac.core.IpAccessControlService;
import com.company.product.services.ipac.core.call.CreateIpAccessControlRequest;
import com.company.product.services.ipac.core.call.UpdateIpAccessControlRequest;
import com.company.product.services.ipac.model.IpAccessControl;
import com.company.product.services.ipac.model.IpAccessControlFilter;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(IpAccessControlManagement.class)
public class IpAccessControlFacade implements IpAccessControlManagement {

	@Autowired
	private GenericResolver gr;
	@Autowired
	private IpAccessControlService ipAccessControlService;

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_MANAGE_WHITELIST_IP" })
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
	@Override
	public ListResponse<IpAccessControlDto> getIpAccessControlList(ListRequest req) throws IpAccessControlManagementException {
		try {
			DataFilter filter;
			// With no request or no filter, the list falls back to a filter sorted by IP address.
			filter = req == null || req.getFilter() == null
					? DataFilter.createSortedBy(IpAccessControlFilter.IPADDRESS)
					: req.getFilter();
			ListResult<IpAccessControl> list = gr.getList(IpAccessControl.class, FilterUtils.convertCriteria(IpAccessControlFilter.class, filter));
			List<IpAccessControlDto> dtoList = new ArrayList<>(list.getList().size());
			for (IpAccessControl item : list.getList()) {
				dtoList.add(toIpAccessControlDto(item));
			}
			// The response pairs the converted rows with the resolver's total count, narrowed to
			// int.
			return new ListResponse<>(dtoList, list.getTotalCount().intValue());

		} catch (Exception e) {
			throw new IpAccessControlManagementException(e);
		}
	}

	/**
	 * Copies the id and the three editable fields; the name from Identifiable is not carried over.
	 */
	private IpAccessControlDto toIpAccessControlDto(IpAccessControl th) {
		return new IpAccessControlDto()
				.setId(th.getId())
				.setIpAddress(th.getIpAddress())
				.setIpPattern(th.getIpPattern())
				.setDescription(th.getDescription());
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_MANAGE_WHITELIST_IP" })
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
	@Override
	public Long createOrUpdateIpAccessControl(IpAccessControlDto dto) throws IpAccessControlManagementException {
		try {
			try {
				// An id that ValidationUtils does not accept as valid selects create; any valid id
				// selects update of that entry.
				boolean isNew = !ValidationUtils.isValidId(dto.getId());
				// setId is called first because it returns UpdateIpAccessControlRequest, while the
				// inherited setters afterwards return the base type.
				CreateIpAccessControlRequest req = isNew ? new CreateIpAccessControlRequest() : new UpdateIpAccessControlRequest().setId(dto.getId());
				req
						.setIpAddress(dto.getIpAddress())
						.setIpPattern(dto.getIpPattern())
						.setDescription(dto.getDescription());
				IpAccessControl ipAccessControl;
				if (isNew) {
					ipAccessControl = ipAccessControlService.createIpAccessControl(req);
					return ipAccessControl.getId();
				} else {
					// The cast holds because req was built as UpdateIpAccessControlRequest
					// whenever isNew is false.
					ipAccessControl = ipAccessControlService.updateIpAccessControl((UpdateIpAccessControlRequest) req);
					return ipAccessControl.getId();
				}
			} catch (Throwable t) {
				// Everything is wrapped here, including the service's own
				// IpAccessControlManagementException, so callers can see it nested one level deep;
				// the outer catch rethrows unchanged.
				throw new IpAccessControlManagementException(t);
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_MANAGE_WHITELIST_IP" })
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
	@Override
	public void removeIpAccessControl(Long id) throws IpAccessControlManagementException {
		// The id check runs before the try, so its failure is not wrapped by the catch below.
		ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
		try {
			// The entity is loaded by id first so that the loaded instance is what gets removed.
			IpAccessControl ipAccessControl = gr.get(IpAccessControl.class, id);
			gr.remove(ipAccessControl);
		} catch (Throwable t) {
			throw new IpAccessControlManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_MANAGE_WHITELIST_IP" })
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
	@Override
	public boolean isIpAddressExist(String value, String oldValue) throws IpAccessControlManagementException {
		try {
			return ipAccessControlService.isIpAddressExist(value, oldValue);
		} catch (Throwable t) {
			throw new IpAccessControlManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_MANAGE_WHITELIST_IP" })
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
	@Override
	public boolean isIpPatternExist(String value, String oldValue) throws IpAccessControlManagementException {
		// No local catch is needed here: the service already turns any failure into
		// IpAccessControlManagementException.
		return ipAccessControlService.isIpPatternExist(value, oldValue);
	}
}
