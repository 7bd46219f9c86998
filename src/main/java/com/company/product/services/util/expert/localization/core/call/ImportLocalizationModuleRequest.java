package com.company.product.services.util.expert.localization.core.call;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Imports a localization bundle (a zip of a metadata file and the translation files).
 */
@Getter
@Setter
@Accessors(chain = true)
public class ImportLocalizationModuleRequest {

    /**
     * Whether a module with the same identifier is replaced: only by a newer version, or always.
     */
    public enum IMPORT_MODE {
        UPGRADE,
        FORCE_UPGRADE
    }

    /**
     * Whether the bundle file is deleted after the import.
     */
    public enum DELETE_MODE {
        ALWAYS_DELETE,
        DELETE_ON_SUCCESS,
        ALWAYS_KEEP
    }

    private File file;
    private IMPORT_MODE importMode = IMPORT_MODE.UPGRADE;
    private DELETE_MODE sourceFileDeleteMode = DELETE_MODE.DELETE_ON_SUCCESS;
}
