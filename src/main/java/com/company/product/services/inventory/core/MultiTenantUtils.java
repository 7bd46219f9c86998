package com.company.product.services.inventory.core;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.fencing.DiscoveryItemAssignedByMasterAlarm;
import com.company.product.services.multitenancy.fencing.DiscoveryItemAssignedByMasterException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collection;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * A helper class to manage assign/unassign discovery items.
 */
public class MultiTenantUtils
{
    /**
     * Return master VID of discovery item. If discovery item is not assigned returns null.
     */
    public static String getMasterVid(DiscoveryItem di)
    {
        // The item must not be null. Classes that do not implement CanAssignToTenant have no
        // master VID, so they are reported as unassigned.
        return CanAssignToTenant.class.isAssignableFrom(di.getClass())
                ? ((CanAssignToTenant) di).getMasterTenantVid() : null;
    }

    /**
     * Check if discovery item supports methods from {@link CanAssignToTenant} interface.
     */
    public static boolean isDiscoveryItemSupportAssign(Class clazz)
    {
        // This takes a class rather than an instance, so support can be checked before any item
        // exists. Subclasses and implementations of CanAssignToTenant also count.
        return CanAssignToTenant.class.isAssignableFrom(clazz);
    }


    /**
     * Check if discovery item assigned by master tenant
     */
    public static boolean isAssignedDiscoveryItem(DiscoveryItem di)
    {
        return CanAssignToTenant.class.isAssignableFrom(di.getClass())
                && ((CanAssignToTenant) di).getMasterTenantVid() != null;
    }
    /**
     * Check if item assigned by master tenant
     */
    public static boolean isAssignedItem(Identifiable item)
    {
        // A null item yields false here, because instanceof never matches null.
        return item instanceof CanAssignToTenant assignable
                && assignable.getMasterTenantVid() != null;
    }

    /**
     * Check if Virtual Host assigned by master super tenant
     */
    public static boolean isAssignedHost(VirtualHost host)
    {
        return CanAssignToTenant.class.isAssignableFrom(host.getClass())
                && ((CanAssignToTenant) host).getMasterTenantVid() != null;
    }

    /**
     * Check if Virtual Machine assigned by master super tenant
     */
    public static boolean isAssignedVirtualMachine(SourceItem item)
    {
        // A SourceItem that is not a VirtualMachine is always reported as unassigned, even if its
        // class implements CanAssignToTenant.
        if (item instanceof VirtualMachine vm)
        {
            return CanAssignToTenant.class.isAssignableFrom(vm.getClass())
                    && ((CanAssignToTenant) vm).getMasterTenantVid() != null;
        }
        return false;
    }

    /**
     * Check if Datastore item assigned by master tenant
     */
    public static boolean isAssignedDatastore(Datastore datastore) {
        // This type exposes the master VID directly, so no capability check is needed. The
        // argument must not be null.
        return datastore.getMasterTenantVid() != null;
    }

    /**
     * Check if Transporter item assigned by master tenant
     */
    public static boolean isAssignedTransporter(TransporterHost transporterHost) {
        return transporterHost.getMasterTenantVid() != null;
    }

    /**
     * Check if Repository item assigned by master tenant
     */
    public static boolean isAssignedRepository(BackupRepository backupRepository) {
        return backupRepository.getMasterTenantVid() != null;
    }

    /**
     * Check if host assigned by master tenant.
     * @param tenantItems list of tenant items, which can be assigned
     * @param host host name/IP address
     * @param hostOf function, which return host name/IP address for discovery items
     * @param <T> discovery item type from tenant DB
     * @throws DiscoveryItemAssignedByMasterException if host is assigned
     */
    public static <T extends DiscoveryItem> void checkHostNotAssignedByMaster(Collection<T> tenantItems,
            String host, Function<T, String> hostOf)
            throws DiscoveryItemAssignedByMasterException
    {
        // A null kind selects the exception constructor without a kind.
        checkHostNotAssignedByMaster(tenantItems, host, hostOf, null);
    }

    /**
     * Check if host assigned by master tenant.
     * @param tenantItems list of tenant items, which can be assigned
     * @param host host name/IP address
     * @param hostOf function, which return host name/IP address for discovery items
     * @param kind of discovery item
     * @param <T> discovery item type from tenant DB
     * @throws DiscoveryItemAssignedByMasterException if host is assigned
     */
    public static <T extends DiscoveryItem> void checkHostNotAssignedByMaster(Collection<T> tenantItems,
            String host, Function<T, String> hostOf, DiscoveryItemAssignedByMasterAlarm.Kind kind)
            throws DiscoveryItemAssignedByMasterException
    {
        // With a blank host or no items there is nothing to match, so the check passes without
        // looking further.
        if (StringUtils.isBlank(host) || tenantItems == null)
            return;
        // Both sides are trimmed and compared ignoring case, so " Host1 " matches "host1".
        String wanted = host.trim();
        for (T item : tenantItems)
        {
            String masterVid = getMasterVid(item);
            // hostOf is applied to every item, including unassigned ones, so it must handle any
            // item in the collection.
            String itemHost = hostOf.apply(item);
            // Only items that carry a master VID can block the host. Items with a null host are
            // skipped.
            if (masterVid != null && itemHost != null && itemHost.trim()
                    .equalsIgnoreCase(wanted))
            {
                // The first matching item stops the loop. The exception reports the trimmed host,
                // not the raw argument.
                throw (kind == null)
                        ? new DiscoveryItemAssignedByMasterException(wanted, masterVid)
                        : new DiscoveryItemAssignedByMasterException(wanted, masterVid, kind);
            }
        }
    }
}
