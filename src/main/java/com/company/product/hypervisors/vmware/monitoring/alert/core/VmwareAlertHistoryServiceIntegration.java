package com.company.product.hypervisors.vmware.monitoring.alert.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.alert.dto.AlertHistoryDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertHistorySummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.datasecurity.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.datasecurity.alert.core.call.AlertHistoriesResponse;
import com.company.product.services.datasecurity.alert.core.events.AlertTemplateTriggeredEvent;
import com.company.product.services.datasecurity.alert.core.filter.AlertHistoryFilter;
import com.company.product.services.datasecurity.alert.core.integration.AlertHistoryServiceIntegration;
import com.company.product.services.datasecurity.alert.core.integration.AlertHistoryServiceIntegrationException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The alerts raised by the VMware alert templates: listed until dismissed, and mailed to the
 * template's address when the template asks for mail. An alert's vid is its id.
 */
@Service
public class VmwareAlertHistoryServiceIntegration implements AlertHistoryServiceIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private EmailService emailService;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Override
    @Transactional(readOnly = true)
    public AlertHistorySummaryDto getAlertHistorySummary() throws AlertHistoryServiceIntegrationException {
        try {
            AlertHistorySummaryDto summary = new AlertHistorySummaryDto()
                    .setInfo(count(AlertTemplate.SEVERITY_TYPE.INFO))
                    .setWarning(count(AlertTemplate.SEVERITY_TYPE.WARNING))
                    .setError(count(AlertTemplate.SEVERITY_TYPE.ERROR));
            return summary.setTotal(summary.getInfo() + summary.getWarning() + summary.getError());
        } catch (Throwable t) {
            throw new AlertHistoryServiceIntegrationException(t);
        }
    }

    private int count(AlertTemplate.SEVERITY_TYPE severity) {
        return gr.getInstanceCount(AlertHistory.class, null, "dismissed", false, "severity", severity);
    }

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void dismissAlertHistory(String[] ids) throws AlertHistoryServiceIntegrationException {
        try {
            for (String id : ids) {
                AlertHistory history = gr.get(AlertHistory.class, Long.valueOf(id));
                if (history != null) {
                    gr.save(history.setDismissed(true).setMailPending(false));
                }
            }
        } catch (Throwable t) {
            throw new AlertHistoryServiceIntegrationException(t);
        }
    }

    /**
     * One page of the alerts not dismissed, those whose name or source name contains the criterion of
     * that field when the request searches by filter, newest first unless a sortable column is given.
     */
    @Override
    @Transactional(readOnly = true)
    public AlertHistoriesResponse listAlertHistories(AlertHistoriesRequest request) throws AlertHistoryServiceIntegrationException {
        try {
            DataFilter filter = request.getFilter() == null ? DataFilter.createEmpty() : request.getFilter();
            Map<String, String> likes = new LinkedHashMap<>();
            if (request.isSearchByFilter()) {
                for (AlertHistoryFilter field : new AlertHistoryFilter[] {AlertHistoryFilter.NAME, AlertHistoryFilter.SOURCENAME}) {
                    DataFilterCriterion criterion = filter.getCriterion(field.getField());
                    if (criterion != null && criterion.getValue() != null && !criterion.getValue().isEmpty()) {
                        likes.put(field.getField(), "%" + criterion.getValue().toLowerCase() + "%");
                    }
                }
            }
            StringBuilder where = new StringBuilder(" WHERE h.dismissed = false");
            for (String field : likes.keySet()) {
                where.append(" AND lower(h.").append(field).append(") LIKE :").append(field);
            }
            String sort = filter.getSort() == null ? null : AlertHistoryFilter.getSortableMap().get(filter.getSort().toLowerCase());
            String order = sort == null ? " ORDER BY h.triggered DESC, h.id DESC"
                    : " ORDER BY h." + sort + (Boolean.FALSE.equals(filter.getSortAsc()) ? " DESC" : " ASC") + ", h.id";

            Query<AlertHistory> query = sessionFactory.getCurrentSession()
                    .createQuery("FROM " + AlertHistory.class.getSimpleName() + " h" + where + order, AlertHistory.class);
            likes.forEach(query::setParameter);
            query.setFirstResult(filter.getStart());
            if (!filter.isUseUnlimitedCount()) {
                query.setMaxResults(filter.getCount());
            }
            List<AlertHistoryDto> items = query.list().stream().map(VmwareAlertHistoryServiceIntegration::toDto).collect(Collectors.toList());

            int total = items.size();
            if (request.isLoadTotalCount()) {
                Query<Long> count = sessionFactory.getCurrentSession()
                        .createQuery("SELECT count(h) FROM " + AlertHistory.class.getSimpleName() + " h" + where, Long.class);
                likes.forEach(count::setParameter);
                total = count.uniqueResult().intValue();
            }
            return new AlertHistoriesResponse(items, total);
        } catch (Throwable t) {
            throw new AlertHistoryServiceIntegrationException(t);
        }
    }

    /**
     * Mails the alerts waiting for mail, one mail per template address, and reports them as
     * triggered. An alert whose template is gone or has no address is not mailed.
     */
    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void sendMail() throws AlertHistoryServiceIntegrationException {
        try {
            Map<Long, List<AlertHistory>> byTemplate = new LinkedHashMap<>();
            for (AlertHistory history : gr.getMultipleByAttribute(AlertHistory.class, null, "mailPending", true)) {
                byTemplate.computeIfAbsent(history.getAlertTemplateId(), id -> new ArrayList<>()).add(history);
            }
            for (Map.Entry<Long, List<AlertHistory>> entry : byTemplate.entrySet()) {
                AlertTemplate template = gr.get(AlertTemplate.class, entry.getKey());
                if (template != null && template.isSentMail() && template.getEmailAddress() != null
                        && !template.getEmailAddress().isBlank()) {
                    StringBuilder message = new StringBuilder();
                    for (AlertHistory history : entry.getValue()) {
                        message.append(history.getTriggered()).append(' ').append(history.getSeverity()).append(' ')
                                .append(history.getSourceName()).append(": ").append(history.getDescription()).append('\n');
                    }
                    emailService.sendEmail(new SendEmailRequest()
                            .setTo(template.getEmailAddress())
                            .setSubject(template.getName())
                            .setMessage(message.toString()));
                    alerter.eventInfo(EventConstants.SOURCE.MONITORING, new AlertTemplateTriggeredEvent(
                            entry.getValue().stream().map(VmwareAlertHistoryServiceIntegration::toDto).collect(Collectors.toList()),
                            CommonConstants.HvType.VMWARE));
                }
                for (AlertHistory history : entry.getValue()) {
                    gr.save(history.setMailPending(false));
                }
            }
        } catch (Throwable t) {
            throw new AlertHistoryServiceIntegrationException(t);
        }
    }

    private static AlertHistoryDto toDto(AlertHistory history) {
        return new AlertHistoryDto()
                .setVid(String.valueOf(history.getId()))
                .setAlertTemplateVid(String.valueOf(history.getAlertTemplateId()))
                .setName(history.getName())
                .setSourceVid(history.getSourceVid())
                .setSourceName(history.getSourceName())
                .setDescription(history.getDescription())
                .setSeverity(DtoHelperService.convertTo(ApiConstants.MONITORING_ALERT_SEVERITY.class, history.getSeverity()))
                .setTriggered(history.getTriggered())
                .setHvType(ApiConstants.HvType.VMWARE);
    }
}
