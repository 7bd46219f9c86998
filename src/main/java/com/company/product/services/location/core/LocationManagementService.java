/*
 * Keeps Location records and reports on them, with every read and write going through the shared
 * GenericResolver. Save and the coordinate lookups round latitude and longitude the same way, so
 * an exact equality query finds a stored location. Removal checks, the per-tenant blocking scan
 * and the repository count all find references through one OR filter, which matches a repository
 * whose location or locationDesired equals the location. The multitenant methods wrap their
 * queries in RunAsClosure, either for each local tenant or as the master system. The map status
 * list joins mining rows with per-savepoint scan statuses, and the threat statistics combine
 * undismissed event counts with one aggregated savepoint row.
 */
package com.company.product.services.location.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.threat.dto.ThreatStatisticDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.location.dto.ExtendedLocationDto;
import com.company.product.api.services.location.dto.LocationDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.datasecurity.threat.mining.ThreatDataMiningDao;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.location.core.call.SaveLocationRequest;
import com.company.product.services.location.core.model.Location;
import com.company.product.services.location.mining.LocationDataMiningDao;
import com.company.product.services.location.mining.dto.ExtendedLocationMiningDto;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocationManagementService {

    /**
     * Package-private resolver used for every query and write in this class, including the ones
     * made inside anonymous closures.
     */
    @Autowired
    GenericResolver gr;

    @Autowired
    private LocationDataMiningDao locationDataMiningDao;

    @Autowired
    private ThreatDataMiningDao threatDataMiningDao;

    @Autowired
    private InventoryNodeService inventoryNodeService;

    /**
     * Creates or updates a location inside one gr.write block and returns its id; any failure,
     * including one from the resolver, is wrapped in LocationManagementServiceException.
     */
    public Long save(SaveLocationRequest request) throws LocationManagementServiceException {
        try {
            // A one-element array carries the id out of the lambda, because a captured local
            // variable cannot be reassigned inside it.
            Long[] result = new Long[1];

            gr.write(() -> {
                DateTime now = DatetimeUtils.getCurrentDatetime();

                boolean isNew =  !ValidationUtils.isValidId(request.getId());

                // Only a new location gets an added timestamp; an existing one is loaded so its
                // original added value is kept while updated is set to now.
                Location location = isNew ? new Location().setAdded(now)
                        : gr.get(Location.class, request.getId());

                // For a new location the id is reset to null, so an invalid id sent in the request
                // is never stored. Both coordinates are rounded the same way get and
                // isLocationExists round them.
                location.setId(isNew ? null : request.getId())
                        .setName(request.getName())
                        .setType(request.getType())
                        .setAddress(request.getAddress())
                        .setLatitude(normalizeCoordinate(request.getLatitude()))
                        .setLongitude(normalizeCoordinate(request.getLongitude()))
                        .setUpdated(now);

                // A new location starts with no master link. An update never touches
                // masterLocationId because the request carries no value for it.
                if (isNew) {
                    location.setMasterLocationId(null);
                }

                gr.save(location);

                // The id is read after gr.save, so for a new location this returns whatever id the
                // save left on the entity.
                result[0] = location.getId();
            });

            return result[0];
        }
        catch (Throwable t) {
            throw new LocationManagementServiceException(t);
        }
    }

    public void remove(Location location) throws LocationManagementServiceException {
        try {
            // Deletes without looking at repository references; canRemove is the method that
            // reports them.
            gr.remove(new Identifiable[] {location});
        }
        catch (Throwable t) {
            throw new LocationManagementServiceException(t);
        }
    }

    public OperationCheckResponse canRemove(Location location) throws LocationManagementServiceException {
        try {
            List<BackupRepository> repositories = getReferencingRepositories(location);
            // The referencing repositories go into the response, and removal is allowed only when
            // that list is empty.
            return new OperationCheckResponse(repositories, null, repositories.isEmpty());
        }
        catch (Throwable t) {
            throw new LocationManagementServiceException(t);
        }
    }

    /**
     * Fetches a location by coordinates.
     * @param latitude the latitude of a location
     * @param longitude the longitude of a location
     * @return location by specified coordinates
     * @throws LocationManagementServiceException
     */
    public Location get(double latitude, double longitude) throws LocationManagementServiceException {
        try {
            // Both coordinates are rounded as in save, so a stored location is found by an exact
            // match on the two attributes.
            return gr.getSingleByAttribute(Location.class, null,
                        "latitude", normalizeCoordinate(latitude), "longitude", normalizeCoordinate(longitude));
        }
        catch (Throwable t) {
            throw new LocationManagementServiceException(t);
        }
    }

    public boolean isLocationExists(double latitude, double longitude) {
        // Uses the same rounding as get, but this method does not wrap resolver failures in
        // LocationManagementServiceException.
        return gr.exists(Location.class, "latitude", normalizeCoordinate(latitude), "longitude", normalizeCoordinate(longitude));
    }

    public double normalizeCoordinate(double value) {
        // Rounds to six decimal places with HALF_UP. BigDecimal.valueOf goes through
        // Double.toString, so 12.3456785 becomes 12.345679, and -1.0000005 becomes -1.000001
        // because HALF_UP rounds away from zero.
        return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP).doubleValue();
    }


    /**
     * Is location created (and managing) by the master tenant?
     */
    public boolean isManagedByMaster(Location location) {
        // Null-safe: a null location counts as not managed by master.
        return location != null && location.isManagedByMaster();
    }

    public boolean hasRepositoryReferences(Location location) {
        // Returns false for a null or unsaved location without running a query.
        if (location == null || location.getId() == null) {
            return false;
        }
        return !getReferencingRepositories(location).isEmpty();
    }

    /**
     * Collects inventory nodes for repositories in local tenants that still use the tenant copy of
     * a master location. It returns an empty array outside multitenant mode, on a non-master
     * tenant, or when the master location is null or has no id.
     */
    public InventoryNode[] getLocalTenantBlockingInventoryNodes(Location masterLocation) throws LocationManagementServiceException {
        try {
            if ( !MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
                return new InventoryNode[0];
            }

            final Location safeMasterLocation = masterLocation;
            // The id is held in a final local so the anonymous closure below can capture it.
            final Long masterLocationId = safeMasterLocation == null ? null : safeMasterLocation.getId();
            if (masterLocationId == null) {
                return new InventoryNode[0];
            }

            List<InventoryNode> blockingItems = new ArrayList<>();
            for (Tenant tenant : gr.getAll(Tenant.class)) {
                // Remote tenants are skipped; only local tenants are searched.
                if (tenant.isRemoteTenant()) {
                    continue;
                }

                // The closure runs through runAsSystem with the tenant's UUID, so the lookup by
                // masterLocationId and the repository query are made for that tenant.
                InventoryNode[] tenantBlockingItems = (InventoryNode[]) new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        Location tenantLocation = gr.getSingleByAttribute(Location.class, null,
                                "masterLocationId", masterLocationId);
                        // A tenant with no location linked to the master location adds nothing.
                        if (tenantLocation == null) {
                            return (T) new InventoryNode[0];
                        }

                        return (T) inventoryNodeService.get(false,
                                getReferencingRepositories(tenantLocation));
                    }
                }.runAsSystem(tenant.getUuid());

                // Results from each tenant are appended in the order gr.getAll returns the
                // tenants.
                if (tenantBlockingItems.length > 0) {
                    Collections.addAll(blockingItems, tenantBlockingItems);
                }
            }

            return blockingItems.toArray(new InventoryNode[0]);
        }
        catch (Throwable t) {
            throw new LocationManagementServiceException(t);
        }
    }

    public List<BackupRepository> getReferencingRepositories(Location location) {
        // A null or unsaved location gives a new, mutable empty list and no query is run.
        if (location == null || location.getId() == null) {
            return new ArrayList<>();
        }
        // A repository counts as a reference when either its location or its locationDesired
        // equals this location.
        return gr.getList(BackupRepository.class, createRepositoryReferenceFilter(location)).getList();
    }

    public String getLocationNameInMasterTenant(double latitude, double longitude) {
        // Returns null when multitenancy is off. Otherwise it looks up the master tenant's
        // location at these coordinates and returns its name, or null if there is none.
        if ( !MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return null;
        }

        return (String) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The lookup runs inside a read block on gr, nested in the master-system closure.
                // runAsMasterSystemNoException is the variant called here, without a checked
                // exception.
                return (T) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        // get rounds the coordinates itself, so the raw values are passed straight
                        // through.
                        Location masterLocation = get(latitude, longitude);
                        if (masterLocation == null) {
                            return null;
                        }
                        return (T) masterLocation.getName();
                    }
                });
            }
        }.runAsMasterSystemNoException();
    }

    public int countLocations() {
        return gr.getInstanceCount(Location.class);
    }


    /**
     * Gets a extended location information including threat statistics info and location properties.
     * @return Extended location information.
     * @throws LocationManagementServiceException
     */
    public List<ExtendedLocationDto> getExtendedLocationInfo() throws LocationManagementServiceException {
        try {
            // Builds one map entry per location id found in the mining rows. ERROR wins if any
            // savepoint there is infected, then GOOD if any is clean or has no threat detected,
            // otherwise NEUTRAL.
            List<ExtendedLocationMiningDto> miningDtoList = this.locationDataMiningDao.getExtendedLocationMiningInfo();

            // groupingBy collects into a HashMap, so the result order follows map iteration, not
            // query order. A row with a null location id makes groupingBy throw, and that
            // exception is wrapped like any other failure.
            Map<Long, List<ExtendedLocationMiningDto>> repositoriesByLocation = miningDtoList.stream()
                    .collect(Collectors.groupingBy(ExtendedLocationMiningDto::getLocationId));

            // Savepoint ids are gathered across all locations so the status query runs only once.
            List<Long> allSavepointIds = miningDtoList.stream()
                    .map(ExtendedLocationMiningDto::getSavepointId)
                    .distinct()
                    .collect(Collectors.toList());

            Map<Long, Integer> statusBySavepointId = new HashMap<>();
            // Each row pairs a savepoint id with a status ordinal; a later row for the same id
            // overwrites an earlier one.
            for (Object[] row : locationDataMiningDao.scanEffectiveStatusPerSavepoints(allSavepointIds)) {
                putSavepointStatusRow(statusBySavepointId, row);
            }

            List<ExtendedLocationDto> result = new ArrayList<>();
            for (Map.Entry<Long, List<ExtendedLocationMiningDto>> entry : repositoriesByLocation.entrySet()) {
                Long locationId = entry.getKey();
                List<ExtendedLocationMiningDto> miningDtos = entry.getValue();

                ExtendedLocationDto extendedLocationDto = new ExtendedLocationDto();

                // Name, address and coordinates come from the first row of the group, which relies
                // on every row of one location carrying the same values.
                ExtendedLocationMiningDto miningDto = miningDtos.get(0);

                // Get the map feature label at the location's coordinates
                String featureLabel = MapFeatureLabelRegistry.featureLabelAt(miningDto.getLatitude(), miningDto.getLongitude());

                // Create default location object
                LocationDto locationDto = new LocationDto();
                locationDto.setId(locationId).setName(miningDto.getLocationName())
                        .setAddress(MapFeatureLabelRegistry.toRegisteredAddress(miningDto.getLocationAddress(), featureLabel))
                        .setLatitude(miningDto.getLatitude()).setLongitude(miningDto.getLongitude());

                extendedLocationDto.setLocation(locationDto);

                // Example: savepoint 5 is infected and savepoint 7 is clean, so infected is 1 and
                // clean is 1. The status is ERROR because the infected count is checked first.
                ThreatStatisticDto response = aggregateThreatCountsForSavepoints(miningDtos, statusBySavepointId);

                if (response.getInfectedCount() > 0) {
                    extendedLocationDto.setStatus(ExtendedLocationDto.LOCATION_STATUS.ERROR);
                } else if (response.getNoThreatDetectedCount() > 0 || response.getCleanCount() > 0) {
                    extendedLocationDto.setStatus(ExtendedLocationDto.LOCATION_STATUS.GOOD);
                } else {
                    extendedLocationDto.setStatus(ExtendedLocationDto.LOCATION_STATUS.NEUTRAL);
                }

                result.add(extendedLocationDto);
            }

            return result;
        }
        catch (Throwable t) {
            throw new LocationManagementServiceException(t);
        }
    }


    /**
     * Counts distinct savepoints at this location by their effective scan status.
     */
    private ThreatStatisticDto aggregateThreatCountsForSavepoints(List<ExtendedLocationMiningDto> miningDtos,
            Map<Long, Integer> statusBySavepointId) {
        // Statuses are compared by enum ordinal because the map stores ints, so reordering
        // SCAN_STATUS would change which counter a row lands in.
        final int infectedOrd = SavepointRansomwareScan.SCAN_STATUS.INFECTED.ordinal();
        final int noThreatOrd = SavepointRansomwareScan.SCAN_STATUS.NO_THREAT_DETECTED.ordinal();
        final int cleanOrd = SavepointRansomwareScan.SCAN_STATUS.CLEAN.ordinal();

        int infected = 0;
        int noThreat = 0;
        int clean = 0;

        // Ids are made distinct so a savepoint that appears in several rows, such as under two
        // repositories, is counted once.
        List<Long> distinctSavepointIds = miningDtos.stream()
                .map(ExtendedLocationMiningDto::getSavepointId)
                .distinct()
                .collect(Collectors.toList());

        for (Long savepointId : distinctSavepointIds) {
            Integer ord = statusBySavepointId.get(savepointId);
            // A savepoint with no status row is left out of every count, so a location where none
            // have one ends up NEUTRAL.
            if (ord == null) {
                continue;
            }
            // Any ordinal other than these three, such as a not-scanned status, is ignored here.
            if (ord == infectedOrd) {
                infected++;
            } else if (ord == noThreatOrd) {
                noThreat++;
            } else if (ord == cleanOrd) {
                clean++;
            }
        }

        ThreatStatisticDto response = new ThreatStatisticDto();
        response.setInfectedCount(infected);
        response.setNoThreatDetectedCount(noThreat);
        response.setCleanCount(clean);
        return response;
    }

    /**
     * Parses one row from {@link LocationDataMiningDao#scanEffectiveStatusPerSavepoints(List)}.
     */
    private static void putSavepointStatusRow(Map<Long, Integer> statusBySavepointId, Object[] row) {
        // A null, short or null-valued row is skipped without any error.
        if (row == null || row.length < 2 || row[0] == null || row[1] == null) {
            return;
        }
        // Any Number type is accepted, so Long, Integer, BigInteger or BigDecimal columns all
        // work; a non-numeric value is dropped.
        if (row[0] instanceof Number && row[1] instanceof Number) {
            statusBySavepointId.put(((Number) row[0]).longValue(), ((Number) row[1]).intValue());
        }
    }

    /**
     * Only repositories at this location with enableLocation true are counted. The total issues
     * are summed from one event count query per repository, and the savepoint counts come from one
     * aggregated mining row.
     */
    public ThreatStatisticDto getThreatStatisticsByLocationId(Long locationId) throws LocationManagementServiceException {
        try {
            int infectedSavepointCount = 0;
            int noThreatSavepointCount = 0;
            int cleanSavepointCount = 0;
            int notScannedSavepointCount = 0;
            int issueAlarmCount = 0;

            List<BackupRepository> brList = gr.getMultipleByAttribute(BackupRepository.class, null,
                    "location.id", locationId, "enableLocation", true);

            List<Long> backupRepositoryIds = brList.stream().map(BackupRepository::getId).collect(Collectors.toList());

            List<String> eventRelatedVid1 = new ArrayList<>();
            for (BackupRepository br: brList){
                List<FilterCriterion> eventCris = new ArrayList<>();
                // An event matches when its source is RANSOMWARE_SCAN or its name equals the
                // literal "infected1", combined with AND on not dismissed and on related vid1.
                FilterCriterion sourceCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.OR)
                        .setCriteria(new FilterCriterion[] {
                                new FilterCriterion().setName(EventFilter.SOURCE.getField())
                                        .setType(FilterCriterion.TYPE.EQ)
                                        .setValue(ApiConstants.EVENT_SOURCE.RANSOMWARE_SCAN.ordinal()),
                                new FilterCriterion().setName(EventFilter.NAME.getField())
                                        .setType(FilterCriterion.TYPE.EQ)
                                        .setValue("infected1")
                                });

                FilterCriterion dismissCriterion = new FilterCriterion().setName(EventFilter.DISMISSED.getField())
                        .setType(FilterCriterion.TYPE.EQ).setValue(false);

                FilterCriterion relatedVid1Criterion = new FilterCriterion().setName(EventFilter.RELATEDVID1.getField())
                        .setType(FilterCriterion.TYPE.EQ).setValue(InventoryTypeService.toVid(br));

                eventCris.add(sourceCriterion);
                eventCris.add(dismissCriterion);
                eventCris.add(relatedVid1Criterion);

                // The vids are returned in the same order as brList, one for each repository
                // counted.
                eventRelatedVid1.add(InventoryTypeService.toVid(br));

                issueAlarmCount += gr.getInstanceCount(Event.class, Filter.create(eventCris)).intValue();
            }

            // With no repositories the mining query is skipped, so all four savepoint counts stay
            // zero.
            if (!backupRepositoryIds.isEmpty()) {
                List<Object[]> result = threatDataMiningDao.getThreatStatisticData(backupRepositoryIds);
                // More than one row breaks the single aggregated row this method expects; the
                // exception is wrapped like any other failure.
                if (result.size() > 1) {
                    throw new IllegalStateException(
                            "ThreatDataMiningDao.getThreatStatisticData must return a single aggregated row, got " + result.size());
                }
                if (!result.isEmpty()) {
                    Object[] tuple = result.get(0);
                    // The columns are read in the order infected, no threat, clean, not scanned,
                    // each cast to BigInteger, and a null column counts as zero.
                    infectedSavepointCount += tuple[0] != null ? ((BigInteger) tuple[0]).intValue() : 0;
                    noThreatSavepointCount += tuple[1] != null ? ((BigInteger) tuple[1]).intValue() : 0;
                    cleanSavepointCount += tuple[2] != null ? ((BigInteger) tuple[2]).intValue() : 0;
                    notScannedSavepointCount += tuple[3] != null ? ((BigInteger) tuple[3]).intValue() : 0;
                }
            }

            return new ThreatStatisticDto().setTotalIssues(issueAlarmCount).setEventRelatedVid1(eventRelatedVid1)
                    .setInfectedCount(infectedSavepointCount)
                    .setNoThreatDetectedCount(noThreatSavepointCount)
                    .setCleanCount(cleanSavepointCount).setNotScannedCount(notScannedSavepointCount);
        }
        catch (Throwable t) {
            throw new LocationManagementServiceException(t);
        }
    }

    /**
     * Wraps the location and locationDesired equality checks in one OR criterion, which
     * getReferencingRepositories uses.
     */
    private Filter createRepositoryReferenceFilter(Location location) {
        return Filter.create(new FilterCriterion[] {
                new FilterCriterion().setType(FilterCriterion.TYPE.OR).setCriteria(Arrays.asList(
                        new FilterCriterion().setName("location").setType(FilterCriterion.TYPE.EQ).setValue(location),
                        new FilterCriterion().setName("locationDesired").setType(FilterCriterion.TYPE.EQ).setValue(location)))
        });
    }
}
