package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.AbstractSessionContext.RECOVERY_SESSION_STATE;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract class responsible for session opening logic.
 * 
 * @param <T>
 *            the session context type
 * @param <S>
 *            the backup session type
 * @param <OpenRequest>
 *            the open request type
 * @param <OpenResult>
 *            the open result type
 *
 */
public abstract class AbstractSessionOpenService<T extends AbstractSessionContext<T, S>, S extends Session<OpenRequest, OpenResult, ?, ?, ?, ?, ?>,
OpenRequest extends Request, OpenResult extends Result> extends CommonSessionService implements SessionOpenService<T, S> {

	/**
	 * Injected by qualifier name; openBackupSession reads the open timeout from it.
	 */
	@Autowired
	@Qualifier( "SettingsService" )
	protected SettingsService settingsService;

	@Autowired
	protected SessionLoggingUtils sessionLoggingUtils;
	
    @Autowired
    protected FileSystemStructureResolver fileSystemStructureResolver;
    
	/**
	 * The lock owner object.
	 */
	private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create( "FLR session service" );

	/**
	 * Creates a new {@link Session} object based on the give
	 * {@link CreateRestoreFromBackupSessionRequest} object.
	 * 
	 * @param createSessionRequest
	 *            the {@link Session} create request object
	 * @return new {@link Session} object
	 * @throws GenericException
	 *             if a problem
	 * @throws PluginServiceException
	 *             if a problem
	 */
	protected abstract S createPluginRepositoryServiceSession(CreateRestoreFromBackupSessionRequest createSessionRequest) throws GenericException, PluginServiceException ;

	/**
	 * Creates a new open request object representing an open request.
	 * 
	 * @param considerAppScan
	 *            true, if scan required
	 * @param applicationType
	 *            application type
	 * @param operationTimeoutSeconds
	 *            the operation timeout seconds
	 * @param progressListener
	 *            the progress listener
	 * @param originalDriveUuids
	 *            the disk UUIDs
	 * @param encryptionInfo
	 *            the encryption info
	 * @return new open request object
	 */
	protected abstract OpenRequest newOpenRequest( final Boolean considerAppScan, 
			final FlrConstants.APP_TYPE applicationType, 
			final int operationTimeoutSeconds,
			final ItemProgressListener progressListener, 
			final List<String> originalDriveUuids, 
			final BackupEncryptionInfo encryptionInfo );

	/**
	 * Creates a new {@link FilesystemObjectNameResolver} object for the specified open
	 * result object.
	 * 
	 * @param openResult
	 *            the open result object
	 * @return new {@link FilesystemObjectNameResolver} object
	 */
	protected FilesystemObjectNameResolver newContextFilesystemObjectNameResolver( final OpenResult openResult ) {
		// Default gives the context a null resolver. Subclasses override to resolve names from the
		// open result.
		return null;
	}

	/**
	 * Returns the FLR session object found-flag.
	 * 
	 * @param openResult
	 *            the open result
	 * @return -1 - not found, 1 - found, 0 - no info about result found
	 */
	protected int getOpenResultFoundFlag( final OpenResult openResult ) {
		// Default 0 means no found info. It is stored on the operation when the open succeeds.
		return 0;
	}

	/**
	 * Order matters: the state check, validation, locking and session creation, the native open,
	 * then publishing as ACTIVE. Each step that touches the context re-checks for a concurrent
	 * close under the context lock.
	 */
	@Override
	public void openSession( final T sessionContext, final ItemRecoveryOperation operation, 
			final ItemProgressListener progressListener, final Boolean considerAppScan, 
			final com.company.product.services.flr.FlrConstants.APP_TYPE applicationType, final List<String> originalDriveUuids ) throws ItemRecoveryServiceException {
		String transporterName = null;
		String backupRepositoryName = null;
		// Kept outside the try so the finally block can close a session created before a failure
		// or cancel.
		S openingSession = null;

		/* Context already closed: the open is cancelled. */
		if (!setOperationStartedAndContextOpeningState(sessionContext, operation)){
            alerter.l7info("services.flr.open.cancelled", sessionContext.getUuid());
		    return;
		}

		try {
			// validate session target type
			if (!ResourceConstants.TYPE.BACKUP_OBJECT.equals(sessionContext.getTargetType())) {
				throw new FeatureNotSupportedException(
						Lang.get("services.flr.error.unknown.target" ));
			}

			// Null here fails the open, and the catch block records the reason.
			BackupObject backupObject=gr.get( BackupObject.class, sessionContext.getTargetId() );
			if(Objects.isNull(backupObject)){
				throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.object"));
			}

			final Savepoint savepoint =  gr.get( Savepoint.class, sessionContext.getSpId() );
			backupService.assertSourceReady( backupObject, savepoint );
			assertFederatedMemberUsable( backupObject, savepoint );

			/*
			 * the repository and transporter names are used as reason hints on failure
			 */
			final BackupRepository backupRepository = backupRepositoryService.getActualBackupRepository( backupObject, savepoint );
			// Read before any later step can fail, so the catch block can use them as reason
			// hints. They stay null if the failure comes earlier.
			backupRepositoryName = backupRepository.getName();
			transporterName = backupRepository.getTransporterHost().getName();

			// validate backup repository capabilities
			if (sessionContext.getHvType().equals(CommonConstants.HvType.OFFICE365) && !backupRepository.getTransporterHost().getRuntimeInfo().isSaaSRepositorySupport()) {
				throw new ItemRecoveryServiceException(Lang.get(
						"services.flr.error.java.transporter.not.installed", backupRepositoryName ));
			}

			// lock resources and create backup session
			final S session = lockResourcesAndCreateBackupSession(sessionContext);
			openingSession = session;
			// open backup session
			final OpenResult openResult  = openBackupSession( sessionContext, session, operation, progressListener, considerAppScan, applicationType, originalDriveUuids );

			// logged as done only if the context was not closed meanwhile
			if (setOperationResultAndContextActiveState( sessionContext, operation, session, openResult )) {
                alerter.l7info("services.flr.init.done", sessionContext.getUuid());
			}
		} catch (Throwable t) {
			// Searches the whole cause chain, because both lockResourcesAndCreateBackupSession and
			// openBackupSession wrap every failure. A cancel is not rethrown; the open just ends
			// CLOSED and failed.
			if (ExceptionUtils.indexOfType(t, OpenCancelledException.class) >= 0) {
				/*
				 * The open was cancelled by a concurrent close.
				 */
				synchronized (sessionContext.getLOCK()) {
					sessionContext.setState(RECOVERY_SESSION_STATE.CLOSED);
					operation.setFailed();
				}
				/* The legacy lifecycle releases the resources here. */
				if (!sessionContext.isFlrParentLockLifecycle()) {
					releaseSessionResources(sessionContext);
				}
                alerter.l7info("services.flr.open.cancelled", sessionContext.getUuid());
				return;
			}
			// For a rejected lock the chain is ItemRecoveryServiceException, then
			// LocksRejectedException, then LockServiceException, so the root cause is the lock
			// failure.
			Throwable rootCause = Utils.getRootCause(t);

			synchronized (sessionContext.getLOCK()) {
				sessionContext.setState(RECOVERY_SESSION_STATE.CLOSED);
				// default short reason to show
				String message = Utils.getMessage(t);
				operation.setFailed().setReason(message);
				if (message!=null) {
					// reasons that require to show hint of those to user
					switch (message) {
					case "TRANSPORTER_UNAVAILABLE":
						operation.setReasonHint(transporterName==null?Lang.get("common.na"):transporterName);
						break;

					case "OTHER":
						operation.setReasonHint(backupRepositoryName==null?Lang.get("common.na"):backupRepositoryName);
						break;

					default:
						break;
					}
				}
				if (sessionContext instanceof FlrSessionContext) {
					// custom issue - LOCKED
					if (rootCause instanceof LockServiceException) {
						// Overrides the reason set above for file-level contexts only.
						operation.setReason("LOCKED");
						/*
						 * the hint names the activity blocking the rejected locks
						 */
						String activity = LockUtils.getBlockingActivity(getRejectedLocks(t, sessionContext), null);
						operation.setReasonHint((activity==null)?Lang.get("common.na"):activity);
					}
				}
			}
			// Under the parent lifecycle the finally block does the release, since the state is
			// CLOSED by now.
			if (!sessionContext.isFlrParentLockLifecycle()) {
				releaseSessionResources(sessionContext);
			}
            alerter.l7info("services.flr.exception", sessionContext.getUuid(), operation.getReason());
			// Every non-cancel failure is rethrown wrapped, even when t is already an
			// ItemRecoveryServiceException.
			throw new ItemRecoveryServiceException( t );
		} finally {
			/*
			 * Drop the open-in-progress flag. For the parent lifecycle, a context
			 * closed during the open gets the opening session attached (if it has
			 * none) and its resources are closed here.
			 */
			boolean closed;
			synchronized (sessionContext.getLOCK()) {
				// True both after a concurrent close and after this open failed, because both
				// catch paths set CLOSED. It is only true under the parent lifecycle.
				closed = sessionContext.isFlrParentLockLifecycle() && RECOVERY_SESSION_STATE.CLOSED.equals(sessionContext.getState());
				// A session already on the context is not replaced. Attaching the opening one lets
				// the closing below see it.
				if (closed && openingSession != null && sessionContext.getSession() == null) {
					sessionContext.setSession( openingSession );
				}
				sessionContext.setFlrOpenInProgress( false );
			}
			if (closed) {
				// Called outside the context lock.
				closeFlrSessionResources(sessionContext, openingSession);
			}
		}
	}

	/**
	 * Sets the operation to started state and context to opening one. Returns
	 * false if the context is already closed.
	 * 
	 * @param operation
	 *            the recovery operation.
	 * @return true - operation can be started, false - the context is already
	 *         closed.
	 * @throws ItemRecoveryServiceException
	 *             if the context is not in the initial state
	 */
	private boolean setOperationStartedAndContextOpeningState(final T sessionContext, final ItemRecoveryOperation operation) throws ItemRecoveryServiceException {
		synchronized (sessionContext.getLOCK()) {
			// Marked started even when the open is then refused.
			operation.setStarted();
			// verify whether context already closed
			final RECOVERY_SESSION_STATE state = sessionContext.getState();
			// CLOSED means a close came first. The caller returns quietly without an exception.
			if (RECOVERY_SESSION_STATE.CLOSED.equals( state )) {
				// the session context is closed 
				operation.setFailed();
				return false;
			} else if ( !RECOVERY_SESSION_STATE.INITIAL.equals( state ) ) {
				// only INITIAL state session can be opened
				String reason = Lang.get( "services.flr.error.session.state.is.not.active" );
				operation.setFailed().setReason( reason );
				throw new ItemRecoveryServiceException( reason );

			}
			sessionContext.setState( RECOVERY_SESSION_STATE.OPENING );
			// contexts without OLR support use the parent lock lifecycle
			if ( !sessionContext.isOlrSupport() ) {
				sessionContext.setFlrParentLockLifecycle( true );
				sessionContext.setFlrOpenInProgress( true );
			}
			return true;
		}
	}

	private S lockResourcesAndCreateBackupSession( final T sessionContext ) throws ItemRecoveryServiceException {
		try {

			// Read again rather than passed in. A savepoint is required here, unlike in
			// openSession.
			BackupObject backupObject=gr.get( BackupObject.class, sessionContext.getTargetId() );
			if(Objects.isNull(backupObject)){
				throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.object"));
			}

			final Savepoint savepoint =  gr.get( Savepoint.class, sessionContext.getSpId());
			if ( Objects.isNull(savepoint) ) {
				throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.sp"));
			}
			assertFederatedMemberUsable( backupObject, savepoint );

			// silently update the BR in order to avoid outdated data for BR for example state
			BackupRepository backupRepository =  backupRepositoryService.getActualBackupRepository( backupObject, savepoint );
			// The refresh can change the repository, so the re-attached instance is used for the
			// state checks that follow.
			backupService.discover( DiscoverBackupRepositoryRequest.buildSilentSyncRefresh( backupRepository ) );
			// re-attach as it was updated by BR discovery refresh
			backupRepository = gr.reattach(backupRepository);

			// interrupt a running space reclaim on the repository if it can be interrupted
			if ( backupRepository.getStateInfo().canBeInterrupted() ) {
				InterruptSpaceReclaimRequest request = new InterruptSpaceReclaimRequest()
						.setBr( backupRepository )
						.setReason( Lang.get( "services.backup.maintenance.stop.reason.by.recovery.session" ) );
				// If a running reclaim cannot be stopped, the open fails.
				if ( !backupService.interruptSpaceReclaim( request ) ) {
					throw new ItemRecoveryServiceException( Lang.get( "services.flr.error.br.not.attached" ) );
				}
			}

			final String proxyTransporterVid = sessionContext.getProxyTransporterVid();
			// A null proxy VID means no proxy transporter is locked or sent.
			final TransporterHost proxyTransporter = Objects.nonNull(proxyTransporterVid) ? ( TransporterHost ) InventoryUtils.get( gr, proxyTransporterVid ):null;

			lockSessionResources( sessionContext, backupRepository.getTransporterHost().getId(), proxyTransporter, backupObject, savepoint );

	        alerter.l7info("services.flr.opening.backup.session", sessionContext.getUuid(), backupObject.getName(), savepoint.getUuid(),
					backupRepository.getName(), backupRepository.getUuid(),
					backupRepository.getTransporterHost().getHost(),
					(proxyTransporter==null?null:proxyTransporter.getHost()) );

			// create backup session
			final CreateRestoreFromBackupSessionRequest createSessionRequest = createRestoreFromBackupSessionRequest( backupRepository, backupObject, savepoint, proxyTransporter );
			createSessionRequest.setSessionUuid( sessionContext.getUuid() );
			// The plugin session carries the context UUID. A null session from the plugin is an
			// error.
			return createBackupSession( createSessionRequest );
		} catch ( Throwable t ) {
			// Also wraps OpenCancelledException. openSession therefore finds it by searching the
			// cause chain.
			throw new ItemRecoveryServiceException( t );
		}
	}

	/**
	 * Acquires the session resources (the savepoint locks, the proxy transporter
	 * locks and the transporter load request) and publishes them on the session
	 * context. Resources that were not published are released. Throws
	 * {@link OpenCancelledException} if the context was closed meanwhile.
	 */
	private void lockSessionResources(final T sessionContext,
			final Long transporterId, @N final TransporterHost proxyTransporter,
			final BackupObject backupObject, final Savepoint savepoint) throws Exception {
		LockContainer locks = null;
		Long loadRequestId = null;
		boolean published = false;
		boolean closed = false;
		try {
			// Assigned before the grant check so that locks granted in part are still released by
			// the finally block.
			locks = sessionContext.isFlrParentLockLifecycle()
					? backupService.lockSavepointForFlrSession(savepoint, backupObject, DEFAULT_LOCK_OWNER)
					: backupService.lockSavepointForGuestItemRecoverySession(savepoint, backupObject, DEFAULT_LOCK_OWNER);

			try {
				assertGuestItemRecoverySessionLockGranted(locks);
			} catch (final LockServiceException e) {
				/*
				 * carry the lock set so the rejected locks can be reported
				 */
				throw new LocksRejectedException(locks, e);
			}

			if (proxyTransporter != null) {
				LockContainer proxyLocks = lockProxyTransporterForSession(proxyTransporter, DEFAULT_LOCK_OWNER);
				// Merged before the assert so a rejection reports, and releases, the savepoint
				// locks together with the proxy locks.
				locks = LockContainer.mergeSuccessfulLocks(locks, proxyLocks);
				try {
					LockUtils.assertLocked(proxyLocks);
				} catch (final LockServiceException e) {
					throw new LocksRejectedException(locks, e);
				}
			}

			// If this throws, loadRequestId stays null and only the locks are released.
			loadRequestId = assignSessionTransporterLoad(transporterId, proxyTransporter, backupObject);
			alerter.l7info( "services.flr.transporter.load.satisfied", loadRequestId );

			// Published only if no close happened meanwhile. A close that runs after this sees the
			// resources on the context and releases them.
			synchronized (sessionContext.getLOCK()) {
				closed = RECOVERY_SESSION_STATE.CLOSED.equals(sessionContext.getState());
				if (!closed) {
					sessionContext.setLocks(locks).setTransporterLoadRequestId(loadRequestId);
					published = true;
				}
			}
		} finally {
			// Covers failure, rejection and a concurrent close alike, so unpublished resources are
			// never left held.
			if (!published) {
				releaseResourcesQuietly(sessionContext.getTargetType(), loadRequestId, locks);
			}
		}
		// Thrown after the finally block, so the resources are already released when the cancel
		// reaches openSession.
		if (closed) {
			throw new OpenCancelledException();
		}
	}

	/**
	 * Resolves the lock set blockages should be read from: the set carried by a
	 * {@link LocksRejectedException} in the failure chain, or else the session
	 * context's locks.
	 */
	private LockContainer getRejectedLocks(final Throwable failure, final T sessionContext) {
		final int index = ExceptionUtils.indexOfType(failure, LocksRejectedException.class);
		if (index >= 0) {
			return ((LocksRejectedException) ExceptionUtils.getThrowableList(failure).get(index)).getLocks();
		}
		// With no LocksRejectedException in the chain, blockages are read from the locks already
		// published on the context.
		return sessionContext.getLocks();
	}

	void assertFederatedMemberUsable( final BackupObject backupObject, final Savepoint savepoint ) throws Exception  {
		// Applies only to federated repositories. A null re-attached object or a null repository
		// skips the check.
		gr.read(() -> {
			final BackupObject localBackupObject = gr.reattach(backupObject);
			final BackupRepository repository = localBackupObject == null ? null : localBackupObject.getRepository();

			if (repository != null && BackupRepository.TYPE.FEDERATED == repository.getType()) {
				final Long memberId = savepoint == null ? null : savepoint.getActualRepositoryId();
				final BackupRepository member = memberId == null ? null
						: gr.get( BackupRepository.class, memberId );

				// A missing savepoint or member id also ends here.
				if (member == null) {
					throw new ItemRecoveryServiceException(Lang.get("services.flr.error.sp.member.unknown"));
				} else if (!Boolean.TRUE.equals( member.getStateInfo().getAttached())) {
					throw new ItemRecoveryServiceException(Lang.get("services.flr.error.br.not.attached"));
				}
			}
		});
	}

	CreateRestoreFromBackupSessionRequest createRestoreFromBackupSessionRequest(final BackupRepository backupRepository, final BackupObject backupObject, final Savepoint savepoint, final TransporterHost proxyTransporter) throws Exception {
		final CreateRestoreFromBackupSessionRequest createSessionRequest = new CreateRestoreFromBackupSessionRequest(
				PluginDtoHelperService.toPluginType(gr, backupRepository, false ),
				backupObject.getUuid(),
				savepoint.getUuid());

		if ( Objects.nonNull(proxyTransporter ) ) {
			createSessionRequest.setProxyTransporterHostInfo( PluginDtoHelperService.toPluginType( proxyTransporter ) );
		}

		createSessionRequest.setSourceType( BackupDiscoveryUtils.toPluginType( backupObject.getSourceType() ) );
		return createSessionRequest;
	}

	private S createBackupSession(final CreateRestoreFromBackupSessionRequest createSessionRequest) throws PluginServiceException, GenericException, ItemRecoveryServiceException {
		S session = createPluginRepositoryServiceSession( createSessionRequest );
		if(Objects.isNull(session)){
			throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.created"));
		}

		return session;
	}

	private OpenResult openBackupSession(final T sessionContext, final S session, final ItemRecoveryOperation operation, final ItemProgressListener progressListener, final Boolean considerAppScan, final com.company.product.services.flr.FlrConstants.APP_TYPE applicationType, final List<String> originalDriveUuids) throws ItemRecoveryServiceException {
		// the application type is converted only for OLR capable sessions
		final FlrConstants.APP_TYPE trgAppType = sessionContext.isOlrSupport() ? CommonSessionServiceUtils.convertApplicationType( applicationType ) : null;
		// 3600 seconds (one hour) is the default when the setting is missing.
		int operationTimeoutSeconds = settingsService.getIntegerValue("system.plugin.flr.operation.timeout.seconds", 3600);

		OpenRequest request = null;
		boolean closed;
		// The request is registered under the lock only if not closed, so a close sees the
		// operation in the context's map.
		synchronized (sessionContext.getLOCK()) {
			closed = RECOVERY_SESSION_STATE.CLOSED.equals(sessionContext.getState());
			if (!closed) {
				request = newOpenRequest(considerAppScan,
						trgAppType, operationTimeoutSeconds, progressListener, originalDriveUuids,
						sessionContext.getBackupEncryptionInfo());
				operation.setRequest(request);
				sessionContext.getOperations().put(operation.getId(), operation);
			}
		}
		try {
			if (closed) {
				// Thrown inside the try so the legacy path still closes the backup session.
				throw new OpenCancelledException();
			}
            alerter.l7info("services.flr.init.session", sessionContext.getUuid(),
					operationTimeoutSeconds);
			final OpenResult openResult = session.open( request );
			// no disks in the result means the restore disks were not mounted
			if ( openResult instanceof FlrOpenResult ) {
				FlrDisk[] disks = ( ( FlrOpenResult )openResult ).getDisks();
				// An empty or null disk array means no restore disk was mounted.
				if ( Objects.isNull( disks ) || disks.length == 0 ) {
					throw new RtsItemRecoveryServiceException(
							Lang.get( "services.rts.error.disks.not.mount" ),
							AgentServiceConstants.REASON.GENERIC );
				}
				reportUnmountedPartitions( sessionContext.getUuid(), disks );
				// log
				sessionLoggingUtils.logFlrOpenResult( ( ( FlrOpenResult ) openResult ) );

				alerter.l7info("services.rts.init.session.result.fss", SerializationUtils.getSharedGsonInstance().toJson(sessionContext.getFileSystemStructureState()));
				fileSystemStructureResolver.resolveFLRResult(((FlrOpenResult)openResult), sessionContext.getFileSystemStructureState());
			}

			if ( Objects.isNull( openResult ) ) {
				throw new ItemRecoveryServiceException( Lang.get( "services.flr.error.no.open.result" ) );
			}

			return openResult;
		} catch ( Throwable t ) {
			// legacy lifecycle closes the backup session on open failure
			if (!sessionContext.isFlrParentLockLifecycle()) {
				try {
					session.close();
				} catch (Throwable t1) {
					alerter.error(t1);
				}
			}

			// Every failure leaves wrapped, including the cancel.
			throw new ItemRecoveryServiceException( t );
		}
	}

	/**
	 * Reports partitions whose mount failed.
	 * 
	 * @param sessionUuid
	 *            the session UUID
	 * @param disks
	 *            the disks of the opened session
	 */
	private void reportUnmountedPartitions(final String sessionUuid, final FlrDisk[] disks) {
		// Null disks, null partitions and empty mount errors are skipped. Mount failures are only
		// warned about and never fail the open.
		for (final FlrDisk disk : disks) {
			if (Objects.isNull(disk) || Objects.isNull(disk.getPartitions()))
				continue;
			for ( final FlrPartition partition : disk.getPartitions() ) {
				if (Objects.isNull(partition) || Objects.isNull(partition.getMountError()) || partition.getMountError().isEmpty()) {
					continue;
				}
				alerter.l7warn( "services.flr.partition.mount.failed", sessionUuid,
						partition.getDevicePath(),
						partition.getType(),
						partition.getMountError()
						);
			}
		}
	}

	private boolean setOperationResultAndContextActiveState(final T sessionContext, final ItemRecoveryOperation operation, final S session, final OpenResult openResult) {
		synchronized (sessionContext.getLOCK()) {
			// A close won the race. The open result is dropped and the operation is not marked
			// succeeded.
			if (RECOVERY_SESSION_STATE.CLOSED.equals(sessionContext.getState())) {
				// lost the open-vs-close race, the session is not attached to the context
			} else {
				sessionContext.setSession( session )
						.setState( RECOVERY_SESSION_STATE.ACTIVE )
						.setResolver( newContextFilesystemObjectNameResolver( openResult ) );
				operation.setResult( openResult ).setSucceeded().setFound( getOpenResultFoundFlag( openResult ) );
				return true;
			}
		}
		// The caller's finally block attaches this session and closes the resources.
		if (sessionContext.isFlrParentLockLifecycle()) {
			// parent lifecycle: the session is closed when the open finishes
			return false;
		}
		// legacy lifecycle: close the session and release the resources here
		alerter.l7warn("services.flr.open.raced.close", sessionContext.getUuid());
		// The legacy close already ran and found no session, so this open must close and release
		// its own resources.
		try {
			session.close();
		} catch (Throwable t) {
			alerter.error(t);
		}
		releaseSessionResources( sessionContext );
		return false;
	}

	/*
	 * The lock set carrying the granted locks plus the rejection cause.
	 */
	private static final class LocksRejectedException extends ItemRecoveryServiceException {

		private static final long serialVersionUID = 1L;

		/**
		 * Transient, so a serialized copy carries no locks and getLocks returns null.
		 */
		private final transient LockContainer locks;

		LocksRejectedException(final LockContainer locks, final LockServiceException cause) {
			super(cause);
			this.locks = locks;
		}

		LockContainer getLocks() {
			return locks;
		}
	}

	/**
	 * The open was cancelled by close before the open result was recorded.
	 */
	private static final class OpenCancelledException extends ItemRecoveryServiceException {

		private static final long serialVersionUID = 1L;
	}

	/**
	 *
	 * Reason codes for open failures.
	 *
	 */
	private static final String TRANSPORTER_UNAVAILABLE = "TRANSPORTER_UNAVAILABLE";
	private static final String OTHER = "OTHER";
	private static final String LOCKED = "LOCKED";
}
