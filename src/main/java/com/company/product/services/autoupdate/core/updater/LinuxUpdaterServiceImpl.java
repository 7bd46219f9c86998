/*
 * Prepares a self-contained updater environment on Linux and hands control to a shell script.
 * upgrade writes a properties file (OS type, EC2 flag, working directory, web UI port) into a
 * staging directory and copies in the daemon classes from the classpath, the bundled JRE and four
 * scripts. It then moves that directory to a fixed install location, stages the downloaded
 * installer there, and runs the start script. Each external step goes through executeCmd, which
 * throws on a non-zero exit, so the first failing command stops the sequence. cleanup removes the
 * install directory and dumpLog copies the install log under logs.
 */
package com.company.product.services.autoupdate.core.updater;

import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.daemon.ProductUpdateDaemon;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a fresh instance, with its four dependencies injected as
 * fields.
 */
@Component("LinuxUpdaterService")
@Scope("prototype")
public class LinuxUpdaterServiceImpl implements UpdaterService {

    @Autowired
    @Qualifier("AlerterAutoUpdate")
    protected Alerter alerter;
    @Autowired
    ResourcePatternResolver resourceResolver;
    @Autowired
    private ConfigurationInfoService configurationInfoService;
    @Autowired
    private UserdataSettingsService userdataSettingsService;
    /**
     * Built once at class load, so a later change to java.io.tmpdir has no effect here; with
     * tmpdir "/tmp" this is "/tmp/autoupdate", without a trailing slash, while
     * LINUX_INSTALL_TEMP_DIR ends in one so file names can be appended to it directly.
     */
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir") + "/autoupdate";
    private static final String LINUX_TEMP_DIR = "/opt/acme/tmp";
    private static final String LINUX_INSTALL_TEMP_DIR = LINUX_TEMP_DIR + "/autoupdate/";
    private static final String RESOURCE_FOLDER = "scripting/autoupdate/";
    private static final String START_UPDATER_SERVICE_SCRIPT = "startupdsvc.sh";
    private static final String START_SERVICE_SCRIPT = "start";
    private static final String START_PRODUCT_SERVICES_SCRIPT = "startsvcs.sh";
    private static final String STOP_DIRECTOR_SERVICE_SCRIPT = "stopdirsvc.sh";
    /**
     * Turns the daemon class's qualified name into a slash path; for a class a.b.C this gives
     * "a/b/C", and DAEMON_FOLDER keeps everything up to and including the last slash, "a/b/".
     */
    private static final String DAEMON_PATH = ProductUpdateDaemon.class.getName().replaceAll("\\.", "/");
    private static final String DAEMON_FOLDER = DAEMON_PATH.substring(0, DAEMON_PATH.lastIndexOf("/") + 1);
    private static final String JRE_PATH = "jre";
    private static final String UNIX_JAVA_BIN = "/bin/java";
    private static final String UNIX_UPDATER_FILE_NAME = "ACME_Updater.sh";
    private static final String LINUX_PATH_INSTALL_LOG = "/tmp/acme-install.log";
    private static final String CONFIG_PROPERTIES_FILE_NAME = "ACME_Updater.properties";
    private static final String LINUX_MODE = "linux";

