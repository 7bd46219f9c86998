package com.company.product.services.event.core.interfaces;

/**
 * An event whose title is kept in the current language and in English.
 */
public interface TitleAware {

    String getTitle();

    String getEnglishTitle();
}
