/*
 * Builds a persistent job event about a host and a cluster, in one of two message forms. The
 * constructor takes all of its data from the job, host and cluster. The host's id and inventory
 * type uuid become the two numeric parameters, the host and cluster are linked as related vids,
 * and the job is attached by id. Which title and description keys are used depends on whether the
 * host is an assigned host.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * Registers the event under id ict10 as non-transient and allows four severities: debug, error,
 * info and warning.
 */
@EventObject(
    uuid = "8A9E9ED13A68E3A0013A691A8FCC0005",
    id = "ict10",
    isTransient = false,
    supportedSeverities = {
                           PlatformEventConstants.SEVERITY.DEBUG,
                           PlatformEventConstants.SEVERITY.ERROR,
                           PlatformEventConstants.SEVERITY.INFO,
                           PlatformEventConstants.SEVERITY.WARNING}
)
public class HostSluMovedUnderClusterLuAlarm extends AbstractJobEvent implements ParameterAware {

  private Long objectId;
  private Long rParam;

  public HostSluMovedUnderClusterLuAlarm(Job job, Identifiable host, Identifiable cluster) {
    // The instanceof check comes first, so the cast only happens for VirtualHost instances; any
    // other Identifiable counts as not assigned.
    boolean isAssignHost = host instanceof VirtualHost
        && MultiTenantUtils.isAssignedHost((VirtualHost) host);

    TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(host);
    this.objectId = host.getId();
    this.rParam = itemType.getTypeUuid();
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(host), InventoryTypeService.toVid(cluster));
    // Assigned hosts get the mt931 keys, with the cluster name and job name in both title and
    // description. Other hosts get the ict10 keys, whose title holds only the cluster name and
    // whose description holds the host name and then the cluster name.
    if (isAssignHost) {
      setL7Title("notification.mt931.title", cluster.getName(), job.getName());
      setL7Description("notification.mt931.text", cluster.getName(), job.getName());
    } else {
      setL7Title("notification.ict10.title", cluster.getName());
      setL7Description("notification.ict10.text", host.getName(), cluster.getName());
    }
  }

  // Returns the host id captured by the constructor, while getRParam returns the host's type uuid.
  @Override
  public Long getLParam() {
    return objectId;
  }

  @Override
  public Long getRParam() {
    return rParam;
  }

}
