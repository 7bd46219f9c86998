/*
 * Runs local executables through Apache Commons Exec, both for job pre- and post-actions and for
 * stoppable script runs. run delegates to the private runLocalScript. That method takes its
 * timeout from the job options and either queues the process on the task executor or runs it in
 * the calling thread. It raises job alarms whose kind depends on failOnError and preJob. Tolerated
 * failures come back as a reason string, and untolerated ones as an IOException that run turns
 * into a failed response. The public runLocalScript overload starts the process asynchronously and
 * polls a StopListener so a caller can kill it.
 */
package com.company.product.services.job.run.processing.service.script;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.service.script.call.RunLocalProcessRequest;
import com.company.product.services.job.run.processing.service.script.call.RunLocalProcessResponse;
import com.company.product.services.job.run.processing.service.script.events.JobActionFailureSkippedAlarm;
import com.company.product.services.job.run.processing.service.script.events.JobPostActionFailedAlarm;
import com.company.product.services.job.run.processing.service.script.events.JobPreActionFailedAlarm;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.time.Duration;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Run local service
 */
@Service
public class LocalExecutableRunService {

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;

	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	/**
	 * Successful exit value
	 */
	public static final int SUCCESS_EXIT_VALUE = 0;

	/**
	 * The global execution timeout
	 */
	public static final long EXEC_TIMEOUT = 30 * 60 * 1_000; // 30m
	/**
	 * Length of each wait on the result handler between checks of the stop listener.
	 */
	private static final long STOP_POLL_INTERVAL_MS = 1_000; // 1s

	/**
	 * Run given executable with given parameters.
	 * @param request Run script request
	 * @return script run response
	 */
	public RunLocalProcessResponse run(final RunLocalProcessRequest request) {
		// A null reason means success or an async dispatch. Any other value is a failure that was
		// tolerated, and it is still reported as failed in the response.
		try {
			String toleratedFailureReason = runLocalScript(request.getCommandLine(),
					request.getJob(), request.getAccountInfo(), request.isAsync(),
					request.getFailOnError(), request.getIsPreJob());
			RunLocalProcessResponse processResponse = new RunLocalProcessResponse();
			if (toleratedFailureReason != null) {
				processResponse.failed(toleratedFailureReason);
			}
			return processResponse;
		} catch (IOException e) {
			// An IOException reaches this point only when failOnError is set and the synchronous
			// script failed. It is logged and turned into a failed response instead of
			// propagating.
			alerter.error(e);
			return new RunLocalProcessResponse().failed(Utils.getDescription(e));
		}
	}

