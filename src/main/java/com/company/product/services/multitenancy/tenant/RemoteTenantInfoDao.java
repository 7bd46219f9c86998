package com.company.product.services.multitenancy.tenant;

import com.company.product.PlatformConstants;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every call runs in its own new transaction, so the update commits even if the caller's
 * transaction later rolls back. These are bulk HQL updates, so any RemoteTenantInfo already loaded
 * elsewhere keeps its old values until it is reloaded.
 */
@Repository
@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
public class RemoteTenantInfoDao {

  private static final String PARAM_HOST = "host";
  private static final String PARAM_INFO_ID = "infoId";
  private static final String PARAM_TENANT_UUID = "tenantUuid";
  private static final String PARAM_TENANT_TYPE = "tenantType";
  private static final String PARAM_LAST_DISCONNECTED = "lastDisconnected";
  private static final String PARAM_ALLOCATION_LAST_INACTIVE = "allocationLastInactive";
  /**
   * Restricts the update to an info row linked to a REMOTE_TENANT tenant with the given UUID. If
   * the ID and UUID don't match, no row is updated. Because id is the primary key, at most one row
   * can change, so the callers' "== 1" check means the link matched.
   */
  private static final String CURRENT_LINK = " WHERE id = :" + PARAM_INFO_ID
      + " AND id IN (SELECT t.remoteTenantInfo.id FROM Tenant t WHERE t.uuid = :" + PARAM_TENANT_UUID
      + " AND t.type = :" + PARAM_TENANT_TYPE + ")";


  @Autowired
  private SessionFactory sessionFactory;

  /**
   * This method marks the tenants is connected and save the last used address
   *
   * @param tenantUuid Instance UUID
   * @param infoId PK of remote instance info
   * @param host Host or last used IP address
   * @return
   *         <ul>
   *         <li>true in case of success</li>
   *         <li>false otherwise</li>
   *         </ul>
   */
  public boolean markConnected(String tenantUuid, Long infoId, String host) {
    // Clearing lastDisconnected here means a connected tenant always has a null lastDisconnected.
    return sessionFactory
        .getCurrentSession()
        .createQuery(
            "UPDATE RemoteTenantInfo SET lastUsedAddress = :" + PARAM_HOST + ", lastDisconnected = null"
                + CURRENT_LINK)
        .setParameter(PARAM_HOST, host)
        .setParameter(PARAM_INFO_ID, infoId)
        .setParameter(PARAM_TENANT_UUID, tenantUuid)
        .setParameter(PARAM_TENANT_TYPE, Tenant.TYPE.REMOTE_TENANT)
        .executeUpdate() == 1;
  }

  /**
   * This method marks the tenant as disconnected.
   *
   * @param tenantUuid Instance UUID
   * @param infoId PK of remote instance info
   * @param lastDisconnected the time when it was disconnected
   * @return
   *         <ul>
   *         <li>true in case of success</li>
   *         <li>false otherwise</li>
   *         </ul>
   */
  public boolean markDisconnected(String tenantUuid, Long infoId, DateTime lastDisconnected) {
    // The Joda DateTime is bound with an explicit custom type because Hibernate cannot infer a
    // type for it. The same binding is used in markAllocationInactive.
    return sessionFactory
        .getCurrentSession().createQuery("UPDATE RemoteTenantInfo SET lastDisconnected = :"
            + PARAM_LAST_DISCONNECTED + CURRENT_LINK)
        .setParameter(
            PARAM_LAST_DISCONNECTED, lastDisconnected,
            sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
        .setParameter(PARAM_INFO_ID, infoId)
        .setParameter(PARAM_TENANT_UUID, tenantUuid)
        .setParameter(PARAM_TENANT_TYPE, Tenant.TYPE.REMOTE_TENANT)
        .executeUpdate() == 1;
  }

  /**
   * This method records when the allocation of the tenant was last inactive.
   *
   * @param tenantUuid Instance UUID
   * @param infoId PK of remote instance info
   * @param inactiveAt the time allocation for this instance was last inactive
   * @return
   *         <ul>
   *         <li>true in case of success</li>
   *         <li>false otherwise</li>
   *         </ul>
   */
  public boolean markAllocationInactive(String tenantUuid, Long infoId, DateTime inactiveAt) {
    return sessionFactory
        .getCurrentSession().createQuery(
            "UPDATE RemoteTenantInfo SET allocationLastInactive = :" + PARAM_ALLOCATION_LAST_INACTIVE
                + CURRENT_LINK)
        .setParameter(
            PARAM_ALLOCATION_LAST_INACTIVE, inactiveAt, sessionFactory.getTypeHelper()
                .custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
        .setParameter(PARAM_INFO_ID, infoId)
        .setParameter(PARAM_TENANT_UUID, tenantUuid)
        .setParameter(PARAM_TENANT_TYPE, Tenant.TYPE.REMOTE_TENANT)
        .executeUpdate() == 1;
  }

}
