/*
 * Exposes credential management to remote API callers, checking a permission on each method,
 * turning DTOs into service requests and turning entities back into DTOs. createOrUpdate reads an
 * uploaded private key file into the request and deletes the file once the call finishes. Listed
 * credentials carry a fixed marker instead of the password, and createOrUpdate treats that marker
 * on an existing credential as "unchanged". Password-encryption credentials are tied to the
 * caller's tenant: creation stamps the tenant identifier, and list either limits them to that
 * tenant or hides them.
 */
package com.company.product.services.credential.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.credential.CredentialManagement;
import com.company.product.api.services.credential.CredentialManagementException;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.call.CreateCredentialRequest;
import com.company.product.services.credential.core.call.UpdateCredentialRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.model.CredentialFilter;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(CredentialManagement.class)
public class CredentialFacade implements CredentialManagement
{
    @Autowired
    private GenericResolver gr;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Criterion names that handleRequestFilterBeforeExecute adds to list filters.
     */
    private static final String TYPE = "TYPE";
    private static final String TENANT_UUID = "TENANT_UUID";

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_CREDENTIALS")
    public Long createOrUpdate(CredentialDto credentialDto, File privateKeyFile)
            throws CredentialManagementException
    {
        try
        {
            // A missing or invalid id selects the create path. Any id that ValidationUtils accepts
            // is treated as an edit of that credential.
            boolean isNew = !ValidationUtils.isValidId(credentialDto.getId());
            boolean isPrivateKey = ApiConstants.CREDENTIAL_TYPE.PRIVATE_KEY.equals(credentialDto.getType());

            String originalName = CallContext.getCallMetadata().getFileOriginalName(privateKeyFile);

            // check values
            if (isNew && isPrivateKey)
            {
                // Only a new private-key credential must come with a file and its original name;
                // an edit may leave out the upload.
                ValidationUtils.assertNotNull(privateKeyFile, "common.error.empty.value", "privateKeyFile");
                ValidationUtils.assertNotSet(originalName, "common.error.empty.value", "privateKeyFileName");
            }

            // The file is read only for the private-key type when there is both a file and a
            // non-empty original name, using the platform default charset. In every other case the
            // key is null, and on an edit a null key leaves the stored key as it is.
            String privateKey = isPrivateKey && privateKeyFile != null && !StringUtils.isEmpty(originalName) ? FileUtils.readFileToString(privateKeyFile, Charset.defaultCharset()) : null;
            if (privateKey != null)
            {
                // Rejects a key outside the 1 to 4096 range before any request is built.
                ValidationUtils.assertInRange(privateKey, 1, 4096, "common.error.not.in.valid.range", "private key");
            }

            // The marker is what toDto sends in place of a real password. When it comes back on an
            // edit it is turned into null, so update keeps the stored password instead of saving
            // the marker.
            if (!isNew && "$FAKE_PASSWORD$".equals(credentialDto.getPassword()))
            {
                credentialDto.setPassword(null);
            }

            // UpdateCredentialRequest is assignable to CreateCredentialRequest, so one chain fills
            // both kinds. The later cast holds because isNew selects the same branch both times.
            CreateCredentialRequest request = isNew ? new CreateCredentialRequest() : new UpdateCredentialRequest().setId(credentialDto.getId());

            // The file name is set only when a key was read, so a name is never sent without its
            // key.
            request
                .setType(DtoHelperService.convertTo(CommonConstants.CREDENTIAL_TYPE.class, credentialDto.getType()))
                .setUsername(credentialDto.getUsername())
                .setPassword(credentialDto.getPassword())
                .setPrivateKey(privateKey)
                .setPrivateKeyFileName(privateKey != null? originalName : null)
                .setKeyPassword(credentialDto.getKeyPassword())
                .setDescription(credentialDto.getDescription());

            if (CommonConstants.CREDENTIAL_TYPE.PASSWORD_ENCRYPTION.equals(request.getType()))
            {
                // Only password-encryption credentials receive the caller's tenant identifier,
                // which list later matches against.
                request.setTenantUuid(MultitenancyInfoService.getTenantIdentifier());
            }

            Credential credential = isNew ? credentialService.create(request) : credentialService.update((UpdateCredentialRequest) request);

            return credential.getId();
        }
        catch (Throwable t)
        {
            throw new CredentialManagementException(t);
        }
        finally
        {
            // Runs on success and on failure, so the uploaded key file does not remain on disk;
            // deleteQuietly ignores a null file.
            FileUtils.deleteQuietly(privateKeyFile);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_CREDENTIALS")
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canRemove(Long id)
            throws CredentialManagementException
    {
        try
        {
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

            Credential credential = getCredential(id);

            // The service builds its response with no owning job, so the DTO receives null for it.
            OperationCheckResponse response = credentialService.canEditOrRemove(credential);

            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        }
        catch (Throwable t)
        {
            throw new CredentialManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_CREDENTIALS")
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canEdit(Long id)
            throws CredentialManagementException
    {
        try
        {
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

            Credential credential = getCredential(id);

            // Applies the same dependency check as canRemove, so anything that blocks removal also
            // blocks editing.
            OperationCheckResponse response = credentialService.canEditOrRemove(credential);

            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        }
        catch (Throwable t)
        {
            throw new CredentialManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_CREDENTIALS")
    public void remove(Long id)
            throws CredentialManagementException
    {
        try
        {
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

            // Fails with the no-item message, before anything is removed, when the id matches no
            // credential.
            Credential credential = getCredential(id);

            credentialService.remove(credential);
        }
        catch (Throwable t)
        {
            throw new CredentialManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_CREDENTIALS")
    public ListResponse<CredentialDto> list(ListRequest request)
        throws CredentialManagementException
    {
        try
        {
            // Without a request or a filter, credentials are listed sorted by username, still
            // subject to whatever handleRequestFilterBeforeExecute adds.
            DataFilter filter = request != null && request.getFilter() != null ?
                    request.getFilter() :
                    DataFilter.createSortedBy(CredentialFilter.USERNAME);

            // Changes the filter in place, so it has to run before the criteria are converted.
            handleRequestFilterBeforeExecute(filter);

            ListResult list = gr.getList(Credential.class, FilterUtils.convertCriteria(CredentialFilter.class, filter));

            List<CredentialDto> dtoList = new ArrayList<>(list.getList().size());
            for (Object item : list.getList())
            {
                // Each entity goes through toDto, which puts the marker in place of the password.
                dtoList.add(toDto((Credential) item));
            }

            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        }
        catch (Exception e)
        {
            throw new CredentialManagementException(e);
        }
    }

    /**
     * Turns a null lookup into the common.no.item error, so callers never receive a null
     * credential. The failure is wrapped here and wrapped again by the calling method.
     */
    private Credential getCredential(Long id)
            throws CredentialManagementException
    {
        try
        {
            Credential credential = gr.get(Credential.class, id);

            ValidationUtils.assertNotNull(credential, "common.no.item");

            return credential;
        }
        catch (Exception e)
        {
            throw new CredentialManagementException(e);
        }
    }

    /**
     * Looks only at the value of the first criterion. If that value is the password-encryption
     * type, a tenant-equals criterion is appended so only the caller's tenant matches. Otherwise,
     * including for an empty list, a type-not-equals criterion hides password-encryption
     * credentials. For example, [TYPE = PASSWORD_ENCRYPTION] gains TENANT_UUID = current tenant,
     * and [] becomes [TYPE != PASSWORD_ENCRYPTION].
     */
    private void handleRequestFilterBeforeExecute(DataFilter filter)
    {
        // A null criteria list gets nothing added, so that filter is narrowed by neither type nor
        // tenant.
        if (filter.getCriteria() == null)
        {
            return;
        }

        if (filter.getCriteria().size() != 0 &&
            CommonConstants.CREDENTIAL_TYPE.PASSWORD_ENCRYPTION.toString().equals(filter.getCriteria().get(0).getValue()))
        {
            if (CommonConstants.CREDENTIAL_TYPE.PASSWORD_ENCRYPTION.toString().equals(filter.getCriteria().get(0).getValue()))
            {
                String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
                DataFilterCriterion tenantUuidCriteria = new DataFilterCriterion()
                        .setType(DataFilterCriterion.TYPE.EQ)
                        .setName(TENANT_UUID)
                        .setValue(tenantUuid);

                filter.getCriteria().add(tenantUuidCriteria);
            }
        }
        else
        {
            DataFilterCriterion criteria = new DataFilterCriterion()
                    .setType(DataFilterCriterion.TYPE.NEQ)
                    .setName(TYPE)
                    .setValue(CommonConstants.CREDENTIAL_TYPE.PASSWORD_ENCRYPTION.toString());

            filter.getCriteria().add(criteria);
        }
    }

    /**
     * The stored password is replaced by the fixed marker, and no private key content is copied,
     * only its file name.
     */
    private CredentialDto toDto(Credential credential)
    {
        return new CredentialDto()
                .setId(credential.getId())
                .setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, credential.getType()))
                .setUsername(credential.getUsername())
                .setPassword("$FAKE_PASSWORD$")
                .setPrivateKeyFileName(credential.getPrivateKeyFileName())
                .setDescription(credential.getDescription())
                .setAdded(credential.getAdded());
    }
}
