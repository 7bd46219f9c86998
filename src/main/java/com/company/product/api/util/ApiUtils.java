package com.company.product.api.util;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Helpers for the values the API exchanges.
 */
public final class ApiUtils {

	private ApiUtils() {
	}

	/**
	 * The inventory vid of the item of the API type with the id.
	 */
	public static String toVid(ApiConstants.TYPE type, Long id) {
		return InventoryTypeService.toVid(ResourceConstants.TYPE.valueOf(type.name()), id);
	}
}
