/*
 * Refreshes the storages a job uses, once before the main run and once after it. doRefresh
 * collects the storage vids from the job's objects inside a read closure, then refreshes each one:
 * backup repositories through BackupService discovery and other storages through
 * HypervisorDiscoveryService, while tape storages and vids that no longer resolve are skipped. The
 * pre-run pass stores how many job objects lack a target vid in a field. The post-run pass
 * compares its own count with that field and checks for renamed backup objects to decide on a full
 * synchronous discovery. That field carries state between the passes, so run is expected before
 * postRun on the same prototype instance.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.JobHasAzurePageBlobRepositoryAlarm;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Performs the refresh of those datastores the job uses.
 * Either backup or vm storage.
 *
 */
@Component(RefreshStorageInfo.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RefreshStorageInfo extends AbstractJobAction implements
		SupportsMainRun,
		SupportsPostRun
{
	public static final String BEAN_NAME = "RefreshStorageInfo";

	@Autowired
	private BackupService backupService;

	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;

	/**
	 * Count of job objects without a target vid, written by the pre-run pass and compared in the
	 * post-run pass; it stays 0 if postRun is called on an instance whose run never executed.
	 */
	private int emptyTargetVidCountInitial;

	@Override
	public RunJobActionResponse run(final RunJobActionRequest request)
	{
		// Pre-run pass: it honours stop requests, may raise the Azure page blob alarm and records
		// the initial empty-target count.
		return doRefresh(request.getContext(),
			false);
	}

	/**
	 * Return the weight of this action for purposes of percentage calculations.
	 */
	@Override
	public int getRunWeight(final JobRunContext jobRunContext)
	{
		return 1;
	}

	@Override
	public RunJobActionResponse postRun(final RunJobActionRequest request)
	{
		return doRefresh(request.getContext(),
			true);
	}

	/**
	 * Return the weight of this action for purposes of percentage calculations.
	 */
	@Override
	public int getPostRunWeight(final JobRunContext jobRunContext)
	{
		return 1;
	}

	private RunJobActionResponse doRefresh(
			final JobRunContext jobRunContext,
			final boolean postJobRun)
	{

		try
		{
			Job job = jobRunContext.getJob();
			// The pair holds the count of objects with a null target vid and the distinct storage
			// vids; only the pre-run pass also adds repositories of source backup objects.
			Pair<Integer, Collection<String>> response = collectUsedStorages(
				job,
				postJobRun);

			Collection<String> storageVidList = response.getTwo();
			boolean hasBackupObjectNameChanged = false;
			if (! postJobRun)
			{
				this.emptyTargetVidCountInitial = response.getOne(); //this is populated in pre-run
			} else
			{
				// Only the post-run pass checks for renames; in the pre-run pass the flag stays
				// false.
				hasBackupObjectNameChanged = hasAnyBackupObjectNameChanged(job); //use for postJob run
			}

			boolean hasAzurePageBlobRepoAlarm = false;
			for (String storageVid : storageVidList)
			{

				if (! postJobRun)
				{ //in a post-job run we want to run this action regardless of stopping
					// Checked before each storage, so the storages handled before a stop request
					// have already been refreshed.
					if (jobRunContext.isStopped())
					{
						return RunJobActionResponse.stopped();
					}
				}

				try
				{
					Identifiable storage = (Identifiable)InventoryUtils.get(
						gr,
						storageVid);
					// A null result means the vid no longer resolves in inventory; tape backup
					// storages are never refreshed here.
					if (storage == null || storage instanceof TargetTapeBackupStorage)
					{
						continue;
					}

					if (storage instanceof BackupRepository repository)
					{
						// The local flag limits the alarm to one per doRefresh call, and it is
						// raised only in the pre-run pass.
						boolean shouldThrowAzurePageBlobRepoAlarm = repository.isAzurePageBlobRepository()
								&& ! hasAzurePageBlobRepoAlarm && ! postJobRun;

						if (shouldThrowAzurePageBlobRepoAlarm)
						{
							//Dismiss existing alarms of this kind so that a job with many repositories raises only one
							alerter.dismissAlarmsWithName(job,
								JobHasAzurePageBlobRepositoryAlarm.class);
							alerter.alarmWarning(
								EventConstants.SOURCE.JOB,
								new JobHasAzurePageBlobRepositoryAlarm(job,
									storage.getName()));

							hasAzurePageBlobRepoAlarm = true;
						}
						runRepositoryRefresh(
							repository,
							postJobRun,
							response.getOne(),
							hasBackupObjectNameChanged,
							Boolean.TRUE.equals(job.getJobOptions()
								.getSendReports()));
					} else
					{
						// Anything that is not a backup repository is cast to Storage; a failed
						// cast is caught below like any other error.
						runOtherStorageRefresh((Storage)storage);
					}
				} catch (Throwable t)
				{
					// A failure on one storage is reported and the loop goes on to the next
					// storage.
					alerter.error(t);
				}
			}
			return RunJobActionResponse.succeeded();
		} catch (Throwable t)
		{
			alerter.error(t);
			// Errors outside the loop, such as failing to collect storages, are reported but the
			// action still returns success.
			return RunJobActionResponse.succeeded();

		}

	}

	/**
	 * Chooses the discovery mode. A full sync discovery runs only post-run when a backup object
	 * was renamed or the empty-target count changed, e.g. 2 in pre-run and 0 now. Otherwise
	 * post-run without job reports uses an async refresh, and every other case uses a sync
	 * refresh.
	 */
	private void runRepositoryRefresh(
			BackupRepository storage,
			boolean postJobRun,
			Integer emptyTargetVidCount,
			boolean hasBackupObjectNameChanged,
			boolean willSendJobReport)
			throws BackupServiceException
	{
		TransporterHost transporterHost = storage.getTransporterHost();
		// A repository whose transporter host is unreachable is skipped without error; a
		// repository with no host is still refreshed.
		if (transporterHost != null && ! transporterHost.isAccessible())
		{
			return;
		}

		boolean doFullDiscovery = false;
		if (postJobRun)
		{
			doFullDiscovery =
					hasBackupObjectNameChanged || this.emptyTargetVidCountInitial != emptyTargetVidCount;

		}
		DiscoverBackupRepositoryRequest request;
		if (doFullDiscovery)
		{
			//Interrupt any ongoing space reclaim
			if (storage.getStateInfo().canBeInterrupted())
			{
				try
				{
					final InterruptSpaceReclaimRequest interruptSpaceReclaimRequest = new InterruptSpaceReclaimRequest()
							.setBr(storage)
							.setReason(Lang.get("services.backup.maintenance.stop.reason.by.job"));
					backupService.interruptSpaceReclaim(interruptSpaceReclaimRequest);
				} catch (BackupServiceException e)
				{
					alerter.error(e);
				}
			}

			request = DiscoverBackupRepositoryRequest.buildSilentSyncFull(storage);
		} else
		{
			request =
					postJobRun && ! willSendJobReport ? DiscoverBackupRepositoryRequest.buildSilentAsyncRefresh(
							storage) :
							DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(storage);

		}


		// doRefresh raises the Azure page blob alarm itself in the pre-run pass, and discovery is
		// told to ignore that alarm.
		request.setIgnoreAzurePageBlobRepositoryAlarm(true);
		backupService.discover(request);
	}

	private void runOtherStorageRefresh(Storage storage) throws HypervisorDiscoveryServiceException
	{
		hypervisorDiscoveryService.refresh(storage);
	}

	/**
	 * Runs inside a read closure on a reattached job. Example: three objects, one with no target
	 * vid and two sharing one target storage, give (1, {that storage vid}); the set removes
	 * duplicates.
	 */
	private Pair<Integer, Collection<String>> collectUsedStorages(final Job initialJob, final boolean postJobRun)
			throws Exception
	{
		return gr.readAndReturn(new ExecuteAndReturnClosure()
		{
			@Override
			public <T> T execute() throws Exception
			{
				Job job = gr.reattach(initialJob);

				int noTargetVidCount = 0;

				Set<String> usedStorages = new HashSet<>(5);
				for (JobObject jo : job.getObjects())
				{
					if (jo.getTargetVid() == null)
					{
						noTargetVidCount++;
					}

					if (jo.getTargetStorageVid() != null)
					{
						usedStorages.add(jo.getTargetStorageVid());
					}

					// Only in the pre-run pass is the repository of a source backup object added.
					if (! postJobRun && InventoryTypeService.isBackup(jo.getSourceVid()))
					{
						BackupObject backupObject = (BackupObject)InventoryUtils.get(
							gr,
							jo.getSourceVid());
						if (backupObject != null && backupObject.getRepository() != null)
						{
							String repositoryVid = InventoryTypeService.toVid(backupObject.getRepository());
							usedStorages.add(repositoryVid);
						}
					}

					for (ComponentMapping cm : jo.getComponentMappings())
					{
						// Skipped mappings and mapping targets that are not storages are left out.
						if (! cm.isSkipped() && cm.getTargetVid() != null &&
								InventoryTypeService.isStorage(cm.getTargetVid()))
						{
							usedStorages.add(cm.getTargetVid());
						}
					}
				}

				return (T)new ImmutablePair<>(
					noTargetVidCount,
					usedStorages);
			}
		});
	}

	/**
	 * Returns true at the first job object whose target is a backup object with a last savepoint
	 * named differently from the backup object, and false otherwise, including when no such object
	 * has a savepoint.
	 */
	private Boolean hasAnyBackupObjectNameChanged(final Job initialJob)
			throws Exception
	{
		return gr.readAndReturn(new ExecuteAndReturnClosure()
		{
			@Override
			public <T> T execute() throws Exception
			{
				Job job = gr.reattach(initialJob);

				for (JobObject jo : job.getObjects())
				{
					if (jo.getTargetVid() != null)
					{
						TypeInfo targetTypeInfo =
								InventoryTypeService.getTypeInfoFromVid(jo.getTargetVid());
						if (targetTypeInfo.getType() ==
								ResourceConstants.TYPE.BACKUP_OBJECT)
						{
							// The backup object's id is the second part of the parsed target vid.
							BackupObject bo = gr.get(
								BackupObject.class,
								InventoryTypeService.fromVid(jo.getTargetVid())
									.getTwo());
							Savepoint lastSp = bo.getLastSavepoint();
							if (lastSp != null && ! lastSp.getName()
								.equals(bo.getName()))
							{
								return (T)Boolean.TRUE;
							}
						}
					}
				}

				return (T)Boolean.FALSE;
			}
		});
	}

	@Override
	public JobProcessLogicalStep.STEP getMainJobProcessLogicalStep()
	{
		// Logical step reported for the pre-run pass.
		return JobProcessLogicalStep.STEP.PRE_REFRESH_STORAGES;
	}

	@Override
	public JobProcessLogicalStep.STEP getPostJobProcessLogicalStep()
	{
		// Logical step reported for the post-run pass.
		return JobProcessLogicalStep.STEP.POST_REFRESH_STORAGES;
	}
}
