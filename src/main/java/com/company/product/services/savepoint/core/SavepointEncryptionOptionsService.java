/*
 * Resolves, derives and stores encryption information for savepoints by combining options stored
 * per savepoint through the DAO with the encryption section parsed from each savepoint's JSON
 * metadata. A password hash comes from createEncryption, which encrypts the password with itself
 * under AES parameters and prefixes the salt. Checking a password therefore means re-deriving the
 * hash with the stored salt and IV and comparing strings. The private five-argument
 * getSavepointEncryptionInfo is the shared path: it parses the metadata, then overlays stored
 * options, else derives a hash from a credential, else flags that a password is needed. State
 * reports, password checks, usability checks and KMS wrapping or unwrapping of the hash all build
 * on that path.
 */
package com.company.product.services.savepoint.core;

import static com.company.product.api.plugin.features.repository.RepositoryConstants.ENCRYPTION_PASSWORD_STATE.AVAILABLE;
import static com.company.product.api.plugin.features.repository.RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_AVAILABLE;
import static com.company.product.api.plugin.features.repository.RepositoryConstants.ENCRYPTION_STATE.ENCRYPTED;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants.ENCRYPTION_PASSWORD_STATE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.ENCRYPTION_STATE;
import com.company.product.api.plugin.features.repository.model.BackupEncryptionMetadata;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.encryption.core.model.KmsKey;
import com.company.product.hypervisors.aws.encryption.core.services.KmsKeyService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.call.CheckNodeEncryptionStateResponse;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.summary.facade.util.EncryptionContext;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.call.VerifySavepointPasswordResponse;
import com.company.product.services.savepoint.core.dao.SavepointEncryptionServiceDao;
import com.company.product.services.savepoint.core.dao.SavepointEncryptionServiceDao.SavepointEncryptionInfo;
import com.company.product.services.savepoint.core.dao.SavepointEncryptionServiceDao.SavepointEncryptionMetadata;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.Savepoint.CHECK_STATE;
import com.company.product.services.savepoint.core.model.SavepointEncryptionOptions;
import com.company.product.services.savepoint.util.EncryptionUtils;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.encryption.AesUtils.EncryptionParameters;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean. Many public methods wrap any failure in SavepointServiceException, while
 * several others log through the jobs alerter and return a fallback value such as null, false or
 * an unresolved response.
 */
@Service
public class SavepointEncryptionOptionsService {

  /**
   * Receives every error that a method swallows, plus the l7info progress messages for the KMS
   * update and migration steps.
   */
  @Qualifier("AlerterJobs") @Autowired private Alerter alerter;

  @Autowired private GenericResolver gr;

  @Autowired private CredentialService credentialService;

  /**
   * Supplies the "user.manage.using.backup.encryption" switch, the configured KMS key id and the
   * region id that the KMS helpers read on each call.
   */
  @Qualifier("SettingsService")
  @Autowired
  private SettingsService settingsService;

  @Autowired private KmsKeyService kmsKeyService;

  @Autowired private RegionService regionService;

  @Autowired private BackupObjectService backupObjectService;
  /**
   * Reads stored encryption info, the stored password id and raw savepoint metadata by savepoint
   * id, either for a single id or for a list of ids.
   */
  @Autowired private SavepointEncryptionServiceDao savepointEncryptionServiceDao;

  /**
   * Method to get encryption password id by Savepoint
   */
  @Transactional(readOnly = true)
  public Long getCredentialId(Savepoint savepoint) throws SavepointServiceException {
    try {
      // The savepoint must be non-null; a NullPointerException from it is wrapped like any DAO
      // failure.
      return savepointEncryptionServiceDao.getPasswordId(savepoint.getId());
    } catch (Throwable t) {
      throw new SavepointServiceException(t);
    }
  }

  /**
   * Gets the encryption info (salt, IV, compression flag, backup id) for the savepoint via the DAO.
   *
   * @param savepoint the savepoint to look up
   * @return the encryption info as returned by the DAO
   * @throws SavepointServiceException if the lookup cannot be performed
   */
  @Transactional(readOnly = true)
  public SavepointEncryptionInfo getSavepointEncryptionInfo(Savepoint savepoint)
      throws SavepointServiceException {
    try {
      return savepointEncryptionServiceDao.getSavepointEncryptionInfo(savepoint.getId());
    } catch (Throwable t) {
      throw new SavepointServiceException(t);
    }
  }

  /**
   * Gets the encryption info of several savepoints at once via chunked DAO queries.
   *
   * @param savepointIds the ids of the savepoints to look up
   * @return the encryption info keyed by savepoint id
   * @throws SavepointServiceException if the lookup cannot be performed
   */
  @Transactional(readOnly = true)
  public Map<Long, SavepointEncryptionInfo> getSavepointEncryptionInfos(
      Collection<Long> savepointIds) throws SavepointServiceException {
    Map<Long, SavepointEncryptionInfo> result = new HashMap<>();
    // A null or empty input returns an empty mutable map without touching the DAO.
    if (savepointIds == null || savepointIds.isEmpty()) {
      return result;
    }
    try {
      // Copies the collection into a list so it can be sliced with subList, in the collection's
      // iteration order.
      List<Long> ids = new ArrayList<>(savepointIds);
      // query in chunks of 1000 ids
      for (int i = 0; i < ids.size(); i += 1000) {
        // Example: 2500 ids give the slices [0,1000), [1000,2000) and [2000,2500); Math.min keeps
        // the last slice from running past the end. Results are merged with putAll, so a key
        // returned by two slices keeps the later value.
        int end = Math.min(i + 1000, ids.size());
        result.putAll(
            savepointEncryptionServiceDao.getSavepointEncryptionInfos(ids.subList(i, end)));
      }
      return result;
    } catch (Throwable t) {
      throw new SavepointServiceException(t);
    }
  }

  /**
   * Method to get encryption options by Savepoint
   */
  @Transactional(readOnly = true)
  public SavepointEncryptionOptions getSavepointEncryptionOptions(Savepoint savepoint)
      throws SavepointServiceException {
    try {
      // Looks up the single options row whose savepointId attribute equals the savepoint's id; any
      // failure, including a null savepoint, is wrapped.
      return gr.getSingleByAttribute(
          SavepointEncryptionOptions.class, null, "savepointId", savepoint.getId());
    } catch (Throwable t) {
      throw new SavepointServiceException(t);
    }
  }

