package com.company.product.services.multitenancy.database;

import com.company.product.services.multitenancy.MultitenancyConstants;
import com.zaxxer.hikari.HikariConfigMXBean;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-server registry that owns the dynamic connection budgeting of one PostgreSQL instance.
 *
 * <p>The server can accept at most {@code max_connections} parallel connections. A slice of that is
 * reserved for everything outside the application connection pools (superuser/replication/monitoring).
 * The remaining budget is shared between the active tenant pools. DBs on different server instances are
 * independent {@link PgServerPoolBudget} instances.</p>
 *
 * <p>A pool first {@linkplain #reserveShare(String) reserves} its share with the registry, before its
 * HikariDataSource bean is built, so the HikariConfig can be sized from the registry itself. The
 * reservation counts a placeholder until the pool is {@linkplain #attach attached}.</p>
 *
 * <p>The share moves with the pool population: when a pool is added or evicted the share is re-divided
 * and the registered pools resize their live {@code maximumPoolSize} through the HikariCP MXBean and
 * adjust their job-side permit limit. Each pool gets at least {@link #MIN_VIABLE_POOL_SIZE} connections;
 * if that exceeds the server budget, the overcommit is logged as an error.</p>
 */
public class PgServerPoolBudget {

    private static final Logger LOG = LoggerFactory.getLogger(PgServerPoolBudget.class);

    /**
     * Bounds of the number of connections reserved for everything outside the application connection pools
     * (superuser/replication/monitoring/admin clients). Scales with {@code max_connections}.
     */
    static final int CONNECTION_RESERVE_FLOOR = MultitenancyConstants.DB_POOL_PG_RESERVED_CONNECTIONS_MIN;
    static final int CONNECTION_RESERVE_CAP = MultitenancyConstants.DB_POOL_PG_RESERVED_CONNECTIONS_MAX;

    /** Minimum viable size of one tenant pool; below that the server is overcommitted and we log it loud. */
    static final int MIN_VIABLE_POOL_SIZE = 12;

    /** Below this connection budget the registry signals a warning about the server limit. */
    private static final int LOW_BUDGET_WARNING_THRESHOLD = 20;

    /** Upper bound of the minimum-idle setting of every pool. */
    private static final int MAX_IDLE_FLOOR = 20;

    private final String serverKey;
    private final int pgMaxConnections;
    private final int reserve;
    /** tid -> registration. A null value is a placeholder of a reserveShare() whose pool bean was not
     *  attached (yet). */
    private final Map<String, PoolRegistration> pools = new HashMap<>(4);

    private static class PoolRegistration {
        private final HikariDataSource dataSource;
        private final WebReservedDataSource view;

        private PoolRegistration(HikariDataSource dataSource, WebReservedDataSource view) {
            this.dataSource = dataSource;
            this.view = view;
        }
    }

    public PgServerPoolBudget(String serverKey, int pgMaxConnections) {
        this.serverKey = serverKey;
        this.pgMaxConnections = pgMaxConnections;
        this.reserve = reserveFor(pgMaxConnections);
        // The budget can be negative on small servers, so the log clamps it to 0.
        int budget = pgMaxConnections - reserve;
        if (budget < LOW_BUDGET_WARNING_THRESHOLD) {
            LOG.error("PostgreSQL server {} allows only max_connections={}, which leaves {} connections"
                    + " after the {}-connection reserve; at least {} are recommended - the Director"
                    + " will run with tiny connection pools and degraded parallelism. Increase"
                    + " max_connections.",
                    serverKey, pgMaxConnections, Math.max(0, budget), reserve, LOW_BUDGET_WARNING_THRESHOLD);
        }
    }

    static int reserveFor(int pgMaxConnections) {
        // The reserve is a tenth of max_connections, clamped to 10..50. For example, 50 gives 10,
        // 300 gives 30, and 1000 gives 50.
        return Math.min(CONNECTION_RESERVE_CAP, Math.max(CONNECTION_RESERVE_FLOOR, pgMaxConnections / MultitenancyConstants.DB_POOL_PG_RESERVED_FRACTION));
    }

    public int getPgMaxConnections() {
        return pgMaxConnections;
    }

    /**
     * Reserves a claim slot for a tenant and returns the share the calling pool must honour now - the
     * pool size of a HikariConfig built before its DataSource bean exists. The re-division (and the
     * resizing of the already attached pools) also happens here.
     */
    public synchronized int reserveShare(String tid) {
        // putIfAbsent keeps an existing registration, so reserving again for an attached tenant
        // never turns it back into a placeholder.
        pools.putIfAbsent(tid, null);
        // The share counts the new placeholder. For example, max_connections=200 leaves reserve 20
        // and budget 180, so a third pool gets 180/3=60.
        int share = shareFor(pools.size());
        rebalance();
        return share;
    }

    /**
     * Makes a tenant pool known to the registry and re-divides the server budget across all active pools.
     */
    public synchronized void attach(String tid, HikariDataSource dataSource, WebReservedDataSource view) {
        pools.put(tid, new PoolRegistration(dataSource, view));
        rebalance();
    }

    /**
     * Releases a reservation whose pool was never attached (removes only placeholders without a bean),
     * so a failed build cannot shrink the surviving pools permanently.
     */
    public synchronized void releaseReservation(String tid) {
        // Only placeholders are removed; an attached pool with the same tid is left alone. With no
        // pools left there is nothing to resize.
        if (pools.containsKey(tid) && pools.get(tid) == null) {
            pools.remove(tid);
            if (!pools.isEmpty()) {
                rebalance();
            }
        }
    }

    /**
     * Removes an evicted pool from the registry and re-divides the budget among the remaining pools.
     */
    public synchronized void release(String tid) {
        // A placeholder is removed here too, not only attached pools.
        boolean existed = pools.containsKey(tid);
        pools.remove(tid);
        if (existed && !pools.isEmpty()) {
            rebalance();
        }
    }

    private void rebalance() {
        int poolCount = pools.size();
        int share = shareFor(poolCount);
        // minimumIdle never exceeds 20 or the share itself.
        int idleFloor = Math.min(MAX_IDLE_FLOOR, share);

        if (isOvercommitted(poolCount)) {
            LOG.error("PostgreSQL server {} cannot fit {} connection pools within max_connections={}"
                    + " ({} reserved for non-pool clients, each pool needs at least {} connections):"
                    + " every pool is clamped to {} connections and the server is overcommitted -"
                    + " expect degraded parallelism and possible \"too many clients\" errors."
                    + " Increase max_connections to at least {}.",
                    serverKey, poolCount, pgMaxConnections, reserve,
                    MIN_VIABLE_POOL_SIZE, share, requiredMaxConnectionsFor(poolCount));
        }

        for (Map.Entry<String, PoolRegistration> entry : pools.entrySet()) {
            PoolRegistration registration = entry.getValue();
            if (registration == null) {
                continue; // placeholder of a reservation whose pool bean was not attached (yet)
            }
            try {
                HikariConfigMXBean pool = registration.dataSource.getHikariConfigMXBean();
                // keep the fixed pool stable while we adjust the bounds - hikari rejects a minimum above the maximum
                if (share >= pool.getMaximumPoolSize()) {
                    pool.setMaximumPoolSize(share);
                    pool.setMinimumIdle(idleFloor);
                } else {
                    pool.setMinimumIdle(idleFloor);
                    pool.setMaximumPoolSize(share);
                }
                // With the minimum share of 12, job threads get 12-10=2 connections.
                // WebReservedDataSource raises any limit of 0 or below to 1.
                registration.view.setJobSideLimit(share - CONNECTION_RESERVE_FLOOR);
            } catch (Throwable t) {
                LOG.warn("cannot re-balance the connection pool of tenant \"{}\" to {}: {}",
                        entry.getKey(), share, t.toString());
            }
        }
        LOG.info("PostgreSQL server {} connection budget: max_connections={}, reserve={}, {} pool(s) x {}"
                + " connections (idle floor {})",
                serverKey, pgMaxConnections, reserve, poolCount, share, idleFloor);
    }

    /**
     * The share never drops below 12, even when the budget is smaller, and a pool count of 0 is
     * treated as 1. For example, budget 30 over 3 pools gives 10, which is raised to 12.
     */
    private int shareFor(int poolCount) {
        int budget = pgMaxConnections - reserve;
        return Math.max(MIN_VIABLE_POOL_SIZE, budget / Math.max(1, poolCount));
    }

    private boolean isOvercommitted(int poolCount) {
        // The product is computed as long to keep it from overflowing. For example, 3 pools x 12 =
        // 36 exceeds a budget of 30.
        long committed = (long) shareFor(poolCount) * poolCount;
        return committed > (long) (pgMaxConnections - reserve);
    }

    /** Smallest max_connections which satisfies {@code poolCount} viable pools including the growing reserve. */
    private static int requiredMaxConnectionsFor(int poolCount) {
        int poolDemand = poolCount * MIN_VIABLE_POOL_SIZE;
        int required = poolDemand + CONNECTION_RESERVE_FLOOR;
        // The reserve grows with max_connections, so the loop steps up until the budget after
        // reserve covers the demand. For 20 pools: demand 240, start 250 (reserve 25 leaves 225),
        // result 266 (reserve 26 leaves 240).
        while (required - reserveFor(required) < poolDemand) {
            required++;
        }
        return required;
    }
}
