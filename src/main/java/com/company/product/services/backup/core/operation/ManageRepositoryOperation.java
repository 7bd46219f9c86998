/*
 * Creates, imports, edits and rolls back backup repository entities, keeping "desired" values next
 * to the current values on each repository. open and create share saveBackupRepository, which
 * checks the repository count licence, resolves the transporter and storage targets, and builds a
 * new repository with fresh state and maintenance info. update runs under an exclusive repository
 * lock and validates the request. It writes desired values, then applies them at once, writes
 * current values directly, or marks the repository CHANGE_PENDING. Every save or rollback ends by
 * reloading the repository schedules, and each public mutator rethrows any failure as
 * BackupServiceException.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.call.UpdateBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.exception.BackupRepositoryLocationInUseException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.DuplicateRepositoryException;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.location.core.model.Location;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is the manageRepository operation service implementation
 */
@Component("ManageRepositoryOperation")
public class ManageRepositoryOperation extends AbstractRepositoryOperation
{

   /**
    * Gates three things: the repository count on creation, the location feature on create and
    * update, and the verification schedule in fillMaintenanceInfo.
    */
   @Autowired private LicensingService                   licensingService;
   /**
    * Run after each successful save and after a rollback, so schedules follow the repository's new
    * settings.
    */
   @Autowired private ReloadRepositorySchedulesOperation reloadRepositorySchedulesOperation;

   // locks
   private final Object CREATE_LOCK = new Object();

   /**
    * Create a backup repository in opened state.
    *
    * @param request Backup repository open request
    *
    * @return Open repository
    *
    * @throws BackupServiceException
    */
   public BackupRepository open( OpenBackupRepositoryRequest request )
         throws BackupServiceException
   {
      // Import has no encryption flag of its own, so encryption is on whenever a password is
      // given; null and "" both count as empty.
      boolean emptyPassword = StringUtils.isEmpty( request.getEncryptionPassword() );
      // Imports always get deduplication on and FAST compression, whatever the request says, and
      // start in IMPORT_PENDING.
      return saveBackupRepository( request, StateInfo.CHANGE_STATUS.IMPORT_PENDING, true,
                                   Storage.COMPRESSION.FAST, !emptyPassword, request.getDataStorageType() );
   }

   /**
    * Creates new backup repository
    *
    * @param request Repository to be created
    *                 parameters
    *
    * @return Created repository entity
    *
    * @throws BackupServiceException
    */
   public BackupRepository create( CreateBackupRepositoryRequest request )
         throws BackupServiceException
   {
      // Unlike open, creation takes deduplication, compression and encryption from the request as
      // given and starts in CREATE_PENDING.
      return saveBackupRepository( request, StateInfo.CHANGE_STATUS.CREATE_PENDING,
                                   request.getDeduplication(), request.getCompression(), request.getEncryption(),
                                   request.getDataStorageType()
      );
   }

