package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job.JobState;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.BottleneckStageStats;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Receives job state reports, runs each under the account given at construction, and turns
 * per-attempt byte counters into totals that keep growing across transfer restarts.
 */
public class JobProgressListenerImpl implements JobProgressListener {
	private Alerter alerter;
	private RunAsService runAsService;
	private String sourceName;
	private String targetName;
	private AccountInfo accountInfo;
	private JobObjectRunListener jobObjectRunListener;

	private JobStateInfo lastReport;
	private JobState lastJobState;
	private Long lastTotalCopied;
	private Long lastTotalCopiedUncompressed;

	/**
	 * Sum of the last counters of every earlier attempt. It is added to each new attempt's
	 * counter, so restarts do not reset the reported total.
	 */
	private Long lastTotalCopiedBeforeRetrying = 0L;
	private Long lastTotalCopiedUncompressedBeforeRetrying = 0L;

	private long lastCalculatedTotalCopied;
	private long lastCalculatedTotalCopiedUncompressed;

	/**
	 * Counter values already folded into the sums above. A final report that repeats one of them
	 * is recognised as an old session's snapshot.
	 */
	private final Set<Long> foldedTotalsCopied = new HashSet<>();

	private final String parentThreadLogPrefix;
	/**
	 * Volatile so that a flag set by markBottleneckUnsupported on another thread is seen by the
	 * bottleneck reporters.
	 */
	private volatile boolean bottleneckUnsupported;
	private boolean dataCopyFinishedReported;
	private int lastProgress;

	public JobProgressListenerImpl(Alerter alerter, RunAsService runAsService, String sourceName, String targetName, AccountInfo accountInfo, //
			JobObjectRunListener jobObjectRunListener) {
		this.alerter = alerter;
		// Captured here so that each report can reapply this prefix inside the run-as call.
		this.parentThreadLogPrefix = alerter.getLogPrefix();
		this.runAsService = runAsService;
		this.sourceName = sourceName;
		this.targetName = targetName;
		this.accountInfo = accountInfo;
		this.jobObjectRunListener = jobObjectRunListener;
	}

