/*
 * Replaces the stored VMware monitoring setup with the one carried by a SaveMonitoringRequest. run
 * first checks size limits. Then, inside one gr.write callback, it either rebuilds the VMware
 * monitoring policy rule group and drops all containers (policy mode), or drops that group and
 * matches stored containers to the requested ones by source vid. In both modes it then matches
 * stored monitoring objects by source vid: unmatched ones are deleted, matched ones updated and
 * new ones created. Alarms of removed containers and objects are cleared before the entities are
 * removed, and an event plus a timed log line follow a successful write.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import static com.company.product.services.inventory.core.type.InventoryTypeService.fromVid;
import static com.company.product.services.inventory.core.type.InventoryTypeService.getTypeInfoFromTypeName;

import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringContainerDto;
import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringObjectDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants.TYPE;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.datasecurity.monitoring.core.MonitoringService;
import com.company.product.services.datasecurity.monitoring.core.call.SaveMonitoringRequest;
import com.company.product.services.datasecurity.monitoring.core.events.EventError335;
import com.company.product.services.datasecurity.monitoring.core.events.MonitoringModifiedEvent;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VmwareMonitoringDataSaveOperation {
	
	/**
	 * Raises the modification event and the finish log line, and removes alarms for deleted items.
	 */
	@Autowired
	@Qualifier("AlerterMonitoring")
	private Alerter alerter;
	
	/**
	 * Gives all entity reads, saves and removals; the whole reconciliation runs inside its write
	 * callback.
	 */
	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private MonitoringService monitoringService;
		
	@Autowired
	private VmwareMonitoringService vmwareMonitoringService;
	
	/**
	 * Any Throwable, including unknown vid types from TYPE.valueOf, comes out wrapped in
	 * VmwareMonitoringServiceException.
	 */
	public void run(final SaveMonitoringRequest request) throws VmwareMonitoringServiceException {
		try {
			// Taken before validation, so the elapsed seconds in the final log also cover isValid.
			final DateTime dateTime = DatetimeUtils.getCurrentDatetime();			
			// A rejected request returns without writing, event or log; isValid has already raised
			// its own error event.
			if(!isValid(request)){
				return;
			}
			gr.write(() -> {
				PolicyRuleGroupDto policyRuleGroupDto = request.getPolicyRuleGroup();
				// Source vid to container entity, later used to find each object's parent. In
				// policy mode it stays empty, so every object gets a null parent container.
				final Map<String, MonitoringContainer> monitoringContainerMap = new HashMap<>(2);
				// Discovery items found for newly added containers, keyed by vid, so their child
				// objects can reuse them.
				final Map<String, VmwareDiscoveryItem> vmwareDiscoveryItemMap = new HashMap<>(2);
				final List<MonitoringContainer> addContainerItems = new ArrayList<>();
				
				// Stays null in non-policy mode, which leaves objects saved with no policy rule
				// group.
				PolicyRuleGroup policyRuleGroup = null;
				boolean isPolicyMode = request.isPolicyMode();
				if(request.isPolicyMode()) {
					
					// Finds the single monitoring group for VMware, or starts a new one if none is
					// stored.
					policyRuleGroup = gr.getSingleByAttribute(PolicyRuleGroup.class,
																null,
																new Object[] {"isMonitoring", true, "hvType", CommonConstants.HvType.VMWARE});
					if (policyRuleGroup == null) {
						policyRuleGroup = new PolicyRuleGroup().setHvType(CommonConstants.HvType.VMWARE).setMonitoring(true);
					}
					
					// Policy mode keeps no containers. Child objects are fetched first so their
					// alarms can be cleared before the bulk removal by sourceParent.
					List<MonitoringContainer> monitoringContainers = gr.getAll(MonitoringContainer.class);
					if(monitoringContainers != null && !monitoringContainers.isEmpty()) {
						List<MonitoringObject> cascadedObjects = gr.getMultipleByAttribute(MonitoringObject.class,
																							null,
																							new Object[] { "sourceParent", monitoringContainers});
						removeAlarmsForContainers(monitoringContainers);
						removeAlarmsForObjects(cascadedObjects);
						gr.removeByAttribute(MonitoringObject.class,
												null,
												new Object[] { "sourceParent", monitoringContainers});
						gr.remove(monitoringContainers);
					}
	
					
					// The request DTO is copied onto the entity, and the saved instance replaces
					// the local one so new objects point at it.
					DtoHelperService.updatePolicyRuleGroup(policyRuleGroup, policyRuleGroupDto);
					
					policyRuleGroup = gr.save(policyRuleGroup);
					
				} else {
					// Non-policy mode removes any stored monitoring group: first objects that
					// reference it, with their alarms, then its rules, then the group itself.
					PolicyRuleGroup existedPolicyRuleGroup = gr.getSingleByAttribute(PolicyRuleGroup.class,
																	null,
																	new Object[] {"isMonitoring", true, "hvType", CommonConstants.HvType.VMWARE});
					if(existedPolicyRuleGroup != null) {
						
						List<MonitoringObject> removeMonitoringObjects = gr.getMultipleByAttribute(MonitoringObject.class,
																					null,
																					new Object[] {"policyRuleGroup", existedPolicyRuleGroup});
						if(!removeMonitoringObjects.isEmpty()) {
							removeAlarmsForObjects(removeMonitoringObjects);
							gr.remove(removeMonitoringObjects);
						}
						gr.remove(existedPolicyRuleGroup.getPolicyRules());
						gr.remove(existedPolicyRuleGroup);
					}
					List<MonitoringContainer> monitoringContainers = gr.getAll(MonitoringContainer.class);
					// Requested containers by source vid; a later DTO with the same vid overwrites
					// an earlier one.
					final Map<String, MonitoringContainerDto> mntContainerDtoMap = new HashMap<>(2);
					final List<MonitoringContainer> deleteContainerItems = new ArrayList<>();
					final List<MonitoringContainer> editContainerItems = new ArrayList<>();
					for (MonitoringContainerDto mntContainerDto : request.getContainers()) {
						mntContainerDtoMap.put(mntContainerDto.getSourceVid(), mntContainerDto);
					}
					MonitoringContainerDto mntDto;
					// A stored container missing from the request is deleted. A matched one takes
					// the requested position, and a null excludeChildren becomes false.
					for (MonitoringContainer monitoringContainer : monitoringContainers) {
						mntDto = mntContainerDtoMap.get(monitoringContainer.getSourceVid());
						if (mntDto == null) {
							deleteContainerItems.add(monitoringContainer);
						} else {
							monitoringContainer.setPosition(mntDto.getPosition())
														.setExcludeChildren(mntDto.getExcludeChildren() != null ? mntDto.getExcludeChildren() : false);
							editContainerItems.add(monitoringContainer);
							monitoringContainerMap.put(monitoringContainer.getSourceVid(), monitoringContainer);
						}
					}
					// Only vids not matched above become new containers. fromVid splits a vid into
					// a type name and a numeric source id.
					for (MonitoringContainerDto mntContainerDto : request.getContainers()) {
						MonitoringContainer mntContainer = monitoringContainerMap.get(mntContainerDto.getSourceVid());
						if (mntContainer == null) {
							Pair<String, Long> typeId = fromVid(mntContainerDto.getSourceVid());
							TYPE sourceNodeType = TYPE.valueOf(typeId.getOne());
							// Datastore DC containers get no discovery lookup and are never
							// monitored. Other containers are monitored only when their type is
							// VMWARE_ESX.
							if (!sourceNodeType.equals(TYPE.VMWARE_DATASTORE_DC_CONTAINER)) {
								Long discoveryItemId = null;
								VmwareDiscoveryItem discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(mntContainerDto.getSourceVid());
								if (discoveryItem != null) {
									vmwareDiscoveryItemMap.put(mntContainerDto.getSourceVid(), discoveryItem);
									discoveryItemId = discoveryItem.getId();
								}
								mntContainer = new MonitoringContainer().setSourceId(typeId.getTwo())
										.setSourceVid(mntContainerDto.getSourceVid())
										.setPosition(mntContainerDto.getPosition())
										.setSourceType(sourceNodeType.getValue())
										.setMonitored(sourceNodeType.equals(TYPE.VMWARE_ESX))
										.setDiscoveryItemId(discoveryItemId)
										.setExcludeChildren(mntContainerDto.getExcludeChildren() != null ? mntContainerDto.getExcludeChildren() : false);
								addContainerItems.add(mntContainer);
							} else {
								mntContainer = new MonitoringContainer().setSourceId(typeId.getTwo())
										.setSourceVid(mntContainerDto.getSourceVid())
										.setPosition(mntContainerDto.getPosition())
										.setSourceType(sourceNodeType.getValue())
										.setMonitored(false)
										.setExcludeChildren(mntContainerDto.getExcludeChildren() != null ? mntContainerDto.getExcludeChildren() : false);
								addContainerItems.add(mntContainer);
							}
						}
					}
					// Same order as in policy mode: collect child objects, clear container and
					// object alarms, remove children by sourceParent, then remove the containers
					// after gr.reattach.
					if (!deleteContainerItems.isEmpty()) {
						List<MonitoringObject> cascadedObjects = gr.getMultipleByAttribute(MonitoringObject.class,
																							null,
																							new Object[] { "sourceParent", deleteContainerItems });
						removeAlarmsForContainers(deleteContainerItems);
						removeAlarmsForObjects(cascadedObjects);
						gr.removeByAttribute(MonitoringObject.class,
												null,
												new Object[] { "sourceParent", deleteContainerItems });
						gr.remove(gr.reattach(deleteContainerItems));
					}
					// Updated and new containers are saved together. The map is refilled from the
					// saved list so objects link to the saved instances.
					editContainerItems.addAll(addContainerItems);
					monitoringContainers = gr.save(editContainerItems);
					for (MonitoringContainer monitoringContainer : monitoringContainers) {
						monitoringContainerMap.put(monitoringContainer.getSourceVid(), monitoringContainer);
					}
				}

				
				// Runs in both modes against every stored object; a stored object whose vid is
				// absent from the request is deleted.
				List<MonitoringObject> monitoringObjects = gr.getAll(MonitoringObject.class);
				final Map<String, MonitoringObjectDto> mntObjectDtoMap = new HashMap<>(2);
				final Map<String, MonitoringObject> mntObjectMap = new HashMap<>(2);
				final List<MonitoringObject> deleteObjectItems = new ArrayList<>();
				final List<MonitoringObject> editObjectItems = new ArrayList<>();
				final List<MonitoringObject> addObjectItems = new ArrayList<>();
				for (MonitoringObjectDto mntObjectDto : request.getObjects()) {
					mntObjectDtoMap.put(mntObjectDto.getSourceVid(), mntObjectDto);
				}
				MonitoringObjectDto mntDto;
				MonitoringObject monitoringObject;
				for (MonitoringObject mntObject : monitoringObjects) {
					mntDto = mntObjectDtoMap.get(mntObject.getSourceVid());
					if (mntDto == null) {
						deleteObjectItems.add(mntObject);
					} else { 
						// Null when the parent vid is unknown, null itself, or when in policy
						// mode; the object is still kept and monitored.
						MonitoringContainer container = monitoringContainerMap.get(mntDto.getParentContainerSourceVid());
						mntObject.setPosition(mntDto.getPosition())
								.setParentContainer(container)
								.setPolicyRuleGroup(policyRuleGroup)
								.setMonitored(true);
						editObjectItems.add(mntObject);
						mntObjectMap.put(mntObject.getSourceVid(), mntObject);
					}
				}
				// New objects only. With a known parent, the discovery item cached for that parent
				// at container creation is reused. Otherwise, or when the parent was not newly
				// added, the item is looked up by the object's own vid.
				for (MonitoringObjectDto mntObjectDto : request.getObjects()) {
					monitoringObject = mntObjectMap.get(mntObjectDto.getSourceVid());
					if (monitoringObject == null) {
						Pair<String, Long> typeId = fromVid(mntObjectDto.getSourceVid());
						TYPE sourceNodeType = TYPE.valueOf(typeId.getOne());
						MonitoringContainer container = monitoringContainerMap.get(mntObjectDto.getParentContainerSourceVid());
						VmwareDiscoveryItem discoveryItem = null;
						if(container == null) {
							discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(mntObjectDto.getSourceVid());	
						} else {
							discoveryItem = vmwareDiscoveryItemMap.get(container.getSourceVid());
							if(discoveryItem == null) {
								discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(mntObjectDto.getSourceVid());	
							}
						}
						if(discoveryItem != null) {
							vmwareDiscoveryItemMap.put(mntObjectDto.getSourceVid(), discoveryItem);
						}
						monitoringObject = new MonitoringObject().setSourceId(typeId.getTwo())
									.setSourceVid(mntObjectDto.getSourceVid())
									.setPosition(mntObjectDto.getPosition())
									.setSourceType(sourceNodeType.getValue())
									.setParentContainer(container)
									.setDiscoveryItemId(discoveryItem != null ? discoveryItem.getId() : null)
									.setPolicyRuleGroup(policyRuleGroup)
										.setMonitored(true)
										.setTemplate(false);
						addObjectItems.add(monitoringObject);
					}
				}
				// Alarms are cleared while the entities still hold their source id and type.
				if (!deleteObjectItems.isEmpty()) {
					removeAlarmsForObjects(deleteObjectItems);
					gr.remove(deleteObjectItems);
				}
				editObjectItems.addAll(addObjectItems);
				gr.save(editObjectItems);
				// Excluded vids belong to container mode only, so policy mode leaves them
				// untouched.
				if (!isPolicyMode) {
					saveMonitoringExcludeVid(request.getExcludedVid());
				}
				// Runs after all saves and removals in the callback.
				vmwareMonitoringService.resetMonitoringSummary();
			});
			// Reached only after the write callback returns without throwing.
			alerter.eventInfo(SOURCE.MONITORING, new MonitoringModifiedEvent());
			// Missing arrays count as 0. The last argument is whole seconds since dateTime,
			// rounded down by Joda Seconds.
			alerter.l7info("monitoring.service.data.save.finished",
					                  request.getObjects() != null ? request.getObjects().length: 0,
							          request.getContainers() != null ? request.getContainers().length: 0,
							          request.getPolicyRuleGroup() != null && request.getPolicyRuleGroup().getPolicyRules() != null ?
									  		  request.getPolicyRuleGroup().getPolicyRules().length :0,
									  Seconds.secondsBetween(dateTime, DatetimeUtils.getCurrentDatetime())
											  .getSeconds());
		} catch (Throwable t) {
			throw new VmwareMonitoringServiceException(t);
		}
			
	}
	
	/**
	 * Counts VMs and datastores among requested objects, and ESX hosts among containers only
	 * outside policy mode. More than 1000 VMs, 100 hosts or 200 datastores fails the check. The
	 * first limit passed, in that order, picks the error type: 1200 VMs with 150 hosts reports VMS
	 * only, while exactly 1000 VMs passes. On failure it asks monitoringService to reset and raise
	 * error 335, and returns false.
	 */
	private boolean isValid(SaveMonitoringRequest request) {
		int vmCount = 0;
		int dataStoreCount = 0;
		int hostCount = 0;
		for (MonitoringObjectDto monitoringObjectDto : request.getObjects()) {
			Pair<String, Long> typeId = fromVid(monitoringObjectDto.getSourceVid());
			TYPE sourceNodeType = TYPE.valueOf(typeId.getOne());
			if (TYPE.VM.equals(sourceNodeType)) {
				vmCount++;
			} else if (TYPE.VMWARE_DATASTORE.equals(sourceNodeType)) {
				dataStoreCount++;
			}
		}
		if(!request.isPolicyMode()) {
			for(MonitoringContainerDto monitoringContainerDto: request.getContainers()) {
				Pair<String, Long> typeId = fromVid(monitoringContainerDto.getSourceVid());
				TYPE sourceNodeType = TYPE.valueOf(typeId.getOne());
				if (TYPE.VMWARE_ESX.equals(sourceNodeType)) {
					hostCount++;
				} 
			}
		}
		EventError335.NAME_TYPE typeName = null;
		if (vmCount > 1000) {
			typeName = EventError335.NAME_TYPE.VMS;
		} else if(hostCount > 100) {
			typeName = EventError335.NAME_TYPE.HOSTS;
		} else if (dataStoreCount > 200) {
			typeName = EventError335.NAME_TYPE.DATASTORES;
		}
		if (typeName != null) {
			monitoringService.resetAndGenerateEventError335(typeName);
			return false;
		} 
		return true;
	}
	
	/**
	 * Replaces all stored excluded vids with one entity per given vid; a null or empty array
	 * leaves none stored.
	 */
	private void saveMonitoringExcludeVid(String[] excludedVids) {
		List<MonitoringExcludedVid> monitoringExcludedVids = gr.getAll(MonitoringExcludedVid.class);
		if (monitoringExcludedVids != null && !monitoringExcludedVids.isEmpty()) {
			gr.remove(monitoringExcludedVids);
		}
		List<String> excludedVidList = excludedVids == null ? new ArrayList<>() : CollectionUtils.arlm(excludedVids);
		if (excludedVidList.size() > 0) {
			monitoringExcludedVids = new ArrayList<>(excludedVidList.size());
			for (String vid : excludedVidList) {
				monitoringExcludedVids.add(new MonitoringExcludedVid().setExcludedVid(vid));
			}
			gr.save(monitoringExcludedVids);
		}
	}
	
	/**
	 * Clears alarms of each container by its source id and type.
	 */
	private void removeAlarmsForContainers(final List<MonitoringContainer> containers) {
        for(final MonitoringContainer c: containers) {
        	removeAlarmsForItem(c.getSourceId(), c.getSourceType());
        }
	}
	
	/**
	 * Clears alarms of each object by its source id and type.
	 */
	private void removeAlarmsForObjects(final List<MonitoringObject> objects) {
		for(final MonitoringObject o: objects) {
	        removeAlarmsForItem(o.getSourceId(), o.getSourceType());
		}
    }
    
    /**
     * Items lacking a source id or type are skipped. Otherwise the type name is mapped to its type
     * uuid, and alarms are removed for that id and uuid pair.
     */
    private void removeAlarmsForItem(final Long sourceId, final String sourceType) {
        if(sourceId == null || sourceType == null) {
            return;
        }
        final Long rParam = getTypeInfoFromTypeName(sourceType).getTypeUuid();
        alerter.removeAlarmsByLRParam(sourceId, rParam);
    }
}
