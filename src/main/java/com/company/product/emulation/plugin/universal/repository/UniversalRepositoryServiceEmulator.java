/*
 * Emulates a backup repository on the local file system: each repository is a folder named by
 * REPO_FOLDER under a path derived from the repository settings, holding one JSON metadata file
 * that lists backup objects and their savepoints. Repository calls resolve that path, take a
 * per-UUID lock from static tables shared by every instance, and read the metadata through
 * MetadataStore, which keeps one live model per file and writes it back on a timer, on flush, on
 * eviction or at JVM shutdown. Read calls hand out Gson round-trip copies, while write calls
 * change the live model from getMetadata and then pass that same object to updateRepo. Detached
 * repository UUIDs sit in a static set that several read and write calls refuse, until create,
 * open, attach or destroy clears them. Maintenance, restore sessions and reported statistics are
 * simulated with sleeps, random states and fixed numbers.
 */
package com.company.product.emulation.plugin.universal.repository;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DATA_STORAGE_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.SAVEPOINT_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.TYPE;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.BackupObjectCheckRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectsResponse;
import com.company.product.api.plugin.features.repository.call.GetFoldersResponse;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.ReleaseBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest.MaintenanceListener.STATE;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryStartMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.SavepointDestroyInfo;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.call.UpdateSavepointMetadataRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.generic.repository.model.GenericPluginBackupObject;
import com.company.product.api.plugin.plugins.generic.repository.model.GenericPluginSavepoint;
import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Triplet;
import com.company.product.emulation.filelevel.FileLevelEmulatedFlrSession;
import com.company.product.emulation.flr.FlrEmulatedSession;
import com.company.product.emulation.flr.Office365EmulatedSession;
import com.company.product.emulation.flr.VirtualMountEmulatedSession;
import com.company.product.emulation.nas.NasEmulatedFlrSession;
import com.company.product.emulation.plugin.universal.PluginBackupObjectTypes;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.InstanceCreator;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;

import static com.company.product.api.plugin.features.repository.RepositoryConstants.REPOSITORY_CALL_ERROR.CALL_STOPPED;

/**
 * Holds no repository state of its own beyond the injected services; locks, detach marks and
 * metadata caches are static, so separate instances see the same repositories.
 */
public class UniversalRepositoryServiceEmulator implements RepositoryService {

	
	
	
	/**
	 * When true, getBackupObjects fails with OTHER whenever the random value is above 0.7, about
	 * 30% of calls, and getBackupObject when it is above 0.99, about 1% of calls.
	 */
	private static final boolean EMULATE_INCONSISTENT = false;
	
	private static final boolean EMULATE_MAINTENANCE_FAIL = false;
	
	/**
	 * When true, startMaintenance runs Integer.MAX_VALUE one-second progress steps instead of 30,
	 * so in practice it ends only when the request is stopped.
	 */
	private static final boolean EMULATE_ENDLESS_REPO_MAINTENANCE = false;
	
	/**
	 * When true, startBackupObjectMaintenance runs Integer.MAX_VALUE one-second steps instead of
	 * 20, so in practice it ends only when the request is stopped.
	 */
	private static final boolean EMULATE_ENDLESS_BO_MAINTENANCE = false;

	
	/**
	 * detach() asks Gson for the abstract AbstractPluginBackupObject, which it can only build
	 * through the registered PluginBackupObjectTypes factory. A Microsoft 365 backup object lists
	 * its savepoints as the abstract AbstractPluginSavepoint, which is read as a generic savepoint.
	 */
	private static final Gson gson = SerializationUtils.createGsonSerializer()
			.registerTypeAdapterFactory (PluginBackupObjectTypes.factory())
			.registerTypeAdapter (AbstractPluginSavepoint.class, (InstanceCreator <AbstractPluginSavepoint>) type -> new GenericPluginSavepoint()).create();

	
	
	/**
	 * Size in chars of the BufferedReader that readMetadata wraps around the metadata file: 1024 *
	 * 1024 = 1,048,576.
	 */
	private static final int METADATA_READ_BUFFER = 1024 * 1024;

	
	/**
	 * UUIDs of repositories under an exclusive lock. Both this set and repoSharedLocks are read
	 * and changed only while holding this set's monitor in lock and unlock, so the two tables
	 * always change together.
	 */
	private static final Set <String> repoExclusiveLocks = Collections.synchronizedSet (new HashSet <String> (5));
	
	/**
	 * Count of shared holders per repository UUID; an exclusive lock is granted only while the
	 * count is missing or zero.
	 */
	private static final Map <String, Integer> repoSharedLocks = Collections.synchronizedMap (new HashMap <String,
			Integer> (5));
	
	/**
	 * UUIDs marked by detach(); getBasicStats, the backup object reads and the backup destroy
	 * calls answer OTHER for these.
	 */
	private static final Set <String> detachedRepos = Collections.synchronizedSet (new HashSet <String> (4));

	
	/**
	 * Fixed figures placed in successful query responses in place of measured ratios; the
	 * deduplicated size is 100 * 1000 = 100,000.
	 */
	public static final int REPORTED_COMPRESSION_RATIO = 4999;
	public static final int REPORTED_DEDUPLICATION_RATIO = 4999;
	public static final long REPORTED_DEDUPLICATED_SIZE = 100 * 1000;

	/**
	 * How many times a Gson copy or dump is retried when a list changes under the serializer and
	 * throws ConcurrentModificationException; after the fifth such failure the caller gets null.
	 */
	private static final int SERIALIZE_ATTEMPTS = 5;

	private LogService ls;
	private ProductMetadataService pms;
	private LocalizationService locs;
	private Logger log;

	/**
	 * Every repository keeps metadata.txt and its self-backup file copies in this subfolder of the
	 * path from resolvePath.
	 */
	private static final String REPO_FOLDER = "NakivoBackups";
	private static final String METADATA_FILENAME = "metadata.txt";

	public UniversalRepositoryServiceEmulator (LogService ls, ProductMetadataService pms, LocalizationService locs) {
		this.ls = ls;
		this.pms = pms;
		this.locs = locs;
		log = ls.getDefaultLogger();
	}


