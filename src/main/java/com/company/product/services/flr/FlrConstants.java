/*
 * Holds the shared constants for file-level and application item recovery: numeric item type
 * codes, cache and batch limits, message patterns, and the enums that steer listing, filtering,
 * result reporting and operation state. FlrUtils compares TYPE_FOLDER against item DTO types with
 * == when it sorts search results. It converts APP_TYPE and LIST_RESULT values into API enums with
 * DtoHelperService.
 */
package com.company.product.services.flr;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

public class FlrConstants {

    /**
     * Size limits for caches and cached result lists. The shown code sets them but does not apply
     * them.
     */
    public static final int CACHE_MAX_ENTRIES = 10;
    public static final int AD_LIST_CACHE_MAX_ENTRIES = 30;
    public static final int CACHE_MAX_RESULT_ITEM_COUNT = 10000;

    /**
     * Type codes are floats rather than ints, so a sub-kind can sit between two whole codes.
     * Matching is exact ==, so a code only matches a value built from the same float constant.
     */
    public static final float TYPE_ROOT = 0;
    public static final float TYPE_DISK = 1;
    public static final float TYPE_PART = 2;
    public static final float TYPE_FOLDER = 3;
    public static final float TYPE_FILE = 4;

    public static final float NOT_SUPPORTED = 1f;

    /**
     * The fractional codes 5.1f and 5.2f mark sub-kinds of the whole mailbox code 5f. As floats
     * they are not exactly 5.1 and 5.2, so comparing them against a double literal such as 5.1
     * does not match.
     */
    public static final float TYPE_EXCHANGE_MAILBOX = 5f;
    public static final float TYPE_EXCHANGE_USER_MAILBOX = 5.1f;
    public static final float TYPE_EXCHANGE_OTHER_MAILBOX = 5.2f;
    public static final float TYPE_EXCHANGE_FOLDER = 6f;
    public static final float TYPE_EXCHANGE_EMAIL = 7f;
    public static final float TYPE_EXCHANGE_CONTACT = 8f;
    public static final float TYPE_EXCHANGE_CALENDAR = 9f;
    public static final float TYPE_EXCHANGE_DATABASE = 10f;
    public static final float TYPE_EXCHANGE_CLEAR_TEMP_RECOVERING_DATA = 11f;
    public static final float TYPE_EXCHANGE_TARGET_MAILBOX = 12f;
    public static final float TYPE_EXCHANGE_ITEM = 13f;
    public static final float TYPE_EXCHANGE_ITEM_DEFAULT = 14f;

    public static final float TYPE_DOWNLOAD_ATTACHMENT = 15;
    public static final float TYPE_MS_AD_DOMAIN = 15f;
    public static final float TYPE_MS_AD_OU = 16f;
    public static final float TYPE_MS_AD_GROUP = 17f;
    public static final float TYPE_MS_AD_USER = 18f;
    public static final float TYPE_MS_AD_COMPUTER = 19f;
    public static final float TYPE_MS_AD_CONTACT = 20f;
    public static final float TYPE_MS_AD_SHARED_FOLDER = 21f;
    public static final float TYPE_MS_AD_PRINTER = 22f;
    public static final float TYPE_MS_AD_SITE_CONTAINER = 23f;
    public static final float TYPE_MS_AD_SITE = 24f;
    public static final float TYPE_MS_AD_SUBNET_CONTAINER = 25f;
    public static final float TYPE_MS_AD_SUBNET = 26f;
    public static final float TYPE_MS_AD_SITE_LINK = 27f;
    public static final float TYPE_MS_AD_EX_CONTAINER = 28f;
    public static final float TYPE_MS_AD_EX_OBJECT = 29f;

    public static final float TYPE_MS_SQL_FOLDER = 50f;
    public static final float TYPE_MS_SQL_TABLE = 51f;
    public static final float TYPE_MS_SQL_RECORD = 52f;
    public static final float TYPE_MS_SQL_DATABASE = 53f;

    public static final float TYPE_ONE_DRIVE_DRIVE = 60f;
    public static final float TYPE_ONE_DRIVE_FOLDER = 61f;
    public static final float TYPE_ONE_DRIVE_FILE = 62f;

