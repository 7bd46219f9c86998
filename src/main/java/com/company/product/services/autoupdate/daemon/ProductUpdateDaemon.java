/*
 * Runs one auto-update pass for an installed product and rolls it back when the update fails. main
 * loads the shared static config from a properties file, backs up the product folder, runs the
 * platform's updater, then polls a local HTTPS service until it answers. If the updater threw or
 * the service stayed silent for ten minutes, it stops the director service, restores the files
 * from the backup and starts the services again. Any failure is posted as a JSON RPC call to the
 * service's router endpoint. checkProductSystemState, runProductUpdaterInLinux and
 * callbackOnFailure read config, so they rely on main having loaded it first.
 */
package com.company.product.services.autoupdate.daemon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

public class ProductUpdateDaemon {

    /**
     * On Linux the updater, the helper scripts and the backup live in this fixed folder; on
     * Windows they live in TEMP_DIR.
     */
    private static final String LINUX_INSTALL_TEMP_DIR = "/opt/acme/tmp/autoupdate";
    /**
     * The properties file is read from here on both platforms, because the OS type is only known
     * after it is loaded.
     */
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir") + "/autoupdate";

    private static final String LINUX_UPDATER_FILE_NAME = "ACME_Updater.sh";
    private static final String WINDOWS_UPDATER_FILE_NAME = "ACME_Updater.exe";

    private static final String CONFIG_PROPERTIES_FILE = "ACME_Updater.properties";
    private static final String START_PRODUCT_SERVICES_SCRIPT = "startsvcs.sh";
    private static final String STOP_DIRECTOR_SERVICE_SCRIPT = "stopdirsvc.sh";

    private static final String WINDOWS_PATH_INSTALL_LOG = "c:/install.log";
    /**
     * Captures the digits of text such as "Exit code: 3"; it is applied only to the last line of
     * the install log.
     */
    private static final String WINDOWS_EXIT_CODE_PATTERN = "Exit code:\\s+(\\d+)";
    private static final String RUN_FAILED_MESSAGE = "The updater execution run has failed! (Exit code: %d)";

    private static final String WINDOWS_DIRECTOR_SERVICE_NAME = "backup_replication";
    private static final String WINDOWS_TRANSPORTER_SERVICE_NAME = "bhsvc";

    private static final String WINDOWS_MODE = "windows";
    private static final String LINUX_MODE = "linux";

    private static final String BACKUP_FOLDER = "AcmeBackup";
    private static final String USERDATA_FOLDER = "userdata";