	@Override
	public boolean report(JobStateInfo raw) {
		// Single-element array so the lambda can hand a result back.
		Boolean[] result = new Boolean[1];
		boolean hasLogPrefix = this.parentThreadLogPrefix != null;
		this.runAsService.runAsNoException(() -> {
			try {
				if (hasLogPrefix) {
					this.alerter.setLogPrefix(this.parentThreadLogPrefix);
				}
				long calculatedTotalCopied = 0;
				long calculatedTotalCopiedUncompressed = 0;
				boolean incompleteSavepoint = false;

				boolean finalState = raw instanceof FinishedJobStateInfo;

				if (raw instanceof DataTransferInfo) {
					DataTransferInfo dataTransferInfo = (DataTransferInfo) raw;

					// Calcul des données copiées depuis le début du cycle de réalisation
					Long totalCopied = dataTransferInfo.getTotalCopied();
					Long totalCopiedUncompressed = dataTransferInfo.getTotalCopiedUncompressed();
					// Folding this final report as a restart would count the same bytes twice.
					boolean staleSessionSnapshot = finalState && this.foldedTotalsCopied.contains(totalCopied);
					// A counter lower than the previous one means the transfer restarted, so the
					// previous attempt's last value is folded. Example: attempt 1 ends at 800 and
					// attempt 2 reports 200, giving 800 + 200 = 1000.
					if (this.lastTotalCopied != null && this.lastTotalCopied > totalCopied && !staleSessionSnapshot) {
						// C'est une reprise, il faut sauvegarder les données copiées lors des précédentes tentatives
						// Si le total des octets est inférieur à celui de la dernière transmission
						// alors la transmission a redémarré.
						this.foldedTotalsCopied.add(this.lastTotalCopied);
						this.lastTotalCopiedBeforeRetrying += this.lastTotalCopied;
						this.lastTotalCopiedUncompressedBeforeRetrying += this.lastTotalCopiedUncompressed;
					}
					// On ajoute le total des données copiées lors des tentatives précédentes
					calculatedTotalCopied = totalCopied + this.lastTotalCopiedBeforeRetrying;
					calculatedTotalCopiedUncompressed = totalCopiedUncompressed + this.lastTotalCopiedUncompressedBeforeRetrying;
					// Keeps the calculated totals from ever going down. Example: attempt 1 ends at
					// 800, attempt 2 reaches 900 (total 1700), then a stale final report of 800
					// gives 1600, so 1700 is kept.
					calculatedTotalCopied = Math.max(calculatedTotalCopied, this.lastCalculatedTotalCopied);
					calculatedTotalCopiedUncompressed = Math.max(calculatedTotalCopiedUncompressed, this.lastCalculatedTotalCopiedUncompressed);
					this.lastCalculatedTotalCopied = calculatedTotalCopied;
					this.lastCalculatedTotalCopiedUncompressed = calculatedTotalCopiedUncompressed;
					this.lastTotalCopied = totalCopied;
					this.lastTotalCopiedUncompressed = totalCopiedUncompressed;
					incompleteSavepoint = dataTransferInfo.isIncompleteSavepoint();
				}

				JobState jobState = raw.getState();
				// Calcul de la progression de la tâche
				int progress = (raw instanceof UnfinishedJobStateInfo) ? ((UnfinishedJobStateInfo) raw).getProgress() : CommonConstants.PROGRESS_10000;

				// If no unfinished report was ever received, lastProgress is still 0. A STOPPED or
				// FAILED final report then reports 0.
				if (raw instanceof UnfinishedJobStateInfo) {
					this.lastProgress = ((UnfinishedJobStateInfo) raw).getProgress();
				}

				if (finalState && (jobState == JobState.STOPPED || jobState == JobState.FAILED)) {
					// Si la tâche est arrêtée ou en échec, on conserve la dernière progression connue
					// pour éviter de mettre à jour le %age de la jobobject
					progress = this.lastProgress;
				}

				// The earlier-attempt sums are passed separately so the listener receives them
				// alongside the cumulative totals.
				applyState(jobState, progress, calculatedTotalCopied, calculatedTotalCopiedUncompressed, this.lastTotalCopiedBeforeRetrying, this.lastTotalCopiedUncompressedBeforeRetrying, finalState, incompleteSavepoint);
			} catch (Exception e) {
				this.alerter.error(e);
				result[0] = false;
			} finally {
				if (hasLogPrefix) {
					this.alerter.resetLogPrefix();
				}
			}
			// Runs after the finally block, even when applyState threw. reportDataCopyStats reads
			// lastJobState from the previous report, so it must only be updated after applyState.
			this.lastJobState = raw.getState();
			this.lastReport = raw;
			if (result[0] == null) {
				result[0] = true;
			}
		}, this.accountInfo);
		return result[0];
	}

	private void applyState(JobState state, Integer progress, Long totalCopied, Long totalCopiedUncompressed, Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious, boolean finalState, boolean incompleteSavepoint) {
		// On crée systématiquement un évènement de progression
		this.jobObjectRunListener.reportProgress(progress);
		reportDataCopyStats(state, totalCopied, totalCopiedUncompressed, totalCopiedPrevious, totalCopiedUncompressedPrevious, finalState, incompleteSavepoint);
		// Progress is in hundredths of a percent, so 10000 is logged as 100.0.
		this.alerter.l7info("services.jobrunner.jo.action.vm.processing.report.received", //
				state, //
				(progress / 100F), //
				this.sourceName, //
				this.targetName, //
				RenderingUtils.prettyBytes(totalCopied), //
				RenderingUtils.prettyBytes(totalCopiedUncompressed), //
				finalState ? Lang.get("services.jobrunner.jo.action.vm.processing.report.incomplete", incompleteSavepoint) : ""); //
	}

