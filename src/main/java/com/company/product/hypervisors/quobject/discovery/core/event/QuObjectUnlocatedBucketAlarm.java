/*
 * Builds a unique, non-transient alarm summarizing the buckets of a discovery item that could not
 * be located. The title carries how many there are, and the description a capped list of quoted
 * names built by describe. The item's id and the discovery item type's id are exposed as left and
 * right parameters.
 */
package com.company.product.hypervisors.quobject.discovery.core.event;

import com.company.product.hypervisors.quobject.constants.QuObjectConstants;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import java.util.List;
import java.util.stream.Collectors;

@EventObject(
        id = "quobject.services.discovery.bucket.unlocated",
        uuid = "098A4E3950314229B5122267A1BE4698",
        isTransient = false,
        unique = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class QuObjectUnlocatedBucketAlarm extends AbstractEvent implements ParameterAware {

    // Caps how many bucket names appear in the description; any beyond this are only counted.
    private static final int MAX_LISTED = 5;

    private final Long lParam;
    private final Long rParam = QuObjectConstants.TYPE.QUOBJECT_DISCOVERY_ITEM.getTypeUuid();

    // Both arguments must be non-null; an empty list gives a title count of 0.
    public QuObjectUnlocatedBucketAlarm(QuObjectDiscoveryItem di, List<String> unlocated) {
        setL7Title("quobject.event.bucket.unlocated.title", String.valueOf(unlocated.size()));
        setL7Description("quobject.event.bucket.unlocated.text", describe(unlocated));
        this.lParam = di.getId();
    }

    // Lists up to MAX_LISTED quoted bucket names and mentions how many more were left out
    private static String describe(List<String> unlocated) {
        String listed = unlocated.stream()
                .limit(MAX_LISTED)
                .map(name -> "\"" + name + "\"")
                .collect(Collectors.joining(", "));
        // Example: with 7 names, the first 5 are quoted and joined, and remaining = 7 - 5 = 2, so
        // the "more" template wraps the list with the count 2; with 3 names, remaining = 3 - 3 = 0
        // and the bare list is returned.
        int remaining = unlocated.size() - Math.min(unlocated.size(), MAX_LISTED);
        return remaining > 0
                ? Lang.get("quobject.event.bucket.unlocated.text.more", new Object[]{listed, String.valueOf(remaining)})
                : listed;
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