    /**
     * 10 minutes is 600000 ms, so with the 1000 ms poll there are about 600 sleeps, plus the time
     * each probe takes.
     */
    private static final long WAITING_PRODUCT_START_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);
    private static final long WAITING_PRODUCT_START_POLL_MS = 1000;

    private static final int SYSTEM_STATE_CONNECT_TIMEOUT_MS = 10000;
    private static final int SYSTEM_STATE_READ_TIMEOUT_MS = 30000;

    private static final String CONFIG_OS_TYPE_KEY = "os.type";
    private static final String CONFIG_SVC_PATH_KEY = "svc.path";
    private static final String CONFIG_EC2_FLAG_KEY = "ec2.flag";
    private static final String CONFIG_SVC_PORT_KEY = "svc.port";

    /**
     * Empty until main loads it; getProperty returns null for any key before that or for a missing
     * key.
     */
    private static final Properties config = new Properties();

    private static final String TLS = "TLSv1.2";
    private static final String UTF8 = "UTF-8";

    /**
     * The outcome of one probe; any exception during the probe maps to NO_RESPONSE.
     */
    private enum SYSTEM_STATE {
        RESPONSE, NO_RESPONSE
    }

    /**
     * Trusts all certificates; used only for connections to the service on localhost.
     */
    private static final TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    // Accepts all certificates.
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    // Accepts all certificates.
                }

            }
    };

    public static void main(String[] args) throws Exception {
        File installerFile = null;
        File configFile = null;
        File backupDir = null;

        try {
            File tmpDir = new File(TEMP_DIR);

            configFile = new File(tmpDir, CONFIG_PROPERTIES_FILE);

            try (InputStreamReader reader = new InputStreamReader(
                    new FileInputStream(configFile), StandardCharsets.UTF_8)) {
                config.load(reader);
            }

            String osType = config.getProperty(CONFIG_OS_TYPE_KEY);
            // A missing os.type gives null, which equalsIgnoreCase treats as unequal, so the run
            // ends before any backup; the finally block still deletes the config file.
            if (!WINDOWS_MODE.equalsIgnoreCase(osType) && !LINUX_MODE.equalsIgnoreCase(osType)) {
                return;
            }
            boolean isWindows = WINDOWS_MODE.equalsIgnoreCase(osType);

            String productPath = config.getProperty(CONFIG_SVC_PATH_KEY);
            File installTempDir = new File(isWindows ? TEMP_DIR : LINUX_INSTALL_TEMP_DIR);
            backupDir = new File(installTempDir, BACKUP_FOLDER);

            // The backup runs before the updater; if it throws, the updater never runs and the
            // failure goes straight to callbackOnFailure.
            backupProduct(backupDir, productPath);

            Exception updaterFailure = null;
            // If the folder or the updater file is absent, nothing is run, but the product is
            // still polled below and may still be rolled back.
            if (installTempDir.exists()) {
                installerFile = new File(installTempDir, isWindows ? WINDOWS_UPDATER_FILE_NAME : LINUX_UPDATER_FILE_NAME);
                if (installerFile.exists()) {
                    try {
                        if (isWindows) {
                            runProductUpdaterInWindows(installerFile);
                        } else {
                            runProductUpdaterInLinux(installerFile);
                        }
                    } catch (Exception ex) {
                        // Kept instead of rethrown so the rollback below can run before the
                        // failure is reported.
                        updaterFailure = ex;
                    }
                }
            }

            // This is reached whether or not an updater file was found and run. A failed updater
            // is rolled back without waiting for the product.
            boolean productStarted = updaterFailure == null && waitForProductStart(
                    () -> SYSTEM_STATE.RESPONSE.equals(checkProductSystemState()),
                    WAITING_PRODUCT_START_TIMEOUT_MS, WAITING_PRODUCT_START_POLL_MS);
            if (!productStarted) {
                if (isWindows) {
                    stopDirectorServiceInWindows();
                } else {
                    stopDirectorServiceInLinux();
                }

                // Rollback happens when the updater failed or the product did not answer in time.
                // The director service is stopped first, and the services are started again after
                // the files are back.
                restoreProduct(backupDir, productPath);

                if (isWindows) {
                    startProductServicesInWindows();
                } else {
                    startProductServicesInLinux();
                }
            }
            // The updater's failure is reported once the product is rolled back.
            if (updaterFailure != null) {
                // Rethrown into the outer catch so the failure is reported through
                // callbackOnFailure.
                throw updaterFailure;
            }
        } catch (Exception ex) {
            // When the exception has no message, its string form is sent instead.
            String failureReason = ex.getMessage() != null ? ex.getMessage() : ex.toString();

            // callbackOnFailure catches and prints its own errors, so reporting cannot stop the
            // finally block from running.
            callbackOnFailure(failureReason);
        } finally {
            // If a Files.delete here throws, the exception leaves main, so the later deletions and
            // System.exit are skipped.
            if (installerFile != null && installerFile.exists()) {
                Files.delete(installerFile.toPath());
            }

            if (configFile != null && configFile.exists()) {
                Files.delete(configFile.toPath());
            }

            // The backup is removed even after a restore; it only exists for the span of this run.
            deleteBackupFiles(backupDir);
        }

        System.exit(0);
    }

    /**
     * Clears any earlier backup, then copies each regular file kept by filterPaths into backupDir
     * under its path relative to productFolder. For example, with productFolder /opt/p, the file
     * /opt/p/bin/a.jar goes to backupDir/bin/a.jar, because the productFolder text is cut from the
     * path string.
     */
    static void backupProduct(File backupDir, String productFolder)
            throws Exception {
        deleteBackupFiles(backupDir);

        // A one-element array lets the lambda record a failure while the variable itself stays
        // effectively final.
        boolean[] result = new boolean[]{true};

        try (Stream<Path> paths = Files.walk(Paths.get(productFolder))) {
            filterPaths(productFolder, paths)
                    .forEach(path -> {
                        Path targetPath = Paths.get(backupDir.getAbsolutePath(), path.toString().replace(productFolder, ""));

                        try {
                            Files.createDirectories(targetPath.getParent());
                            // Without options Files.copy fails if the target exists, which is why
                            // the earlier backup is deleted first.
                            Files.copy(path, targetPath);
                        } catch (IOException ioe) {
                            // A failed copy is logged and the walk goes on, so every copyable file
                            // is still saved before the single exception below.
                            ioe.printStackTrace();

                            result[0] = false;
                        }
                    });
        }

        if (!result[0]) {
            throw new Exception("The updater cannot backup the whole product!");
        }
    }

    /**
     * A null or missing folder is left alone. The reverse sort puts children before their parents,
     * so each directory is already empty when File.delete reaches it; delete results are ignored.
     */
    static void deleteBackupFiles(File backupDir) throws IOException {
        if (backupDir != null && backupDir.exists()) {
            try (Stream<Path> paths = Files.walk(backupDir.toPath())) {
                paths.sorted(Comparator.reverseOrder())
                        .map(java.nio.file.Path::toFile)
                        .forEach(File::delete);
            }
        }
    }

    /**
     * Calls the supplier until it returns true. The deadline is checked only after a false answer,
     * so a first true probe wins even with a zero timeout, and the total wait can exceed the
     * timeout by one probe. The difference test stays correct if nanoTime wraps around.
     */
    static boolean waitForProductStart(BooleanSupplier isProductResponding, long timeoutMillis, long pollMillis)
            throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);

        while (!isProductResponding.getAsBoolean()) {
            if (System.nanoTime() - deadline >= 0) {
                return false;
            }

            Thread.sleep(pollMillis);
        }

        return true;
    }

    /**
     * POSTs the form body requestType=GET_SYSTEM_STATE to /c/openApi on localhost at svc.port. Any
     * reply that can be read in full counts as RESPONSE whatever its content; an HTTP error status
     * makes getInputStream throw, so it counts as NO_RESPONSE, like a refused connection or a
     * timeout.
     */
    private static SYSTEM_STATE checkProductSystemState() {
        try {
            String svcPort = config.getProperty(CONFIG_SVC_PORT_KEY);

            String urlParameters = "requestType=GET_SYSTEM_STATE";
            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
            // Content-Length is the byte count of the UTF-8 body, which equals the character count
            // for this ASCII text.
            int postDataLength = postData.length;
            URLConnection connection = openLocalConnection("https://localhost:" + svcPort + "/c/openApi");
            connection.setConnectTimeout(SYSTEM_STATE_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(SYSTEM_STATE_READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);

            // The body must be written and closed before getInputStream sends the request and
            // reads the reply.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(postData);
            }

            StringBuffer sb = new StringBuffer();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
            }
            // The reply is printed to standard output only for tracing; it does not affect the
            // result.
            System.out.println(sb);

            return SYSTEM_STATE.RESPONSE;
        } catch (Exception e) {
            return SYSTEM_STATE.NO_RESPONSE;
        }
    }

    /**
     * Runs in two passes. The first copies every backed-up file back to the same relative path
     * under productFolder. The second deletes product files kept by filterPaths that have no copy
     * in the backup, such as files the updater added. Per-file errors are only printed, so a
     * partial restore raises no exception.
     */
    static void restoreProduct(File backupDir, String productFolder)
            throws IOException {
        try (Stream<Path> paths = Files.walk(backupDir.toPath())) {
            paths.filter(path -> Files.isRegularFile(path))
                    .forEach(path -> {
                        String filePath = path.toString();
                        Path targetPath = Paths.get(productFolder, filePath.replace(backupDir.getAbsolutePath(), ""));

                        try {
                            // Missing parent folders are created first, since Files.copy does not
                            // create them.
                            if (Files.notExists(targetPath)) {
                                Files.createDirectories(targetPath.getParent());
                                Files.createFile(targetPath);
                            }

                            Files.copy(path, targetPath, StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    });
        }

        // Remove product files that are not present in the backup.
        try (Stream<Path> paths = Files.walk(Paths.get(productFolder))) {
            filterPaths(productFolder, paths)
                    .forEach(path -> {
                        // The relative path is mapped into the backup folder, using the same
                        // string cut as backupProduct.
                        Path originalPath = Paths.get(backupDir.getAbsolutePath(), path.toString().replace(productFolder, ""));
                        if (Files.notExists(originalPath)) {

                            try {
                                Files.delete(path);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Each net start is tried separately: the director service first, then the transporter, and
     * the second is still attempted if the first fails.
     */
    private static void startProductServicesInWindows() {
        try {
            executeCmd("cmd.exe", "/c", "net", "start", WINDOWS_DIRECTOR_SERVICE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            executeCmd("cmd.exe", "/c", "net", "start", WINDOWS_TRANSPORTER_SERVICE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopDirectorServiceInWindows() {
        try {
            executeCmd("cmd.exe", "/c", "net", "stop", WINDOWS_DIRECTOR_SERVICE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The script is expected in LINUX_INSTALL_TEMP_DIR; if it is missing, sh exits with a nonzero
     * code and the resulting exception is only printed.
     */
    private static void stopDirectorServiceInLinux() {
        try {
            File installTempDir = new File(LINUX_INSTALL_TEMP_DIR);
            File scriptFile = new File(installTempDir, STOP_DIRECTOR_SERVICE_SCRIPT);
            executeCmd("/bin/sh", scriptFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void startProductServicesInLinux() {
        try {
            File installTempDir = new File(LINUX_INSTALL_TEMP_DIR);
            File scriptFile = new File(installTempDir, START_PRODUCT_SERVICES_SCRIPT);
            executeCmd("/bin/sh", scriptFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void runProductUpdaterInLinux(File installerFile) throws Exception {
        // parseBoolean is true only for "true" in any case, so a missing ec2.flag means false; the
        // only difference is the extra -e argument.
        boolean ec2Flag = Boolean.parseBoolean(config.getProperty(CONFIG_EC2_FLAG_KEY));

        String scriptTargetFileAbsolutePath = installerFile.getAbsolutePath();

        if (ec2Flag) {
            executeCmd("/bin/sh", scriptTargetFileAbsolutePath, "-e", "-u", "--eula-accept", "-n");
        } else {
            executeCmd("/bin/sh", scriptTargetFileAbsolutePath, "-u", "--eula-accept", "-n");
        }
    }

    /**
     * The updater is run directly with its path in quotes. After a zero exit, the last line of
     * c:/install.log is matched for an exit code, and a nonzero code throws. An empty log or a
     * last line without a code counts as success, while a missing log throws
     * FileNotFoundException.
     */
    static void runProductUpdaterInWindows(File installerFile) throws Exception {
        String scriptTargetFileAbsolutePath = installerFile.getAbsolutePath();

        executeCmd("\"" + scriptTargetFileAbsolutePath + "\"", "--update", "--eula-accept", "--release-notes");

        try (BufferedReader input = new BufferedReader(new FileReader(WINDOWS_PATH_INSTALL_LOG))) {
            // Stays empty if the log has no lines, and the pattern then finds nothing.
            String last = "";
            String line = "";

            while ((line = input.readLine()) != null) {
                last = line;
            }

            Pattern pattern = Pattern.compile(WINDOWS_EXIT_CODE_PATTERN);
            Matcher matcher = pattern.matcher(last);
            if (matcher.find()) {
                int exitCode = Integer.parseInt(matcher.group(1));
                if (exitCode != 0) {
                    throw new Exception(String.format(RUN_FAILED_MESSAGE, exitCode));
                }
            }
        }
    }

    /**
     * Starts the command with standard error merged into standard output and waits for it to end.
     * A nonzero exit throws with the captured output as the message, or with RUN_FAILED_MESSAGE
     * when the output is blank; for example, exit code 2 with no output gives "(Exit code: 2)".
     */
    private static void executeCmd(String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder()
                .command(command)
                .redirectErrorStream(true);
        Process process = builder.start();

        // Standard error is merged into standard output, and that output is read fully before
        // waiting for the process to end.
        String processOutput = output(process.getInputStream());
        // The stream is drained first because a child that fills the pipe buffer would block, and
        // waitFor would then never return.
        int exitCode = process.waitFor();

        if (exitCode != 0) {
            String failureReason = processOutput;
            if (failureReason.trim().isEmpty()) {
                failureReason = String.format(RUN_FAILED_MESSAGE, exitCode);
            }

            throw new Exception(failureReason);
        }
    }

    /**
     * Decodes with the platform default charset and ends every line, including the last, with the
     * system line separator.
     */
    private static String output(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + System.getProperty("line.separator"));
            }
        }
        return sb.toString();
    }

    /**
     * Posts a JSON RPC body to /c/router on localhost. The sid is the uppercase hex MD5 of the
     * fixed text "AutoUpdateManagementfailToUpdate1", so it is the same on each call. Any error is
     * only printed.
     */
    private static void callbackOnFailure(String failureReason) {
        String method = "failToUpdate";
        String action = "AutoUpdateManagement";
        String tid = "1";

        try {
            String svcPort = config.getProperty(CONFIG_SVC_PORT_KEY);
            String url = "https://localhost:" + svcPort + "/c/router";

            String hash = md5(action + method + tid);

            // Quotes are dropped; backslashes and line breaks are escaped to keep the JSON valid.
            String data = failureReason.replaceAll("\"", "")
                    .replace("\\", "\\\\")
                    .replace("\r", "\\r")
                    .replace("\n", "\\n")
                    .replace("\t", "\\t");
            // tid appears as the number 1 here, while the hash uses the string "1".
            String param = "{\"sid\":\"" + hash + "\", "
                    + "\"action\":\"" + action + "\", "
                    + "\"method\":\"" + method + "\", "
                    + "\"data\":[\"" + data + "\"], "
                    + "\"type\": \"rpc\", "
                    + "\"tid\": 1"
                    + "}";
            URLConnection connection = openLocalConnection(url);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", UTF8);
            connection.setRequestProperty("Content-Type", "application/json;charset=" + UTF8);

            try (OutputStream output = connection.getOutputStream()) {
                output.write(param.getBytes(StandardCharsets.UTF_8));
            }

            // Asking for the input stream makes the connection send the request and read the
            // status; the reply body is never read.
            connection.getInputStream();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Skips logs, updates and transient userdata folders and keeps only regular files.
     */
    private static Stream<Path> filterPaths(String productFolder, Stream<Path> paths) {
        // These are plain substring tests on the path string. The logs and updates exclusions
        // apply only directly under productFolder, while the userdata ones match a userdata folder
        // at any depth. Because each pattern ends with a separator, only entries inside those
        // folders are dropped.
        return paths
                .filter(path -> !path.toString().contains(productFolder + File.separator + "logs" + File.separator))
                .filter(path -> !path.toString().contains(productFolder + File.separator + "updates" + File.separator))
                .filter(path -> !path.toString().contains(USERDATA_FOLDER + File.separator + "plugin-data" + File.separator))
                .filter(path -> !path.toString().contains(USERDATA_FOLDER + File.separator + "event-data" + File.separator))
                .filter(path -> !path.toString().contains(USERDATA_FOLDER + File.separator + "temp" + File.separator))
                .filter(path -> Files.isRegularFile(path));
    }

    /**
     * Builds a new TLSv1.2 context on each call with trustAllCerts and a hostname check that
     * accepts any name; both apply only when the URL yields an HttpsURLConnection.
     */
    private static URLConnection openLocalConnection(String url) throws Exception {
        SSLContext ctx = SSLContext.getInstance(TLS);
        ctx.init(null, trustAllCerts, new SecureRandom());

        URLConnection connection = new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            httpsConnection.setSSLSocketFactory(ctx.getSocketFactory());
            httpsConnection.setHostnameVerifier((hostname, session) -> true);
        }
        return connection;
    }

    /**
     * Returns the 16-byte digest as 32 uppercase hex characters.
     */
    private static String md5(String data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(data.getBytes(StandardCharsets.UTF_8));
        byte[] digest = md.digest();
        return DatatypeConverter.printHexBinary(digest);
    }
}
