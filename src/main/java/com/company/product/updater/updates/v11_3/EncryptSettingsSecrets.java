package com.company.product.updater.updates.v11_3;

import com.company.product.PlatformConstants;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.company.product.utils.encryption.EncryptionUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts credential-bearing values kept in the Settings table (transporter master
 * passwords, repository passwords, SNMP passwords) with the database encryption key.
 * <p>
 * The encryption is password-based AES, so it is reversible with the same key.
 */
public class EncryptSettingsSecrets extends AbstractCustomTaskChange {

    /**
     * Records that the encryption already ran on this database. Stored as a row of its own.
     */
    private static final String MIGRATION_MARKER = "system.internal.settings.secrets.encrypted";

    /**
     * Settings whose values are credentials.
     */
    static final Set<String> SECRET_SETTINGS = new LinkedHashSet<>(List.of(
            "system.transporter.onboard.master.password",
            "system.repository.default.password",
            "system.events.snmp.password",
            "system.events.snmp.encryption.password",
            "system.events.snmp.community.string"));

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("encrypting credential settings.");

            UserdataSettingsServiceImpl.setup();
            String key = new UserdataSettingsServiceImpl().getValue("database.encryption.key");

            if (key == null || key.isEmpty()) {
                // A missing or empty key stops the change before any setting is read or written.
                exception("no database encryption key, cannot encrypt credential settings");
            }

            // the stored key is the Base64 form of the password
            String password = new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);

            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            encryptAll(conn, password);

            log("done.");
        } catch (CustomChangeException e) {
            // Rethrown as it is rather than wrapped in a second CustomChangeException.
            throw e;
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * Encrypts every credential setting - once. The first run records a marker; a later run
     * finds it and does nothing, rather than trying to encrypt what is no longer plain.
     */
    void encryptAll(Connection conn, String password) throws Exception {
        if (alreadyEncrypted(conn)) {
            log("already encrypted on a previous run, skipping.");
            return;
        }

        // The set keeps its listing order, so the settings are encrypted in the same order on
        // every run.
        for (String name : SECRET_SETTINGS) {
            encryptSetting(conn, name, password);
        }

        // The marker is written only after every setting has been encrypted. A failure in an
        // earlier step leaves no marker behind.
        markEncrypted(conn);
    }

    private boolean alreadyEncrypted(Connection conn) throws Exception {
        // Any row with the marker name counts, whatever its value or owner.
        String select = "select count(*) from Settings where Name = ?";

        try (PreparedStatement stmt = conn.prepareStatement(select)) {
            stmt.setString(1, MIGRATION_MARKER);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getLong(1) > 0;
            }
        }
    }

    private void markEncrypted(Connection conn) throws Exception {
        // The value is the string "true", but only the presence of the row is checked.
        String insert = "insert into Settings (Name, Value, OwnerId) values (?, ?, null)";

        try (PreparedStatement stmt = conn.prepareStatement(insert)) {
            stmt.setString(1, MIGRATION_MARKER);
            stmt.setString(2, Boolean.TRUE.toString());
            if (stmt.executeUpdate() != 1) {
                exception("could not record the encryption marker");
            }
        }
    }

    /**
     * Encrypts all rows of one setting, each row by its own id. Null values are skipped.
     */
    private void encryptSetting(Connection conn, String name, String password) throws Exception {
        // All rows are read first, so the select's result set is closed before any update runs.
        List<Long> ids = new ArrayList<>();
        List<String> values = new ArrayList<>();

        String select = "select Id, Value from Settings where Name = ?";

        try (PreparedStatement stmt = conn.prepareStatement(select)) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                    values.add(rs.getString(2));
                }
            }
        }

        for (int i = 0; i < ids.size(); i++) {
            String value = values.get(i);

            if (value == null) {
                log(name + ": null value, skip.");
                continue;
            }

            // An empty string is not null, so it is encrypted like any other value.
            store(conn, name, ids.get(i), encrypt(name, value, password));
        }
    }

    /**
     * Returns the encrypted bytes as a Base64 string, the form that is written back to Value.
     */
    private String encrypt(String name, String value, String password) throws Exception {
        byte[] encrypted = EncryptionUtils.encrypt(value.getBytes(StandardCharsets.UTF_8),
                PlatformConstants.DATABASE_ENCRYPTION_SALT,
                "PBEWithSHA256And256BitAES-CBC-BC",
                password);

        // prove the key round-trips before anything is written back
        byte[] decrypted = EncryptionUtils.decrypt(encrypted,
                PlatformConstants.DATABASE_ENCRYPTION_SALT,
                "PBEWithSHA256And256BitAES-CBC-BC",
                password);

        // A mismatch fails the change before this value is stored. Rows stored earlier in the same
        // run stay encrypted.
        if (!value.equals(new String(decrypted, StandardCharsets.UTF_8))) {
            exception("round trip check failed for " + name);
        }

        return Base64.encodeBase64String(encrypted);
    }

    private void store(Connection conn, String name, Long id, String value) throws Exception {
        String update = "update Settings set Value = ? where Id = ?";

        try (PreparedStatement stmt = conn.prepareStatement(update)) {
            stmt.setString(1, value);
            stmt.setLong(2, id);

            if (stmt.executeUpdate() != 1) {
                exception("expected exactly one row for " + name + " id " + id);
            }
        }

        log(name + ": encrypted row " + id + ".");
    }

}
