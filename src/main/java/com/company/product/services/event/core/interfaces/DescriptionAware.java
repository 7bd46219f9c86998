package com.company.product.services.event.core.interfaces;

/**
 * An event whose description is kept in the current language and in English.
 */
public interface DescriptionAware {

    String getDescription();

    String getEnglishDescription();
}
