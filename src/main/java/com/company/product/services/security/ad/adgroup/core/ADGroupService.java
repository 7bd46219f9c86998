package com.company.product.services.security.ad.adgroup.core;

import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.call.AssignRoleForADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DeleteADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DisableADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages the Active Directory groups added to the product: their state and role.
 */
@Service
public class ADGroupService {

    @Autowired
    private GenericResolver gr;

    /**
     * The groups that are not deleted, of the tenant (tid) or of all tenants (null).
     */
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<ADGroup> getAllGroups(String tid) {
        List<ADGroup> result = new ArrayList<ADGroup>();
        for (ADGroup group : gr.getAll(ADGroup.class)) {
            boolean inScope = tid == null || (group.getTenant() != null && tid.equals(group.getTenant().getUuid()));
            if (group.getState() != ADGroup.STATE.DELETED && inScope) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * The groups of the domain that are not deleted.
     */
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<ADGroup> getAddedGroupsByDomain(ADDomain domain) {
        List<ADGroup> result = new ArrayList<ADGroup>();
        for (ADGroup group : gr.getMultipleByAttribute(ADGroup.class, null, "adDomain", domain)) {
            if (group.getState() != ADGroup.STATE.DELETED) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * A group is disabled when it is, when its domain is, or when the licence no longer covers its
     * role.
     */
    public boolean isDisabledADGroup(ADGroup.STATE state, ADDomain.STATE domainState, Boolean roleDisabledByUnsupportedLicense) {
        return ADGroup.STATE.DISABLED == state || ADDomain.STATE.DISABLED == domainState
                || Boolean.TRUE.equals(roleDisabledByUnsupportedLicense);
    }

    @RunAsMasterTenant
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void disableADGroups(DisableADGroupsRequest request) throws AdGroupServiceException {
        try {
            for (Long id : request.getIds()) {
                ADGroup group = gr.get(ADGroup.class, id);
                gr.saveAndFlush(group.setState(request.isEnable() ? ADGroup.STATE.ENABLED : ADGroup.STATE.DISABLED)
                        .setUpdated(DatetimeUtils.getCurrentDatetime()));
            }
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        }
    }

    @RunAsMasterTenant
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void deleteADGroups(DeleteADGroupsRequest request) throws AdGroupServiceException {
        try {
            for (Long id : request.getIds()) {
                ADGroup group = gr.get(ADGroup.class, id);
                gr.saveAndFlush(group.setState(ADGroup.STATE.DELETED).setUpdated(DatetimeUtils.getCurrentDatetime()));
            }
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        }
    }

    @RunAsMasterTenant
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void assignRoleForADGroups(AssignRoleForADGroupsRequest request) throws AdGroupServiceException {
        try {
            Role role = gr.get(Role.class, request.getRoleId());
            for (Long id : request.getIds()) {
                ADGroup group = gr.get(ADGroup.class, id);
                gr.saveAndFlush(group.setRole(role).setUpdated(DatetimeUtils.getCurrentDatetime()));
            }
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        }
    }
}
