package com.company.product.hypervisors.azure.discovery.core.util;

import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryInterruptedException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryTimeoutException;
import com.company.product.services.i18n.Lang;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Imposes a wall-clock deadline on a single blocking Azure SDK call.
 *
 * <p>A discovery worker thread may issue a few blocking Azure SDK calls (sign-in, storage account lookup,
 * info retrieval, container listing). Running each of them through this class keeps the worker from waiting
 * longer than the deadline.
 */
final class AzureCallDeadline {

    /** Localization key for the signing-into-Azure operation (see {@link #call}). */
    static final String OP_SIGN_IN = "azure.services.discovery.item.timeout.op.signin";
    /** Localization key for the storage-account operation (see {@link #call}). */
    static final String OP_STORAGE_ACCOUNT = "azure.services.discovery.item.timeout.op.storage.account";
    /** Localization key for the getting-account-info operation (see {@link #call}). */
    static final String OP_ACCOUNT_INFO = "azure.services.discovery.item.timeout.op.account.info";
    /** Localization key for the listing-containers operation (see {@link #call}). */
    static final String OP_CONTAINERS = "azure.services.discovery.item.timeout.op.containers";

    private AzureCallDeadline() {
        // utility class
    }

    /**
     * Runs a blocking Azure SDK call on the dedicated, rate-limited
     * {@link AzureSdkExecutor executor}, allowing the calling worker thread to wait for the result
     * up to the deadline. The result, or an unchecked exception thrown by the call, is
     * propagated to the caller.
     * <p>
     * Any other failure cause is wrapped in an {@link IllegalStateException}.
     * <p>
     * The deadline is 300 seconds (5 minutes).
     *
     * @param sdkCall            the blocking Azure SDK call
     * @param operationKey       localization key of the operation label, used in the timeout message
     * @throws AzureDiscoveryTimeoutException   if the computation exceeds the timeout threshold or if
     *                                          the rate-limited executor has no capacity for a new blocking task
     *                                          ({@link AzureSdkExecutor.CapacityException}, see that type for details)
     *
     * @throws AzureDiscoveryInterruptedException if the calling thread got interrupted while
     *                                            waiting for the result
     */
    static <T> T call(final Supplier<T> sdkCall, final String operationKey)
            throws AzureDiscoveryTimeoutException, AzureDiscoveryInterruptedException {
        // The default deadline is 300 seconds, on the shared CALLS executor.
        return call(sdkCall, operationKey, 300, AzureSdkExecutor.CALLS);
    }

    /**
     * Overload accepting an explicit timeout value and an explicit executor.
     *
     * @param timeoutSeconds timeout in seconds
     */
    static <T> T call(final Supplier<T> sdkCall, final String operationKey, final long timeoutSeconds, final AzureSdkExecutor executor)
            throws AzureDiscoveryTimeoutException, AzureDiscoveryInterruptedException {
        final Future<T> future;

        try {
            // submit delegates to execute, which throws CapacityException when all permits are
            // taken. CapacityException is a RejectedExecutionException, so it lands here and the
            // task is never run.
            future = executor.submit(sdkCall::get);
        } catch (final RejectedExecutionException e) {
            throw pending();
        }

        try {
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (final TimeoutException e) {
            // This thread gives up waiting, but the SDK task (running on its dedicated virtual
            // thread) may continue if not interrupted
            future.cancel(true); // best-effort only
            // The message receives the localized operation label and the timeout in seconds.
            throw new AzureDiscoveryTimeoutException(
                    Lang.get("azure.services.discovery.item.timeout", Lang.get(operationKey), timeoutSeconds));
        } catch (final InterruptedException e) {
            // Thrown when the waiting thread is interrupted
            // Note that this does not mean that the SDK call has been completed already
            future.cancel(true);
            // Preserve interrupt status
            Thread.currentThread().interrupt();
            throw new AzureDiscoveryInterruptedException(
                Lang.get("azure.services.discovery.item.interrupted"));
        } catch (final ExecutionException e) {
            // re-throw with original stack trace
            final Throwable cause = e.getCause();
            // The executor drops the task before it starts once its in-flight capacity is reached
            // (see AzureSdkExecutor): the request was never attempted, so it is reported
            // like a timed-out request.
            // Detected via the exception chain in case the capacity failure is wrapped.
            if (ExceptionUtils.indexOfThrowable(cause, AzureSdkExecutor.CapacityException.class) >= 0) {
                throw pending();
            }
            // Rethrown unwrapped so callers see the SDK's own exception type.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            else if (cause instanceof Error) {
                throw (Error) cause;
            }
            else {
                // Should not happen as Supplier does not allow for throwing checked exceptions
                throw new IllegalStateException(cause);
            }
        }
    }

    /**
     * Used by both capacity paths, so a rejected request is reported the same way wherever the
     * rejection surfaced.
     */
    private static AzureDiscoveryTimeoutException pending() {
        return new AzureDiscoveryTimeoutException(Lang.get("azure.services.discovery.item.timeout.pending"));
    }
}