  /**
   * Method to check, that savepoint has encryption options
   */
  @Transactional(readOnly = true)
  public boolean hasSavepointEncryption(Savepoint savepoint) throws SavepointServiceException {
    try {
      // Only asks the DAO about stored encryption info, so a savepoint whose encryption is
      // recorded only in its metadata still returns false here.
      return savepointEncryptionServiceDao.hasSavepointEncryptionInfo(savepoint.getId());
    } catch (Throwable t) {
      throw new SavepointServiceException(t);
    }
  }

  /**
   * Method to save savepoint encryption options
   */
  public SavepointEncryptionOptions save(SavepointEncryptionOptions savepointEncryptionOptions)
      throws SavepointServiceException {
    try {
      // Carries no @Transactional of its own, so it runs within whatever transaction the caller
      // has open.
      return gr.save(savepointEncryptionOptions);
    } catch (Throwable t) {
      throw new SavepointServiceException(t);
    }
  }

  /**
   * Builds fresh encryption info for a new backup from a stored credential: a main hash, salt and
   * IV, a second independent hash in the p-fields, and, when KMS use is switched on, a KMS-wrapped
   * copy of the main hash. Any failure is logged and null is returned, so callers must check for
   * null.
   */
  public BackupEncryptionInfo createSavepointEncryptionInfo(Long passwordId) {
    try {
      BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
      // KMS wrapping happens only when this setting is true; otherwise kmsKey stays null and the
      // KMS fields are not written.
      boolean isUsedEncryptionService =
          settingsService.getBooleanValue("user.manage.using.backup.encryption", false);
      KmsKey kmsKey =
          isUsedEncryptionService
              ? kmsKeyService.get(settingsService.getLongValue("user.manage.kms.key", null))
              : null;
      final Credential credential = credentialService.get(passwordId);
      final String password = credential.getPassword();
      // Passes null salt and IV, leaving their choice to AesUtils.encryptPassword; the parameters
      // it actually used are read back from the pair's first element.
      Pair<EncryptionParameters, String> encryptionPair = createEncryption(password, null, null);
      final EncryptionParameters aesData = encryptionPair.getOne();
      final String hashWithPassword = encryptionPair.getTwo();
      // Salt and IV are stored as Base64 text so that deriveHash and the password branch can later
      // decode them and re-derive the same hash.
      final String salt = Base64.getEncoder().encodeToString(aesData.getSalt());
      final String iv = Base64.getEncoder().encodeToString(aesData.getIv());
      backupEncryptionInfo.setHash(hashWithPassword).setSalt(salt).setIv(iv);
      // A separate createEncryption call fills pHash, pSalt and pIv, which matchesPassword uses
      // for savepoints that are not self backups.
      createOtherHashWithPassword(password, backupEncryptionInfo);
      // Only the main hash is wrapped by KMS; the p-fields are never sent to the key service.
      if (kmsKey != null) {
        updateKmsInfoBackupEncryption(kmsKey, hashWithPassword, backupEncryptionInfo);
      }
      return backupEncryptionInfo;
    } catch (Throwable t) {
      alerter.error(t);
      return null;
    }
  }

  /**
   * Looks up the self-backup flag and the stored options itself, then resolves with lenient
   * metadata parsing. A failed self-backup lookup counts as false rather than as an error.
   */
  @Transactional(readOnly = true)
  public BackupEncryptionInfo getSavepointEncryptionInfo(Savepoint sp, @N Long encryptionPasswordId)
      throws SavepointServiceException {
    try {
      boolean isSelfBackup = isSelfBackup(sp.getBackupObjectSavepointId());
      SavepointEncryptionInfo spOptions = getSavepointEncryptionInfo(sp);

      return getSavepointEncryptionInfo(sp, encryptionPasswordId, isSelfBackup, spOptions);
    } catch (Throwable t) {
      throw new SavepointServiceException(t);
    }
  }

  /**
   * Resolves the encryption info from an already known self-backup flag and encryption options,
   * with lenient metadata parsing as in {@link #getSavepointEncryptionInfo(Savepoint, Long)}.
   */
  public BackupEncryptionInfo getSavepointEncryptionInfo(
      Savepoint sp,
      @N Long encryptionPasswordId,
      boolean isSelfBackup,
      @N SavepointEncryptionInfo spOptions)
      throws SavepointServiceException {
    // Lenient variant: unreadable metadata becomes an empty info instead of an exception.
    return getSavepointEncryptionInfo(
        sp, encryptionPasswordId, isSelfBackup, spOptions, /* strictMetadata= */ false);
  }

  /**
   * Strict counterpart of {@link #getSavepointEncryptionInfo(Savepoint, Long)}: throws when the
   * savepoint metadata cannot be parsed, so a broken manifest is not misread as "not encrypted".
   */
  @Transactional(readOnly = true)
  public BackupEncryptionInfo getSavepointEncryptionInfoStrict(
      Savepoint sp, @N Long encryptionPasswordId) throws SavepointServiceException {
    // Same lookups as the lenient two-argument overload, but passes strictMetadata=true so that
    // metadata which cannot be parsed raises an error.
    try {
      boolean isSelfBackup = isSelfBackup(sp.getBackupObjectSavepointId());
      SavepointEncryptionInfo spOptions = getSavepointEncryptionInfo(sp);
      return getSavepointEncryptionInfo(sp, encryptionPasswordId, isSelfBackup, spOptions, true);
    } catch (SavepointServiceException e) {
      // Rethrown as is so the exception is not nested inside another SavepointServiceException.
      throw e;
    } catch (Throwable t) {
      throw new SavepointServiceException(t);
    }
  }

