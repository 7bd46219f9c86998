package com.company.product.updater.updates.v11_3;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.certificate.KeyStorePemMaterial;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * Stores queued server certificates as PEM. A certificate that still holds only its
 * key store is opened with the key store's fixed password and re-encoded.
 */
public class ConvertQueuedCertificatesToPem extends AbstractCustomTaskChange {

    /**
     * Password of the stored key stores.
     */
    private static final String KEYSTORE_PASSWORD = "product_2011!";

    /**
     * Alias of the private key entry in the key store.
     */
    private static final String KEY_ALIAS = "tomcat";

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("storing queued SSL certificates as PEM.");

            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            convertAll(conn);

            log("done.");
        } catch (CustomChangeException e) {
            throw e;
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * Re-encodes every queued certificate that still holds only its key store. The ones
     * already reduced to PEM are left as they are, so running this a second time is harmless.
     */
    void convertAll(Connection conn) throws Exception {
        // All ids are collected before any row is touched. Each row is then read and updated on
        // its own, so no result set is open while rows are updated.
        List<Long> ids = idsToConvert(conn);

        if (ids.isEmpty()) {
            log("no queued certificate needs converting.");
            return;
        }

        int converted = 0;

        for (Long id : ids) {
            // A skipped row does not stop the loop. The count reports how many of the listed ids
            // were converted.
            converted += convertRow(conn, id) ? 1 : 0;
        }

        log("converted " + converted + " of " + ids.size() + " queued certificates.");
    }

    /**
     * Ids of the queued certificates that still hold a key store and no PEM yet.
     */
    private List<Long> idsToConvert(Connection conn) throws Exception {
        String select = "select Id from QueueCertificates where KeystoreData is not null and CertificatePem is null";
        List<Long> ids = new ArrayList<>();

        try (PreparedStatement stmt = conn.prepareStatement(select); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        }

        return ids;
    }

    /**
     * @return true if the row was converted, false if it was skipped (it stores no key
     *         store, or the key store is unreadable).
     */
    private boolean convertRow(Connection conn, Long id) throws Exception {
        byte[] keyStoreData = readKeyStore(conn, id);

        // Null when the row is gone or its key store column is null, even though the id was
        // listed.
        if (keyStoreData == null) {
            return false;
        }

        KeyStorePemMaterial material;

        try {
            material = CertificateUtils.extractPemMaterial(keyStoreData, KEYSTORE_PASSWORD, KEY_ALIAS);
        } catch (Exception e) {
            log("cannot read the key store of queued certificate " + id + ", leaving it as it is: " + e);
            return false;
        }

        // KeystoreData is kept. Once CertificatePem is set, the row no longer matches
        // idsToConvert.
        String update = "update QueueCertificates set CertificatePem = ?, PrivateKeyPem = ?, IntermediateCaPem = ? where Id = ?";

        try (PreparedStatement stmt = conn.prepareStatement(update)) {
            stmt.setBytes(1, material.getCertificatePem());
            stmt.setBytes(2, material.getPrivateKeyPem());
            // Without issuers, IntermediateCaPem is written as null rather than keeping any
            // earlier value.
            stmt.setBytes(3, material.hasIssuers() ? material.getIssuersPem() : null);
            stmt.setLong(4, id);
            stmt.executeUpdate();
        }

        return true;
    }

    /**
     * Reads one queued certificate's stored key store, or null if there is none.
     */
    private byte[] readKeyStore(Connection conn, Long id) throws Exception {
        String select = "select KeystoreData from QueueCertificates where Id = ?";

        try (PreparedStatement stmt = conn.prepareStatement(select)) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getBytes(1) : null;
            }
        }
    }

}
