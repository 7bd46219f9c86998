package com.company.product.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Facts about the operating system of this host, and the running of commands on it.
 */
public final class OsUtils {

	private static volatile String osName = System.getProperty("os.name");
	private static volatile String osVersion = System.getProperty("os.version");

	private OsUtils() {
	}

	/**
	 * The kinds of host the product is installed on.
	 */
	public enum LOCAL_HOST_TYPE {
		WINDOWS,
		UBUNTU,
		GENERIC_LINUX,
		RASPBERRY,
		SYNOLOGY_NAS,
		QNAP_NAS,
		NETGEAR_NAS,
		WD_NAS,
		ASUSTOR_NAS,
		NEC_HYDRASTOR,
		FREENAS,
		TRUENAS
	}

	/**
	 * The exit code and the output of a command.
	 */
	public static class ExecuteCmdResponse {
		private final int exitCode;
		private final String stdOut;

		ExecuteCmdResponse(int exitCode, String stdOut) {
			this.exitCode = exitCode;
			this.stdOut = stdOut;
		}

		public int getExitCode() {
			return exitCode;
		}

		public String getStdOut() {
			return stdOut;
		}
	}

	/**
	 * Reads the name and version of the operating system again; on Linux, from /etc/os-release.
	 */
	public static void updateOsInfo() {
		osName = System.getProperty("os.name");
		osVersion = System.getProperty("os.version");
		File osRelease = new File("/etc/os-release");
		if (isLinux() && osRelease.isFile()) {
			try {
				for (String line : Files.readAllLines(osRelease.toPath(), StandardCharsets.UTF_8)) {
					if (line.startsWith("NAME=")) {
						osName = unquote(line.substring(5));
					} else if (line.startsWith("VERSION=")) {
						osVersion = unquote(line.substring(8));
					}
				}
			} catch (IOException e) {
				// the names from the JVM stay
			}
		}
	}

	private static String unquote(String value) {
		return value.replaceAll("^\"|\"$", "");
	}

	public static String getOsName() {
		return osName;
	}

	public static String getOsVersion() {
		return osVersion;
	}

	private static String os() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
	}

	public static boolean isWindows() {
		return os().startsWith("windows");
	}

	public static boolean isLinux() {
		return os().contains("linux");
	}

	public static boolean isFreeBSD() {
		return os().contains("freebsd");
	}

	public static boolean isUnix() {
		return !isWindows();
	}

	public static boolean isSynology() {
		return new File("/etc/synoinfo.conf").isFile();
	}

	public static boolean isNetGear() {
		return new File("/etc/os_version").isFile() && new File("/frontview").exists();
	}

	/**
	 * The kind of this host.
	 */
	public static LOCAL_HOST_TYPE detectLocalHostType() {
		if (isWindows()) {
			return LOCAL_HOST_TYPE.WINDOWS;
		}
		if (isSynology()) {
			return LOCAL_HOST_TYPE.SYNOLOGY_NAS;
		}
		if (new File("/etc/config/uLinux.conf").isFile()) {
			return LOCAL_HOST_TYPE.QNAP_NAS;
		}
		if (isNetGear()) {
			return LOCAL_HOST_TYPE.NETGEAR_NAS;
		}
		if (new File("/usr/local/modules/files/model").isFile() || new File("/etc/wd_nas.conf").isFile()) {
			return LOCAL_HOST_TYPE.WD_NAS;
		}
		if (new File("/etc/nas.conf").isFile() && new File("/usr/builtin").isDirectory()) {
			return LOCAL_HOST_TYPE.ASUSTOR_NAS;
		}
		if (new File("/opt/HYDRAstor").isDirectory()) {
			return LOCAL_HOST_TYPE.NEC_HYDRASTOR;
		}
		if (fileContains(new File("/proc/device-tree/model"), "raspberry")) {
			return LOCAL_HOST_TYPE.RASPBERRY;
		}
		if (fileContains(new File("/etc/os-release"), "id=ubuntu")) {
			return LOCAL_HOST_TYPE.UBUNTU;
		}
		return LOCAL_HOST_TYPE.GENERIC_LINUX;
	}

	private static boolean fileContains(File file, String text) {
		try {
			return file.isFile() && Files.readString(file.toPath(), StandardCharsets.ISO_8859_1).toLowerCase(Locale.ENGLISH).contains(text);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs the command and waits for it to end.
	 */
	public static ExecuteCmdResponse executeCmd(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = read(process.getInputStream());
		return new ExecuteCmdResponse(process.waitFor(), output);
	}

	/**
	 * The output of the command, run through the shell of the host; with what it writes to its error stream when asked.
	 */
	public static String execReadToString(String command, boolean withErrorOutput) throws IOException {
		String[] shell = isWindows() ? new String[] { "cmd.exe", "/c", command } : new String[] { "/bin/sh", "-c", command };
		Process process = new ProcessBuilder(shell).redirectErrorStream(withErrorOutput)
				.redirectError(withErrorOutput ? ProcessBuilder.Redirect.PIPE : ProcessBuilder.Redirect.DISCARD).start();
		if (!withErrorOutput) {
			process.getErrorStream().close();
		}
		return read(process.getInputStream());
	}

	private static String read(InputStream in) throws IOException {
		try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