  /**
   * Resolution order: parse the metadata, then prefer stored options, then a given password id,
   * then the encryption shown in the metadata itself. Example: when stored options exist, the
   * metadata's hash, salt, IV, compression flag and backup id are overwritten by the stored
   * values, while the p-fields and KMS fields stay as parsed.
   */
  private BackupEncryptionInfo getSavepointEncryptionInfo(
      Savepoint sp,
      @N Long encryptionPasswordId,
      boolean isSelfBackup,
      @N SavepointEncryptionInfo spOptions,
      boolean strictMetadata)
      throws SavepointServiceException {
    try {
      BackupEncryptionInfo backupEncryptionInfo =
          strictMetadata
              ? convertSavepointMetadataStrict(sp, isSelfBackup)
              : convertSavepointMetadata(sp, isSelfBackup);
      // Stored options win even when a password id is also given; the password branch runs only
      // for savepoints without stored options.
      if (spOptions != null) {
        // get info from stored encryption options
        backupEncryptionInfo
            .setHash(spOptions.hash())
            .setSalt(spOptions.salt())
            .setIv(spOptions.iv())
            .setCompressionFlag(spOptions.compressionFlag())
            .setBackupId(spOptions.backupId());
        return backupEncryptionInfo;
      } else if (encryptionPasswordId != null) {
        // Re-derives the hash from the credential's password using the salt and IV read from the
        // metadata, so the result matches the hash the backup was written with only when the
        // password is correct.
        try {
          // get info from password
          final Credential credential = credentialService.get(encryptionPasswordId);
          final String password = credential.getPassword();
          final String salt = backupEncryptionInfo.getSalt();
          final String iv = backupEncryptionInfo.getIv();
          final String hash =
              createEncryption(
                      password,
                      org.apache.commons.codec.binary.Base64.decodeBase64(salt),
                      org.apache.commons.codec.binary.Base64.decodeBase64(iv))
                  .getTwo();
          backupEncryptionInfo.setHash(hash);
          return backupEncryptionInfo;
        } catch (Throwable t) {
          // fail to specified password id
          alerter.error(t);
          // Any failure here, including a missing credential, becomes a localized
          // JobRunnerException naming the savepoint description; the outer catch then wraps it in
          // SavepointServiceException.
          throw new JobRunnerException(
              Lang.get(
                  "services.jobrunner.jo.action.backup.encryption.no.selected.password",
                  sp.getDescription()));
        }
      } else if (EncryptionUtils.isExistingEncryptionCondition(backupEncryptionInfo)) {
        // get encryption metadata (may be user need only check backup encryption, without setting
        // password)
        backupEncryptionInfo.setNeedPassword(true);
        return backupEncryptionInfo;
      } else {
        // Anything else, such as an unencrypted savepoint, is returned exactly as parsed.
        return backupEncryptionInfo;
      }
    } catch (Throwable t) {
      throw new SavepointServiceException(t);
    }
  }

  /**
   * Refreshes the KMS fields of the given info in place from current settings: it re-wraps the
   * current hash when the configured key value differs from the recorded kmsUuid, and clears
   * kHash, kmsUuid, accountUuid and regionUuid when no key is configured.
   */
  public void updateSavepointEncryptedKmsInfo(BackupEncryptionInfo backupEncryptionInfo)
      throws SavepointServiceException {
    try {
      alerter.l7info("aws.kms.event.update.backup.encryption.kms.info.checking");
      boolean isUsedEncryptionService =
          settingsService.getBooleanValue("user.manage.using.backup.encryption", false);
      KmsKey kmsKey =
          isUsedEncryptionService
              ? kmsKeyService.get(settingsService.getLongValue("user.manage.kms.key", null))
              : null;
      // A null key here also covers the case where the switch is on but the key lookup returns
      // null; both lead to the fields being cleared.
      if (kmsKey != null) {
        if (!Objects.equals(backupEncryptionInfo.getKmsUuid(), kmsKey.getKmsKey())) {
          alerter.l7info("aws.kms.event.update.backup.encryption.kms.info.updating");
          updateKmsInfoBackupEncryption(kmsKey, backupEncryptionInfo.getHash(), backupEncryptionInfo);
        }
      } else {
        alerter.l7info("aws.kms.event.update.backup.encryption.kms.info.null");
        backupEncryptionInfo.setKHash(null).setKmsUuid(null).setAccountUuid(null).setRegionUuid(null);
      }
    } catch (Throwable t) {
      throw new SavepointServiceException(t);
    }
  }

  /**
   * Runs the migration only when the DAO holds no encryption info for the savepoint.
   * noRollbackFor=Throwable keeps a failure from marking the surrounding transaction for rollback.
   */
  @Transactional(readOnly = false, noRollbackFor = Throwable.class)
  public void decryptHashByKms(Savepoint sp) throws SavepointServiceException {
    // DB has encryption info -> not a legacy savepoint
    if (!this.hasSavepointEncryption(sp)) {
      // Passes hasEncryption=false because the DAO check has just established it.
      decryptHashByKms(sp, isSelfBackup(sp.getBackupObjectSavepointId()), false);
    }
  }

  /**
   * Legacy savepoint encryption-info migration with the self-backup flag and the "encryption
   * options exist" flag supplied by the caller.
   *
   * @param sp savepoint to migrate
   * @param isSelfBackup whether the savepoint belongs to a self backup
   * @param hasEncryption whether encryption options already exist for the savepoint
   * @throws SavepointServiceException if the migration fails
   */
  @Transactional(readOnly = false, noRollbackFor = Throwable.class)
  public void decryptHashByKms(Savepoint sp, boolean isSelfBackup, boolean hasEncryption)
      throws SavepointServiceException {
    // Trusts the caller's flag: true returns without even parsing the metadata.
    if (hasEncryption) {
      return;
    }
    // Lenient parsing: broken metadata yields an empty info, which is then checked with
    // EncryptionUtils.isEmptyKmsKeyInfo like any other.
    BackupEncryptionInfo backupEncryptionInfo = convertSavepointMetadata(sp, isSelfBackup);
    // Re-checks the DAO even when the caller passed false, so stored options written since the
    // caller's check are never overwritten by the migration.
    if (!EncryptionUtils.isEmptyKmsKeyInfo(backupEncryptionInfo)
        && !this.hasSavepointEncryption(sp)) { // legacy savepoint
      alerter.l7info("aws.kms.savepoint.decrypt.hash.start", sp.getUuid(), sp.getId());
      try {
        // Unwraps the KMS-wrapped hash into the main hash, then persists it as new options with no
        // password id; failures are only logged, so the job carries on.
        this.generateNewHashByKmsInfo(backupEncryptionInfo);
        SavepointEncryptionOptions spOptions =
            this.createSavepointEncryptionOptions(backupEncryptionInfo, sp, null);
        this.save(spOptions);
        alerter.l7info("aws.kms.savepoint.decrypt.hash.done", sp.getUuid(), sp.getId());
      } catch (Throwable t) {
        // savepoint migration failure should not stop the job
        alerter.error(t);
      }
    }
  }

  /**
   * True only when the savepoint is encrypted and the credential's password reproduces its
   * verification hash. Stored options take priority during resolution because no password id is
   * passed.
   */
  @Transactional(readOnly = true)
  public boolean isMatchedPasswordSavepoint(Savepoint sp, Long passwordId)
      throws SavepointServiceException {
    try {
      // check - is savepoint encrypted
      BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(sp, null);
      if (backupEncryptionInfo == null) {
        return false;
      }
      if (!backupEncryptionInfo.isUseBackupEncryption()) {
        return false;
      }
      // compare hashed password from metadata with hashed password from selected password saved in
      // settings
      final Credential credential = credentialService.get(passwordId);
      // A fresh cache is passed, so nothing is reused between calls. Missing salt, IV or hash
      // raises SavepointServiceException instead of returning false.
      return matchesPassword(
          backupEncryptionInfo,
          isSelfBackup(sp.getBackupObjectSavepointId()),
          credential.getPassword(),
          new HashMap<>());
    } catch (Exception e) {
      // Only Exception is caught, so Errors propagate unwrapped.
      throw new SavepointServiceException(e);
    }
  }

