/*
 * Discovers the buckets of an S3-compatible object-storage account and reconciles them with
 * previously stored state. discover checks the endpoint and its pinned certificate, lists buckets
 * through an S3Client, groups them by the region that each bucket's location lookup reports,
 * probes Object Lock per bucket and returns a context of regions and buckets. compare then matches
 * that fresh context against the stored one and splits the result into insert, delete and update
 * contexts. It mutates the stored entities in place, so the update context reuses them. Buckets
 * are keyed by uuids of the form accessKey_region_bucket, and most matching compares uuids with
 * the access-key prefix ignored.
 */
package com.company.product.hypervisors.quobject.discovery.core.util;

import com.company.product.api.hypervisors.quobject.inventory.QuObjectInvalidEndpointException;
import com.company.product.hypervisors.quobject.discovery.core.call.CollectQuObjectBucketsResponse;
import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectEmptyAccountException;
import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectExpiredCertificateException;
import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectInvalidRegionException;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectBucket;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectRegion;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.certificate.CertificateUtils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

public final class QuObjectDiscoveryUtils {
	/**
	 * Joins the access key, region id and bucket name in bucket uuids, and marks where the
	 * access-key prefix ends for equalsIgnoreAccessKey. withRegion and sameBucketIdentity rebuild
	 * the same layout, so all of them must change together.
	 */
	private static final String UUID_SEPARATOR = "_";

	/**
	 * Only static helpers are offered, and the private constructor blocks instantiation.
	 */
	private QuObjectDiscoveryUtils() {
	}

