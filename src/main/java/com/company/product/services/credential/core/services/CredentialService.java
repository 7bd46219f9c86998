/*
 * Creates, updates, reads and removes Credential records through the GenericResolver, and
 * validates the password of PASSWORD_ENCRYPTION credentials before anything is saved. Every public
 * method catches any Throwable and rethrows it as CredentialServiceException, so callers handle
 * one checked exception type. canEditOrRemove collects the items that still use a credential from
 * the job service, each hypervisor discovery integration, the scan server service and the
 * self-backup service. remove does not run that check, so it has to be called separately before
 * removal.
 */
package com.company.product.services.credential.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.call.CreateCredentialRequest;
import com.company.product.services.credential.core.call.UpdateCredentialRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CredentialService
{
    /**
     * Loads, saves and removes Credential entities for every persistence step in this class.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobService jobService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private ScanServerService scanServerService;

    @Autowired
    private SelfBackupService selfBackupService;

    /**
     * The display name is copied from the username. The added and updated timestamps come from two
     * separate clock reads. The entity returned by gr.save is what the caller gets.
     */
    public Credential create(CreateCredentialRequest request)
            throws CredentialServiceException
    {
        try
        {
            // Validation runs before the entity is built, so a rejected password stores nothing.
            assertPasswordComplex(request.getType(), request.getPassword());

            Credential credential = new Credential()
                    .setName(request.getUsername())
                    .setType(request.getType())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setPrivateKey(request.getPrivateKey())
                    .setPrivateKeyFileName(request.getPrivateKeyFileName())
                    .setDescription(request.getDescription())
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setTenantUuid(request.getTenantUuid());

            return gr.save(credential);
        }
        catch (Throwable t)
        {
            // This also catches the CredentialServiceException from assertPasswordComplex and
            // wraps it a second time.
            throw new CredentialServiceException(t);
        }
    }

    /**
     * Name, type, username and description are always overwritten, even with null values. A null
     * password or private key leaves the stored value unchanged.
     */
    public Credential update(UpdateCredentialRequest request)
            throws CredentialServiceException
    {
        try
        {
            // Only a supplied password is checked. A null password skips validation and keeps the
            // existing one.
            if (request.getPassword() != null)
            {
                assertPasswordComplex(request.getType(), request.getPassword());
            }

            Credential credential = (gr.get(Credential.class, request.getId()))
                    .setName(request.getUsername())
                    .setType(request.getType())
                    .setUsername(request.getUsername())
                    .setDescription(request.getDescription())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());

            // The key and its file name are replaced together, and only when a new key is sent.
            if (request.getPrivateKey() != null)
            {
                credential
                        .setPrivateKey(request.getPrivateKey())
                        .setPrivateKeyFileName(request.getPrivateKeyFileName());
            }

            if (request.getPassword() != null)
            {
                credential.setPassword(request.getPassword());
            }

            gr.save(credential);

            // Returns the locally modified entity, not the value returned by gr.save.
            return credential;
        }
        catch (Throwable t)
        {
            throw new CredentialServiceException(t);
        }
    }

    /**
     * The same check gates both editing and removal.
     */
    public OperationCheckResponse canEditOrRemove(Credential credential)
            throws CredentialServiceException
    {
        try
        {
            // Only jobs that use the credential as a source are considered.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(credential, Job.FILTER_TYPE.SOURCES));
            // The blocking jobs are copied into a mutable list so the other sources can be
            // appended.
            List<Identifiable> blockingItems = new ArrayList<>(response.getBlockingJobs());

            Collection<HypervisorDiscoveryIntegration> integrations = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).getIntegrations();
            for (HypervisorDiscoveryIntegration integration : integrations)
            {
                OperationCheckResponse checkResponse = integration.canRemove(credential);
                // An integration that returns null contributes no blocking items.
                if (checkResponse != null)
                {
                    blockingItems.addAll(checkResponse.getBlockingItems());
                }
            }

            List<ScanServer> scanServers = scanServerService.getScanServersByCredentialId(credential.getId());
            if (scanServers != null)
            {
                blockingItems.addAll(scanServers);
            }

            OperationCheckResponse checkResponse = selfBackupService.canRemove(credential);
            if (checkResponse != null)
            {
                blockingItems.addAll(checkResponse.getBlockingItems());
            }

            // The permission flag is true only when nothing blocks. For example, one blocking job
            // plus one scan server gives a list of two items and false.
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());

        }
        catch (Throwable t)
        {
            throw new CredentialServiceException(t);
        }
    }

    /**
     * Deletes the credential without checking dependents. canEditOrRemove is the separate check
     * for that.
     */
    public void remove(Credential credential)
            throws CredentialServiceException
    {
        try
        {
            gr.remove(credential);
        }
        catch (Throwable t)
        {
            throw new CredentialServiceException(t);
        }
    }

    public Credential get(Long id)
            throws CredentialServiceException
    {
        try
        {
            return gr.get(Credential.class, id);
        }
        catch (Throwable t)
        {
            throw new CredentialServiceException(t);
        }
    }

    /**
     * Only PASSWORD_ENCRYPTION credentials are validated, and every other type returns at once.
     * StringUtils.isEmpty treats both null and "" as empty, so either one fails with the
     * empty-value message. Any other password must pass CommonUtils.isPasswordValid or it is
     * rejected with the invalid-password message.
     */
    private void assertPasswordComplex(CommonConstants.CREDENTIAL_TYPE type, String password)
            throws CredentialServiceException
    {
        if (!CommonConstants.CREDENTIAL_TYPE.PASSWORD_ENCRYPTION.equals(type))
        {
            return;
        }

        if (StringUtils.isEmpty(password))
        {
            throw new CredentialServiceException(Lang.get("common.error.empty.value", "password"));
        }

        if (!CommonUtils.isPasswordValid(password))
        {
            throw new CredentialServiceException(Lang.get("common.error.invalid.password"));
        }
    }
}
