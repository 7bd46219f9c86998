/*
 * Persists Office 365 groups found during discovery and returns stored groups by discovery item or
 * by guid. Every method hands storage to the GenericResolver and rethrows any Throwable as
 * Office365DiscoveryServiceException. discover matches an incoming Graph group to at most one
 * stored record under the same discovery item. It then takes an exclusive lock, either on that
 * record or, before the first save, on a string key built from the group and discovery item ids.
 * It copies the group's fields over and saves inside a resolver write block; the lock is released
 * in finally.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.microsoft.graph.models.Group;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class Office365GroupService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Receives only the reflective dump of the incoming group, and only while
     * GlobalSettingsService reports debug mode; start, end and warning messages go to alerter.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    /**
     * Owner recorded on every lock request this service makes, both on stored records and on the
     * string keys used for new ones.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 Group service");


    /**
     * Returns the groups of one discovery item, passing Restriction.NAME_ASC_CI where the guid and
     * count queries pass null.
     */
    public List<Office365Group> getByDiscoveryItem(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Office365Group.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Passes the whole list as the value of the guid attribute, and the lookup is not limited to
     * one discovery item.
     */
    public List<Office365Group> getByGuids(final List<String> guidList) throws Office365DiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Office365Group.class, null, "guid", guidList);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }


    /**
     * Counts with the same discoveryItem filter as getByDiscoveryItem, without loading the
     * records.
     */
    public int getGroupCount(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException{
        try {
            return gr.getInstanceCount(Office365Group.class, null, "discoveryItem", di);
        } catch (Throwable t) {
            throw  new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Changes only the condition and saves at once, outside any lock; the caller's instance keeps
     * the new condition even when save throws.
     */
    public void setCondition(final Office365Group group, final Hierarchical.CONDITION condition)
            throws Office365DiscoveryServiceException {
        try {
            group.setCondition(condition);
            gr.save(group);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Returns the saved group. Returns null when the Graph group has no id or when more than one
     * stored record matches. When the lock is refused, it returns the stored or new unsaved
     * instance unchanged.
     */
    public Office365Group discover(final DiscoverGroupRequest request) throws Office365DiscoveryServiceException {
        LockResult lock = null;
        try {
            final Office365DiscoveryItem di = request.getDi();
            final Group group = request.getGroup();

            final String displayName = group.getDisplayName();
            alerter.l7info(
                    Options.prefixedBy(di),
                    "office365.services.discovery.item.start",
                    displayName, Office365Utils.getClassName(group), ReflectionToStringBuilder.toString(group, ToStringRecursiveStyle.getInstance())
            );

            if (GlobalSettingsService.isDebugMode()) {
                alerterDump.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.item.start.dump",
                        Office365Utils.getClassName(group), ReflectionToStringBuilder.toString(group, ToStringRecursiveStyle.getInstance())
                );
            }

            // A missing or empty id can be neither matched nor used as a lock key, so the group is
            // skipped with a warning and null.
            if (group.getId() == null || group.getId().isEmpty()) {
                alerter.l7warn(
                        "office365.services.discovery.item.no.id",
                        displayName, Office365Utils.getClassName(group)
                );
                return null;
            }

            // Matching uses both discovery item and guid, so the same Graph group under two
            // discovery items gives two independent records.
            final List<Office365Group> candidates = gr.getMultipleByAttribute(Office365Group.class, null,
                    "discoveryItem", di,
                    "guid", group.getId()
            );
            // Duplicates are reported and left as they are; no record is chosen or changed.
            if (candidates.size() > 1) {
                alerter.l7warn(
                        "office365.services.discovery.item.duplicates",
                        Office365Utils.getPluralClassName(group), group.getId()
                );
                return null;
            }

            Office365Group office365Group = candidates.size() == 1 ? candidates.get(0) : new Office365Group();
            // A stored record has a database id and is locked as an entity. A new instance has
            // none, so the lock goes on the key from createLockUuid, which two concurrent
            // discoveries of the same group under the same item share.
            if (office365Group.getId() != null) {
                lock = lockService.lock(LockRequest.exclusive(office365Group, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                final String lockUuid = createLockUuid(di, group);
                final LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
                lock = lockService.lock(lockRequest);
                // A record saved by another discovery while this one waited for the lock is
                // updated through the stored-record path instead of inserting a second one.
                if (!lock.notGranted() && !gr.getMultipleByAttribute(Office365Group.class, null,
                        "discoveryItem", di,
                        "guid", group.getId()
                ).isEmpty()) {
                    // The nested call runs while this key lock is still held; the finally block of
                    // this call releases it after the nested call returns.
                    return discover(request);
                }
            }

            // The warning names the activity that holds the lock. The returned instance may be a
            // new unsaved one, without guid or added set.
            if (lock.notGranted()) {
                alerter.l7warn(
                        "office365.services.discovery.item.cannot.lock",
                        displayName, Office365Utils.getClassName(group), Office365Utils.getClassName(group),
                        LockUtils.getBlockingActivity(lock, gr)
                );
                return office365Group;
            }

            // guid and added are written only before the first save, so a later discovery keeps
            // the original added timestamp.
            if (office365Group.getId() == null) {
                office365Group.setGuid(group.getId())
                        .setAdded(request.getTimestamp());
            }

            office365Group
                    .setDiscoveryItem(request.getDi());

            // Each discovery that gets this far sets the condition back to NORMAL, whatever a
            // previous setCondition stored.
            final Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            office365Group.setCondition(condition);

            office365Group
                    .setName(group.getDisplayName())
                    .setDescription(group.getDescription())
                    .setMail(group.getMail())
                    .setMailEnabled(group.getMailEnabled())
                    .setMailNickname(group.getMailNickname());


            // The save and the end message run together inside the resolver's write block.
            gr.write(() -> {
                gr.save(office365Group);
                alerter.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.item.end",
                        displayName, Office365Utils.getClassName(group), office365Group.toString()
                );
            });

            return office365Group;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        } finally {
            // lock is null only when a throw or return happened before a lock was requested; any
            // LockResult, granted or not, is passed to unlock.
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * For group id abc and discovery item id 42 the key is abc_42.
     */
    private String createLockUuid(Office365DiscoveryItem di, Group group) {
        return group.getId()+"_"+di.getId();
    }
}