	/**
	 * Discovers buckets on the quObject service and populates the discovery context
	 *
	 * @param di                         QuObject discovery item to use for search
	 * @param discoveryRegions           regions in which search is performed
	 * @param knownRegions               regions known from build context state
	 * @param hypervisorDiscoveryService hypervisor discovery service instance
	 * @param timestamp                  timestamp that will be used for entity updating
	 * @param alerter                    alerter instance to log discovery process
	 * @return result of discovery
	 * @throws HypervisorDiscoveryServiceException
	 * @throws QuObjectExpiredCertificateException
	 * @throws QuObjectInvalidRegionException
	 * @throws QuObjectInvalidEndpointException
	 * @throws QuObjectEmptyAccountException
	 * @throws CertificateException
	 */
	public static QuObjectDiscoveryContext discover(QuObjectDiscoveryItem di, List<String> discoveryRegions,
			Map<String, Set<String>> knownRegions, HypervisorDiscoveryService hypervisorDiscoveryService,
			DateTime timestamp, Alerter alerter) throws HypervisorDiscoveryServiceException,
			QuObjectExpiredCertificateException, QuObjectInvalidRegionException, QuObjectInvalidEndpointException,
			QuObjectEmptyAccountException, CertificateException {

		alerter.l7info(Options.prefixedBy(new Identifiable[] { di }), "quobject.services.discovery.verify.protocol",
				di.getName(), di.getAccessKey(), di.getId(), di.getEndpoint());

		// The protocol is rejected before any network call, so no certificate fetch or client is
		// attempted for an endpoint with an unsupported protocol.
		if (!QuObjectUtils.isValidProtocol(di.getEndpoint())) {
			throw new QuObjectInvalidEndpointException();
		}

		// Regions and buckets start as mutable lists because the region loop appends to them.
		// Unlocated buckets stay empty unless explicit regions are requested, so in the
		// default-region path compare excuses no stored bucket as unlocated.
		QuObjectDiscoveryContext quObjectDiscoveryContext = new QuObjectDiscoveryContext() //
				.setRegions(new ArrayList<>()) //
				.setBuckets(new ArrayList<>()) //
				.setUnlocatedBuckets(Collections.emptyList());

		alerter.l7info(Options.prefixedBy(new Identifiable[] { di }),
				"quobject.services.discovery.verify.certificate.start", di.getName(), di.getAccessKey(), di.getId());

		// A null certificate skips both the pinned-key check and the certificate install, and
		// discovery goes straight to listing.
		X509Certificate cert = CertificateUtils.getCertificate(di.getEndpoint());
		if (cert != null) {
			String pinnedKey = CertificateUtils.getPinnedKey(cert);
			alerter.l7info(Options.prefixedBy(new Identifiable[] { di }),
					"quobject.services.discovery.verify.certificate.done", di.getName(), di.getAccessKey(), di.getId(),
					pinnedKey);

			// When the key changed and automatic acceptance is on, this call updates the item's
			// pinned key and timestamp as a side effect. Otherwise a changed key aborts discovery.
			if (!isUpdateNewCertAutomatically(di, pinnedKey, timestamp)) {
				throw new QuObjectExpiredCertificateException(di);
			}

			// A certificate failure on a plain listing installs the endpoint certificate after
			// the pinned key is checked.
			if (isInvalidCertificate(di)) {
				CertificateUtils.installClientCertificate(di.getEndpoint());
			}
		}

		alerter.l7info(Options.prefixedBy(new Identifiable[] { di }), "quobject.services.discovery.collect.region",
				di.getName(), di.getAccessKey(), di.getId());

		// A null region makes collectBuckets probe the endpoint for its expected default region
		// first.
		CollectQuObjectBucketsResponse response = collectBuckets(di, null, alerter);
		if (response.getAccessibilityCheckException() != null && !discoveryRegions.isEmpty()) {
			// retry with the first requested region when the default one is not accessible
			response = collectBuckets(di, discoveryRegions.get(0), alerter);
		}
		// An inaccessible response, whether from the first attempt or the retry, aborts discovery
		// with its captured exception. With no requested regions there is no retry.
		if (!response.isAccessible()) {
			Throwable exception = response.getAccessibilityCheckException();
			throw new HypervisorDiscoveryServiceException(exception);
		}
		// A null bucket list is not treated as empty here. Only an explicitly listed, zero-length
		// account is rejected.
		if (response.getAllBuckets() != null && response.getAllBuckets().isEmpty()) {
			// the account has no buckets
			throw new QuObjectEmptyAccountException();
		}

		// Keyed by the region that each bucket's location lookup reported. Buckets whose lookup
		// failed are absent here and appear in the unlocated list instead.
		Map<String, List<Bucket>> bucketsByRegion = response.getBuckets();

		if (!discoveryRegions.isEmpty()) {
			// Stored so that compare can keep stored buckets whose location lookup failed in this
			// run instead of deleting them.
			quObjectDiscoveryContext.setUnlocatedBuckets(response.getUnlocatedBuckets());
			// Duplicates are dropped so that each region is created, collected and counted for
			// progress once.
			List<String> finalDiscoveryRegions = discoveryRegions.stream().distinct().collect(Collectors.toList());
			int progress = 0;
			// Region work shares 80 percent of the progress by integer division. For example,
			// three regions give 26 each and reach 78 before the final jump to 100.
			int progressPerRegion = 80 / finalDiscoveryRegions.size();

			// Names of every bucket whose location was resolved in any region. A null map yields
			// an empty set.
			Set<String> locatedBuckets = Objects.requireNonNullElse(bucketsByRegion, Map.<String, List<Bucket>>of())
					.values().stream().flatMap(Collection::stream).map(Bucket::name).collect(Collectors.toSet());
			for (String region : finalDiscoveryRegions) {
				// True for a region known from earlier state when some lookups failed and none of
				// the names stored for that region was located anywhere, so the region is kept
				// instead of rejected. Example: stored {photos} for eu-west-1, with photos
				// unlocated now, gives true.
				boolean emptiedByFailedLookups = knownRegions.containsKey(region)
						&& !response.getUnlocatedBuckets().isEmpty()
						&& Collections.disjoint(knownRegions.get(region), locatedBuckets);
				// A requested region with no located bucket and no such excuse fails the whole
				// discovery, even if earlier regions were already collected.
				if (bucketsByRegion != null && (bucketsByRegion.containsKey(region) || emptiedByFailedLookups)) {
					alerter.l7info(Options.prefixedBy(new Identifiable[] { di }),
							"quobject.services.discovery.region.starting", region);
					// Each requested region becomes its own region entity, and the uuids of its
					// buckets embed this region id.
					QuObjectRegion quObjectRegion = createNewRegion(region, di, timestamp);
					quObjectDiscoveryContext.getBuckets().addAll(collectS3Entities(di, alerter, quObjectRegion,
							/* a known region whose bucket lookups all failed may have no buckets here */
							bucketsByRegion.getOrDefault(region, Collections.emptyList())));
					quObjectDiscoveryContext.getRegions().add(quObjectRegion);
					progress += progressPerRegion;
					// Progress is reported after each region, so a multi-region run advances step
					// by step.
					hypervisorDiscoveryService.setProgress(di, progress);
				} else {
					throw new QuObjectInvalidRegionException(di);
				}
			}
		} else {
			// Without requested regions the endpoint is probed again for its default region. Every
			// listed bucket is then assigned to that region, whatever location its lookup
			// returned.
			String defaultRegion = getExpectedRegionByDefault(di);
			alerter.l7info(Options.prefixedBy(new Identifiable[] { di }),
					"quobject.services.discovery.region.starting", defaultRegion);
			QuObjectRegion quObjectRegion = createNewRegion(defaultRegion, di, timestamp);
			// Uses all listed buckets, including those whose location lookup failed, unlike the
			// per-region branch.
			List<QuObjectBucket> quObjectBuckets = collectS3Entities(di, alerter, quObjectRegion,
					response.getAllBuckets());
			if (quObjectBuckets.isEmpty()) {
				throw new QuObjectEmptyAccountException();
			}
			quObjectDiscoveryContext.setBuckets(quObjectBuckets);
			quObjectDiscoveryContext.getRegions().add(quObjectRegion);
		}

		alerter.l7info(Options.prefixedBy(new Identifiable[] { di }),
				"quobject.services.discovery.collect.bucket.done", di.getName(), di.getAccessKey(), di.getId());
		// Both branches end at full progress, however far the per-region increments got.
		hypervisorDiscoveryService.setProgress(di, 100);
		return quObjectDiscoveryContext;
	}

