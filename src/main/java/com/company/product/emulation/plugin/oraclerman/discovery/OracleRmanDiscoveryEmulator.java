/*
 * Emulates an Oracle RMAN discovery refresh. emulateRefresh marks the item as updating and
 * reattaches it. It then picks a database group shared by all items of the same platform and makes
 * sure one database, keyed by the item id, exists for the item before marking it OK. Both the
 * group and the database are looked up before being created, so repeated refreshes reuse them, and
 * service exceptions are rethrown unchecked.
 */
package com.company.product.emulation.plugin.oraclerman.discovery;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDiscoveryItemService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates a single {@link OracleRmanDatabase} belonging to a default
 * {@link OracleRmanDatabaseGroup} per Oracle RMAN discovery item.
 */
@Service
public class OracleRmanDiscoveryEmulator {

    /**
     * Written both when a database is created and on every refresh of an existing one, so after a
     * refresh a stored database carries these values.
     */
    private static final String EMULATED_VERSION =
            "Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production";
    private static final String EMULATED_TIMEZONE = "+00:00";

    @Autowired
    private OracleRmanDiscoveryItemService oracleRmanDiscoveryItemService;

    @Autowired
    private GenericResolver gr;

    public OracleRmanDiscoveryItem emulateRefresh(OracleRmanDiscoveryItem di) {
        try {
            oracleRmanDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            OracleRmanDiscoveryItem attached = gr.reattach(di);

            // Any type other than WINDOWS, including null, selects the Linux group, because equals
            // on the constant returns false for null.
            boolean isWindows = OracleRmanDiscoveryItem.TYPE.WINDOWS.equals(attached.getType());
            OracleRmanDatabaseGroup group = findDefaultGroup(isWindows);
            findOrCreateDatabase(attached, group);

            return oracleRmanDiscoveryItemService.setState(attached, Stateful.STATE.OK, false);
        } catch (OracleRmanDiscoveryItemServiceException e) {
            throw new RuntimeException(e);
        }
    }

    private OracleRmanDatabaseGroup findDefaultGroup(boolean isWindows) {
        // The group is chosen by a fixed name, one for Windows and one otherwise. It is shared by all
        // discovery items of that platform.
        String groupName = isWindows ? "All Windows Oracle Databases" : "All Linux Oracle Databases";
        OracleRmanDatabaseGroup existing = gr.getSingleByAttribute(
                OracleRmanDatabaseGroup.class,
                Restriction.NAME_ASC_CI,
                new Object[]{"name", groupName});
        // An existing group is returned without saving; unlike the database, it has no timestamps
        // to refresh.
        if (existing != null) {
            return existing;
        }
        // The new group is given only a name and no discovery item, which is what lets items of
        // the same platform share it.
        OracleRmanDatabaseGroup group = new OracleRmanDatabaseGroup()
                .setName(groupName);
        return gr.save(group);
    }

    private OracleRmanDatabase findOrCreateDatabase(OracleRmanDiscoveryItem di, OracleRmanDatabaseGroup group) {
        // The key is a plain string rather than a hash; for example, item 7 gives emu-rman-db-7,
        // and the name and database name become EMU7.
        String uuid = "emu-rman-db-" + di.getId();
        DateTime now = DatetimeUtils.getCurrentDatetime();
        OracleRmanDatabase existing = gr.getSingleByAttribute(
                OracleRmanDatabase.class,
                Restriction.NAME_ASC_CI,
                new Object[]{"uuid", uuid});
        // The group and names of an existing database are not changed, so it stays in the group it
        // was created with even if the item's platform changes.
        if (existing != null) {
            existing.setUpdated(now);
            existing.setCondition(Hierarchical.CONDITION.NORMAL);
            existing.setVersion(EMULATED_VERSION);
            existing.setTimezone(EMULATED_TIMEZONE);
            return gr.save(existing);
        }
        // The size 10L * 1024 * 1024 * 1024 is 10737418240 bytes; the long literal keeps the
        // product from overflowing int.
        OracleRmanDatabase database = new OracleRmanDatabase()
                .setDiscoveryItem(di)
                .setOracleRmanDatabaseGroup(group)
                .setUuid(uuid)
                .setName("EMU" + di.getId())
                .setDatabaseName("EMU" + di.getId())
                .setState(OracleRmanDatabase.STATE.OPENED)
                .setSize(10L * 1024 * 1024 * 1024)
                .setVersion(EMULATED_VERSION)
                .setTimezone(EMULATED_TIMEZONE)
                .setAdded(now)
                .setUpdated(now);
        // The condition is set outside the chain, as for an existing database.
        database.setCondition(Hierarchical.CONDITION.NORMAL);
        return gr.save(database);
    }
}
