package com.company.product.hypervisors.vmware.monitoring.alert.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.alert.dto.AlertContainerDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertObjectDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertRuleDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationResponse;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplateItem;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.rule.VmwareAlertRulesOperationService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.datasecurity.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.datasecurity.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.datasecurity.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.datasecurity.alert.core.events.AlertTemplateDeletedEvent;
import com.company.product.services.datasecurity.alert.core.events.AlertTemplateSavedEvent;
import com.company.product.services.datasecurity.alert.core.filter.AlertTemplateFilter;
import com.company.product.services.datasecurity.alert.core.integration.AlertTemplateServiceIntegration;
import com.company.product.services.datasecurity.alert.core.integration.AlertTemplateServiceIntegrationException;
import com.company.product.services.datasecurity.alert.core.operation.AlertTemplateOperationManageService;
import com.company.product.services.datasecurity.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.datasecurity.alert.core.operation.integration.AlertTemplateDataCollectOperationIntegration;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The VMware alert templates: the template, its rules and the items it watches are kept in the
 * vmware_Alert* tables; a template's vid is its id. Collected data of an item that meets all the
 * rules of an enabled template raises an alert (an AlertHistory).
 */
@Service
public class VmwareAlertTemplateServiceIntegration implements AlertTemplateServiceIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private VmwareAlertRulesOperationService rulesOperationService;

    @Autowired
    private AlertTemplateOperationManageService operationManageService;

    @Autowired
    private ObjectProvider<AlertTemplateDataCollectOperationIntegration> dataCollectors;

    /**
     * Creates the template (no vid) or updates it; the rules and items of an updated template are
     * replaced by those of the request.
     */
    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void save(SaveAlertTemplateRequest request) throws AlertTemplateServiceIntegrationException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            AlertTemplate template = request.getVid() == null ? new AlertTemplate().setAdded(now) : getExisting(request.getVid());
            template.setName(request.getName())
                    .setDescription(request.getDescription())
                    .setEmailAddress(request.getEmailAddress())
                    .setSentMail(Boolean.TRUE.equals(request.getIsSentMail()))
                    .setType(request.getType())
                    .setSeverity(request.getSeverity())
                    .setUpdated(now);
            if (request.getEnabled() != null) {
                template.setEnabled(request.getEnabled());
            }
            gr.save(template);
            Long id = template.getId();

            for (AlertRule rule : getRules(id)) {
                gr.remove(rule);
            }
            gr.removeByAttribute(AlertTemplateItem.class, null, "alertTemplateId", id);
            if (request.getRules() != null) {
                for (AlertRuleDto dto : request.getRules()) {
                    gr.save(new AlertRule()
                            .setAlertTemplate(template)
                            .setMetric(VmwareMntConstants.METRIC.valueOf(dto.getMetric()))
                            .setCondition_2(AlertRule.CONDITION.valueOf(dto.getCondition()))
                            .setConditionVal(dto.getConditionVal())
                            .setMetricUnit(AlertRule.METRIC_UNIT.valueOf(dto.getMetricUnit())));
                }
            }
            if (request.getContainers() != null) {
                for (AlertContainerDto dto : request.getContainers()) {
                    saveItem(id, AlertTemplateItem.ITEM_KIND.CONTAINER, dto.getSourceVid());
                }
            }
            if (request.getObjects() != null) {
                for (AlertObjectDto dto : request.getObjects()) {
                    saveItem(id, AlertTemplateItem.ITEM_KIND.OBJECT, dto.getSourceVid());
                }
            }
            if (request.getExcludedVid() != null) {
                for (String vid : request.getExcludedVid()) {
                    saveItem(id, AlertTemplateItem.ITEM_KIND.EXCLUDED, vid);
                }
            }
            alerter.eventInfo(EventConstants.SOURCE.MONITORING, new AlertTemplateSavedEvent(id, CommonConstants.HvType.VMWARE));
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    private void saveItem(Long templateId, AlertTemplateItem.ITEM_KIND kind, String vid) {
        if (vid != null) {
            gr.save(new AlertTemplateItem().setAlertTemplateId(templateId).setKind(kind).setSourceVid(vid));
        }
    }

    @Override
    @Transactional(readOnly = true)
    public AlertTemplateDto getAlertTemplate(String id) throws AlertTemplateServiceIntegrationException {
        try {
            AlertTemplate template = gr.get(AlertTemplate.class, Long.valueOf(id));
            return template == null ? null : toDto(template, true);
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public AlertTemplateSummaryDto getAlertTemplateSummary() throws AlertTemplateServiceIntegrationException {
        try {
            int total = gr.getInstanceCount(AlertTemplate.class);
            int enabled = gr.getInstanceCount(AlertTemplate.class, null, "enabled", true);
            return new AlertTemplateSummaryDto().setTotal(total).setEnabled(enabled).setDisabled(total - enabled);
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void updateAlertTemplateState(String id, Boolean enabled) throws AlertTemplateServiceIntegrationException {
        try {
            AlertTemplate template = getExisting(id);
            template.setEnabled(Boolean.TRUE.equals(enabled)).setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(template);
            alerter.eventInfo(EventConstants.SOURCE.MONITORING, new AlertTemplateSavedEvent(template.getId(), CommonConstants.HvType.VMWARE));
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    /**
     * Removes the templates with their rules, items and alerts; ids of templates that are gone are
     * skipped.
     */
    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void deleteAlertTemplate(String[] ids) throws AlertTemplateServiceIntegrationException {
        try {
            List<Long> removed = new ArrayList<>();
            for (String vid : ids) {
                AlertTemplate template = gr.get(AlertTemplate.class, Long.valueOf(vid));
                if (template == null || removed.contains(template.getId())) {
                    continue;
                }
                for (AlertRule rule : getRules(template.getId())) {
                    gr.remove(rule);
                }
                gr.removeByAttribute(AlertTemplateItem.class, null, "alertTemplateId", template.getId());
                gr.removeByAttribute(AlertHistory.class, null, "alertTemplateId", template.getId());
                gr.remove(template);
                removed.add(template.getId());
            }
            if (!removed.isEmpty()) {
                alerter.eventInfo(EventConstants.SOURCE.MONITORING, new AlertTemplateDeletedEvent(removed, CommonConstants.HvType.VMWARE));
            }
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    /**
     * One page of the templates, those whose name contains the "name" criterion when the request
     * searches by filter, sorted by a sortable column (by name when none is given).
     */
    @Override
    @Transactional(readOnly = true)
    public AlertTemplatesResponse listAlertTemplates(AlertTemplatesRequest request) throws AlertTemplateServiceIntegrationException {
        try {
            DataFilter filter = request.getFilter() == null ? DataFilter.createEmpty() : request.getFilter();
            DataFilterCriterion nameCriterion = request.isSearchByFilter() ? filter.getCriterion(AlertTemplateFilter.NAME.getField()) : null;
            String name = nameCriterion == null ? null : nameCriterion.getValue();
            String where = name == null || name.isEmpty() ? "" : " WHERE lower(t.name) LIKE :name";

            String sort = AlertTemplateFilter.validateAndResolveSortColumn(filter.getSort());
            String column = sort == null || AlertTemplateFilter.NAME.getField().equals(sort) ? "name"
                    : AlertTemplateFilter.STATE.getField().equals(sort) ? "enabled" : sort;
            String order = Boolean.FALSE.equals(filter.getSortAsc()) ? " DESC" : " ASC";

            Query<AlertTemplate> query = sessionFactory.getCurrentSession().createQuery(
                    "FROM " + AlertTemplate.class.getSimpleName() + " t" + where + " ORDER BY t." + column + order + ", t.id",
                    AlertTemplate.class);
            if (!where.isEmpty()) {
                query.setParameter("name", "%" + name.toLowerCase() + "%");
            }
            query.setFirstResult(filter.getStart());
            if (!filter.isUseUnlimitedCount()) {
                query.setMaxResults(filter.getCount());
            }
            List<AlertTemplateDto> items = query.list().stream().map(t -> toDto(t, false)).collect(Collectors.toList());

            int total = items.size();
            if (request.isLoadTotalCount()) {
                Query<Long> count = sessionFactory.getCurrentSession().createQuery(
                        "SELECT count(t) FROM " + AlertTemplate.class.getSimpleName() + " t" + where, Long.class);
                if (!where.isEmpty()) {
                    count.setParameter("name", "%" + name.toLowerCase() + "%");
                }
                total = count.uniqueResult().intValue();
            }
            return new AlertTemplatesResponse(items, total);
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    /**
     * Starts the periodic collection through every collector of VMware data that the product has.
     */
    @Override
    public void startMonitoringAlertTemplate() throws AlertTemplateServiceIntegrationException {
        try {
            for (AlertTemplateDataCollectOperationIntegration collector : dataCollectors) {
                operationManageService.start(collector);
            }
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    /**
     * Checks each collected item against the rules of its enabled template and raises an alert for
     * an item that meets them all, unless one for it is still not dismissed.
     */
    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void processAlertTemplateRule(List<AlertTemplateCollectedDataDto> collectedDatas) throws AlertTemplateServiceIntegrationException {
        try {
            for (AlertTemplateCollectedDataDto data : collectedDatas) {
                AlertTemplate template = data.getAlertId() == null ? null : gr.get(AlertTemplate.class, data.getAlertId());
                if (template == null || !template.isEnabled() || data.getSourceVid() == null) {
                    continue;
                }
                VmwareAlertRulesOperationResponse response = (VmwareAlertRulesOperationResponse) rulesOperationService.process(
                        new VmwareAlertRulesOperationRequest().setRules(getRules(template.getId())).setCollectedData(data));
                if (!response.isMatched() || gr.exists(AlertHistory.class, "alertTemplateId", template.getId(),
                        "sourceVid", data.getSourceVid(), "dismissed", false)) {
                    continue;
                }
                Object source = InventoryUtils.get(gr, data.getSourceVid());
                gr.save(new AlertHistory()
                        .setAlertTemplateId(template.getId())
                        .setName(template.getName())
                        .setSourceVid(data.getSourceVid())
                        .setSourceName(source instanceof Identifiable ? ((Identifiable) source).getName() : data.getSourceVid())
                        .setDescription(String.join("; ", response.getMatchedValues()))
                        .setSeverity(template.getSeverity())
                        .setTriggered(data.getCollectedDate() == null ? DatetimeUtils.getCurrentDatetime() : data.getCollectedDate())
                        .setMailPending(template.isSentMail()));
            }
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    /**
     * The ids of the hosts that the template of the rule watches: the hosts chosen as objects or
     * containers.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Long> getAlertTemplateHostIds(Long alertRuleId) throws AlertTemplateServiceIntegrationException {
        return getItemIds(alertRuleId, AlertTemplate.ALERT_TYPE.HOST);
    }

    /**
     * The ids of the items (VMs or datastores, as the template's type says) that the template of the
     * rule watches directly.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Long> getAlertTemplateObjectSourceIds(Long alertRuleId) throws AlertTemplateServiceIntegrationException {
        return getItemIds(alertRuleId, null, false);
    }

    private List<Long> getItemIds(Long alertRuleId, AlertTemplate.ALERT_TYPE type) throws AlertTemplateServiceIntegrationException {
        return getItemIds(alertRuleId, type, true);
    }

    private List<Long> getItemIds(Long alertRuleId, AlertTemplate.ALERT_TYPE type, boolean withContainers)
            throws AlertTemplateServiceIntegrationException {
        try {
            AlertRule rule = gr.get(AlertRule.class, alertRuleId);
            if (rule == null) {
                return new ArrayList<>();
            }
            AlertTemplate template = rule.getAlertTemplate();
            if (type != null && template.getType() != type) {
                return new ArrayList<>();
            }
            List<Long> ids = new ArrayList<>();
            for (AlertTemplateItem item : getItems(template.getId())) {
                if (item.getKind() == AlertTemplateItem.ITEM_KIND.OBJECT
                        || (withContainers && item.getKind() == AlertTemplateItem.ITEM_KIND.CONTAINER)) {
                    Pair<String, Long> typeAndId = InventoryTypeService.fromVid(item.getSourceVid());
                    if (typeAndId != null && !ids.contains(typeAndId.getTwo())) {
                        ids.add(typeAndId.getTwo());
                    }
                }
            }
            return ids;
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    /**
     * The vids of the items chosen for any template, as containers or objects.
     */
    @Override
    @Transactional(readOnly = true)
    public List<String> getAlertTemplateItemVids() throws AlertTemplateServiceIntegrationException {
        try {
            return sessionFactory.getCurrentSession()
                    .createQuery("SELECT DISTINCT i.sourceVid FROM " + AlertTemplateItem.class.getSimpleName()
                            + " i WHERE i.kind <> :excluded", String.class)
                    .setParameter("excluded", AlertTemplateItem.ITEM_KIND.EXCLUDED)
                    .setReadOnly(true).list();
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Integer getAlertTemplateCount() throws AlertTemplateServiceIntegrationException {
        try {
            return gr.getInstanceCount(AlertTemplate.class);
        } catch (Throwable t) {
            throw new AlertTemplateServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isAlertTemplateItem(String vid) throws AlertTemplateServiceIntegrationException {
        return getAlertTemplateItemVids().contains(vid);
    }

    private AlertTemplate getExisting(String vid) throws AlertTemplateServiceIntegrationException {
        AlertTemplate template = gr.get(AlertTemplate.class, Long.valueOf(vid));
        if (template == null) {
            throw new AlertTemplateServiceIntegrationException("The alert template " + vid + " does not exist");
        }
        return template;
    }

    private List<AlertRule> getRules(Long templateId) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM " + AlertRule.class.getSimpleName() + " r WHERE r.alertTemplate.id = :id ORDER BY r.id", AlertRule.class)
                .setParameter("id", templateId).list();
    }

    private List<AlertTemplateItem> getItems(Long templateId) {
        return gr.getMultipleByAttribute(AlertTemplateItem.class, null, "alertTemplateId", templateId);
    }

    private AlertTemplateDto toDto(AlertTemplate template, boolean withDetails) {
        AlertTemplateDto dto = new AlertTemplateDto();
        dto.setVid(String.valueOf(template.getId()));
        dto.setName(template.getName());
        dto.setDescription(template.getDescription());
        dto.setEmailAddress(template.getEmailAddress());
        dto.setSentMail(template.isSentMail());
        dto.setType(template.getType() == null ? null : template.getType().name());
        dto.setSeverity(DtoHelperService.convertTo(ApiConstants.MONITORING_ALERT_SEVERITY.class, template.getSeverity()));
        dto.setHvType(ApiConstants.HvType.VMWARE);
        dto.setState(template.isEnabled() ? ApiConstants.MONITORING_ALERT_STATE.ENABLED : null);
        dto.setAdded(template.getAdded());
        dto.setUpdated(template.getUpdated());
        if (withDetails) {
            dto.setRules(getRules(template.getId()).stream().map(rule -> new AlertRuleDto()
                    .setId(rule.getId())
                    .setMetric(rule.getMetric().name())
                    .setCondition(rule.getCondition_2().name())
                    .setConditionVal(rule.getConditionVal())
                    .setMetricUnit(rule.getMetricUnit().name())).collect(Collectors.toList()));
            List<AlertTemplateItem> items = getItems(template.getId());
            dto.setContainers(items.stream().filter(i -> i.getKind() == AlertTemplateItem.ITEM_KIND.CONTAINER)
                    .map(i -> new AlertContainerDto().setSourceVid(i.getSourceVid())).toArray(AlertContainerDto[]::new));
            dto.setObjects(items.stream().filter(i -> i.getKind() == AlertTemplateItem.ITEM_KIND.OBJECT)
                    .map(i -> new AlertObjectDto().setSourceVid(i.getSourceVid())).toArray(AlertObjectDto[]::new));
            dto.setExcludedVid(items.stream().filter(i -> i.getKind() == AlertTemplateItem.ITEM_KIND.EXCLUDED)
                    .map(AlertTemplateItem::getSourceVid).toArray(String[]::new));
        }
        return dto;
    }
}
