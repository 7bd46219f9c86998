/*
 * Declares no members of its own, adding only a marker on top of Identifiable.
 */
package com.company.product.services.datasecurity.interfaces;

import com.company.product.services.core.model.Identifiable;

public interface ItemMonitorable extends Identifiable {

}