   /**
    * Updates an existing backup repository
    *
    * @param request Repository to be edited
    *
    * @return Edited repository entity
    *
    * @throws BackupServiceException
    */
   public BackupRepository update( UpdateBackupRepositoryRequest request )
         throws BackupServiceException
   {
      // Starts as null because the finally block runs even when a failure happens before the lock
      // is taken.
      LockContainer lock = null;
      try
      {
         // get all needed entities
         BackupRepository br = gr.get( BackupRepository.class, request.getId() );
         // An unknown id fails here. Because this is inside the try, the caller sees it wrapped in
         // BackupServiceException.
         ValidationUtils.assertNotNull( br, "common.no.item" );
         // On update the transporter is optional: a null id stores a null desired transporter
         // later on, which clears it.
         TransporterHost th = request.getTransporterId() == null ? null :
               gr.get( TransporterHost.class, request.getTransporterId() );

         // A transporter id that is given must resolve to an existing host; otherwise the update
         // fails before any lock is taken.
         if ( request.getTransporterId() != null )
         {
            ValidationUtils.assertNotNull( th, "common.no.item" );
         }

         // The direct connect check only runs when a transporter was resolved, so a SaaS update
         // with no transporter passes here.
         if ( BackupRepository.TYPE.SAAS.equals( request.getType() ) && th != null )
         {
            // check direct connect mode
            if ( th.isPassiveDirectConnect() )
            {
               throw new FeatureNotSupportedException(
                     "Backup repository type " + request.getType() + " is not supported by direct connect transporter " +
                     th.getName() );
            }
         }

         //lock the repository
         lock = lockBackupRepositoryOnlyExclusively( br,
                                                     toLockOwner( Lang
                                                                        .get( "services.backup.repo.lock.create" ) ),
                                                     true,
                                                     LockingConstants.LOCK_REASON.EDIT_BACKUP_REPOSITORY );

         // Checked after locking and before any field is touched, so a rejected member change
         // leaves the entity unmodified.
         assertFederatedRepositoryMembersUnchanged( request, br );
         // update
         br.setNameDesired( request.getName() )
                 .setDescriptionDesired( request.getDescription() )
                 .setTypeDesired( request.getType() )
                 .setPathDesired( request.getPath() )
                 .setUsernameDesired( request.getUsername() )
                 .setAdvancedMountOptionsDesired( request.getAdvancedMountOptions() )
                 .setAutoSizeDesired( request.getAutoSize() )
                 .setTransporterHostDesired( th )
                 .setEnforceExplicitFileSystemSyncDesired( request.getEnforceExplicitFileSystemSync() )
                 .setRunUnderElevatedPrivilegesDesired( isRunUnderElevatedPrivileges( th, request ) );

         // Has no effect unless the requested type is AZURE_BLOB.
         updateAzureBlobInfo(request, br);

         // The branch is chosen by the requested type, and updateS3Information switches on the
         // same requested type.
         if ( BackupRepository.TYPE.isS3Compatible( request.getType() ) )
         {
            // A null bucket id clears the bucket for that type, and a non-null id must resolve.
            updateS3Information(request, br);
         }
         else if ( request.getType() == BackupRepository.TYPE.DEDUPLICATION_APPLIANCE )
         {
            // Only stores device settings as desired values; nothing is applied to current values
            // here.
            updateDeduplicationApplianceInfo(request, br);
         }

         // Sizes are taken from the request only when auto-size is off or unset, or while the
         // repository is still create pending. Example: autoSize=true on an existing repository
         // leaves both stored sizes as they were.
         if ( request.getAutoSize() == null || !request.getAutoSize() || br.isCreatePending() )
         {
            br.setStorageSizeDesired( request.getStorageSize() )
                  .setMinStorageSizeDesired( request.getStorageSize() );
         }

         // The "$FAKE_PASSWORD$" marker means the password was not edited, so the desired password
         // stays as it is.
         if ( !"$FAKE_PASSWORD$".equals( request.getPassword() ) )
         {
            br.setPasswordDesired( request.getPassword() );
         }

         // The name goes straight to the current value in every state, without waiting for
         // applyEditChanges.
         br.setName( request.getName() );

         // update self-heal
         MaintenanceInfo rshi = request.getMaintenanceInfo();
         // Updates the repository's existing maintenance info in place and dereferences the
         // request's MaintenanceInfo, so a request without it fails.
         fillMaintenanceInfo( rshi, br.getMaintenanceInfo() );
         // Boolean.TRUE.equals treats a null flag as "not changed".
         if ( Boolean.TRUE.equals(request.getIsLocationChanged()))
         {
            updateLocationInfo(request, br);
         }

         // update non-critical data
         if ( br.isCreateOrImportPending() )
         {
            // While creation or import is still pending, edits are written straight to the current
            // fields, with no CHANGE_PENDING cycle.
            br.setDescription( request.getDescription() )
                    .setDataStorageType( request.getDataStorageType() )
                    .setPath( request.getPath() )
                    .setUsername( request.getUsername() )
                    .setPassword( "$FAKE_PASSWORD$".equals( request.getPassword() ) ? br.getPassword() : request.getPassword() )
                    .setAdvancedMountOptions( request.getAdvancedMountOptions() )
                    .setTransporterHost( th )
                    .setPreventModification( request.getPreventModification() );

            // An encryption password carrying the marker is left unchanged, just like the account
            // password.
            if ( !"$FAKE_PASSWORD$".equals( request.getEncryptionPassword() ) )
            {
               br.setEncryptionPassword( request.getEncryptionPassword() );
            }

            if ( br.isCreatePending() )
            {
               // update data processing data only if repository is in
               // create pending to prevent data loss
               br.setDataStorageType( request.getDataStorageType() )
                     .setCompression( request.getCompression() )
                     .setDeduplication( request.getDeduplication() )
                     .setEncryption( request.getEncryption() )
                     .setChunkSize( request.getChunkSize() )
                     .setVolumeType( request.getVolumeType() );
            }
            else
            {
               // For an import-pending repository, encryption follows whether an encryption
               // password is present, the same rule open uses.
               br.setEncryption( !StringUtils.isEmpty( request.getEncryptionPassword() ) );
            }
         }
         else if ( br.areCriticalChanges() )
         {
            // enforce check on path used for local/saas
            if ( ( BackupRepository.TYPE.LOCAL.equals( br.getTypeDesired() ) ||
                   BackupRepository.TYPE.SAAS.equals( br.getTypeDesired() )
                 ) && br.isLocationChanged() )
            {
               // Local and SaaS repositories check that the new path is unused only when the
               // location actually changed; other types and unchanged paths skip it.
               try
               {
                  // Reports a clash as DuplicateRepositoryException, which is turned into a
                  // localized location-in-use error naming the desired path.
                  repositoryService.checkBackupRepositoryPathInUse( br );
               }
               catch ( DuplicateRepositoryException e )
               {
                  throw new BackupRepositoryLocationInUseException(
                        Lang.get( "services.backup.alert.edit.location.in.use", br.getPathDesired() ) );
               }

               // In multitenancy mode the path must also be free in other tenants; this second
               // check runs only after the local one passes.
               if ( MultitenancyInfoService.isMultitenancyModeEnabled() &&
                    backupDiscoveryService.isBackupRepositoryPathUsedInOtherTenants( br ) )
               {
                  throw new BackupRepositoryLocationInUseException(
                        Lang.get( "services.backup.alert.edit.location.in.use", br.getPathDesired() ) );
               }
            }

            // set repository to change pending state for further processing
            br.getStateInfo().setChangeStatus( StateInfo.CHANGE_STATUS.CHANGE_PENDING );

            // apply changes only if repository is not attached
            if ( !br.getStateInfo().getAttached() )
            {
               // For an attached repository the desired values stay unapplied, and CHANGE_PENDING
               // marks them for later processing.
               br.applyEditChanges();
            }
         }
         else
         {
            // Existing repositories with only non-critical changes get them applied to current
            // values at once.
            br.applyEditChanges();
         }

         // Any alert on the state is cleared on every successful edit.
         br.setUpdated( DatetimeUtils.getCurrentDatetime() )
                 .getStateInfo().setAlert( null );

         // save
         br = gr.save( br );
         // Maintenance and state info are written by their own save calls after the repository,
         // using the entity returned by the first save.
         gr.save( br.getMaintenanceInfo() );
         gr.save( br.getStateInfo() );

         // Refresh repository schedules after there is something added, updated or changed in backup repo
         reloadRepositorySchedulesOperation.run( br );

         // The lock is still held until the finally block releases it after this return.
         return br;
      }
      catch ( Throwable t )
      {
         // Catching Throwable means every failure, including validation, licence and lock errors,
         // comes out as BackupServiceException.
         throw new BackupServiceException( t );
      }
      finally
      {
         // unlock
         lockService.unlock( lock );
      }
   }

