package com.company.product.hypervisors.vmware.monitoring.report.core.dao;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.datasecurity.report.core.model.MonitoringReport;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportObject;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries over the monitoring reports and the objects they cover. Uses getCurrentSession, so it
 * needs a session bound to the calling context.
 */
@Repository
public class MonitoringReportDao {

    @Autowired
    protected SessionFactory sessionFactory;

    @Autowired
    private GenericResolver gr;

    /**
     * The reports that the filter selects, one page of them, with the total count.
     */
    public ListResult<MonitoringReport> getMonitoringReportsByCriteria(Filter filter) {
        return gr.getList(MonitoringReport.class, filter);
    }

    /**
     * The vids of the objects the report covers, in their order in the report.
     */
    public List<String> getMonitoringReportObjectVids(Long reportId) {
        return sessionFactory.getCurrentSession()
                .createQuery("SELECT o.sourceVid FROM " + MonitoringReportObject.class.getSimpleName()
                        + " o WHERE o.reportId = :reportId ORDER BY o.position", String.class)
                .setParameter("reportId", reportId)
                .setReadOnly(true).list();
    }
}
