/*
 * Refreshes the VM folders targeted by a job's objects, before the job's main work.
 * collectUsedVmFolders gathers the distinct target folder vids. doRefresh then resolves each vid
 * and asks the folder service to refresh that folder, checking for a stop before each one. The
 * post-run does nothing and has no weight. Errors are reported and the action still returns
 * success.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes information about the vmfolders within the job.
 *
 */
@Component(RefreshVmFolderInfo.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RefreshVmFolderInfo extends AbstractJobAction implements
		SupportsMainRun,
		SupportsPostRun
{
	public static final String BEAN_NAME = "RefreshVmFolderInfo";

	@Autowired
	private FolderService folderService;

	@Override
	public RunJobActionResponse run(final RunJobActionRequest request)
	{
		return doRefresh(request.getContext());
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
		// Folders are refreshed only in the main run; the post-run is always skipped, which
		// matches its weight of 0.
		return RunJobActionResponse.skipped();
	}

	/**
	 * Return the weight of this action for purposes of percentage calculations.
	 */
	@Override
	public int getPostRunWeight(final JobRunContext jobRunContext)
	{
		return 0;
	}

	private RunJobActionResponse doRefresh(final JobRunContext jobRunContext)
	{

		try
		{
			Collection<String> folderVidList = collectUsedVmFolders(jobRunContext.getJob());

			for (String folderVid : folderVidList)
			{
				// A stop is checked before each folder, and folders not yet reached stay
				// unrefreshed.
				if (jobRunContext.isStopped())
				{
					return RunJobActionResponse.stopped();
				}

				try
				{
					Folder folder = (Folder)InventoryUtils.get(
						gr,
						folderVid);
					// Vids that no longer resolve to a folder are skipped.
					if (folder == null)
					{
						continue;
					}

					folderService.refreshVmFolder(folder);
				} catch (Throwable t)
				{
					// A failing folder is reported, and the next folder is still refreshed.
					alerter.error(t);
				}
			}
			return RunJobActionResponse.succeeded();
		} catch (Throwable t)
		{
			// Errors while collecting folders are reported and still count as success.
			alerter.error(t);
			return RunJobActionResponse.succeeded();
		}
	}

	private Collection<String> collectUsedVmFolders(final Job initialJob)
			throws Exception
	{
		return gr.readAndReturn(new ExecuteAndReturnClosure()
		{
			@Override
			public <T> T execute() throws Exception
			{
				Job job = gr.reattach(initialJob);

				// The set keeps each folder once even when several objects share it. Objects with
				// no target folder add nothing.
				Set<String> usedVmFolders = new HashSet<>(5);
				for (JobObject jo : job.getObjects())
				{
					if (jo.getTargetVmFolderVid() != null)
					{
						usedVmFolders.add(jo.getTargetVmFolderVid());
					}
				}

				return (T)usedVmFolders;
			}
		});
	}

	@Override
	public JobProcessLogicalStep.STEP getMainJobProcessLogicalStep()
	{
		return JobProcessLogicalStep.STEP.VM_FOLDER_REFRESH;
	}
}