   /**
    * Rejects any attempt to change a federated repository's member set through update; membership
    * must stay exactly as stored.
    */
   private void assertFederatedRepositoryMembersUnchanged( final UpdateBackupRepositoryRequest request, final BackupRepository br )
         throws BackupServiceException, RepositoryServiceException
   {
      List<Long> requestedMembers = request.getFederatedRepositoryMembers();
      // Applies only to federated repositories that are not FI job repositories, and only when the
      // request carries a member list; a null list skips the check.
      if ( br.getType()==BackupRepository.TYPE.FEDERATED && !br.isFiJobRepository() && requestedMembers!=null )
      {
         // Current member ids are read from the repository service, not from the entity, so they
         // reflect what is stored.
         List<Long> currentMembers = repositoryService.getFederatedRepositoryMemberIds( br.getId() );

         // not changed if both lists are equal
         boolean equals = requestedMembers.size() == currentMembers.size() &&
               new HashSet<>( currentMembers ).equals( new HashSet<>( requestedMembers ) );

         // Sizes and sets are compared, so order is ignored but duplicates matter. [3,1] matches
         // [1,3]; [1,2,2] does not match [1,2], because the sizes differ.
         if ( !equals )
         {
            // throw exception to not support updating of members
            throw new BackupServiceException(Lang.get("services.backup.federated.operation.update.members.unsupported", br.getName()));
         }
      }
   }

   /**
    * Called only when the request flags a location change. It replaces both desired location
    * fields after checking the security analytics licence for the requested enable flag.
    */
   private void updateLocationInfo( final UpdateBackupRepositoryRequest request, final BackupRepository br )
   {
      licensingService.assertCanDo( LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS,
                                    request.getEnableLocation(),
                                    "enableLocation" );
      // Unboxed to boolean, so the request must carry a non-null enableLocation here.
      boolean isLocationEnabled = request.getEnableLocation();
      Location location = null;
      if ( isLocationEnabled )
      {
         // The location is looked up only when enabled; disabling stores a null desired location,
         // whatever id the request holds.
         location = gr.get( Location.class, request.getLocationId() );
      }
      br.setLocationDesired( location );
      br.setEnableLocationDesired( isLocationEnabled );
   }

   /**
    * For Azure Blob updates, resolves the container and its tenant. A missing container id or an
    * unknown container fails validation.
    */
   private void updateAzureBlobInfo( final UpdateBackupRepositoryRequest request, final BackupRepository br )
   {
      if ( request.getType() == BackupRepository.TYPE.AZURE_BLOB )
      {
         String msTenantId = null;

         AzureBlobContainer azureBlobContainer = request.getAzureBlobContainerId() == null ? null :
               gr.get( AzureBlobContainer.class, request.getAzureBlobContainerId() );
         if ( azureBlobContainer != null )
         {
            // The tenant id comes from the container's discovery item, which is reattached before
            // it is read.
            msTenantId = ( gr.reattach( azureBlobContainer.getDiscoveryItem() ) ).getTenantId();
         }
         else
         {
            // Reached only when the container is null, so this assertion always fails with
            // common.no.item.
            ValidationUtils.assertNotNull( azureBlobContainer, "common.no.item" );
         }

         // The storage type is forced onto the current value immediately, not as a desired value,
         // so it takes effect even for pending changes.
         br.setContainerDesired( azureBlobContainer )
                 .setMsTenantIdDesired( msTenantId )
                 .setDataStorageType( BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS );
      }
   }