  /**
   * Checks a batch of savepoints in one pass: whether the given password matches each savepoint's
   * stored password hash. Each derivation is cached per {@code (salt,IV)} pair and the derived
   * hashes are returned. Technical failures (unloadable credential, corrupted metadata) propagate
   * as {@link SavepointServiceException} instead of being collected as wrong-password mismatches.
   */
  @Transactional(readOnly = true)
  public VerifySavepointPasswordResponse verifySavepointPasswords(
      Collection<Savepoint> savepoints, Long passwordId) throws SavepointServiceException {
    // A null or empty input returns an empty response without loading the credential.
    List<Savepoint> mismatched = new ArrayList<>();
    Map<Long, BackupEncryptionInfo> derived = new HashMap<>();
    if (savepoints == null || savepoints.isEmpty()) {
      return new VerifySavepointPasswordResponse(mismatched, derived);
    }
    try {
      // The credential is loaded once and its password is reused for every savepoint in the batch.
      final Credential credential = credentialService.get(passwordId);
      final String password = credential.getPassword();
      // (salt, IV) -> derived password hash
      Map<List<String>, String> derivedHashes = new HashMap<>();
      for (Savepoint sp : savepoints) {
        // The self-backup flag is looked up per savepoint here, unlike resolveEncryptionStates,
        // which caches it per backup object.
        boolean selfBackup = isSelfBackup(sp.getBackupObjectSavepointId());
        // strict parsing: corrupted metadata must fail the job, not be reported as wrong password
        BackupEncryptionInfo metadataInfo = convertSavepointMetadataStrict(sp, selfBackup);
        // Unencrypted savepoints also land in mismatched, because matchesPassword returns false
        // for them.
        if (!matchesPassword(metadataInfo, selfBackup, password, derivedHashes)) {
          mismatched.add(sp);
          continue;
        }
        // the cache guarantees the derivation runs at most once per salt/IV pair
        assertPasswordMaterial(metadataInfo.getSalt(), metadataInfo.getIv());
        // Derives the main hash needed to read the backup. For a self backup, the main salt and IV
        // are the same ones matchesPassword just used, so the cache returns the earlier result.
        // For other savepoints the p-fields differ, so a second derivation runs unless another
        // savepoint in the batch already used this pair.
        metadataInfo.setHash(
            deriveHashOnce(password, metadataInfo.getSalt(), metadataInfo.getIv(), derivedHashes));
        // Only matching savepoints appear here, keyed by id, carrying the parsed metadata with the
        // derived main hash.
        derived.put(sp.getId(), metadataInfo);
      }
    } catch (SavepointServiceException e) {
      throw e;
    } catch (Throwable t) {
      throw new SavepointServiceException(t);
    }
    return new VerifySavepointPasswordResponse(mismatched, derived);
  }

  /** Returns true when the savepoint is encrypted and its hash matches the given password. */
  private boolean matchesPassword(
      BackupEncryptionInfo info,
      boolean isSelfBackup,
      String password,
      Map<List<String>, String> derivedHashes)
      throws SavepointServiceException {
    // A null or unencrypted info is a mismatch rather than an error.
    if (info == null || !info.isUseBackupEncryption()) {
      return false;
    }
    // Self backups are verified against the main salt, IV and hash; other savepoints are verified
    // against the p-fields that createOtherHashWithPassword writes.
    String pSalt = isSelfBackup ? info.getSalt() : info.getPSalt();
    String pIv = isSelfBackup ? info.getIv() : info.getPIv();
    String pHash = isSelfBackup ? info.getHash() : info.getPHash();
    // password-verification material must be present; without it the savepoint metadata is
    // inconsistent
    assertPasswordMaterial(pSalt, pIv);
    // A missing hash means inconsistent metadata, so it raises an error instead of being treated
    // as a wrong password.
    if (pHash == null) {
      throw new SavepointServiceException(
          Lang.get("services.jobrunner.jo.action.backup.encryption.miss.attribute"));
    }
    // Compares the full Base64 strings, salt prefix included.
    return pHash.equals(deriveHashOnce(password, pSalt, pIv, derivedHashes));
  }

  /** Fails fast when encryption-from-password material is incomplete. */
  private static void assertPasswordMaterial(String salt, String iv)
      throws SavepointServiceException {
    // Callers run this before building cache keys because List.of rejects null elements with a
    // NullPointerException.
    if (salt == null || iv == null) {
      throw new SavepointServiceException(
          Lang.get("services.jobrunner.jo.action.backup.encryption.miss.attribute"));
    }
  }

  /** Returns the cached hash for the given salt/IV pair, deriving it only when missing. */
  private String deriveHashOnce(
      String password, String salt, String iv, Map<List<String>, String> derivedHashes)
      throws SavepointServiceException {
    // The key holds only salt and IV, not the password, so one map must never be shared between
    // different passwords.
    List<String> key = List.of(salt, iv);
    String hash = derivedHashes.get(key);
    // A null lookup means the pair has not been derived yet; deriveHash never returns null,
    // because it throws instead.
    if (hash == null) {
      hash = deriveHash(password, salt, iv);
      derivedHashes.put(key, hash);
    }
    return hash;
  }

  /**
   * Derives the password hash for the given Base64-encoded salt and IV.
   */
  String deriveHash(String password, String salt, String iv) throws SavepointServiceException {
    // hash with set salt/IV
    Pair<EncryptionParameters, String> encryptionPair =
        createEncryption(
            password,
            org.apache.commons.codec.binary.Base64.decodeBase64(salt),
            org.apache.commons.codec.binary.Base64.decodeBase64(iv));
    // createEncryption logs and returns null on any failure, which is reported here with the
    // missing-attribute message.
    if (encryptionPair == null) {
      throw new SavepointServiceException(
          Lang.get("services.jobrunner.jo.action.backup.encryption.miss.attribute"));
    }
    return encryptionPair.getTwo();
  }

