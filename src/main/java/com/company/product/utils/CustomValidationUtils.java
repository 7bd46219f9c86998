package com.company.product.utils;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;

/**
 * Validations of request values that need the inventory.
 */
public final class CustomValidationUtils {

	private CustomValidationUtils() {
	}

	/**
	 * The vid must name an item of the inventory.
	 *
	 * @throws ValidationException with the message key and arguments otherwise
	 */
	public static void assertExists(GenericResolver gr, String vid, String messageKey, Object... arguments) {
		if (!ValidationUtils.isValidVid(vid) || InventoryUtils.get(gr, vid) == null) {
			throw new ValidationException(messageKey, arguments);
		}
	}
}