   /**
    * Handles the bucket-backed types on update. A null bucket id stores a null desired bucket, a
    * non-null id must resolve, and every case forces incremental-with-full storage.
    */
   private void updateS3Information( final UpdateBackupRepositoryRequest request,
         final BackupRepository br )
   {
      Bucket bucket;
      WasabiBucket wasabiBucket;
      BackblazeBucket bzb2Bucket;
      S3CompatibleBucket s3CompatibleBucket;
      QuObjectBucket quObjectBucket;

      // Switches on the requested type, so the bucket matching the new type is set even when the
      // type itself is changing.
      switch ( request.getType() )
      {
         case AMAZON_S3:
            bucket = request.getBucketId() == null ? null : gr.get( Bucket.class, request.getBucketId() );
            if ( request.getBucketId() != null )
            {
               ValidationUtils.assertNotNull( bucket, "common.no.item" );
            }
            br.setBucketDesired( bucket );
            // The storage class is only overwritten when the request supplies one; null keeps the
            // existing desired class.
            if ( request.getS3StorageClass() != null )
            {
               br.setS3StorageClassDesired( request.getS3StorageClass() );
            }
            br.setDataStorageType( BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS );
            break;
         case WASABI:
            wasabiBucket = request.getWasabiBucketId() == null ? null : gr.get( WasabiBucket.class, request.getWasabiBucketId() );
            if ( request.getWasabiBucketId() != null )
            {
               ValidationUtils.assertNotNull( wasabiBucket, "common.no.item" );
            }
            br.setWasabiBucketDesired( wasabiBucket );
            br.setDataStorageType( BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS );
            break;
         case BACKBLAZE:
            bzb2Bucket = request.getBackblazeBucketId() == null ? null : gr.get( BackblazeBucket.class, request.getBackblazeBucketId() );
            if ( request.getBackblazeBucketId() != null )
            {
               ValidationUtils.assertNotNull( bzb2Bucket, "common.no.item" );
            }
            br.setBackblazeBucketDesired( bzb2Bucket );
            br.setDataStorageType( BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS );
            break;
         case S3_COMPATIBLE:
            s3CompatibleBucket = request.getS3CompatibleBucketId() == null ? null :
                  gr.get( S3CompatibleBucket.class, request.getS3CompatibleBucketId() );
            if ( request.getS3CompatibleBucketId() != null )
            {
               ValidationUtils.assertNotNull( s3CompatibleBucket, "common.no.item" );
            }
            br.setS3CompatibleBucketDesired( s3CompatibleBucket );
            br.setDataStorageType( BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS );
            break;
         case QUOBJECT:
            quObjectBucket = request.getQuObjectBucketId() == null ? null : gr.get( QuObjectBucket.class, request.getQuObjectBucketId() );
            if ( request.getQuObjectBucketId() != null )
            {
               ValidationUtils.assertNotNull( quObjectBucket, "common.no.item" );
            }
            br.setQuObjectBucketDesired( quObjectBucket );
            br.setDataStorageType( BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS );
            break;
         default:
            // Reached for any type outside the five bucket types; the message names the
            // repository's current name.
            throw new FeatureNotSupportedException( br.getName() + " is not S3 Compatible" );
      }
   }

   /**
    * Bucket resolution for new repositories. Unlike the update path, the bucket is mandatory: a
    * null id gives null and the assertion fails.
    */
   private void updateS3RepositoryBucket( final BackupRepository.TYPE repoType,
         final OpenBackupRepositoryRequest request,
                                         final BackupRepository br )
   {
      Bucket bucket;
      WasabiBucket wasabiBucket;
      BackblazeBucket backblazeBucket;
      S3CompatibleBucket s3CompatibleBucket;
      QuObjectBucket quObjectBucket;

      switch ( repoType )
      {
         case AMAZON_S3:
            // Same shape in every case: a null id or an unknown id both end in common.no.item.
            bucket = request.getBucketId() == null ? null : gr.get( Bucket.class, request.getBucketId() );
            ValidationUtils.assertNotNull( bucket, "common.no.item" );
            br.setBucketDesired( bucket );
            break;
         case WASABI:
            wasabiBucket = request.getWasabiBucketId() == null ? null : gr.get( WasabiBucket.class, request.getWasabiBucketId() );
            ValidationUtils.assertNotNull( wasabiBucket, "common.no.item" );
            br.setWasabiBucketDesired( wasabiBucket );
            break;
         case BACKBLAZE:
            backblazeBucket = request.getBackblazeBucketId() == null ? null : gr.get( BackblazeBucket.class, request.getBackblazeBucketId() );
            ValidationUtils.assertNotNull( backblazeBucket, "common.no.item" );
            br.setBackblazeBucketDesired( backblazeBucket );
            break;
         case S3_COMPATIBLE:
            s3CompatibleBucket = request.getS3CompatibleBucketId() == null ? null :
                  gr.get( S3CompatibleBucket.class, request.getS3CompatibleBucketId() );
            ValidationUtils.assertNotNull( s3CompatibleBucket, "common.no.item" );
            br.setS3CompatibleBucketDesired( s3CompatibleBucket );
            break;
         case QUOBJECT:
            quObjectBucket = request.getQuObjectBucketId() == null ? null : gr.get( QuObjectBucket.class, request.getQuObjectBucketId() );
            ValidationUtils.assertNotNull( quObjectBucket, "common.no.item" );
            br.setQuObjectBucketDesired( quObjectBucket );
            break;
         default:
            // The message uses the requested name, because the repository being built has no name
            // yet at this point.
            throw new FeatureNotSupportedException( request.getName() + " is not S3 Compatible" );
      }
   }