    public static final float TYPE_SHARE_POINT_SITE = 70f;
    /**
     * Same pattern as the mailbox codes: group and personal sites are fractional sub-kinds of site
     * code 70f.
     */
    public static final float TYPE_SHARE_POINT_GROUP_SITE = 70.1f;
    public static final float TYPE_SHARE_POINT_PERSONAL_SITE = 70.2f;
    public static final float TYPE_SHARE_POINT_SUBSITE = 71f;
    public static final float TYPE_SHARE_POINT_DOCUMENT_LIBRARY = 72f;
    public static final float TYPE_SHARE_POINT_LIST = 73f;
    public static final float TYPE_SHARE_POINT_LIST_ITEM = 74f;

    public static final float TYPE_GROUP = 80f;
    public static final float TYPE_GROUP_FOLDER = 81f;
    public static final float TYPE_GROUP_TASK = 82f;

    public static final float TYPE_ONE_NOTE_NOTEBOOK = 90f;
    public static final float TYPE_ONE_NOTE_SECTION  = 91f;
    public static final float TYPE_ONE_NOTE_PAGE     = 92f;

    public static final float TYPE_TEAM = 100f;
    public static final float TYPE_TEAM_CHANNEL = 101f;
    public static final float TYPE_TEAM_CHANNEL_FOLDER = 102f;
    public static final float TYPE_TEAM_CHANNEL_TAB = 103f;
    public static final float TYPE_TEAM_CHANNEL_MESSAGE = 104f;

    /**
     * Shared zero-length result array. Its runtime type is FlrFile[], but with no slots nothing
     * can ever be stored in it, so the covariant array type causes no ArrayStoreException.
     */
    public static final NamedRestorableItem[] EMPTY_LIST = new FlrFile[0];

    public static final String SOURCE_ITEM_RECOVERY_SERVICE = "ITEM_RECOVERY_SERVICE";

    public static final String FLR = "flr";
    public static final String FAKE_PASSWORD_PLACEHOLDER = "$FAKE_PASSWORD$";
    public static final String ARCHIVE_FILE_NAME_KEY = "services.flr.file.name";

    public static final int MAXIMUM_SIZE_IN_BATCH = 10;

    /**
     * Display pattern with one {0} slot that the caller fills. UNMOUNTED below follows the same
     * form.
     */
    public static final String NO_LETTER = "(No letter {0})";

    public static final String UNMOUNTED = "(Unmounted {0})";
    public static final String ROOT = "/";

    /**
     * FlrUtils stores one of these per OLR session path in the session state. It converts them to
     * the API's RECOVERY_APP_TYPE when it builds FlrSessionStateDto.
     */
    public enum APP_TYPE {
        EXCHANGE,
        MS_AD,
        MS_SQL,
        NONE,
        ONE_DRIVE,
        SHARE_POINT,
        O365_GROUP,
        O365_TEAMS
    }

    public enum LIST_MODE {
        NORMAL,
        FS_ROOT /*(partitions' root)*/,
        APP_ROOT /*(databases' root)*/,
        APP_CONTENTS /*(database itself)*/
    }

    /**
     * FlrUtils switches on this enum when it pages FLR listings. A new constant added here would
     * reach that switch's default branch and throw FeatureNotSupportedException until a case is
     * added.
     */
    public enum LIST_FILTER {
        NORMAL,
        CONTAINERS_ONLY,
        NON_CONTAINERS_ONLY
    }
    /**
     * The session list result carries one of these values. FlrUtils converts it to the API's
     * RECOVERY_LIST_RESULT for every list and search response.
     */
    public static enum LIST_RESULT {
        OK,
        GENERIC_ERROR,
        INCORRECT_VERSION,
        INCORRECT_FORMAT,
        PERMISSIONS,
        STOPPED_INSTANCE,
        MS_AD_OBJECT_NOT_FOUND,
        MS_AD_CANNOT_MOUNT,
        MS_AD_MODULE_MISSING,
        MS_AD_VERSION_INCOMPATIBLE
    }

    /**
     * Passed through to ItemDtoFactory and RtsUtils.convertPath. OLR listings always use
     * HARD_DRIVES_PARTITIONS, whatever view the caller asked for.
     */
    public static enum RECOVERY_VIEW_TYPE {
        HARD_DRIVES_PARTITIONS,
        FILE_SYSTEM_TREE
    }

    public static enum OPERATION_STATUS {
        RUNNING, COMPLETED, FAILED, STOPPED
    }
}
