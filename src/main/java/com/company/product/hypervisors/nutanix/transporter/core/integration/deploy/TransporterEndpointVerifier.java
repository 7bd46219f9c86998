package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

import ch.ethz.ssh2.Connection;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationServiceFactory;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.util.version.VersionService;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Checks over SSH that an endpoint belongs to the expected guest by comparing the MAC addresses the guest reports
 * with the expected one.
 */
class TransporterEndpointVerifier {
	@FunctionalInterface
	interface SshServiceFactory {
		RemoteConsoleCommunicationService create();
	}

	interface VerifiedSession {
		void run(RemoteConsoleCommunicationService ssh, Connection connection, SshConnectionInfo connectionInfo,
				long deadlineNano) throws Exception;
	}

	enum OUTCOME {
		/** The endpoint opened the expected guest, or the identity check is disabled. */
		VERIFIED,
		/** The endpoint opened, but the guest reported MAC addresses from another VM. */
		MISMATCHED,
		/** The endpoint refused the credentials. */
		REFUSED,
		/** The endpoint could not be proven: deadline, network failure, or guest command failure. */
		INCONCLUSIVE
	}

	private static final long GUARD_SHUTDOWN_WAIT_MS = 5_000;

	final static String READ_MAC_ADDRESSES_COMMAND = "cat /sys/class/net/*/address";
	final static int READ_MAC_TIMEOUT_MS = 30000;
	final static int CONNECT_TIMEOUT_MS = 20000;
	/**
	 * One attempt only, so a failed connect returns within the budget.
	 */
	final static int CONNECT_ATTEMPTS = 1;

	private final SshServiceFactory sshServiceFactory;
	private final boolean identityCheckEnabled;

	/**
	 * The identity check runs only when VersionService.isProductionMode() is true.
	 */
	TransporterEndpointVerifier(Logger logger, Logger dumpLogger) {
		this(() -> RemoteConsoleCommunicationServiceFactory.create(logger, dumpLogger),
				VersionService.isProductionMode());
	}

	TransporterEndpointVerifier(SshServiceFactory sshServiceFactory, boolean identityCheckEnabled) {
		this.sshServiceFactory = sshServiceFactory;
		this.identityCheckEnabled = identityCheckEnabled;
	}

	OUTCOME verify(String ip, int sshPort, EntranceCredentials credentials, String expectedMacAddress,
			TransporterHostProxyInfoDto sshProxy, long deadline) throws InterruptedException {
		// Without a session the session timeout is unused.
		return verifyAndUse(ip, sshPort, credentials, expectedMacAddress, sshProxy, deadline, 0, null);
	}

	/**
	 * Verifies the endpoint and, when it is verified, runs the caller-supplied session on the same SSH connection.
	 * The returned outcome is that of the session when there is a session; a session {@link OUTCOME#REFUSED} is
	 * downgraded to INCONCLUSIVE.
	 */
	OUTCOME verifyAndUse(String ip, int sshPort, EntranceCredentials credentials, String expectedMacAddress,
			TransporterHostProxyInfoDto sshProxy, long deadline, long sessionTimeoutMs,
			VerifiedSession session) throws InterruptedException {
		// With the check on, nothing can be proven without an expected MAC, so no connection is
		// opened.
		if (identityCheckEnabled && StringUtils.isEmpty(expectedMacAddress)) {
			return OUTCOME.INCONCLUSIVE;
		}
		int remainingTimeoutMs = remainingBudgetMs(deadline);
		if (remainingTimeoutMs <= 0) {
			return OUTCOME.INCONCLUSIVE;
		}
		RemoteConsoleCommunicationService ssh = sshServiceFactory.create();
		Connection connection = null;
		try {
			SshConnectionInfo connectionInfo = connectionInfo(ip, sshPort, credentials, sshProxy, remainingTimeoutMs,
					sessionTimeoutMs);
			try {
				connection = ssh.connectToSsh(new ConnectRequest(connectionInfo));
				// With the check off, a successful connect alone counts as VERIFIED.
				if (!identityCheckEnabled) {
					if (session == null) {
						return OUTCOME.VERIFIED;
					}
				} else {
					// Bound every remaining blocking read/write on the held connection; included in the same probe budget.
					try (DeadlineGuard ignored = new DeadlineGuard(connection, deadline)) {
						final OUTCOME identityOutcome = checkIdentity(ssh, connection, expectedMacAddress, deadline);
						if (identityOutcome != OUTCOME.VERIFIED) {
							return identityOutcome;
						}
					}
					if (session == null) {
						return OUTCOME.VERIFIED;
					}
				}
			} catch (Throwable t) {
				// classify rethrows cancellation as InterruptedException instead of returning an
				// outcome.
				return classify(t);
			}

			// The session gets its own deadline, counted from now, apart from the probe deadline
			// it just used.
			final long sessionDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(sessionTimeoutMs);
			try (DeadlineGuard ignored = new DeadlineGuard(connection, sessionDeadline)) {
				session.run(ssh, connection, connectionInfo, sessionDeadline);
				// If the guard closed the connection at the deadline, the session is not reported as verified.
				return ignored.isExpired() ? OUTCOME.INCONCLUSIVE : OUTCOME.VERIFIED;
			} catch (Throwable t) {
				final OUTCOME outcome = classify(t);
				return outcome == OUTCOME.REFUSED ? OUTCOME.INCONCLUSIVE : outcome;
			}
		} finally {
			// Runs on every path, including after a guard already closed the connection; close
			// failures are swallowed.
			closeQuietly(connection);
		}
	}