	/**
	 * Never throws. Every probe failure yields false, and only failures other than a missing
	 * Object Lock configuration are alerted as errors.
	 */
	private static boolean isObjectLockSupported(QuObjectDiscoveryItem di, QuObjectRegion region, Bucket s3Bucket,
			Alerter alerter) {
		// Object Lock is probed with a client of the bucket's region; when the
		// failed probe reveals a different region, the probe is retried there.
		String probeRegion = region.getUuid();
		try {
			return readObjectLockSupported(di, probeRegion, s3Bucket);
		} catch (Throwable t) {
			// The region uuid doubles as the region id passed to the client. A detected region is
			// used only when it differs, so a failure that names the same region is not retried.
			String detectedRegion = QuObjectUtils.detectRegionFromException(t, probeRegion);
			if (detectedRegion != null && !detectedRegion.equals(probeRegion)) {
				alerter.l7info("quobject.services.discovery.bucket.lock.probe.region", s3Bucket.name(), probeRegion,
						detectedRegion);
				try {
					return readObjectLockSupported(di, detectedRegion, s3Bucket);
				} catch (Throwable retry) {
					// a missing Object Lock configuration is an expected outcome of the probe
					if (!QuObjectUtils.isObjectLockConfigurationNotFoundException(retry)) {
						alerter.error(retry);
					}
					return false;
				}
			}
			if (!QuObjectUtils.isObjectLockConfigurationNotFoundException(t)) {
				alerter.error(t);
			}
			return false;
		}
	}

