package com.company.product.services.multitenancy.database;

import com.company.product.services.multitenancy.MultitenancyConstants;
import com.zaxxer.hikari.HikariDataSource;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTransientConnectionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reserves {@link #HEADROOM_RESERVE} connection slots of one connection pool exclusively for the
 * web/API layer. Job-side consumers (threads marked via {@link JobDbLoadMarker}) may hold at most
 * {@code maximumPoolSize - HEADROOM_RESERVE} connections at the same time; the rest of the pool stays
 * reserved for the front-end.
 *
 * <p>When the job-side budget is exhausted, a job-side caller blocks for {@link #headroomWaitTimeout}
 * and then fails with a {@link java.sql.SQLTransientConnectionException}.</p>
 *
 * <p>The job-side limit can be resized at runtime through {@link #setJobSideLimit}, which
 * {@link PgServerPoolBudget} does when it re-divides the server budget among the pools.</p>
 */
public class WebReservedDataSource implements DataSource {

    private static final Logger LOG = LoggerFactory.getLogger(WebReservedDataSource.class);

    /** Connection slots of the pool which are reserved exclusively for the web/API layer. */
    private static final int HEADROOM_RESERVE = MultitenancyConstants.DB_POOL_WEB_RESERVED_CONNECTIONS;

    /** How long a job-side caller waits for the headroom before it fails. */
    private static final long DEFAULT_HEADROOM_WAIT_MS = MultitenancyConstants.DB_POOL_JOB_HEADROOM_WAIT_TIMEOUT;

    private final HikariDataSource delegate;
    private final long headroomWaitTimeout;
    private final ResizableSemaphore jobPermits;
    private int jobSideLimit;

    public WebReservedDataSource(HikariDataSource delegate) {
        this(delegate, DEFAULT_HEADROOM_WAIT_MS);
    }

    WebReservedDataSource(HikariDataSource delegate, long headroomWaitTimeout) {
        this.delegate = delegate;
        this.headroomWaitTimeout = headroomWaitTimeout;
        // A pool of 12 gives job threads 2 connections. A pool of 10 or fewer is clamped to 1,
        // with a warning.
        this.jobSideLimit = clampJobSideLimit(delegate.getMaximumPoolSize() - HEADROOM_RESERVE, "creation");
        this.jobPermits = new ResizableSemaphore(jobSideLimit);
    }

    public synchronized int getJobSideLimit() {
        return jobSideLimit;
    }

    /**
     * Size of the wrapped connection pool.
     */
    public int getMaximumPoolSize() {
        return delegate.getMaximumPoolSize();
    }

    /**
     * Adjusts the job-side permit limit to the current pool share. Connections held while the limit
     * shrinks keep their permit; only new job-side acquisitions beyond the new limit are blocked.
     *
     * @param newLimit the new desired job-side limit, clamped to {@code >= 1}
     */
    public synchronized void setJobSideLimit(int newLimit) {
        int effectiveLimit = clampJobSideLimit(newLimit, "resize");
        // An unchanged limit leaves the semaphore untouched.
        if (effectiveLimit == jobSideLimit) {
            return;
        }
        int delta = effectiveLimit - jobSideLimit;
        jobSideLimit = effectiveLimit;
        if (delta > 0) {
            jobPermits.release(delta);
        } else {
            // reducePermits may drive the available count negative. For example, dropping from 20
            // to 5 with 18 held leaves -13 available, so new job acquisitions wait until fewer
            // than 5 are held.
            jobPermits.reduce(-delta);
        }
    }

    private int clampJobSideLimit(int limit, String reason) {
        if (limit > 0) {
            return limit;
        }
        LOG.warn("connection pool \"{}\" ({} connections) cannot fit the {}-connection web/API reserve"
                        + " on {}: job threads are clamped to 1 concurrent connection",
                delegate.getPoolName(), delegate.getMaximumPoolSize(), HEADROOM_RESERVE, reason);
        return 1;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Unmarked threads skip the semaphore and are bounded only by the Hikari pool.
        if (!JobDbLoadMarker.isJobSide()) {
            return delegate.getConnection();
        }
        acquireJobPermit();
        // If the pool throws, for example on its own connection timeout, the permit is returned at
        // once. On success it travels with the proxy until close or abort. A job thread can thus
        // wait up to the headroom timeout and then the pool timeout as well.
        boolean wrapped = false;
        try {
            Connection connection = wrapJobSideConnection(delegate.getConnection());
            wrapped = true;
            return connection;
        } finally {
            if (!wrapped) {
                jobPermits.release();
            }
        }
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        if (!JobDbLoadMarker.isJobSide()) {
            return delegate.getConnection(username, password);
        }
        acquireJobPermit();
        boolean wrapped = false;
        try {
            Connection connection = wrapJobSideConnection(delegate.getConnection(username, password));
            wrapped = true;
            return connection;
        } finally {
            if (!wrapped) {
                jobPermits.release();
            }
        }
    }

    private void acquireJobPermit() throws SQLException {
        try {
            if (!jobPermits.tryAcquire(headroomWaitTimeout, TimeUnit.MILLISECONDS)) {
                throw new SQLTransientConnectionException("job-side database connection headroom exhausted ("
                        + getJobSideLimit() + " of " + delegate.getMaximumPoolSize()
                        + " connections are held by job threads, " + HEADROOM_RESERVE + " reserved for the web/API layer)");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            throw new SQLTransientConnectionException("interrupted while waiting for database connection headroom");
        }
    }

    /**
     * Wraps a job-side connection so that releasing it (via {@link Connection#close()} or
     * {@link Connection#abort(java.util.concurrent.Executor)}) returns the job permit.
     */
    private Connection wrapJobSideConnection(Connection connection) {
        // The flag ensures the permit is returned once only, even if close is called twice or both
        // close and abort run.
        AtomicBoolean permitReturned = new AtomicBoolean();
        return (Connection) Proxy.newProxyInstance(
                WebReservedDataSource.class.getClassLoader(),
                new Class[]{Connection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "close":
                            try {
                                // The permit is released even when the underlying close throws.
                                connection.close();
                            } finally {
                                if (permitReturned.compareAndSet(false, true)) {
                                    jobPermits.release();
                                }
                            }
                            return null;
                        case "abort":
                            try {
                                return invokeOn(connection, method, args);
                            } finally {
                                if (permitReturned.compareAndSet(false, true)) {
                                    jobPermits.release();
                                }
                            }
                        // An unwrap to an interface the proxy implements returns the proxy, so its
                        // close still returns the permit. Other targets go to the real connection.
                        case "unwrap":
                            if (isSatisfiedByProxy(proxy, args)) {
                                return proxy;
                            }
                            break;
                        case "isWrapperFor":
                            if (isSatisfiedByProxy(proxy, args)) {
                                return true;
                            }
                            break;
                        // Identity equality and hash make the proxy equal only to itself, never to
                        // the connection it wraps.
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            break;
                    }
                    return invokeOn(connection, method, args);
                });
    }

    /**
     * Rethrowing the cause lets callers see the connection's own SQLException instead of an
     * UndeclaredThrowableException from the proxy.
     */
    private static Object invokeOn(Connection connection, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(connection, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** {@code Connection.unwrap}/{@code isWrapperFor} on the wrapper must answer for the wrapper. */
    private static boolean isSatisfiedByProxy(Object proxy, Object[] args) {
        return args != null && args.length == 1
                && args[0] instanceof Class && ((Class<?>) args[0]).isInstance(proxy);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return delegate.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        delegate.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        delegate.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return delegate.getLoginTimeout();
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return delegate.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrap answers for this wrapper first and then falls through to the Hikari pool.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return delegate.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || delegate.isWrapperFor(iface);
    }

    /** Semaphore with a runtime-adjustable permit count - the job-side permits of a pool. */
    private static class ResizableSemaphore extends Semaphore {

        ResizableSemaphore(int permits) {
            // Fairness hands permits to waiting job threads in arrival order, so a long-waiting
            // job is not overtaken.
            super(permits, true);
        }

        void reduce(int reduction) {
            reducePermits(reduction);
        }
    }
}
