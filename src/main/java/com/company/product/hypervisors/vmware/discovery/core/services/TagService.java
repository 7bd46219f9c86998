package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.TagServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VmTagInfo;
import com.company.product.hypervisors.vmware.util.VapiConnection;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.vmware.cis.tagging.Category;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagAssociation;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * A service class used to interact with a hypervisor's tags.
 */
@Service("VmwareTagService")
public class TagService {
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;

    /**
     * Static, so one lock is shared by every instance of this service.
     */
    private static final Object LOCK = new Object();
    /**
     * Fixed wait before the single retry of a VM's tag discovery.
     */
    private static final long WAITING_TIME_TO_RETRY_DISCOVERY_TAGS = 1000L; // Milliseconds

    /**
     * Used both as the MOR type for a VM and as the associable type of categories created here.
     */
    private static final String CATEGORY_ASSOCIABLE_TYPES = "VirtualMachine";

    /**
     * Limit for rethrowIfFatal's cause walk.
     */
    private static final int MAX_CAUSE_CHAIN_DEPTH = 32;

    /**
     * Discovers all Tags of this hypervisor and adds them to {@link DiscoveryContext}.
     * @param context - An instance of {@link DiscoveryContext}; tags already present in it are skipped
     * @throws TagServiceException - in case of any issues
     */
    public void discoverTags(DiscoveryContext context) throws TagServiceException {
        VmwareDiscoveryItem di = context.getDi();
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, di)) {
            final long start = System.currentTimeMillis();
            alerter.l7info("vmware.services.discovery.tag.scan.start", new Object[] { "system.vmware.skip.tag.discovery" });
            // Versions below 6.0 are skipped with a log line only. The ServiceInstance is still
            // closed by the try block.
            if (!isTagSupported(si)) {
                alerter.l7info("vmware.services.discovery.tag.scan.skip");
                return;
            }
            try (VapiConnection connection = new VapiConnection(di.getHost(), di.getUsername(), di.getPassword())) {
                Pair<Tag, TagAssociation> taggingServices = createTaggingServices(connection);
                Tag taggingService = taggingServices.getOne();
                List<String> tagIds = taggingService.list();

                Map<String, com.company.product.hypervisors.vmware.discovery.core.model.Tag> tagMap = context.getTags();
                // Tags already in the context are skipped, so calling this twice with one context
                // fetches each tag only once.
                for (String tagId : tagIds) {
                    //the tag was already discovered
                    if (tagMap.containsKey(tagId)) {
                        continue;
                    }

                    TagModel tagModel = taggingService.get(tagId);
                    com.company.product.hypervisors.vmware.discovery.core.model.Tag tag =
                        createOrUpdateTag(tagModel, di, context.getTimestamp());
                    tagMap.put(tagId, tag);
                }

                alerter.l7info("vmware.services.discovery.tag.scan.finish",
                               new Object[] { tagIds.size(), System.currentTimeMillis() - start });
            }
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }

    /**
     * Discovers tags of one {@link VirtualMachine} and updates the entity.
     * If the failure allows it, the discovery is retried once after a short wait.
     * @param vm - The {@link VirtualMachine} whose tags are discovered
     * @param rawVm - The {@code VirtualMachine} instance associated to the entity
     * @param context - The {@code VirtualMachine}'s discovery context
     * @throws TagServiceException - In case of any issues
     * @throws InterruptedException - If interrupted while waiting to retry
     */
    public void discoverVmTags(VirtualMachine vm,
                               com.vmware.vim25.mo.VirtualMachine rawVm,
                               DiscoveryContext context) throws TagServiceException 
                               , InterruptedException
    {
        // Standalone contexts and vCenter versions below 6.0 are skipped without error.
        if (context.isStandalone() || !isTagSupported(rawVm)) {
            return;
        }
        Tag taggingService = null;
        TagAssociation tagAssociation = null;
        VmwareDiscoveryItem di = context.getDi();
        try (VapiConnection connection = new VapiConnection(di.getHost(), di.getUsername(), di.getPassword())) {
            Pair<Tag, TagAssociation> taggingServices = createTaggingServices(connection);
            taggingService = taggingServices.getOne();
            tagAssociation = taggingServices.getTwo();
            discoverVmTags(context, vm, rawVm.getMOR(), taggingService, tagAssociation);
        } catch(Throwable t) {
            if (!VmwareUtils.shouldRetryTagDiscovery(t)) {
                throw new TagServiceException(t);
            }
            // At most one retry, after a fixed wait. If the retry fails too, its
            // TagServiceException propagates.
            Thread.sleep(WAITING_TIME_TO_RETRY_DISCOVERY_TAGS);
            alerter.l7info("vmware.services.discovery.tag.retry", vm.getName());
            try (VapiConnection retryConnection = new VapiConnection(di.getHost(), di.getUsername(), di.getPassword())) {
                Pair<Tag, TagAssociation> retryServices = createTaggingServices(retryConnection);
                discoverVmTags(context, vm, rawVm.getMOR(), retryServices.getOne(), retryServices.getTwo());
            } catch (TagServiceException e) {
                throw e;
            } catch (Throwable retryFailure) {
                throw new TagServiceException(retryFailure);
            }
        }
    }

    /**
     * Tries to discover tags of more than one {@link VirtualMachine} and updates each one.
     * @param vmMap - A {@link Map} of {@link VirtualMachine}s and {@link com.vmware.vim25.mo.VirtualMachine}s.
     *                Each one from this {@link Map} will have tags discovered by this method.
     * @param context - The discovery context of the {@code VirtualMachine}s
     * @throws TagServiceException - In case of any issues
     */
    public void discoverVmTags(Map<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> vmMap,
                               DiscoveryContext context) throws TagServiceException
    {
        // An empty map returns before any connection is opened.
        if (vmMap.isEmpty()) {
            return;
        }

        // The version is read from the first VM's server connection only. All entries are treated
        // as belonging to one vCenter.
        if (context.isStandalone() || !isTagSupported(vmMap.get(vmMap.keySet().iterator().next()))) {
            return;
        }
        VmwareDiscoveryItem di = context.getDi();
        final long start = System.currentTimeMillis();
        alerter.l7info("vmware.services.discovery.tag.vm.start");
        try (VapiConnection connection = new VapiConnection(di.getHost(), di.getUsername(), di.getPassword())) {
            Pair<Tag, TagAssociation> taggingServices = createTaggingServices(connection);
            Tag taggingService = taggingServices.getOne();
            TagAssociation tagAssociation = taggingServices.getTwo();
            // One VM's non-retryable failure stops the loop, and the remaining VMs are not
            // processed.
            for (Map.Entry<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> entry : vmMap.entrySet()) {
                VirtualMachine vm = entry.getKey();
                com.vmware.vim25.mo.VirtualMachine rawVm = entry.getValue();
                try {
                    discoverVmTags(context, vm, rawVm.getMOR(), taggingService, tagAssociation);
                } catch (Exception ex) {
                    if (!VmwareUtils.shouldRetryTagDiscovery(ex)) {
                        throw new TagServiceException(ex);
                    }
                    // Each VM is retried at most once. A second failure leaves the private
                    // discoverVmTags already wrapped. An interruption during the sleep is wrapped
                    // by the outer catch.
                    Thread.sleep(WAITING_TIME_TO_RETRY_DISCOVERY_TAGS);
                    alerter.l7info("vmware.services.discovery.tag.retry", vm.getName());
                    discoverVmTags(context, vm, rawVm.getMOR(), taggingService, tagAssociation);
                }
            }
            alerter.l7info("vmware.services.discovery.tag.vm.finish", System.currentTimeMillis() - start);
        } catch(Throwable t) {
            throw new TagServiceException(t);
        }
    }

    /**
     * Creates a tag and assigns it to a VM. If a tag already exists, only assign it.
     * 
     * - Creates a category if it does not exist.
     * 
     * - Creates a tag if it does not exist within the category.
     * 
     * - Assigns the tag to the VM.
     * 
     * @param di The VmwareDiscoveryItem
     * @param tagName tag name
     * @param tagDescription tag description
     * @param categoryName category name
     * @param categoryDescription category description
     * @param cardinality category cardinality
     * @param morId VM MOR
     * @return the tag
     * @throws TagServiceException If the tag could not be restored.
     */
    public com.company.product.hypervisors.vmware.discovery.core.model.Tag createTagAndAssignTagToVm(VmwareDiscoveryItem di,
                                                                                                     String tagName,
                                                                                                     String tagDescription,
                                                                                                     String categoryName,
                                                                                                     String categoryDescription,
                                                                                                     String cardinality,
                                                                                                     String morId) throws TagServiceException {
        VmTagInfo tagInfo = new VmTagInfo(null, tagName, tagDescription, null, categoryName, categoryDescription,
                                     cardinality);

        List<com.company.product.hypervisors.vmware.discovery.core.model.Tag> tags =
            createTagsAndAssignToVm(di, Collections.singletonList(tagInfo), morId);
        // With one info the call either returns one tag or throws, so this is a guard against an
        // empty result.
        if (tags.isEmpty()) {
            throw new TagServiceException("Tag \"" + tagName + "\" was neither restored nor reported as failed." );
        }
        return tags.get(0);
    }

    /**
     * Creates tags and assigns them to a VM.
     * 
     * If a tag already exists, only assigns it.
     * 
     * For each tag of {@code vmTagInfos}:
     * 
     * - Creates a category if it does not exist.
     * 
     * - Creates a tag if it does not exist within the category.
     * 
     * - Assigns the tag to the VM.
     * 
     * @param di The VmwareDiscoveryItem
     * @param vmTagInfos Information about the VM tags
     * @param morId the VM's managed object reference.
     * @return Tags created or otherwise existing.
     * @throws TagServiceException If no tag could be restored.
     */
    public List<com.company.product.hypervisors.vmware.discovery.core.model.Tag> createTagsAndAssignToVm(VmwareDiscoveryItem di,
                                                                                                         List<VmTagInfo> vmTagInfos, String morId)
        throws TagServiceException {
        List<com.company.product.hypervisors.vmware.discovery.core.model.Tag> tags = new ArrayList<>();
        if (vmTagInfos == null || vmTagInfos.isEmpty()) {
            return tags;
        }
        try (VapiConnection connection = new VapiConnection(di.getHost(), di.getUsername(), di.getPassword())) {
            Pair<Tag, TagAssociation> taggingServices = createTaggingServices(connection);
            Tag taggingService = taggingServices.getOne();
            TagAssociation tagAssociation = taggingServices.getTwo();
            Category categoryingServices = createCategoryingServices(connection);
            Map<String, String> categoryIdByName = new HashMap<>();
            // putIfAbsent keeps the first listed id when several categories share a name. Later
            // lookups are by name only.
            for (String id : categoryingServices.list()) {
                categoryIdByName.putIfAbsent(categoryingServices.get(id).getName(), id);
            }
            Map<String, String> tagIdByCategoryAndName = new HashMap<>();
            for (String id : taggingService.list()) {
                TagModel tagModel = taggingService.get(id);
                // Tag names are unique only within a category, so the key joins the category id
                // and the tag name.
                tagIdByCategoryAndName.putIfAbsent(tagKey(tagModel.getCategoryId(), tagModel.getName()), id);
            }
            ManagedObjectReference vmMor = VmwareUtils.mor(morId, CATEGORY_ASSOCIABLE_TYPES);
            DynamicID vmDynamicId = toDynamicId(vmMor);
            Exception firstFailure = null;
            for (VmTagInfo vmTagInfo : vmTagInfos) {
                try {
                    tags.add(restoreTag(di, vmTagInfo, categoryIdByName, tagIdByCategoryAndName,
                                        taggingService, tagAssociation, categoryingServices, vmDynamicId));
                } catch (Exception e) {
                    // Errors and interruptions abort the whole batch instead of being counted as
                    // the failure of one tag.
                    rethrowIfFatal(e);
                    if (firstFailure == null) {
                        firstFailure = e;
                    }
                    alerter.l7warn("vmware.services.discovery.tag.restore.failed", vmTagInfo.getTagName(), e);
                    alerter.warn(e);
                }
            }
            // Partial success returns the tags that did work without throwing. The first failure
            // is rethrown only when every info failed, and the catch below wraps it.
            if (tags.isEmpty() && firstFailure != null) {
                throw firstFailure;
            }
        } catch (Throwable t) {
            // Runs again here so an Error or interruption leaves unwrapped and is not turned into
            // a TagServiceException.
            rethrowIfFatal(t);
            throw new TagServiceException(t);
        }
        return tags;
    }

    private com.company.product.hypervisors.vmware.discovery.core.model.Tag restoreTag(VmwareDiscoveryItem di, VmTagInfo vmTagInfo,
                                                                                       Map<String, String> categoryIdByName,
                                                                                       Map<String, String> tagIdByCategoryAndName,
                                                                                       Tag taggingService,
                                                                                       TagAssociation tagAssociation,
                                                                                       Category categoryingServices,
                                                                                       DynamicID vmDynamicId)
        throws TagServiceException {
        String categoryId = categoryIdByName.get(vmTagInfo.getCategoryName());
        if (categoryId == null) {
            categoryId = createCategory(categoryingServices, vmTagInfo);
            // The new category is recorded in the shared map so later infos in the same call reuse
            // it instead of creating a duplicate.
            categoryIdByName.put(vmTagInfo.getCategoryName(), categoryId);
        }
        String tagKey = tagKey(categoryId, vmTagInfo.getTagName());
        String tagId = tagIdByCategoryAndName.get(tagKey);
        if (tagId == null) {
            TagTypes.CreateSpec tagSpec = new TagTypes.CreateSpec();
            tagSpec.setName(vmTagInfo.getTagName());
            tagSpec.setDescription(vmTagInfo.getTagDescription());
            tagSpec.setCategoryId(categoryId);
            tagId = taggingService.create(tagSpec);
            // Recorded for the same reason, so a second info with the same category and name
            // attaches the existing tag.
            tagIdByCategoryAndName.put(tagKey, tagId);
        }
        alerter.l7info("vmware.services.discovery.tag.and.category.create.or.found",
                       new Object[] { tagId, categoryId });
        // The entity is saved before the attach, so if attach fails it is still stored and the
        // info counts as failed.
        com.company.product.hypervisors.vmware.discovery.core.model.Tag tag = createOrUpdateTag(taggingService.get(tagId), di, DatetimeUtils.getCurrentDatetime());
        tagAssociation.attach(tagId, vmDynamicId);
        return tag;
    }

    /**
     * Walks the cause chain and rethrows the first Error it finds unwrapped. An
     * InterruptedException is turned into an IllegalStateException after the thread's interrupt
     * flag is set again, because the exception itself is consumed here. Anything else returns
     * normally so the caller can handle it.
     */
    public static void rethrowIfFatal(Throwable thrown) {
        // Rethrows an Error or an interruption found in the cause chain.
        int depth = 0;
        // The depth cap of 32 bounds the walk, so a cause chain that loops back on itself still
        // ends.
        for (Throwable cause = thrown; 
                cause != null && depth < MAX_CAUSE_CHAIN_DEPTH; 
                cause = cause.getCause(), depth++) {
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            if (cause instanceof InterruptedException) {
                Thread.currentThread().interrupt(); // restore interrupt status
                throw new IllegalStateException(cause);
            }
        }
    }

    private String createCategory(Category categoryingServices, VmTagInfo vmTagInfo) {
        CategoryTypes.CreateSpec categorySpec = new CategoryTypes.CreateSpec();
        categorySpec.setName(vmTagInfo.getCategoryName());
        categorySpec.setDescription(vmTagInfo.getCategoryDescription());
        // Anything other than "MULTIPLE" in any letter case, including null, becomes SINGLE.
        categorySpec.setCardinality(CategoryModel.Cardinality.MULTIPLE.name().equalsIgnoreCase(vmTagInfo.getCategoryCardinality())
            ? CategoryModel.Cardinality.MULTIPLE : CategoryModel.Cardinality.SINGLE);
        // Categories created here can only be attached to virtual machines.
        categorySpec.setAssociableTypes(Collections.singleton(CATEGORY_ASSOCIABLE_TYPES));
        return categoryingServices.create(categorySpec);
    }

    /**
     * For example, category id "c1" and tag name "prod" give "c1/prod".
     */
    private static String tagKey(String categoryId, String tagName) {
        return categoryId + "/" + tagName;
    }

    private void discoverVmTags(DiscoveryContext context,
                                VirtualMachine vm,
                                ManagedObjectReference vmMorId,
                                Tag taggingService,
                                TagAssociation tagAssociation) throws TagServiceException {
        try {
            List<String> tagIds = tagAssociation.listAttachedTags(toDynamicId(vmMorId));
            mapTagsToVm(context, vm, taggingService, tagIds);
        } catch(Throwable t) {
            throw new TagServiceException(t);
        }
    }

    /**
     * List tag information about a VM.
     * @param di The hypervisor discovery item.
     * @param morId The MOR of the VM
     * @return List of tag information.
     * @throws Exception Unable to get tag information.
     */
    public List<VmTagInfo> getFullTagInfos(VmwareDiscoveryItem di, String morId) throws Exception {
        List<VmTagInfo> tagInfos = new ArrayList<>();
        try (VapiConnection connection = new VapiConnection(di.getHost(), di.getUsername(), di.getPassword())) {
            Pair<Tag, TagAssociation> taggingServices = createTaggingServices(connection);
            Tag taggingService = taggingServices.getOne();
            TagAssociation tagAssociation = taggingServices.getTwo();
            Category categoryService = createCategoryingServices(connection);
            ManagedObjectReference vmMor = VmwareUtils.mor(morId, CATEGORY_ASSOCIABLE_TYPES);
            // Each attached tag costs one tag lookup and one category lookup. Nothing is cached.
            List<String> tagIds = tagAssociation.listAttachedTags(toDynamicId(vmMor));
            for (String tagId : tagIds) {
                TagModel tagModel = taggingService.get(tagId);
                String categoryId = tagModel.getCategoryId();
                CategoryModel categoryModel = categoryService.get(categoryId);
                VmTagInfo tagInfo = new VmTagInfo(tagModel.getId(), tagModel.getName(), tagModel.getDescription(),
                                   categoryModel.getId(), categoryModel.getName(), categoryModel.getDescription(),
                                   categoryModel.getCardinality().name());
                tagInfos.add(tagInfo);
            }
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
        return tagInfos;
    }

    private void mapTagsToVm(DiscoveryContext context,
                             VirtualMachine vm,
                             Tag taggingService,
                             List<String> tagIds) throws Exception {
        // Holds the tags in the order the association service returned them.
        List<com.company.product.hypervisors.vmware.discovery.core.model.Tag> tags = new ArrayList<com.company.product.hypervisors.vmware.discovery.core.model.Tag>();
        for (String tagId : tagIds) {
            com.company.product.hypervisors.vmware.discovery.core.model.Tag tag;
            // A context without a tag map still works: tags are fetched each time and nothing is
            // cached.
            if (context.getTags() != null && context.getTags().containsKey(tagId)) {
                tag = context.getTags().get(tagId);
            } else {
                TagModel tagModel = taggingService.get(tagId);
                tag = createOrUpdateTag(tagModel, context.getDi(), context.getTimestamp());
                if (context.getTags() != null) {
                    context.getTags().put(tagId, tag);
                }
            }
            alerter.l7info(Options.prefixedBy(vm), "vmware.services.discovery.found.tag", new Object[] { tag.getName() });
            tags.add(tag);
        }
        // The list is built outside the write block. Inside it the VM is reattached, and an
        // existing collection is cleared and refilled rather than replaced. An empty tagIds list
        // removes all of the VM's tags.
        gr.write(() -> {
            VirtualMachine localVm = gr.reattach(vm);
            if (localVm.getTags() == null) {
                localVm.setTags(tags);
            } else {
                localVm.getTags().clear();
                if (!tags.isEmpty()) {
                    localVm.getTags().addAll(tags);
                }
            }
        });
    }

    /**
     * Convert ManagedObjectReference to DynamicID
     * A DynamicID is the parameter required by the operations of TagAssociation
     * class
     * @param vmMor A VM's vSphere Managed Object Reference
     * @return the DynamicID
     */
    public DynamicID toDynamicId(ManagedObjectReference vmMor) {
        // Only the MOR's type and value carry over, which is what the TagAssociation operations
        // take.
        return new DynamicID(vmMor.getType(), vmMor.getValue());
    }

    private com.company.product.hypervisors.vmware.discovery.core.model.Tag createOrUpdateTag(TagModel tagModel,
                                                                                              VmwareDiscoveryItem di,
                                                                                              DateTime timestamp) throws TagServiceException
    {
        String tagId = tagModel.getId();
        com.company.product.hypervisors.vmware.discovery.core.model.Tag tag = getByTagIdAndDi(tagId, di);
        if (tag == null) {
            boolean wasCreatedInThisThread = true;
            // The lookup is repeated under the lock so that two threads finding the same tag id
            // for the same discovery item create only one entity. The check outside the lock lets
            // tags that already exist skip the lock. LOCK is static, so creation is serialized
            // across all discovery items, not just one.
            synchronized (LOCK) {
                tag = getByTagIdAndDi(tagId, di);
                if (tag == null) {
                    tag = createTag(tagModel, di, timestamp);
                } else {
                    wasCreatedInThisThread = false;
                }
            }
            // The message tells apart tags created here from tags another thread created while
            // this one waited on the lock.
            alerter.l7info(wasCreatedInThisThread ? "vmware.services.discovery.found.tag.created"
                                                   : "vmware.services.discovery.found.tag.created.in.another.thread",
                           new Object[] { tag.getName() });
        } else {
            // A tag is saved at most once per timestamp: within one discovery run every call
            // shares the context timestamp, so later hits on the same tag skip the save.
            // restoreTag passes the current time, so it almost always updates.
            if (!timestamp.equals(tag.getUpdated())) {
                updateTag(tag, tagModel, timestamp);
                alerter.l7info("vmware.services.discovery.found.tag.updated", new Object[] { tag.getName() });
            }
        }
        return tag;
    }

    private com.company.product.hypervisors.vmware.discovery.core.model.Tag createTag(TagModel tagModel, VmwareDiscoveryItem di, DateTime timestamp) {
        com.company.product.hypervisors.vmware.discovery.core.model.Tag tag =
            new com.company.product.hypervisors.vmware.discovery.core.model.Tag().setName(tagModel.getName())
                                                      .setTagId(tagModel.getId())
                                                      .setDiscoveryItem(di)
                                                      .setAdded(timestamp)
                                                      .setUpdated(timestamp);
        // Every create or update resets the condition to NORMAL.
        tag.setCondition(Hierarchical.CONDITION.NORMAL);
        gr.save(tag);
        return tag;
    }

    private void updateTag(com.company.product.hypervisors.vmware.discovery.core.model.Tag tag, TagModel tagModel, DateTime timestamp) {
        tag.setName(tagModel.getName()).setTagId(tagModel.getId()).setUpdated(timestamp);
        tag.setCondition(Hierarchical.CONDITION.NORMAL);
        gr.save(tag);
    }

    public Pair<Tag, TagAssociation> createTaggingServices(VapiConnection connection) {
        Tag taggingService = connection.createStub(Tag.class);
        TagAssociation tagAssociation = connection.createStub(TagAssociation.class);
        return new ImmutablePair<>(taggingService, tagAssociation);
    }

    public Category createCategoryingServices(VapiConnection connection) {
        return connection.createStub(Category.class);
    }

    /**
     * Get Tags discovered by a {@link VmwareDiscoveryItem}
     * @param di - The {@link VmwareDiscoveryItem} which tags will be retrieved
     * @return the discovered tags
     * @throws TagServiceException - In case of any issues
     */
    public Collection<com.company.product.hypervisors.vmware.discovery.core.model.Tag> getByDi(VmwareDiscoveryItem di) throws TagServiceException {
        try {
            return gr.getMultipleByAttribute(com.company.product.hypervisors.vmware.discovery.core.model.Tag.class, null,
                com.company.product.hypervisors.vmware.discovery.core.model.Tag.COLUMN_DISCOVERY_ITEM, di);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }

    /**
     * Deletes every tag stored for the discovery item in one call.
     */
    public void removeByDiscoveryItem(VmwareDiscoveryItem di) throws TagServiceException {
        try {
            gr.removeByAttribute(com.company.product.hypervisors.vmware.discovery.core.model.Tag.class, null, com.company.product.hypervisors.vmware.discovery.core.model.Tag.COLUMN_DISCOVERY_ITEM, di);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }

    private com.company.product.hypervisors.vmware.discovery.core.model.Tag getByTagIdAndDi(String tagId, VmwareDiscoveryItem di) throws TagServiceException {
        try {
            return gr.getSingleByAttribute(com.company.product.hypervisors.vmware.discovery.core.model.Tag.class, null,
            com.company.product.hypervisors.vmware.discovery.core.model.Tag.COLUMN_TAG_ID, tagId,
            com.company.product.hypervisors.vmware.discovery.core.model.Tag.COLUMN_DISCOVERY_ITEM, di);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }

    /**
     * Verifies if tagging service is supported by vCenter version
     * @param rawVm - A moref.VirtualMachine, whose server connection provides the ServiceInstance
     * @return Boolean value indicating if tagging service is supported by vCenter version
     */
    private boolean isTagSupported(com.vmware.vim25.mo.VirtualMachine rawVm) {
        return isTagSupported(rawVm.getServerConnection().getServiceInstance());
    }

    private boolean isTagSupported(ServiceInstance serviceInstance) {
        // vCenter 6.0 or later supports tagging. For example "6.0" and "6.5" pass and "5.5" does
        // not.
        int versionCompare = VersionComparator.compare(serviceInstance.getAboutInfo().getVersion(),
                                                      "6.0");
        return versionCompare >= 0;
    }

    /**
     * Verifies if tagging service is supported by vCenter version
     * @param version A version of the vCenter which tagging support needs to be verified.
     * @return Boolean value indicating if tagging service is supported by vCenter version
     */
    public static boolean isTagSupportedVersion(@N String version) {
        // A null or blank version counts as supported.
        if (StringUtils.isBlank(version)) {
            return true;
        }
        return VersionComparator.compare(version, "6.0") >= 0;
    }

    /**
     * Removes the Tag entity passed as argument
     * @param tag - The object to be excluded
     * @throws TagServiceException - An exception is thrown in case of any problems
     */
    public void remove(com.company.product.hypervisors.vmware.discovery.core.model.Tag tag) throws TagServiceException {
        try {
            gr.remove(tag);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }
}
