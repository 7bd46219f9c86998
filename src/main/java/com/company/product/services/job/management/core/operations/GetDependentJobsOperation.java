/*
 * Finds which jobs reference any of the request's inventory vids, returning matching job and vid
 * pairs. For each vid, resolveFilterClosure looks up the inventory item and builds a callback
 * chosen by the item's kind. The callback answers whether a collection of vids touches that item.
 * Every candidate job except the excluded one is then passed, with the vid and that callback, to
 * CheckJobContainsReferencesOperation. Jobs it reports as referencing the vid are collected. Any
 * failure along the way is rethrown as a JobServiceException.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteClosure2;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesRequest;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesResponse;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class GetDependentJobsOperation {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private TapeBackupService tapeBackupService;
    @Autowired
    private CheckJobContainsReferencesOperation checkJobContainsReferencesOperation;


    /**
     * The transaction is read-only, and noRollbackFor Throwable keeps a failure here from marking
     * a surrounding transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public GetDependentJobsResponse run(GetDependentJobsRequest request) throws JobServiceException {
        try {
            // without any vids there is nothing that could block a job
            if (request.getVidList () == null || request.getVidList ().isEmpty ()) {
                // A null or empty vid list returns the empty response before any job is loaded.
                return GetDependentJobsResponse.empty ();
            }

            List<Job> allJobs;
            
            if (request.getFilterJobType() != null) {
                // When a job type filter is given, only jobs whose "type" property equals it are
                // loaded, sorted by name; otherwise all jobs are loaded, sorted the same way.
                allJobs = gr.getSortedByName (Job.class, "type", request.getFilterJobType());
            } else {
                allJobs = gr.getAllSortedByName (Job.class);
            }

            // The excluded job is only ever compared by id inside the loop, so a job with the same
            // id as the request's job is skipped.
            Job excludeJob = gr.reattach (request.getExcludeJob ());
            Job.FILTER_TYPE filter = request.getFilter ();

            // blockingJobs and blockingVids are parallel lists, where index i of each is one
            // match. A job referencing two vids appears twice. For example, vids [a, b] and job J
            // referencing both give jobs [J, J] and vids [a, b].
            List<Job> blockingJobs = new ArrayList<> (5);
            List<String> blockingVids = new ArrayList<> (request.getVidList ().size ());

            // The callback is resolved once per vid and reused for every job, so item lookups and
            // backup object queries are not repeated per job.
            for (final String vid : request.getVidList ()) {
                // resolve of the corresponding callback
                ExecuteClosure2<Collection<String>> closure = resolveFilterClosure (vid);

                for (final Job job : allJobs) {
                    if (excludeJob != null && excludeJob.getId ().equals (job.getId ())) continue;

                    // Current info is never requested, and schedule info is included unless the
                    // request asks to exclude it.
                    CheckJobContainsReferencesRequest checkRequest = new CheckJobContainsReferencesRequest ()
                                                                        .setJob (job)
                                                                        .setVid (vid)
                                                                        .setIncludeCurrentInfo(false)
                                                                        .setIncludeScheduleInfo (!request.isExcludeScheduleInfo())
                                                                        .setFilter (filter)
                                                                        .setCallback (closure);

                    CheckJobContainsReferencesResponse checkResponse = checkJobContainsReferencesOperation.run(checkRequest);
                    if (checkResponse.isContainsReferences()) {
                        blockingJobs.add (job);
                        blockingVids.add (vid);
                    }
                }
            }

            return new GetDependentJobsResponse (blockingVids, blockingJobs);
        } catch (Throwable t) {
            // Every Throwable, runtime errors included, is wrapped, so callers only see
            // JobServiceException.
            throw new JobServiceException(t);
        }
    }

    /**
     * The branch order matters. The vid-based discovery item, backup/VM and storage checks run
     * before the instance-based tape device check, and any other item that resolved falls through
     * to the parent-hierarchy callback. An unresolved item that matches none of the vid checks
     * yields null. The callbacks return a Boolean cast to the generic result type.
     */
    private ExecuteClosure2<Collection<String>> resolveFilterClosure (String vid) throws BackupObjectServiceException, TapeBackupServiceException {
        ExecuteClosure2<Collection<String>> closure = null;

        Identifiable item = (Identifiable) InventoryUtils.get (gr, vid);

        // create closure for the discovery item
        if (InventoryTypeService.isDiscoveryItem (vid)) {
            closure = createFilterClosureForDiscoveryItem ((DiscoveryItem) item);
            // for backups and seletected backup vms
        } else if (InventoryTypeService.isBackup(vid) || InventoryTypeService.isVm(vid)) {
            closure = createFilterClosureForItemWithSavepoints (item);
            // for any storage
        } else if (InventoryTypeService.isStorage(vid)) {
            closure = createFilterClosureForStorage (item);
            // if for any tape device
        } else if (item instanceof TapeDevice) {
            closure = createFilterClosureForTapeDevice((TapeDevice) item);
            // for everything else
        } else if (item != null) {
            closure = createFilterClosureForLu (vid);
        }
        return closure;
    }

    /**
     * This callback matches when the target vid is an ancestor of a checked item. Each entry may
     * hold several vids separated by commas. For example, the entry "x,y" returns TRUE if y
     * resolves to a Hierarchical item whose parent set contains the target vid. Non-hierarchical
     * or unresolved entries are ignored.
     */
    private ExecuteClosure2<Collection<String>> createFilterClosureForLu (final String vid) {
        ExecuteClosure2<Collection<String>> closure = new ExecuteClosure2<Collection<String>> () {
            @Override
            public <T> T execute (Collection<String> vidList) {
                for (String checkVid : vidList) {
                    for (String item : checkVid.split (",")) {
                        Identifiable checkItem = (Identifiable) InventoryUtils.get (gr, item);
                        if (checkItem != null && checkItem instanceof Hierarchical) {
                            Set<String> parentVidSet = CommonUtils.getParents ((Hierarchical) checkItem);
                            if (parentVidSet.contains (vid)) return (T) Boolean.TRUE;
                        }
                    }
                }

                return (T) Boolean.FALSE;
            }
        };
        
        return closure;
    }

    /**
     * A checked vid matches if it is one of the backup objects tied to this device, or the vid of
     * the device's default media pool.
     */
    private ExecuteClosure2<Collection<String>> createFilterClosureForTapeDevice (final TapeDevice device) throws TapeBackupServiceException {
        ExecuteClosure2<Collection<String>> closure = null;

        List<String> boVidList = tapeBackupService.getListBoVidsByTapeDevice(device);
        TapeMediaPool tapeMediaPool = device.getDefaultMediaPool();
        final String mpVid = tapeMediaPool != null ? InventoryTypeService.toVid(device.getDefaultMediaPool()) : null;

        // No callback is built, and null is returned, when the device has neither backup objects
        // nor a default media pool.
        if (!boVidList.isEmpty () || mpVid != null) {
            // The list is copied into a HashSet so each lookup inside the callback is constant
            // time.
            final Set<String> boVidSet = new HashSet<> (boVidList);
            closure = new ExecuteClosure2<Collection<String>> () {
                @Override
                public <T> T execute (Collection<String> vidList) {
                    for (String vid : vidList) {
                        if (boVidSet.contains (vid) || (mpVid != null && mpVid.equals(vid))) {
                            return (T) Boolean.TRUE;
                        }
                    }

                    return (T) Boolean.FALSE;
                }
            };
        }

        return closure;
    }

    /**
     * Only backup repositories and tape cartridges get a callback. Any other storage, or one with
     * no backup objects, yields null.
     */
    private ExecuteClosure2<Collection<String>> createFilterClosureForStorage (Identifiable item) throws BackupObjectServiceException {
        ExecuteClosure2<Collection<String>> closure = null;
        // add boVid only if the storage is a BackupRepository or a TapeCartridge
        if (item instanceof BackupRepository || item instanceof TapeCartridge) {
            List<String> boVidList;
            if (item instanceof TapeCartridge) {
                // The backup object vid source depends on the storage kind: cartridges ask the
                // tape backup service, while repositories ask the backup object service.
                boVidList = tapeBackupService.getListBoVidsByTapeCartridge((TapeCartridge)item);
            } else {
                boVidList = backupObjectService.getVidsByRepository((BackupRepository) item);
            }

            if (!boVidList.isEmpty()) {
                final Set<String> boVidSet = new HashSet<>(boVidList);
                closure = new ExecuteClosure2<Collection<String>> () {
                    @Override
                    public <T> T execute (Collection<String> vidList) {
                        for (String vid : vidList) {
                            if (boVidSet.contains(vid)) {
                                return (T) Boolean.TRUE;
                            }
                        }

                        return (T) Boolean.FALSE;
                    }
                };
            }
        }

        return closure;
    }

    /**
     * Backups and VMs match through their savepoints. Items that do not implement HasSavepoints,
     * or have no savepoints, yield null.
     */
    private ExecuteClosure2<Collection<String>> createFilterClosureForItemWithSavepoints (Identifiable item) {
        ExecuteClosure2<Collection<String>> closure = null;
        if (item instanceof HasSavepoints) {
            List<Savepoint> savepoints = ((HasSavepoints) item).getSavepoints ();

            if (!savepoints.isEmpty ()) {
                // Savepoints are converted to vids once, up front, so the callback only does set
                // lookups.
                final Set<String> savepointVidSet = savepoints.stream ().map (InventoryTypeService::toVid).collect (Collectors.toSet ());

                closure = new ExecuteClosure2<Collection<String>> () {
                    @Override
                    public <T> T execute (Collection<String> vidList) {
                        for (String vid : vidList) {
                            if (savepointVidSet.contains (vid)) {
                                return (T) Boolean.TRUE;
                            }
                        }

                        return (T) Boolean.FALSE;
                    }
                };
            }
        }

        return closure;
    }

    /**
     * A null item yields a null callback. Otherwise each checked vid is resolved, and the callback
     * matches when a Hierarchical one shares this item's discovery item. Unresolved or
     * non-hierarchical vids are skipped.
     */
    private ExecuteClosure2<Collection<String>> createFilterClosureForDiscoveryItem (DiscoveryItem di) {
        final DiscoveryItem discoveryItem = di;
        ExecuteClosure2<Collection<String>> closure = discoveryItem == null ? null : new ExecuteClosure2<Collection<String>> () {
            @Override
            public <T> T execute (Collection<String> vidList) {
                for (String vid : vidList) {
                    Identifiable childItem = (Identifiable) InventoryUtils.get (gr, vid);
                    if (childItem instanceof Hierarchical) {
                        if (discoveryItem.sharesSameDiscoveryItem((Hierarchical) childItem)) return (T) Boolean.TRUE;
                    }
                }

                return (T) Boolean.FALSE;
            }
        };

        return closure;
    }
}
