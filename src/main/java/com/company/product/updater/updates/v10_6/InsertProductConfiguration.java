package com.company.product.updater.updates.v10_6;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.lang3.StringUtils;

/**
 * Records the product configuration in SETTINGS: the product version, whether the database
 * belongs to a multitenant product, and an encryption test value made with the database
 * encryption key, by which a later start tells whether it has the right key.
 */
public class InsertProductConfiguration extends AbstractCustomTaskChange {

    static final String TEST_PLAIN_TEXT = "product-database-encryption-test";

    private static final String SELECT_SQL = "select 1 from SETTINGS where NAME = ?";
    private static final String INSERT_SQL = "insert into SETTINGS (NAME, VALUE) values (?, ?)";

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            insertIfMissing(conn, "system.product.version", VersionService.getProductVersion().getVersion());
            insertIfMissing(conn, "system.mt", String.valueOf(MultitenancyInfoService.isMultitenancyModeEnabled()));

            String key = new UserdataSettingsServiceImpl().getValue("database.encryption.key");
            if (StringUtils.isNotEmpty(key)) {
                String password = new String(Base64.getDecoder().decode(key), StandardCharsets.UTF_8);
                insertIfMissing(conn, "system.encryption.test", createEncryptedTestValue(password));
            }
            log("product configuration recorded.");
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void insertIfMissing(Connection conn, String name, String value) throws SQLException {
        try (PreparedStatement select = conn.prepareStatement(SELECT_SQL)) {
            select.setString(1, name);
            try (ResultSet rs = select.executeQuery()) {
                if (rs.next()) {
                    return;
                }
            }
        }
        try (PreparedStatement insert = conn.prepareStatement(INSERT_SQL)) {
            insert.setString(1, name);
            insert.setString(2, value);
            insert.executeUpdate();
        }
    }

    /**
     * The test text encrypted with the password: Base64 of salt, IV and cipher text.
     */
    public static String createEncryptedTestValue(String password) throws Exception {
        AesUtils.EncryptionParameters aes = AesUtils.getCipherEncryptWithSalt(password);
        byte[] cipherText = aes.getCipher().doFinal(TEST_PLAIN_TEXT.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(aes.getSalt().length + aes.getIv().length + cipherText.length)
            .put(aes.getSalt()).put(aes.getIv()).put(cipherText).array());
    }

    /**
     * Whether the test value opens with the key (the Base64 of the password, as stored in the
     * userdata settings).
     */
    public static boolean isEncryptedTestValueValid(String testValue, String encryptionKey) {
        if (StringUtils.isEmpty(encryptionKey)) {
            return false;
        }
        try {
            String password = new String(Base64.getDecoder().decode(encryptionKey), StandardCharsets.UTF_8);
            byte[] data = Base64.getDecoder().decode(testValue);
            byte[] salt = Arrays.copyOfRange(data, 0, AesUtils.SALT_LENGTH);
            byte[] iv = Arrays.copyOfRange(data, AesUtils.SALT_LENGTH, AesUtils.SALT_LENGTH + AesUtils.IV_LENGTH);
            Cipher cipher = AesUtils.getCipherDecryptWithSalt(password, salt, iv);
            byte[] plain = cipher.doFinal(Arrays.copyOfRange(data, AesUtils.SALT_LENGTH + AesUtils.IV_LENGTH, data.length));
            return TEST_PLAIN_TEXT.equals(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }
}
