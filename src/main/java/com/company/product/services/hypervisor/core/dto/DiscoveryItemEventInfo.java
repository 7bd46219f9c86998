package com.company.product.services.hypervisor.core.dto;

import com.company.product.services.i18n.keys.I18nKey;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What discovery item events show of the item: its name, the hypervisor title and the item type.
 * Title and type are either text or localization keys.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveryItemEventInfo {
    private String name;
    private Object title;
    @Setter(lombok.AccessLevel.NONE)
    private Object itemType;

    public DiscoveryItemEventInfo setTitle(I18nKey title) {
        this.title = title;
        return this;
    }

    public DiscoveryItemEventInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public DiscoveryItemEventInfo setItemType(I18nKey itemType) {
        this.itemType = itemType;
        return this;
    }

    public DiscoveryItemEventInfo setItemType(String itemType) {
        this.itemType = itemType;
        return this;
    }
}
