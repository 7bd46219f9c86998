/*
 * Platform event raised when exclusion items are removed. Its constructor builds everything from
 * the list of removed items: a localized title that takes the item count, a fixed localized
 * description, and the list itself serialized to UTF-8 bytes as custom info.
 */
package com.company.product.services.ransomware.exclusionitems.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.RenderingUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Data;

@EventObject(
    uuid = "7CF26CCC861549FEB25F81472C50E3DA",
    id = "exclude1",
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
@Data
public class RansomwareExclusionItemRemovedEvent extends AbstractEvent implements CustomInfoAware {

    // Must stay equal to the id in the @EventObject annotation above so code can refer to this
    // event by name.
    public static final String RANSOMWARE_EXCLUSION_ITEM_REMOVED_EVENT = "exclude1";

    private byte[] customInfo;

    public RansomwareExclusionItemRemovedEvent(final List<String> itemRemovedList) {
        // The list size is the title's argument, so removing three items passes 3; a null list
        // fails here with a NullPointerException before any field is set.
        setL7Title("services.ransomware.exclusion.item.removed.title", itemRemovedList.size());
        setL7Description("services.ransomware.exclusion.item.removed.text");

        // The rendered list is kept as bytes in customInfo, which is the field that
        // CustomInfoAware exposes through the Lombok accessors.
        setCustomInfo(RenderingUtils.serialize(itemRemovedList).getBytes(StandardCharsets.UTF_8));
    }
}