	/**
	 * Runs given script (command line)
	 *
	 * @param commandLine command line to run
	 * @param job         Job to which script runs
	 * @param async       true iff script is run at background and the method returns immediately
	 * @param preJob      true iff pre-execution script.
	 * @return failure reason when the failure was tolerated, otherwise null
	 * @throws IOException if the script failed and failures are not tolerated
	 */
	private String runLocalScript(final String commandLine, final Job job,
			final AccountInfo accountInfo, final boolean async, final boolean failOnError,
			final boolean preJob)
			throws IOException {
		alerter.l7info("services.job.local.process.about.to.run", failOnError, async, commandLine);
		// Message key naming the action as pre or post, used in the alarm texts.
		String actionKey = preJob ? "services.job.local.process.action.name.pre" : "services.job" + ".local.process.action.name.post";
		JobOptions jobOptions = job.getJobOptions();
		Long configTimeoutInSecs = preJob ? jobOptions.getPreScriptTimeoutInSecs() : jobOptions.getPostScriptTimeoutInSecs();
		// Configured seconds become milliseconds, so 120 gives 120000. With no setting, the
		// 30-minute default of 1800000 ms applies.
		long timeout = configTimeoutInSecs == null ? EXEC_TIMEOUT : configTimeoutInSecs * 1_000;
		CommandLine cmdLine = CommandLine.parse(commandLine);
		DefaultExecutor executor = DefaultExecutor.builder().get();
		ExecuteWatchdog watchdog =
				ExecuteWatchdog.builder().setTimeout(Duration.ofMillis(timeout)).get();
		executor.setWatchdog(watchdog);
		// Makes 0 the only success value. Commons Exec's blocking execute then throws
		// ExecuteException, which is an IOException, for any other exit code, so such exits also
		// reach the catch blocks.
		executor.setExitValue(SUCCESS_EXIT_VALUE);

		if (async) {
			// Dispatch script to background to run fully separated from this thread
			taskExecutorService.queue("Local script run for " + job.getName(), accountInfo, factory -> {
				ByteArrayOutputStream asyncErrStream = new ByteArrayOutputStream();
				try {
					// Standard output goes to an ExecStreamHandler on the dump alerter. Standard
					// error is collected in the buffer quoted in alarms.
					executor.setStreamHandler(new PumpStreamHandler(new ExecStreamHandler(alerterDump), asyncErrStream));
					int asyncExitValue = executor.execute(cmdLine);
					if (asyncExitValue != SUCCESS_EXIT_VALUE) {
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
								new JobActionFailureSkippedAlarm(job, Lang.get(actionKey),
										commandLine,
										Lang.get("services.job.local.process.invalid.exit.code", asyncExitValue),
										asyncErrStream.toString(Charset.defaultCharset())
								));
					}
				} catch (IOException e) {
					alerter.error(e);
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
							new JobActionFailureSkippedAlarm(job, Lang.get(actionKey),
									commandLine,
									Lang.get("services.job.local.process.error", Utils.getDescription(e)),
									asyncErrStream.toString(Charset.defaultCharset())
							));
				} finally {
					// Finished running script
					alerter.l7info("services.job.local.process.finished");
					// Runs after both success and failure, so the collected standard error is
					// always written to the dump log.
					alerterDump.l7info("services.job.local.process.dump", asyncErrStream.toString(Charset.defaultCharset()));
				}
			});
			return null;
		}

		// Synchronous script run
		ByteArrayOutputStream errStream = new ByteArrayOutputStream();
		try {
			executor.setStreamHandler(new PumpStreamHandler(new ExecStreamHandler(alerterDump),
					errStream));
			// Blocks until the process exits or the watchdog kills it.
			int exitValue = executor.execute(cmdLine);

			// When failOnError is set, pre and post actions get distinct failure alarms; otherwise
			// the failure is reported as skipped.
			if (exitValue != SUCCESS_EXIT_VALUE) {
				if (failOnError) {
					if (preJob) {
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
								new JobPreActionFailedAlarm(job, Lang.get(actionKey),
										Lang.get("services.job.local.process.invalid.exit.code",
												exitValue), errStream.toString(Charset.defaultCharset())
								));
					} else {
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
								new JobPostActionFailedAlarm(job, Lang.get(actionKey),
										Lang.get("services.job.local.process.invalid.exit.code",
												exitValue), errStream.toString(Charset.defaultCharset())
								));
					}
				} else {
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
							new JobActionFailureSkippedAlarm(job, Lang.get(actionKey), commandLine,
									Lang.get("services.job.local.process" + ".invalid" +
													".exit.code",
											exitValue), errStream.toString(Charset.defaultCharset())
							));
				}
				// This is thrown inside the try, so the catch below handles it like any other
				// execution error.
				throw new IOException("script exit value=" + exitValue);
			}
		} catch (IOException e) {
			// With failOnError, the alarm marks the pre or post action as failed and the exception
			// propagates to run. Otherwise the error is logged, reported as skipped, and its
			// description is returned as the tolerated reason.
			if (failOnError) {
				if (preJob) {
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
							new JobPreActionFailedAlarm(job, Lang.get(actionKey),
									Lang.get("services.job.local.process.error", Utils.getDescription(e)),
									errStream.toString(Charset.defaultCharset())
							));
				} else {
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
							new JobPostActionFailedAlarm(job, Lang.get(actionKey),
									Lang.get("services.job.local.process.error", Utils.getDescription(e)),
									errStream.toString(Charset.defaultCharset())
							));
				}
				throw e;
			}
			alerter.error(e);
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
					new JobActionFailureSkippedAlarm(job, Lang.get(actionKey),
							commandLine,
							Lang.get("services.job.local.process.error", Utils.getDescription(e)),
							errStream.toString(Charset.defaultCharset())
					));
			return Utils.getDescription(e);
		} finally {
			// Finished running script
			alerter.l7info("services.job.local.process.finished");
			// Runs on every path, including the rethrow, so standard error is dumped once per
			// synchronous run.
			alerterDump.l7info("services.job.local.process.dump",
					errStream.toString(Charset.defaultCharset()));
		}

		// No failure reason
		return null;
	}

	/**
	 * Runs given script (command line)
	 *
	 * @param commandLine command line to run
	 * @param stopListener Listener that signals stopping the script run
	 * @return true if script ran successfully
	 */
	public boolean runLocalScript(final String commandLine, StopListener stopListener) {
		// Unlike the job variant, this uses the fixed 30-minute timeout and raises no alarms; it
		// reports only true or false.
		CommandLine cmdLine = CommandLine.parse(commandLine);
		DefaultExecutor executor = DefaultExecutor.builder().get();
		ExecuteWatchdog watchdog = ExecuteWatchdog.builder().setTimeout(Duration.ofMillis(EXEC_TIMEOUT)).get();
		executor.setExitValue(SUCCESS_EXIT_VALUE);
		executor.setWatchdog(watchdog);

		// Collect standard error into a byte array output stream
		ByteArrayOutputStream errStream = new ByteArrayOutputStream();
		try {
			executor.setStreamHandler(new PumpStreamHandler(new ExecStreamHandler(alerterDump),
					errStream));
			DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
			// This execute does not block; the result handler records the exit value or the
			// exception when the process ends.
			executor.execute(cmdLine, resultHandler);
			// Polls in one-second waits, so a stop request is noticed within about one interval.
			while (!resultHandler.hasResult()) {
				if ((stopListener != null) && stopListener.isStopped()) {
					// Should stop by request
					watchdog.destroyProcess();
					resultHandler.waitFor(STOP_POLL_INTERVAL_MS);
					return false;
				}
				resultHandler.waitFor(STOP_POLL_INTERVAL_MS);
			}
			// Because 0 is the only success value, a non-zero exit arrives here as an exception,
			// which is logged and yields false.
			if (resultHandler.getException() != null) {
				alerter.error(resultHandler.getException());
				return false;
			}
			return resultHandler.getExitValue() == SUCCESS_EXIT_VALUE;
		} catch (IOException e) {
			alerter.error(e);
			return false;
		} catch (InterruptedException e) {
			// Kills the process and restores the thread's interrupt flag so callers can see the
			// interruption; execution then falls through to return false.
			watchdog.destroyProcess();
			Thread.currentThread().interrupt();
		}
		return false;
	}

}
