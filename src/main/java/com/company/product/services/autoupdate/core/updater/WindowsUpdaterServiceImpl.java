/*
 * Prepares and launches the updater on Windows. upgrade writes the properties file, stages the
 * downloaded installer, and copies the daemon classes and the bundled JRE, all into one staging
 * directory under java.io.tmpdir. It then runs the daemon's main class with that JRE's java.exe,
 * using the staging directory as the classpath. Unlike the Linux variant, nothing is moved
 * afterwards, so cleanup simply deletes that directory.
 */
package com.company.product.services.autoupdate.core.updater;

import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.daemon.ProductUpdateDaemon;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;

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
 * Prototype scope gives each lookup a new instance with freshly injected dependencies.
 */
@Component("WindowsUpdaterService")
@Scope("prototype")
public class WindowsUpdaterServiceImpl implements UpdaterService {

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
     * Fixed at class load; with tmpdir "C:\Temp" this becomes "C:\Temp/autoupdate".
     */
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir") + "/autoupdate";
    private static final String DAEMON_PATH = ProductUpdateDaemon.class.getName().replaceAll("\\.", "/");
    private static final String DAEMON_FOLDER = DAEMON_PATH.substring(0, DAEMON_PATH.lastIndexOf("/") + 1);
    /**
     * The simple class name after the last slash; for a class a.b.C this is "C".
     */
    private static final String DAEMON_NAME = DAEMON_PATH.substring(DAEMON_PATH.lastIndexOf("/") + 1);
    private static final String JRE_PATH = "jre";
    /**
     * Appended to an absolute path, giving for example "C:\Temp\autoupdate\jre\bin\java.exe".
     */
    private static final String WINDOWS_JAVA_BIN = "\\bin\\java.exe";
    private static final String WINDOWS_UPDATER_FILE_NAME = "ACME_Updater.exe";
    private static final String WINDOWS_PATH_INSTALL_LOG = "c:/install.log";
    private static final String CONFIG_PROPERTIES_FILE_NAME = "ACME_Updater.properties";
    private static final String WINDOWS_MODE = "windows";

    @Override
    public void upgrade(final File updaterFile) throws AutoUpdateServiceException, InterruptedException {
        try {
            // The result of mkdirs is ignored; a failure shows up as an IOException on the first
            // write below, wrapped at the end.
            File tmpDir = new File(TEMP_DIR);
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }
            Properties config = new Properties();
            config.put("os.type", WINDOWS_MODE);
            config.put("ec2.flag", isRunningOnEc2Instance());
            config.put("svc.path", new File("").getAbsolutePath());
            // Properties.store casts every value to String, so the values stored here must be
            // Strings.
            config.put("svc.port", userdataSettingsService.getValue("webui.port"));
            File f = new File(tmpDir, CONFIG_PROPERTIES_FILE_NAME);
            if (!f.exists()) {
                f.createNewFile();
            }
            // FileWriter truncates, so properties left by an earlier run are replaced.
            try (FileWriter fw = new FileWriter(f)) {
                config.store(fw, "Updater properties");
            }
            // Stage the downloaded installer into the temp dir, hard-linking when possible and copying
            // otherwise (for example when the two live on different volumes).
            File scriptTargetFile = new File(tmpDir, WINDOWS_UPDATER_FILE_NAME);
            // Any earlier staged installer is deleted first; true means a hard link was made,
            // false that the file was copied.
            boolean linked = InstallerStaging.linkOrCopy(updaterFile, scriptTargetFile);
            alerter.l7info("autoupdate.updater.installer.staged", new Object[]{scriptTargetFile.getAbsolutePath(), linked ? "hard link" : "copy"});
            // copy deamon
            Resource[] list = resourceResolver.getResources("classpath:" + DAEMON_FOLDER + "*.class");
            // Copies each .class file in the daemon's package, keeping its package path under
            // tmpDir so the directory works as a classpath root.
            for (Resource resource : list) {
                try (InputStream stream = resource.getInputStream()){
                    File cpFile = new File(tmpDir, DAEMON_FOLDER + resource.getFilename());
                    FileUtils.copyInputStreamToFile(stream,cpFile);
                }
            }
            File jreFolder = new File(JRE_PATH);
            File jreFolderTemp = new File(tmpDir, JRE_PATH);
            // Clears the previous JRE copy so no stale files remain alongside the new one.
            if (jreFolderTemp.exists()) FileUtils.deleteDirectory(jreFolderTemp);
            FileUtils.copyDirectory(jreFolder, jreFolderTemp);
            // The daemon is then started with this java binary and tmpDir as its classpath;
            // executeCmd waits for it, so upgrade blocks until the daemon process exits.
            String javawFilePath = jreFolderTemp.getAbsolutePath() + WINDOWS_JAVA_BIN;
            // run daemon
            executeCmd("\""+javawFilePath+"\"","-cp","\""+tmpDir.getAbsolutePath()+"\"",ProductUpdateDaemon.class.getName());
        } catch (InterruptedException ie) {
            // Kept unwrapped so the interruption reaches the caller instead of being caught as a
            // Throwable.
            throw ie;
        } catch (Throwable t) {
            // Any other failure is wrapped, including an AutoUpdateServiceException from a
            // non-zero daemon exit.
            throw new AutoUpdateServiceException(t);
        }
    }

    @Override
    public void cleanup() {
        File tmpDir = new File(TEMP_DIR);
        // deleteQuietly swallows errors, so cleanup never throws; removing a hard-linked installer
        // removes only the link, not the downloaded file.
        if (tmpDir.exists()) FileUtils.deleteQuietly(tmpDir);
    }

    @Override
    public void dumpLog(){
        try {
            // A missing log makes copyFile throw an IOException, which is logged.
            File logFile = new File(WINDOWS_PATH_INSTALL_LOG);
            File dumpFile = new File("logs/0/install-dump.log");
            FileUtils.copyFile(logFile, dumpFile);
        } catch (IOException e) {
            alerter.error(e);
        }
    }

    private void executeCmd(String ... command) throws AutoUpdateServiceException, IOException, InterruptedException {
        // Stderr is merged into stdout so one read captures both for the failure message.
        ProcessBuilder builder = new ProcessBuilder().command(command).redirectErrorStream(true);
        final Process process = builder.start();
        final int exitCode = process.waitFor();
        alerter.l7info("autoupdate.run.updater.script.return.exit.code", new Object[]{StringUtils.join(command, " "), exitCode});
        if (exitCode != 0) {
            // Output is read only after a failure and becomes the exception message.
            throw new AutoUpdateServiceException(output(process.getInputStream()));
        }
    }

    /**
     * Each line is followed by the system line separator, the last one included.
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
        // Returns "true" when an instance id is found and "false" when it is null.
        return Boolean.toString(configurationInfoService.getLocalEc2InstanceId() != null);
    }

}
