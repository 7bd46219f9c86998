/*
 * Holds shared multitenancy constants: the master tenant's identity, startup and socket timings,
 * row limits for deleting and pre-creating, and sizing values for the database connection pool.
 * All members are static, and the class is final.
 */
package com.company.product.services.multitenancy;

import com.company.product.PlatformConstants;

public final class MultitenancyConstants {

    /* default key to identify auth-tokens created by this filter-instance */
    public static final String ANON_AUTH_KEY = "key_to_identify_tokens_created_by_this_filter";

    /**
     * Names the reasons passed along with a tenant state change.
     */
    public static enum STATE_CHANGE_REASON {
        MANUAL, STARTUP, EXPORT, IMPORT, LIMITED, SWITCH, MAINTENANCE, UPDATE
    }

    public static final String LOG4J_FILE_TOKEN = "MT_UUID";
    /**
     * The master tenant's numeric id comes from PlatformConstants, while its uuid and name are
     * defined here.
     */
    public static final Long MASTER_TENANT_ID = PlatformConstants.MASTER_TENANT_ID;
    public static final String MASTER_TENANT_UUID = "0";
    public static final String MASTER_TENANT_NAME = "MASTER_TENANT";

    /**
     * The trailing comments give these timings in milliseconds, such as 5000 for 5 seconds.
     */
    public static final int STARTUP_DELAY_MT = 5000; // 5 seconds
    public static final int STARTUP_DELAY_ST = 1000; // 1 second
    public static final int TENANTS_START_DELAY = 35000; // 35 seconds
    public static final int TENANT_START_DELAY = 10000; // 10 seconds
    /**
     * Written as 1 * 1000, which equals 1000 milliseconds, or 1 second.
     */
    public static final int REMOTE_TENANT_START_DELAY = 1 * 1000; // 1 second
    public static final int MSP_CLIENT_SOCKET_TIMEOUT = 60000; // 60 seconds
    public static final int MSP_SERVER_SOCKET_TIMEOUT = 60000; // 60 seconds
    public static final int PERIODIC_PING_RATE = 15000; // 15 seconds
    /**
     * Deletion uses 1000 rows per run with at most 100 rounds.
     */
    public static final int MAX_DELETE_ROWS_PER_RUN = 1000;
    public static final int MAX_DELETE_ROUNDS = 100;
    /**
     * The pre-create limit of 10000 rows splits into 20 batches of 500.
     */
    public static final int MAX_ROWS_PRE_CREATE = 10000;
    public static final int MAX_ROWS_BATCH_SIZE_PRE_CREATE = 500;

    /**
     * Written with underscores, 120_000 equals 120000.
     */
    public static final int DB_CONNECTION_CHECKOUT_TIMEOUT = 120_000;
    /**
     * The connection pool size ranges from 20 to 4096.
     */
    public static final int DB_POOL_MAX_SIZE = 4096;
    public static final int DB_POOL_MIN_SIZE = 20;

    /**
     * The reserved connection count has a maximum of 50 and a minimum of 10, with a separate
     * fraction value of 10.
     */
    public static final int DB_POOL_PG_RESERVED_CONNECTIONS_MAX = 50;
    public static final int DB_POOL_PG_RESERVED_CONNECTIONS_MIN = 10;
    public static final int DB_POOL_PG_RESERVED_FRACTION = 10;
    public static final int DB_POOL_PG_FALLBACK_MAX_CONNECTIONS = 100;
    public static final int DB_POOL_PG_PROBE_TIMEOUT = 10;

    public static final int DB_POOL_WEB_RESERVED_CONNECTIONS = 10;
    public static final int DB_POOL_JOB_HEADROOM_WAIT_TIMEOUT = 30_000;


}
