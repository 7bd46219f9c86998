/*
 * Builds the inventory trees a client browses or searches: job and group trees, a job and group
 * tree without job children or running flags, a backup repository tree, an Active Directory group
 * tree and a tape tree. It also resolves display or vid paths for items and lists the children of
 * one node when a tree is expanded. The public entry points collect and search both go through
 * collectView, which picks a view builder and returns only the children of a synthetic root node.
 * The builders share one index map per call, keyed by entity class and then by id, so that groups,
 * jobs and domains get a single node each and later items attach under existing parents. Sorting,
 * running-state flags and lazy-expansion markers are applied after the nodes have been attached.
 */
package com.company.product.services.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.AdGroupNodeDto;
import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.BackupRepositoryNodeDto;
import com.company.product.api.services.inventory.model.GroupNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.api.services.inventory.model.JobNodeDto;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.facade.BackupDtoConverter;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.CredentialFilter;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.GroupServiceException;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.inventory.facade.path.PathConstructorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.security.ad.addomain.core.AdDomainServiceException;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean that adds concrete views to the abstract collector. The fields declared here are
 * only injected services, a logger and a constant, so every tree and index map is built fresh
 * inside each call.
 */
@Component
public class DefaultInventoryCollector extends AbstractInventoryCollector {
	private static final Logger log = LoggerFactory.getLogger(DefaultInventoryCollector.class);
    @Autowired private GenericResolver gr;
    @Autowired private JobService jobService;
	@Autowired private GroupService groupService;
	@Autowired private BackupObjectService backupObjectService;
    @Autowired private PathConstructorService pathConstructorService;
    @Autowired private TapeBackupService tapeBackupService;
    @Autowired private BackupDtoConverter backupDtoConverter;

    /**
     * Caps each AD group query at 500 rows and sets the starting capacity of the AD root list and
     * node map. Groups beyond the first 500 returned by a query do not appear in the AD tree.
     */
    private static final int MAX_SUPPORTED_AD_GROUPS = 500;

