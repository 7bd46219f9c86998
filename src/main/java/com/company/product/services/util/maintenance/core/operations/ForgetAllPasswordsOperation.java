/*
 * Wipes stored secrets from the database for a maintenance run while keeping the rest of the data.
 * run reads the database encryption key from user-data settings and holds the certificate material
 * lock. Inside that lock it passes one write action to gr, which blanks the applicable secret
 * columns through JDBC, rewrites the encryption test value and commits. resetPasswordsForLatest
 * works through the two column manifests in order, then disables queued certificates, clears
 * flagged settings and strips sshKey from agent records. Afterwards run evicts Hibernate caches,
 * invalidates SNMP credentials and sends one settings-changed event per cleared setting.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.PlatformConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.settings.core.model.SettingMetadata;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.SimpleLogger;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.volatiles.integration.DefaultVolatileObjectServiceIntegration;
import com.company.product.updater.updates.v10_6.InsertProductConfiguration;
import com.company.product.utils.certificate.CertificateMaterialLock;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;
import com.company.product.utils.hibernate.HibernateUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ibm.icu.text.MessageFormat;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ForgetAllPasswordsOperation {

	@Autowired
	private GenericResolver gr;
	/**
	 * Receives run's progress messages, passed on as alerter::info in the SimpleLogger slot.
	 */
	@Qualifier("AlerterMain")
	@Autowired
	private Alerter alerter;
	/**
	 * Supplies the current session for the JDBC work and, after the commit, the cache that is
	 * evicted.
	 */
	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	private EventService eventService;
	@Autowired
	private SnmpIntegrationService snmpIntegrationService;

	/**
	 * Plaintext that processColumns encrypts to fill columns that cannot take SQL null.
	 */
	private static final String NEW_PASSWORD_VALUE = "";
	/**
	 * Readable values for the nullable argument of the manifest helpers; several entries pass a
	 * literal false, which equals NOT_NULL.
	 */
	private static final boolean NULLABLE = true;
	private static final boolean NOT_NULL = false;

  /**
   * Chooses between resetting a column on every run and resetting it only when the caller also
   * asks to reset users.
   */
  public enum RESET_POLICY {
    ALWAYS,
    WHEN_RESET_USERS_TOO
  }
  /**
   * LIVE_SECRETS_ONLY leaves recoveryOnly columns untouched, while LOST_KEY_RECOVERY clears them
   * as well.
   */
  public enum SCOPE {
    LIVE_SECRETS_ONLY,
    LOST_KEY_RECOVERY
  }

  /**
   * One manifest entry: the table and column to clear, whether the column takes SQL null, and the
   * two filters that appliesTo checks.
   */
  record SecretColumn(String table, String column, boolean nullable, boolean recoveryOnly, RESET_POLICY resetPolicy) {

    boolean appliesTo(SCOPE scope, boolean resetUsersTooForLatest) {
      // Example: TenantDrafts.JsonInventories is recoveryOnly, so with LIVE_SECRETS_ONLY this
      // returns false whatever the user flag is.
      if (recoveryOnly && SCOPE.LOST_KEY_RECOVERY != scope) {
        return false;
      }
      // A WHEN_RESET_USERS_TOO column such as Users.password applies only when the flag is true,
      // and an ALWAYS column applies once the scope check has passed. run passes false, so
      // Users.password is kept.
      return RESET_POLICY.WHEN_RESET_USERS_TOO != resetPolicy || resetUsersTooForLatest;
    }
  }

  /**
   * Used by most entries: the column is cleared in both scopes, whatever the user flag is.
   */
  private static SecretColumn secret(String table, String column, boolean nullable) {
    return new SecretColumn(table, column, nullable, false, RESET_POLICY.ALWAYS);
  }

  /**
   * The column is cleared only under LOST_KEY_RECOVERY.
   */
  private static SecretColumn recoveryOnly(String table, String column, boolean nullable) {
    return new SecretColumn(table, column, nullable, true, RESET_POLICY.ALWAYS);
  }

  /**
   * The column is cleared only when resetUsersToo is true.
   */
  private static SecretColumn whenResettingUsers(String table, String column, boolean nullable) {
    return new SecretColumn(table, column, nullable, false, RESET_POLICY.WHEN_RESET_USERS_TOO);
  }

  /**
   * Baseline set of secret columns, processed before {@link #SECRETS_LATEST}.
   */
  static final List<SecretColumn> SECRETS_6_2 = Collections.unmodifiableList(Arrays.asList(

          secret("vmware_DiscoveryItems", "password", false),
          secret("vmware_DiscoveryItems", "passwordPrevious", false),
          secret("aws_DiscoveryItems", "accessKey", false),
          secret("aws_DiscoveryItems", "accessKeyPrevious", false),
          secret("aws_DiscoveryItems", "secretAccessKey", false),
          secret("aws_DiscoveryItems", "secretAccessKeyPrevious", false),
          secret("hyperv_DiscoveryItems", "password", false),
          secret("hyperv_DiscoveryItems", "passwordPrevious", false),
          secret("Credentials", "password", NULLABLE),
          secret("Credentials", "keyPassword", NULLABLE),
          secret("Credentials", "privateKey", NULLABLE),
          secret("BackupRepositories", "password", NULLABLE),
          secret("BackupRepositories", "passwordDesired", NULLABLE),
          secret("BackupRepositories", "encryptionPassword", NULLABLE),
          whenResettingUsers("Users", "password", NULLABLE),
          secret("ADDomains", "password", NOT_NULL)
          ));

  /**
   * Further secret columns, processed after {@link #SECRETS_6_2}.
   */
  static final List<SecretColumn> SECRETS_LATEST = Collections.unmodifiableList(Arrays.asList(

          secret("aws_RemoteNodesDeploymentInfo", "keyMaterial", NULLABLE),
          secret("vmware_RemoteNodesDeploymentInfo", "password", NULLABLE),
          secret("nutanix_DiscoveryItems", "password", false),
          secret("nutanix_DiscoveryItems", "passwordPrevious", false),
          secret("nutanix_RemoteNodesDeploymentInfo", "password", NULLABLE),
          secret("SiteRecoveryRunScriptActionDetails", "password", NULLABLE),
          secret("physical_DiscoveryItems", "password", false),
          secret("physical_DiscoveryItems", "passwordPrevious", false),
          secret("RemoteNodesRuntimeInfo", "key", NULLABLE),
          secret("oraclerman_DiscoveryItems", "osPassword", false),
          secret("oraclerman_DiscoveryItems", "osPasswordPrevious", false),
          secret("oraclerman_DiscoveryItems", "dbPassword", false),
          secret("oraclerman_DiscoveryItems", "dbPasswordPrevious", false),
          secret("office365_DiscoveryItems", "clientId", false),
          secret("office365_DiscoveryItems", "clientIdPrevious", false),
          secret("office365_DiscoveryItems", "clientSecret", false),
          secret("office365_DiscoveryItems", "clientSecretPrevious", false),
          secret("office365_DiscoveryItems", "password", NULLABLE),
          secret("office365_DiscoveryItems", "passwordPrevious", NULLABLE),
          secret("ActivityRecovery", "Details", NULLABLE),
          secret("ActivityExportBackup", "Details", NULLABLE),
          secret("hpe3par_DiscoveryItems", "Password", false),
          secret("hpe3par_DiscoveryItems", "PasswordPrevious", false),
          secret("vcloud_DiscoveryItems", "password", false),
          secret("vcloud_DiscoveryItems", "passwordPrevious", false),
          secret("vcloud_VirtualCenters", "password", false),
          secret("vcloud_VirtualCenters", "passwordPrevious", false),
          secret("SelfBackupOptions", "protectionPassword", false),
          secret("RemoteNodesRuntimeInfo", "keyPrevious", NULLABLE),
          secret("RemoteNodesRuntimeInfo", "password", NULLABLE),
          secret("UserTwoFaInfo", "secretKey", NULLABLE),
          secret("UserTwoFaInfo", "qrCode", NULLABLE),
          secret("UserTwoFaInfo", "backupCodes", NULLABLE),
          secret("RemoteNodesRuntimeInfo", "PasswordPrevious", NULLABLE),
          secret("hpenimble_DiscoveryItems", "Password", false),
          secret("hpenimble_DiscoveryItems", "PasswordPrevious", false),
          secret("nas_DiscoveryItems", "Password", NULLABLE),
          secret("nas_DiscoveryItems", "PasswordPrevious", NULLABLE),
          // multitenancy assignments are retained for LIVE_SECRETS_ONLY
          recoveryOnly("TenantInventoryReferences", "JsonInventoriesTemp", NULLABLE),
          recoveryOnly("TenantInventoryReferences", "JsonInventories", NULLABLE),
          recoveryOnly("TenantDrafts", "JsonInventories", NULLABLE),
          recoveryOnly("TenantDrafts", "JsonRepositories", NULLABLE),
          recoveryOnly("TenantDrafts", "JsonNewUsernames", NULLABLE),
          recoveryOnly("TenantDrafts", "JsonNewEmails", NULLABLE),
          secret("wasabi_DiscoveryItems", "accessKey", false),
          secret("wasabi_DiscoveryItems", "accessKeyPrevious", false),
          secret("wasabi_DiscoveryItems", "secretAccessKey", false),
          secret("wasabi_DiscoveryItems", "secretAccessKeyPrevious", false),
          secret("backblaze_DiscoveryItems", "accessKey", false),
          secret("backblaze_DiscoveryItems", "accessKeyPrevious", false),
          secret("backblaze_DiscoveryItems", "secretAccessKey", false),
          secret("backblaze_DiscoveryItems", "secretAccessKeyPrevious", false),
          secret("azure_DiscoveryItems", "clientId", false),
          secret("azure_DiscoveryItems", "clientIdPrevious", false),
          secret("azure_DiscoveryItems", "clientSecret", false),
          secret("azure_DiscoveryItems", "clientSecretPrevious", false),
          secret("MSPs", "Password", false),
          secret("Certificates", "Certificate", false),
          secret("s3Compatible_DiscoveryItems", "accessKey", false),
          secret("s3Compatible_DiscoveryItems", "accessKeyPrevious", false),
          secret("s3Compatible_DiscoveryItems", "secretAccessKey", false),
          secret("s3Compatible_DiscoveryItems", "secretAccessKeyPrevious", false),
          secret("netapp_DiscoveryItems", "password", false),
          secret("netapp_DiscoveryItems", "passwordPrevious", false),
          secret("proxmox_DiscoveryItems", "password", false),
          secret("proxmox_DiscoveryItems", "passwordPrevious", false),
          secret("proxmox_DiscoveryItems", "apiToken", NULLABLE),
          secret("proxmox_DiscoveryItems", "apiTokenPrevious", NULLABLE),
          secret("ActivityBmr", "details", false),
          secret("SavepointEncryptionOptions", "salt", false),
          secret("SavepointEncryptionOptions", "iv", false),
          secret("SavepointEncryptionOptions", "hash", false),
          // KMS selections are retained for LIVE_SECRETS_ONLY
          recoveryOnly("aws_EncryptionSettings", "kmsKey", false),
          recoveryOnly("JobOptions", "KmsKey", NULLABLE),
          secret("Users", "activeDcAppPassword", NULLABLE),
          secret("Users", "HttpProxyPassword", NULLABLE),
          secret("Certificates", "Password", NULLABLE),
          secret("ScanServers", "Password", NULLABLE),
          secret("ActivityRansomwareScan", "Details", false),
          secret("QueueCertificates", "Password", NULLABLE),
          secret("QueueCertificates", "PrivateKeyPem", NULLABLE),
          secret("QueueCertificates", "KeystoreData", NULLABLE),
          secret("vme_DiscoveryItems", "Password", false),
          secret("vme_DiscoveryItems", "PasswordPrevious", false),
          secret("quObject_DiscoveryItems", "accessKey", false),
          secret("quObject_DiscoveryItems", "accessKeyPrevious", false),
          secret("quObject_DiscoveryItems", "secretAccessKey", false),
          secret("quObject_DiscoveryItems", "secretAccessKeyPrevious", false)
          ));

	/**
	 * Any failure reaches the caller wrapped in a new MaintenanceServiceException. That includes
	 * the missing-key exception thrown inside the try, which is wrapped a second time.
	 */
	public void run() throws MaintenanceServiceException {
		try {
			UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
			String key = userdataSettingsService.getValue("database.encryption.key");
			// Without a stored key no replacement ciphertext can be built, so the run stops before
			// touching the database.
			if (key == null) {
				throw new MaintenanceServiceException(Lang.get("services.maintenance.password.no.key"));
			}
			// The setting holds Base64 text; its decoded bytes, read as UTF-8, are the password
			// used for every encryption below.
			String password = new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);

			// hold the certificate material lock while the secrets are rewritten
			synchronized (CertificateMaterialLock.get()) {
				// The whole rewrite is one lambda handed to gr.write, and the explicit commit is
				// its last step. An exception thrown earlier in the lambda means the commit is
				// never reached.
				gr.write(() -> {
					Session session = sessionFactory.getCurrentSession();
					// The updates below go through plain JDBC and not through mapped entities,
					// which is why the caches are evicted after this block.
					Connection connection = HibernateUtils.getConnection(session);
					// LIVE_SECRETS_ONLY together with false keeps tenant assignments, KMS
					// selections and Users.password.
					resetPasswordsForLatest(connection, password, SCOPE.LIVE_SECRETS_ONLY, false, alerter::info);
					// re-create the encryption test value under the current key
					resetEncryptionTestValue(connection, password);
					connection.commit();
				});
			}

			// Cached entities could still hold the old secrets after the JDBC updates, so every
			// region is evicted. This happens only after the write action has returned and the
			// lock is released.
			sessionFactory.getCache().evictAllRegions();
			snmpIntegrationService.invalidateCredentials();

			// notify about every cleared secret setting
			for (String name : secretSettingNames()) {
				// Old and new values are passed as null, and the names come from the same metadata
				// scan that clearSecretSettings used.
				eventService.eventInfo(EventConstants.SOURCE.SETTINGS, new SettingChangedEvent(name, null, null));
			}
		} catch (Throwable t) {
			throw new MaintenanceServiceException(t);
		}
	}

	/**
	 * Replaces the stored encryption test value with a fresh one created for the given password.
	 */
	private void resetEncryptionTestValue(Connection connection, String password) throws Exception {
		// The new test value is built from the password decoded in run, so it matches the key that
		// stays in use.
		String testValue = InsertProductConfiguration.createEncryptedTestValue(password);
		// Only the row named system.encryption.test changes; if that row is missing, the update
		// touches no rows and raises no error.
		String query = "update SETTINGS set value=? where name='system.encryption.test'";
		try (PreparedStatement stmt = connection.prepareStatement(query)) {
			stmt.setString(1, testValue);
			stmt.execute();
		}
	}

	private static void resetPasswordsFor6_2(Connection conn, String password, SCOPE scope, boolean resetUsersToo, SimpleLogger logger)
			throws SQLException, EncryptionException {
		processColumns(conn, SECRETS_6_2, password, scope, resetUsersToo, logger);
	}

	/**
	 * @param resetUsersToo whether columns with {@link RESET_POLICY#WHEN_RESET_USERS_TOO}, such as
	 *        user passwords, are reset as well
	 */
	public static void resetPasswordsForLatest(Connection conn, String password, SCOPE scope, boolean resetUsersToo, SimpleLogger logger)
		throws SQLException, EncryptionException {

		// The baseline manifest runs first and SECRETS_LATEST second. Users appears in both, but
		// each entry is a separate column update.
		resetPasswordsFor6_2(conn, password, scope, resetUsersToo, logger);
		processColumns(conn, SECRETS_LATEST, password, scope, resetUsersToo, logger);

		// The steps from here on run for every scope and flag value, unlike the filtered manifest
		// columns.
		clearQueuedCertificateMaterial(conn, logger);

		// only settings flagged as clear-on-forget are blanked
		clearSecretSettings(conn, logger);

		clearAgentRecordSshKeys(conn, logger);

		// This branch only writes a log note and changes nothing.
		if (SCOPE.LIVE_SECRETS_ONLY == scope) {
			logger.log("preserved multitenancy assignments (TenantInventoryReferences, TenantDrafts) "
					+ "and KMS selections (aws_EncryptionSettings, JobOptions) - not secrets");
		}
	}

	private static void processColumns(Connection conn, List<SecretColumn> manifest, String password, SCOPE scope, boolean resetUsersToo,
			SimpleLogger logger) throws SQLException, EncryptionException {
		// Encrypted once per manifest and shared by every non-nullable column it updates; the salt
		// and the literal third argument go to EncryptionUtils.encrypt as they stand.
		byte[] empty = EncryptionUtils.encrypt(
				NEW_PASSWORD_VALUE.getBytes(StandardCharsets.UTF_8), PlatformConstants.DATABASE_ENCRYPTION_SALT,
				"PBCQohuQJA076Ddo992UnhNDE-GGL-SY", password);
		for (SecretColumn secret : manifest) {
			if (secret.appliesTo(scope, resetUsersToo)) { // skips recovery-only columns outside recovery and user columns unless requested
				processColumn(conn, secret.table(), secret.column(), secret.nullable(), empty, logger);
			}
		}
	}

	/**
	 * Blanks the value of every secret setting. If no global (OwnerId is null) row exists for a
	 * setting, one is inserted with a null value.
	 */
	private static void clearSecretSettings(Connection conn, SimpleLogger logger) throws SQLException {
		// Example: for a setting x that has user rows but no global row, every row of x is blanked
		// and a global row for x with a null Value is inserted.
		for (String name : secretSettingNames()) {
			logger.log("processing Settings->" + name);
			// ICU MessageFormat turns each doubled apostrophe into one, so the name x gives:
			// update Settings set Value = null where Name = 'x'. This blanks the rows of every
			// owner.
			String update = MessageFormat.format(
					"update {0} set Value = null where Name = ''{1}''", "Settings", name);
			try (PreparedStatement stmt = conn.prepareStatement(update)) {
				stmt.executeUpdate();
			}

			// This second update matches only global rows, and its row count shows whether a
			// global row exists.
			String globalUpdate = MessageFormat.format(
					"update {0} set Value = null where Name = ''{1}'' and OwnerId is null", "Settings", name);
			int globalRows;
			try (PreparedStatement stmt = conn.prepareStatement(globalUpdate)) {
				globalRows = stmt.executeUpdate();
			}
			// A count of zero means no global row exists, so one is inserted with a null Value and
			// a null OwnerId.
			if (globalRows <= 0) {
				String insert = MessageFormat.format(
						"insert into {0} (Name, Value, OwnerId) values (''{1}'', null, null)", "Settings", name);
				try (PreparedStatement stmt = conn.prepareStatement(insert)) {
					stmt.executeUpdate();
				}
			}
		}
	}

	/**
	 * Names of all default, expert and user settings flagged as clear-on-forget.
	 */
	static Set<String> secretSettingNames() {
		// LinkedHashSet keeps only one copy of a name that appears in more than one list and keeps
		// the order names were first seen, so updates and events follow the metadata order.
		Set<String> names = new LinkedHashSet<>();
		for (List<SettingMetadata> metadata : Arrays.asList(
				SettingsConstants.defaultSettings,
				SettingsConstants.defaultExpertSettings,
				SettingsConstants.defaultUserSettings)) {
			for (SettingMetadata setting : metadata) {
				// Only metadata flagged clear-on-forget contributes a name; other settings are
				// never touched.
				if (setting.isClearOnForget()) {
					names.add(setting.getName());
				}
			}
		}
		return names;
	}

	/**
	 * Removes the sshKey member from the JSON data of agent volatile objects. The LIKE filter
	 * limits the rows read to those that may contain the member.
	 */
	static void clearAgentRecordSshKeys(Connection conn, SimpleLogger logger) throws SQLException {
		// The member name is used both in the LIKE pattern and in the JSON removal.
		String field = "sshKey";
		logger.log("processing VolatileObjects->" + field);
		// Rows are collected first and written only after the result set is closed, so the table
		// is not updated while the select is still reading it. LinkedHashMap keeps the rows in the
		// order they were read.
		Map<Long, String> scrubbed = new LinkedHashMap<>();
		String select = MessageFormat.format(
				"select Id, Data from {0} where ObjectType = ? and Data like ?", "VolatileObjects");
		try (PreparedStatement stmt = conn.prepareStatement(select)) {
			// Only volatile objects of type AGENT are read.
			stmt.setString(1, DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.AGENT.name());
			// The pattern matches Data that contains the quoted text "sshKey" anywhere, including
			// inside nested objects. withoutMember then returns null for rows whose top level has
			// no such member.
			stmt.setString(2, "%\"" + field + "\"%");
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String data = withoutMember(rs.getString(2), field, logger);
					// A null result means there is nothing to change, so that row is not
					// rewritten.
					if (data != null) {
						scrubbed.put(rs.getLong(1), data);
					}
				}
			}
		}
		String update = MessageFormat.format("update {0} set Data = ? where Id = ?", "VolatileObjects");
		// One update per changed row, each bound to the Id it was read with.
		for (Map.Entry<Long, String> record : scrubbed.entrySet()) {
			try (PreparedStatement stmt = conn.prepareStatement(update)) {
				stmt.setString(1, record.getValue());
				stmt.setLong(2, record.getKey());
				stmt.execute();
			}
		}
	}

	/**
	 * Returns the JSON object without the given member, or null if the data is null, not JSON,
	 * not an object, or has no non-null value for the member.
	 */
	static String withoutMember(String data, String member, SimpleLogger logger) {
		if (data == null) {
			return null;
		}
		try {
			// A malformed string throws JsonParseException or a subclass of it, which the catch
			// below handles.
			JsonElement parsed = JsonParser.parseString(data);
			// A top-level array or primitive gives null here and is left alone.
			JsonElement value = parsed.isJsonObject() ? parsed.getAsJsonObject().get(member) : null;
			// An explicit JSON null counts as absent: {"sshKey":null} returns null and the record
			// keeps its original text.
			if (value == null || value.isJsonNull()) {
				return null;
			}
			JsonObject object = parsed.getAsJsonObject();
			// Example: {"sshKey":"a","id":1} becomes {"id":1}.
			object.remove(member);
			return object.toString();
		} catch (JsonParseException e) {
			// record is left unchanged
			logger.log("skipped a record that is not JSON: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Sets Enabled to false on every QueueCertificates row. Its secret columns are cleared
	 * separately through SECRETS_LATEST.
	 */
	private static void clearQueuedCertificateMaterial(Connection conn, SimpleLogger logger) throws SQLException {
		logger.log("disabling queued certificates");
		// The where true clause matches every row of the table.
		String query = MessageFormat.format("update {0} set Enabled = ? where true", "QueueCertificates");
		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			stmt.setBoolean(1, false);
			stmt.execute();
		}
	}

	/**
	 * Sets the column in every row to null if it is nullable, otherwise to the given value.
	 */
	private static void processColumn(Connection conn, String table, String column, boolean nullable, byte[] newValue,
			SimpleLogger logger) throws SQLException {
		logger.log("processing " + table + "->" + column);
		// Table and column names are placed into the SQL text because JDBC parameters cannot name
		// columns; only the value is bound.
		String query = MessageFormat.format("update {0} set {1} = ? where true", table, column);
		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			// Example: Credentials.password is nullable and becomes SQL null, while
			// ADDomains.password is NOT_NULL and gets the encrypted bytes built in processColumns.
			stmt.setBytes(1, nullable ? null : newValue);
			stmt.execute();
		}
	}

}
