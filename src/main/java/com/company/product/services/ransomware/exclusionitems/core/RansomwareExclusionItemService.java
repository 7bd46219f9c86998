/*
 * Keeps stored ransomware exclusion settings (containers, objects and a list of excluded vids) in
 * line with what a request sends, and reads them back as DTO arrays. saveExclusionItems runs
 * processContainerItems, then processObjectItems, then saveExcludedVidList inside one gr.write
 * call. The container step fills a sourceVid-to-container map that the object step needs to attach
 * objects to parents, so that order is required. Stored records are matched to request entries by
 * sourceVid: missing ones are deleted, matching ones updated and new ones created. Integrations
 * found per hypervisor type supply discovery item vids and parent source types, and each non-empty
 * object deletion raises one alerter event naming the removed objects.
 */
package com.company.product.services.ransomware.exclusionitems.core;

import com.company.product.api.services.ransomware.exclusionitems.RansomwareExclusionItemException;
import com.company.product.api.services.ransomware.exclusionitems.dto.RansomwareExclusionContainerDto;
import com.company.product.api.services.ransomware.exclusionitems.dto.RansomwareExclusionObjectDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.ransomware.exclusionitems.core.call.GetRansomwareExclusionItemResponse;
import com.company.product.services.ransomware.exclusionitems.core.call.SaveRansomwareExclusionItemRequest;
import com.company.product.services.ransomware.exclusionitems.core.events.RansomwareExclusionItemRemovedEvent;
import com.company.product.services.ransomware.exclusionitems.core.integration.RansomwareExclusionItemServiceIntegration;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionContainer;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionExcludedVid;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionObject;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring registers this class under the bean name "RansomwareExclusionItemService". Its only
 * fields are the injected collaborators below, and each call builds its own lists and maps, so
 * nothing is carried between calls.
 */
@Service(value = "RansomwareExclusionItemService")
public class RansomwareExclusionItemService {
    /**
     * Receives the removal event raised in beforeRemoveRansomwareExclusionObject; the qualifier
     * picks one Alerter bean by name.
     */
    @Autowired
    @Qualifier(value = "AlerterRansomwareDetection")
    private Alerter                    alerter;

    /**
     * Every read, save and remove in this class goes through this field, including the
     * gr.readAndReturn and gr.write calls that wrap the whole read and save flows.
     */
    @Autowired
    private GenericResolver            gr;

    /**
     * Looked up on each call to find the RansomwareExclusionItemServiceIntegration registered for
     * a hypervisor type, in getDiscoveryItemVid and getParentSourceNodeType.
     */
    @Autowired
    private IntegrationLocatorService  integrationLocatorService;

    /**
     * Supplies the type label used in removal events for objects that are not backup objects.
     */
    @Autowired
    private EventRenderingService      eventRenderingService;

    /**
     * Filters containers by their sourceType attribute against the parent source types the
     * integration for hvType reports. When no integration is registered for hvType, that list is
     * null and null is passed as the attribute value.
     */
    public List<RansomwareExclusionContainer> getRansomwareExclusionContainers(final HvType hvType) {
        return gr.getMultipleByAttribute(RansomwareExclusionContainer.class,
                null,
                "sourceType", getParentSourceNodeType(hvType));
    }

    private List<RansomwareExclusionContainer> getRansomwareExclusionContainersBySourceVid(final String sourceVid) {
        return gr.getMultipleByAttribute(RansomwareExclusionContainer.class, null, "sourceVid", sourceVid);
    }

    private List<RansomwareExclusionContainer> getRansomwareExclusionContainersByDiVid(final String diVid) {
        return gr.getMultipleByAttribute(RansomwareExclusionContainer.class,
                null, "discoveryItemVid", diVid);
    }

    /**
     * Returns template and non-template objects alike; getExclusionItems filters on getIsTemplate
     * itself.
     */
    public List<RansomwareExclusionObject> getRansomwareExclusionObjects() {
        return gr.getAll(RansomwareExclusionObject.class);
    }

