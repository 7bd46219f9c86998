package com.company.product.services.security.role.mining;

import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.role.mining.call.GetRoleListRequest;
import com.company.product.services.security.role.mining.call.GetRoleListResponse;
import com.company.product.services.security.role.mining.dto.RoleBasicDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lists roles with the number of (not deleted) users holding each. A tenant sees the roles of
 * its own and those shared by all tenants; the master tenant (tid null) sees all.
 */
@Service
public class RoleDataMiningService {

    @Autowired
    private GenericResolver gr;

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<RoleBasicDto> listRolesForUserFilter(String tenantUuid) {
        return collect(tenantUuid);
    }

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public GetRoleListResponse listRoles(GetRoleListRequest request) {
        List<RoleBasicDto> roles = collect(request.getTid()).stream()
                .filter(r -> request.getTids() == null || request.getTids().isEmpty() || request.getTids().contains(r.getTenantUuid()))
                .filter(r -> contains(r.getName(), request.getName()) && contains(r.getName(), request.getRoleName()))
                .filter(r -> contains(r.getTenantName(), request.getTenantName()))
                .filter(r -> request.getTenantType() == null || request.getTenantType().name().equals(r.getTenantType().name()))
                .filter(r -> request.getNumberOfUsers() == null || r.getNumberUsers() == request.getNumberOfUsers().longValue())
                .filter(r -> request.getNumberUserFrom() == null || r.getNumberUsers() >= request.getNumberUserFrom())
                .filter(r -> request.getNumberUserTo() == null || r.getNumberUsers() <= request.getNumberUserTo())
                .sorted(comparator(request))
                .collect(Collectors.toList());
        int from = Math.min(Math.max(request.getStart(), 0), roles.size());
        int to = request.getCount() > 0 ? Math.min(from + request.getCount(), roles.size()) : roles.size();
        return new GetRoleListResponse().setData(new ArrayList<>(roles.subList(from, to))).setTotal(roles.size());
    }

    private List<RoleBasicDto> collect(String tid) {
        Map<Long, Long> usersPerRole = gr.getAll(User.class).stream()
                .filter(u -> u.getState() != User.STATE.DELETED && u.getRole() != null)
                .collect(Collectors.groupingBy(u -> u.getRole().getId(), Collectors.counting()));
        List<RoleBasicDto> result = new ArrayList<RoleBasicDto>();
        for (Role role : gr.getAll(Role.class)) {
            boolean visible = tid == null || role.getTenant() == null && role.getTenantType() == Role.TENANT_TYPE.ALL
                    || role.getTenant() != null && tid.equals(role.getTenant().getUuid());
            if (!visible) {
                continue;
            }
            result.add(new RoleBasicDto().setId(role.getId())
                    .setName(role.getName())
                    .setTenantType(role.getTenantType())
                    .setType(role.getType())
                    .setAdministrator(role.getAdministrator())
                    .setActiveDirectConnect(role.isActiveDirectConnect())
                    .setDisabledByUnsupportedLicense(role.getDisabledByUnsupportedLicense())
                    .setTenantId(role.getTenant() != null ? role.getTenant().getId() : null)
                    .setTenantUuid(role.getTenant() != null ? role.getTenant().getUuid() : null)
                    .setTenantName(role.getTenant() != null ? role.getTenant().getName() : null)
                    .setNumberUsers(usersPerRole.getOrDefault(role.getId(), 0L)));
        }
        return result;
    }

    private static boolean contains(String value, String part) {
        return part == null || part.isEmpty() || value != null && value.toLowerCase().contains(part.toLowerCase());
    }

    /**
     * By the requested column (name, numberUsers, tenantName), by name otherwise.
     */
    private static Comparator<RoleBasicDto> comparator(GetRoleListRequest request) {
        Function<RoleBasicDto, String> text = "tenantName".equals(request.getSortColumnName())
                ? r -> r.getTenantName() == null ? "" : r.getTenantName().toLowerCase()
                : r -> r.getName() == null ? "" : r.getName().toLowerCase();
        Comparator<RoleBasicDto> comparator = "numberUsers".equals(request.getSortColumnName())
                ? Comparator.comparing(RoleBasicDto::getNumberUsers)
                : Comparator.comparing(text);
        return request.isSortAsc() ? comparator : comparator.reversed();
    }
}
