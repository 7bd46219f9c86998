/*
 * Builds per-NIC VLAN specs for a job, keyed by the same keys as the NIC-to-network-name mapping
 * it receives. The run path keys NICs by MAC and takes the VLAN behaviour from optional
 * network-mapping rules, falling back to the source NIC's tag. The recovery path keys NICs by
 * identifier and takes it from component mappings. Both paths index the target networks by name
 * and throw ProxmoxVlanNotSupportedException when a tag would land on a network that disallows
 * VLAN tagging. Entries with no target network name are left out of the result.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping;

import com.company.product.api.plugin.plugins.proxmox.job.common.ProxmoxNicVlanSpec;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualNic;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service("ProxmoxVlanMappingService")
public class ProxmoxVlanMappingService {

    /**
     * Convenience form with no rules and testing off, so every NIC inherits its source tag.
     */
    public Map<String, ProxmoxNicVlanSpec> buildVlanMapping(Collection<VirtualNic> sourceNics, Map<String, String> vnicMapping, List<Network> availableTargetNetworks) {
        return buildVlanMapping(sourceNics, vnicMapping, availableTargetNetworks, Collections.emptyMap(), false);
    }

    /**
     * Example: MAC "aa" maps to "vmbr1", its source tag is 10 and there is no rule, so the mode is
     * INHERIT and the effective tag is 10. That throws if vmbr1 disallows tagging, while a CLEAR
     * rule would make it null and pass.
     */
    public Map<String, ProxmoxNicVlanSpec> buildVlanMapping(Collection<VirtualNic> sourceNics, Map<String, String> vnicMapping, List<Network> availableTargetNetworks, Map<String, NetworkMapping> rulesByNic, boolean testing) {
        // An empty or null mapping yields an empty map before any network or NIC is indexed.
        if (vnicMapping == null || vnicMapping.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Network> networksByName = indexByName(availableTargetNetworks);
        Map<String, Integer> sourceTagsByMac = indexTagsByMac(sourceNics);
        Map<String, ProxmoxNicVlanSpec> result = new HashMap<>(vnicMapping.size());
        for (Map.Entry<String, String> entry : vnicMapping.entrySet()) {
            String mac = entry.getKey();
            String targetNetworkName = entry.getValue();
            if (targetNetworkName == null || targetNetworkName.isEmpty()) {
                continue;
            }
            Network target = networksByName.get(targetNetworkName);
            // A name missing from the available networks counts as allowing tags, so unknown
            // targets are never rejected.
            boolean taggingAllowed = target == null || target.isVlanTaggingAllowed();
            Integer sourceTag = sourceTagsByMac.get(mac);
            NetworkMapping rule = rulesByNic == null ? null : rulesByNic.get(mac);
            // The testing flag is handed to the rule, which decides which mode and VLAN id apply.
            NetworkMapping.VLAN_MODE ruleMode = rule == null ? NetworkMapping.VLAN_MODE.INHERIT : rule.resolveVlanMode(testing);
            Integer ruleVlanId = rule == null ? null : rule.resolveVlanId(testing);
            Integer effectiveTag;
            // SET uses the rule's id, CLEAR drops the tag and INHERIT or any other mode keeps the
            // source NIC's tag. The result is used only for the tagging check below.
            switch (ruleMode) {
                case SET:
                    effectiveTag = ruleVlanId;
                    break;
                case CLEAR:
                    effectiveTag = null;
                    break;
                default:
                    effectiveTag = sourceTag;
            }
            if (!taggingAllowed && effectiveTag != null) {
                throw new ProxmoxVlanNotSupportedException(Lang.get("proxmox.services.job.vlan.not.allowed.on.network", String.valueOf(effectiveTag), targetNetworkName));
            }
            // The spec carries the rule's mode and VLAN id, not the effective tag, so an inherited
            // source tag is not stored in it.
            result.put(mac, new ProxmoxNicVlanSpec()
                    .setMode(toSpecMode(ruleMode))
                    .setVlanId(ruleVlanId)
                    .setTaggingAllowed(taggingAllowed)
                    .setTargetNetwork(targetNetworkName));
        }
        return result;
    }

    /**
     * Keys are NIC identifiers, and source NIC tags are not consulted on this path.
     */
    public Map<String, ProxmoxNicVlanSpec> buildVlanMappingForRecovery(Map<String, String> vnicMapping, List<Network> availableTargetNetworks, Map<String, ComponentMapping> mappingsByNic) {
        if (vnicMapping == null || vnicMapping.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Network> networksByName = indexByName(availableTargetNetworks);
        Map<String, ProxmoxNicVlanSpec> result = new HashMap<>(vnicMapping.size());
        for (Map.Entry<String, String> entry : vnicMapping.entrySet()) {
            String nicIdentifier = entry.getKey();
            String targetNetworkName = entry.getValue();
            if (targetNetworkName == null || targetNetworkName.isEmpty()) {
                continue;
            }
            Network target = networksByName.get(targetNetworkName);
            // A target that is known but marked INACCESSIBLE stops the whole build with an
            // IllegalStateException, before any VLAN check.
            if (target != null && target.getCondition() == Hierarchical.CONDITION.INACCESSIBLE) {
                throw new IllegalStateException(Lang.get("proxmox.services.job.target.network.unavailable", targetNetworkName));
            }
            boolean taggingAllowed = target == null || target.isVlanTaggingAllowed();
            ComponentMapping mapping = mappingsByNic == null ? null : mappingsByNic.get(nicIdentifier);
            NetworkMapping.VLAN_MODE mode = mapping == null ? NetworkMapping.VLAN_MODE.INHERIT : mapping.resolveVlanMode();
            Integer vlanId = mapping == null ? null : mapping.getVlanId();
            // Only an explicit SET with a non-null id is rejected here; INHERIT and CLEAR never
            // throw on this path.
            if (mode == NetworkMapping.VLAN_MODE.SET && vlanId != null && !taggingAllowed) {
                throw new ProxmoxVlanNotSupportedException(Lang.get("proxmox.services.job.vlan.not.allowed.on.network", String.valueOf(vlanId), targetNetworkName));
            }
            result.put(nicIdentifier, new ProxmoxNicVlanSpec()
                    .setMode(toSpecMode(mode))
                    .setVlanId(vlanId)
                    .setTaggingAllowed(taggingAllowed)
                    .setTargetNetwork(targetNetworkName));
        }
        return result;
    }

    /**
     * Maps any mode other than SET or CLEAR to INHERIT.
     */
    private static ProxmoxNicVlanSpec.MODE toSpecMode(NetworkMapping.VLAN_MODE mode) {
        switch (mode) {
            case SET:
                return ProxmoxNicVlanSpec.MODE.SET;
            case CLEAR:
                return ProxmoxNicVlanSpec.MODE.CLEAR;
            default:
                return ProxmoxNicVlanSpec.MODE.INHERIT;
        }
    }

    /**
     * A null list gives an empty index, so every target then counts as unknown and as allowing
     * tags.
     */
    private static Map<String, Network> indexByName(List<Network> networks) {
        if (networks == null) {
            return Collections.emptyMap();
        }
        Map<String, Network> byName = new HashMap<>(networks.size());
        for (Network network : networks) {
            // With duplicate names the first network in list order wins.
            byName.putIfAbsent(network.getName(), network);
        }
        return byName;
    }

    private static Map<String, Integer> indexTagsByMac(Collection<VirtualNic> nics) {
        if (nics == null) {
            return Collections.emptyMap();
        }
        Map<String, Integer> byMac = new HashMap<>(nics.size());
        for (VirtualNic nic : nics) {
            // NICs without a MAC or without a tag are skipped, so their lookup yields null and
            // INHERIT means untagged.
            if (nic.getMac() != null && nic.getVlanTag() != null) {
                byMac.put(nic.getMac(), nic.getVlanTag());
            }
        }
        return byMac;
    }

}
