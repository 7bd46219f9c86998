/*
 * Before stale inventory is removed, this keeps the buckets and regions used by quObject backup
 * repositories, along with their ancestors. It does this by taking their ids out of the
 * planned-removal map, keyed by type, and logging an info alert for each item it spares.
 */
package com.company.product.hypervisors.quobject.discovery.core.operations;

import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectBucket;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component("QuObjectFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

  @Override
  protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
    // Only backup repositories whose type attribute is QUOBJECT are checked.
    List<BackupRepository> backupRepositories = gr.getMultipleByAttribute(BackupRepository.class, null,
        "type", BackupRepository.TYPE.QUOBJECT);

    // Go through backup repositories, and spare the referenced buckets and regions
    for (BackupRepository backupRepository : backupRepositories) {
      // A repository can point at a current bucket and a desired bucket, and both are spared.
      QuObjectBucket bucket = backupRepository.getQuObjectBucket();
      QuObjectBucket bucketDesired = backupRepository.getQuObjectBucketDesired();

      // current
      if (bucket != null) {
        String bucketVid = InventoryTypeService.toVid(bucket);
        String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
        removeFromList(bucketVid, plannedForRemoval, reason);

        // The region is spared by its own call because the climb in removeFromList stops at a
        // bucket that was not planned for removal, so the bucket's parent would never be reached.
        String regionVid = InventoryTypeService.toVid(bucket.getRegion());
        reason = Lang.get("services.discovery.ict.reason7", backupRepository.getName(), bucket.getRegion().getUuid(),
            bucket.getName());
        removeFromList(regionVid, plannedForRemoval, reason);
      }

      // desired
      if (bucketDesired != null && (bucket == null || !bucket.getId().equals(bucketDesired.getId()))) {
        // Runs only when the desired bucket differs by id from the current one. If they were the
        // same, it was already spared above and a second pass would find nothing left to remove.
        String bucketDesiredVid = InventoryTypeService.toVid(bucketDesired);
        String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
        removeFromList(bucketDesiredVid, plannedForRemoval, reason);

        String regionVid = InventoryTypeService.toVid(bucketDesired.getRegion());
        reason = Lang.get("services.discovery.ict.reason8", backupRepository.getName(), bucketDesired.getRegion().getUuid(), bucketDesired.getName());
        removeFromList(regionVid, plannedForRemoval, reason);
      }
    }
  }

  @Override
  protected void removeFromList(final String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
    String currentVid;

    // A null vid or a null map means there is nothing to spare.
    if (vid == null || plannedForRemoval == null) {
      return;
    }
    currentVid = vid;

    // A work list seeded with the starting vid. Each spared item adds its parent, so the loop
    // climbs the hierarchy until an item is not found among the candidates.
    List<String> vidList = new ArrayList<>(1);
    vidList.add(currentVid);

    do {
      currentVid = vidList.get(0);
      vidList.remove(0);

      if (currentVid != null) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);

        // If nothing of this type is planned for removal, the item is skipped and its parent is
        // never queued.
        Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
        if (candidates == null || candidates.isEmpty()) {
          continue;
        }

        Identifiable item = InventoryUtils.get(gr, currentVid);
        // An item that is not Hierarchical has no parent to follow, so it is skipped without being
        // removed from the candidates.
        if (!(item instanceof Hierarchical)) {
          continue;
        }

        // The alert is logged and the climb goes on only if the id was actually present. Example:
        // bucket B and its parent P are both planned, so B is removed with sparing1, P is queued,
        // then P is removed with sparing4, and P's own parent is queued next.
        if (candidates.remove(item.getId())) {
          alerter.l7info(Options.prefixedBy(item),
              (currentVid.equals(vid) ? "quobject.services.discovery.ict.sparing1" : "quobject.services.discovery.ict.sparing4"),
              reason);

          Identifiable parent = ((Identifiable) ((Hierarchical) item).getParent());
          if (parent != null) {
            vidList.add(InventoryTypeService.toVid(parent));
          }
        }
      }

    } while (!vidList.isEmpty());
  }
}
