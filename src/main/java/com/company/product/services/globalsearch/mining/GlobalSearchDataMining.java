package com.company.product.services.globalsearch.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;

import org.hibernate.query.Query;

/**
 * One category of the global data mining: its subquery, and how its columns read. A subquery selects id, name,
 * category, hvType, uuid, type, subType and specificInfo, in that order.
 */
public interface GlobalSearchDataMining {

    /**
     * The subquery, in parentheses. With search text, it filters with the parameters :searchText and, where it uses it,
     * :escapedSearchText.
     */
    String buildQuery(String searchText);

    /**
     * The hypervisor type of an item, from the hvType column: the name of the constant whose ordinal it holds.
     */
    default String convertToHvTypeString(Object hvType) {
        if (hvType == null) {
            return null;
        }
        try {
            return CommonConstants.HvType.values()[Integer.parseInt(String.valueOf(hvType).trim())].name();
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return String.valueOf(hvType);
        }
    }

    default String convertType(Object type) {
        return type == null ? null : String.valueOf(type);
    }

    default String convertSubType(Object subType) {
        return subType == null ? null : String.valueOf(subType);
    }

    /**
     * Completes an item with what its category adds to it.
     */
    default void setSpecificInfo(GlobalDataItemDto item) {
    }

    /**
     * Binds the parameters that the subquery needs beyond the search text.
     */
    default void setExtraParameter(GetGlobalDataItemRequest request, Query query) {
    }
}
