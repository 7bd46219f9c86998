/*
 * Serves the backup part of global search with three read queries, each run in the current
 * Hibernate session, so the caller must already have a session bound to its thread. Name search
 * goes through GlobalSearchBackupQueryBuilder and then adds tape state to each hit. A native SQL
 * query lists the jobs that use a backup object as source or target. Another native SQL query
 * counts infected restore points. Every method catches any Throwable and rethrows it as
 * GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.backup;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.backup.dto.TapeCartridgeStateDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.backup.query.search.GlobalSearchBackupQueryBuilder;
import com.company.product.services.globalsearch.facade.query.jobs.JobItemResultTransformer;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.tape.backup.facade.TapeBackupDtoConverter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Implement search by name.
 */
@Repository
public class GlobalSearchBackupDao {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private IntegrationLocatorService locatorService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TapeBackupDtoConverter tapeBackupDtoConverter;

    /**
     * Runs the query builder with the limit and text, then makes one extra lookup and conversion
     * per hit. Each BackupObject is found by its uuid and passed through the tape converter. Only
     * the incomplete-backups flag and the lock reasons are copied into a TapeCartridgeStateDto,
     * which becomes the item's specific info. The list comes back with the same items in the same
     * order.
     */
    public List<ItemDto> searchByName(String searchText, int limit) throws GlobalSearchServiceException {
        try {
            List<ItemDto> itemDtos = new GlobalSearchBackupQueryBuilder(locatorService, sessionFactory)
                    .setLimit(limit)
                    .setSearchText(searchText)
                    .getResults();

            for (ItemDto itemDto : itemDtos) {
                BackupObject bo = gr.getSingleByAttribute(BackupObject.class, null, "uuid", itemDto.getUuid());
                TapeCartridgeStateDto dto = new TapeCartridgeStateDto();

                // The full tape DTO is built here, but only two of its fields are kept below.
                TapeBackupObjectDto tapeBackupObjectDto = tapeBackupDtoConverter.toDto(bo, null);
                dto.setIncompleteBackups(tapeBackupObjectDto.isIncompleteBackups())
                .setLockReasons(tapeBackupObjectDto.getLockReasons());

                itemDto.setSpecificInfo(dto);
            }

            return itemDtos;
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * If the id does not resolve to a backup object, the method returns an empty list instead of
     * running the query.
     */
    public List<JobItemDto> getJobsUseBackupAsEitherSourceOrTarget(Long boId) throws GlobalSearchServiceException {
        try {
            Identifiable bo = InventoryUtils.get(gr, ResourceConstants.TYPE.BACKUP_OBJECT, boId);
            if (bo == null) {
                return new ArrayList<JobItemDto>();
            }

            // The named parameter boVid appears twice, so the one setParameter call below binds
            // both the target and the source comparison.
            String sql = "select j.id, j.name, j.hvType, j.type from JobObjects as jo, Jobs as j"
                    + " where jo.jobid = j.id and (jo.TargetVid = :boVid or jo.SourceVid = :boVid) order by j.name";
            Query query = sessionFactory.getCurrentSession().createSQLQuery(sql);
            query.setParameter("boVid", InventoryTypeService.toVid(bo));
            // The selected columns are id, name, hvType and type, in that order, and that order is
            // what JobItemResultTransformer receives.
            return query.setResultTransformer(new JobItemResultTransformer()).list();
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Counts the savepoints of the backup object whose newest ransomware scan has the infected
     * status. The subquery finds the latest created time for each savepoint. The WHERE clause
     * keeps only scans created at exactly that time, and two scans with the same newest time are
     * both counted. For example, a savepoint scanned INFECTED and later CLEAN keeps only the CLEAN
     * row and adds nothing. The conditions on sp and bo also drop unmatched rows, so the outer
     * joins act like inner joins.
     */
    public int getBackupObjectInfectedPoints(Long boId) throws GlobalSearchServiceException {
        try {
            SavepointRansomwareScan.SCAN_STATUS infectedType = SavepointRansomwareScan.SCAN_STATUS.INFECTED;
            String sql = "SELECT count(*) FROM SavepointRansomwareScans as src"
                    + "          LEFT OUTER JOIN Savepoints as sp ON (sp.id = src.savepointId)"
                    + "          LEFT OUTER JOIN BackupObjects as bo ON (bo.id = sp.backupObjectSavepointId)"
                    + "          LEFT OUTER JOIN "
                    + "     (SELECT max(created) as maxCreated, savepointId as spId"
                    + "      FROM SavepointRansomwareScans group by savepointId order by maxCreated desc) as src1 "
                    + "      ON src.savepointId = src1.spId"
                    + " WHERE src.created = src1.maxCreated AND src.scanstatus in (:infectedType) "
                    + "and sp.backupObjectSavepointId is not null and bo.id = :boId";
            
            Query query = sessionFactory.getCurrentSession().createSQLQuery(sql);
           
            // The status is bound as its enum ordinal, so the column is compared with ordinals,
            // and reordering the SCAN_STATUS constants would change what matches.
            query.setParameter("infectedType", infectedType.ordinal());
            query.setParameter("boId", boId);
            Object o = query.list().get(0);
            // The Java type of count(*) from a native query depends on the driver. BigInteger and
            // Integer are handled here, and any other type fails the cast and is wrapped below.
            return o instanceof BigInteger ? ((BigInteger)o).intValue() : ((Integer)o).intValue();
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