    @Override
    public void upgrade(final File updaterFile) throws AutoUpdateServiceException, InterruptedException {
        try {
            // The result of mkdirs is ignored; if the directory cannot be made, the first write
            // below fails with an IOException that is wrapped at the end.
            File tmpDir = new File(TEMP_DIR);
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }
            Properties config = new Properties();
            config.put("os.type", LINUX_MODE);
            // Properties.store casts every key and value to String, which is why the EC2 flag is
            // passed as the text "true" or "false".
            config.put("ec2.flag", isRunningOnEc2Instance());
            // An empty relative path resolves to the JVM's working directory.
            config.put("svc.path", new File("").getAbsolutePath());
            config.put("svc.port", userdataSettingsService.getValue("webui.port"));
            File f = new File(tmpDir, CONFIG_PROPERTIES_FILE_NAME);
            if (!f.exists()) {
                f.createNewFile();
            }
            // FileWriter truncates the file, so any properties from a previous run are replaced.
            try (FileWriter fw = new FileWriter(f)) {
                config.store(fw, "Updater properties");
            }
            // copy daemon
            Resource[] list = resourceResolver.getResources("classpath:" + DAEMON_FOLDER + "*.class");
            // Copies every .class file in the daemon's package directory, nested classes included,
            // keeping the package path under tmpDir so the directory can serve as a classpath
            // root.
            for (Resource resource : list) {
                try (InputStream stream = resource.getInputStream()) {
                    File cpFile = new File(tmpDir, DAEMON_FOLDER + resource.getFilename());
                    FileUtils.copyInputStreamToFile(stream, cpFile);
                }
            }
            // The relative "jre" resolves against the working directory, and the earlier copy is
            // deleted first so files from a previous run are not mixed into the new one.
            File jreFolder = new File(JRE_PATH);
            File jreFolderTemp = new File(tmpDir, JRE_PATH);
            if (jreFolderTemp.exists()) FileUtils.forceDelete(jreFolderTemp);
            FileUtils.copyDirectory(jreFolder, jreFolderTemp);
            File scriptTargetFile1 = new File(tmpDir, START_UPDATER_SERVICE_SCRIPT);
            File scriptTargetFile2 = new File(tmpDir, START_SERVICE_SCRIPT);
            File scriptTargetFile3 = new File(tmpDir, START_PRODUCT_SERVICES_SCRIPT);
            File scriptTargetFile4 = new File(tmpDir, STOP_DIRECTOR_SERVICE_SCRIPT);
            // All four streams share one try-with-resources, so each is closed even when a copy
            // fails part way.
            try (InputStream scriptSourceStream1 = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + START_UPDATER_SERVICE_SCRIPT); InputStream scriptSourceStream2 = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + START_SERVICE_SCRIPT); InputStream scriptSourceStream3 = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + START_PRODUCT_SERVICES_SCRIPT); InputStream scriptSourceStream4 = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + STOP_DIRECTOR_SERVICE_SCRIPT)) {
                FileUtils.copyInputStreamToFile(scriptSourceStream1, scriptTargetFile1);
                FileUtils.copyInputStreamToFile(scriptSourceStream2, scriptTargetFile2);
                FileUtils.copyInputStreamToFile(scriptSourceStream3, scriptTargetFile3);
                FileUtils.copyInputStreamToFile(scriptSourceStream4, scriptTargetFile4);
            }
            String scriptTargetAbsolutePath1 = scriptTargetFile1.getAbsolutePath();
            String scriptTargetAbsolutePath2 = scriptTargetFile2.getAbsolutePath();
            // For example, with tmpDir at "/tmp/autoupdate" this is
            // "/tmp/autoupdate/jre/bin/java".
            String javawFilePath = jreFolderTemp.getAbsolutePath() + UNIX_JAVA_BIN;
            // The copies are marked executable before the directory is moved, so the mode travels
            // with them.
            executeCmd("chmod", "755", javawFilePath);
            executeCmd("chmod", "755", scriptTargetAbsolutePath1);
            executeCmd("chmod", "755", scriptTargetAbsolutePath2);
            // move temp folder to the install temp dir
            executeCmd("mkdir", "-p", LINUX_TEMP_DIR); // prepare directory for custom temp dir
            // The old install directory is removed first because mv into an existing directory
            // would nest TEMP_DIR inside it instead of replacing it.
            executeCmd("rm", "-rf", LINUX_INSTALL_TEMP_DIR); // clean temp dir
            // After this, TEMP_DIR no longer exists and all staged files live under
            // LINUX_INSTALL_TEMP_DIR.
            executeCmd("mv", TEMP_DIR, LINUX_INSTALL_TEMP_DIR);
            // Stage the downloaded installer into the updater temp dir, hard-linking when possible and
            // copying otherwise.
            File scriptTargetFile = new File(LINUX_INSTALL_TEMP_DIR, UNIX_UPDATER_FILE_NAME);
            // linkOrCopy deletes any existing target first, and a link across filesystems falls
            // back to a copy, reported as false.
            boolean linked = InstallerStaging.linkOrCopy(updaterFile, scriptTargetFile);
            alerter.l7info("autoupdate.updater.installer.staged", new Object[]{scriptTargetFile.getAbsolutePath(), linked ? "hard link" : "copy"});
            // With a hard link this chmod changes the shared inode, so the downloaded file gets
            // the same mode.
            executeCmd("chmod", "755", scriptTargetFile.getAbsolutePath());
            // Best-effort SELinux context restore, skipped where restorecon is absent; `|| true` keeps
            // the exit status zero so no AutoUpdateServiceException is thrown.
            executeCmd("/bin/sh", "-c", "command -v restorecon >/dev/null 2>&1 && restorecon -RF " + LINUX_INSTALL_TEMP_DIR + " || true");
            // prepare common temp dir with correct config
            executeCmd("mkdir", TEMP_DIR); // prepare common temp dir
            // The mv took the original properties file away, so a copy is put back into a
            // recreated TEMP_DIR.
            executeCmd("cp", LINUX_INSTALL_TEMP_DIR + CONFIG_PROPERTIES_FILE_NAME, TEMP_DIR); // copy prepared config properties file
            // start updater service
            executeCmd("/bin/sh", LINUX_INSTALL_TEMP_DIR + START_UPDATER_SERVICE_SCRIPT);
        } catch (InterruptedException ie) {
            // Rethrown unwrapped so callers still see the interruption; without this branch the
            // Throwable catch would wrap it.
            throw ie;
        } catch (Throwable t) {
            // Catches everything else, including runtime errors and the AutoUpdateServiceException
            // from executeCmd, which ends up wrapped a second time.
            throw new AutoUpdateServiceException(t);
        }
    }

    @Override
    public void cleanup() {
        // Failures are only logged, and only the install directory is removed, not the TEMP_DIR
        // recreated during upgrade.
        try {
            executeCmd("rm", "-rf", LINUX_INSTALL_TEMP_DIR);
        } catch (Throwable t) {
            alerter.error(t.getMessage());
        }
    }

    @Override
    public void dumpLog() {
        try {
            // A missing log makes copyFile throw an IOException, which is logged rather than
            // propagated.
            File logFile = new File(LINUX_PATH_INSTALL_LOG);
            // Relative to the working directory; any existing dump is overwritten.
            File dumpFile = new File("logs/0/install-dump.log");
            FileUtils.copyFile(logFile, dumpFile);
        } catch (IOException e) {
            alerter.error(e);
        }
    }

    private void executeCmd(String... command) throws AutoUpdateServiceException, IOException, InterruptedException {
        // Merging stderr into stdout means the failure message carries both streams.
        ProcessBuilder builder = new ProcessBuilder().command(command).redirectErrorStream(true);
        final Process process = builder.start();
        final int exitCode = process.waitFor();
        // The exit code is logged for every command, whether or not it succeeded.
        alerter.l7info("autoupdate.run.updater.script.return.exit.code", new Object[]{StringUtils.join(command, " "), exitCode});
        if (exitCode != 0) {
            // The output is read only on failure and becomes the exception message.
            throw new AutoUpdateServiceException(output(process.getInputStream()));
        }
    }

    /**
     * Reads with the platform default charset and appends the system line separator after every
     * line, including the last, so "a\nb" becomes "a", separator, "b", separator.
     */
    private static String output(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append(System.getProperty("line.separator"));
            }
        }
        return sb.toString();
    }

    private String isRunningOnEc2Instance() {
        // A non-null instance id counts as running on EC2 and yields "true".
        return Boolean.toString(configurationInfoService.getLocalEc2InstanceId() != null);
    }

}