	/**
	 * Closes the SSH connection once the deadline passes, unless the guard has been closed first.
	 */
	private static final class DeadlineGuard implements AutoCloseable {
		private final Object lock = new Object();
		private final Thread watcher;
		private boolean released;
		private boolean expired;

		private DeadlineGuard(Connection connection, long deadline) {
			this.watcher = new Thread(() -> {
				try {
					final long timeoutMs = remainingBudgetMs(deadline);
					if (timeoutMs > 0) {
						// A zero budget skips the sleep and closes at once unless already
						// released.
						Thread.sleep(timeoutMs);
					}
				} catch (InterruptedException cancelled) {
					return; // close() interrupted the watcher.
				}
				synchronized (lock) {
					if (released) {
						return;
					}
					expired = true;
				}
				// The connection is closed outside the lock; expired is set first, so once
				// released is true the watcher never closes it.
				closeQuietly(connection);
			}, "nutanix-transporter-endpoint-deadline");
			// Daemon, so a pending guard does not keep the JVM alive.
			this.watcher.setDaemon(true);
			this.watcher.start();
		}

		private boolean isExpired() {
			synchronized (lock) {
				return expired;
			}
		}

		@Override
		public void close() {
			synchronized (lock) {
				// When the watcher has already expired, released stays false and isExpired keeps
				// reporting true after close.
				released = !expired;
			}
			watcher.interrupt();
			try {
				// Waits at most 5 s; the watcher may still be closing the connection when this
				// returns.
				watcher.join(GUARD_SHUTDOWN_WAIT_MS);
			} catch (InterruptedException cancelled) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static OUTCOME checkIdentity(RemoteConsoleCommunicationService ssh, Connection connection,
			String expectedMacAddress, long deadline) throws Exception {
		int identityCommandTimeoutMs = remainingCommandTimeoutMs(deadline);
		if (identityCommandTimeoutMs <= 0) {
			return OUTCOME.INCONCLUSIVE;
		}
		ExecuteResponse macAddresses = ssh.execCmd(new ExecuteRequest.Builder()
				.setConnection(connection)
				.reset()
				.setSudoMode(ExecuteRequest.SUDO_MODE.SKIP)
				.setMaxExecTimeout(identityCommandTimeoutMs)
				.setInterruptibleStartup(true)
				.build(READ_MAC_ADDRESSES_COMMAND));

		final String observed = macAddresses.getResult() == null ? "" : macAddresses.getResult();
		if (macAddresses.isFailure() || observed.trim().isEmpty()) {
			// A failed or empty command result does not prove a mismatch.
			return OUTCOME.INCONCLUSIVE;
		}
		return containsMacAddress(observed, expectedMacAddress) ? OUTCOME.VERIFIED : OUTCOME.MISMATCHED;
	}

	private static SshConnectionInfo connectionInfo(String ip, int sshPort, EntranceCredentials credentials,
			TransporterHostProxyInfoDto sshProxy, int remainingTimeoutMs, long sessionTimeoutMs) {
		SshConnectionInfo connectionInfo = new SshConnectionInfo(ip, sshPort, SshConnectionInfo.TARGET_OS.UBUNTU,
				credentials);
		// For example, 15000 ms probe budget and 600000 ms session give min(300000, 600000) =
		// 300000 ms read timeout.
		final long readTimeoutBudgetMs = Math.max(remainingTimeoutMs, session(sessionTimeoutMs));
		connectionInfo.setRetryCount(CONNECT_ATTEMPTS);
		// The connect timeout never exceeds the remaining probe budget.
		connectionInfo.setConnectTimeout(Math.min(CONNECT_TIMEOUT_MS, remainingTimeoutMs));
		// The read timeout covers the longer of the probe and session budgets, capped at five minutes.
		connectionInfo.setReadTimeout((int) Math.min(300_000L, readTimeoutBudgetMs));
		connectionInfo.setTransporterHostProxyInfoDto(sshProxy);
		return connectionInfo;
	}

	private static long session(long sessionTimeoutMs) {
		// Clamps the session timeout to 0..Integer.MAX_VALUE so a negative value cannot lower the
		// read-timeout budget.
		return Math.max(0L, Math.min((long) Integer.MAX_VALUE, sessionTimeoutMs));
	}

	static OUTCOME classify(Throwable t) throws InterruptedException {
		// Cancellation is rethrown rather than classified.
		rethrowIfCancelled(t);
		if (t instanceof InvalidCredentialsException || t instanceof AuthenticationMethodFailed) {
			return OUTCOME.REFUSED;
		}
		return OUTCOME.INCONCLUSIVE;
	}

	/**
	 * Rethrows as {@link InterruptedException}, restoring the interrupt flag, when the throwable chain or the current
	 * thread shows cancellation. A socket timeout is not treated as cancellation.
	 */
	static void rethrowIfCancelled(Throwable t) throws InterruptedException {
		if (!isCancellation(t)) {
			return;
		}
		Thread.currentThread().interrupt();
		InterruptedException cancelled = new InterruptedException(t.getMessage());
		cancelled.addSuppressed(t);
		throw cancelled;
	}

	private static boolean isCancellation(Throwable t) {
		final Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		final Deque<Throwable> pending = new ArrayDeque<>();
		if (t != null) {
			pending.add(t);
		}
		while (!pending.isEmpty()) {
			final Throwable current = pending.poll();
			// Identity-based visiting stops cause cycles from looping forever.
			if (!visited.add(current)) {
				continue;
			}
			if (current instanceof InterruptedException) {
				return true;
			}
			// SocketTimeoutException is an InterruptedIOException, but it is a timeout, not a cancellation.
			if (current instanceof InterruptedIOException && !(current instanceof SocketTimeoutException)) {
				return true;
			}
			if (current.getCause() != null) {
				pending.add(current.getCause());
			}
			// A TimeoutException's connect failure is searched too, so an interrupt inside it
			// still counts as cancellation.
			if (current instanceof TimeoutException) {
				final Throwable connectFailure = ((TimeoutException) current).getConnectFailure();
				if (connectFailure != null) {
					pending.add(connectFailure);
				}
			}
		}
		// With no cancellation in the chain, a set interrupt flag on this thread still counts.
		return Thread.currentThread().isInterrupted();
	}

	static boolean containsMacAddress(String output, String expectedMacAddress) {
		final String expected = normalizeMacAddress(expectedMacAddress);
		// An empty or null expected address never matches any output.
		if (expected.isEmpty()) {
			return false;
		}
		// The command prints one address per interface; any line-break style splits them.
		for (String line : output.split("\\R")) {
			if (expected.equals(normalizeMacAddress(line))) {
				return true;
			}
		}
		return false;
	}

	private static String normalizeMacAddress(String macAddress) {
		// Drops case and separators: "0A:1B-2C" and "0a1b2c" both become "0a1b2c".
		return macAddress == null ? "" : macAddress.toLowerCase().replaceAll("[^0-9a-f]", "");
	}

	static int remainingCommandTimeoutMs(long deadline) {
		// Capped at 30 s; returns 0 once the deadline has passed, which checkIdentity treats as
		// INCONCLUSIVE.
		return Math.min(READ_MAC_TIMEOUT_MS, remainingBudgetMs(deadline));
	}

	/**
	 * Bounds a command timeout by the remaining budget, never going below one millisecond.
	 */
	static int boundedCommandTimeoutMs(long deadline, int defaultTimeoutMs) {
		// For example, default 30000 ms with the deadline passed gives 1 ms, not 0.
		return Math.max(1, Math.min(defaultTimeoutMs, remainingBudgetMs(deadline)));
	}

	static int remainingBudgetMs(long deadline) {
		// The deadline is a System.nanoTime() value; the subtraction stays correct across
		// wraparound. 1.5 s left gives 1500, a past deadline gives 0.
		final long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
		return (int) Math.max(0, Math.min((long) Integer.MAX_VALUE, remainingMs));
	}

	private static void closeQuietly(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (Throwable ignore) {
				// The caller already owns any relevant outcome.
			}
		}
	}
}