    /**
     * collectView handles exactly these five views; any other view type makes it throw
     * FeatureNotSupportedException.
     */
    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(
			ApiConstants.INVENTORY_VIEW_TYPE.JOB_GROUP_TREE,
			ApiConstants.INVENTORY_VIEW_TYPE.JOB_GROUP_LU_TREE,
			ApiConstants.INVENTORY_VIEW_TYPE.BACKUP_REPOSITORY_TREE,
			ApiConstants.INVENTORY_VIEW_TYPE.AD_GROUP_USER_TREE,
            ApiConstants.INVENTORY_VIEW_TYPE.TAPE_TREE);
    }

    /**
     * Types that listChildren can handle. In the listing mode with no valid id, TENANT reaches the
     * default branch of the type switch and throws, so tenants can only be expanded by id.
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(
			ResourceConstants.TYPE.JOB,
			ResourceConstants.TYPE.BACKUP_REPOSITORY,
			ResourceConstants.TYPE.BACKUP_OBJECT,
			ResourceConstants.TYPE.GROUP,
            ResourceConstants.TYPE.TRANSPORTER,
            ResourceConstants.TYPE.TENANT,
            ResourceConstants.TYPE.CREDENTIAL,
			ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE,
			ResourceConstants.TYPE.TAPE_LIBRARY,
			ResourceConstants.TYPE.TAPE_LOCATION,
			ResourceConstants.TYPE.TAPE_MEDIA_POOL,
			ResourceConstants.TYPE.AD_GROUP,
			ResourceConstants.TYPE.CERTIFICATE
		);
    }

    /**
     * Browse entry point: a null filter puts every view builder into non-search mode. Any
     * Throwable, including FeatureNotSupportedException, is wrapped in
     * InventoryCollectorException, and noRollbackFor keeps these failures from marking the
     * read-only transaction for rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            return collectView(
                request.getViewType(),
                request.getRootNodeVid(),
                null,
                request.getAdditionalFilters(),
                request.getGrouping(),
                request.getSelectedItems(),
                request.getRestrictToRepositoryVids());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Returns one NamePathDto per requested vid, at the same index as in the input array. AD
     * domain vids and, in the job and group tree, repositories leave their slot null. Any failure
     * for a single vid aborts the whole request through the wrapping catch.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public NamePathDto[] getPaths(CollectInventoryPathRequest request) throws InventoryCollectorException {
        try {
            String[] vidList = request.getVidList();
            NamePathDto[] pathList = new NamePathDto[vidList.length];
            // The UI path type builds paths from names; every other path type builds them from
            // vids.
            PathConstructorService.ATTRIBUTE targetAttr = switch (request.getPathType()) {
                case UI -> PathConstructorService.ATTRIBUTE.NAME;
                default -> PathConstructorService.ATTRIBUTE.VID;
            };

            for (int i = 0; i < vidList.length; i++) {
                String vid = vidList[i];
                // AD domain vids are skipped before lookup, so their slot in pathList stays null.
                if (InventoryUtils.is(ResourceConstants.TYPE.AD_DOMAIN, vid)) {
                    continue;
                }

                // The resolved object is cast to Hierarchical, so a vid of a type that does not
                // implement it fails with ClassCastException, which is wrapped like any other
                // error.
                Hierarchical item = (Hierarchical) InventoryUtils.get(gr, vid);

                NamePathDto pathHolder;
                switch (request.getViewType()) {
                    case JOB_GROUP_TREE: {
                        // Backup objects and virtual machines have no place of their own in the
                        // job tree, so their paths run through the jobs that target them.
                        if (item instanceof BackupObject || item instanceof VirtualMachine) {
                            GetDependentJobsResponse response = jobService.getDependentJobs(
                                GetDependentJobsRequest.create((Identifiable) item, Job.FILTER_TYPE.TARGETS));

                            List<Job> blockingJobs = response.getBlockingJobs();
                            // Filter out replica failovers
                            blockingJobs.removeIf(job -> job.getType().equals(Job.TYPE.REPLICA_FAILOVER));
                            // Both removeIf calls change the list returned by getBlockingJobs in
                            // place, so that list must be mutable.
                            blockingJobs.removeIf(job -> job.getType().equals(Job.TYPE.REAL_TIME_REPLICA_FAILOVER));

                            // Zero jobs give a vid-only holder; one job gives a single path; two
                            // or more give one path per job in list order. For example, three
                            // remaining blocking jobs produce a paths array of length 3.
                            if (blockingJobs.isEmpty()) {
                                pathHolder = new NamePathDto(vid);
                            } else if (blockingJobs.size() != 1) {
                                String[] paths = new String[blockingJobs.size()];
                                for (int j = 0; j < blockingJobs.size(); j++) {
                                    Job blockingJob = blockingJobs.get(j);
                                    // Job-based paths pass true as the second argument, while the
                                    // direct item paths in this method pass false.
                                    paths[j] = pathConstructorService.create(blockingJob, true, targetAttr, null);
                                }
                                pathHolder = new NamePathDto(vid, paths);
                            } else {
                                String path = pathConstructorService.create(blockingJobs.getFirst(), true, targetAttr, null);
                                pathHolder = new NamePathDto(vid, new String[]{path});
                            }

                        } else if (item instanceof BackupRepository) {
                            // Repositories are not placed in the job tree, so their slot is null
                            // rather than a vid-only holder.
                            pathHolder = null;
                        } else {
                            String path = pathConstructorService.create(item, false, targetAttr, null);
                            pathHolder = new NamePathDto(vid, new String[]{path});
                        }

                        break;
                    }

                    case JOB_GROUP_LU_TREE: {
                        String path = pathConstructorService.create(item, false, targetAttr, null);
                        pathHolder = new NamePathDto(vid, new String[]{path});
                        break;
                    }

                    // The tape tree shares path logic with the repository tree. Only backup
                    // objects and repositories get a real path; every other item gets a holder
                    // with just its vid.
                    case TAPE_TREE:
                    case BACKUP_REPOSITORY_TREE: {
                        if (item instanceof BackupObject || item instanceof BackupRepository) {
                            String path = pathConstructorService.create(item, false, targetAttr, null);
                            pathHolder = new NamePathDto(vid, new String[]{path});
                        } else {
                            pathHolder = new NamePathDto(vid);
                        }
                        break;
                    }

                    case AD_GROUP_USER_TREE: {
                        String path = pathConstructorService.create(item, false, targetAttr, null);
                        pathHolder = new NamePathDto(vid, new String[]{path});
                        break;
                    }

                    // An unsupported view throws on the first vid that is not an AD domain, and
                    // the catch turns the whole call into an InventoryCollectorException.
                    default: {
                        throw new FeatureNotSupportedException();
                    }
                }

                pathList[i] = pathHolder;
            }

            return pathList;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Same dispatch as collect, but passes the request filter; any non-null filter switches the
     * view builders into search mode.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            return collectView(
                request.getViewType(),
                request.getRootNodeVid(),
                request.getFilter(),
                request.getAdditionalFilters(),
                request.getGrouping(),
                request.getSelectedItems(),
                request.getRestrictToRepositoryVids());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Dispatches to one builder per view and discards the synthetic root, returning only its
     * children. Grouping and selectedVids go only to the tape view, and restrictToRepositoryVids
     * goes only to the repository view.
     */
    private List<InventoryNode> collectView(
        ApiConstants.INVENTORY_VIEW_TYPE viewType,
        @N String rootNodeVid,
        @N String filter,
        @N List<DataFilterCriterion> additionalFilters,
        @N ApiConstants.INVENTORY_GROUPING grouping,
        List<String> selectedVids,
        @N List<String> restrictToRepositoryVids) throws InventoryNodeFactoryException, JobServiceException, GroupServiceException,
        AdDomainServiceException {
        InventoryNode rootNode;
        switch (viewType) {
			case JOB_GROUP_TREE:
				rootNode = collectJobGroupTreeView(rootNodeVid, filter, additionalFilters);
				break;
			case JOB_GROUP_LU_TREE:
				rootNode = collectJobGroupLuTreeView(rootNodeVid, filter, additionalFilters);
				break;
			case TAPE_TREE:
				rootNode = collectTapeTreeView(rootNodeVid, filter, grouping, selectedVids);
				break;
			case BACKUP_REPOSITORY_TREE:
				rootNode = collectRepoTreeView(rootNodeVid, filter, additionalFilters, restrictToRepositoryVids);
				break;
			case AD_GROUP_USER_TREE:
				rootNode = collectAdGroupTreeView(rootNodeVid, filter);
				break;
            default: {
                throw new FeatureNotSupportedException();
            }
        }

        return rootNode.getChildren();
    }

    /**
     * Builds the repository tree. Repositories come first; in search mode, backup objects that
     * match the filter are then attached under their repositories until the search limit is
     * reached.
     */
    private InventoryNode collectRepoTreeView(
        @N String rootNodeVid,
        @N String filter,
        @N List<DataFilterCriterion> additionalFilters,
        @N List<String> restrictToRepositoryVids) throws InventoryNodeFactoryException {
        /* A root vid is not supported for this view */
        if (rootNodeVid != null) {
            throw new FeatureNotSupportedException();
        }
        // Synthetic root whose children become the result list.
        InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(4));
        boolean searchMode = filter != null;
        // A null or empty restriction list is treated the same as no restriction.
        boolean restrictReposRequested = restrictToRepositoryVids != null && !restrictToRepositoryVids.isEmpty();

        int itemCount = 0;
        List<BackupRepository> repoList;
        // There are three sources. With a restriction, only the requested repositories are loaded,
        // and in search mode they are intersected by id with the name-search hits. For example,
        // requested ids {1,2,3} with hits {2,5} leave only repository 2. Without a restriction,
        // either the search hits or all repositories sorted by name are used.
        if (restrictReposRequested) {
            // Load only the requested repositories
            repoList = loadRepositoriesByRestrictVids(restrictToRepositoryVids);
            if (searchMode) {
                // Apply name filter in memory
                Set<Long> nameSearchHits = gr.searchByPartialName(BackupRepository.class, filter)
                    .stream().map(BackupRepository::getId).collect(Collectors.toSet());
                repoList.removeIf(br -> !nameSearchHits.contains(br.getId()));
            }
        } else if (searchMode) {
            repoList = gr.searchByPartialName(BackupRepository.class, filter);
        } else {
            repoList = gr.getAllSortedByName(BackupRepository.class);
        }

        // Every additional criterion must match a repository. The list returned when filters are
        // present is unmodifiable, so the next step builds a new list and the later sort runs on
        // that list.
        repoList = filterRepositoriesByAdditionalFilters(repoList, additionalFilters);

        // Do not show federated repository members !
        // except federated root and federated member which has related job
        repoList = repoList.stream().filter(br1 -> !br1.isFederatedRepositoryMember() || br1.isFiJobRepository()).collect(Collectors.toList());

        // Computed after the additional filters and the federation pruning, so backup objects in
        // repositories removed by those steps are skipped as well. A null value means backup
        // objects are not restricted by repository.
        Set<Long> allowedRepositoryIdsForBackupObjectSearch = restrictReposRequested
            ? repoList.stream().map(BackupRepository::getId).collect(Collectors.toSet())
            : null;

        // Sort repositories: federated ones first, then by name
        repoList.sort((br1, br2) -> new CompareToBuilder()
            .append(br2.isFederatedRepository(), br1.isFederatedRepository())
            .append(br1.getName(), br2.getName())
            .build()
        );

        appendTo(rootNode, repoList);

        // Repositories count toward the search limit. Outside search mode the method stops here,
        // so browsing shows repositories only, without their objects.
        itemCount += repoList.size();
        if (!searchMode || !isInSearchLimit(itemCount)) {
            return rootNode;
        }

        // Search backup objects, and include their repositories too
        List<BackupObject> boList = gr.searchByPartialName(BackupObject.class, filter);
        if (boList.isEmpty()) {
            return rootNode;
        }

        // Maps repository id to its node so that matching objects attach under an existing
        // repository node. At this point the root holds only the repository nodes added by
        // appendTo.
        Map<Long, InventoryNode> repoNodes = new HashMap<>(5);
        for (InventoryNode node : rootNode.getChildren()) {
            repoNodes.put(node.getIdentifier(), node);
        }

        for (BackupObject bo : boList) {
			// The limit is checked before each object, so the tree stops growing as soon as
			// isInSearchLimit reports that itemCount is over the limit.
			if (!isInSearchLimit(itemCount)) {
				return rootNode;
			}

            /* Filter by restrict repositories */
            if (allowedRepositoryIdsForBackupObjectSearch != null &&
                (bo.getRepository() == null ||
                 !allowedRepositoryIdsForBackupObjectSearch.contains(bo.getRepository().getId()))) {
                // Objects without a repository, or in a repository outside the allowed set, are
                // skipped before they are counted.
                continue;
            }

            // Outside a restriction, an object without a repository is still counted and
            // converted, but the continue below leaves its node unattached, so it does not appear
            // in the tree.
            itemCount++;

            InventoryNode boNode = inventoryNodeService.create(bo);
            if (bo.getRepository() == null) {
                continue;
            }

            InventoryNode parentNode = repoNodes.get(bo.getRepository().getId());
            // A matching object whose repository was filtered out by name gets that repository
            // added at the end of the root list, after the sorted repositories, and the repository
            // counts as one more item. Under a restriction this branch is not reached, because
            // every allowed repository is already a child of the root.
            if (parentNode == null) {
				itemCount++;

                parentNode = inventoryNodeService.createWithChildren(bo.getRepository(), new ArrayList<>(5));
                repoNodes.put(parentNode.getIdentifier(), parentNode);

                rootNode.addChild(parentNode);
            }

            parentNode.addChild(boNode);
        }

		return rootNode;
    }

    /**
     * Builds the job and group tree, optionally under one root group. In search mode it shows
     * groups and jobs whose names match, plus jobs with matching children, and it finally marks
     * every group that contains a running job, however deeply nested.
     */
    private InventoryNode collectJobGroupTreeView(
        @N String rootNodeVid,
        @N String filter,
        @N List<DataFilterCriterion> additionalFilters) throws InventoryNodeFactoryException, JobServiceException, GroupServiceException {
        Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootNodeVid);
        // A null pair from fromVid means the whole tree is shown; a root vid of any type other
        // than group is rejected.
        if (rootNodeInfo != null && !ResourceConstants.TYPE.GROUP.equals(rootNodeInfo.getOne())) {
            throw new FeatureNotSupportedException();
        }

        InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
        Group rootGroup = null;

        boolean filteredByGroup = rootNodeInfo != null;
        boolean searchMode = filter != null;

        // Per-class node index shared by appendGroups, appendJobs and getParentGroup, so each
        // group or job gets one node and children attach to nodes that already exist.
        Map<Class, Map<Long, InventoryNode>> index = new HashMap<>(5);
        // The root group node is registered in the index, so getParentGroup returns it for the
        // root group's direct children and the whole subtree hangs beneath it.
        if (filteredByGroup) {
            rootGroup = gr.get(Group.class, rootNodeInfo.getTwo());

            InventoryNode node = inventoryNodeService.createWithChildren(rootGroup, Collections.emptyList());

            rootNode.addChild(node);
            index.put(Group.class, CollectionUtils.map(rootGroup.getId(), node));
        }

        List<Group> allGroups = filteredByGroup ? groupService.getByGroup(rootGroup, true)
			: gr.getAllSortedByName(Group.class);
        // In search mode only the groups whose names match are appended, but getParentGroup still
        // creates their ancestor nodes, so each match appears at its real place in the tree.
        // searchMode also decides whether new group nodes start with null or with empty children.
        if (searchMode) {
            List<Group> validGroups = filterByName(allGroups, filter);
            appendGroups(rootNode, index, validGroups, searchMode);
        } else {
            appendGroups(rootNode, index, allGroups, searchMode);
        }

        // The root group is added only after appendGroups, so it is not appended a second time as
        // a group, yet its own jobs are included in the job lookup below. This call changes the
        // list returned by getByGroup.
        if (filteredByGroup) {
            allGroups.add(rootGroup);
        }

        List<Job> allJobs = filteredByGroup ? jobService.getByGroup(allGroups)
			: gr.getAllSortedByName(Job.class);
        // filter jobs by type according to their permissions
        List<Job.TYPE> noAccessJobTypes = jobService.collectNoAccessJobTypes();
        if (!noAccessJobTypes.isEmpty()) {
            allJobs = allJobs.stream().filter(j -> !noAccessJobTypes.contains(j.getType())).collect(Collectors.toList());
        }
        // Removes jobs in place, so allJobs must be mutable. When no job types are blocked, this
        // is the list exactly as it was loaded.
        filterJobsByAdditionalFilters(allJobs, additionalFilters);

        if (searchMode) {
            List<Job> validJobs = filterByName(allJobs, filter);
            appendJobs(rootNode, index, validJobs);
        } else {
            appendJobs(rootNode, index, allJobs);
        }

        // Second search pass over all permitted jobs, including those whose names do not match. It
        // adds the children that match the filter and, when needed, the job node itself under its
        // group chain.
        if (searchMode) {
            // appendJobs has already run, and its computeIfAbsent ensures that this entry exists.
            Map<Long, InventoryNode> jobIndex = index.get(Job.class);

            for (Job job : allJobs) {
                Map<Job, List<Identifiable>> result = jobService.getJobChildren(job, filter);
                // Only the first value of the returned map is used. Jobs with no matching children
                // are skipped.
                if (result.isEmpty() || result.values().iterator().next().isEmpty()) {
                    continue;
                }

                InventoryNode jobNode = jobIndex.get(job.getId());
                // A job that is not yet in the tree gets a node with a child list and is attached
                // under its group. A job added by appendJobs was created without a children list,
                // so one is set before the children are appended.
                if (jobNode == null) {
                    jobNode = inventoryNodeService.createWithChildren(job, new ArrayList<>(4));
                    jobIndex.put(job.getId(), jobNode);

                    InventoryNode groupNode = getParentGroup(rootNode, index, job, new HashSet<>(4));
                    addNode(groupNode, jobNode);
                } else if (jobNode.getChildren() == null) {
                    jobNode.setChildren(new ArrayList<>(4));
                }

                appendTo(jobNode, result.values().iterator().next());

                // Matching children are sorted after each job is filled, using the nodes' natural
                // order.
                Collections.sort(jobNode.getChildren());
            }
        }

        // Only top-level group nodes start the walk; updateAndGetIsRunning recurses into nested
        // groups itself.
        for (InventoryNode child : rootNode.getChildren()) {
            if (child instanceof GroupNodeDto) {
                updateAndGetIsRunning((GroupNodeDto) child);
            }
        }

        return rootNode;
    }

    /**
     * Post-order walk that returns true when any job in this group or its subgroups is running,
     * and stores that result on each group. Example: G1 holds an idle job and subgroup G2, which
     * holds a running job; G2 is set to true, then G1 is set to true.
     */
    private boolean updateAndGetIsRunning(GroupNodeDto groupNode) {
        boolean isRunning = false;

        for (InventoryNode child : groupNode.getChildren() == null ? Collections.<InventoryNode>emptyList() : groupNode.getChildren()) {
            // Once a running job has been found, later job children fall through to the else
            // branch and do nothing, but subgroups are still visited.
            if (!isRunning && child instanceof JobNodeDto && ((JobNodeDto) child).isRunning()) {
                isRunning = true;
            } else if (child instanceof GroupNodeDto) {
                // The recursive call comes before the ||, so it runs even when isRunning is
                // already true and every nested group gets its own flag.
                isRunning = updateAndGetIsRunning((GroupNodeDto) child) || isRunning;
            }
        }

        groupNode.setHasRunningJobs(isRunning);

        return isRunning;
    }

    /**
     * Same group and job placement as collectJobGroupTreeView, but without adding job children in
     * search mode and without running flags.
     */
    private InventoryNode collectJobGroupLuTreeView(
        @N String rootNodeVid,
        @N String filter,
        @N List<DataFilterCriterion> additionalFilters) throws InventoryNodeFactoryException, JobServiceException, GroupServiceException {
        Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootNodeVid);
        if (rootNodeInfo != null && !ResourceConstants.TYPE.GROUP.equals(rootNodeInfo.getOne())) {
            throw new FeatureNotSupportedException();
        }

        InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
        Group rootGroup = null;

        boolean filteredByGroup = rootNodeInfo != null;
        boolean searchMode = filter != null;

        Map<Class, Map<Long, InventoryNode>> index = new HashMap<>(5);
        if (filteredByGroup) {
            rootGroup = gr.get(Group.class, rootNodeInfo.getTwo());

            InventoryNode node = inventoryNodeService.createWithChildren(rootGroup, Collections.emptyList());

            rootNode.addChild(node);
            index.put(Group.class, CollectionUtils.map(rootGroup.getId(), node));
        }

        List<Group> allGroups = filteredByGroup ? groupService.getByGroup(rootGroup, true)
			: gr.getAllSortedByName(Group.class);
        if (searchMode) {
            List<Group> validGroups = filterByName(allGroups, filter);
            appendGroups(rootNode, index, validGroups, searchMode);
        } else {
            appendGroups(rootNode, index, allGroups, searchMode);
        }

        if (filteredByGroup) {
            allGroups.add(rootGroup);
        }

        List<Job> allJobs = filteredByGroup ? jobService.getByGroup(allGroups) :
							gr.getAllSortedByName(Job.class);

        // filter jobs by type according to their permissions
        List<Job.TYPE> noAccessJobTypes = jobService.collectNoAccessJobTypes();
        // Always rebuilds the list, even when no job types are blocked, so the in-place filter on
        // the next line works on this new list.
        allJobs = allJobs.stream().filter(j -> !noAccessJobTypes.contains(j.getType())).collect(Collectors.toList());
        filterJobsByAdditionalFilters(allJobs, additionalFilters);

        if (searchMode) {
            List<Job> validJobs = filterByName(allJobs, filter);
            appendJobs(rootNode, index, validJobs);
        } else {
            appendJobs(rootNode, index, allJobs);
        }
        return rootNode;
    }

    /**
     * Removes, in place, every job that fails any criterion; the criteria are combined with AND.
     * Criteria are parsed and checked only while a job is being examined, so an empty job list
     * never raises an unsupported-filter error.
     */
    private void filterJobsByAdditionalFilters(List<Job> jobs, @N List<DataFilterCriterion> additionalFilters) {
        if (additionalFilters == null || additionalFilters.isEmpty()) {
            return;
        }
        for (Iterator<Job> iterator = jobs.iterator(); iterator.hasNext();) {
            Job job = iterator.next();

            filterLoop:
            for (DataFilterCriterion additionalFilter : additionalFilters) {
                DataFilterCriterion.TYPE filterType = additionalFilter.getType();

                // An unknown filter name makes valueOf throw IllegalArgumentException rather than
                // FeatureNotSupportedException.
                ApiConstants.INVENTORY_ADDITIONAL_FILTER_NAME filterName = ApiConstants.INVENTORY_ADDITIONAL_FILTER_NAME.valueOf(additionalFilter.getName());
                switch (filterName) {
                    case JOB_STATUS:
                        if (!filterType.equals(DataFilterCriterion.TYPE.EQ)) {
                            throw new FeatureNotSupportedException("Unsupported filter: " + additionalFilter);
                        }

                        Job.STATUS expectedJobStatus = Job.STATUS.valueOf(additionalFilter.getValue());
                        if (!job.getStatus().equals(expectedJobStatus)) {
                            iterator.remove();
                            // The labeled break stops checking the remaining criteria once a job
                            // has been removed, so iterator.remove runs at most once per job; a
                            // second call would throw IllegalStateException.
                            break filterLoop;
                        }
                    break;

                    case JOB_TYPE:
                        // JOB_TYPE accepts EQ with one value or IN with a list. For example, IN
                        // with two type names keeps a job whose type is either of them.
                        if (filterType.equals(DataFilterCriterion.TYPE.EQ)) {
                            Job.TYPE expectedJobType = Job.TYPE.valueOf(additionalFilter.getValue());
                            if (!job.getType().equals(expectedJobType)) {
                                iterator.remove();
                                break filterLoop;
                            }
                        } else if (filterType.equals(DataFilterCriterion.TYPE.IN)) {
                            List<Job.TYPE> expectedJobTypes = additionalFilter.getValues()
                                .stream().map(Job.TYPE::valueOf).toList();
                            if (!expectedJobTypes.contains(job.getType())) {
                                iterator.remove();
                                break filterLoop;
                            }
                        } else {
                            throw new FeatureNotSupportedException("Unsupported filter: " + additionalFilter);
                        }
                    break;

                    case JOB_TARGET_STORAGE_TYPE:
                        if (!filterType.equals(DataFilterCriterion.TYPE.EQ)) {
                            throw new FeatureNotSupportedException("Unsupported filter: " + additionalFilter);
                        }
                        Job.TARGET_STORAGE_TYPE expectedTargetStorageType = Job.TARGET_STORAGE_TYPE.valueOf(additionalFilter.getValue());
                        if (!job.getTargetStorageType().equals(expectedTargetStorageType)) {
                            iterator.remove();
                            break filterLoop;
                        }
                    break;

                    case JOB_OBJECT_TARGET_STORAGE:
                        if (!filterType.equals(DataFilterCriterion.TYPE.EQ)) {
                            throw new FeatureNotSupportedException("Unsupported filter: " + additionalFilter);
                        }
                        // The job is kept when at least one source object or, failing that, one
                        // source container has this target storage vid. Containers are checked
                        // only when no object matched.
                        String targetStorageVid = additionalFilter.getValue();
                        boolean matchAnyTargetStorage = false;
                        for (SourceObject sourceObject : job.getObjects()) {
                            if (targetStorageVid.equals(sourceObject.getTargetStorageVid())) {
                                matchAnyTargetStorage = true;
                                break;
                            }
                        }
                        if (!matchAnyTargetStorage) {
                            for (SourceContainer sourceContainer : job.getContainers()) {
                                if (targetStorageVid.equals(sourceContainer.getTargetStorageVid())) {
                                    matchAnyTargetStorage = true;
                                    break;
                                }
                            }
                        }
                        if (!matchAnyTargetStorage) {
                            iterator.remove();
                            break filterLoop;
                        }
                    break;

                    default:
                        throw new FeatureNotSupportedException("Unsupported filter: " + additionalFilter);
                }
            }
        }
    }

    /**
     * Builds the AD group tree: domain nodes, and under them either the top-level groups (browse)
     * or the matching groups together with their ancestor chains (search). Only groups that are
     * not deleted, in enabled or disabled domains, are shown, and each query returns at most 500
     * groups.
     */
    private InventoryNode collectAdGroupTreeView(@N String rootNodeVid, @N String filter) throws InventoryNodeFactoryException, AdDomainServiceException {
        Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootNodeVid);
        // A root vid must be an AD group vid; any other type is rejected.
        if (rootNodeInfo != null && !ResourceConstants.TYPE.AD_GROUP.equals(rootNodeInfo.getOne())) {
            throw new FeatureNotSupportedException();
        }

        InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(MAX_SUPPORTED_AD_GROUPS));
        ADGroup rootGroup = null;

        boolean filteredByGroup = rootNodeInfo != null;

        // When a root group is given, its node is added to the root list, and the domain nodes are
        // added beside it.
        if (filteredByGroup) {
            rootGroup = gr.get(ADGroup.class, rootNodeInfo.getTwo());
            InventoryNode node = inventoryNodeService.createWithChildren(rootGroup, Collections.emptyList());
            rootNode.addChild(node);
        }
        Map<Class, Map<Long, InventoryNode>> index = new HashMap<>(5);
        List<ADDomain> adDomains = adDomainService.getDomainByStates(
			Arrays.asList(
				ADDomain.STATE.ENABLED,
				ADDomain.STATE.DISABLED));
		List<Long> adDomainsId = adDomains.stream().map(ADDomain :: getId).collect(Collectors.toList());

        List<ADGroup> foundGroups;

        // Browse mode loads only top-level groups (parent null) in the listed domains, sorted by
        // name ascending and ignoring case. Search mode matches names with ILIKE at any depth in
        // those domains. Both queries skip deleted groups.
        if (StringUtils.isEmpty(filter)) {
            foundGroups = gr.getMultipleByAttribute(
                ADGroup.class,
                Restriction.NAME_ASC_CI.max(MAX_SUPPORTED_AD_GROUPS),
                "adDomain",
                adDomains,
                "parent",
                null,
                "isDeleted",
                false);
        } else {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("name", FilterCriterion.TYPE.ILIKE, filter));
            cris.add(FilterCriterion.create("adDomain.id", FilterCriterion.TYPE.IN, adDomainsId));
            cris.add(FilterCriterion.create("isDeleted", FilterCriterion.TYPE.EQ, false));
            foundGroups = gr.getList(ADGroup.class, Filter.create(cris).setCount(MAX_SUPPORTED_AD_GROUPS)).getList();
        }

        // Add AD domain nodes
        if (!foundGroups.isEmpty()) {
            appendDomainsNode(rootNode, index, adDomains);
        }

        // The null key holds the node that top-level groups attach to; the loop points it at each
        // group's domain before building that group's chain.
        Map<Long, InventoryNode> existingAdGroupNodes = new HashMap<>(MAX_SUPPORTED_AD_GROUPS);
        existingAdGroupNodes.put(null, rootNode);

        for (ADGroup adGroup : foundGroups) {
            Long adDomainId = adGroup.getAdDomain().getId();
            // The group queries accept only domains from adDomains, so each group's domain has an
            // indexed node.
            InventoryNode parentDomainNode = index.get(ADDomain.class).get(adDomainId);

            // return existing or create parent node trail
            existingAdGroupNodes.put(null, parentDomainNode);
            InventoryNode node = getOrCreateAdGroupNode(adGroup, existingAdGroupNodes);

            // In search mode the nodes keep their children, so the ancestors built by
            // getOrCreateAdGroupNode hold the matched descendants.
            if (StringUtils.isEmpty(filter)) {
                // Mark as lazy required group
                node.setChildren(null);
            }
        }

		return rootNode;
    }

    /**
     * Returns the node for a group, creating it and any missing ancestors by recursion. A group
     * with no parent attaches to the node stored under the null key. The node is registered before
     * its parent is resolved, so a group reached again returns the same node.
     */
    private InventoryNode getOrCreateAdGroupNode(ADGroup adGroup, Map<Long, InventoryNode> existingAdGroupNodes) throws InventoryNodeFactoryException {
        InventoryNode node = existingAdGroupNodes.get(adGroup.getId());

        if (node == null) {
            node = inventoryNodeService.create(adGroup);
            node.setChildren(Collections.emptyList());
            existingAdGroupNodes.put(adGroup.getId(), node);

            ADGroup parentAdGroup = adGroup.getParent();
            boolean disabledByParent = false;
            boolean adDomainDisable = adGroup.getAdDomain().isDisabled();

            InventoryNode parentNode;
            if (parentAdGroup == null) {
                parentNode = existingAdGroupNodes.get(null);
            } else {
                parentNode = getOrCreateAdGroupNode(parentAdGroup, existingAdGroupNodes);
                // Nodes built through this method are AD group nodes, so the parent's flag is read
                // after a cast.
                disabledByParent = ((AdGroupNodeDto) parentNode).isDisabledByParent();
            }

            // Collections.emptyList() returns a shared immutable list, so a parent that still
            // holds it, or holds null, gets a fresh ArrayList before the child is added.
            if (parentNode.getChildren() == null || parentNode.getChildren() == (List) Collections.emptyList()) {
                parentNode.setChildren(new ArrayList<>());
            }

            parentNode.addChild(node);

            ((AdGroupNodeDto) node).setDisabledByParent(disabledByParent || adDomainDisable || adGroup.getState() ==
                ADGroup.STATE.DISABLED || ((AdGroupNodeDto) node).isDisabledByParent());
        }

        return node;
    }

    /**
     * Lazy expansion for one AD group: loads its non-deleted direct children sorted by name, at
     * most 500. Each child's children are set to null so the client can expand it later. With no
     * children, the node keeps the list it was created with.
     */
    private void appendToADGroupNode(InventoryNode rootNode) throws InventoryNodeFactoryException {
        long parentADGroupId = rootNode.getIdentifier();
        ADGroup parentGroup = gr.get(ADGroup.class, parentADGroupId);

        List<ADGroup> children = gr.getMultipleByAttribute(
            ADGroup.class,
            Restriction.NAME_ASC_CI.max(MAX_SUPPORTED_AD_GROUPS),
            "parent", parentGroup,
            "isDeleted", false);

        if (children.isEmpty()) {
            return;
        }

        rootNode.setChildren(new ArrayList<>());
        InventoryNode node;
        for (ADGroup child : children) {
            node = inventoryNodeService.create(child);
            node.setChildren(null);
            rootNode.addChild(node);
        }
    }

    /**
     * Builds the tape tree as a flat list whose content depends on grouping. A null grouping means
     * NONE. A root vid is not supported.
     */
    private InventoryNode collectTapeTreeView(@N String rootNodeVid, @N String filter, ApiConstants.INVENTORY_GROUPING grouping, List<String> selectedVids) throws InventoryNodeFactoryException {
        if (rootNodeVid != null) {
            throw new FeatureNotSupportedException();
        }

        InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(4));
		boolean searchMode = filter != null;
        grouping = grouping == null ? ApiConstants.INVENTORY_GROUPING.NONE : grouping;

        switch (grouping) {
            case NONE: {
                List<BackupObject> repoBackupObjectList;
                if (searchMode) {
                    // Only backup objects whose repository attribute is null are loaded, either
                    // matched by name or sorted by name.
                    repoBackupObjectList = gr.searchByPartialName(BackupObject.class, filter, "repository", null);
                } else {
                    repoBackupObjectList = gr.getSortedByName(BackupObject.class,"repository", null);
                }
                List<BackupObject> backupObjectList = new ArrayList<>();
                for (BackupObject backupObject : repoBackupObjectList) {
                    try {
                        // Objects without a complete savepoint, and child objects, are left out.
                        // If hasCompleteSavepoint throws, the exception is printed and the object
                        // is still added.
                        if (!tapeBackupService.hasCompleteSavepoint(backupObject) || Boolean.TRUE.equals(backupObject.isChild())) {
                            continue;
                        }
                    } catch (TapeBackupServiceException e) {
                        e.printStackTrace();
                    }
                    backupObjectList.add(backupObject);
                }
                appendTo(rootNode, backupObjectList);
            }
            break;

            case MEDIA_POOL: {
                List<? extends Identifiable> tapeMediaPoolList;
                if (searchMode) {
                    tapeMediaPoolList = gr.searchByPartialName(TapeMediaPool.class, filter);
                } else {
                    tapeMediaPoolList = gr.getAllSortedByName(TapeMediaPool.class);
                }
                appendTo(rootNode, tapeMediaPoolList);
            }
            break;

            case LOCATION: {
                List<? extends Identifiable> tapeLocationObjectList;
                if (searchMode) {
                    tapeLocationObjectList = gr.searchByPartialName(TapeLocation.class, filter);
                } else {
                    tapeLocationObjectList = gr.getAllSortedByName(TapeLocation.class);
                }
                appendTo(rootNode, tapeLocationObjectList);
            }
            break;

            // DEVICE lists drives first and libraries after them, each group sorted by name or in
            // search order, with no re-sort across the two.
            case DEVICE: {
                List<? extends Identifiable> tapeDriveList;
                if (searchMode) {
                    tapeDriveList = gr.searchByPartialName(TapeDrive.class, filter);
                } else {
                    tapeDriveList = gr.getAllSortedByName(TapeDrive.class);
                }
                appendTo(rootNode, tapeDriveList);

                List<? extends Identifiable> repoTapeLibraryList;
                if (searchMode) {
                    repoTapeLibraryList = gr.searchByPartialName(TapeLibrary.class, filter);
                } else {
                    repoTapeLibraryList = gr.getAllSortedByName(TapeLibrary.class);
                }
                appendTo(rootNode, repoTapeLibraryList);
            }
            break;

            default: {
                throw new FeatureNotSupportedException();
            }
        }


        return rootNode;
    }

    /**
     * Works in two modes. Without a valid id, it lists the top-level items of each type in
     * includeTypes under one synthetic root. With a valid id, it returns the node for that id and
     * type together with its children, or a placeholder named common.na when the entity is
     * missing.
     */
    @Override
    protected InventoryNode listChildren(
        Long id,
        String type,
        @N Set<String> includeTypes,
        @N Set<String> excludeTypes,
        @N List<String> selectedItems,
        @N List<DataFilterCriterion> additionalFilters) throws Exception {
        InventoryNode rootNode;
        if (!ValidationUtils.isValidId(id)) {

            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            // Each requested type adds its items to the same root, in the order the set is
            // iterated.
            for (String requestedType : includeTypes) {
                ResourceConstants.TYPE targetType = ResourceConstants.TYPE.valueOf(requestedType);
                if (targetType == null) {
                    continue;
                }
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
                List<Object> filters = new ArrayList<>();
                // For transporters, each criterion named transporterPool adds an attribute name
                // followed by the loaded pool, in the same name and value argument style as the
                // other getSortedByName calls. A non-numeric value throws NumberFormatException.
                if (targetType.equals(ResourceConstants.TYPE.TRANSPORTER) && additionalFilters != null) {
                    for (DataFilterCriterion additionalFilter : additionalFilters) {
                        if (additionalFilter.getName().equals("transporterPool")) {
                            filters.add("transporterPool");
                            filters.add(gr.get(
                                TransporterPool.class,
                                Long.parseLong(additionalFilter.getValue())));
                        }
                    }
                }
                List<? extends Identifiable> list;
                // Credentials of type PASSWORD_ENCRYPTION are excluded by a NEQ criterion
                // converted to a CredentialFilter. The result comes from getList rather than from
                // a sorted-by-name call.
                if (targetType.equals(ResourceConstants.TYPE.CREDENTIAL)) {
                    DataFilter filter = DataFilter.createEmpty();
                    DataFilterCriterion criteria = new DataFilterCriterion()
                            .setType(DataFilterCriterion.TYPE.NEQ)
                            .setName("TYPE")
                            .setValue(CommonConstants.CREDENTIAL_TYPE.PASSWORD_ENCRYPTION.toString());
                    filter.setCriteria(Collections.singletonList(criteria));
                    ListResult listResult = gr.getList(typeInfo.getClazz(), FilterUtils.convertCriteria(CredentialFilter.class, filter));
                    list = listResult.getList();
                } else {
                    list = !filters.isEmpty() ? gr.getSortedByName(typeInfo.getClazz(), filters.toArray()) : gr.getAllSortedByName(typeInfo.getClazz());
                }

				// Same federation rule as the repository tree. removeIf changes the loaded list in
				// place.
				if (!list.isEmpty() && ResourceConstants.TYPE.BACKUP_REPOSITORY.equals(targetType)) {
                    //Do not show federated repository members !
                    list.removeIf(br1 -> ((BackupRepository) br1).isFederatedRepositoryMember() && !((BackupRepository) br1).isFiJobRepository());
                }

                // TENANT and every type outside this list throw here, even though some of them are
                // expandable by id.
                switch (targetType) {
                    case JOB, GROUP, BACKUP_REPOSITORY, BACKUP_OBJECT, TRANSPORTER, CREDENTIAL, CERTIFICATE, TAPE_STANDALONE_DRIVE,
                         TAPE_LIBRARY, TAPE_LOCATION, TAPE_MEDIA_POOL, AD_GROUP -> appendTo(rootNode, list);
                    default -> throw new FeatureNotSupportedException();
                }
            }
        } else {
            // The type string selects which entity is loaded for the given id.
            ResourceConstants.TYPE targetType = ResourceConstants.TYPE.valueOf(type);
            switch (targetType) {
                case JOB -> {
					Job job = gr.get(Job.class, id);
					// The storage type is worked out only for an existing job, so the placeholder
					// job node gets null.
					ApiConstants.TARGET_STORAGE_TYPE targetStorageType = job != null ? DtoHelperService.convertTo(
						ApiConstants.TARGET_STORAGE_TYPE.class,
						job.getTargetStorageType()) : null;
					if (job == null) {
						rootNode = new JobNodeDto("", false, false, Collections.emptyList(), targetStorageType, false, false, true, false, false, false)
							.setName(Lang.get("common.na")).setNoChildren();
						break;
					}

					rootNode = inventoryNodeService.createWithChildren(job, new ArrayList<>(5));

					// Only the first value of the returned map is used, with no name filter. Its
					// items are narrowed by includeTypes and excludeTypes, then appended and
					// sorted.
					Map<Job, List<Identifiable>> result = jobService.getJobChildren(job, null);
					List<Identifiable> list = result.values().iterator().next();
					filter(list, includeTypes, excludeTypes);
					appendTo(rootNode, list);

					Collections.sort(rootNode.getChildren());
				}

                case GROUP -> {
                    Group group = gr.get(Group.class, id);
                    if (group == null) {
                        rootNode = new GroupNodeDto().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    }

                    rootNode = inventoryNodeService.createWithChildren(group, new ArrayList<>(5));

                    // Only direct subgroups (false) and jobs of this one group are listed.
                    // Additional filters apply to jobs only. Groups are sorted and appended before
                    // the sorted jobs, so groups come first.
                    List<Group> groupList = groupService.getByGroup(group, false);
                    List<Job> jobList = jobService.getByGroup(CollectionUtils.arl(group));
                    filter(groupList, includeTypes, excludeTypes);
                    filter(jobList, includeTypes, excludeTypes);
                    filterJobsByAdditionalFilters(
                        jobList,
                        additionalFilters);
                    Collections.sort(groupList);
                    appendTo(rootNode, groupList);
                    Collections.sort(jobList);
                    appendTo(rootNode, jobList);
                }

                case BACKUP_REPOSITORY -> {
                    BackupRepository br = gr.get(BackupRepository.class, id);
                    if (br == null) {
                        rootNode = new BackupRepositoryNodeDto(0L, 0L, 0L, null, null, false, null, null, null, false, false, false, null, false, null, false, null, 0, null)
                            .setName(Lang.get("common.na")).setNoChildren();
                        break;
                    }

                    rootNode = inventoryNodeService.createWithChildren(br, new ArrayList<>(5));

                    // Backup objects are narrowed by type, by the child-object rule in filter, and
                    // by the ransomware scan status criterion.
                    List<BackupObject> boList = backupObjectService.getByRepository(br, null, true);
                    filter(boList, includeTypes, excludeTypes);
                    filterBackupObjectsByAdditionalFilters(
                        boList,
                        additionalFilters);
                    appendTo(rootNode, boList);
                }

                case BACKUP_OBJECT -> {
                    BackupObject bo = gr.get(BackupObject.class, id);
                    if (bo == null) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    }

                    rootNode = inventoryNodeService.createWithChildren(bo, new ArrayList<>(5));

                    // filter removes items from the list returned by getSavepoints.
                    List<Savepoint> spList = bo.getSavepoints();
                    filter(spList, includeTypes, excludeTypes);
                    appendTo(rootNode, spList);
                }

                case TAPE_STANDALONE_DRIVE -> {
                    TapeDrive tapeDrive = gr.get(TapeDrive.class, id);
                    if (tapeDrive == null) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    }

                    // A drive without a cartridge, like a missing drive, gets a placeholder of
                    // type BackupObjectNode. Otherwise the children are the backup objects on that
                    // cartridge.
                    TapeCartridge cartridge = gr.getSingleByAttribute(TapeCartridge.class, null,"device", tapeDrive);
                    if (cartridge == null) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    }
                    rootNode = inventoryNodeService.createWithChildren(tapeDrive, new ArrayList<>(5));

                    List<BackupObject> boList = tapeBackupService.getListBoByTapeCartridge(cartridge);
                    filter(boList, includeTypes, excludeTypes);
                    appendTo(rootNode, boList);
                }

                case TAPE_LIBRARY -> {
                    TapeLibrary tapeLibrary = gr.get(TapeLibrary.class, id);
                    if (tapeLibrary == null) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    }

                    // The children are the backup objects across every cartridge whose device is
                    // this library. A library with no cartridges gets a placeholder.
                    List<TapeCartridge> listByLibrary = gr.getMultipleByAttribute(TapeCartridge.class, null,"device", tapeLibrary);
                    if (listByLibrary.isEmpty()) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    }

                    rootNode = inventoryNodeService.createWithChildren(tapeLibrary, new ArrayList<>(5));

                    List<BackupObject> boList = tapeBackupService.getListBoByTapeCartridge(listByLibrary.toArray(new TapeCartridge[0]));
                    filter(boList, includeTypes, excludeTypes);
                    appendTo(rootNode, boList);
                }

                case TAPE_LOCATION -> {
                    TapeLocation tapeLocation = gr.get(TapeLocation.class, id);
                    if (tapeLocation == null) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    }

                    // Cartridges are matched by their location attribute; a location with none
                    // gets a placeholder.
                    List<TapeCartridge> listByLocation = gr.getMultipleByAttribute(TapeCartridge.class,null,"location", tapeLocation);
                    if (listByLocation.isEmpty()) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    }

                    rootNode = inventoryNodeService.createWithChildren(tapeLocation, new ArrayList<>(5));

                    List<BackupObject> boList = tapeBackupService.getListBoByTapeCartridge(listByLocation.toArray(new TapeCartridge[0]));
                    filter(boList, includeTypes, excludeTypes);
                    appendTo(rootNode, boList);
                }

                case TAPE_MEDIA_POOL -> {
                    TapeMediaPool tapeMediaPool = gr.get(TapeMediaPool.class, id);
                    if (tapeMediaPool == null) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    }

                    // Cartridges are matched by their mediaPool attribute; a pool with none gets a
                    // placeholder.
                    List<TapeCartridge> listByMp = gr.getMultipleByAttribute(TapeCartridge.class, null, "mediaPool", tapeMediaPool);
                    if (listByMp.isEmpty()) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    }
                    rootNode = inventoryNodeService.createWithChildren(tapeMediaPool, new ArrayList<>(5));

                    List<BackupObject> boList = tapeBackupService.getListBoByTapeCartridge(listByMp.toArray(new TapeCartridge[0]));
                    filter(boList, includeTypes, excludeTypes);
                    appendTo(rootNode, boList);
                }

                case AD_GROUP -> {
                    ADGroup adGroup = gr.get(ADGroup.class, id);
                    if (adGroup == null) {
                        rootNode = new AdGroupNodeDto().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    }
                    // The node is created with a list, and appendToADGroupNode replaces it with
                    // the loaded children, each marked for lazy expansion.
                    rootNode = inventoryNodeService.createWithChildren(adGroup, new ArrayList<>(5));
                    appendToADGroupNode(rootNode);
                }

                case TENANT -> {
                    rootNode = listTenantChildren(id, includeTypes, excludeTypes);
                }

                default -> throw new FeatureNotSupportedException();
            }
        }
        return rootNode;
    }

	/**
	 * Always throws; this collector returns no virtual machines.
	 */
	@Override
	public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
		throw new FeatureNotSupportedException();
	}

	/**
	 * Returns null because this collector handles no discovery items.
	 */
	@Override
	protected Class getDiscoveryItemClass() {
		return null;
	}

	/**
	 * Always throws, because this collector converts no discovery items.
	 */
	@Override
	public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem discoveryItem) throws InventoryCollectorException {
		throw new InventoryCollectorException("Not supported");
	}

	/**
	 * Intentionally empty; there is no discovery-specific detail to copy.
	 */
	@Override
	protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {}

	/**
	 * Lists a tenant's top-level groups and jobs. It first loads the tenant and its node as the
	 * master system, then, running in that tenant's context, loads the groups and jobs that have
	 * no parent group. The caller needs PERMISSION_VIEW_TENANTS.
	 */
	private InventoryNode listTenantChildren(final Long id, final Set<String> includeTypes, final Set<String> excludeTypes) {
        if (!AuthenticationInfoService.hasPermission("PERMISSION_VIEW_TENANTS")) {
            throw new FeatureNotSupportedException();
        }
        // One-element arrays carry results out of the anonymous classes and lambdas, which can
        // only capture effectively final locals.
        InventoryNode[] rootNode = new InventoryNode[1];
        Tenant[] tenant = new Tenant[1];
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Each block runs inside readInNew, in its own read context separate from the
                // caller's transaction.
                gr.readInNew(() -> {
                    tenant[0] = gr.get(Tenant.class, id);
                    rootNode[0] = inventoryNodeService.createWithChildren(tenant[0], new ArrayList<>(5));
                });

                return null;
            }
        }.runAsMasterSystemNoException();

        // Must run after the first closure, because it needs the tenant's uuid set there.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                gr.readInNew(() -> {
                    List<Job> jobs = jobService.getByGroup(null);
                    List<Group> groups = groupService.getByGroup(null, false);

                    filter(jobs, includeTypes, excludeTypes);
                    filter(groups, includeTypes, excludeTypes);

                    appendTo(rootNode[0], groups);
                    appendTo(rootNode[0], jobs);

                    // Groups and jobs are sorted together by the nodes' natural order after both
                    // have been appended.
                    Collections.sort(rootNode[0].getChildren());
                });

                return null;
            }
        }.runAsSystemNoException(tenant[0].getUuid());

        return rootNode[0];
    }

    /**
     * Creates each job node without a children list, indexes it by job id in insertion order and
     * attaches it under its group chain. getParentGroup creates any group nodes that are still
     * missing.
     */
    private void appendJobs(InventoryNode rootNode, Map<Class, Map<Long, InventoryNode>> index, List<Job> jobs) throws InventoryNodeFactoryException {
        Map<Long, InventoryNode> jobIndex = index.computeIfAbsent(Job.class, k -> new LinkedHashMap<>(5));

        for (Job job : jobs) {
            InventoryNode jobNode = inventoryNodeService.create(job);
            jobIndex.put(job.getId(), jobNode);

            InventoryNode groupNode = getParentGroup(rootNode, index, job, new HashSet<>(4));
            addNode(groupNode, jobNode);
        }
    }

    /**
     * Adds one node per group not yet indexed. A group may already be indexed because it is the
     * root group or because it was created earlier as an ancestor. allowEmptyExpand true gives new
     * nodes null children, otherwise the shared empty list, which addNode swaps for a real list
     * once something is added. Finally the whole tree is sorted recursively from the root.
     */
    private void appendGroups(
        InventoryNode rootNode,
        Map<Class, Map<Long, InventoryNode>> index,
        List<Group> groups,
        boolean allowEmptyExpand) throws InventoryNodeFactoryException {
        Map<Long, InventoryNode> groupIndex = index.computeIfAbsent(Group.class, k -> new LinkedHashMap<>(5));
        for (Group group : groups) {
            InventoryNode groupNode = groupIndex.get(group.getId());
            if (groupNode == null) {
                groupNode = inventoryNodeService.createWithChildren(group, allowEmptyExpand ? null : Collections.emptyList());
                groupIndex.put(group.getId(), groupNode);

                InventoryNode parentNode = getParentGroup(rootNode, index, group, new HashSet<>(4));
                addNode(parentNode, groupNode);
            }
        }

        sortNodes(rootNode.getChildren());
    }

    /**
     * Adds one node per domain under the root, indexed by the node's identifier for
     * collectAdGroupTreeView, then sorts the root children recursively, including any root AD
     * group node.
     */
    private void appendDomainsNode(
        InventoryNode rootNode,
        Map<Class, Map<Long, InventoryNode>> index,
        List<ADDomain> adDomains) throws InventoryNodeFactoryException {
        Map<Long, InventoryNode> domainIndex = index.computeIfAbsent(ADDomain.class, k -> new LinkedHashMap<>(5));
        for (ADDomain adDomain : adDomains) {
            InventoryNode adDomainNode = inventoryNodeService.create(adDomain);
            domainIndex.put(adDomainNode.getIdentifier(), adDomainNode);
            addNode(rootNode, adDomainNode);
        }

        sortNodes(rootNode.getChildren());
    }

    /**
     * Returns the node an object should attach under, creating missing ancestor group nodes
     * top-down. Example: a job in B, where B's parent is A and neither is indexed. The B lookup
     * recurses to A, whose parent is null, so A is created under the root and B under A, and B is
     * returned. traversedGroups stops the walk at a group already visited on this path, falling
     * back to the root.
     */
    private InventoryNode getParentGroup(
        InventoryNode rootNode,
        Map<Class, Map<Long, InventoryNode>> index,
        Hierarchical object,
        Set<Long> traversedGroups) throws InventoryNodeFactoryException {
        // The parent is cast to Group, so this is used only for objects whose parent is a group or
        // null.
        Group currentGroup = (Group) object.getParent();
        if (currentGroup == null || traversedGroups.contains(currentGroup.getId())) {
            return rootNode;
        }

        if (object instanceof Group) {
            traversedGroups.add(((Group) object).getId());
        }

        // Creates a plain HashMap only when no group entry exists yet; otherwise it shares the map
        // built by the caller.
        Map<Long, InventoryNode> groupIndex = index.computeIfAbsent(Group.class, k -> new HashMap<>(5));
        InventoryNode currentGroupNode = groupIndex.get(currentGroup.getId());
        if (currentGroupNode != null) {
            return currentGroupNode;
        }

        InventoryNode parentGroupNode = getParentGroup(rootNode, index, currentGroup, traversedGroups);
        currentGroupNode = inventoryNodeService.createWithChildren(currentGroup, new ArrayList<>(5));

        addNode(parentGroupNode, currentGroupNode);
        if (currentGroupNode != rootNode) {
            groupIndex.put(currentGroupNode.getIdentifier(), currentGroupNode);
        }

        return currentGroupNode;
    }

    /**
     * Sorts by the nodes' natural order at each level, depth first. A null or empty list ends that
     * branch.
     */
    private void sortNodes(@N List<InventoryNode> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        Collections.sort(nodes);
        for (InventoryNode node : nodes) {
            sortNodes(node.getChildren());
        }
    }

    /**
     * Converts each item in list order and adds it to node, so node must already hold a children
     * list that accepts additions.
     */
    private void appendTo(InventoryNode node, List<? extends Identifiable> list) throws InventoryNodeFactoryException {
        for (Identifiable identifiable : list) {
            InventoryNode childNode = inventoryNodeService.create(identifiable);
            node.addChild(childNode);
        }
    }

    /**
     * Narrows a list in place. Child backup objects already listed by a non-child object in the
     * same list are removed first, and then every item whose type name canInclude rejects. With no
     * include or exclude types at all, nothing is removed. Example: parent P lists child uuid u1,
     * and child C has uuid u1, so C is removed.
     */
    private void filter(List<? extends Identifiable> list, Set<String> includeTypes, Set<String> excludeTypes) {
        if ((includeTypes == null || includeTypes.isEmpty()) && (excludeTypes == null || excludeTypes.isEmpty())) {
            return;
        }

        List<String> uuidChildList = getBackupObjectUuidChildList(list);
        if (!list.isEmpty()) {
            list.removeIf(item -> removeExistChild(uuidChildList, item));
        }

        list.removeIf(item -> !canInclude(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName(),
                includeTypes, excludeTypes)
        );
    }

    /**
     * Case-insensitive substring match using the default locale. For example, the filter daily
     * matches a job named Nightly Daily Copy. The starting capacity of 3 plus half the list size
     * is only an initial size.
     */
    private <T extends Identifiable> List<T>  filterByName(List<T> list, String filter) {
        List<T> validList = new ArrayList<>(3 + list.size() / 2);
        for (Identifiable item : list) {
            if (item.getName().toLowerCase().contains(filter.toLowerCase())) {
                validList.add((T) item);
            }
        }
        return validList;
    }

    /**
     * Swaps null or the shared immutable empty list for a new ArrayList before adding; any other
     * list is used as it is.
     */
    private void addNode(InventoryNode node, InventoryNode child) {
        if (node.getChildren() == null || node.getChildren() == (List) Collections.emptyList()) {
            node.setChildren(new ArrayList<>(4));
        }

        node.getChildren().add(child);
    }

    /**
     * Collects the uuids listed by backup objects that are not children (isChild null or false).
     * Other types are ignored.
     */
    private List<String> getBackupObjectUuidChildList(List<? extends Identifiable> list) {
        List<String> uuidChildList = new ArrayList<>();
        if (!list.isEmpty()) {
            for (Identifiable identifiable : list) {
                if (identifiable instanceof BackupObject) {
                    boolean notChild = ((BackupObject) identifiable).isChild() == null || !((BackupObject) identifiable).isChild();
                    if (notChild) {
                        uuidChildList.addAll(((BackupObject) identifiable).getChildBackupObjectUuidList());
                    }
                }
            }
        }

        return uuidChildList;
    }

    /**
     * True only for a backup object flagged as a child whose uuid appears in the collected list;
     * every other item is kept.
     */
    private boolean removeExistChild(List<String> uuidChildList, Identifiable identifiable) {
        if (identifiable instanceof BackupObject) {
            if (((BackupObject) identifiable).isChild() != null && ((BackupObject) identifiable).isChild()) {
                return uuidChildList.contains(((BackupObject) identifiable).getUuid());
            }
        }

        return false;
    }

    /**
     * Removes backup objects whose ransomware scan status differs from the expected EQ value.
     * Location criteria are accepted without effect, and any other name, or a non-EQ scan
     * criterion, throws. The labeled break keeps iterator.remove to one call per object.
     */
    private void filterBackupObjectsByAdditionalFilters(List<BackupObject> backupObjects, List<DataFilterCriterion> additionalFilters) {
        if (additionalFilters == null || additionalFilters.isEmpty()) {
            return;
        }
        for (Iterator<BackupObject> iterator = backupObjects.iterator(); iterator.hasNext();) {
            BackupObject bo = iterator.next();
            filterLoop:
            for (DataFilterCriterion additionalFilter : additionalFilters) {
                DataFilterCriterion.TYPE filterType = additionalFilter.getType();

                ApiConstants.INVENTORY_ADDITIONAL_FILTER_NAME filterName = ApiConstants.INVENTORY_ADDITIONAL_FILTER_NAME.valueOf(additionalFilter.getName());
                if (ApiConstants.INVENTORY_ADDITIONAL_FILTER_NAME.RANSOMWARE_SCAN_STATUS.equals(filterName)) {
                    if (!filterType.equals(DataFilterCriterion.TYPE.EQ)) {
                        throw new FeatureNotSupportedException("Unsupported filter: " + additionalFilter);
                    }
                    ApiConstants.RANSOMWARE_SCAN_STATUS expectedScanStatus = DtoHelperService.convertTo(
                        ApiConstants.RANSOMWARE_SCAN_STATUS.class,
                        additionalFilter.getValue());
                    try {
                        ApiConstants.RANSOMWARE_SCAN_STATUS actualStatus = backupDtoConverter.getBackupObjectRansomwareScanStatus(bo);
                        if (!expectedScanStatus.equals(actualStatus)) {
                            iterator.remove();
                            break filterLoop;
                        }
                    } catch (Throwable ignored) {
                        // Objects whose scan status cannot be determined are kept
                    }
                } else if (ApiConstants.INVENTORY_ADDITIONAL_FILTER_NAME.LOCATION_ID.equals(filterName)
					|| ApiConstants.INVENTORY_ADDITIONAL_FILTER_NAME.LOCATION_ENABLED.equals(filterName)) {
                    // Location filters are accepted but not applied to backup objects
                } else {
                    throw new FeatureNotSupportedException("Unsupported filter: " + additionalFilter);
                }
            }
        }
    }

    /**
     * Loads repositories referenced by restrict-repository-vids. Non-repository vids are ignored.
     *
     * @param restrictToRepositoryVids repository vids
     *
     * @return mutable repository list
     */
    private List<BackupRepository> loadRepositoriesByRestrictVids(List<String> restrictToRepositoryVids) {
        // Nulls and vids of other types are dropped, and duplicates are collapsed, so two copies
        // of the same repository vid lead to one lookup.
        List<String> repoVids = restrictToRepositoryVids.stream()
            .filter(Objects::nonNull)
            .filter(vid -> InventoryUtils.is(ResourceConstants.TYPE.BACKUP_REPOSITORY, vid))
            .distinct()
            .toList();
        if (repoVids.isEmpty()) {
            return new ArrayList<>();
        }

        // Copied into an ArrayList so that collectRepoTreeView can call removeIf on the result.
        return new ArrayList<>(InventoryUtils.get(gr, repoVids));
    }

    /**
     * A null list is treated as empty and no filters return the list unchanged. Otherwise a
     * repository is kept only if it matches every criterion, and the result is an unmodifiable
     * list from Stream.toList.
     */
    private List<BackupRepository> filterRepositoriesByAdditionalFilters(
        List<BackupRepository> repositories,
        List<DataFilterCriterion> additionalFilters) {
        if (repositories == null) {
            repositories = Collections.emptyList();
        }

        if (additionalFilters == null || additionalFilters.isEmpty()) {
            return repositories;
        }

        return repositories.stream()
            .filter(repository -> matchesAllFilters(repository, additionalFilters))
            .toList();
    }

    /**
     * AND across criteria: the first criterion that fails rejects the repository.
     */
    private boolean matchesAllFilters(BackupRepository repository, List<DataFilterCriterion> filters) {
        for (DataFilterCriterion filter : filters) {
            if (!matchesFilter(repository, filter)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The criterion type is checked for EQ before its name is parsed, so a non-EQ criterion fails
     * before an unknown name would. A null or unknown name becomes FeatureNotSupportedException
     * with the cause attached.
     */
    private boolean matchesFilter(BackupRepository repository, DataFilterCriterion filter) {
        if (filter == null) {
            throw new FeatureNotSupportedException("Unsupported filter: null");
        }

        validateEqFilter(filter);

        ApiConstants.INVENTORY_ADDITIONAL_FILTER_NAME filterName;
        try {
            filterName = ApiConstants.INVENTORY_ADDITIONAL_FILTER_NAME.valueOf(filter.getName());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new FeatureNotSupportedException("Unsupported filter: " + filter, e);
        }

        switch (filterName) {
            case LOCATION_ENABLED:
				return matchesLocationEnabled(repository, filter);

            case LOCATION_ID:
				return matchesLocationId(repository, filter);

            case RANSOMWARE_SCAN_STATUS:
				return matchesRansomwareStatus(repository, filter);

            default:
                throw new FeatureNotSupportedException("Unsupported filter: " + filter);
        }
    }

    /**
     * A null type is rejected, as is every type other than EQ.
     */
    private void validateEqFilter(DataFilterCriterion filter) {
        if (filter.getType() == null || !DataFilterCriterion.TYPE.EQ.equals(filter.getType())) {
            throw new FeatureNotSupportedException("Unsupported filter: " + filter);
        }
    }

    /**
     * BooleanUtils.toBoolean treats true, on, yes, y and t, in any case, as true and everything
     * else, including null, as false. The repository matches when its enableLocation value equals
     * that result.
     */
    private boolean matchesLocationEnabled(BackupRepository repository, DataFilterCriterion filter) {
        boolean expected = BooleanUtils.toBoolean(filter.getValue());
        return expected == repository.getEnableLocation();
    }

    /**
     * The value is trimmed and parsed, so " 42 " expects location id 42. A blank or non-numeric
     * value throws, and a repository without a location never matches.
     */
    private boolean matchesLocationId(BackupRepository repository, DataFilterCriterion filter) {
        String raw = filter.getValue();
        if (StringUtils.isBlank(raw)) {
            throw new FeatureNotSupportedException("Unsupported filter: LOCATION_ID requires a numeric value");
        }

        long expectedId;
        try {
            expectedId = Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            throw new FeatureNotSupportedException("Unsupported filter: LOCATION_ID value is not a number", e);
        }

        Long actualId = repository.getLocation() != null ? repository.getLocation().getId() : null;
        return Long.valueOf(expectedId).equals(actualId);
    }

    /**
     * A repository matches when any of its backup objects has the expected status, so a repository
     * with no objects does not match. If loading the objects or evaluating a status throws, a
     * warning is logged and the repository is excluded.
     */
    private boolean matchesRansomwareStatus(BackupRepository repository, DataFilterCriterion filter) {
        ApiConstants.RANSOMWARE_SCAN_STATUS expectedStatus = DtoHelperService.convertTo(
            ApiConstants.RANSOMWARE_SCAN_STATUS.class,
            filter.getValue());

        try {
            List<BackupObject> backupObjects = backupObjectService.getByRepository(repository, null, true);
            return backupObjects.stream()
                .anyMatch(backupObject -> hasMatchingRansomwareStatus(backupObject, expectedStatus));
        } catch (Exception e) {
            log.warn("Failed to evaluate ransomware scan status filter for repository id={}", repository != null ?
                repository.getId(): null, e);
            return false;
        }
    }

    /**
     * A BackupObjectServiceException counts as no match for this object. Other exceptions pass up
     * to matchesRansomwareStatus, which excludes the whole repository.
     */
    private boolean hasMatchingRansomwareStatus(BackupObject backupObject,
                                                ApiConstants.RANSOMWARE_SCAN_STATUS expectedStatus) {
        try {
            ApiConstants.RANSOMWARE_SCAN_STATUS actualStatus = backupDtoConverter.getBackupObjectRansomwareScanStatus(backupObject);
            return expectedStatus.equals(actualStatus);
        } catch (BackupObjectServiceException e) {
            return false;
        }
    }
}
