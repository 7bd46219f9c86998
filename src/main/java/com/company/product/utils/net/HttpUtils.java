package com.company.product.utils.net;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.utils.HashUtils;
import com.company.product.utils.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;


/**
 * Plain HTTP requests of the product: checks and downloads of files, and the time of servers.
 */
public final class HttpUtils {

	private static final int TIMEOUT_MS = 60_000;
	private static final int MAX_REDIRECTS = 5;

	private HttpUtils() {
	}

	/**
	 * A TLS context that accepts any server certificate: the hosts the product talks to (its own transporters, hypervisor hosts and
	 * appliances on the local network) mostly have self-signed certificates.
	 */
	public static SSLContext trustAllSslContext() throws GeneralSecurityException {
		TrustManager[] trustAll = { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
				// every client is accepted
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				// every server is accepted
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} };
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustAll, new SecureRandom());
		return context;
	}

	/**
	 * Makes HTTPS connections opened through {@link HttpsURLConnection} accept any server certificate and host name (see
	 * {@link #trustAllSslContext()}).
	 */
	public static void configureGlobalTrustAllSslFactory() throws GeneralSecurityException {
		HttpsURLConnection.setDefaultSSLSocketFactory(trustAllSslContext().getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
	}

	private static HttpURLConnection open(URL url, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	/**
	 * Whether the URL can be downloaded, following redirects.
	 */
	public static ExistsResponse exists(String url) {
		ExistsResponse response = new ExistsResponse();
		try {
			URL current = URI.create(url).toURL();
			for (int i = 0; i <= MAX_REDIRECTS; i++) {
				HttpURLConnection connection = open(current, "HEAD");
				int code = connection.getResponseCode();
				if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
					current = current.toURI().resolve(connection.getHeaderField("Location")).toURL();
					connection.disconnect();
					continue;
				}
				response.setTargetUrl(current).setContentLength(connection.getContentLengthLong());
				if (code == HttpURLConnection.HTTP_OK) {
					response.setExists(true);
				} else {
					response.setHttpCode(code).setHttpMessage(connection.getResponseMessage());
				}
				connection.disconnect();
				return response;
			}
			return response.setHttpCode(HttpURLConnection.HTTP_MOVED_TEMP).setHttpMessage("Too many redirects");
		} catch (Exception e) {
			return response.setException(e);
		}
	}

	/**
	 * Downloads the URL to the file, reporting the share downloaded to the listener.
	 */
	public static void downloadToFile(String url, File target, ProgressListener progressListener) throws IOException {
		ExistsResponse exists = exists(url);
		URL source = exists.getTargetUrl() != null ? exists.getTargetUrl() : URI.create(url).toURL();
		HttpURLConnection connection = open(source, "GET");
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + " for " + source);
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(target.toPath())) {
				StreamUtils.copyStream(in, out, connection.getContentLengthLong(), progressListener);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The SHA-256 fingerprint of the certificate, as hexadecimal pairs separated by colons.
	 */
	public static String getFingerprintSha256(X509Certificate certificate) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
		return HashUtils.byteToHex(digest).toUpperCase().replaceAll("(..)(?!$)", "$1:");
	}

	/**
	 * The time of the server: the Date header of its answer to a HEAD request, as sent (RFC 1123).
	 */
	public static String getServerTime(String url) throws HttpUtilsException {
		try {
			HttpURLConnection connection = open(URI.create(url).toURL(), "HEAD");
			try {
				connection.getResponseCode();
				String date = connection.getHeaderField("Date");
				if (date == null) {
					throw new HttpUtilsException("The server " + url + " sent no date");
				}
				return date;
			} finally {
				connection.disconnect();
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new HttpUtilsException("Cannot get the time of " + url, e);
		}
	}
}
