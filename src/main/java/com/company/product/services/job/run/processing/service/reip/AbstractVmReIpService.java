/*
 * Picks and applies re-IP rules that map a source IPv4 address to a target address. isReipEnabled
 * and collectReipRules read the job's options inside gr read calls after reattaching the job.
 * findBestMatchingReipRule scores the collected rules against one address and subnet mask.
 * createTargetIpAddress then builds the new address from the chosen rule. Static helpers split
 * dotted addresses and turn a prefix length into a dotted subnet mask.
 */
package com.company.product.services.job.run.processing.service.reip;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractVmReIpService {
	
	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	@Autowired
	protected GenericResolver gr;

	private static final String IP_OCTET_WILD_CARD_CHARACTER = "*";
	/**
	 * Scores added per octet: an exact octet match counts more than a wildcard, so the most
	 * specific matching rule gets the highest total.
	 */
	private static final int WILD_CARD_MATCHING_POINT = 1;
	private static final int EXACT_MATCHING_POINT = 2;

	public boolean isReipEnabled(final Job job, SourceObject sourceObject) throws Exception {

		// The source object's flag is checked first, and a null flag counts as disabled, so the
		// job is read only when re-IP could apply.
		if ((sourceObject.getReipEnabled() != null) && sourceObject.getReipEnabled()) {
			// A one-element array lets the lambda pass its result out, because a lambda cannot
			// assign a local variable.
			Boolean[] checkResult = new Boolean[1];
			gr.read(() -> {
				// The job is reattached inside the read so its options can be loaded within that
				// call.
				Job innerJob = gr.reattach(job);
				JobOptions jobOptions = innerJob.getJobOptions();
				// Re-IP is enabled only when the mode is ALWAYS and at least one rule id is
				// configured.
				checkResult[0] = JobOptions.RE_IP_MODE.ALWAYS.equals(jobOptions.getReIpMode())
						&& !jobOptions.getReIpRuleVidList().isEmpty();
			});
			return checkResult[0];
		}
		return false;
	}

	public List<ReIpRule> collectReipRules(final Job job) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				Job innerJob = gr.reattach(job);
				JobOptions jobOptions = innerJob.getJobOptions();
				// Loads the rules whose ids are listed in the job options.
				return (T) InventoryUtils.get(gr, jobOptions.getReIpRuleVidList());
			}
		});
	}

	public ReIpRule findBestMatchingReipRule(GuestNetworkConfiguration gnc, List<ReIpRule> reIpRules) {
		return findBestMatchingReipRule(gnc.getIpAddress(), gnc.getSubnetMask(), reIpRules);
	}

	/**
	 * Returns the highest-scoring rule, or null when none matches. A rule's mask string must equal
	 * the given mask exactly. Each equal octet then adds 2 and each '*' octet adds 1, while any
	 * other octet drops the rule.
	 */
	public ReIpRule findBestMatchingReipRule(String ipAddress, String subnetMask, List<ReIpRule> reIpRules) {
		int bestMatchingPoint = 0;
		ReIpRule bestCandidate = null;
		String[] ipAddressParts = splitIpAddress(ipAddress);

		for (ReIpRule reIpRule : reIpRules) {

			if (!subnetMask.equals(reIpRule.getSourceSubnetMask()))
				continue;

			// Compare ip to ip of rule
			String[] sourceIpAddressRuleParts = splitIpAddress(reIpRule.getSourceIp());
			int matchingPoint = 0;
			for (int i = 0; i < ipAddressParts.length; i++) {
				String ipAddressPart = ipAddressParts[i];
				String sourceIpAddressRulePart = sourceIpAddressRuleParts[i];

				if (ipAddressPart.equals(sourceIpAddressRulePart)) {
					// Exact match
					matchingPoint = matchingPoint + EXACT_MATCHING_POINT;
				} else if (sourceIpAddressRulePart.equals(IP_OCTET_WILD_CARD_CHARACTER)) {
					// wild card
					matchingPoint = matchingPoint + WILD_CARD_MATCHING_POINT;
				} else {
					// not matching at all - drop this rule
					matchingPoint = 0;
					break;
				}
			}
			if ((matchingPoint > 0) && (matchingPoint > bestMatchingPoint)) {
				bestMatchingPoint = matchingPoint;
				bestCandidate = reIpRule;
			}
		}

		return bestCandidate;
	}

	public String createTargetIpAddress(String sourceIpAddress, ReIpRule reIpRule) {
		String ipAddressParts[] = splitIpAddress(sourceIpAddress);
		String[] targetIpAddressRuleParts = splitIpAddress(reIpRule.getTargetIp());
		String targetIpAddress = "";

		for (int i = 0; i < targetIpAddressRuleParts.length; i++) {
			if (!targetIpAddress.isEmpty()) {
				targetIpAddress = targetIpAddress + ".";
			}
			if (targetIpAddressRuleParts[i].equals(IP_OCTET_WILD_CARD_CHARACTER)) {
				targetIpAddress = targetIpAddress + ipAddressParts[i];
			} else {
				targetIpAddress = targetIpAddress + targetIpAddressRuleParts[i];
			}
		}
		return targetIpAddress;
	}

	/**
	 * Only counts the dot-separated parts; the values of the parts are not checked.
	 */
	public static boolean isIpv4(String ipAddress) {
		String[] ipAddressParts = splitIpAddress(ipAddress);
		return ipAddressParts.length == 4;
	}

	public static String[] splitIpAddress(String ipAddress) {
		// The dot is escaped because split takes a regular expression; trailing empty parts are
		// dropped.
		return ipAddress.split("\\.");
	}

	public static String convertPrefixLengthToSubnetMask(int prefixLen) {
		// This is the number of host bits. A prefix of 0 gives 32, which is handled separately
		// because Java masks an int shift distance to 0..31, so 1 << 32 equals 1.
		int prefixLength = 32 - prefixLen;
		// Example: prefix 24 leaves 8 host bits, and 0xFFFFFFFF minus 255 is 0xFFFFFF00, which
		// prints as 255.255.255.0.
		int mask = prefixLength == 32 ? 0 : (0xFFFFFFFF) - ((1 << prefixLength) - 1);

		return Integer.toString(((mask >> 24) & 0xff), 10) + '.' + Integer.toString(((mask >> 16) & 0xff), 10) + '.'
				+ Integer.toString(((mask >> 8) & 0xff), 10) + '.' + Integer.toString(((mask) & 0xff), 10);
	}

}
