package com.company.product.services.inventory.core;

import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads inventory items by their vids and tells their types.
 */
public class InventoryUtils
{
    /**
     * The item of the vid, or null when the string is no vid, its type has no model class or no
     * item has the id.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(GenericResolver gr, String vid)
    {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
        if (typeInfo == null || typeInfo.getClazz() == null) {
            return null;
        }
        return (T) gr.get(typeInfo.getClazz(), InventoryTypeService.getIdFromVid(vid));
    }

    /**
     * The item of the type and id, or null when there is none.
     */
    public static <T> T get(GenericResolver gr, HasTypeId type, Long id)
    {
        return type == null || id == null ? null : get(gr, InventoryTypeService.toVid(type, id));
    }

    /**
     * The item of the type (by its uuid, as events carry it) and id, or null when there is none.
     */
    public static <T> T get(GenericResolver gr, Long typeUuid, Long id)
    {
        return typeUuid == null || id == null ? null : get(gr, InventoryTypeService.toVid(typeUuid, id));
    }

    /**
     * The items of the vids that exist, in the order of the vids; empty for a null list.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List get(GenericResolver gr, List<String> vids)
    {
        List items = new ArrayList<>();
        if (vids != null) {
            for (String vid : vids) {
                Object item = get(gr, vid);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * The item of the vid; throws ItemNoLongerExistsException when there is none.
     */
    public static <T> T getExisting(GenericResolver gr, String vid)
    {
        T item = get(gr, vid);
        if (item == null) {
            throw new ItemNoLongerExistsException(Lang.get("services.inventory.cannot.find", vid));
        }
        return item;
    }

    /**
     * The item of the type name and id (as InventoryTypeService.fromVid gives them); throws
     * ItemNoLongerExistsException when there is none.
     */
    public static <T> T getExisting(GenericResolver gr, Pair<String, Long> typeAndId)
    {
        return getExisting(gr, typeAndId == null ? null : InventoryTypeService.toVid(typeAndId.getOne(), typeAndId.getTwo()));
    }

    /**
     * The item of the type name and id, or null when there is none.
     */
    public static <T> T get(GenericResolver gr, Pair<String, Long> typeAndId)
    {
        return typeAndId == null ? null : get(gr, InventoryTypeService.toVid(typeAndId.getOne(), typeAndId.getTwo()));
    }

    public static boolean exists(GenericResolver gr, String vid)
    {
        return get(gr, vid) != null;
    }

    /**
     * The items of the vids that exist, in the order of the vids.
     */
    public static <T> Collection<T> getCollection(GenericResolver gr, Collection<String> vids)
    {
        List<T> items = new ArrayList<>();
        for (String vid : vids) {
            T item = get(gr, vid);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Those of the vids whose item exists.
     */
    public static Set<String> getExistingVids(GenericResolver gr, Collection<String> vids)
    {
        Set<String> existing = new HashSet<>();
        for (String vid : vids) {
            if (exists(gr, vid)) {
                existing.add(vid);
            }
        }
        return existing;
    }

    /**
     * Whether the vid names an item of the type.
     */
    public static boolean is(HasTypeId type, String vid)
    {
        Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
        return pair != null && type.getTypeName().equals(pair.getOne());
    }

    public static boolean is(TypeInfo typeInfo, HasTypeId type)
    {
        return typeInfo != null && type.getTypeName().equals(typeInfo.getTypeName());
    }
}
