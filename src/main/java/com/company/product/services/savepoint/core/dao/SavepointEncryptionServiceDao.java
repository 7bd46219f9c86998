/*
 * Read-only Hibernate lookups of savepoint encryption data, taken from Savepoint metadata, from
 * SavepointEncryptionOptions rows keyed by savepoint id, or from both at once in one native
 * PostgreSQL query. Each method maps its rows into one of the three nested records, and the
 * options lookups use the query cache. Every method needs a current session bound by the caller.
 */
package com.company.product.services.savepoint.core.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SavepointEncryptionServiceDao {

    /**
     * getCurrentSession needs a session bound to the current context, so every method must be
     * called inside one.
     */
    protected @Autowired SessionFactory sessionFactory;

    public List<SavepointEncryptionMetadata> getSavepointEncryptionMetadata(Collection<Long> savepointIds) {
        List<SavepointEncryptionMetadata> result = new ArrayList<>();

        // Returns before querying, so an empty IN list is never bound.
        if (savepointIds == null || savepointIds.isEmpty()) {
            return result;
        }

        // Ids with no savepoint are simply absent, and row order is undefined because there is no
        // ORDER BY; the query cache is bypassed here.
        List<Object[]> rows = sessionFactory.getCurrentSession().createQuery(
                        "SELECT sp.id, sp.backupObjectSavepointId, sp.metadata FROM Savepoint sp WHERE sp.id IN (:ids)",
                        Object[].class)
                .setParameterList("ids", savepointIds)
                .setReadOnly(true)
                .setCacheable(false)
                .list();

        for (Object[] row : rows) {
            result.add(new SavepointEncryptionMetadata(
                    (Long) row[0],
                    (Long) row[1],
                    (String) row[2]
            ));
        }

        return result;
    }

    public Long getPasswordId(Long savepointId) {
        Query query = sessionFactory.getCurrentSession().createQuery(
                        "SELECT passwordId FROM SavepointEncryptionOptions WHERE savepointId = :id")
                .setParameter("id", savepointId)
                .setReadOnly(true)
                .setCacheable(true);
        List result = query.list();
        // Null when no options row exists or when its passwordId is null; with several rows only
        // the first counts.
        return !result.isEmpty() && result.get(0) != null ? (Long) result.get(0) : null;
    }

    public SavepointEncryptionInfo getSavepointEncryptionInfo(Long savepointId) {
        Query query = sessionFactory.getCurrentSession().createQuery(
                        "SELECT backupId, compressionFlag, hash, salt, iv FROM SavepointEncryptionOptions WHERE savepointId = :id")
                .setParameter("id", savepointId)
                .setReadOnly(true)
                .setCacheable(true);
        List result = query.list();
        if (result.isEmpty()) {
            return null;
        }
        // Only the first row counts, and its column order must match the record constructor.
        Object[] o = (Object[]) result.get(0);
        return new SavepointEncryptionInfo((String) o[0], (Integer) o[1], (String) o[2], (String) o[3], (String) o[4]);
    }

    public Map<Long, SavepointEncryptionInfo> getSavepointEncryptionInfos(Collection<Long> savepointIds) {
        Map<Long, SavepointEncryptionInfo> result = new HashMap<>();

        if (savepointIds == null || savepointIds.isEmpty()) {
            return result;
        }

        Query query = sessionFactory.getCurrentSession().createQuery(
                        "SELECT savepointId, backupId, compressionFlag, hash, salt, iv FROM SavepointEncryptionOptions WHERE savepointId IN (:ids)")
                .setParameterList("ids", savepointIds)
                .setReadOnly(true)
                .setCacheable(true);

        for (Object raw : query.list()) {
            Object[] o = (Object[]) raw;
            // Ids without an options row are absent from the map, and a later duplicate row
            // overwrites an earlier one.
            result.put((Long) o[0], new SavepointEncryptionInfo((String) o[1], (Integer) o[2], (String) o[3], (String) o[4], (String) o[5]));
        }

        return result;
    }

    public boolean hasSavepointEncryptionInfo(Long savepointId) {
        Query query = sessionFactory.getCurrentSession().createQuery(
                        "SELECT 1 FROM SavepointEncryptionOptions WHERE savepointId = :id")
                .setParameter("id", savepointId)
                .setReadOnly(true)
                .setCacheable(true);

        List result = query.list();
        // True if at least one options row exists, though all matching rows are fetched to learn
        // this.
        return !result.isEmpty();
    }

    public List<EncryptionFlags> getEncryptionFlagsByBackupObjectIds(Collection<Long> backupObjectIds) {
        List<EncryptionFlags> result = new ArrayList<>();
        if (backupObjectIds == null || backupObjectIds.isEmpty()) {
            return result;
        }

        // has_opt says a savepoint has an options row, and opt_enc says that row carries salt or
        // iv. metadata is cast to jsonb only when, after trimming space and
        // chr(9)/chr(10)/chr(13), it starts with chr(123), so other text never reaches the cast.
        // is_encrypted uses the options row when present, else backupEncryptionInfo salt/iv in
        // metadata; pwd_avail reduces to has_opt AND opt_enc. Example: no options row with
        // metadata salt set gives encrypted true and password false, while an options row with iv
        // gives both true.
        final String sql = """
                WITH base AS (
                  SELECT s.backupobjectsavepointid AS bo_id, s.created,
                        (o.savepointid IS NOT NULL) AS has_opt,
                        (o.salt IS NOT NULL OR o.iv IS NOT NULL) AS opt_enc,
                        CASE WHEN s.metadata IS NOT NULL
                                  AND left(ltrim(s.metadata, ' ' || chr(9) || chr(10) || chr(13)), 1) = chr(123)
                             THEN CAST(s.metadata AS jsonb) END AS md
                 FROM savepoints s
                 LEFT JOIN savepointencryptionoptions o ON o.savepointid = s.id
                 WHERE s.backupobjectsavepointid IN (:ids)),
                m AS (
                 SELECT bo_id, created, has_opt, opt_enc,
                        md->'backupEncryptionInfo'->>'salt' AS bei_salt,
                        md->'backupEncryptionInfo'->>'iv'   AS bei_iv
                 FROM base)
                SELECT bo_id, created,
                 (CASE WHEN has_opt THEN opt_enc ELSE (bei_salt IS NOT NULL OR bei_iv IS NOT NULL) END) AS is_encrypted,
                 ((CASE WHEN has_opt THEN opt_enc ELSE (bei_salt IS NOT NULL OR bei_iv IS NOT NULL) END)
                    AND NOT ((NOT has_opt) AND (bei_salt IS NOT NULL OR bei_iv IS NOT NULL))) AS pwd_avail
                FROM m
                """;

        List<Object[]> rows = sessionFactory.getCurrentSession()
                .createNativeQuery(sql)
                .setParameterList("ids", backupObjectIds)
                .setReadOnly(true)
                .list();

        for (Object[] r : rows) {
            // Native numbers arrive as driver types, hence Number.longValue rather than a Long
            // cast; a null created stays null, and null flags become false through
            // Boolean.TRUE.equals.
            Long boId = ((Number) r[0]).longValue();
            Long created = r[1] == null ? null : ((Number) r[1]).longValue();
            result.add(new EncryptionFlags(
                    boId,
                    created,
                    Boolean.TRUE.equals(r[2]),
                    Boolean.TRUE.equals(r[3])
            ));
        }
        return result;
    }

    public record SavepointEncryptionMetadata(Long id, Long backupObjectId, String metadata) {
    }

    public record SavepointEncryptionInfo(String backupId, Integer compressionFlag, String hash, String salt, String iv) {
    }

    public record EncryptionFlags(Long backupObjectId, Long created, boolean encrypted, boolean passwordAvailable) {
    }
}
