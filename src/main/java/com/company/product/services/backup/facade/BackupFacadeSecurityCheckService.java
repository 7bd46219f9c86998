/*
 * Decides whether the calling user may save, attach, take over the lock of, detach, maintain,
 * repair, lock or remove a backup repository. Each public check rejects any Authentication that is
 * not a UserAuthenticationToken, and all but canRepair and canRepairSpaceReclaim, which delegate
 * to canAttach, also require the manage-repositories permission. Most checks then load the
 * repository through the resolver and apply licensing and multitenancy rules. Licensing comes from
 * isLicensed, which maps a repository type to a licensing property. The maintenance check runs
 * canDetach plus federated-specific rules inside a read transaction obtained from the resolver.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.backup.FederatedRepositorySelfHealingNotSupportedException;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.RepairRepositoryRequestDto;
import com.company.product.api.services.backup.dto.RepairSpaceReclaimRequestDto;
import com.company.product.api.services.backup.dto.StartMaintenanceRequestDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.utils.ValidationUtils;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * Check of user permissions and licensing for BackupFacade methods.
 */
@Service("BackupFacadeSecurityCheckService")
public class BackupFacadeSecurityCheckService {

    /**
     * Only isLicensed uses this service, to ask whether a repository type's licensing property is
     * granted.
     */
    @Autowired
    private LicensingService licensingService;

    /**
     * Loads BackupRepository entities by id, and also supplies the read transaction that
     * canStartMaintenance runs its repository checks in.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Checks the permission to save repository instance
     */
    public <T extends BackupRepositoryDto> boolean canSave(Authentication authentication, T dto) {
        // Other Authentication types, and a null argument, fail the pattern match and are denied
        // outright.
        if (!(authentication instanceof UserAuthenticationToken auth)) {
            return false;
        }

        // An id that ValidationUtils does not accept marks the DTO as a new repository, so isNew
        // and hasValidId are always opposites.
        boolean hasValidId = ValidationUtils.isValidId(dto.getId());
        boolean isNew = !hasValidId;

        // Starts true so that each following if (authorized) step can only narrow the result,
        // never widen it.
        boolean authorized = true;
        
        // Will user have permission for this action

        if (authorized) {
            authorized = auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES");
        }

        // The type comes from the DTO rather than from the stored entity, so the type being saved
        // is what gets licence-checked; isLicensed throws if the converted type is null or
        // unmapped.
        if (authorized) {
            // Is existing repository type  or new repository type supported

            boolean isTypeLicensed = isLicensed(
                DtoHelperService.convertTo(BackupRepository.TYPE.class, dto.getType()));

            // A new repository needs a licensed type. An existing one with an unlicensed type is
            // only rejected when the DTO asks for a detach schedule; otherwise it may still be
            // saved.
            if (isNew) {
                // New repository needs licensed type

                authorized = isTypeLicensed;
            } else if (!isTypeLicensed) {
                // Saving with detach action won't work

                if (dto.isUseDetachSchedule()) {
                    authorized = false;
                }
            }

            // In multitenancy mode, this branch returns directly from tenant ownership, and the
            // licensing result computed above is not consulted there.
            if (hasValidId) {
                // For existing repository check

                if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                    BackupRepository backupRepository = gr.get(BackupRepository.class, dto.getId());
                    ValidationUtils.assertNotNull(backupRepository, "common.no.item");

                    // A master-tenant user in the master tenant context may save any existing
                    // repository. In another context, that user may only save repositories that
                    // have no master tenant vid.
                    if (AuthenticationInfoService.isCurrentUserMasterTenant()) {
                        return MultitenancyInfoService.isMasterTenant()
                               ? true : backupRepository != null && backupRepository.getMasterTenantVid() == null;
                    }

                    // Users who are not master-tenant users may only save repositories that are
                    // not assigned.
                    return backupRepository != null && !MultiTenantUtils.isAssignedRepository(backupRepository);
                }
            }
        }

