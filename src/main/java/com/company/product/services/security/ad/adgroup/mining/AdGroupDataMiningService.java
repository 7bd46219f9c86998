package com.company.product.services.security.ad.adgroup.mining;

import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.ad.adgroup.mining.call.GetADGroupListRequest;
import com.company.product.services.security.ad.adgroup.mining.call.GetADGroupListResponse;
import com.company.product.services.security.ad.adgroup.mining.dto.ADGroupInfoDto;
import com.company.product.services.security.role.core.model.Role;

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
 * Lists the AD groups (not deleted) with the number of their users, filtered, sorted and paged
 * as the request asks. A tenant (tid) sees its own groups; the master tenant (null) sees all.
 */
@Service
public class AdGroupDataMiningService {

    @Autowired
    private GenericResolver gr;

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public GetADGroupListResponse listADGroups(GetADGroupListRequest request) {
        Map<Long, Long> usersPerGroup = gr.getAll(User.class).stream()
                .filter(u -> u.getState() != User.STATE.DELETED && u.getAdGroup() != null)
                .collect(Collectors.groupingBy(u -> u.getAdGroup().getId(), Collectors.counting()));
        List<ADGroupInfoDto> groups = new ArrayList<ADGroupInfoDto>();
        for (ADGroup group : gr.getAll(ADGroup.class)) {
            String tenantUuid = group.getTenant() != null ? group.getTenant().getUuid() : null;
            if (group.getState() == ADGroup.STATE.DELETED || request.getTid() != null && !request.getTid().equals(tenantUuid)) {
                continue;
            }
            Role role = group.getRole();
            groups.add(new ADGroupInfoDto().setId(group.getId())
                    .setName(group.getName())
                    .setState(group.getState())
                    .setAdDomainState(group.getAdDomain() != null ? group.getAdDomain().getState() : null)
                    .setNumberUsers(usersPerGroup.getOrDefault(group.getId(), 0L))
                    .setRoleId(role != null ? role.getId() : null)
                    .setRoleName(role != null ? role.getName() : null)
                    .setRoleTenantType(role != null ? role.getTenantType() : null)
                    .setRoleTenantName(role != null && role.getTenant() != null ? role.getTenant().getName() : null)
                    .setIsRoleDisabledByUnsupportedLicense(role != null ? role.getDisabledByUnsupportedLicense() : null)
                    .setTenantId(group.getTenant() != null ? group.getTenant().getId() : null)
                    .setTenantUuid(tenantUuid)
                    .setTenantName(group.getTenant() != null ? group.getTenant().getName() : null));
        }
        List<ADGroupInfoDto> matching = groups.stream()
                .filter(g -> request.getTenantIds() == null || request.getTenantIds().isEmpty() || request.getTenantIds().contains(g.getTenantUuid()))
                .filter(g -> request.getRoleIds() == null || request.getRoleIds().isEmpty() || request.getRoleIds().contains(g.getRoleId()))
                .filter(g -> contains(g.getName(), request.getName()) && contains(g.getName(), request.getSearchName()))
                .filter(g -> contains(g.getRoleName(), request.getRoleName()) && contains(g.getTenantName(), request.getTenantName()))
                .filter(g -> request.getState() == null || request.getState() == g.getState())
                .filter(g -> request.getTenantType() == null
                        || g.getRoleTenantType() != null && request.getTenantType().name().equals(g.getRoleTenantType().name()))
                .filter(g -> request.getNumberOfUsers() == null || g.getNumberUsers() == request.getNumberOfUsers().longValue())
                .filter(g -> request.getNumberUserFrom() == null || g.getNumberUsers() >= request.getNumberUserFrom())
                .filter(g -> request.getNumberUserTo() == null || g.getNumberUsers() <= request.getNumberUserTo())
                .sorted(comparator(request))
                .collect(Collectors.toList());
        int from = Math.min(Math.max(request.getStart(), 0), matching.size());
        int to = request.getCount() > 0 ? Math.min(from + request.getCount(), matching.size()) : matching.size();
        return new GetADGroupListResponse().setData(new ArrayList<>(matching.subList(from, to))).setTotal(matching.size());
    }

    private static boolean contains(String value, String part) {
        return part == null || part.isEmpty() || value != null && value.toLowerCase().contains(part.toLowerCase());
    }

    /**
     * By the requested column (name, numberUsers, roleName, tenantName), by name otherwise.
     */
    private static Comparator<ADGroupInfoDto> comparator(GetADGroupListRequest request) {
        Function<ADGroupInfoDto, String> text;
        if ("roleName".equals(request.getSortColumnName())) {
            text = g -> g.getRoleName() == null ? "" : g.getRoleName().toLowerCase();
        } else if ("tenantName".equals(request.getSortColumnName())) {
            text = g -> g.getTenantName() == null ? "" : g.getTenantName().toLowerCase();
        } else {
            text = g -> g.getName() == null ? "" : g.getName().toLowerCase();
        }
        Comparator<ADGroupInfoDto> comparator = "numberUsers".equals(request.getSortColumnName())
                ? Comparator.comparing(ADGroupInfoDto::getNumberUsers)
                : Comparator.comparing(text);
        return request.isSortAsc() ? comparator : comparator.reversed();
    }
}