	/**
	 * Creates the repository folder and a fresh metadata file under an exclusive lock. The
	 * returned UUID is a new random one, not br.getUuid(). A readable, writable folder that
	 * already holds metadata.txt yields REPO_EXIST, a folder without read or write access
	 * PATH_INSUFFICIENT_PERMISSION, any failure while creating a missing folder PATH_NOT_EXIST,
	 * and other exceptions OTHER.
	 */
	@Override
	public RepositoryQueryResponse create (PluginBackupRepository br) {
		RepositoryQueryResponse result;
		boolean locked = false;
		try {

			
			// lock() tries ten times with five-second pauses, so a repository held elsewhere makes
			// this call wait about 50 seconds before answering OTHER.
			locked = lock (br, false);
			
			if (!locked) return new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);

			// Creating a repository clears any earlier detach mark for the requested UUID.
			synchronized (detachedRepos) { detachedRepos.remove (br.getUuid()); }

			
			// Half-second delay while the lock is held; open, attach and repairRepository wait the
			// same way.
			Utils.sleepPeacefully (500);

			
			String path = resolvePath (br);
			File folder = new File (path, REPO_FOLDER), metadataFile = new File (folder, METADATA_FILENAME);

			
			if (folder.exists()) {
				if (folder.canRead() && folder.canWrite()) {
					if (metadataFile.exists())
						result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.REPO_EXIST);
					else {
						
						BackupEmulatorMetadata metadata = new BackupEmulatorMetadata (UUID.randomUUID()
								.toString(), Collections.emptyList());
						// initialize writes the file at once, replaces the cached model for this
						// path and clears a destroyed mark left by an earlier destroy, so the
						// store accepts updates again.
						MetadataStore.of (metadataFile).initialize (metadata);
						result = new RepositoryQueryResponse (metadata.getUuid(), metadataFile.getFreeSpace(),
								metadataFile.getTotalSpace(), 0L, 0L, REPORTED_DEDUPLICATED_SIZE, 0L,
								br.getDataStorageType(), br.getCompression(), br.getUseDeduplication(),
								REPORTED_COMPRESSION_RATIO, REPORTED_DEDUPLICATION_RATIO, new DateTime().getMillis());
					}
				} else result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
						.PATH_INSUFFICIENT_PERMISSION);
			} else {
				
				// If the folder cannot be made, initialize throws while writing and the catch
				// below answers PATH_NOT_EXIST.
				folder.mkdirs();
				try {
					
					BackupEmulatorMetadata metadata = new BackupEmulatorMetadata (UUID.randomUUID()
							.toString(), Collections.emptyList());
					MetadataStore.of (metadataFile).initialize (metadata);
					result = new RepositoryQueryResponse (metadata.getUuid(), metadataFile.getFreeSpace(),
							metadataFile.getTotalSpace(), 0L, 0L, REPORTED_DEDUPLICATED_SIZE, 0L,
							br.getDataStorageType(), br.getCompression(), br.getUseDeduplication(),
							REPORTED_COMPRESSION_RATIO, REPORTED_DEDUPLICATION_RATIO, new DateTime().getMillis());
				}
				catch (Throwable t) {
					t.printStackTrace();
					result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.PATH_NOT_EXIST);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
		}
		finally {
			// Release only what was acquired: the lock is not reentrant, and unlock removes the
			// exclusive entry for the UUID whoever took it.
			if (locked) unlock (br, false);
		}
		return result;
	}

	/**
	 * Opens an existing repository through the cached store and accepts whatever UUID the metadata
	 * carries, clearing the detach mark for that UUID. A missing folder, or a readable folder
	 * without metadata.txt, leaves result null and falls through to the on-demand creation below;
	 * unreadable metadata maps to REPO_CORRUPTED.
	 */
	@Override
	public RepositoryQueryResponse open (PluginBackupRepository br) {
		RepositoryQueryResponse result = null;
		boolean locked = false;
		try {

			
			locked = lock (br, false);

			
			if (!locked) return new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);

			
			Utils.sleepPeacefully (500);

			
			String path = resolvePath (br);
			File folder = new File (path, REPO_FOLDER), metadataFile = new File (folder, METADATA_FILENAME);

			
			if (folder.exists()) {
				if (folder.canRead() && folder.canWrite()) {
					if (metadataFile.exists()) {
						

						
						// model() reads the file only on the first access for this path; later
						// calls return the same cached object, a cached null included.
						BackupEmulatorMetadata metadata = MetadataStore.of (metadataFile).model();
						if (metadata != null) {
							// Free and total space come from the disk; the other sizes are
							// constants. The L on the last factor makes only the final
							// multiplication long: 10 * 1000 * 1000 = 10,000,000 fits in an int,
							// then * 1000L gives 10,000,000,000 without overflow.
							result = new RepositoryQueryResponse (metadata.getUuid(),
									metadataFile.getFreeSpace(), metadataFile.getTotalSpace(),
									10 * 1000 * 1000 * 1000L, 500 * 1000 * 1000L, 10 * 1000 * 1000 * 1000L,
									REPORTED_DEDUPLICATED_SIZE, br.getDataStorageType(), br.getCompression(),
									br.getUseDeduplication(), REPORTED_COMPRESSION_RATIO, REPORTED_DEDUPLICATION_RATIO,
									new DateTime().getMillis());

							synchronized (detachedRepos) { detachedRepos.remove (metadata.getUuid()); }
						} else
							result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
									.REPO_CORRUPTED);
					}
				} else result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
						.PATH_INSUFFICIENT_PERMISSION);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
		}
		finally {
			if (locked) unlock (br, false);
		}
		if (result != null) return result;

		// Missing repository: cloud-backed ones are created on demand once the lock is released
		return br.isCloudStorage() || br.getType() == TYPE.AZURE_BLOB ? create (br)
				: new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);
	}

	/**
	 * Same flow as open, but the metadata must carry br.getUuid(); a file of another repository
	 * answers OTHER. Like create, it clears the detach mark for br.getUuid() before any check.
	 */
	@Override
	public RepositoryQueryResponse attach (PluginBackupRepository br) {
		RepositoryQueryResponse result = null;
		boolean locked = false;
		try {

			
			locked = lock (br, false);
			if (!locked) return new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);

			synchronized (detachedRepos) { detachedRepos.remove (br.getUuid()); }

			
			Utils.sleepPeacefully (500);

			
			String path = resolvePath (br);
			File folder = new File (path, REPO_FOLDER), metadataFile = new File (folder, METADATA_FILENAME);

			
			if (folder.exists()) {
				if (folder.canRead() && folder.canWrite()) {
					if (metadataFile.exists()) {
						

						
						BackupEmulatorMetadata metadata = MetadataStore.of (metadataFile).model();
						if (metadata != null) {
							if (br.getUuid().equals (metadata.getUuid()))
								result = new RepositoryQueryResponse (metadata.getUuid(),
										metadataFile.getFreeSpace(), metadataFile.getTotalSpace(),
										10 * 1000 * 1000 * 1000L, 500 * 1000 * 1000L, 10 * 1000 * 1000 * 1000L,
										REPORTED_DEDUPLICATED_SIZE, br.getDataStorageType(), br.getCompression(),
										br.getUseDeduplication(), REPORTED_COMPRESSION_RATIO,
										REPORTED_DEDUPLICATION_RATIO, new DateTime().getMillis());
							else
								result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
						} else
							result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
									.REPO_CORRUPTED);
					}
				} else result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
						.PATH_INSUFFICIENT_PERMISSION);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
		}
		finally {
			if (locked) unlock (br, false);
		}
		if (result != null) return result;

		// Missing repository: cloud-backed ones are created on demand once the lock is released
		return br.isCloudStorage() || br.getType() == TYPE.AZURE_BLOB ? create (br)
				: new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);
	}

	/**
	 * Marks the repository detached and evicts its store: pending changes are flushed and the
	 * cached model dropped, so the next access rereads the file. A BackupEmulatorMetadata a caller
	 * still holds from before is then stale, and updateRepo refuses it because the new store reads
	 * a different instance. No lock is taken.
	 */
	@Override
	public RepositoryResponse detach (PluginBackupRepository br) {
		synchronized (detachedRepos) { detachedRepos.add (br.getUuid()); }
		
		MetadataStore.evict (metadataFile (br));
		return new RepositoryResponse();
	}

	/**
	 * A detached repository answers OTHER; otherwise getMetadata does the checks and the disk
	 * holding metadata.txt gives free and total space.
	 */
	@Override
	public RepositoryQueryResponse getBasicStats (PluginBackupRepository br) {

		
		synchronized (detachedRepos) {
			if (detachedRepos.contains (br.getUuid()))
				return new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
		}

		
		Triplet <BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata (br);
		// getTwo() is null exactly when getMetadata failed, and then getThree() holds the error
		// response.
		if (result.getTwo() == null) return result.getThree();
		BackupEmulatorMetadata metadata = result.getOne();
		File f = result.getTwo();

		
		return new RepositoryQueryResponse (metadata.getUuid(), f.getFreeSpace(),
				f.getTotalSpace(), 10 * 1000 * 1000 * 1000L, 500 * 1000 * 1000L, 10 * 1000 * 1000 * 1000L,
				REPORTED_DEDUPLICATED_SIZE, br.getDataStorageType(), br.getCompression(), br.getUseDeduplication(),
				REPORTED_COMPRESSION_RATIO, REPORTED_DEDUPLICATION_RATIO, new DateTime().getMillis());
	}

	/**
	 * Deletes the repository folder under an exclusive lock. Deletion goes ahead when metadata.txt
	 * is missing, unreadable, or carries br.getUuid(); metadata of another repository answers
	 * OTHER, and a missing folder counts as success.
	 */
	@Override
	public RepositoryResponse destroy (PluginBackupRepository br) {
		RepositoryResponse result;
		boolean locked = false;
		try {

			
			locked = lock (br, false);
			if (!locked) return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);

			synchronized (detachedRepos) { detachedRepos.remove (br.getUuid()); }

			
			String path = resolvePath (br);
			File folder = new File (path, REPO_FOLDER), metadataFile = new File (folder, METADATA_FILENAME);

			
			if (folder.exists()) {
				if (folder.canRead() && folder.canWrite()) {
					if (metadataFile.exists()) {
						

						
						BackupEmulatorMetadata metadata = MetadataStore.of (metadataFile)
								.model();
						if (metadata == null || br.getUuid().equals (metadata.getUuid())) {
							// discard runs before the delete so the store becomes a tombstone:
							// flushes write nothing, later updateRepo calls are refused, and cloud
							// provisioning in getMetadata does not bring the repository back until
							// create initializes it again.
							MetadataStore.discard (metadataFile);
							FileUtils.deleteDirectory (folder);
							result = new RepositoryResponse();
						} else result = new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
					} else {
						
						MetadataStore.discard (metadataFile);
						FileUtils.deleteDirectory (folder);
						result = new RepositoryResponse();
					}
				} else result = new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
						.PATH_INSUFFICIENT_PERMISSION);
			} else
				
				result = new RepositoryResponse();
		}
		catch (Exception e) {
			e.printStackTrace();
			result = new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
		}
		finally {
			if (locked) unlock (br, false);
		}
		return result;
	}

	/**
	 * Removes one backup object from the live metadata and marks the model for the next flush; an
	 * unknown backup UUID changes nothing and still succeeds.
	 */
	@Override
	public RepositoryResponse destroyBackup (PluginBackupRepository br, String backupUuid, SOURCE_TYPE type) {

		RepositoryResponse result;
		boolean locked = false;
		try {

			
			// getMetadata runs before the lock; it returns the store's live model, not a copy, and
			// updateRepo later accepts it only if the store still holds that same object.
			Triplet <BackupEmulatorMetadata, File, RepositoryQueryResponse> metadata = getMetadata (br);
			if (metadata.getTwo() == null) return metadata.getThree();

			
			locked = lock (br, false);
			if (!locked) return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);

			
			synchronized (detachedRepos) {
				if (detachedRepos.contains (br.getUuid()))
					return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
			}

			
			BackupEmulatorMetadata md = metadata.getOne();
			Map <String, AbstractPluginBackupObject> boMap = md.getMap();
			if (boMap.containsKey (backupUuid)) {
				md.deleteObject (backupUuid);
			}

			
			// updateRepo only marks the model dirty; the periodic flush, an eviction or the
			// shutdown hook writes it, so success here does not mean the file already changed.
			RepositoryResponse ur = updateRepo (br, md);
			if (!ur.isSuccess()) return ur;

			
			result = new RepositoryResponse();
		}
		finally {
			if (locked) unlock (br, false);
		}
		return result;
	}

	/**
	 * Removes the requested savepoints from one backup object, matching UUIDs through a set so
	 * each savepoint costs one lookup. A GenericPluginSavepoint also loses the file named after it
	 * in the repository folder, which is where createSelfBackup puts its copies. Unknown backup or
	 * savepoint UUIDs are skipped and the call still succeeds.
	 */
	@Override
	public RepositoryResponse destroyBackupSavepoints (DestroyBackupSavepointsRequest request, SOURCE_TYPE type) {

		RepositoryResponse result;
		boolean locked = false;
		PluginBackupRepository br = request.getBackupRepository();
		try {

			
			Triplet <BackupEmulatorMetadata, File, RepositoryQueryResponse> metadata = getMetadata (br);
			if (metadata.getTwo() == null) return metadata.getThree();

			
			locked = lock (br, false);
			if (!locked) return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);

			
			synchronized (detachedRepos) {
				if (detachedRepos.contains (br.getUuid()))
					return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
			}

			
			BackupEmulatorMetadata md = metadata.getOne();
			Map <String, AbstractPluginBackupObject> boMap = md.getMap();
			if (boMap.containsKey (request.getBackupUuid())) {
				AbstractPluginBackupObject bo = boMap.get (request.getBackupUuid());

				
				List <? extends AbstractPluginSavepoint> savepoints = bo.getSavepoints();
				List <String> uuidList = new ArrayList <> (request.getSpDestroyList().size());
				uuidList.addAll (
						request.getSpDestroyList().stream().map (SavepointDestroyInfo::getUuid)
								.collect (Collectors.toList()));

				Set <String> spUuidSet = new HashSet <> (uuidList);

				for (Iterator <? extends AbstractPluginSavepoint> iterator = savepoints.iterator(); iterator
						.hasNext();) {
					AbstractPluginSavepoint sp = iterator.next();

					if (spUuidSet.contains (sp.getUuid())) {
						if (sp instanceof GenericPluginSavepoint) {
							String path = resolvePath (br);
							File repoFolder = new File (path, REPO_FOLDER);
							// deleteQuietly ignores a missing file, so savepoints without a copied
							// file leave the metadata all the same.
							FileUtils.deleteQuietly (new File (repoFolder, sp.getName()));
						}
						// Removal goes through the iterator, which needs a list that supports
						// remove; removing through the list inside the loop would throw
						// ConcurrentModificationException.
						iterator.remove();
					}
				}
			}

			
			RepositoryResponse ur = updateRepo (br, md);
			if (!ur.isSuccess()) return ur;

			
			result = new RepositoryResponse();
		}
		finally {
			if (locked) unlock (br, false);
		}
		return result;
	}

	/**
	 * The session factories ignore the request and return new emulated sessions; all but the
	 * Office 365 one receive the product metadata service.
	 */
	@Override
	public FlrSession createSession (CreateRestoreFromBackupSessionRequest request) {
		return new FlrEmulatedSession (pms);
	}

	@Override
	public VirtualMountSession createVirtualMountSession (CreateRestoreFromBackupSessionRequest request) {
		return new VirtualMountEmulatedSession (pms);
	}

	@Override
	public OlrSession createOffice365Session (CreateRestoreFromBackupSessionRequest request) throws GenericException {
		return new Office365EmulatedSession ("");
	}

	@Override
	public NasFlrSession createNasFlrSession (CreateRestoreFromBackupSessionRequest request) throws GenericException {
		return new NasEmulatedFlrSession (pms);
	}

	@Override
	public FileLevelFlrSession createFileLevelFlrSession (CreateRestoreFromBackupSessionRequest request)
			throws GenericException {
		return new FileLevelEmulatedFlrSession (pms);
	}

	/**
	 * Runs or resumes repository maintenance under an exclusive lock. A start request first
	 * reports a random check state for every savepoint of every backup object; a resume request
	 * skips that. Both then run the simulated progress loop. The result is retryable and
	 * successful only if the request was not stopped, with CALL_STOPPED otherwise.
	 */
	@Override
	public RepositoryResponse startMaintenance (RepositoryMaintenanceRequest request) {

		
		RepositoryResponse result;
		boolean locked = false;
		try {

			
			if (request instanceof RepositoryStartMaintenanceRequest)
				log.info ("Starting repo maintenance for " + request.getBackupRepository().getName()
						+ ", check and repair: "
						+ ((RepositoryStartMaintenanceRequest) request).isCheckAndRepair() + ", consolidate: "
						+ ((RepositoryStartMaintenanceRequest) request).isConsolidate());
			else
				log.info ("Resuming repo maintenance for " + request.getBackupRepository().getName());

			
			Triplet <BackupEmulatorMetadata, File, RepositoryQueryResponse> metadata = getMetadata (
					request.getBackupRepository());
			// Any metadata failure is answered as REPO_NOT_EXIST here, whatever error getMetadata
			// gave.
			if (metadata.getTwo() == null)
				return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);

			
			locked = lock (request.getBackupRepository(), false);
			if (!locked) return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);

			
			BackupEmulatorMetadata md = metadata.getOne();
			if (request instanceof RepositoryStartMaintenanceRequest) {
				
				List <AbstractPluginBackupObject> backupList = md.getObjects();
				for (AbstractPluginBackupObject pbo : backupList) {
					String[] checkedSpUuids = new String[pbo.getSavepoints().size()];
					STATE[] checkedSpStates = new STATE[pbo.getSavepoints().size()];

					List <? extends AbstractPluginSavepoint> savepoints = pbo.getSavepoints();
					for (int i = 0; i < savepoints.size(); i++) {
						AbstractPluginSavepoint ps = savepoints.get (i);

						
						// A value of at most 0.2 gives CORRUPTED. Above that, with verify on,
						// values above 0.5 give VERIFIED and the rest null; without verify every
						// non-corrupted state is null. For example 0.35 with verify gives null and
						// 0.8 gives VERIFIED.
						double someNumber = Math.random();
						STATE checkState = someNumber > 0.2 ? (((RepositoryStartMaintenanceRequest) request)
								.isVerify() ? (someNumber > 0.5 ? STATE.VERIFIED : null) : null) : STATE.CORRUPTED;

						
						checkedSpUuids[i] = ps.getUuid();
						checkedSpStates[i] = checkState;
					}

					
					// The arrays are parallel: checkedSpStates[i] is the state of the savepoint
					// whose UUID is checkedSpUuids[i].
					request.getMaintenanceListener().report (pbo.getUuid(), checkedSpUuids, checkedSpStates);
				}

				
				// The loop above changes nothing in the model, yet a refused updateRepo, such as
				// for a model made stale by an eviction, still turns the call into OTHER.
				RepositoryResponse ur = updateRepo (request.getBackupRepository(), md);
				if (!ur.isSuccess()) return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
			}

			
			
			
			// Progress is 100 * (100 / steps) * i with integer division: for 30 steps 100 / 30 =
			// 3, so the listener sees 0, 300, ..., 8700; with Integer.MAX_VALUE steps 100 / steps
			// is 0 and every report is 0.
			int steps = EMULATE_ENDLESS_REPO_MAINTENANCE ? Integer.MAX_VALUE : 30;
			for (int i = 0; i < steps; i++) {
				request.getProgressListener().report (100 * (100 / steps) * i);
				// A stop is seen at most about one second late, and the lock stays held through
				// the extra five-second pause.
				if (request.isStopped()) {
					Utils.sleepPeacefully (5000);
					break;
				}
				Utils.sleepPeacefully (1000);
			}

			
			log.info ("Finished repo maintenance for " + request.getBackupRepository().getName());
			result = new RepositoryResponse().setRetry (true).setSuccess (!request.isStopped())
					.setError (request.isStopped() ? CALL_STOPPED : null);
		}
		finally {
			if (locked) unlock (request.getBackupRepository(), false);
		}
		return result;
	}

	/**
	 * A check-only request returns success at once, with no progress or listener reports. Other
	 * requests run 20 one-second steps, reporting 0, 500, ..., 9500 since 100 / 20 = 5, and,
	 * unless stopped, then report every savepoint of the object as VERIFIED. No repository lock is
	 * taken.
	 */
	@Override
	public RepositoryResponse startBackupObjectMaintenance (BackupObjectMaintenanceRequest request) {

		
		if (request instanceof BackupObjectCheckRequest) {
			log.info ("Check-only BO maintenance for " + request.getBackupObjectUuid() + ": nothing to report");
			return new RepositoryResponse();
		} else log.info ("Starting BO maintenance for " + request.getBackupObjectUuid());

		
		
		
		
		int steps = EMULATE_ENDLESS_BO_MAINTENANCE ? Integer.MAX_VALUE : 20;
		for (int i = 0; i < steps; i++) {
			request.getProgressListener().report (100 * (100 / steps) * i);
			if (request.isStopped()) {
				Utils.sleepPeacefully (5000);
				break;
			}
			Utils.sleepPeacefully (1000);
		}

		
		log.info ("Finished BO maintenance for " + request.getBackupObjectUuid());
		// A verification that ran to its end reports the savepoints of the backup object as verified.
		AbstractPluginBackupObject pbo = request.isStopped() ? null
				: getBackupObject (request.getBackupRepository(), request.getBackupObjectUuid(), false).getBackupObject();
		if (pbo != null) {
			String[] spUuids = pbo.getSavepoints().stream().map (AbstractPluginSavepoint::getUuid).toArray (String[]::new);
			STATE[] states = new STATE[spUuids.length];
			Arrays.fill (states, STATE.VERIFIED);
			request.getMaintenanceListener().report (pbo.getUuid(), spUuids, states);
		}
		return new RepositoryResponse().setRetry (true).setSuccess (!request.isStopped())
				.setError (request.isStopped() ? CALL_STOPPED : null);
	}

	/**
	 * Returns Gson copies of all backup objects, so callers cannot change the cached model; if any
	 * single copy fails the whole call answers OTHER rather than a partial list.
	 */
	@Override
	public GetBackupObjectsResponse getBackupObjects (PluginBackupRepository br, boolean disableRpFootprint) {
		GetBackupObjectsResponse result;

		
		synchronized (detachedRepos) {
			if (detachedRepos.contains (br.getUuid())) {
				return new GetBackupObjectsResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
			}
		}

		
		Triplet <BackupEmulatorMetadata, File, RepositoryQueryResponse> metadata = getMetadata (br);
		// Only the error code of getMetadata's response is carried into the list response.
		if (metadata.getTwo() == null) result = new GetBackupObjectsResponse (metadata.getThree().getError());
		else {

			
			if (EMULATE_INCONSISTENT && Math.random() > 0.7)
				result = new GetBackupObjectsResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
			else {
				
				BackupEmulatorMetadata md = metadata.getOne();
				List <AbstractPluginBackupObject> objects = detach (md.getObjects());
				if (objects == null) result = new GetBackupObjectsResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
						.OTHER);
				else result = new GetBackupObjectsResponse (objects);
			}
		}
		return result;
	}

	/**
	 * Looks up one backup object by UUID and returns a copy; an unknown UUID or a failed copy
	 * answers OTHER.
	 */
	@Override
	public GetBackupObjectResponse getBackupObject (PluginBackupRepository br, String uuid,
			boolean disableRpFootprint) {
		GetBackupObjectResponse result;

		
		synchronized (detachedRepos) {
			if (detachedRepos.contains (br.getUuid())) {
				return new GetBackupObjectResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
			}
		}

		
		Triplet <BackupEmulatorMetadata, File, RepositoryQueryResponse> metadata = getMetadata (br);
		if (metadata.getTwo() == null) result = new GetBackupObjectResponse (metadata.getThree().getError());
		else {
			
			if (EMULATE_INCONSISTENT && Math.random() > 0.99)
				result = new GetBackupObjectResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
			else {
				
				BackupEmulatorMetadata md = metadata.getOne();
				Map <String, AbstractPluginBackupObject> boMap = md.getMap();
				if (boMap.containsKey (uuid)) {
					AbstractPluginBackupObject copy = detach (boMap.get (uuid));
					if (copy == null) result = new GetBackupObjectResponse (
							RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
					else result = new GetBackupObjectResponse (copy);
				} else result = new GetBackupObjectResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
			}
		}
		return result;
	}

	/**
	 * Hands the changed live model back to the cache. Succeeds only when md is the very object the
	 * store for this repository holds: a copy from detach(), a model loaded before an eviction, or
	 * a repository whose store is a destroy tombstone is refused.
	 */
	public RepositoryResponse updateRepo (PluginBackupRepository br, BackupEmulatorMetadata md) {
		return MetadataStore.update (metadataFile (br), md) ? new RepositoryResponse()
				: new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
	}

	/**
	 * Deep-copies a backup object by writing it to JSON and reading it back as the abstract type,
	 * which the registered type adapter factory resolves. A ConcurrentModificationException leads
	 * to another try, up to SERIALIZE_ATTEMPTS; any other failure, or running out of tries,
	 * returns null.
	 */
	private static AbstractPluginBackupObject detach (AbstractPluginBackupObject pbo) {
		if (pbo == null) return null;
		int attempt = 0;
		while (attempt < SERIALIZE_ATTEMPTS)
			try {
				return gson.fromJson (gson.toJson (pbo), AbstractPluginBackupObject.class);
			}
			catch (ConcurrentModificationException e) { attempt++; }
			catch (Throwable t) {
				t.printStackTrace();
				return null;
			}
		return null;
	}

	/**
	 * Same JSON round trip for one savepoint, read back as its own runtime class so the copy keeps
	 * the concrete type. A null argument fails on getClass() inside the try and yields null.
	 */
	public static <T extends AbstractPluginSavepoint> T detach (T savepoint) {
		int attempt = 0;
		while (attempt < SERIALIZE_ATTEMPTS)
			try {
				return (T) gson.fromJson (gson.toJson (savepoint), savepoint.getClass());
			}
			catch (ConcurrentModificationException e) { attempt++; }
			catch (Throwable t) {
				t.printStackTrace();
				return null;
			}
		return null;
	}

	/**
	 * All or nothing: one failed copy makes the whole result null, which callers turn into OTHER.
	 */
	private static List <AbstractPluginBackupObject> detach (List <AbstractPluginBackupObject> pbos) {
		List <AbstractPluginBackupObject> copies = new ArrayList <> (pbos.size());
		for (AbstractPluginBackupObject pbo : pbos) {
			AbstractPluginBackupObject copy = detach (pbo);
			if (copy == null) return null;
			copies.add (copy);
		}
		return copies;
	}

	/**
	 * Reads with the platform default charset, the same one writeMetadata uses. Returns null for a
	 * missing file and for any read or parse failure, which callers report as REPO_CORRUPTED; a
	 * parsed model gets index() before it is returned.
	 */
	private static BackupEmulatorMetadata readMetadata (File metadataFile) {
		if (!metadataFile.exists()) return null;
		try (Reader reader = new BufferedReader (new InputStreamReader (Files.newInputStream (metadataFile.toPath()),
				Charset.defaultCharset()), METADATA_READ_BUFFER)) {
			BackupEmulatorMetadata md = gson.fromJson (reader, BackupEmulatorMetadata.class);
			if (md != null) md.index();
			return md;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the JSON to a temporary file in the same folder and moves it over metadata.txt,
	 * atomically where the file system supports it and with a plain replacing move otherwise.
	 * Keeping the temporary file next to the target keeps the move on one file system.
	 */
	private static void writeMetadata (File metadataFile, final String json) throws IOException {
		File parent = metadataFile.getParentFile();
		FileUtils.forceMkdir (parent);
		File temporary = Files.createTempFile (parent.toPath(), metadataFile.getName(), ".tmp").toFile();
		try {
			FileUtils.write (temporary, json, Charset.defaultCharset());
			try {
				Files.move (temporary.toPath(), metadataFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			}
			catch (AtomicMoveNotSupportedException e) {
				Files.move (temporary.toPath(), metadataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move the temporary path no longer exists and this does nothing;
			// it cleans up only after a failed write or move.
			FileUtils.deleteQuietly (temporary);
		}
	}

	/**
	 * Builds the same path the repository calls build inline, so MetadataStore keys from both
	 * routes match.
	 */
	private File metadataFile (PluginBackupRepository br) {
		return new File (new File (resolvePath (br), REPO_FOLDER), METADATA_FILENAME);
	}

	

	/**
	 * Loads the metadata of the repository: the triplet holds either the metadata and its file, or an error
	 * response
	 */
	public Triplet <BackupEmulatorMetadata, File, RepositoryQueryResponse> getMetadata (PluginBackupRepository br) {

		
		// Cloud and Azure Blob repositories are provisioned first, so for them a missing folder
		// turns into empty metadata instead of PATH_NOT_EXIST.
		ensureEmulatedCloudRepoProvisioned (br);

		
		RepositoryQueryResponse qr;
		String path = resolvePath (br);
		File folder = new File (path, REPO_FOLDER), metadataFile = new File (folder, METADATA_FILENAME);
		// No folder gives PATH_NOT_EXIST, a folder without read and write access
		// PATH_INSUFFICIENT_PERMISSION, a missing or unreadable metadata.txt REPO_CORRUPTED, and
		// metadata of another UUID OTHER.
		if (folder.exists()) {
			if (folder.canRead() && folder.canWrite()) {
				if (metadataFile.exists()) {
					
					// The metadata returned is the store's live model, shared with every other
					// caller for this path; callers change it and pass it to updateRepo.
					BackupEmulatorMetadata metadata = MetadataStore.of (metadataFile).model();
					if (metadata != null) {
						if (br.getUuid().equals (metadata.getUuid()))
							return new ImmutableTriplet <>(metadata, metadataFile, null);
						else qr = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
					} else qr = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
							.REPO_CORRUPTED);

				} else qr = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.REPO_CORRUPTED);
			} else
				qr = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
						.PATH_INSUFFICIENT_PERMISSION);
		} else qr = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.PATH_NOT_EXIST);
		return new ImmutableTriplet <>(null, null, qr);
	}

	/**
	 * Cloud storage and Azure Blob repositories are emulated with a folder on disk: touching such a repository
	 * creates the folder if needed and initializes empty metadata with the repository's UUID, unless matching
	 * metadata already exists or the repository was destroyed.
	 */
	private void ensureEmulatedCloudRepoProvisioned (PluginBackupRepository br) {
		if (!br.isCloudStorage() && br.getType() != TYPE.AZURE_BLOB) return;

		File folder = new File (resolvePath (br), REPO_FOLDER);
		File metadataFile = new File (folder, METADATA_FILENAME);
		MetadataStore store = MetadataStore.of (metadataFile);
		// MetadataStore.of returns one instance per path, so locking it keeps two concurrent calls
		// from both initializing; its synchronized methods reenter the same monitor.
		synchronized (store) {
			provisionCloudRepo (br, folder, store);
		}
	}

	/**
	 * A destroy tombstone stops provisioning. Existing metadata with the repository's UUID is
	 * kept; metadata with another UUID, or an unreadable file, is overwritten with an empty list
	 * under br.getUuid(). Write failures are only printed, and getMetadata then reports what the
	 * disk shows.
	 */
	private void provisionCloudRepo (PluginBackupRepository br, File folder, MetadataStore store) {
		if (store.isDestroyed()) return;
		try {
			if (store.file().exists()) {
				BackupEmulatorMetadata existing = store.model();
				if (existing != null && br.getUuid().equals (existing.getUuid())) return;
			}
			if (!folder.exists()) folder.mkdirs();
			store.initialize (new BackupEmulatorMetadata (br.getUuid(), Collections.emptyList()));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return True if locked, false on failure
	 */
	public boolean lock (PluginBackupRepository br, boolean shared) {
		// Ten tries with a five-second sleep after each failed one, so a lock that never frees
		// makes the call return false after about 50 seconds. The lock is not reentrant: a thread
		// that already holds it waits the full time.
		int retries = 10;
		while (retries > 0) {
			synchronized (repoExclusiveLocks) {

				// A shared lock only needs the absence of an exclusive holder and counts up per
				// UUID; two shared holders leave the count at 2, blocking exclusive requests until
				// both unlock.
				if (shared) {
					
					if (!repoExclusiveLocks.contains (br.getUuid())) {
						

						if (!repoSharedLocks.containsKey (br.getUuid())) repoSharedLocks.put (br.getUuid(), 0);
						repoSharedLocks.put (br.getUuid(), repoSharedLocks.get (br.getUuid()) + 1);

						return true;
					}
				} else {
					
					Integer sharedLockCount = repoSharedLocks.get (br.getUuid());

					if (sharedLockCount == null || sharedLockCount <= 0) {

						
						if (!repoExclusiveLocks.contains (br.getUuid())) {
							

							repoExclusiveLocks.add (br.getUuid());

							return true;
						}
					}
				}
			}

			// The sleep is outside the synchronized block, so other threads can release locks
			// meanwhile.
			Utils.sleepPeacefully (5000);
			retries--;
		}
		return false; 
	}

	/**
	 * Releasing a shared lock lowers the count, but never below zero; in both modes the UUID is
	 * then removed from the exclusive set.
	 */
	public void unlock (PluginBackupRepository br, boolean shared) {
		synchronized (repoExclusiveLocks) {
			
			if (shared) {
				Integer sharedLockCount = repoSharedLocks.get (br.getUuid());
				if (sharedLockCount != null && sharedLockCount > 0)
					repoSharedLocks.put (br.getUuid(), sharedLockCount - 1);
			}
			
			repoExclusiveLocks.remove (br.getUuid());
			System.out.println ("Repo unlocked");
		}
	}

	public boolean isDetached (String uuid) {
		synchronized (detachedRepos) { return detachedRepos.contains (uuid); }
	}

	private static final String SELF_BACKUP_OBJECT_NAME = "Self-backup";

	/**
	 * After a stoppable five-second wait, copies the given file into the repository folder and
	 * records it as a FULL savepoint of the first self-backup object found, creating one when none
	 * exists. Unlike other writes it flushes the metadata to disk at once and undoes its changes
	 * when that fails. A stop during the wait yields CALL_STOPPED.
	 */
	@Override
	public RepositoryResponse createSelfBackup (CreateSelfBackupRequest request) {

		RepositoryResponse result;

		boolean locked = false;
		PluginBackupRepository br = request.getBackupRepository();
		try {

			
			locked = lock (request.getBackupRepository(), false);
			if (!locked) return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);

			
			// Five one-second sleeps with a stop check after each, so a stop is seen within about
			// a second.
			for (int i = 0; i < 5; i++) {

				
				Utils.sleepPeacefully (1000);
				
				if (request.isStopped()) break;
			}
			
			if (request.isStopped()) throw new StoppedActionException();

			
			Triplet <BackupEmulatorMetadata, File, RepositoryQueryResponse> metadata = getMetadata (br);
			if (metadata.getTwo() == null) return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
					.REPO_NOT_EXIST);
			BackupEmulatorMetadata md = metadata.getOne();

			
			DateTime now = DatetimeUtils.getCurrentDatetime();
			String spUuid = UUID.randomUUID().toString();
			String path = resolvePath (br);
			File folder = new File (path, REPO_FOLDER), metadataFile = new File (folder, METADATA_FILENAME);
			// The copy keeps the source file's name, which becomes the savepoint name that
			// getSelfBackup and destroyBackupSavepoints use to find the file.
			File srcFile = new File (request.getFilePath()), destFile = new File (folder, srcFile.getName());

			
			FileUtils.copyFile (srcFile, destFile);
			
			GenericPluginSavepoint aps = new GenericPluginSavepoint();
			// Consumed sizes are set only for INCREMENTAL_WITH_FULL_BACKUPS repositories: 1200 *
			// 1000 = 1,200,000 for the savepoint and 11 * 1000 * 1000 = 11,000,000 for a new
			// backup object; other storage types get null.
			aps.setCreated (now)
					.setName (destFile.getName())
					.setUuid (spUuid)
					.setConsumedSize (isFullWithInc (request) ? 1200 * 1000L : null)
					.setSourceItemMetadata (request.getMetadata())
					.setType (SAVEPOINT_TYPE.FULL);

			MetadataStore store = MetadataStore.of (metadataFile);
			// Searching and changing the live model happen under the store's monitor, the one
			// flush also takes, so a periodic flush cannot serialize a half-updated list.
			synchronized (store) { 
				GenericPluginBackupObject bo = null;
				for (AbstractPluginBackupObject obj : md.getMap().values()) {
					if (SOURCE_TYPE.SELF_BACKUP.equals (obj.getSourceType())) {
						bo = (GenericPluginBackupObject) obj;
						break;
					}
				}
				boolean createdBo = bo == null;
				List <GenericPluginSavepoint> savepoints;
				if (createdBo) {
					savepoints = new ArrayList <> (5);
					savepoints.add (aps);

					bo = new GenericPluginBackupObject();
					bo.setSavepoints (savepoints)
							.setSourceType (SOURCE_TYPE.SELF_BACKUP)
							.setUuid (UUID.randomUUID().toString())
							.setConsumedSize (isFullWithInc (request) ? 11 * 1000 * 1000L : null)
							.setLastUpdated (now);

					md.addOrUpdateObject (bo);
				} else {
					savepoints = bo.getSavepoints();
					savepoints.add (aps);
				}

				
				// update marks the model dirty and flush writes it now. If either fails, the
				// savepoint and any newly made object are taken out, update is called again so a
				// later flush can write the rolled-back state, and the copied file is deleted.
				if (!store.update (md) || !store.flush()) {
					savepoints.remove (aps);
					if (createdBo) md.deleteObject (bo.getUuid());
					store.update (md);
					FileUtils.deleteQuietly (destFile);
					return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
				}
			}

			
			result = new RepositoryResponse();
		}
		catch (StoppedActionException ex) {
			result = new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.CALL_STOPPED);
		}
		catch (Exception e) {
			e.printStackTrace();
			result = new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
		}
		finally {
			if (locked) unlock (br, false);
		}
		return result;
	}

	private boolean isFullWithInc (final CreateSelfBackupRequest request) {
		return request.getBackupRepository().getDataStorageType() == DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
	}

	/**
	 * Copies a stored self-backup out to the request's target file: the backup object and
	 * savepoint are found by UUID, and the savepoint name gives the file in the repository folder.
	 * An unknown backup UUID, or an object that is not a GenericPluginBackupObject, ends in an
	 * exception the catch turns into OTHER.
	 */
	@Override
	public RepositoryResponse getSelfBackup (GetSelfBackupRequest request) {

		RepositoryResponse result;

		boolean locked = false;
		PluginBackupRepository br = request.getBackupRepository();
		try {
			
			locked = lock (request.getBackupRepository(), false);
			
			if (!locked) return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);

			
			Triplet <BackupEmulatorMetadata, File, RepositoryQueryResponse> metadata = getMetadata (br);
			if (metadata.getTwo() == null) return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
					.REPO_NOT_EXIST);
			
			BackupEmulatorMetadata md = metadata.getOne();
			Map <String, AbstractPluginBackupObject> boMap = md.getMap();
			
			String backupUuid = request.getBackupUuid();
			String recoveryPoint = request.getRecoveryPointUuid();
			
			GenericPluginBackupObject bo = (GenericPluginBackupObject) boMap.get (backupUuid);
			List <GenericPluginSavepoint> savepoints = bo.getSavepoints();
			String fileName = "";
			for (GenericPluginSavepoint sp : savepoints) {
				if (sp.getUuid().equals (recoveryPoint)) {
					fileName = sp.getName();
					break;
				}
			}
			
			String path = resolvePath (br);
			File folder = new File (path, REPO_FOLDER);
			File srcFile = new File (folder, fileName);
			File destFile = request.getTargetFile();
			
			FileUtils.copyFile (srcFile, destFile);

			result = new RepositoryResponse();
		}
		catch (Exception e) {
			e.printStackTrace();
			result = new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
		}
		finally {
			if (locked) unlock (br, false);
		}

		return result;
	}

	/**
	 * Cloud and Azure Blob paths always go under java.io.tmpdir with ':', '/' and '\' replaced by
	 * '_', e.g. container/folder becomes tmpdir/container_folder. Other paths are used as given
	 * when they exist; otherwise host and path joined by '_' are flattened the same way, e.g. host
	 * nas1 and /share/repo give tmpdir/nas1__share_repo, and no host gives tmpdir/__share_repo.
	 */
	private String resolvePath (PluginBackupRepository br) {
		String path = br.getPath();
		String tmpdir = System.getProperty ("java.io.tmpdir");
		if (br.isCloudStorage() || br.getType() == TYPE.AZURE_BLOB)
			
			return new File (tmpdir, path.replaceAll ("[:/\\\\]", "_")).getAbsolutePath();
		
		return new File (path).exists() ? path
				: new File (tmpdir,
						((br.getHostInfo() != null && br.getHostInfo().getHost() != null ? br.getHostInfo().getHost()
								: "") + "_" + path).replaceAll (
								"[:/\\\\]", "_")).getAbsolutePath();
	}

	/**
	 * Sets the retain-until date on every savepoint, in any backup object, whose UUID matches; no
	 * match still succeeds. A refused updateRepo answers TRANSPORTER_UNAVAILABLE, and success is
	 * reported only if the request was not stopped.
	 */
	@Override
	public RepositoryResponse lockSavepointObject (SetObjectLockRequest request) {

		RepositoryResponse result;

		boolean locked = false;
		try {

			
			String savepointUuid = request.getSavepointUuid();

			
			Triplet <BackupEmulatorMetadata, File, RepositoryQueryResponse> metadata = getMetadata (
					request.getBackupRepository());
			if (metadata.getTwo() == null) return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
					.REPO_NOT_EXIST);

			
			locked = lock (request.getBackupRepository(), false);
			
			if (!locked) return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);

			
			BackupEmulatorMetadata md = metadata.getOne();

			
			List <AbstractPluginBackupObject> backupList = md.getObjects();
			for (AbstractPluginBackupObject pbo : backupList) {
				for (AbstractPluginSavepoint ps : pbo.getSavepoints()) {
					if (ps.getUuid().equals (savepointUuid)) {
						ps.setRetainUntilDate (new DateTime (request.getRetentionTimestamp()));
					}
				}
			}

			
			RepositoryResponse ur = updateRepo (request.getBackupRepository(), md);
			if (!ur.isSuccess()) return new RepositoryResponse (
					RepositoryConstants.REPOSITORY_CALL_ERROR.TRANSPORTER_UNAVAILABLE);

			
			result = new RepositoryResponse().setRetry (true).setSuccess (!request.isStopped())
					.setError (request.isStopped() ? CALL_STOPPED : null);
		}
		finally {
			if (locked) unlock (request.getBackupRepository(), false);
		}
		return result;
	}

	/**
	 * Does no repair: under an exclusive lock it runs the same checks as attach and returns their
	 * query response, falling back to on-demand creation for a missing cloud repository.
	 */
	@Override
	public RepositoryResponse repairRepository (RepositoryRepairRequest request) {

		RepositoryResponse result = null;
		boolean locked = false;

		PluginBackupRepository br = request.getBackupRepository();
		try {

			
			
			locked = lock (br, false);

			
			if (!locked) return new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);

			
			Utils.sleepPeacefully (500);

			
			String path = resolvePath (br);
			File folder = new File (path, REPO_FOLDER), metadataFile = new File (folder, METADATA_FILENAME);

			
			if (folder.exists()) {
				if (folder.canRead() && folder.canWrite()) {
					if (metadataFile.exists()) {
						
						BackupEmulatorMetadata metadata = MetadataStore.of (metadataFile).model();
						if (metadata != null) {

							
							if (br.getUuid().equals (metadata.getUuid()))
								result = new RepositoryQueryResponse (metadata.getUuid(), metadataFile
										.getFreeSpace(), metadataFile.getTotalSpace(), 10 * 1000 * 1000 * 1000L,
										500 * 1000 * 1000L, 10 * 1000 * 1000 * 1000L, REPORTED_DEDUPLICATED_SIZE, br
										.getDataStorageType(), br.getCompression(), br.getUseDeduplication(),
										REPORTED_COMPRESSION_RATIO, REPORTED_DEDUPLICATION_RATIO,
										new DateTime().getMillis());
							else result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
									.OTHER);
						} else
							result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
									.REPO_CORRUPTED);
					}
				} else result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
						.PATH_INSUFFICIENT_PERMISSION);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			result = new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
		}
		finally {
			if (locked) unlock (br, false);
		}
		if (result != null) return result;

		// Missing repository: cloud-backed ones are created on demand once the lock is released
		return br.isCloudStorage() || br.getType() == TYPE.AZURE_BLOB ? create (br)
				: new RepositoryQueryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.REPO_NOT_EXIST);
	}

	@Override
	public RepositoryResponse repairSpaceReclaim(RepositoryRepairSpaceReclaimRequest request) {
		return null;
	}

	@Override
	public RepositoryResponse revertRepositoryMetadata(PluginBackupRepository backupRepository) {
		return null;
	}

	@Override
	public RepositoryResponse removeRepositoryMetadataBackup(PluginBackupRepository backupRepository) {
		return null;
	}

	/**
	 * Same walk as lockSavepointObject, but it replaces the source item metadata of the matching
	 * savepoints.
	 */
	@Override
	public RepositoryResponse updateSavepointMetadata (UpdateSavepointMetadataRequest request) {

		RepositoryResponse result;
		boolean locked = false;
		try {

			
			String savepointUuid = request.getSavepointId();

			
			Triplet <BackupEmulatorMetadata, File, RepositoryQueryResponse> metadataTriplet = getMetadata (
					request.getBackupRepository());
			if (metadataTriplet.getTwo() == null) return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR
					.REPO_NOT_EXIST);

			
			locked = lock (request.getBackupRepository(), false);
			
			if (!locked) return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);

			
			BackupEmulatorMetadata md = metadataTriplet.getOne();

			
			List <AbstractPluginBackupObject> backupList = md.getObjects();
			for (AbstractPluginBackupObject pbo : backupList) {
				for (AbstractPluginSavepoint ps : pbo.getSavepoints()) {
					if (ps.getUuid().equals (savepointUuid)) {
						ps.setSourceItemMetadata (request.getMetadata());
					}
				}
			}

			
			RepositoryResponse ur = updateRepo (request.getBackupRepository(), md);
			if (!ur.isSuccess()) return new RepositoryResponse (
					RepositoryConstants.REPOSITORY_CALL_ERROR.TRANSPORTER_UNAVAILABLE);

			
			result = new RepositoryResponse().setRetry (true).setSuccess (!request.isStopped())
					.setError (request.isStopped() ? CALL_STOPPED : null);
		}
		finally {
			if (locked) unlock (request.getBackupRepository(), false);
		}
		return result;
	}

	@Override
	public RepositoryResponse releaseBackup(ReleaseBackupRequest releaseBackupRequest) {
		return null;
	}

	/**
	 * Sub-folders sit directly under the resolved path, beside REPO_FOLDER rather than in it. An
	 * existing directory counts as success; OTHER comes only when it is absent and mkdirs fails.
	 */
	@Override
	public RepositoryResponse createSubFolder (PluginBackupRepository br, String folderUuid) {
		File folder = new File (resolvePath (br), folderUuid);
		if (!folder.isDirectory() && !folder.mkdirs())
			return new RepositoryResponse (RepositoryConstants.REPOSITORY_CALL_ERROR.OTHER);
		return new RepositoryResponse();
	}

	/**
	 * Deletes the folder and its contents; a missing folder still reports success.
	 */
	@Override
	public RepositoryResponse deleteSubFolder (PluginBackupRepository br, String folderUuid) {
		FileUtils.deleteQuietly (new File (resolvePath (br), folderUuid));
		return new RepositoryResponse();
	}

	/**
	 * A missing or unreadable path gives an empty list, since listFiles then returns null.
	 */
	@Override
	public GetFoldersResponse getSubFolders (PluginBackupRepository br) {
		File[] children = new File (resolvePath (br)).listFiles (File::isDirectory);
		List <String> folders = new ArrayList <>();
		if (children != null) {
			for (File child : children) folders.add (child.getName());
		}
		return new GetFoldersResponse (folders);
	}

	/**
	 * Keeps the metadata of a repository in memory. Updates are buffered under the object monitor and written to
	 * disk on a periodic flush, on explicit {@link #flush()}/{@link #evict(File)}, or at JVM shutdown.
	 */
	static final class MetadataStore {

		/**
		 * Delay between the end of one flush pass and the start of the next; the first pass runs
		 * 15 seconds after the class is initialized.
		 */
		private static final long FLUSH_INTERVAL_SECONDS = 15;

		/**
		 * One store per absolute metadata file path, shared by all emulator instances.
		 */
		private static final Map <String, MetadataStore> STORES = new ConcurrentHashMap <>();

		static {
			// The flusher thread is a daemon so it does not keep the JVM alive; the shutdown hook
			// writes whatever is still dirty at exit.
			ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor (runnable -> {
				Thread thread = new Thread (runnable, "EmulatedRepositoryMetadataFlusher");
				thread.setDaemon (true);
				return thread;
			});
			flusher.scheduleWithFixedDelay (MetadataStore::flushAll, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS,
					TimeUnit.SECONDS);
			Runtime.getRuntime().addShutdownHook (new Thread (MetadataStore::flushAll,
					"EmulatedRepositoryMetadataDump"));
		}

		private final File file;

		
		/**
		 * loaded tells a cached null model apart from one not read yet; dirty marks a model
		 * changed since its last write.
		 */
		private boolean loaded;
		private boolean dirty;
		
		/**
		 * Set by discard and cleared only by initialize; while set, update refuses, flush writes
		 * nothing and cloud provisioning stops.
		 */
		private boolean destroyed;
		private BackupEmulatorMetadata model;

		private MetadataStore (File file) { this.file = file; }

		/**
		 * computeIfAbsent yields one store instance per path, which callers rely on when they
		 * synchronize on it.
		 */
		static MetadataStore of (File metadataFile) {
			return STORES.computeIfAbsent (metadataFile.getAbsolutePath(), key -> new MetadataStore (metadataFile));
		}

		/**
		 * Runs inside compute, so it cannot interleave with evict or discard on the same path.
		 * Without a cached store a temporary one is built, which reads a fresh model from disk; a
		 * non-null caller object never matches it, and a store that refused the update is not kept
		 * in the map.
		 */
		static boolean update (File metadataFile, BackupEmulatorMetadata metadata) {
			boolean[] accepted = {false};
			STORES.compute (metadataFile.getAbsolutePath(), (key, store) -> {
				MetadataStore target = store != null ? store : new MetadataStore (metadataFile);
				accepted[0] = target.update (metadata);
				return store == null && !accepted[0] ? null : target;
			});
			return accepted[0];
		}

		/**
		 * Flushes pending changes and stops tracking the metadata file. A destroyed store, or one that fails to
		 * flush, stays tracked.
		 */
		static void evict (File metadataFile) {
			STORES.compute (metadataFile.getAbsolutePath(), (key, store) -> {
				if (store == null) return null;
				// A destroyed store stays in the map, so the tombstone survives a detach.
				if (store.isDestroyed()) return store;
				return store.flush() ? null : store;
			});
		}

		/**
		 * Marks the repository as destroyed: pending changes are dropped and further updates are rejected.
		 */
		static void discard (File metadataFile) {
			STORES.compute (metadataFile.getAbsolutePath(), (key, store) -> {
				MetadataStore tombstone = store != null ? store : new MetadataStore (metadataFile);
				synchronized (tombstone) {
					tombstone.dirty = false;
					tombstone.model = null;
					// loaded is set so model() returns null instead of rereading a metadata file
					// that may still exist until the folder is deleted.
					tombstone.loaded = true;
					tombstone.destroyed = true;
				}
				return tombstone;
			});
		}

		/**
		 * Runs on the flusher thread and in the shutdown hook; a failure in one store is printed
		 * and the rest are still flushed, and no exception reaches the scheduler to cancel later
		 * passes.
		 */
		static void flushAll() {
			for (MetadataStore store : STORES.values()) {
				try {
					store.flush();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		File file() { return file; }

		synchronized boolean isDestroyed() { return destroyed; }

		/**
		 * @return the in-memory metadata, read from the metadata file on first access ({@code null} for an
		 * unreadable or nonexistent file)
		 */
		synchronized BackupEmulatorMetadata model() {
			// A null from readMetadata is cached as well, so a corrupt file stays null to callers
			// until initialize or an eviction.
			if (!loaded) {
				model = readMetadata (file);
				loaded = true;
			}
			return model;
		}

		/**
		 * Writes the initial metadata of a repository to disk right away and clears the destroyed state.
		 *
		 * @throws IOException when the initial metadata cannot be written
		 */
		synchronized void initialize (BackupEmulatorMetadata metadata) throws IOException {
			// The fields change only after a successful write, so a failed serialization or write
			// leaves the previous model and destroyed mark as they were.
			String json = serialize (metadata);
			if (json == null) throw new IOException ("Cannot serialise the manifest of " + file);
			writeMetadata (file, json);
			model = metadata;
			loaded = true;
			dirty = false;
			destroyed = false;
		}

		/**
		 * Accepts updated metadata, buffering it for the next flush. Only the current in-memory model may be
		 * updated: a stale model must never overwrite newer data.
		 *
		 * @return {@code true} if the metadata was accepted (it will be written to disk during the following flush)
		 */
		synchronized boolean update (BackupEmulatorMetadata metadata) {
			if (destroyed) return false;
			// Identity, not equality: a Gson copy from detach() with identical content is refused.
			// The first call may also load the model from disk here.
			if (metadata != null && metadata != model()) return false;
			dirty = true;
			return true;
		}

		/**
		 * Writes the buffered metadata to disk when it has unflushed changes. A destroyed repository is never
		 * flushed and counts as flushed.
		 *
		 * @return {@code true} if there is nothing to write or the write succeeded
		 */
		synchronized boolean flush() {
			// When serialization or the write fails, dirty stays set, so the next periodic pass
			// tries again.
			if (dirty && model != null) {
				String json = serialize (model);
				if (json == null) return false;
				try {
					writeMetadata (file, json);
					dirty = false;
				}
				catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}

		/**
		 * prepareForDump runs before each try inside the loop; a ConcurrentModificationException
		 * from a list changed by another thread leads to another try, up to SERIALIZE_ATTEMPTS,
		 * and null means the dump was given up.
		 */
		private static String serialize (BackupEmulatorMetadata md) {
			int attempt = 0;
			while (attempt < SERIALIZE_ATTEMPTS)
				try {
					md.prepareForDump();
					return gson.toJson (md);
				}
				catch (ConcurrentModificationException e) { attempt++; }
				catch (Throwable t) {
					t.printStackTrace();
					return null;
				}
			return null;
		}
	}
}
