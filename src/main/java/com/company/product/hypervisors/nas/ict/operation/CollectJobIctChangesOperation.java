/*
 * Checks NAS backup jobs before a run and raises alarms for share folders that are missing or
 * unreadable. Only a Job parent of type BACKUP is handled; anything else, like any other failure,
 * is wrapped in IctServiceException. For an accessible source item during a run check, the share
 * root is checked when the item has no component mappings; otherwise each mapping is checked in
 * order. The first failure raises ict44 (missing folder) or ict50 (unreadable) and returns FAIL
 * with retry PROHIBITED, while null means nothing blocked the run.
 */
package com.company.product.hypervisors.nas.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.nas.ict.events.EventIct44;
import com.company.product.hypervisors.nas.ict.events.EventIct50;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NasCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation
{
    /**
     * The path sent to the transporter for the whole share; package-private so tests or
     * same-package code can use it.
     */
    static final String ROOT_FOLDER = ".";
    private static final String FOLDER_ITEM_TYPE = "folder";

    @Autowired
    private NasFileShareService nasFileShareService;

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException
    {
        try
        {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();

            Identifiable sourceObjectParent = request.getSourceObjectParent();

            if (!(sourceObjectParent instanceof Job))
            {
                throw new FeatureNotSupportedException();
            }

            Job job = (Job) sourceObjectParent;

            switch (job.getType())
            {
                case BACKUP:

                    // The one result of updateSourceItem is wrapped in a list so
                    // postprocessCheckResponse can fill the response from it.
                    List<CheckResult> checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response));
                    postprocessCheckResponse(response, checkResultList);

                    break;
                default:
                    throw new FeatureNotSupportedException();
            }

            return response;
        }
        catch (Throwable t)
        {
            throw new IctServiceException(t);
        }
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass()
    {
        return NasConstants.TYPE.class;
    }

    @Override
    protected CheckResult updateSourceItemComponents(Job job, SourceObject sourceObject, SourceItem sourceItem, EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, boolean isRunCheck)
    {
        // When the infrastructure refresh is skipped, no share checks run and null reports nothing
        // blocking.
        if (jobService.shouldSkipInfrastructureRefresh())
        {
            return null;
        }

        // Both conditions are needed; an inaccessible item or a non-run check falls through to
        // null without contacting the transporter.
        if (isRunCheck && sourceItem.isAccessible())
        {
            NasFileShare fileShare = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            List<? extends ComponentMapping> componentMappings = sourceObject.getComponentMappings();

            if (componentMappings.isEmpty())
            {
                return checkItemReadable(job, sourceObject, sourceItem, fileShare, ROOT_FOLDER, activity, hvType);
            }
            else
            {
                // Existence is checked before readability, and the loop stops at the first failing
                // mapping. Example: with mappings A and B, if A passes and B is missing, ict44 is
                // raised for B and FAIL is returned.
                for (ComponentMapping componentMapping : componentMappings)
                {

                    // isFolderExist answers true on errors, so only an explicit FOLDER_NOT_EXIST
                    // from the transporter fails here.
                    if (!nasFileShareService.isFolderExist(fileShare, componentMapping.getSourceIdentifier()))
                    {
                        alerter.alarmError(EventConstants.SOURCE.ICT, new EventIct44(job, sourceItem, componentMapping.getSourceIdentifier(), eventRenderingService.describe(activity, hvType, sourceObject.getSourceVid())));
                        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.FAIL;
                        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;

                        return new CheckResult(run, retry);
                    }

                    CheckResult readable = checkItemReadable(job, sourceObject, sourceItem, fileShare, componentMapping.getSourceIdentifier(), activity, hvType);
                    if (null != readable)
                    {
                        return readable;
                    }
                
                }
            }
        }

        return null;
    }

    private CheckResult checkItemReadable(Job job, SourceObject sourceObject, SourceItem sourceItem, NasFileShare fileShare, String item, EventConstants.ACTIVITY activity, CommonConstants.HvType hvType)
    {
        // Blank, "." and "/" are all sent as "." so the transporter always receives one form of
        // the share root.
        if (nasFileShareService.isItemReadable(fileShare, isShareRoot(item) ? ROOT_FOLDER : item))
        {
            return null;
        }
        else
        {
            return failWithIct50(job, sourceObject, sourceItem, item, activity, hvType);
        }
    }

    private CheckResult failWithIct50(Job job, SourceObject sourceObject, SourceItem sourceItem, String item, EventConstants.ACTIVITY activity, CommonConstants.HvType hvType)
    {
        // For the share root the event shows the source item's name rather than a path. Example:
        // "/" is shown as the share's name, while "docs" is shown as "docs".
        alerter.alarmError(EventConstants.SOURCE.ICT, new EventIct50(job, sourceItem, isShareRoot(item) ? sourceItem.getName() : item, FOLDER_ITEM_TYPE, eventRenderingService.describe(activity, hvType, sourceObject.getSourceVid())));

        return new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL, RunIctOnSourceObjectResponse.RETRY.PROHIBITED);
    }

    /**
     * True for null, empty or whitespace-only strings, ".", and "/". Example: "   " is true, while
     * "/data" and "./" are false.
     */
    static boolean isShareRoot(String item)
    {
        return StringUtils.isBlank(item) || ROOT_FOLDER.equals(item) || "/".equals(item);
    }
}
