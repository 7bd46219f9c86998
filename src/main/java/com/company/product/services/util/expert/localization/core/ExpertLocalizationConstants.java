/*
 * Holds shared localization settings: default locale and module values, bundle naming for export
 * and import, UI message file name patterns, JavaScript start and end markers, and the UI paths
 * that hold localization files.
 */
package com.company.product.services.util.expert.localization.core;

import java.util.Arrays;
import java.util.List;

public class ExpertLocalizationConstants {

    public static String METADATA_FILE_EXTENSION = ".txt";
    /**
     * Built once when the class loads, so this is "metadata.txt" and stays so even if
     * METADATA_FILE_EXTENSION is reassigned later.
     */
    public static String METADATA_FILE_NAME_FOR_EXPORT = "metadata" + METADATA_FILE_EXTENSION;
    public static String DEFAULT_MODULE_IDENTIFIER = "2C9B709187A7B6E40187A7B6E4DF0000";
    public static String DEFAULT_LOCALE = "en_US";
    public static String DEFAULT_DISPLAY_NAME = "English (US)";

    public static final long MINIMUM_LOCAL_DISK_FREE_SPACE_MB = 10;
    public static final String LOCALIZATION_BUNDLE_PREFIX = "localization bundle";
    /**
     * Uses a hyphen, unlike the spaced export prefix above; the userdata import scan matches file
     * names against this form.
     */
    public static final String IMPORT_LOCALIZATION_BUNDLE_PREFIX = "localization-bundle";
    /**
     * Three indexed placeholders; {0} follows the space-separated prefix, and {1} and {2} fill the
     * "for" and bracketed parts.
     */
    public static final String LOCALIZATION_BUNDLE_EXPORT_NAME = LOCALIZATION_BUNDLE_PREFIX + " {0} for {1} ({2})";
    public static final String UI_LOCALIZATION_FILE_NAME = "messages";

    /**
     * Evaluates to "messages_en_US.js".
     */
    public static final String LOCALIZATION_FILE_NAME_DEFAULT = UI_LOCALIZATION_FILE_NAME + "_" + DEFAULT_LOCALE + ".js";
    /**
     * Two placeholders joined by underscores, so filling them with de and DE gives
     * messages_de_DE.js.
     */
    public static final String LOCALIZATION_FILE_NAME = UI_LOCALIZATION_FILE_NAME + "_{0}_{1}.js";

    public static final String JAVASCRIPT_START = "Ext.apply(Lang";
    public static final String JAVASCRIPT_END = "});";
    /**
     * A second, shorter end marker next to the "});" form above.
     */
    public static final String JAVASCRIPT_END2 = ");";

    /**
     * Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException, though set can still replace entries.
     */
    public static final List<String> UI_LOCALIZATION_PATHS = Arrays.asList(
            "/js/app/localization",
            "/js/app/hypervisors/vmware/localization",
            "/js/app/hypervisors/aws/localization",
            "/js/app/hypervisors/hyperv/localization",
            "/js/app/hypervisors/physical/localization",
            "/js/app/hypervisors/nutanix/localization",
            "/js/app/hypervisors/office365/localization",
            "/js/app/hypervisors/oraclerman/localization",
            "/js/app/hypervisors/hpe/localization",
            "/js/app/hypervisors/netapp/localization",
            "/js/app/hypervisors/vcloud/localization",
            "/js/app/hypervisors/nas/localization",
            "/js/app/hypervisors/azure/localization",
            "/js/app/hypervisors/wasabi/localization",
            "/js/app/hypervisors/backblaze/localization",
            "/js/app/hypervisors/quobject/localization",
            "/js/app/hypervisors/s3compatible/localization",
            "/js/app/hypervisors/proxmox/localization",
            "/js/app/hypervisors/vme/localization"
    );

    public enum FILE_TYPE {
        JAVASCRIPT, JAVA_PROPERTIES
    }
}