	/**
	 * Mémorise les informations de copie des données et, le cas échéant, le passage
	 * à l'étape suivante
	 *
	 * @param state État de la tâche remontée à la jobobject
	 * @param totalCopied données compressées copiées
	 * @param totalCopiedUncompressed données non-compressées copiées
	 * @param finalState Indique si c'est le dernier rapport d'état avant la fin de la tâche
	 * @param incompleteSavepoint Savepoint non finalisé car en erreur (mais des données ont été copiées)
	 */
	private void reportDataCopyStats(JobState state, Long totalCopied, Long totalCopiedUncompressed, Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious, boolean finalState, boolean incompleteSavepoint) {
		// Leaving DATA_COPY counts as the end of the copy. This needs lastJobState to still hold
		// the previous report's state.
		boolean currentIsDataCopy = JobState.DATA_COPY.equals(state);
		boolean lastWasDataCopy = JobState.DATA_COPY.equals(this.lastJobState);
		boolean dataCopyFinished = finalState || lastWasDataCopy && !currentIsDataCopy;

		DateTime now = DatetimeUtils.getCurrentDatetime();
		// Called on every final report, even with an incomplete savepoint or when the end was
		// already reported.
		if (finalState) {
			// On indique qu'on a atteint la fin de la copie des données
			this.jobObjectRunListener.processChildDataCopyFinish(now);
		}

		if (currentIsDataCopy || dataCopyFinished) {
			/*
			 * On ne met à jour le nombre de données copiées que durant un état de COPY ou à sa fin.
			 * On se sert de l'information précédente pour savoir si c'est la fin de la transmission
			 * des données en cours (passage du COPY à une autre étape).
			 */
			if (incompleteSavepoint) {
				// Savepoint invalide => on n'enregistre pas que la vm a été copiée.
				dataCopyFinished = false;
			}
			if (dataCopyFinished) {
				if (this.dataCopyFinishedReported) {
					// On évite de déclarer plusieurs fois la fin d'une copie de données.
					// Néanmoins, on permet d'enregistrer une progression de données en cas de réception
					// d'un message de progression tardif
					return;
				}
				this.dataCopyFinishedReported = true;
			}

			// Reports with dataCopyFinished false are always forwarded, including after the end
			// was reported.
			this.jobObjectRunListener.reportObjectDataCopy(now, dataCopyFinished, totalCopied, totalCopiedUncompressed, totalCopiedPrevious, totalCopiedUncompressedPrevious, incompleteSavepoint);
		}
	}

	@Override
	public JobStateInfo getLastReport() {
		return this.lastReport;
	}

	@Override
	public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> transportModes, boolean isSource) {
		this.runAsService.runAsNoException(() -> {
			this.alerter.setLogPrefix(this.parentThreadLogPrefix);
			this.alerter.l7info("services.jobrunner.jo.action.vm.processing.mode.report.received", //
					StringUtils.join(transportModes, ","), this.sourceName, this.targetName); //
			this.jobObjectRunListener.reportTransportModes(DtoHelperService.convertTo(JobOptions.TRANSPORTER_MODE.class, transportModes), isSource);
		}, this.accountInfo);
	}

	public boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepsInfo) {
		Boolean[] result = new Boolean[1];
		this.runAsService.runAsNoException(() -> {
			this.alerter.setLogPrefix(this.parentThreadLogPrefix);
			result[0] = this.jobObjectRunListener.reportTransportLogicalStep(logicalStepsInfo);
		}, this.accountInfo);
		return Boolean.TRUE.equals(result[0]);
	}

	public void reportBottleneckStageStats(BottleneckStageStats stats) {
		if (this.bottleneckUnsupported) {
			return;
		}
		this.runAsService.runAsNoException(() -> {
			this.alerter.setLogPrefix(this.parentThreadLogPrefix);
			this.jobObjectRunListener.reportBottleneckStageStats(stats);
		}, this.accountInfo);
	}

	public void reportLiveBottleneckStageStats(BottleneckStageStats stats) {
		if (this.bottleneckUnsupported) {
			return;
		}
		// Mise à jour directe, sans passer par runAsService
		this.jobObjectRunListener.reportLiveBottleneckStageStats(stats);
	}

	/**
	 * There is no way to clear this flag. Both bottleneck reporters stay no-ops for the rest of
	 * this listener's life.
	 */
	public void markBottleneckUnsupported() {
		this.bottleneckUnsupported = true;
	}
}