    private List<RansomwareExclusionObject> getRansomwareExclusionObjectsByDiVid(final String diVid) {
        return gr.getMultipleByAttribute(RansomwareExclusionObject.class, null, "discoveryItemVid", diVid);
    }

    private List<RansomwareExclusionObject> getRansomwareExclusionObjectsBySourceVid(final String sourceVid) {
        return gr.getMultipleByAttribute(RansomwareExclusionObject.class, null, "sourceVid", sourceVid);
    }

    /**
     * Matches objects whose sourceParent is the given container entity.
     */
    public List<RansomwareExclusionObject> getRansomwareExclusionObjects(final RansomwareExclusionContainer container) {
        return gr.getMultipleByAttribute(RansomwareExclusionObject.class, null, "sourceParent", container);
    }

    /**
     * Reports whether anything depends on a discovery item vid. A matching container takes
     * precedence and yields a new container with id 0; otherwise a matching object yields a new
     * object with id 0; null means neither exists. For example, a vid referenced only by two
     * objects returns one object with id 0. The returned instance is built in memory here, not
     * read from storage.
     */
    public Identifiable getFakeDependentRansomwareExclusionObjectByDiVid(final String diVid) {
        final List<RansomwareExclusionContainer> exclusionContainers = getRansomwareExclusionContainersByDiVid(diVid);
        if (!exclusionContainers.isEmpty()) {
            return new RansomwareExclusionContainer().setId(0L);
        }

        Identifiable fakeObject = null;
        final List<RansomwareExclusionObject> exclusionObjects = getRansomwareExclusionObjectsByDiVid(diVid);
        if (!exclusionObjects.isEmpty()) {
            fakeObject = createFakeRansomwareExclusionObject();
        }

        return fakeObject;
    }

    /**
     * Same check as the discovery-item variant, but by sourceVid and for objects only: it returns
     * a new object with id 0 if at least one object has this sourceVid, otherwise null.
     */
    public Identifiable getFakeDependentRansomwareExclusionObjectBySourceVid(final String sourceVid) {
        RansomwareExclusionObject fakeObject = null;
        final List<RansomwareExclusionObject> exclusionObjects = getRansomwareExclusionObjectsBySourceVid(sourceVid);
        if (!exclusionObjects.isEmpty()) {
            fakeObject = createFakeRansomwareExclusionObject();
        }

        return fakeObject;
    }

    /**
     * Shared by both object checks so the placeholder carries id 0 in each case.
     */
    private RansomwareExclusionObject createFakeRansomwareExclusionObject() {
        return new RansomwareExclusionObject().setId(0L);
    }

    /**
     * Checks containers first and then falls back to the object check for the same sourceVid, so a
     * vid used by both returns the container placeholder. It returns null only when neither
     * containers nor objects use the vid.
     */
    public Identifiable getFakeDependentRansomwareExclusionContainer(final String sourceVid) {
        final List<RansomwareExclusionContainer> exclusionContainers = getRansomwareExclusionContainersBySourceVid(sourceVid);
        if (!exclusionContainers.isEmpty()) {
            return new RansomwareExclusionContainer().setId(0L);
        }

        return getFakeDependentRansomwareExclusionObjectBySourceVid(sourceVid);
    }

