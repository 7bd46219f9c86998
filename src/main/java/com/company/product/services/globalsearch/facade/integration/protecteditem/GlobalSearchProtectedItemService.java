package com.company.product.services.globalsearch.facade.integration.protecteditem;

import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.query.jobs.JobItemResultTransformer;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the jobs that use a protected item.
 */
@Service
public class GlobalSearchProtectedItemService {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The jobs with an object whose source or target is the item with the vid, sorted by job name; a job with several
     * such objects comes once per object.
     */
    @Transactional(readOnly = true)
    public List<JobItemDto> getJobsUseProtectedItemAsEitherSourceOrTarget(String vid) throws GlobalSearchServiceException {
        try {
            String sql = "select j.id, j.name, j.hvType, j.type from JobObjects as jo, Jobs as j"
                    + " where jo.jobid = j.id and (jo.TargetVid = :vid or jo.SourceVid = :vid) order by j.name";
            return sessionFactory.getCurrentSession().createSQLQuery(sql)
                    .setParameter("vid", vid)
                    .setResultTransformer(new JobItemResultTransformer())
                    .list();
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
