package com.company.product.services.job.management.facade.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.JobManagementException;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;
import com.company.product.dto.Pair;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The savepoints of a backup object or of a VM, newest first, at most limit of them (all when
 * the limit is null or not positive).
 */
@Component
public class GetSavepointsOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private SavepointDao savepointDao;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Autowired
    private JobDtoConversionService jobDtoConversionService;

    public List<SavepointDto> run(String vid, Integer limit) throws JobManagementException {
        try {
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(vid);
            DateTime now = DatetimeUtils.getCurrentDatetime();
            DateTime expirationReference = now;
            ApiConstants.REPOSITORY_DATA_STORAGE_TYPE storageType = null;
            boolean accessible;
            String columnName;

            if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(vidInfo.getOne())) {
                BackupObject backupObject = InventoryUtils.get(gr, vid);
                if (backupObject == null) {
                    return new ArrayList<>();
                }
                accessible = backupObject.isAccessible();
                if (backupObject.getRepository() != null) {
                    expirationReference = backupRepositoryService.getExpirationReference(backupObject.getRepository(), now);
                    storageType = DtoHelperService.convertTo(ApiConstants.REPOSITORY_DATA_STORAGE_TYPE.class,
                            backupObject.getRepository().getDataStorageType());
                }
                columnName = "backupObjectSavepointId";
            } else if (InventoryTypeService.isVm(vid)) {
                VirtualMachine vm = InventoryUtils.get(gr, vid);
                if (vm == null) {
                    return new ArrayList<>();
                }
                accessible = vm.isAccessible();
                columnName = savepointDao.resolveSavepointColumnName(vid, vidInfo.getOne());
            } else {
                throw new IllegalArgumentException("unsupported savepoint parent: " + vid);
            }

            var query = sessionFactory.getCurrentSession()
                    .createQuery("FROM Savepoint sp WHERE sp." + columnName + " = :id ORDER BY sp.created DESC", Savepoint.class)
                    .setParameter("id", vidInfo.getTwo())
                    .setReadOnly(true);
            if (limit != null && limit > 0) {
                query.setMaxResults(limit);
            }
            List<SavepointDto> result = new ArrayList<>();
            for (Savepoint savepoint : query.list()) {
                result.add(jobDtoConversionService.create(savepoint, accessible, now, expirationReference, storageType));
            }
            return result;
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }
}
