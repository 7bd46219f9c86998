/*
 * Builds Hibernate Criteria queries over User to serve a paged user list and its total count.
 * createCriteria applies the shared joins and filters taken from a GetUserListRequest.
 * countUsersByCriteria turns that query into a row count. getUsersByCriteria projects selected
 * columns into UserInfoDto rows, then adds paging and optional ordering. Both use the same
 * filters, so the count and the pages describe the same set of users.
 */
package com.company.product.services.security.user.mining;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserFilter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.security.user.mining.call.GetUserListRequest;
import com.company.product.services.security.user.mining.dto.UserInfoDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class UserDataMiningDao {
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Fallback passed to FilterUtils.validateAndResolveSortColumn along with the sortable map.
     */
    private static final String DEFAULT_SORT_COLUMN = UserFilter.USERNAME.getField();

    public int countUsersByCriteria(GetUserListRequest getUsersRequest) {
        // Passes false, so the role-tenant join is skipped because no row-count projection reads
        // it.
        Criteria criteria = createCriteria(getUsersRequest, false);
        criteria.setProjection(Projections.rowCount());

        // Projections.rowCount yields a Long, which is narrowed to int here.
        return ((Long) criteria.uniqueResult()).intValue();
    }

    public List<UserInfoDto> getUsersByCriteria(GetUserListRequest getUsersRequest) {
        Criteria criteria = createCriteria(getUsersRequest, true);

        // Each alias must match a UserInfoDto property, because aliasToBean fills the bean by
        // alias name. The roleTenant columns exist only because createCriteria was called with
        // true.
        criteria.setProjection(Projections.projectionList()
                .add(Projections.property("id"), "id")
                .add(Projections.property("login"), "username")
                .add(Projections.property("isAdministrator"), "isAdministrator")
                .add(Projections.property("fullName"), "name")
                .add(Projections.property("type"), "userType")
                .add(Projections.property("state"), "state")
                .add(Projections.property("role.name"), "roleName")
                .add(Projections.property("role.id"), "roleId")
                .add(Projections.property("role.tenantType"), "roleTenantType")
                .add(Projections.property("roleTenant.name"), "roleTenantName")
                .add(Projections.property("adGroup.descriptiveName"), "adGroupName")
                .add(Projections.property("adGroup.state"), "adGroupState")
                .add(Projections.property("tenant.uuid"), "tenantUuid")
                .add(Projections.property("tenant.id"), "tenantId")
                .add(Projections.property("tenant.name"), "tenantName")

        )
                .setResultTransformer(Transformers.aliasToBean(UserInfoDto.class))
                .setMaxResults(getUsersRequest.getCount())
                .setFirstResult(getUsersRequest.getStart())
                .setReadOnly(true);

        // Ordering is added only when a sort column is requested. Without one, the query has no
        // ORDER BY and the database decides page order.
        if (getUsersRequest.getSortColumnName() != null) {
            String requested = getUsersRequest.getSortColumnName();
            // The column given to Order is the resolver's return value, not the raw request text.
            // The default sort column is supplied as the fallback.
            String safeSortColumn = FilterUtils.validateAndResolveSortColumn(UserFilter.getSortableMap(), requested, DEFAULT_SORT_COLUMN);
            criteria.addOrder(getUsersRequest.isSortAsc() ? Order.asc(safeSortColumn) : Order.desc(safeSortColumn));
        }

        return criteria.list();
    }

    private Criteria createCriteria(GetUserListRequest getUsersRequest, boolean joinTenantOfRole) {
        // The inner joins on role and twoFaInfo drop any user lacking either one. The left join on
        // adGroup keeps users with no directory group.
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(User.class)
                .createAlias("adGroup", "adGroup", JoinType.LEFT_OUTER_JOIN)
                .createAlias("role", "role", JoinType.INNER_JOIN)
                .createAlias("twoFaInfo", "twoFaInfo", JoinType.INNER_JOIN);

        if (joinTenantOfRole) {
            criteria = criteria.createAlias("role.tenant", "roleTenant", JoinType.LEFT_OUTER_JOIN);
        }
        // Tenant is left-joined so that users without a tenant stay in the result. They can then
        // be selected by the isNull test on tenant.uuid.
        criteria = criteria.createAlias("tenant", "tenant", JoinType.LEFT_OUTER_JOIN);

        // Deleted, system and HTTP-proxy users are excluded from every list and count.
        criteria
                .add(Restrictions.ne("state", User.STATE.DELETED))
                .add(Restrictions.ne("type", User.TYPE.SYSTEM))
                .add(Restrictions.ne("type", User.TYPE.HTTP_PROXY));

        if (!Objects.isNull(getUsersRequest.getTid())) {

            // A tid of "0" selects users with no tenant (tenant.uuid IS NULL). Any other tid must
            // equal the tenant UUID exactly.
            if (getUsersRequest.getTid().equals("0")) {
                criteria.add(Restrictions.isNull("tenant.uuid"));
            } else {
                criteria.add(Restrictions.eq("tenant.uuid", getUsersRequest.getTid()));
            }
        }

        // The free-text term matches case-insensitively anywhere in login, full name or email,
        // OR-ed together. The whole group is then AND-ed with the other filters.
        if (!Objects.isNull(getUsersRequest.getAll())) {
            List<Criterion> ress = new ArrayList<>();
            ress.add(Restrictions.ilike("login", getUsersRequest.getAll(), MatchMode.ANYWHERE));
            ress.add(Restrictions.ilike("fullName", getUsersRequest.getAll(), MatchMode.ANYWHERE));
            ress.add(Restrictions.ilike("email", getUsersRequest.getAll(), MatchMode.ANYWHERE));
            criteria.add(Restrictions.or(ress.toArray(new Criterion[0])));
        }

        if (!Objects.isNull(getUsersRequest.getName())) {
            criteria.add(Restrictions.ilike("fullName", getUsersRequest.getName(), MatchMode.ANYWHERE));
        }
        if (!Objects.isNull(getUsersRequest.getUsername())) {
            criteria.add(Restrictions.ilike("login", getUsersRequest.getUsername(), MatchMode.ANYWHERE));
        }

        if (!Objects.isNull(getUsersRequest.getEmail())) {
            criteria.add(Restrictions.ilike("email", getUsersRequest.getEmail(), MatchMode.ANYWHERE));
        }

        if (CollectionUtils.isNotEmpty(getUsersRequest.getRoldIds())) {
            criteria.add(Restrictions.in("role.id", getUsersRequest.getRoldIds()));
        }

        // When localUser is set, groupId is ignored and Active Directory users are excluded.
        // Otherwise only members of the given AD group are kept.
        if (!Objects.isNull(getUsersRequest.getGroupId()) || getUsersRequest.isLocalUser()) {
            if (getUsersRequest.isLocalUser()) {
                criteria.add(Restrictions.ne("type", User.TYPE.ACTIVE_DIRECTORY));
            } else {
                criteria.add(Restrictions.eq("adGroup.id", getUsersRequest.getGroupId()));
            }
        }
        // A null or empty states list adds no state filter beyond the deleted-user exclusion.
        if (CollectionUtils.isNotEmpty(getUsersRequest.getStates())) {
            criteria.add(Restrictions.in("state", getUsersRequest.getStates()));
        }

        return criteria;
    }
}