   /**
    * Stores the device type, then only the fields relevant to it; fields for the other device
    * types keep their previous desired values.
    */
   private void updateDeduplicationApplianceInfo( final UpdateBackupRepositoryRequest request,
         final BackupRepository br )
   {
      br.setDeviceTypeDesired( request.getDeviceType() );

      // One device type carries connection type, server name, identifier and store name; two
      // others only carry the immutability flag.
      if ( request.getDeviceType() == BackupRepository.DEVICE_TYPE.HPE )
      {
         br.setConnectionTypeDesired( request.getConnectionType() )
                 .setServerNameDesired( request.getServerName() )
                 .setCofcIdentifierDesired( request.getCofcIdentifier() )
                 .setCatalystStoreNameDesired( request.getCatalystStoreName() );
      }
      else if ( request.getDeviceType() == BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR ||
            request.getDeviceType() == BackupRepository.DEVICE_TYPE.DELL_EMC )
      {
         br.setBackupImmutabilitySupportDesired( request.isBackupImmutabilitySupport() );

      }
   }

   /**
    * Rolls back changes back to last in entity attributes.
    *
    * @param br Repository to be rolled back.
    *
    * @throws BackupServiceException
    */
   public void rollback( BackupRepository br )
         throws BackupServiceException
   {
      // Starts as null so the finally block can run even if reattaching fails before the lock is
      // taken.
      LockContainer lock = null;

      try
      {
         // Reattached first so the lock is taken on a managed entity.
         br = gr.reattach( br );

         // lock
         lock = lockBackupRepositoryOnlyExclusively( br,
                                                     toLockOwner( Lang
                                                                        .get( "services.backup.repo.lock.rollback" ) ),
                                                     true,
                                                     LockingConstants.LOCK_REASON.ROLLBACK
         );

         // Reattached a second time once the lock is held, so the change-status check works on the
         // entity as it is after locking.
         br = gr.reattach( br );

         // Nothing is pending, so it returns without calling the repository service or reloading
         // schedules; the finally block still unlocks.
         if ( !br.getStateInfo().getChangeStatus().hasChanges() )
         {
            return;
         }

         // do the rollback
         repositoryService.rollback( br );

         // Refresh repository schedules after rollback
         reloadRepositorySchedulesOperation.run( br );
      }
      catch ( Throwable t )
      {
         // Wraps any failure, including lock timeouts, in BackupServiceException.
         throw new BackupServiceException( t );
      }
      finally
      {
         // unlock
         lockService.unlock( lock );
      }
   }

