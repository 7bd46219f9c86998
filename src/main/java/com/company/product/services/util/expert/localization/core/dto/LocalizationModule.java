package com.company.product.services.util.expert.localization.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A localization module: the translations of the UI and the server into one locale.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LocalizationModule {

    private String identifier;
    private String locale;
    private String name;
    private String displayName;
    private String version;
}
