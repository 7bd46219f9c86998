/*
 * Holds fixed values for SNMP trap integration: a bundled MIB resource path and a display-name
 * pattern, integer identifiers for the enterprise, tree roots, event fields and product fields,
 * and sending defaults, plus enums listing the transports, versions, security levels and protocols
 * that can be chosen.
 */
package com.company.product.services.util.expert.snmp.core;

public class SnmpIntegrationConstants {

    public static final String TRAPS_MIB_FILE = "snmp/traps.mib";
    /**
     * One placeholder, so filling {0} with a name such as "x" gives "x-traps.mib".
     */
    public static final String TRAPS_MIB_FILE_DISPLAY_PATTERN = "{0}-traps.mib";

    public static final int ENTERPRISE_ID = 67409;

    public static final int DEPARTMENT_ID = 1;

    public static final int DEPARTMENT_ROOT = 1;

    public static final int PRODUCT_ROOT = 1;

    public static final int MODULE_IDENTITY = 1;

    public static final int EVENTS_ROOT = 2;

    public static final int EVENT_FIELDS_ROOT = 3;

    public static final int NOTIFICATIONS_PREFIX = 0;

    public static final int GENERIC_EVENT = 1;

    /**
     * The event field identifiers run without gaps from 10 through 21.
     */
    public static final int EVENT_NAME = 10;

    public static final int EVENT_ID = 11;

    public static final int EVENT_ADDED = 12;

    public static final int EVENT_SEVERITY = 13;

    public static final int EVENT_TYPE = 14;

    public static final int EVENT_TENANT = 15;

    public static final int EVENT_JOB = 16;

    public static final int EVENT_JOB_EXECUTION = 17;

    public static final int EVENT_JOB_SCHEDULE = 18;

    public static final int EVENT_USER = 19;

    public static final int EVENT_TITLE = 20;

    public static final int EVENT_DESCRIPTION = 21;

    /**
     * Product fields use a separate run, 50 through 52, apart from the event fields.
     */
    public static final int PRODUCT_COMPANY = 50;

    public static final int PRODUCT_NAME = 51;

    public static final int PRODUCT_VERSION = 52;

    public static final int DEFAULT_REQUEST_TIMEOUT = 1000;

    public static final int DEFAULT_RETRY_COUNT = 0;

    /**
     * The community string is what SNMP v2c uses, matching DEFAULT_VERSION below.
     */
    public static final String DEFAULT_COMMUNITY_STRING = "public";

    public static final VERSION DEFAULT_VERSION = VERSION.V2C;

    /**
     * The defaults are consistent with each other: no authentication and no privacy, so both
     * protocol defaults are NONE.
     */
    public static final SECURITY_LEVEL DEFAULT_SECURITY_LEVEL = SECURITY_LEVEL.NOAUTH_NOPRIV;

    public static final AUTHENTICATION_PROTOCOL DEFAULT_AUTHENTICATION_PROTOCOL = AUTHENTICATION_PROTOCOL.NONE;

    public static final PRIVACY_PROTOCOL DEFAULT_PRIVACY_PROTOCOL = PRIVACY_PROTOCOL.NONE;

    /**
     * 162 is the standard SNMP trap port.
     */
    public static final int PORT_UDP = 162;

    public enum TRANSPORT {
        UDP, TCP, TLS
    }

    public enum VERSION {
        V2C, V3
    }

    public enum SECURITY_LEVEL {
        NOAUTH_NOPRIV, AUTH_NOPRIV, AUTH_PRIV
    }

    public enum AUTHENTICATION_PROTOCOL {
        NONE, MD5, HMAC128SHA224, HMAC192SHA256, HMAC256SHA384, HMAC384SHA512
    }

    public enum PRIVACY_PROTOCOL {
        /**
         * The AES entries are named as they stand here, including AES265.
         */
        NONE, DES, TRIPLEDES, AES128, AES192, AES265
    }
}