   /**
    * Helper save method.
    */
   private BackupRepository saveBackupRepository( OpenBackupRepositoryRequest request,
         StateInfo.CHANGE_STATUS changeStatus,
         boolean deduplication,
         Storage.COMPRESSION compression,
         boolean encryption,
         BackupRepository.DATA_STORAGE_TYPE dataStorageType )
         throws BackupServiceException
   {
      // Shared by open and create. The caller picks the change status and data-processing flags,
      // and this method validates, builds and persists a new repository with default state.
      try
      {
         // check licensing for additional repo
         synchronized ( CREATE_LOCK )
         {
            // Only the licence count check is serialized on CREATE_LOCK, across all callers of
            // this component instance.
            licensingService.assertCanAddMore( LicensingConstants.PROPERTY.SYS_MAX_REPO_COUNT,
                                               gr.getInstanceCount( BackupRepository.class )
            );
         }

         // Unlike update, a transporter is required here: a null id gives null and the assertion
         // below fails.
         TransporterHost th = request.getTransporterId() == null ? null :
               gr.get( TransporterHost.class, request.getTransporterId() );
         // Any SaaS direct connect check below relies on th being non-null, which this assertion
         // guarantees.
         ValidationUtils.assertNotNull( th, "common.no.item" );

         if ( BackupRepository.TYPE.SAAS.equals( request.getType() ) )
         {
            // check direct connect mode
            if ( th.isPassiveDirectConnect() )
            {
               throw new FeatureNotSupportedException(
                     "Backup repository type " + request.getType() + " is not supported by direct connect transporter " +
                     th.getName() );
            }
         }

         BackupRepository br = new BackupRepository();
         // basic data
         AzureBlobContainer azureBlobContainer = null;
         String msTenantId = null;
         BackupRepository.AZURE_BLOB_TYPE azureBlobType = null;

         // Azure Blob repositories resolve their container and tenant up front and override the
         // caller's data storage type.
         if ( request.getType() == BackupRepository.TYPE.AZURE_BLOB )
         {
            azureBlobContainer = request.getAzureBlobContainerId() == null ? null :
                  gr.get( AzureBlobContainer.class, request.getAzureBlobContainerId() );
            if ( azureBlobContainer != null )
            {
               msTenantId = ( gr.reattach( azureBlobContainer.getDiscoveryItem() ) ).getTenantId();
            }
            else
            {
               ValidationUtils.assertNotNull( azureBlobContainer, "common.no.item" );
            }

            // Only set for Azure Blob; every other type stores a null desired blob type.
            azureBlobType = request.getAzureBlobType();

            // AZURE BLOB is always running in incremental with full backups
            dataStorageType = BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
         }
         else if ( BackupRepository.TYPE.isS3Compatible( request.getType() ) )
         {
            // S3-style types need a resolvable bucket, and their data storage type is overridden
            // the same way as for Azure Blob.
            updateS3RepositoryBucket(request.getType(),request, br);
            // All S3 compatible methods are always running in incremental with full backups
            dataStorageType = BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
         }

         // The licence check runs against the requested enable flag, before any location is
         // resolved.
         licensingService.assertCanDo( LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS,
                                       request.getEnableLocation(),
                                       "enableLocation" );
         // Unlike update, the location is resolved whenever an id is present, even if
         // enableLocation is false.
         Location location = request.getLocationId() == null ? null :
               gr.get( Location.class, request.getLocationId() );

         // Every field is first set as a desired value; applyEditChanges then copies the desired
         // values into the current ones before the first save.
         br.setNameDesired( request.getName() )
                 .setDataStorageType( dataStorageType )
                 .setDescriptionDesired( request.getDescription() )
                 .setTypeDesired( request.getType() )
                 .setS3StorageClassDesired( request.getS3StorageClass() )
                 .setPathDesired( request.getPath() )
                 .setUsernameDesired( request.getUsername() )
                 .setPasswordDesired( request.getPassword() )
                 .setAdvancedMountOptionsDesired( request.getAdvancedMountOptions() )
                 .setStorageSizeDesired( request.getStorageSize() )
                 .setMinStorageSizeDesired( request.getStorageSize() )
                 .setChunkSize( request.getChunkSize() )
                 .setVolumeType( request.getVolumeType() )
                 .setAutoSizeDesired( request.getAutoSize() )
                 .setTransporterHostDesired( th )
                 .setDeduplication( deduplication )
                 .setCompression( compression )
                 .setEncryption( encryption )
                 .setEncryptionPassword( request.getEncryptionPassword() )
                 .setAdded( DatetimeUtils.getCurrentDatetime() )
                 .setUpdated( DatetimeUtils.getCurrentDatetime() )
                 .setPreventModification( request.getPreventModification() )
                 .setContainerDesired( azureBlobContainer )
                 .setMsTenantIdDesired( msTenantId )
                 .setDeviceTypeDesired( request.getDeviceType() )
                 .setConnectionTypeDesired( request.getConnectionType() )
                 .setServerNameDesired( request.getServerName() )
                 .setCofcIdentifierDesired( request.getCofcIdentifier() )
                 .setCatalystStoreNameDesired( request.getCatalystStoreName() )
                 .setEnforceExplicitFileSystemSyncDesired( request.getEnforceExplicitFileSystemSync() )
                 .setRunUnderElevatedPrivilegesDesired( isRunUnderElevatedPrivileges( th, request ) )
                 .setBackupImmutabilitySupportDesired( request.isBackupImmutabilitySupport() )
                 .setRepositoryType( request.getRepositoryType() )
                 .setAzureBlobTypeDesired( azureBlobType )
                 .setEnableLocationDesired( request.getEnableLocation() )
                 .setLocationDesired( location );

         // prepare state info
         StateInfo si = new StateInfo()
                 .setChangeStatus( changeStatus )
                 .setStatus( StateInfo.STATUS.NONE )
                 .setState( Stateful.STATE.OK )
                 .setAttached( false )
                 .setConsistent( true )
                 .setLicensed( true )
                 .setProgress( 0 )
                 .setAlert( null )
                 .setInterruptSpaceReclaim( false )
                 .setSpaceReclaimInterrupted( false )
                 .setMaintenanceInterrupted( false )
                 .setFederatedMaintenanceInterrupted( false )
                 .setAttachRetryCount( 0 )
                 // federated repository state
                 .setFederatedRepositoryState( StateInfo.FEDERATED_REPOSITORY_STATE.NONE )
                 .setFederatedRepositoryStateReason( StateInfo.FEDERATED_REPOSITORY_STATE_REASON.USER )
                 // import state
                 .setImportStorageClassNotMatch( false )
                 .setImportApprovalPending( request.isAwaitImportApproval() )
                 .setImportKeepForeverCount( request.isAwaitImportApproval() ? 0 : null );

         // Fresh state: OK and not attached, consistent and licensed, with zero progress and
         // retries. The import keep-forever count is 0 only when import approval is awaited, and
         // null otherwise.
         br.setStateInfo( si );
         // prepare self-heal
         MaintenanceInfo rshi = request.getMaintenanceInfo();
         // A brand-new maintenance info has no old schedules, so fillMaintenanceInfo stamps the
         // last-updated time for each schedule the request turns on.
         BackupRepositoryMaintenanceInfo shi = new BackupRepositoryMaintenanceInfo();
         fillMaintenanceInfo( rshi, shi );
         br.setMaintenanceInfo( shi );
         // do the changes
         // commit changes to both desired and current
         br.applyEditChanges();

         // save
         br = gr.save( br );
         // As in update, maintenance and state info are saved by their own calls after the
         // repository save.
         gr.save( br.getMaintenanceInfo() );
         gr.save( br.getStateInfo() );

         // Alert when save occurred.
         alerter.l7info( Options.prefixedBy( br ),"services.backup.repo.attribute.save" );

         // refresh repository schedules
         reloadRepositorySchedulesOperation.run( br );

         return br;
      }
      catch ( Throwable t )
      {
         // There is no finally block here because no lock is held; only the CREATE_LOCK monitor is
         // used, and it is released when the synchronized block ends.
         throw new BackupServiceException( t );
      }
   }

