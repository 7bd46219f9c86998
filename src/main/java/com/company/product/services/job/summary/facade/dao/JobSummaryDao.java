package com.company.product.services.job.summary.facade.dao;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.call.GetJobListRequest;
import com.company.product.services.job.management.core.call.GetJobListResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.summary.facade.dao.dto.SourceObjectFields;
import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The queries of the job summary.
 */
@Repository
public class JobSummaryDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * How many items the steps of the run skipped.
     */
    public long getSkippedItemCountInJobExecution(JobExecution jobExecution) {
        Long count = sessionFactory.getCurrentSession()
                .createQuery("SELECT SUM(s.skippedItemsCount) FROM JobExecutionStep s WHERE s.jobExecution = :execution", Long.class)
                .setParameter("execution", jobExecution)
                .uniqueResult();
        return count == null ? 0L : count;
    }

    public List<SourceObjectFields> getSourceObjectFields(Job job) {
        List<SourceObjectFields> result = new ArrayList<>();
        for (JobObject jobObject : sessionFactory.getCurrentSession()
                .createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.position", JobObject.class)
                .setParameter("job", job)
                .list()) {
            result.add(new SourceObjectFields()
                    .setVid(InventoryTypeService.toVid(jobObject))
                    .setSourceVid(jobObject.getSourceVid())
                    .setTargetVid(jobObject.getTargetVid())
                    .setSavepointVid(jobObject.getSavepointVid())
                    .setTargetStorageCurrentVid(jobObject.getTargetStorageCurrentVid()));
        }
        return result;
    }

    /**
     * The speed of each run that finished between the dates.
     */
    public List<JobSpeedInfoDto> getJobsSpeedInfo(DateTime start, DateTime end) {
        List<JobSpeedInfoDto> result = new ArrayList<>();
        for (JobExecution execution : sessionFactory.getCurrentSession()
                .createQuery("FROM JobExecution je WHERE je.finished >= :start AND je.finished <= :end", JobExecution.class)
                .setParameter("start", start)
                .setParameter("end", end)
                .list()) {
            if (execution.getJob() == null || execution.getSummary() == null || execution.getSummary().getSpeed() == null) {
                continue;
            }
            JobSpeedInfoDto dto = new JobSpeedInfoDto();
            dto.setJobId(execution.getJob().getId());
            dto.setJobName(execution.getJob().getName());
            dto.setSpeed(execution.getSummary().getSpeed());
            dto.setDate(execution.getFinished());
            result.add(dto);
        }
        return result;
    }

    public GetJobListResponse getJobsByCriteria(GetJobListRequest request) {
        Long total = sessionFactory.getCurrentSession().createQuery("SELECT COUNT(j) FROM Job j", Long.class).uniqueResult();
        var query = sessionFactory.getCurrentSession().createQuery("FROM Job j ORDER BY j.name", Job.class).setFirstResult(request.getStart());
        if (request.getCount() > 0) {
            query.setMaxResults(request.getCount());
        }
        List<JobBasicInfoDto> data = new ArrayList<>();
        for (Job job : query.list()) {
            data.add(new JobBasicInfoDto()
                    .setId(job.getId())
                    .setJobType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()))
                    .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, job.getHvType()))
                    .setJobStatus(job.getStatus() == Job.STATUS.RUNNING ? JobBasicInfoDto.JOB_STATUS.RUNNING : null));
        }
        return new GetJobListResponse(data, total == null ? 0L : total);
    }
}
