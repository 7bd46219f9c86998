package com.company.product.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.AccessDeniedException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Helpers for exceptions, threads and small chores.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * A short description of the throwable for users: its message, or its class name when it has none.
	 */
	public static String getDescription(Throwable t) {
		if (t == null) {
			return "";
		}
		String message = t.getMessage();
		return StringUtils.isBlank(message) ? t.getClass().getSimpleName() : message;
	}

	/**
	 * A description of the throwable for logs: its class name and message, then its stack trace.
	 */
	public static String getLogDescription(Throwable t) {
		if (t == null) {
			return "";
		}
		return t.getClass().getName() + ": " + getDescription(t) + "\n" + ExceptionUtils.getStackTrace(t);
	}

	/**
	 * The message of the root cause of the throwable, or its description when that has no message.
	 */
	public static String getMessage(Throwable t) {
		Throwable root = getRootCause(t);
		return root == null ? "" : getDescription(root);
	}

	/**
	 * The innermost cause of the throwable, or the throwable itself when it has no cause.
	 */
	public static Throwable getRootCause(Throwable t) {
		Throwable root = ExceptionUtils.getRootCause(t);
		return root == null ? t : root;
	}

	/**
	 * Whether the throwable, or one of its causes, is a failure to reach a host.
	 */
	public static boolean isConnectionException(Throwable t) {
		for (Throwable cause : ExceptionUtils.getThrowableList(t)) {
			if (cause instanceof ConnectException || cause instanceof NoRouteToHostException || cause instanceof UnknownHostException
					|| cause instanceof SocketTimeoutException || cause instanceof SocketException) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the throwable, or one of its causes, is a refused access to a file or folder.
	 */
	public static boolean isFolderPermissionIssue(Throwable t) {
		for (Throwable cause : ExceptionUtils.getThrowableList(t)) {
			if (cause instanceof AccessDeniedException || cause instanceof SecurityException) {
				return true;
			}
			if (cause instanceof FileNotFoundException && StringUtils.containsIgnoreCase(cause.getMessage(), "permission denied")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sleeps, returning early when interrupted and keeping the interrupt for the caller.
	 */
	public static void sleepPeacefully(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Interrupts the thread and waits for it to end, returning early when the waiting thread is interrupted.
	 */
	public static void interruptPeacefully(Thread thread) {
		if (thread == null) {
			return;
		}
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The name of a virtual machine with the characters that file names cannot hold replaced by underscores, and trimmed.
	 */
	public static String patchNameOfVm(String name) {
		if (name == null) {
			return null;
		}
		return name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readFile(InputStream inputStream) throws IOException {
		try (InputStream in = inputStream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/**
	 * The sum of the values, nulls counting as zero.
	 */
	public static Integer sum(Integer... values) {
		int sum = 0;
		for (Integer value : values) {
			sum += Objects.requireNonNullElse(value, 0);
		}
		return sum;
	}
}