   /**
    * Compares the requested maintenance settings with the current desired ones and stamps
    * last-updated times. It then overwrites the desired values and clears the last run attempt of
    * each schedule found changed.
    */
   private void fillMaintenanceInfo( MaintenanceInfo rshi, BackupRepositoryMaintenanceInfo shi )
   {
      // Without the verification licence, the verification schedule is stored as unused, whatever
      // the request asks for.
      boolean canVerify = licensingService.canDo( LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, false );

      // check if self heal schedule changed
      Schedule newSchedule = rshi.getSelfHealSchedule();
      Schedule oldSchedule = shi.getSelfHealScheduleDesired();
      // Changed means the on/off flag differs (a null desired flag counts as different), or an
      // existing old schedule is not equal to the new one. Example: desired flag false and request
      // true gives changed. Both true with no old schedule gives unchanged by this test.
      boolean isSelfHealScheduleChanged = !Boolean.valueOf( rshi.isUseSelfHealSchedule() ).equals(
            shi.getUseSelfHealScheduleDesired() ) ||
                                          ( ( oldSchedule != null && !oldSchedule.equals( newSchedule ) ) );

      // update last updated if old schedule exist and changed or no old schedule
      if ( ( oldSchedule != null && isSelfHealScheduleChanged ) || oldSchedule == null )
      {
         // Set to now when the schedule is in use and to null when it is not. With no old schedule
         // this runs on every call, even when nothing changed.
         shi.setLastUpdatedScheduledSelfHeal( rshi.isUseSelfHealSchedule() ?
                                                    DatetimeUtils.getCurrentDatetime() : null );
      }

      // check if verification schedule changed
      newSchedule = rshi.getVerificationSchedule();
      oldSchedule = shi.getVerificationScheduleDesired();
      // Same change rule as the self-heal schedule, applied to the verification pair, before any
      // licence filtering.
      boolean isVerificationScheduleChanged = !Boolean.valueOf( rshi.isUseVerificationSchedule() ).equals(
            shi.getUseVerificationScheduleDesired() ) ||
                                              ( ( oldSchedule != null && !oldSchedule.equals( newSchedule ) ) );

      if ( ( oldSchedule != null && isVerificationScheduleChanged ) || oldSchedule == null )
      {
         // The timestamp follows the request flag even when the missing licence will store the
         // schedule as unused.
         shi.setLastUpdatedVerificationSchedule( rshi.isUseVerificationSchedule() ?
                                                       DatetimeUtils.getCurrentDatetime() : null );
      }

      // check if consolidation schedule changed
      newSchedule = rshi.getConsolidationSchedule();
      oldSchedule = shi.getConsolidationScheduleDesired();
      // Same change rule, applied to the consolidation schedule.
      boolean isConsolidationScheduleChanged = !Boolean.valueOf( rshi.isUseConsolidationSchedule() ).equals(
            shi.getUseConsolidationScheduleDesired() ) ||
                                               ( ( oldSchedule != null && !oldSchedule.equals( newSchedule ) ) );

      if ( ( oldSchedule != null && isConsolidationScheduleChanged ) || oldSchedule == null )
      {
         // With no old consolidation schedule, the timestamp is refreshed on every call, as for
         // the other schedules.
         shi.setLastUpdatedScheduledConsolidation( rshi.isUseConsolidationSchedule() ?
                                                         DatetimeUtils.getCurrentDatetime() : null );
      }

      // get schedules and set it to updated state
      newSchedule = rshi.getDetachSchedule();
      oldSchedule = shi.getDetachScheduleDesired();
      // The detach schedule gets no last-updated stamp; its result only feeds the run-attempt
      // reset below.
      boolean isDetachScheduleChanged = !Boolean.valueOf( rshi.isUseDetachSchedule() ).equals(
            shi.getUseDetachScheduleDesired() ) ||
                                        ( oldSchedule != null && !oldSchedule.equals( newSchedule ) );
      newSchedule = rshi.getAttachSchedule();
      oldSchedule = shi.getAttachScheduleDesired();
      // The attach schedule shares the detach schedule's on/off flag, matching the setter below,
      // which stores the attach schedule only when the detach schedule is in use.
      boolean isAttachScheduleChanged = !Boolean.valueOf( rshi.isUseDetachSchedule() )
            .equals( shi.getUseDetachScheduleDesired() ) ||
                                        ( oldSchedule != null && !oldSchedule.equals( newSchedule ) );
      // Must run after all change checks, because it overwrites the desired values they compare
      // against. Each schedule is kept only when its flag is on and is null otherwise.
      shi.setSelfHealDesired( rshi.isSelfHeal() )
                   .setUseSelfHealScheduleDesired( rshi.isUseSelfHealSchedule() )
                   .setSelfHealScheduleDesired( rshi.isUseSelfHealSchedule() ? rshi.getSelfHealSchedule() : null )
                   .setSelfHealOverrideJobsDesired( rshi.isSelfHealOverrideJobs() )
                   .setUseVerificationScheduleDesired( canVerify && rshi.isUseVerificationSchedule() )
                   .setVerificationScheduleDesired(
                         canVerify && rshi.isUseVerificationSchedule() ? rshi.getVerificationSchedule() : null )
                   .setVerificationOverrideJobsDesired( rshi.isVerificationOverrideJobs() )
                   .setUseConsolidationScheduleDesired( rshi.isUseConsolidationSchedule() )
                   .setConsolidationScheduleDesired(
                         rshi.isUseConsolidationSchedule() ? rshi.getConsolidationSchedule() : null )
                   .setConsolidationOverrideJobsDesired( rshi.isConsolidationOverrideJobs() )
                   .setUseDetachScheduleDesired( rshi.isUseDetachSchedule() )
                   .setDetachScheduleDesired( rshi.isUseDetachSchedule() ? rshi.getDetachSchedule() : null )
                   .setAttachScheduleDesired( rshi.isUseDetachSchedule() ? rshi.getAttachSchedule() : null )
                   .setDeleteAndRecreateOnAttachDesired( rshi.isDeleteAndRecreateOnAttach() );

      // set schedule initial executed state
      if ( isSelfHealScheduleChanged ) { shi.setLastScheduledSelfHealRunAttempt( null ); }
      // Run attempts are cleared only for schedules detected as changed; unchanged schedules keep
      // their last attempt.
      if ( isVerificationScheduleChanged ) { shi.setLastScheduledVerificationRunAttempt( null ); }
      if ( isConsolidationScheduleChanged ) { shi.setLastScheduledConsolidationRunAttempt( null ); }
      if ( isDetachScheduleChanged ) { shi.setLastScheduledDetachRunAttempt( null ); }
      // Because the attach check uses the detach flag, turning detach on or off also clears the
      // attach run attempt.
      if ( isAttachScheduleChanged ) { shi.setLastScheduledAttachRunAttempt( null ); }
   }

