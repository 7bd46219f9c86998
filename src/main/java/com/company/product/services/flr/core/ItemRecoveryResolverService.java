package com.company.product.services.flr.core;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.model.BaseItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Decides how recoverable items are shown and handled: which of them hold other items, in which
 * order they are listed, and which download options apply. It holds no state of a tenant, so it
 * takes part in the tenant lifecycle with the interface's defaults.
 */
@Service
public class ItemRecoveryResolverService implements TenantLifecycleAware {

    /**
     * The words in OLR item types of the items that hold other items (mailboxes, folders,
     * databases, sites, ...).
     */
    private static final List<String> OLR_CONTAINER_TYPES = Arrays.asList("MAILBOX", "FOLDER", "DATABASE", "TABLE", "DOMAIN",
            "OU", "CONTAINER", "DRIVE", "SITE", "LIBRARY", "LIST", "GROUP", "NOTEBOOK", "SECTION", "TEAM", "CHANNEL");

    public boolean isContainer(boolean olrSupport, RestorableItem item) {
        if (item instanceof FlrFile) {
            return item instanceof FlrFolder;
        }
        if (!olrSupport) {
            // Disks and partitions hold folders.
            return true;
        }
        Object type = item instanceof BaseItem ? ((BaseItem) item).getType() : null;
        if (type == null) {
            return false;
        }
        String upperType = String.valueOf(type).toUpperCase(Locale.ROOT);
        return OLR_CONTAINER_TYPES.stream().anyMatch(upperType::contains);
    }

    /**
     * Sorts the items in place by name, ignoring case; items without a name go last.
     */
    public void sortListResult(FlrConstants.APP_TYPE applicationType, RestorableItem[] items) {
        if (items == null) {
            return;
        }
        Arrays.sort(items, Comparator.comparing(ItemRecoveryResolverService::nameOf,
                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
    }

    private static String nameOf(RestorableItem item) {
        return item instanceof NamedRestorableItem ? ((NamedRestorableItem) item).getName() : null;
    }

    /**
     * The download options of the application for the options the user chose. The plugin's OLR
     * download takes no options of its own, so none apply.
     */
    public List<? extends OlrDownloadRequest.DownloadOption> convertOptions(FlrConstants.APP_TYPE applicationType,
                                                                          Map<String, String> options) {
        return Collections.emptyList();
    }
}