  /**
   * Returns (isCorrupted, isNecessaryEncryptionPassword). REQUIRES_NEW makes the CORRUPTED mark
   * commit or roll back independently of the caller's transaction, and rollbackFor=Throwable
   * undoes it on any failure.
   */
  @Transactional(
      readOnly = false,
      rollbackFor = Throwable.class,
      propagation = Propagation.REQUIRES_NEW)
  public Pair<Boolean, Boolean> verifySavepointEncryptionMetadata(Savepoint sp)
      throws SavepointServiceException {
    try {
      boolean isCorrupted = false;
      boolean isNecessaryEncryptionPassword = false;
      BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(sp, null);
      // A savepoint that is encrypted and needs a password is never examined for corruption, so at
      // most one of the two flags is true.
      if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
        isNecessaryEncryptionPassword = true;
      } else if (EncryptionUtils.isCorruptedSavepoint(backupEncryptionInfo)) {
        sp = gr.reattach(sp);
        // Records the CORRUPTED state together with the current time as the check time.
        sp.setCheckState(CHECK_STATE.CORRUPTED).setChecked(DatetimeUtils.getCurrentDatetime());
        gr.saveAndFlush(sp);
        isCorrupted = true;
      }
      return new ImmutablePair<>(isCorrupted, isNecessaryEncryptionPassword);
    } catch (Throwable t) {
      throw new SavepointServiceException(t);
    }
  }

  /**
   * Summarizes encryption across all savepoints of a backup object. A missing object, an empty
   * list and any failure all yield the same all-false response with a count of 0.
   */
  @Transactional(readOnly = true, noRollbackFor = Throwable.class)
  public CheckNodeEncryptionStateResponse checkEncryptedSavepointsState(Long boId) {
    try {
      List<Savepoint> savepoints = new ArrayList<>();
      BackupObject bo = gr.get(BackupObject.class, boId);
      // bo can be missing, then there are no savepoints to check
      if (bo != null) {
        savepoints.addAll(bo.getSavepoints());
      }
      if (savepoints.isEmpty()) {
        return new CheckNodeEncryptionStateResponse(false, false, false, false, 0);
      }
      int encryptedCount = 0;
      boolean hasInvalidEncryptedSavepoint = false;
      boolean latestSavepointEncrypted = false;
      // "Latest" means the last element in the order getSavepoints returns.
      Savepoint latestSavepoint = savepoints.get(savepoints.size() - 1);
      for (Savepoint sp : savepoints) {
        BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(sp, null);
        if (backupEncryptionInfo.isUseBackupEncryption()) {
          encryptedCount++;
          // Set once any encrypted savepoint still needs a password, and never reset afterwards.
          if (backupEncryptionInfo.isNeedPassword() && !hasInvalidEncryptedSavepoint) {
            hasInvalidEncryptedSavepoint = true;
          }
          // Reassigned at every encrypted savepoint, so the final value is true only when the last
          // encrypted one is the latest. Example: [A encrypted, B encrypted, C plain] leaves
          // false; [A plain, B encrypted] leaves true.
          latestSavepointEncrypted = latestSavepoint.getId().equals(sp.getId());
        }
      }
      // Argument order: any encrypted, all encrypted, some needing a password, latest encrypted,
      // count. Example: 3 savepoints of which 2 are encrypted give true, false, ..., 2.
      return new CheckNodeEncryptionStateResponse(
          encryptedCount > 0,
          encryptedCount == savepoints.size(),
          hasInvalidEncryptedSavepoint,
          latestSavepointEncrypted,
          encryptedCount);
    } catch (Throwable ignore) {
      return new CheckNodeEncryptionStateResponse(false, false, false, false, 0);
    }
  }

  /**
   * Fills the p-fields from a new createEncryption call with its own parameters; on failure the
   * error is only logged and the p-fields stay as they were.
   */
  private void createOtherHashWithPassword(
          final String password, BackupEncryptionInfo backupEncryptionInfo) {
    try {
      Pair<EncryptionParameters, String> encryptionPair = createEncryption(password, null, null);
      final EncryptionParameters aesData = encryptionPair.getOne();
      final String otherHashWithPassword = encryptionPair.getTwo();
      final String salt = Base64.getEncoder().encodeToString(aesData.getSalt());
      final String iv = Base64.getEncoder().encodeToString(aesData.getIv());
      backupEncryptionInfo.setPHash(otherHashWithPassword);
      backupEncryptionInfo.setPSalt(salt);
      backupEncryptionInfo.setPIv(iv);
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Strict resolution without a password. Unencrypted savepoints get a default response, and any
   * failure, including unreadable metadata, is logged and reported as unresolved.
   */
  @Transactional(readOnly = true)
  public CheckEncryptionStateResponse getSavepointEncryptionState(Savepoint savepoint) {
    try {
      BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfoStrict(savepoint, null);
      if (!backupEncryptionInfo.isUseBackupEncryption()) {
        return new CheckEncryptionStateResponse();
      }
      Pair<ENCRYPTION_STATE, ENCRYPTION_PASSWORD_STATE> encryptionState =
          getEncryptionStateEncryptionPasswordStatePair(backupEncryptionInfo);
      boolean canProvidePassword = true;
      // For self backups the password cannot be provided when salt equals pSalt, which
      // convertSavepointMetadataStrict produces when it copies top-level salt and IV into both
      // pairs. Other savepoints keep true.
      if (isSelfBackup(savepoint.getBackupObjectSavepointId())) {
        // if encryption password is same
        canProvidePassword = !backupEncryptionInfo.getSalt().equals(backupEncryptionInfo.getPSalt());
      }
      return new CheckEncryptionStateResponse(
          backupEncryptionInfo.isUseBackupEncryption(), encryptionState, canProvidePassword);
    } catch (Throwable t) {
      alerter.error(t);
      return CheckEncryptionStateResponse.unresolved();
    }
  }

  /**
   * Reports the encryption state of many savepoints in one pass. The encryption info is resolved
   * from already loaded savepoint data, the self-backup flag is resolved once per BackupObject, and
   * the stored encryption options are looked up via chunked IN queries. The logic must stay in
   * sync with {@link #getSavepointEncryptionState(Savepoint)}.
   */
  @Transactional(readOnly = true)
  public Map<Long, CheckEncryptionStateResponse> getSavepointEncryptionStates(
      List<Savepoint> savepoints) throws SavepointServiceException {
    // Each call starts with its own empty self-backup cache.
    return resolveEncryptionStates(savepoints, new HashMap<>());
  }

  /**
   * Same as {@link #getSavepointEncryptionStates(List)}, but reads the savepoint metadata directly
   * from the DB in chunks without loading full savepoints.
   */
  public Map<Long, CheckEncryptionStateResponse> getSavepointEncryptionStatesByIds(
      Collection<Long> savepointIds) throws SavepointServiceException {
    // Not transactional itself: each slice of up to 1000 ids is read through
    // gr.readAndReturnInNew. The self-backup cache is shared across slices, so each backup object
    // is looked up once per call. A null collection throws NullPointerException.
    List<Long> ids = new ArrayList<>(savepointIds);
    Map<Long, Boolean> selfBackupByBo = new HashMap<>();
    Map<Long, CheckEncryptionStateResponse> result = new HashMap<>();
    for (int start = 0; start < ids.size(); start += 1000) {
      List<Long> batch = ids.subList(start, Math.min(start + 1000, ids.size()));
      try {
        Map<Long, CheckEncryptionStateResponse> states =
            gr.readAndReturnInNew(
                new ExecuteAndReturnClosure() {
                  @Override
                  public <T> T execute() throws SavepointServiceException {
                    List<Savepoint> savepoints = new ArrayList<>();
                    for (SavepointEncryptionMetadata metadata :
                        savepointEncryptionServiceDao.getSavepointEncryptionMetadata(batch)) {
                      // Builds transient savepoints holding only the id, backup object id and
                      // metadata, which is all resolveEncryptionStates reads, since its null
                      // password id never reaches the branch that reads the description.
                      Savepoint sp =
                          new Savepoint()
                              .setBackupObjectSavepointId(metadata.backupObjectId())
                              .setMetadata(metadata.metadata());
                      sp.setId(metadata.id());
                      savepoints.add(sp);
                    }
                    // Unchecked cast to the generic return type of execute.
                    return (T) resolveEncryptionStates(savepoints, selfBackupByBo);
                  }
                });
        result.putAll(states);
      } catch (SavepointServiceException e) {
        // Rethrown as is; other exceptions from the closure are wrapped.
        throw e;
      } catch (Exception e) {
        throw new SavepointServiceException(e);
      }
    }
    return result;
  }

  /**
   * Fetches the stored options for all savepoints with one chunked lookup, then resolves each
   * savepoint strictly. A failure for one savepoint is logged and recorded as unresolved without
   * stopping the rest of the batch.
   */
  private Map<Long, CheckEncryptionStateResponse> resolveEncryptionStates(
      List<Savepoint> savepoints, Map<Long, Boolean> selfBackupByBo)
      throws SavepointServiceException {
    List<Long> ids = new ArrayList<>(savepoints.size());
    for (Savepoint sp : savepoints) {
      ids.add(sp.getId());
    }
    Map<Long, SavepointEncryptionInfo> options = getSavepointEncryptionInfos(ids);
    Map<Long, CheckEncryptionStateResponse> result = new HashMap<>();
    for (Savepoint sp : savepoints) {
      boolean selfBackup =
          selfBackupByBo.computeIfAbsent(sp.getBackupObjectSavepointId(), this::isSelfBackup);
      try {
        BackupEncryptionInfo info =
            getSavepointEncryptionInfo(
                sp, null, selfBackup, options.get(sp.getId()), /* strictMetadata= */ true);
        if (!info.isUseBackupEncryption()) {
          result.put(sp.getId(), new CheckEncryptionStateResponse());
          continue;
        }
        // Same rule as getSavepointEncryptionState, written as one expression: only self backups
        // whose salt equals pSalt get false.
        boolean canProvidePassword = !selfBackup || !info.getSalt().equals(info.getPSalt());
        result.put(
            sp.getId(),
            new CheckEncryptionStateResponse(
                true, getEncryptionStateEncryptionPasswordStatePair(info), canProvidePassword));
      } catch (Throwable t) {
        alerter.error(t);
        result.put(sp.getId(), CheckEncryptionStateResponse.unresolved());
      }
    }
    return result;
  }

  /**
   * Exceptions from strict resolution propagate to the caller instead of being turned into true or
   * false.
   */
  @Transactional(readOnly = true)
  public boolean canUseSavepoint(Savepoint savepoint) throws SavepointServiceException {
    // strict parsing: a unreadable manifest must read as "cannot use", not silently as an
    // unencrypted savepoint the job would proceed with
    BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfoStrict(savepoint, null);
    // Unencrypted savepoints are always usable.
    if (!backupEncryptionInfo.isUseBackupEncryption()) {
      return true;
    }
    // password is available for encrypted savepoint -> can use
    return !backupEncryptionInfo.isNeedPassword();
  }

  /**
   * The first element is always ENCRYPTED, because callers only pass encrypted infos; the second
   * element follows needPassword.
   */
  private static Pair<ENCRYPTION_STATE, ENCRYPTION_PASSWORD_STATE>
      getEncryptionStateEncryptionPasswordStatePair(BackupEncryptionInfo backupEncryptionInfo) {
    Pair<ENCRYPTION_STATE, ENCRYPTION_PASSWORD_STATE> encryptionState;
    if (!backupEncryptionInfo.isNeedPassword()) {
      encryptionState = new ImmutablePair<>(ENCRYPTED, AVAILABLE);
    } else {
      encryptionState = new ImmutablePair<>(ENCRYPTED, NOT_AVAILABLE);
    }
    return encryptionState;
  }

  /**
   * Lenient resolution: any failure is logged and reported as not encrypted.
   */
  @Transactional(readOnly = true)
  public boolean isEncrypted(Savepoint savepoint) {
    try {
      BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(savepoint, null);
      return backupEncryptionInfo.isUseBackupEncryption();
    } catch (Throwable t) {
      alerter.error(t);
      return false;
    }
  }

  /**
   * Encrypts the password's own UTF-8 bytes with the cipher from AesUtils.encryptPassword,
   * prefixes the salt bytes and Base64-encodes the result. For example, a 16-byte salt and a
   * 32-byte cipher text give 48 bytes, or 64 Base64 characters. The IV is not part of the string,
   * and null is returned on any failure.
   */
  private Pair<EncryptionParameters, String> createEncryption(
      String password, @N byte[] salt, @N byte[] iv) {
    try {
      EncryptionParameters aesData = AesUtils.encryptPassword(password, salt, iv);
      final byte[] hash = aesData.getCipher().doFinal(password.getBytes(StandardCharsets.UTF_8));
      byte[] cipherTextWithIvSalt =
          ByteBuffer.allocate(aesData.getSalt().length + hash.length)
              .put(aesData.getSalt())
              .put(hash)
              .array();
      String hashWithPassword = Base64.getEncoder().encodeToString(cipherTextWithIvSalt);
      return new ImmutablePair<>(aesData, hashWithPassword);
    } catch (Throwable t) {
      alerter.error(t);
      return null;
    }
  }

  public SavepointEncryptionOptions createSavepointEncryptionOptions(
      BackupEncryptionInfo backupEncryptionInfo, Savepoint sp, @N Long passwordId) {
    // Builds a new unsaved entity from the main hash, salt, IV, compression flag and backup id
    // only; p-fields and KMS fields are not copied. added and updated come from two separate clock
    // reads.
    return new SavepointEncryptionOptions()
        .setSavepointId(sp.getId())
        .setUuid(sp.getUuid())
        .setPasswordId(passwordId)
        .setHash(backupEncryptionInfo.getHash())
        .setSalt(backupEncryptionInfo.getSalt())
        .setIv(backupEncryptionInfo.getIv())
        .setCompressionFlag(backupEncryptionInfo.getCompressionFlag())
        .setBackupId(backupEncryptionInfo.getBackupId())
        .setAdded(DatetimeUtils.getCurrentDatetime())
        .setUpdated(DatetimeUtils.getCurrentDatetime());
  }

  public SavepointEncryptionOptions updateSavepointEncryptionOptions(
      SavepointEncryptionOptions spOptions,
      BackupEncryptionInfo backupEncryptionInfo,
      Savepoint sp,
      @N Long passwordId) {
    // Modifies and returns the given entity, leaving its uuid and added time unchanged.
    return spOptions
        .setSavepointId(sp.getId())
        .setPasswordId(passwordId)
        .setHash(backupEncryptionInfo.getHash())
        .setSalt(backupEncryptionInfo.getSalt())
        .setIv(backupEncryptionInfo.getIv())
        .setCompressionFlag(backupEncryptionInfo.getCompressionFlag())
        .setBackupId(backupEncryptionInfo.getBackupId())
        .setUpdated(DatetimeUtils.getCurrentDatetime());
  }

  /**
   * Lenient wrapper: a parse error is logged and replaced by an empty info with the chain state
   * reset.
   */
  public BackupEncryptionInfo convertSavepointMetadata(Savepoint sp, boolean isSelfBackup) {
    try {
      return convertSavepointMetadataStrict(sp, isSelfBackup);
    } catch (SavepointServiceException t) {
      // savepoint parsing error should not stop the job
      alerter.error(t);
      return withResetChainState(new BackupEncryptionInfo());
    }
  }

  /**
   * Parses self-backup metadata as SelfBackupMetadata and all other metadata as
   * BackupEncryptionMetadata, then takes the nested encryption info from it.
   */
  public BackupEncryptionInfo convertSavepointMetadataStrict(
      Savepoint sp, boolean isSelfBackup) throws SavepointServiceException {
    BackupEncryptionInfo backupEncryptionInfo;
    try {
      if (isSelfBackup) {
        SelfBackupMetadata metadata =
            SerializationUtils.getSharedGsonInstance()
                .fromJson(sp.getMetadata(), SelfBackupMetadata.class);
        // Gson returns null for null metadata text, which is handled here as an empty info.
        backupEncryptionInfo =
            (metadata == null || metadata.getBackupEncryptionInfo() == null)
                ? new BackupEncryptionInfo()
                : metadata.getBackupEncryptionInfo();
        // When the nested info has no hash but the metadata carries top-level salt and IV, both
        // are copied into the main and the p pair, which makes salt equal pSalt.
        if (backupEncryptionInfo.getHash() == null
            && metadata != null
            && metadata.getSalt() != null
            && metadata.getIv() != null) {
          backupEncryptionInfo.setSalt(metadata.getSalt());
          backupEncryptionInfo.setIv(metadata.getIv());
          backupEncryptionInfo.setPSalt(metadata.getSalt());
          backupEncryptionInfo.setPIv(metadata.getIv());
        }
      } else {
        BackupEncryptionMetadata metadata =
            SerializationUtils.getSharedGsonInstance()
                .fromJson(sp.getMetadata(), BackupEncryptionMetadata.class);
        // The nested info itself may be null; the check after the try block replaces it with an
        // empty one.
        backupEncryptionInfo =
            (metadata == null) ? new BackupEncryptionInfo() : metadata.getBackupEncryptionInfo();
      }
    } catch (Exception t) {
      throw new SavepointServiceException(t);
    }
    if (backupEncryptionInfo == null) {
      backupEncryptionInfo = new BackupEncryptionInfo();
    }
    // Every path, including a parsed info, has its chain state overwritten with NORMAL.
    return withResetChainState(backupEncryptionInfo);
  }

  /**
   * Sets the encryption chain state of the given info to {@code NORMAL} and returns the info.
   */
  private static BackupEncryptionInfo withResetChainState(BackupEncryptionInfo backupEncryptionInfo) {
    // Mutates the given object and returns that same instance.
    return backupEncryptionInfo.setEncryptionChainState(JobConstants.ENCRYPTION_CHAIN_STATE.NORMAL);
  }

  /**
   * Both a null answer and an exception count as not a self backup.
   */
  private boolean isSelfBackup(Long boId) {
    try {
      Boolean result = backupObjectService.isSelfBackup(boId);
      return result != null && result;
    } catch (Exception t) {
      // self backup flag detection error should not stop the job
      alerter.error(t);
      return false;
    }
  }

  /**
   * Stores salt, IV and hash with compression flag 0 as new options, links them to the savepoint
   * and saves the savepoint. Exceptions are only logged.
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public void saveEncryptionInfoSelfBackup(
      Savepoint savepoint, String salt, String iv, String hash, Long passwordId) {
    try {
      BackupEncryptionInfo info =
          new BackupEncryptionInfo().setSalt(salt).setIv(iv).setHash(hash).setCompressionFlag(0);
      SavepointEncryptionOptions spEncryptOption =
          this.createSavepointEncryptionOptions(info, savepoint, passwordId);
      // The instance returned by save, not the one built above, is the one linked to the
      // savepoint.
      spEncryptOption = this.save(spEncryptOption);
      savepoint.setSavepointEncryptionOptions(spEncryptOption);
      gr.save(savepoint);
    } catch (Exception ex) {
      // encryption metadata save error should not stop the job
      alerter.error(ex);
    }
  }

  /**
   * Unwraps the KMS-wrapped hash into the main hash. The key id, account id and region uuid are
   * Base64-encoded in the info, as updateKmsInfoBackupEncryption writes them, so they are decoded
   * before calling the key service.
   */
  private void generateNewHashByKmsInfo(BackupEncryptionInfo backupEncryptionInfo)
      throws SavepointServiceException {
    try {
      String kHash = backupEncryptionInfo.getKHash();
      String kmsKeyId =
          new String(
              org.apache.commons.codec.binary.Base64.decodeBase64(backupEncryptionInfo.getKmsUuid()));
      String accountId =
          new String(
              org.apache.commons.codec.binary.Base64.decodeBase64(
                  backupEncryptionInfo.getAccountUuid()));
      String regionId =
          new String(
              org.apache.commons.codec.binary.Base64.decodeBase64(
                  backupEncryptionInfo.getRegionUuid()));
      // The compression flag is read before decryption and written back unchanged.
      int compressionFlag = backupEncryptionInfo.getCompressionFlag();
      final String decryptedByKms =
          kmsKeyService.decryptByKms(kHash, accountId, regionId, kmsKeyId);
      backupEncryptionInfo.setHash(decryptedByKms).setCompressionFlag(compressionFlag);
    } catch (Throwable t) {
      throw new SavepointServiceException(t);
    }
  }

  /**
   * Wraps the given hash with the configured key in the region named by the
   * "user.manage.region.id" setting, then stores kHash and Base64 forms of the key value, returned
   * account id and region uuid. A failure before the chained setters leaves the fields unchanged,
   * and errors are only logged.
   */
  private void updateKmsInfoBackupEncryption(
      KmsKey kmsKey, String hashWithPassword, BackupEncryptionInfo backupEncryptionInfo) {
    try {
      String kmsKeyValue = kmsKey.getKmsKey();
      Region region =
          regionService.get(settingsService.getLongValue("user.manage.region.id", null));
      Pair<String, String> encryptionResult =
          kmsKeyService.encryptedByKms(region, hashWithPassword, kmsKeyValue);
      String hashByKms = encryptionResult.getOne();
      String accountId = encryptionResult.getTwo();
      backupEncryptionInfo
          .setKHash(hashByKms)
          .setKmsUuid(
              new String(
                  org.apache.commons.codec.binary.Base64.encodeBase64(
                      kmsKeyValue.getBytes(StandardCharsets.UTF_8))))
          .setAccountUuid(
              new String(
                  org.apache.commons.codec.binary.Base64.encodeBase64(
                      accountId.getBytes(StandardCharsets.UTF_8))))
          .setRegionUuid(
              new String(
                  org.apache.commons.codec.binary.Base64.encodeBase64(
                      region.getUuid().getBytes(StandardCharsets.UTF_8))));
    } catch (Throwable t) {
      // kms key info update error should not stop the job
      alerter.error(t);
    }
  }

  /**
  * Checks whether the encryption mode or the encryption password differ between the previous and
  * the current backup.
  *
  * @param context encryption mode and password id of the previous and the current backup
  */
  public boolean isChangedEncryptionInfo(EncryptionContext context) {
    try {
      // A change of encryption mode counts as a change without checking the password.
      if (!context.isSameEncryptionModeBeforeAndCurrent()) {
        return true;
      }

      return !context.isSamePasswordBeforeAndCurrent();
    } catch (Throwable t) {
      // Any failure, including a null context, is reported as unchanged.
      return false;
    }
  }

  @Transactional(readOnly = true)
  public boolean isChangedEncryptionFromSavepoint(@N Long savepointId, JobOptions jobOptions) {
    // Without a savepoint there is nothing to compare, so no change is reported.
    if (savepointId == null) {
      return false;
    }
    SavepointEncryptionOptions spOptions =
        gr.getSingleByAttribute(
            SavepointEncryptionOptions.class, null, "savepointId", savepointId);

    // Passes the job's current mode, its previous mode, the savepoint's stored password id (null
    // when it has no options) and the job's password id, in that order.
    return isChangedEncryptionInfo(
        new EncryptionContext(
            DtoHelperService.convertTo(
                ApiConstants.BACKUP_ENCRYPTION.class, jobOptions.getBackupEncryptionMode()),
            DtoHelperService.convertTo(
                ApiConstants.BACKUP_ENCRYPTION.class,
                jobOptions.getPreviousBackupEncryptionMode()),
            spOptions != null ? spOptions.getPasswordId() : null,
            jobOptions.getEncryptionPasswordId()));
  }

  /**
   * Checks whether the job's backup encryption setting differs from whether the given savepoint
   * has encryption options.
   */
  @Transactional(readOnly = true)
  public boolean isEncryptionToggledFromSavepoint(@N Long savepointId, JobOptions jobOptions) {
    // Without a savepoint, no toggle is reported.
    if (savepointId == null) {
      return false;
    }
    final SavepointEncryptionOptions spOptions =
        gr.getSingleByAttribute(
            SavepointEncryptionOptions.class, null, "savepointId", savepointId);
    // Example: a job using encryption against a savepoint without stored options gives true; both
    // encrypted or both plain gives false.
    return jobOptions.isUseBackupEncryption() != (spOptions != null);
  }

  /**
  * Collects the TransporterHosts which do not support the backup encryption feature.
  * When sourceTransporter and targetTransporter are identical (both host and port) and outdated,
  * only the sourceTransporter will be in the pair. When they are not identical, each outdated
  * transporter will be in the pair.
  *
  * @param sourceTransporter Source Transporter
  * @param targetTransporter Target Transporter
  * @return pair of incompatible transporters if found.
  */
  public Pair<TransporterHost, TransporterHost> collectIncompatibleTransporter(
      TransporterHost sourceTransporter, TransporterHost targetTransporter) {

    // With both transporters given, a source and target that share host and port count as one, so
    // only the source is checked and returned.
    if (Objects.nonNull(sourceTransporter) && Objects.nonNull(targetTransporter)) {

      boolean sourceIsNotCompatible =
          TransporterVersionService.isOutdatedBackupEncryptionFeature(sourceTransporter);

      if (sourceTransporter.getHost().equals(targetTransporter.getHost())
          && sourceTransporter.getPort().equals(targetTransporter.getPort())) {
        return new ImmutablePair<>(sourceIsNotCompatible ? sourceTransporter : null, null);
      }
      boolean targetIsNotCompatible =
          TransporterVersionService.isOutdatedBackupEncryptionFeature(targetTransporter);

      return new ImmutablePair<>(
          sourceIsNotCompatible ? sourceTransporter : null,
          targetIsNotCompatible ? targetTransporter : null);
    }

    // With only a source, it fills the first slot when outdated.
    if (Objects.nonNull(sourceTransporter)) {
      return new ImmutablePair<>(
          TransporterVersionService.isOutdatedBackupEncryptionFeature(sourceTransporter)
              ? sourceTransporter
              : null,
          null);
    }
    // When the source is null, the target is checked and, if outdated, placed in the first slot
    // rather than the second.
    return new ImmutablePair<>(
        TransporterVersionService.isOutdatedBackupEncryptionFeature(targetTransporter)
            ? targetTransporter
            : null,
        null);
  }
}