   /**
    * Every condition must hold: an explicit true flag, the LOCAL type, incremental-with-full
    * storage, and a transporter whose runtime info reports FreeBSD. Example: a LOCAL repository
    * with the flag true on a non-FreeBSD host gets false.
    */
   private boolean isRunUnderElevatedPrivileges( TransporterHost transporterHost, OpenBackupRepositoryRequest request )
   {
      // The storage type is read from the request, not from the type forced in
      // saveBackupRepository, so Azure or S3 overrides never change this result.
      return ( request.getRunUnderElevatedPrivileges()!=null && request.getRunUnderElevatedPrivileges()==true ) &&
             ( BackupRepository.TYPE.LOCAL.equals( request.getType() ) ) &&
             ( BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals( request.getDataStorageType() ) ) &&
             transporterHost!=null && transporterHost.getRuntimeInfo()!=null && transporterHost.getRuntimeInfo().isFreeBsd();
   }

   /**
    * Finds the jobs that depend on the given repositories, using the ALL job filter.
    */
   public OperationCheckResponse getDependentJobs(final List<String> repositoryVidList) throws JobServiceException {
      // The request is built from the repository id list exactly as given; no filtering or
      // deduplication of ids happens here.
      GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(repositoryVidList, Job.FILTER_TYPE.ALL));
      // Only the blocking jobs are passed on, with null as the second argument and true as the
      // third.
      return new OperationCheckResponse(response.getBlockingJobs(), null, true);
   }
}