        return authorized;
    }

    /**
     * Checks the permission to attach repository instance
     */
    public boolean canAttach(Authentication authentication, Long id) {
        if (!(authentication instanceof UserAuthenticationToken auth)) {
            return false;
        }

        boolean authorized = true;

        // Will user have permission for this action
        if (authorized) {
            authorized = auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES");
        }

        // Licensing here uses the stored repository's type, not anything from the caller.
        if (authorized) {
            BackupRepository backupRepository = gr.get(BackupRepository.class, id);
            ValidationUtils.assertNotNull(backupRepository, "common.no.item");
            
            // Is repository type supported

            if (backupRepository != null) {
                // When the lookup yields null, this step is skipped and the permission result
                // stands as the answer.
                authorized = isLicensed(backupRepository.getType());
            }

            // Master tenant MSP cannot attach existing repository for tenants

            if (MultitenancyInfoService.isMultitenancyModeEnabled()
                    && backupRepository != null
                    && MultitenancyInfoService.isMasterTenant()
                    && backupRepository.getTenant() != null) {

                // Returns false even when the type is licensed: the master tenant context may not
                // attach a repository that belongs to a tenant.
                return false;
            }
        }

        return authorized;
    }

    /**
     * Checks the permission to try to get lock ownership for the repository
     * without detach, this operation is used also after the detach.
     */
    public boolean canTakeOverLock(Authentication authentication, Long id) {
        if (authentication instanceof UserAuthenticationToken auth) {
            if (!auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
                return false;
            }

            BackupRepository backupRepository = gr.get(BackupRepository.class, id);
            ValidationUtils.assertNotNull(backupRepository, "common.no.item");

            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                // An assigned repository cannot have its lock taken over in multitenancy mode,
                // whatever its licensing.
                if (MultiTenantUtils.isAssignedRepository(backupRepository)) {
                    return false;
                }
            }

            // The desired type wins over the current type, so the licence is checked for the type
            // the repository is being changed to. For example, a repository of type SHARE with
            // desired type AMAZON_S3 is checked against the S3 property.
            BackupRepository.TYPE type = backupRepository.getTypeDesired() != null
                                         ? backupRepository.getTypeDesired() : backupRepository.getType();

            return isLicensed(type);
        }

        return false;
    }

    /**
     * Checks the permission to detach repository instance
     */
    public boolean canDetach(Authentication authentication, Long id) {
        if (!(authentication instanceof UserAuthenticationToken auth)) {
            return false;
        }

        if (!auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
            return false;
        }

        // Only the existence and tenant of the repository matter here; its type is never checked.
        BackupRepository backupRepository = gr.get(BackupRepository.class, id);
        ValidationUtils.assertNotNull(backupRepository, "common.no.item");

        // Master tenant MSP cannot detach existing repository for tenants

        if (MultitenancyInfoService.isMultitenancyModeEnabled()
                && backupRepository != null
                && MultitenancyInfoService.isMasterTenant()
                && backupRepository.getTenant() != null) {

            return false;
        }

        // Detaching does not depend on licensing of the repository type

        return true;
    }

    /**
     * Checks the permission to maintenance repository instance
     */
    public <T extends StartMaintenanceRequestDto> boolean canStartMaintenance(
                                                      final Authentication authentication,
                                                      final T dto) throws Exception {

        if (!(authentication instanceof UserAuthenticationToken auth)) {
            return false;
        }

        // Only this check also requires the token itself to report as authenticated.
        if (!auth.isAuthenticated()) {
            return false;
        }

        if (!auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
            return false;
        }

        // A null request is denied before any transaction is opened.
        if (dto == null) {
            return false;
        }

        // Repository checks run inside a read transaction

        Boolean ret = (Boolean) this.gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <R> R execute() {
                    // The boolean is boxed so it can pass through the generic closure, then cast
                    // back to Boolean by the caller.
                    return (R) Boolean.valueOf(
                        canStartMaintenanceInTransaction(authentication, dto));
                }

            });

        return ret.booleanValue();
    }

    /**
     * Runs inside the read transaction. Starting with canDetach reuses its permission and tenant
     * rules, so starting maintenance does not depend on licensing either.
     */
    private boolean canStartMaintenanceInTransaction(
                     final Authentication authentication,
                     final StartMaintenanceRequestDto dto) {

        if (!canDetach(authentication, dto.getId())) {
            return false;
        }

        BackupRepository backupRepository = gr.get(BackupRepository.class, dto.getId());

        // A missing repository, or one used by FI jobs, is not limited by the federated rules
        // below.
        if (backupRepository == null
                // FI job repos are not restricted here.
                || backupRepository.isFiJobRepository()) {

            return true;
        }

        // Self-healing is refused for federated repositories. When the request also asks for
        // unsupported self-healing to be reported, a localized exception naming the repository is
        // thrown instead of returning false.
        if (backupRepository.isFederatedRepository() && Boolean.TRUE.equals(dto.getSelfHealing())) {
            if (Boolean.TRUE.equals(dto.getReportUnsupportedSelfHealing())) {
                String name = backupRepository.getNameDesired();
                // The repository's desired name is inserted into the error message, so it must be
                // present.
                ValidationUtils.assertNotNull(name, "common.error.empty.value", new Object[] { "name" });

                throw new FederatedRepositorySelfHealingNotSupportedException(
                    Lang.get("services.backup.repo.federated.self.healing.unsupported", new Object[] {
                            name }));
            }

            return false;
        }

        // Applies only when verification is requested; maintenance on a federated member without
        // verification still passes.
        if (backupRepository.isFederatedRepositoryMember() && Boolean.TRUE.equals(dto.getVerifyBackups())) {
            // Federated repository members cannot be verified
            return false;
        }


        return true;
    }

    /**
     * Checks the permission to repair repository instance
     */
    public <T extends RepairRepositoryRequestDto> boolean canRepair(Authentication authentication, T dto) {
        // A repair is allowed under exactly the same rules as attaching the repository given by
        // the request's repository id.
        return canAttach(authentication, dto.getRepositoryId());
    }

    /**
     * Checks permission to run the space reclamation
     */
    public boolean canRepairSpaceReclaim(Authentication authentication, RepairSpaceReclaimRequestDto dto) {
        // Space reclamation follows the attach rules as well, keyed by the request's repository
        // id.
        return canAttach(authentication, dto.getRepositoryId());
    }

    private boolean isLicensed(BackupRepository.TYPE type) {
        // A null type throws instead of returning false, so the exception reaches the caller of
        // the public check.
        if (type == null) {
            throw new FeatureNotSupportedException("no repository type given");
        }

        LicensingConstants.PROPERTY typeProperty;

        switch (type) {
            case SHARE: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_CIFS;
                break;
            }

            case NFS_SHARE: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_NFS;
                break;
            }

            case AMAZON_EBS: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_EBS;
                break;
            }

            case AMAZON_S3: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_S3;
                break;
            }

            case AZURE_BLOB: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AZURE_BLOB;
                break;
            }

            case BACKBLAZE: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_BACKBLAZE;
                break;
            }

            case WASABI: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_WASABI;
                break;
            }

            case S3_COMPATIBLE: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE;
                break;
            }

            // LOCAL and SAAS repositories are both governed by the local-repository licensing
            // property.
            case LOCAL:
            case SAAS: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_LOCAL;
                break;
            }

            case QUOBJECT: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_QUOBJECT;
                break;
            }

            case DEDUPLICATION_APPLIANCE: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_DEDUPLICATION_APPLIANCE;
                break;
            }

            case FEDERATED: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED;
                break;
            }

            // Any type without a mapping throws, so a newly added enum constant fails every
            // licence check until it is mapped here.
            default: {
                throw new FeatureNotSupportedException("type not supported: " + type);
            }
        }

        boolean authorized = licensingService.canDo(typeProperty, true);

        return authorized;
    }
    

    /**
     * Checks permission to lock cloud backup repository.
     *
     */
    public boolean canLock(Authentication authentication, Long id) {
        if (!(authentication instanceof UserAuthenticationToken auth)) {
            return false;
        }

        boolean authorized = true;

        // Will user have permission for this action

        if (authorized) {
            authorized = auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES");
        }

        // The repository is loaded only for the existence assertion. The licence checked is always
        // FEDERATED, whatever the repository's own type.
        if (authorized) {
            BackupRepository backupRepository = gr.get(BackupRepository.class, id);
            ValidationUtils.assertNotNull(backupRepository, "common.no.item");

            // Lock object resource requires federated repository
            authorized = isLicensed(BackupRepository.TYPE.FEDERATED);
        }

        return authorized;
    }
    

    /**
     * Checks permission to remove repository instance
     *
     */
    public boolean canRemove(Authentication authentication, Long id) {
        if (!(authentication instanceof UserAuthenticationToken auth)) {
            return false;
        }

        if (!auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
            return false;
        }

        // An invalid id passes without any lookup, because there is no stored repository to apply
        // tenant rules to.
        if (!ValidationUtils.isValidId(id)) {
            // Nothing to check for an invalid id
            return true;
        }

        BackupRepository backupRepository = gr.get(BackupRepository.class, id);
        ValidationUtils.assertNotNull(backupRepository, "common.no.item");

        // Counts as a federated member only if the repository belongs to a federation and is
        // neither an FI job repository nor an FI job repository member.
        boolean isFederatedMember = backupRepository.isFederatedRepositoryMember()

            && !backupRepository.isFiJobRepository() && !backupRepository.isFiJobRepositoryMember();

        // A tenant cannot remove an allocated federated repository member

        if (!MultitenancyInfoService.isMultitenancyModeEnabled()
                || MultitenancyInfoService.isMasterTenant()
                || !isFederatedMember
                || !backupRepository.isAllocatedRepository())

        {

            // Removal is refused only when all four hold: multitenancy mode is on, the context is
            // not the master tenant, the repository is such a federated member, and it is
            // allocated. For example, a tenant removing an allocated federated member reaches the
            // false below.
            return true;
        }

        return false;
    }
}
