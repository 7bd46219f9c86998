/*
 * Resets the passwords stored in the database, using an encryption key kept in the user-data
 * settings. execute reads the Base64 "database.encryption.key" setting and, if it is set, decodes
 * it as UTF-8 to get the password. Otherwise it makes a random 32-character password, stores it
 * Base64-encoded under that key and calls CommonUtils.setupDatabaseEncryptionPassword. With H2
 * undo logging off, it then calls ForgetAllPasswordsOperation.resetPasswordsForLatest with the
 * LOST_KEY_RECOVERY scope and sends that call's messages to this change's log.
 */
package com.company.product.updater.updates.v6_2;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.SimpleLogger;
import com.company.product.services.util.maintenance.core.operations.ForgetAllPasswordsOperation;
import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;
import com.company.product.utils.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.RandomStringUtils;

public class ResetPasswords extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("resetting all passwords in the database.");
            UserdataSettingsServiceImpl.setup();
            UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();

            String key = userdataSettingsService.getValue("database.encryption.key");

            String password;
            if (key != null && !key.isEmpty()) {
                password = new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);
            } else {
                // The count is 32, and with start and end at 0 and both flags true, only letters
                // and digits are chosen; SecureRandom provides the randomness.
                password = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
                String passwordBase64 = Base64.encodeBase64String(password.getBytes(StandardCharsets.UTF_8));
                userdataSettingsService.addSetting("database.encryption.key", passwordBase64);
                CommonUtils.setupDatabaseEncryptionPassword();
            }
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // Inside the anonymous SimpleLogger, an unqualified log(text) would call its own log
            // method, so the outer instance is held in me.
            ResetPasswords me = this;

            setH2UndoLogEnabled(conn, false);
            ForgetAllPasswordsOperation.resetPasswordsForLatest(conn, password, ForgetAllPasswordsOperation.SCOPE.LOST_KEY_RECOVERY, true, new SimpleLogger() {
                @Override
                public void log(String text) {
                    me.log(text);
                }
            });
            // Undo logging is turned back on only when the reset returns normally.
            setH2UndoLogEnabled(conn, true);

            log("done.");
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
