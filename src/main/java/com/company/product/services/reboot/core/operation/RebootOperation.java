/*
 * Stops every running activity and then restarts the services by running a bundled shell or batch
 * script on a background task. run() drives the sequence and reports progress into a single
 * ProgressListener, while doReboot() extracts the script to a fresh temp directory, executes it
 * through executeCmd() and cleans up afterwards. The reboot state is static and guarded by
 * STATE_LOCK, so every instance shares it; getRebootState() reads it and updateRebootState()
 * writes it, and these are the only methods that touch it.
 */
package com.company.product.services.reboot.core.operation;

import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.reboot.core.RebootServiceException;
import com.company.product.services.reboot.core.dto.RebootStateHolder;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RebootOperation {

  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;

  @Autowired
  private TaskExecutorService taskExecutorService;

  @Autowired
  private ActivityService activityService;

  /**
   * Converted at the sleep call, so the queued task waits 3 s (3000 ms) before running the script.
   */
  private static final int REBOOT_DELAY = 3; // second
  /**
   * Milliseconds; used only in multitenancy mode to pause after the REBOOTING state is published.
   */
  private static final int TIMEOUT_WAIT_CHANGE_STATE = 5000;
  //only run progress in range 0-100
  private final ProgressListener progressListener = ProgressListener.create(0, 100, null);

  private static final String RESOURCE_FOLDER = "scripting/reboot/";
  private static final String LINUX_REBOOT_SCRIPT = "restart_svcs.sh";
  /**
   * The Linux script is expected to write here; dumpLogFile reads it back after the script
   * finishes.
   */
  public static final String LINUX_REBOOT_SCRIPT_LOG = "/tmp/nkv-install.log";
  private static final String WINDOW_REBOOT_SCRIPT = "restart_svcs.bat";

  private static final Object STATE_LOCK = new Object();
  private static final RebootStateHolder REBOOT_STATE = RebootStateHolder.empty();


  /**
   * When activities cannot be stopped, the state becomes STOP_RUNNING_ACTIVITIES_FAILED and the
   * method returns normally without throwing; on success it returns as soon as the task is queued,
   * before any script runs.
   */
  public void run() throws RebootServiceException {
    try {
      alerter.l7info("reboot.state.starting");

      this.progressListener.report(5);
      updateRebootState(RebootStateHolder.STATE.REBOOTING, null, null, progressListener);

      if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
        Utils.sleepPeacefully(TIMEOUT_WAIT_CHANGE_STATE);
      }

      this.progressListener.report(10);
      boolean isStoppedAll = activityService.stopAllActivities();
      this.progressListener.report(30);

      if (!isStoppedAll) {
        List<String> activityNames = activityService.getRunningActivityNames();
        String msg = Lang.get("reboot.cannot.stop.all.activities", String.join(",", activityNames),
            VersionService.getProductVersion().getSupportUrl());
        this.progressListener.report(100);
        updateRebootState(RebootStateHolder.STATE.STOP_RUNNING_ACTIVITIES_FAILED, msg, activityNames,
            progressListener);
      } else {
        // Errors inside the queued task never reach run's caller; they only set the FAILED state
        // at progress 100.
        taskExecutorService.queue(Lang.get("reboot.start.rebooting.task"), BasicAccountInfo.create(),
            factory -> {
              try {
                // sleep then execute reboot operation
                Thread.sleep(TimeUnit.SECONDS.toMillis(REBOOT_DELAY));
                doReboot();
              } catch (Throwable cause) {
                alerter.error(cause);
                this.progressListener.report(100);
                updateRebootState(RebootStateHolder.STATE.FAILED, cause.getMessage(), null, progressListener);
              }
            });
      }

      alerter.l7info("reboot.state.done");
    } catch (Throwable cause) {
      this.progressListener.report(100);
      updateRebootState(RebootStateHolder.STATE.FAILED, cause.getMessage(), null, progressListener);
      throw new RebootServiceException(cause);
    }
  }


  /**
   * get current reboot state
   *
   * @return copy of the current RebootStateHolder
   */
  public RebootStateHolder getRebootState() {
    // Builds a new holder from the shared one while holding the lock, so the read cannot
    // interleave with an update.
    synchronized (STATE_LOCK) {
      return new RebootStateHolder(REBOOT_STATE);
    }
  }

  private void updateRebootState(RebootStateHolder.STATE state, @N String failureReason,
      @N List<String> runningActivities, @N ProgressListener progressListener) {
    // All four fields are set inside one lock, so a reader sees them from a single update; the
    // listener passed in is the same instance whose progress keeps changing.
    synchronized (STATE_LOCK) {
      REBOOT_STATE.setState(state).setFailureReason(failureReason).setRunningActivities(runningActivities)
          .setProgressListener(progressListener);
    }
  }


  private void doReboot() throws Exception {
    String script = OsUtils.isWindows() ? WINDOW_REBOOT_SCRIPT : LINUX_REBOOT_SCRIPT;
    File tmpDir = Files.createTempDirectory("reboot").toFile();
    // This only removes the directory if it is empty at exit; the finally block deletes the script
    // first and then the directory.
    tmpDir.deleteOnExit();
    File target = null;

    try (InputStream is = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + script)) {
      target = new File(tmpDir, script);
      // The script is extracted to a newly created temp directory that only this process owns.
      FileUtils.copyInputStreamToFile(is, target);

      alerter.l7info("reboot.execute.script", target.getPath());
      if (OsUtils.isWindows()) {
        executeCmd("cmd.exe", "/c", target.getAbsolutePath());
      } else {
        // Exit codes are only logged, so a failing chmod does not stop the script from being run
        // next.
        executeCmd("chmod", "755", target.getAbsolutePath());
        executeCmd("/bin/sh", target.getAbsolutePath());

        // Runs only on Linux, after the script has exited.
        dumpLogFile(LINUX_REBOOT_SCRIPT_LOG);
      }
    } finally {
      if (target != null) {
        alerter.l7info("reboot.delete.script", target.getPath());
        // If immediate deletion fails, removal is deferred to JVM exit; the following directory
        // delete then fails because the file remains.
        if (!target.delete()) {
          target.deleteOnExit();
        }
      }
      tmpDir.delete();
    }
  }

  private void dumpLogFile(String logFilePath) {
    try {
      File logFile = new File(logFilePath);
      // A missing log is skipped; read errors are logged but not thrown, so doReboot still reaches
      // its cleanup.
      if (!logFile.exists()) {
        return;
      }
      String logContents = FileUtils.readFileToString(logFile, StandardCharsets.UTF_8);
      alerter.l7info("reboot.script.log", logContents);
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  private void executeCmd(String... command) throws IOException, InterruptedException {
    // Stderr is merged into stdout; waitFor blocks the task thread until the process exits, and a
    // nonzero exit code does not throw.
    ProcessBuilder builder = new ProcessBuilder()
        .command(command)
        .redirectErrorStream(true);

    Process process = builder.start();
    int exitCode = process.waitFor();
    alerter.l7info("reboot.state.return.code", String.join(" ", command), exitCode);
  }
}
