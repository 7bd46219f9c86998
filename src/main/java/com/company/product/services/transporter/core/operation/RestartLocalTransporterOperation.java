/*
 * Restarts the local transporter service in a way that depends on the OS. On Windows it stops and
 * starts bhsvc through net. On Unix it runs a bundled shell script, and on any other OS it logs
 * that restarts are not supported. The result tells whether a restart was confirmed, and errors
 * are wrapped in TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RestartLocalTransporterOperation {

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    private static final String RESOURCE_FOLDER = "scripting/agent/";
    private static final String BHSVC = "bhsvc";
    private static final String LINUX_RESTART_TRANSPORTER_SCRIPT = "restart_transporter_svcs.sh";

    /**
     * The script exits with this code when it cannot control the service. That case is reported as
     * not restarted instead of as an error.
     */
    private static final int EXIT_CODE_NO_SERVICE_CONTROL = 99;


    /**
     * Returns true only on a confirmed restart. It returns false on an unsupported OS or on exit
     * code 99, and throws for any other failure.
     */
    public boolean run() throws TransporterServiceException {
        try {
            alerter.l7info("services.transporter.restart.execute");
            boolean restarted = false;
            // The exit code of net start is checked, so Windows reports restarted only when the service
            // started. net stop fails on a service that was not running, which a restart allows.
            if( OsUtils.isWindows() ) {
                OsUtils.executeCmd("cmd.exe","/c","net","stop",BHSVC);
                assertCorrectResponse(OsUtils.executeCmd("cmd.exe","/c","net","start",BHSVC));
                restarted = true;
            } else if( OsUtils.isUnix() ) {

                String script = LINUX_RESTART_TRANSPORTER_SCRIPT;
                File tmpDir = Files.createTempDirectory("transporter").toFile();
                File scriptFile = null;
                // The packaged script is copied to a new temp dir that only this process owns, made
                // executable and run with the transporter root. The dir is deleted in finally, also on failure.
                try (InputStream scriptStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + script)) {

                    scriptFile = new File(tmpDir, script);
                    FileUtils.copyInputStreamToFile(scriptStream, scriptFile);
                    // chmod must exit with 0, or an IOException ends the restart before the script
                    // is run.
                    OsUtils.ExecuteCmdResponse response = OsUtils.executeCmd("chmod", "755", scriptFile.getAbsolutePath());
                    assertCorrectResponse(response);

                    // The script gets the transporter root as its only argument.
                    response = OsUtils.executeCmd("/bin/sh", scriptFile.getAbsolutePath(),getTransporterRoot());
                    restarted = assertRestartResponse(response);
                } finally {
                    FileUtils.deleteQuietly(tmpDir);
                }
            } else {
                alerter.l7error("services.transporter.restart.os.not.supported");
            }

            if( restarted ) {
                alerter.l7info("services.transporter.restart.done");
            }

            return restarted;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Any non-zero exit code is logged with stdout and turned into an IOException, which run
     * wraps.
     */
    private void assertCorrectResponse(OsUtils.ExecuteCmdResponse response) throws IOException {
        int exitCode = response.getExitCode();
        if(exitCode == 0 ) {
            return;
        }

        alerter.l7error("services.transporter.restart.failed2",exitCode, response.getStdOut());
        throw new IOException(Lang.get("services.transporter.restart.failed1",exitCode));
    }

    /**
     * Has three outcomes: 0 returns true, 99 asks for a manual restart and returns false, and any
     * other code also asks for a manual restart but throws.
     */
    private boolean assertRestartResponse(OsUtils.ExecuteCmdResponse response) throws IOException {
        int exitCode = response.getExitCode();
        if(exitCode == 0 ) {
            return true;
        }

        if(exitCode == EXIT_CODE_NO_SERVICE_CONTROL) {
            alerter.l7error("services.transporter.restart.no.service");
            alerter.l7warn("services.transporter.restart.manual.required");
            return false;
        }

        alerter.l7error("services.transporter.restart.failed2",exitCode, response.getStdOut());
        alerter.l7warn("services.transporter.restart.manual.required");
        throw new IOException(Lang.get("services.transporter.restart.failed1",exitCode));
    }


    /**
     * Resolved against the process working directory, so a working directory of /opt/app gives
     * /opt/app/transporter.
     */
    private String getTransporterRoot() {
        return new File("").getAbsolutePath() + "/transporter";
    }
}