	/**
	 * Opens a short-lived client pinned to the given region and closes it through
	 * try-with-resources. Failures propagate to isObjectLockSupported, which decides whether they
	 * are expected.
	 */
	private static boolean readObjectLockSupported(QuObjectDiscoveryItem di, String probeRegion, Bucket s3Bucket) {
		try (S3Client s3ClientByRegion = QuObjectUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(),
				di.getEndpoint(), probeRegion)) {
			return QuObjectUtils.isObjectLockSupported(s3ClientByRegion.getObjectLockConfiguration(
					GetObjectLockConfigurationRequest.builder().bucket(s3Bucket.name()).build()));
		}
	}

	/**
	 * Compare discovered objects with build context under update/delete/insert operation
	 *
	 * @param newContext     new discovery model
	 * @param initialContext initial discovery model cached in db
	 * @return comparison of two contexts
	 */
	public static QuObjectComparedContext compare(QuObjectDiscoveryContext newContext,
			QuObjectDiscoveryContext initialContext) {
		List<QuObjectRegion> insertRegions = new ArrayList<>();
		List<QuObjectRegion> deleteRegions = new ArrayList<>();
		List<QuObjectRegion> updateRegions = new ArrayList<>();

		List<QuObjectBucket> insertBuckets = new ArrayList<>();
		List<QuObjectBucket> deleteBuckets = new ArrayList<>();
		List<QuObjectBucket> updateBuckets = new ArrayList<>();

		// Regions are compared before buckets because a detected rename rewrites stored bucket
		// uuids and re-keys the stored region. The exact first pass in compareBuckets and its
		// region lookups rely on both.
		compareRegions(newContext, initialContext, insertRegions, deleteRegions, updateRegions);

		compareBuckets(newContext, initialContext, insertBuckets, deleteBuckets, updateBuckets);

		// The returned contexts hold the same entity objects. Updated entries are stored entities
		// mutated in place, and inserted entries are the newly discovered ones.
		QuObjectDiscoveryContext insertModel = new QuObjectDiscoveryContext() //
				.setRegions(insertRegions) //
				.setBuckets(insertBuckets);

		QuObjectDiscoveryContext deleteModel = new QuObjectDiscoveryContext() //
				.setBuckets(deleteBuckets) //
				.setRegions(deleteRegions);

		QuObjectDiscoveryContext updateModel = new QuObjectDiscoveryContext() //
				.setBuckets(updateBuckets) //
				.setRegions(updateRegions);

		return new QuObjectComparedContext() //
				.setInsertContext(insertModel) //
				.setDeleteContext(deleteModel) //
				.setUpdateContext(updateModel);
	}

	/**
	 * Fills the three lists from the two region lists using sameUuid. Stored region entities are
	 * modified in place, and on a rename so are the uuids of the stored buckets.
	 */
	private static void compareRegions(QuObjectDiscoveryContext newContext, QuObjectDiscoveryContext oldContext,
			List<QuObjectRegion> insertRegions, List<QuObjectRegion> deleteRegions, List<QuObjectRegion> updateRegions) {
		List<QuObjectRegion> newRegions = newContext.getRegions();
		List<QuObjectRegion> oldRegions = oldContext.getRegions();

		for (QuObjectRegion newRegion : newRegions) {
			if (!contains(oldRegions, newRegion)) {
				insertRegions.add(newRegion);
			}
		}
		for (QuObjectRegion oldRegion : oldRegions) {
			if (!contains(newRegions, oldRegion)) {
				deleteRegions.add(oldRegion);
			}
		}

		/*
		 * a single vanished region and a single appeared region mean a renamed
		 * region: the existing entity is kept and buckets are re-keyed to the
		 * new region id
		 */
		if (oldRegions.size() == 1 && newRegions.size() == 1 && deleteRegions.size() == 1) {
			QuObjectRegion renamedRegion = deleteRegions.remove(0);
			QuObjectRegion newRegion = insertRegions.remove(0);
			String previousUuid = renamedRegion.getUuid();
			// The name is copied only in the rename case. Regions matched by uuid below keep their
			// stored name.
			renamedRegion.setUuid(newRegion.getUuid()) //
					.setName(newRegion.getName()) //
					.setUpdated(newRegion.getUpdated()) //
					.setCondition(newRegion.getCondition());
			updateRegions.add(renamedRegion);
			// Only stored bucket uuids ending in _<previous region>_<name> are rewritten, which
			// lets compareBuckets match them exactly against the renamed region.
			for (QuObjectBucket bucket : oldContext.getBuckets()) {
				bucket.setUuid(withRegion(bucket.getUuid(), previousUuid, newRegion.getUuid(), bucket.getName()));
			}
		}

		/* regions present in both contexts are updated */
		for (QuObjectRegion oldRegion : oldRegions) {
			// The updateRegions.contains check skips the renamed region, whose uuid now equals a
			// discovered one and which would otherwise be added twice.
			if (!contains(insertRegions, oldRegion) && !contains(deleteRegions, oldRegion)
					&& !updateRegions.contains(oldRegion)) {
				// The lookup uses the same sameUuid rule that kept this region out of the delete
				// list. A miss throws FeatureNotSupportedException.
				QuObjectRegion newRegion = getExistingItem(newRegions, oldRegion.getUuid());
				// Copying the discovered uuid replaces the stored access-key prefix when only that
				// part differs.
				oldRegion.setUuid(newRegion.getUuid()) //
						.setUpdated(newRegion.getUpdated()) //
						.setCondition(newRegion.getCondition());
				updateRegions.add(oldRegion);
			}
		}
	}

	/**
	 * Example: uuid AK_eu-west-1_photos, previous eu-west-1, new eu-central-1 and name photos give
	 * AK_eu-central-1_photos. A uuid with any other ending is returned unchanged.
	 */
	private static String withRegion(String uuid, String previousRegion, String newRegion, String name) {
		String suffix = UUID_SEPARATOR + previousRegion + UUID_SEPARATOR + name;
		if (!uuid.endsWith(suffix)) {
			return uuid;
		}
		return uuid.substring(0, uuid.length() - suffix.length()) + UUID_SEPARATOR + newRegion + UUID_SEPARATOR + name;
	}

	/**
	 * Pairs stored buckets with discovered ones through three passes of decreasing strictness.
	 * Matched stored buckets become updates, unmatched ones become deletes unless excused as
	 * unlocated, and unclaimed discovered buckets become inserts.
	 */
	private static void compareBuckets(QuObjectDiscoveryContext newContext, QuObjectDiscoveryContext oldContext,
			List<QuObjectBucket> insertBuckets, List<QuObjectBucket> deleteBuckets, List<QuObjectBucket> updateBuckets) {
		List<QuObjectBucket> newBuckets = newContext.getBuckets();
		List<QuObjectBucket> oldBuckets = oldContext.getBuckets();
		List<QuObjectRegion> oldRegions = oldContext.getRegions();

		// Identity-based, so buckets are paired as objects whatever their equals and hashCode do.
		Map<QuObjectBucket, QuObjectBucket> matches = new IdentityHashMap<>();
		Set<QuObjectBucket> claimed = Collections.newSetFromMap(new IdentityHashMap<>());
		// Names whose location lookup failed in this run. A null value, as in a context built
		// without it, is read as none.
		List<String> unlocated = Objects.requireNonNullElse(newContext.getUnlocatedBuckets(), List.of());

		/* identity is exact first: name and region must both match the newly discovered row */
		matchBuckets(oldBuckets, newBuckets, matches, claimed, false,
				QuObjectDiscoveryUtils::sameBucketIdentity);
		// The first pass above is not exclusive, so several stored buckets with the same uuid
		// ending may claim one discovered bucket. This pass and the name-only pass take only
		// unclaimed discovered buckets. This pass also requires the region uuids to match.
		matchBuckets(oldBuckets, newBuckets, matches, claimed, true,
				(stored, found) -> stored.getName().equals(found.getName()) && sameRegion(stored, found));
		/* finally a bucket is matched by its name alone */
		matchBuckets(oldBuckets, newBuckets, matches, claimed, true,
				(stored, found) -> stored.getName().equals(found.getName()));

		for (QuObjectBucket oldBucket : oldBuckets) {
			QuObjectBucket newBucket = matches.get(oldBucket);
			if (newBucket == null) {
				// Example: stored photos in eu-west-1, whose lookup failed in this run while
				// eu-west-1 is still discovered, is neither deleted nor updated and keeps all its
				// stored fields.
				if (unlocated.contains(oldBucket.getName())
						&& contains(newContext.getRegions(), oldBucket.getRegion().getUuid())) {
					/* the bucket's location lookup failed while its region still exists: keep it */
					continue;
				}
				deleteBuckets.add(oldBucket);
				continue;
			}
			// The stored entity is refreshed in place with the discovered uuid, lock support,
			// updated time and condition. It keeps its own identity and added time.
			oldBucket.setUuid(newBucket.getUuid()) //
					.setRegion(resolveRegion(oldRegions, oldBucket.getRegion(), newBucket.getRegion())) //
					.setSupportObjectLock(newBucket.getSupportObjectLock()) //
					.setUpdated(newBucket.getUpdated()) //
					.setCondition(newBucket.getCondition());
			updateBuckets.add(oldBucket);
		}

		for (QuObjectBucket newBucket : newBuckets) {
			if (!claimed.contains(newBucket)) {
				// A new bucket is re-pointed at a stored region with the same uuid, so the insert
				// refers to the stored region entity rather than the discovered copy.
				QuObjectRegion existingRegion = getItem(oldRegions, newBucket.getRegion().getUuid());
				if (existingRegion != null) {
					newBucket.setRegion(existingRegion);
				}
				insertBuckets.add(newBucket);
			}
		}
	}

	/**
	 * For each stored bucket not yet matched, takes the first discovered bucket that satisfies the
	 * predicate. When exclusive is set, discovered buckets that are already claimed are not
	 * eligible, so list order decides ties.
	 */
	private static void matchBuckets(List<QuObjectBucket> oldBuckets, List<QuObjectBucket> newBuckets,
			Map<QuObjectBucket, QuObjectBucket> matches, Set<QuObjectBucket> claimed, boolean exclusive,
			BiPredicate<QuObjectBucket, QuObjectBucket> match) {
		for (QuObjectBucket oldBucket : oldBuckets) {
			if (matches.containsKey(oldBucket)) {
				continue;
			}
			for (QuObjectBucket newBucket : newBuckets) {
				if ((exclusive && claimed.contains(newBucket)) || !match.test(oldBucket, newBucket)) {
					continue;
				}
				matches.put(oldBucket, newBucket);
				claimed.add(newBucket);
				break;
			}
		}
	}

	/**
	 * A missing region on either side never counts as the same region.
	 */
	private static boolean sameRegion(QuObjectBucket stored, QuObjectBucket found) {
		return stored.getRegion() != null && found.getRegion() != null
				&& Objects.equals(stored.getRegion().getUuid(), found.getRegion().getUuid());
	}

	/**
	 * Prefers the bucket's current region when the uuids agree, then any stored region with the
	 * discovered uuid, and only then the discovered region object.
	 */
	private static QuObjectRegion resolveRegion(List<QuObjectRegion> oldRegions, QuObjectRegion oldRegion,
			QuObjectRegion newRegion) {
		if (oldRegion != null && sameUuid(oldRegion.getUuid(), newRegion.getUuid())) {
			return oldRegion;
		}
		QuObjectRegion existingRegion = getItem(oldRegions, newRegion.getUuid());
		return existingRegion != null ? existingRegion : newRegion;
	}

	private static boolean contains(List<? extends IdentifiableUuid> container, IdentifiableUuid itemToCheck) {
		return contains(container, itemToCheck.getUuid());
	}

	/**
	 * True when any element's uuid equals the given one under sameUuid. An empty list gives false.
	 */
	private static boolean contains(List<? extends IdentifiableUuid> container, String uuid) {
		for (IdentifiableUuid item : container) {
			if (sameUuid(item.getUuid(), uuid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True on exact equality, or on equality once the access-key prefix is dropped.
	 */
	private static boolean sameUuid(String uuid1, String uuid2) {
		return uuid1.equals(uuid2) || equalsIgnoreAccessKey(uuid1, uuid2);
	}

	/**
	 * Example: a discovered photos bucket in us-east-1 gives the suffix _us-east-1_photos, which
	 * stored AK_us-east-1_photos matches whatever its access key.
	 */
	private static boolean sameBucketIdentity(QuObjectBucket stored, QuObjectBucket found) {
		String suffix = UUID_SEPARATOR + found.getRegion().getUuid() + UUID_SEPARATOR + found.getName();
		return stored.getName().equals(found.getName()) && stored.getUuid().endsWith(suffix);
	}

	/**
	 * Compares both uuids from their first separator on. For example, AK1_us-east-1_photos and
	 * AK2_us-east-1_photos both give _us-east-1_photos and match. If either uuid lacks a
	 * separator, the result is false and only exact equality applies.
	 */
	private static boolean equalsIgnoreAccessKey(String uuid1, String uuid2) {
		if (uuid1.contains(UUID_SEPARATOR) && uuid2.contains(UUID_SEPARATOR)) {
			String uuidNoAccessKey1 = uuid1.substring(uuid1.indexOf(UUID_SEPARATOR));
			String uuidNoAccessKey2 = uuid2.substring(uuid2.indexOf(UUID_SEPARATOR));
			return uuidNoAccessKey1.equals(uuidNoAccessKey2);
		}

		return false;
	}

	/**
	 * Returns the first element that matches under sameUuid, or null when none does.
	 */
	private static <T extends IdentifiableUuid> T getItem(List<T> container, String uuid) {
		for (T item : container) {
			if (sameUuid(item.getUuid(), uuid)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Same lookup as getItem, but a miss throws FeatureNotSupportedException with a localized
	 * message naming the uuid.
	 */
	private static <T extends IdentifiableUuid> T getExistingItem(List<T> container, String uuid) {
		T item = getItem(container, uuid);
		if (item == null) {
			throw new FeatureNotSupportedException(Lang.get("quobject.services.discovery.item.state.load", uuid));
		}
		return item;
	}

	/**
	 * Creates an uuid based on access key, region and bucket name
	 *
	 * @param di       quObject discovery item to use for search
	 * @param regionId quObject region id
	 * @param id       current bucket name
	 * @return created uuid
	 */
	public static String createUuid(QuObjectDiscoveryItem di, String regionId, String id) {
		// Example: access key AK, region us-east-1 and bucket photos give AK_us-east-1_photos.
		// This layout is what withRegion, sameBucketIdentity and equalsIgnoreAccessKey parse.
		return di.getAccessKey() + UUID_SEPARATOR + regionId + UUID_SEPARATOR + id;
	}

	/**
	 * Any failure in creating the client or listing buckets returns an inaccessible response
	 * carrying the exception. A failed location lookup only marks that one bucket as unlocated.
	 */
	private static CollectQuObjectBucketsResponse collectBuckets(QuObjectDiscoveryItem di,
			@N String clientRegion, Alerter alerter) {
		// The client region also stands in for buckets whose location is empty or US.
		String defaultRegion = clientRegion != null ? clientRegion : getExpectedRegionByDefault(di);
		try (S3Client s3Client = QuObjectUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(),
				di.getEndpoint(), defaultRegion)) {
			List<Bucket> s3Buckets = s3Client.listBuckets().buckets();
			Map<String, List<Bucket>> bucketsByRegion = new HashMap<>();
			List<String> unlocatedBuckets = new ArrayList<>();
			alerter.l7info(Options.prefixedBy(new Identifiable[] { di }),
					"quobject.services.discovery.collect.bucket.start", di.getName(), di.getAccessKey(), di.getId(),
					defaultRegion);

			for (Bucket s3Bucket : s3Buckets) {
				try {
					alerter.l7info("quobject.services.discovery.bucket.detail", s3Bucket.name());

					GetBucketLocationRequest bucketRequest = GetBucketLocationRequest.builder()
							.bucket(s3Bucket.name()).build();
					String s3BucketRegion = s3Client.getBucketLocation(bucketRequest).locationConstraintAsString();
					// an empty or "US" location stands for the default region
					if (StringUtils.isEmpty(s3BucketRegion) || "US".equals(s3BucketRegion)) {
						s3BucketRegion = defaultRegion;
					}

					List<Bucket> buckets = bucketsByRegion.computeIfAbsent(s3BucketRegion, k -> new ArrayList<>());
					// Keeps a bucket listed at most once per region.
					if (!buckets.contains(s3Bucket)) {
						buckets.add(s3Bucket);
					}
				} catch (Throwable t) {
					// a failed location lookup leaves the bucket unlocated;
					// only non-forbidden errors are alerted
					if (!QuObjectUtils.isForbiddenException(t)) {
						alerter.error(t);
					}
					alerter.l7warn("quobject.services.discovery.bucket.does.not.exist", s3Bucket.name(), t.getMessage());
					// Unlocated buckets still remain in the full listing that the default-region
					// path uses.
					unlocatedBuckets.add(s3Bucket.name());
				}
			}

			return new CollectQuObjectBucketsResponse(true, null, bucketsByRegion, s3Buckets, unlocatedBuckets);
		} catch (Throwable t) {
			// initial check of accessibility issue
			alerter.error(t);
			alerter.l7warn("quobject.services.discovery.bucket.failed", di.getAccessKey(), t.getMessage());
			return new CollectQuObjectBucketsResponse(false, t, null, null, null);
		}
	}

	/**
	 * Builds one bucket entity per listed bucket in the given region. Any failure while building
	 * aborts the whole collection as a HypervisorDiscoveryServiceException. Object Lock probe
	 * failures never reach this handler because they become false.
	 */
	private static List<QuObjectBucket> collectS3Entities(QuObjectDiscoveryItem di, Alerter alerter,
			QuObjectRegion region, List<Bucket> buckets) throws HypervisorDiscoveryServiceException {
		List<QuObjectBucket> resultList = new ArrayList<>(buckets.size());

		for (Bucket s3Bucket : buckets) {
			try {
				boolean supportObjectLock = isObjectLockSupported(di, region, s3Bucket, alerter);
				alerter.l7info("quobject.services.discovery.bucket.found", s3Bucket.name(), region.getUuid(),
						supportObjectLock, s3Bucket.toString());

				QuObjectBucket bucket = new QuObjectBucket();
				// The uuid uses the access key of the region's discovery item. The timestamps come
				// from the item's updated time, which the certificate step may have just set.
				bucket.setUuid(createUuid(region.getDiscoveryItem(), region.getUuid(), s3Bucket.name()))
						.setName(s3Bucket.name()).setRegion(region).setAdded(di.getUpdated())
						.setUpdated(di.getUpdated()).setSupportObjectLock(supportObjectLock)
						.setCondition(Hierarchical.CONDITION.NORMAL);

				resultList.add(bucket);
			} catch (Throwable t) {
				alerter.error(t);
				throw new HypervisorDiscoveryServiceException(t);
			}
		}
		alerter.l7info("quobject.services.discovery.bucket.finished");
		return resultList;
	}

	/**
	 * A successful listing means there is no certificate problem. A failure is only classified as
	 * a certificate error or not, so other errors return false here and come up again during
	 * bucket collection.
	 */
	private static boolean isInvalidCertificate(QuObjectDiscoveryItem di) {
		try (S3Client s3Client = QuObjectUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(),
				di.getEndpoint(), QuObjectUtils.getDefaultRegion())) {
			s3Client.listBuckets();
			return false;
		} catch (Throwable t) {
			return QuObjectUtils.isInvalidCertificateException(t);
		}
	}

	/**
	 * If the probe request succeeds, or no region can be detected from its failure, the default
	 * region from QuObjectUtils is returned.
	 */
	private static String getExpectedRegionByDefault(QuObjectDiscoveryItem di) {
		String defaultRegion = QuObjectUtils.getDefaultRegion();
		try (S3Client s3Client = QuObjectUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(),
				di.getEndpoint(), defaultRegion)) {
			/*
			 * This request is meant to provoke an exception from which the proper
			 * region can be detected.
			 */
			s3Client.getObject(GetObjectRequest.builder().bucket("any").key("any").build());
		} catch (Throwable t) {
			String detectedRegion = QuObjectUtils.detectRegionFromException(t, defaultRegion);
			if (detectedRegion != null) {
				defaultRegion = detectedRegion;
			}
		}
		return defaultRegion;
	}

	/**
	 * Compares against the stored pinned key without its IP part. The same key gives true with no
	 * change. A changed key gives true only when automatic acceptance is on, after the new key and
	 * timestamp are stored on the item, and false otherwise.
	 */
	private static boolean isUpdateNewCertAutomatically(QuObjectDiscoveryItem di, String newPinnedKey,
			DateTime timestamp) {
		boolean isSameCert = newPinnedKey.equals(di.getPinnedKeyWithoutIp());
		if (!isSameCert && di.getIsAcceptNewCertificateAutomatically()) {
			di.setPinnedKey(newPinnedKey);
			di.setUpdated(timestamp);
			return true;
		} else if (!isSameCert && !di.getIsAcceptNewCertificateAutomatically()) {
			return false;
		} else {
			return isSameCert;
		}
	}

	/**
	 * The region id serves as both uuid and display name, so compareRegions matches regions
	 * directly by id.
	 */
	private static QuObjectRegion createNewRegion(String regionId, QuObjectDiscoveryItem di, DateTime timestamp) {
		QuObjectRegion quObjectRegion = new QuObjectRegion() //
				.setUuid(regionId) //
				.setName(regionId) //
				.setDiscoveryItem(di) //
				.setAdded(timestamp) //
				.setUpdated(timestamp);
		quObjectRegion.setCondition(Hierarchical.CONDITION.NORMAL);
		return quObjectRegion;
	}

}
