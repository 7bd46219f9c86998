/*
 * Creates, updates and checks for duplicate IP access control entries, persisting them through the
 * injected GenericResolver. Create builds a new entity from the request and saves it, while update
 * loads the stored entity by id, overwrites its fields and saves it again. The two duplicate
 * checks query by one attribute and then compare each match against the caller's previous value.
 * Every method wraps any Throwable, errors included, in IpAccessControlManagementException.
 */
package com.company.product.services.ipac.core;

import com.company.product.api.services.ipac.IpAccessControlManagementException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.ipac.core.call.CreateIpAccessControlRequest;
import com.company.product.services.ipac.core.call.UpdateIpAccessControlRequest;
import com.company.product.services.ipac.model.IpAccessControl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IpAccessControlService {

	@Autowired
	private GenericResolver gr;

	public IpAccessControl createIpAccessControl(CreateIpAccessControlRequest req) throws IpAccessControlManagementException {
		try {
			IpAccessControl rtv = new IpAccessControl()
					.setIpAddress(req.getIpAddress())
					.setIpPattern(req.getIpPattern())
					.setDescription(req.getDescription());
			gr.save(rtv);
			return rtv;
		} catch (Throwable t) {
			throw new IpAccessControlManagementException(t);
		}

	}

	public IpAccessControl updateIpAccessControl(UpdateIpAccessControlRequest req) throws IpAccessControlManagementException {
		try {
			// All three fields are overwritten from the request, so a null there replaces the
			// stored value rather than keeping it.
			IpAccessControl rtv = gr.get(IpAccessControl.class, req.getId())
					.setIpAddress(req.getIpAddress())
					.setIpPattern(req.getIpPattern())
					.setDescription(req.getDescription());
			gr.save(rtv);
			return rtv;
		} catch (Throwable t) {
			throw new IpAccessControlManagementException(t);
		}
	}

	public boolean isIpAddressExist(final String ipAddress, String oldIpAddress) throws IpAccessControlManagementException {
		try {
			List<IpAccessControl> list = gr.getMultipleByAttribute(IpAccessControl.class, null, IpAccessControl.IP_ADDRESS, ipAddress);
			return list.stream().anyMatch(ip -> !ip.getIpAddress().equalsIgnoreCase(oldIpAddress));
		} catch (Throwable t) {
			throw new IpAccessControlManagementException(t);
		}
	}

	public boolean isIpPatternExist(final String ipPattern, String oldIpPattern) throws IpAccessControlManagementException {
		try {
			List<IpAccessControl> list = gr.getMultipleByAttribute(IpAccessControl.class, null, IpAccessControl.IP_PATTERN, ipPattern);
			// Same rule as the address check: the entry being edited, matched by its old pattern,
			// does not count as a duplicate.
			return list.stream().anyMatch(p -> !p.getIpPattern().equalsIgnoreCase(oldIpPattern));
		} catch (Throwable t) {
			throw new IpAccessControlManagementException(t);
		}
	}
}
