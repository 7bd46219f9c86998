package com.company.product.utils.web;

import com.company.product.utils.OsUtils;

import jakarta.servlet.ServletOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Helpers for the web server and its responses.
 */
public final class WebUtils {

	private WebUtils() {
	}

	/**
	 * Whether the secure connector of the web server runs on OpenSSL (APR), with PEM files, rather than on a Java key store. The Windows
	 * configuration of the product uses it.
	 */
	public static boolean isUsingApr() {
		return OsUtils.isWindows();
	}

	/**
	 * Whether the failure is the client closing the connection.
	 */
	public static boolean wasAborted(Throwable t) {
		for (Throwable cause : ExceptionUtils.getThrowableList(t)) {
			if (cause instanceof ClientAbortException) {
				return true;
			}
			if (cause instanceof SocketException && cause.getMessage() != null
					&& (cause.getMessage().contains("reset") || cause.getMessage().contains("Broken pipe"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A stream that writes to the response stream with the security context of the calling thread, so that writes from other threads are
	 * made as the caller.
	 */
	public static OutputStream wrapResponseStreamToPreserveSecurityContext(ServletOutputStream stream) {
		SecurityContext context = SecurityContextHolder.getContext();
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				run(() -> stream.write(b));
			}

			@Override
			public void write(byte[] bytes, int offset, int length) throws IOException {
				run(() -> stream.write(bytes, offset, length));
			}

			@Override
			public void flush() throws IOException {
				run(stream::flush);
			}

			@Override
			public void close() throws IOException {
				run(stream::close);
			}

			private void run(IoAction action) throws IOException {
				SecurityContext previous = SecurityContextHolder.getContext();
				SecurityContextHolder.setContext(context);
				try {
					action.run();
				} finally {
					SecurityContextHolder.setContext(previous);
				}
			}
		};
	}

	@FunctionalInterface
	private interface IoAction {
		void run() throws IOException;
	}
}
