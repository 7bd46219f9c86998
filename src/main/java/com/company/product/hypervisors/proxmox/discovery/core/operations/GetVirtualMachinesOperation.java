package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The Get virtual machines operation.
 */
@Component("ProxmoxGetVirtualMachinesOperation")
public class GetVirtualMachinesOperation extends AbstractProxmoxDiscoveryOperation {

    /** Largest vmId that is still 9 digits. Used to split prefix search into digit-count ranges. */
    private static final long PROXMOX_MAX_VM_ID = 999_999_999L;

    @Autowired
    private GenericResolver gr;

    /**
     * Run get virtual machines response.
     *
     * @param request the request
     * @return the get virtual machines response
     * @throws ProxmoxDiscoveryServiceException the ProxmoxDiscoveryServiceException
     */
    @SuppressWarnings("JpaQueryApiInspection")
    public List<VirtualMachine> run(final GetVirtualMachinesRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            // Stays empty when the identification method is neither NAME nor ID.
            List<VirtualMachine> result = Collections.emptyList();
            String attribute = null;
            switch (request.getIdentificationMethod()) {
                case NAME:
                    attribute = "name";
                    break;
                case ID:
                    // ID searches return here and never reach the attribute switch below.
                    return findByVmId(request);
                default: //do nothing
                    break;
            }
            if (attribute != null) {
                final String searchString = request.getSearchString();
                switch (request.getIdentificationMethodOptions()) {
                    case EQUALS:
                        result = gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, new Object[]{attribute, searchString});
                        break;
                    case CONTAINS:
                        result = gr.searchByPartialSortedByName(VirtualMachine.class, attribute, searchString);
                        break;
                    case STARTS_WITH:
                        result = gr.searchByStartingSortedByName(VirtualMachine.class, attribute, searchString);
                        break;
                    case ENDS_WITH:
                        result = gr.searchByEndingSortedByName(VirtualMachine.class, attribute, searchString);
                        break;
                    default:
                        // This is thrown inside the try, so the caller receives it wrapped in a
                        // ProxmoxDiscoveryServiceException.
                        throw new FeatureNotSupportedException("Unsupported option: " + request.getIdentificationMethodOptions());
                }
            }
            return result;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Finds VMs by vmId, respecting the request's identification method option.
     *
     * <p>EQUALS and STARTS_WITH require a numeric search string and query the database;
     * CONTAINS and ENDS_WITH are matched in memory against the vmId of every VM.</p>
     *
     * @param request the request
     * @return the matching VMs
     */
    private List<VirtualMachine> findByVmId(final GetVirtualMachinesRequest request) {
        // Surrounding blanks are trimmed and null becomes "". With an empty string, CONTAINS and
        // ENDS_WITH match every VM, while STARTS_WITH and EQUALS match none.
        final String searchString = StringUtils.trimToEmpty(request.getSearchString());
        final GetVirtualMachinesRequest.IDENTIFICATION_METHOD_OPTIONS option = request.getIdentificationMethodOptions();

        if (option == GetVirtualMachinesRequest.IDENTIFICATION_METHOD_OPTIONS.EQUALS) {
            // A non-numeric or out-of-range string gives an empty list, not an error. A leading
            // sign is accepted, so "+12" finds vmId 12.
            final Long vmId = this.parseVmId(searchString);
            return vmId == null ? Collections.emptyList() : this.findByVmIdEquals(vmId);
        }

        if (option == GetVirtualMachinesRequest.IDENTIFICATION_METHOD_OPTIONS.STARTS_WITH) {
            return this.findByVmIdPrefix(searchString);
        }

        //CONTAINS / ENDS_WITH are matched in memory against all VMs
        final List<VirtualMachine> matchingVms = new ArrayList<>();
        // Every VM is loaded and tested, so the cost grows with the whole inventory.
        for (final VirtualMachine vm : gr.getAllSortedByName(VirtualMachine.class)) {
            if (this.vmIdMatches(String.valueOf(vm.getVmId()), searchString, option)) {
                matchingVms.add(vm);
            }
        }
        return matchingVms;
    }

