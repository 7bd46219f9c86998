package com.company.product.hypervisors.vmware.monitoring.report.core.dao;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.datasecurity.report.core.model.MonitoringReport;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Queries over the monitoring reports and the objects they cover, in the transaction of the caller
 * or in one of their own.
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
    public ListResult<MonitoringReportDto> getMonitoringReportsByCriteria(Filter filter) {
        ListResult<MonitoringReport> reports = gr.getList(MonitoringReport.class, filter);
        List<MonitoringReportDto> items = reports.getList().stream().map(MonitoringReportDao::toListItem).collect(Collectors.toList());
        return new ListResult<>(reports.getTotalCount(), items);
    }

    /**
     * The report as a list shows it: its vid and header fields, without its objects; only the ransomware summary is of the
     * RANSOMWARE monitoring type.
     */
    private static MonitoringReportDto toListItem(MonitoringReport report) {
        boolean ransomware = report.getType() == MonitoringReport.REPORT_TYPE.RANSOMWARE_SUMMARY;
        return new MonitoringReportDto()
                .setVid(InventoryTypeService.toVid(report))
                .setName(report.getName())
                .setDescription(report.getDescription())
                .setHvType(ransomware ? ApiConstants.MONITORING_TYPE.RANSOMWARE : ApiConstants.MONITORING_TYPE.VMWARE)
                .setType(DtoHelperService.convertTo(ApiConstants.MONITORING_REPORT_TYPE.class, report.getType()))
                .setEmailAddress(report.getEmailAddress())
                .setGroupId(report.getGroupId())
                .setFromDate(report.getFromDate())
                .setToDate(report.getToDate())
                .setAdded(report.getAdded())
                .setUpdated(report.getUpdated())
                .setIsSentMail(report.getIsSentMail())
                .setDateType(DtoHelperService.convertTo(ApiConstants.MONITORING_REPORT_DATE_TYPE.class, report.getDateType()));
    }

    /**
     * The ransomware reports, or the other reports, that cover one of the items as an object or a
     * container, by name.
     */
    @Transactional(readOnly = true)
    public List<MonitoringReportDto> getMonitoringReportsBySourceVids(List<String> sourceVids, boolean ransomware) {
        if (sourceVids.isEmpty()) {
            return new ArrayList<>();
        }
        return sessionFactory.getCurrentSession()
                .createQuery("SELECT r FROM MonitoringReport r WHERE r.type " + (ransomware ? "=" : "<>") + " :type AND (r.id IN"
                        + " (SELECT o.reportId FROM MonitoringReportObject o WHERE o.sourceVid IN (:vids)) OR r.id IN"
                        + " (SELECT c.reportId FROM MonitoringReportContainer c WHERE c.sourceVid IN (:vids))) ORDER BY r.name, r.id",
                        MonitoringReport.class)
                .setParameter("type", MonitoringReport.REPORT_TYPE.RANSOMWARE_SUMMARY)
                .setParameterList("vids", sourceVids)
                .list().stream().map(MonitoringReportDao::toListItem).collect(Collectors.toList());
    }

    /**
     * The vids of the objects the report covers, in their order in the report.
     */
    @Transactional(readOnly = true)
    public List<String> getMonitoringReportObjectVids(Long reportId) {
        return sessionFactory.getCurrentSession()
                .createQuery("SELECT o.sourceVid FROM " + MonitoringReportObject.class.getSimpleName()
                        + " o WHERE o.reportId = :reportId ORDER BY o.position", String.class)
                .setParameter("reportId", reportId)
                .setReadOnly(true).list();
    }
}