    /**
     * Reads containers, non-template objects and excluded vids in one gr.readAndReturn call and
     * packs them into the array fields of a single response. Any Throwable, checked or not, comes
     * back wrapped in RansomwareExclusionItemException.
     */
    public GetRansomwareExclusionItemResponse getExclusionItems() throws RansomwareExclusionItemException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                /**
                 * Retrieve all the ransomware exclusion containers and objects, prepare transfer objects to be return to ui
                 */
                public <T> T execute() throws Exception {
                    final GetRansomwareExclusionItemResponse response = new GetRansomwareExclusionItemResponse();

                    // Containers are not filtered. Every stored container becomes a DTO carrying
                    // its id, position, sourceVid and exclude-children flag as stored.
                    final List<RansomwareExclusionContainer> rswExclusionContainers = gr.getAll(RansomwareExclusionContainer.class);
                    final List<RansomwareExclusionObject> rswExclusionObjects = getRansomwareExclusionObjects();

                    final List<RansomwareExclusionContainerDto> rswExclusionContainerDtos = new ArrayList<>();
                    for (final RansomwareExclusionContainer rswExclusionContainer : rswExclusionContainers) {
                        final RansomwareExclusionContainerDto rswExclusionContainerDto = new RansomwareExclusionContainerDto()
                                .setId(rswExclusionContainer.getId())
                                .setPosition(rswExclusionContainer.getPosition())
                                .setSourceVid(rswExclusionContainer.getSourceVid())
                                .setIsExcludeChildren(rswExclusionContainer.getIsExcludeChildren());

                        rswExclusionContainerDtos.add(rswExclusionContainerDto);
                    }

                    response.setContainers(rswExclusionContainerDtos
                            .toArray(new RansomwareExclusionContainerDto[rswExclusionContainerDtos.size()]));

                    final List<RansomwareExclusionObjectDto> rswExclusionObjectDtos = new ArrayList<>();
                    for (final RansomwareExclusionObject rswExclusionObject : rswExclusionObjects) {
                        // A null isTemplate counts as not a template, so only objects explicitly
                        // flagged true are left out of the response.
                        if (rswExclusionObject.getIsTemplate() != null && rswExclusionObject.getIsTemplate()) {
                            continue;
                        }

                        // The parent is sent as its sourceVid rather than an id; that is the same
                        // key saveExclusionItems later uses to reattach objects to containers.
                        // Objects without a parent get null.
                        final RansomwareExclusionObjectDto rswExclusionObjectDto = new RansomwareExclusionObjectDto()
                                .setId(rswExclusionObject.getId())
                                .setParentContainerSourceVid(rswExclusionObject.getSourceParent() != null ? rswExclusionObject.getSourceParent()
                                        .getSourceVid() : null)
                                .setPosition(rswExclusionObject.getPosition())
                                .setSourceVid(rswExclusionObject.getSourceVid());

                        rswExclusionObjectDtos.add(rswExclusionObjectDto);
                    }

                    response.setObjects(rswExclusionObjectDtos
                            .toArray(new RansomwareExclusionObjectDto[rswExclusionObjectDtos.size()]));

                    final List<RansomwareExclusionExcludedVid> rswExclusionExcludedVids = gr
                            .getAll(RansomwareExclusionExcludedVid.class);
                    // Each stored excluded-vid row contributes one string, in the order gr.getAll
                    // returns the rows.
                    response.setExcludedVid(rswExclusionExcludedVids.stream().map(rswExclusionExcludedVidEntity -> rswExclusionExcludedVidEntity.getExcludedVid()).toArray(String[]::new));
                    return (T) response;
                }
            });
        } catch (final Throwable t) {
            throw new RansomwareExclusionItemException(t);
        }
    }

    /**
     * Replaces the stored exclusion settings with those in the request, inside one gr.write
     * lambda. Any failure from the steps surfaces as RansomwareExclusionItemException wrapping the
     * original Throwable.
     */
    public void saveExclusionItems(final SaveRansomwareExclusionItemRequest request) throws RansomwareExclusionItemException {
        try {
            /**
             * Currently adding or editing ransomware exclusion item doesn't alter the date modified value.
             */
            DatetimeUtils.getCurrentDatetime();

            gr.write(() -> {
                // Shared between the two steps. processContainerItems fills it with sourceVid to
                // saved container, and processObjectItems reads it to set each object's
                // sourceParent, so the container step must run first.
                final Map<String, RansomwareExclusionContainer> rswExclusionContainerMap = new HashMap<>(2);
                final List<RansomwareExclusionContainer> addContainerItems = new ArrayList<>();

                // request.getContainers() and getObjects() are iterated directly, so a null array
                // throws and is wrapped. An empty array deletes every stored container or every
                // non-template object.
                processContainerItems(addContainerItems, rswExclusionContainerMap, request.getContainers());
                processObjectItems(rswExclusionContainerMap, request.getObjects());
                // The excluded-vid list is replaced wholesale and does not use the container map.
                saveExcludedVidList(request.getExcludedVid());
            });
        } catch (final Throwable t) {
            throw new RansomwareExclusionItemException(t);
        }
    }

    /**
     * Diffs stored containers against the request by sourceVid. Example: with A and C stored and A
     * and B requested, C is deleted together with its objects, A takes its position and flag from
     * the request, and B is built new. A and B are then saved and put in the map.
     * addContainerItems is filled and read only within this method.
     */
    private void processContainerItems(final List<RansomwareExclusionContainer> addContainerItems,
            final Map<String, RansomwareExclusionContainer> rswExclusionContainerMap,
            final RansomwareExclusionContainerDto[] containers) throws RansomwareExclusionItemException {

        // Not final because it is reassigned to the list gr.save returns, so the map ends up
        // holding the saved instances.
        List<RansomwareExclusionContainer> rswExclusionContainers = gr.getAll(RansomwareExclusionContainer.class);
        final Map<String, RansomwareExclusionContainerDto> rswExclusionContainerDtoMap = new HashMap<>(2);
        final List<RansomwareExclusionContainer> deleteContainerItems = new ArrayList<>();
        final List<RansomwareExclusionContainer> editContainerItems = new ArrayList<>();

        // If the request repeats a sourceVid, the last DTO wins for updates.
        for (final RansomwareExclusionContainerDto rswExclusionContainerDto : containers) {
            rswExclusionContainerDtoMap.put(rswExclusionContainerDto.getSourceVid(), rswExclusionContainerDto);
        }

        //Update the containers that have been changed
        //Remove containers that need to be removed
        for (final RansomwareExclusionContainer rswExclusionContainer : rswExclusionContainers) {
            final RansomwareExclusionContainerDto rswExclusionDto = rswExclusionContainerDtoMap.get(rswExclusionContainer
                    .getSourceVid());
            // This stored container is absent from the request. It is collected rather than
            // removed inside the loop, and the removal happens after the add pass.
            if (rswExclusionDto == null) {
                deleteContainerItems.add(rswExclusionContainer);

                continue;
            }

            // A null exclude-children flag from the request is stored as false, never null.
            rswExclusionContainer.setPosition(rswExclusionDto.getPosition())
                    .setIsExcludeChildren(rswExclusionDto.getIsExcludeChildren() != null ? rswExclusionDto
                            .getIsExcludeChildren() : false);
            editContainerItems.add(rswExclusionContainer);
            // Recording updated containers in the map lets the add pass below skip them;
            // containers that exist only in the request stay out of the map.
            rswExclusionContainerMap.put(rswExclusionContainer.getSourceVid(), rswExclusionContainer);
        }

        //Add containers that doesn't exist in DB
        for (final RansomwareExclusionContainerDto rswExclusionContainerDto : containers) {
            final String sourceVid = rswExclusionContainerDto.getSourceVid();
            final RansomwareExclusionContainer rswExclusionContainer = rswExclusionContainerMap.get(sourceVid);
            // The map is not updated during this pass, so a sourceVid repeated in the request and
            // absent from storage produces one new container per repetition.
            if (rswExclusionContainer == null) {
                //Add the new ransomware exclusion container
                final Pair<String, Long> typeId = InventoryTypeService.fromVid(sourceVid);
                final HvType hvType = InventoryTypeService.getTypeInfoFromVid(sourceVid).getHvType();
                addNewContainerItems(addContainerItems, rswExclusionContainerDto, hvType, typeId);
            }
        }

        // Deleting removes the containers' objects too, with their removal event, before the
        // containers themselves.
        if (!deleteContainerItems.isEmpty()) {
            deleteContainerItems(deleteContainerItems);
        }

        // Updated and new containers are saved in one call.
        editContainerItems.addAll(addContainerItems);
        rswExclusionContainers = gr.save(editContainerItems);

        // Overwrites the earlier entries with the instances gr.save returned and adds the new
        // containers, so processObjectItems attaches objects to the saved entities.
        for (final RansomwareExclusionContainer rswExclusionContainer : rswExclusionContainers) {
            rswExclusionContainerMap.put(rswExclusionContainer.getSourceVid(), rswExclusionContainer);
        }
    }

    /**
     * Same sync as for containers: stored non-template objects missing from the request are deleted
     * with a removal event, matching ones are updated, and the rest are created. Template objects are
     * left untouched. Objects are matched by sourceVid.
     */
    private void processObjectItems(final Map<String, RansomwareExclusionContainer> rswExclusionContainerMap,
            final RansomwareExclusionObjectDto[] objects) throws RansomwareExclusionItemException {
        // Unlike processContainerItems, this method keeps its own sourceVid-to-object map and only
        // reads rswExclusionContainerMap.
        final List<RansomwareExclusionObject> ransomwareExclusionObjects = gr.getAll(RansomwareExclusionObject.class);
        final Map<String, RansomwareExclusionObjectDto> rswExclusionObjectDtoMap = new HashMap<>(2);
        final Map<String, RansomwareExclusionObject> rswExclusionObjectMap = new HashMap<>(2);
        final List<RansomwareExclusionObject> deleteObjectItems = new ArrayList<>();
        final List<RansomwareExclusionObject> editObjectItems = new ArrayList<>();
        final List<RansomwareExclusionObject> addObjectItems = new ArrayList<>();

        for (final RansomwareExclusionObjectDto rswExclusionObjectDto : objects) {
            rswExclusionObjectDtoMap.put(rswExclusionObjectDto.getSourceVid(), rswExclusionObjectDto);
        }

        for (final RansomwareExclusionObject rswExclusionObject : ransomwareExclusionObjects) {
            // Templates are skipped before the request lookup, so a template never lands in
            // deleteObjectItems or editObjectItems. A request entry with a template's sourceVid is
            // treated as new, because the template is never put in rswExclusionObjectMap.
            if (rswExclusionObject.getIsTemplate() != null && rswExclusionObject.getIsTemplate()) {
                continue;
            }

            final RansomwareExclusionObjectDto rswExclusionObjectDto = rswExclusionObjectDtoMap.get(rswExclusionObject
                    .getSourceVid());
            if (rswExclusionObjectDto == null) {
                deleteObjectItems.add(rswExclusionObject);

                continue;
            }

            // A parent sourceVid that is not a key in the map yields null, which clears the
            // object's sourceParent.
            final RansomwareExclusionContainer container = rswExclusionContainerMap.get(rswExclusionObjectDto
                    .getParentContainerSourceVid());
            // Only position and parent are updated; the name and other fields of a stored object
            // keep their stored values.
            rswExclusionObject.setPosition(rswExclusionObjectDto.getPosition()).setSourceParent(container);
            editObjectItems.add(rswExclusionObject);
            rswExclusionObjectMap.put(rswExclusionObject.getSourceVid(), rswExclusionObject);
        }

        for (final RansomwareExclusionObjectDto rswExclusionObjectDto : objects) {
            final RansomwareExclusionObject rswExclusionObject = rswExclusionObjectMap.get(rswExclusionObjectDto
                    .getSourceVid());
            // New objects take their name, position and parent from the DTO. The hypervisor type
            // read from the object's own sourceVid picks the integration.
            if (rswExclusionObject == null) {
                final RansomwareExclusionContainer container = rswExclusionContainerMap.get(rswExclusionObjectDto
                        .getParentContainerSourceVid());
                final HvType hvType = InventoryTypeService.getTypeInfoFromVid(rswExclusionObjectDto.getSourceVid())
                        .getHvType();
                addNewObjectItems(addObjectItems, rswExclusionObjectDto, hvType, container);
            }
        }

        // Same order as for containers: removal with its event comes before saving edits and
        // additions.
        if (!deleteObjectItems.isEmpty()) {
            deleteObjectItems(deleteObjectItems);
        }

        editObjectItems.addAll(addObjectItems);
        // Edited and new objects are saved together through saveObjectItems.
        saveObjectItems(editObjectItems);
    }

    /**
     * Builds one unsaved container from the DTO and appends it to addContainerItems. Any failure,
     * including one from the integration lookup, becomes RansomwareExclusionItemException.
     */
    private void addNewContainerItems(final List<RansomwareExclusionContainer> addContainerItems,
            final RansomwareExclusionContainerDto rswExclusionContainerDto, final HvType hvType,
            final Pair<String, Long> typeId) throws RansomwareExclusionItemException {

        try {
            final String sourceVid = rswExclusionContainerDto.getSourceVid();
            final RansomwareExclusionContainer container = new RansomwareExclusionContainer()
                    .setSourceId(typeId.getTwo())
                    .setSourceVid(sourceVid)
                    .setPosition(rswExclusionContainerDto.getPosition())
                    .setSourceType(getSourceType(sourceVid))
                    .setIsExcludeChildren(rswExclusionContainerDto.getIsExcludeChildren() != null ? rswExclusionContainerDto
                            .getIsExcludeChildren() : false);

            //Associate container with a discovery item (if any)
            final String diVid = getDiscoveryItemVid(hvType, sourceVid);
            // With no integration for hvType, discoveryItemVid is left unset.
            if (diVid != null) {
                container.setDiscoveryItemVid(diVid);
            }

            addContainerItems.add(container);
        } catch (final Throwable t) {
            throw new RansomwareExclusionItemException(t);
        }
    }

    /**
     * Wraps addNewObjectItem: appends its result to addObjectItems and wraps any Throwable.
     */
    private void addNewObjectItems(final List<RansomwareExclusionObject> addObjectItems,
            final RansomwareExclusionObjectDto rswExclusionObjectDto, final HvType hvType,
            final RansomwareExclusionContainer container) throws RansomwareExclusionItemException {
        try {
            final String sourceVid = rswExclusionObjectDto.getSourceVid();
            final RansomwareExclusionObject object = addNewObjectItem(sourceVid,
                    rswExclusionObjectDto.getName(),
                    hvType, rswExclusionObjectDto.getPosition(),
                    container);
            addObjectItems.add(object);
        } catch (final Throwable t) {
            throw new RansomwareExclusionItemException(t);
        }
    }

    /**
     * Builds a new, unsaved object: sourceId comes from the vid, sourceType from its type info,
     * and isTemplate is always false. discoveryItemVid is set only when an integration returns
     * one. A null container leaves the object without a parent.
     */
    public RansomwareExclusionObject addNewObjectItem(final String sourceVid, final String sourceName,
            final HvType hvType, final int position,
            final RansomwareExclusionContainer container) throws RansomwareExclusionItemException {
        final Pair<String, Long> typeId = InventoryTypeService.fromVid(sourceVid);
        final RansomwareExclusionObject object = new RansomwareExclusionObject()
                .setSourceId(typeId.getTwo())
                .setSourceVid(sourceVid)
                .setPosition(position)
                .setSourceType(getSourceType(sourceVid))
                .setSourceName(sourceName)
                .setSourceParent(container)
                .setIsTemplate(false);

        final String diVid = getDiscoveryItemVid(hvType, sourceVid);
        if (diVid != null) {
            object.setDiscoveryItemVid(diVid);
        }
        return object;
    }

    /**
     * Picks the integration registered for hvType. A missing integration gives null rather than an
     * error, while a failure inside the lookup or the integration is wrapped in
     * RansomwareExclusionItemException.
     */
    private String getDiscoveryItemVid(final HvType hvType, final String sourceVid) throws RansomwareExclusionItemException {
        try {
            final RansomwareExclusionItemServiceIntegration integration = integrationLocatorService.getIntegrations(
                    RansomwareExclusionItemServiceIntegration.class).get(hvType);

            if (integration == null) {
                return null;
            }

            return integration.getDiscoveryItemVid(sourceVid);
        } catch (final Throwable t) {
            throw new RansomwareExclusionItemException(t);
        }
    }

    /**
     * The stored source type is the value string of the type that InventoryTypeService derives
     * from the vid.
     */
    private String getSourceType(final String vid) {
        return InventoryTypeService.getTypeInfoFromVid(vid).getType().getValue();
    }

    /**
     * Returns null rather than an empty list when no integration is registered for hvType.
     */
    private List<String> getParentSourceNodeType(final HvType hvType) {
        final RansomwareExclusionItemServiceIntegration integration = integrationLocatorService.getIntegrations(
                RansomwareExclusionItemServiceIntegration.class).get(hvType);

        if (integration != null) {
            return integration.getParentSourceType();
        }

        return null;
    }

    public List<RansomwareExclusionExcludedVid> getRansomwareExclusionExcludedVidList() {
        return gr.getAll(RansomwareExclusionExcludedVid.class);
    }

    /**
     * Replaces the whole excluded-vid set. Existing rows are removed first, then one row is saved
     * per string in the array, duplicates included. A null or empty array therefore clears the set
     * and saves nothing.
     */
    private void saveExcludedVidList(final String[] excludedVids) {
        final List<RansomwareExclusionExcludedVid> existingList = getRansomwareExclusionExcludedVidList();

        if (existingList != null && !existingList.isEmpty()) {
            gr.remove(existingList);
        }

        final List<String> excludedVidList = excludedVids == null ? new ArrayList<>() : CollectionUtils.arlm(excludedVids);
        if (!excludedVidList.isEmpty()) {
            final List<RansomwareExclusionExcludedVid> rswExclusionExcludedList = new ArrayList<>(excludedVidList.size());
            for (final String excludedVid : excludedVidList) {
                rswExclusionExcludedList.add(new RansomwareExclusionExcludedVid()
                        .setExcludedVid(excludedVid));
            }

            gr.save(rswExclusionExcludedList);
        }
    }

    /**
     * Objects whose sourceParent is among the given containers are deleted first, with their
     * removal event, because they reference those containers. The containers are then passed
     * through gr.reattach before removal.
     */
    public void deleteContainerItems(final List<RansomwareExclusionContainer> containers) {
        final List<RansomwareExclusionObject> objects = gr.getMultipleByAttribute(RansomwareExclusionObject.class, null,
                "sourceParent", containers);
        deleteObjectItems(objects);
        gr.remove(gr.reattach(containers));
    }

    /**
     * Also called from deleteContainerItems. The event is built before gr.remove, while the
     * objects' names and sourceVids are still being read from these instances.
     */
    public void deleteObjectItems(final List<RansomwareExclusionObject> objects) {
        beforeRemoveRansomwareExclusionObject(objects);
        gr.remove(objects);
    }

    private void beforeRemoveRansomwareExclusionObject(final List<RansomwareExclusionObject> objects) {
        // Empty input returns before any lookup, so an empty delete raises no event.
        if (objects.isEmpty()) {
            return;
        }

        final List<String> removedItems = new ArrayList<>();
        for (final RansomwareExclusionObject object : objects) {
            final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(object.getSourceVid());
            final String type;
            // Backup objects are labelled with the localized "common.backup" string. Any other
            // type asks eventRenderingService for the source object label of its hypervisor type.
            if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(typeInfo.getType())) {
                type = Lang.get("common.backup");
            } else {
                final JobTypeDescriptor descriptor = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, typeInfo.getHvType());
                type = descriptor.getSourceObject(false).toString();
            }

            // Each entry is the object's name, a space, then the type label; all entries go into
            // one event.
            final String item = object.getName() + " " + type;
            removedItems.add(item);
        }

        if (!removedItems.isEmpty()) {
            alerter.eventInfo(EventConstants.SOURCE.RANSOMWARE_SCAN, new RansomwareExclusionItemRemovedEvent(removedItems));
        }
    }

    /**
     * Saves the whole list in a single gr.save call. addNewObjectItem only builds objects, so
     * storing them takes a call such as this one.
     */
    public void saveObjectItems(final List<RansomwareExclusionObject> objects) {
        gr.save(objects);
    }
}