    private List<VirtualMachine> findByVmIdEquals(final Long vmId) {
        return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, new Object[]{"vmId", vmId});
    }

    /**
     * Runs a STARTS_WITH search as range queries instead of LIKE. Splits the prefix into digit-count
     * classes using base-10 arithmetic, e.g. "12" becomes
     * {@code (12 AND 12), (120 AND 129), (1200 AND 1299), ...} up to {@link #PROXMOX_MAX_VM_ID}.
     * The ranges are combined with OR and the result is sorted by name.
     *
     * @param prefix the numeric prefix (e.g. "12")
     * @return matching VMs; empty for a non-numeric or out-of-range prefix
     */
    private List<VirtualMachine> findByVmIdPrefix(final String prefix) {
        // The pattern rejects an empty string and signs, both of which Long.valueOf would
        // otherwise accept or fail on differently.
        if (!prefix.matches("[0-9]+")) {
            return Collections.emptyList();
        }
        // The string is all digits but may still exceed the long range, for example a 20-digit
        // prefix.
        final Long prefixValue = this.parseVmId(prefix);
        if (prefixValue == null) {
            return Collections.emptyList();
        }
        // A vmId printed as a number never has a leading zero, so only "0" itself can match.
        if (prefix.startsWith("0")) {
            return "0".equals(prefix) ? this.findByVmIdEquals(0L) : Collections.emptyList();
        }
        // A prefix above 999,999,999 has ten or more digits, so no vmId up to the maximum can
        // start with it.
        if (prefixValue > PROXMOX_MAX_VM_ID) {
            return Collections.emptyList();
        }
        final List<FilterCriterion> ranges = new ArrayList<>();
        long low = prefixValue;
        long high = prefixValue;
        // Prefix 12 gives [12,12], [120,129] and so on up to [120000000,129999999]. The next low
        // value, 1,200,000,000, exceeds the maximum and ends the loop after 8 ranges. Prefix 5
        // gives 9 ranges. long arithmetic keeps high from overflowing here.
        while (low <= PROXMOX_MAX_VM_ID) {
            ranges.add(FilterCriterion.create("vmId", FilterCriterion.TYPE.BETWEEN,
                    Arrays.asList(low, Math.min(high, PROXMOX_MAX_VM_ID))));
            low *= 10L;
            high = high * 10L + 9L;
        }
        final FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.OR).setCriteria(ranges);
        final List<VirtualMachine> matchingVms = new ArrayList<>(
                gr.getListNoTotalCount(VirtualMachine.class, Filter.create(criterion)).getList());
        // The OR query returns rows without a name order, so they are sorted here
        // case-insensitively to match the other search branches.
        matchingVms.sort((vm1, vm2) -> vm1.getName().compareToIgnoreCase(vm2.getName()));
        return matchingVms;
    }

    /**
     * From findByVmId, only CONTAINS and ENDS_WITH reach this method, because STARTS_WITH is
     * handled by range queries. EQUALS would throw.
     */
    private boolean vmIdMatches(final String vmId, final String searchString,
                                final GetVirtualMachinesRequest.IDENTIFICATION_METHOD_OPTIONS option) {
        switch (option) {
            case CONTAINS:
                return vmId.contains(searchString);
            case STARTS_WITH:
                return vmId.startsWith(searchString);
            case ENDS_WITH:
                return vmId.endsWith(searchString);
            default:
                throw new FeatureNotSupportedException("Unsupported option: " + option);
        }
    }

    /**
     * Returns null when the string is not a valid long, so callers treat that as no match.
     */
    private Long parseVmId(final String searchString) {
        try {
            return Long.valueOf(searchString);
        } catch (final NumberFormatException e) {
            return null;
        }
    }
}
