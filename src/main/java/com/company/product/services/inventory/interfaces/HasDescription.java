package com.company.product.services.inventory.interfaces;

/**
 * An inventory item that carries a description of its own.
 */
public interface HasDescription {

    String getDescription();
}
