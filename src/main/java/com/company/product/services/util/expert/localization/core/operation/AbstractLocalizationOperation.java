package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils;

import java.io.File;

/**
 * Base of the localization operations: where modules are installed.
 */
public abstract class AbstractLocalizationOperation {

    /**
     * Installed modules, one folder each, named after the module identifier.
     */
    public static final File MODULES_FOLDER = new File("userdata", "localization");

    protected static File getModuleFolder(String identifier) {
        return new File(MODULES_FOLDER, ExpertLocalizationUtils.toFileString(identifier));
    }
}
