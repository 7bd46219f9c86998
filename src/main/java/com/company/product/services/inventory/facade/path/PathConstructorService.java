package com.company.product.services.inventory.facade.path;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.ArrayDeque;
import java.util.Deque;

import org.springframework.stereotype.Service;

/**
 * Builds the path of an inventory item from the top of its hierarchy down: the names or the vids
 * of its ancestors, joined by a separator.
 */
@Service
public class PathConstructorService {

    public static final String DEFAULT_SEPARATOR = "/";

    /**
     * What a path is made of.
     */
    public enum ATTRIBUTE {
        NAME,
        VID
    }

    /**
     * The path of the item's ancestors, ending with the item itself when includeItem is set.
     */
    public String create(Hierarchical item, boolean includeItem, ATTRIBUTE attribute, @N String separator) {
        Deque<String> parts = new ArrayDeque<>();
        for (Hierarchical current = includeItem ? item : item.getParent(); current != null; current = current.getParent()) {
            parts.addFirst(attribute == ATTRIBUTE.NAME ? current.getName() : InventoryTypeService.toVid(current));
        }
        return String.join(separator == null ? DEFAULT_SEPARATOR : separator, parts);
    }
}
