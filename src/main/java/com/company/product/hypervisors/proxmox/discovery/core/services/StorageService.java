/*
 * Reconciles storage entries reported by Proxmox nodes with stored ProxmoxStorage records, scoped
 * by cluster and host. discover is the core: it chooses candidate records by storage name (used as
 * the uuid), skips system storage, and detaches the host from storage reported as disabled.
 * Otherwise it creates or updates one record and saves it with fresh capacity, free space and
 * condition. refresh re-reads each linked host's storage through a Proxmox service and feeds the
 * result back into discover. removeByHosts and removeByCluster clean records up when hosts or
 * clusters go away, and every public method rethrows any failure as
 * ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.StorageDiscoveryRequest;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.GetStorageRequest;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("ProxmoxStorageService")
public class StorageService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired
	private GenericResolver gr;

	/**
	 * Standalone-host lookup: a record matches when its hosts include this host's id and its uuid
	 * equals the given value.
	 */
	public List<ProxmoxStorage> getByUuid(ProxmoxHost host, String uuid) throws ProxmoxDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(ProxmoxStorage.class, null, "hosts.id", host.getId(), "uuid", uuid);
		} catch (Throwable e) {
			throw new ProxmoxDiscoveryServiceException(e);
		}
	}

	/**
	 * Cluster-wide lookup that ignores hosts, so a shared storage is found whichever node reported
	 * it.
	 */
	public List<ProxmoxStorage> getByUuid(ProxmoxCluster cluster, String uuid)
			throws ProxmoxDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(ProxmoxStorage.class, null, "cluster", cluster, "uuid", uuid);
		} catch (Throwable e) {
			throw new ProxmoxDiscoveryServiceException(e);
		}
	}

	/**
	 * Narrowest lookup: the record must be in the cluster, list this host and carry the uuid.
	 */
	public List<ProxmoxStorage> getByUuid(ProxmoxCluster cluster, ProxmoxHost host, String uuid)
			throws ProxmoxDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(ProxmoxStorage.class, null, "cluster", cluster, "hosts.id", host.getId(), "uuid", uuid);
		} catch (Throwable e) {
			throw new ProxmoxDiscoveryServiceException(e);
		}
	}

	@Transactional(readOnly = true)
	public List<ProxmoxStorage> getByHost(ProxmoxHost host) throws ProxmoxDiscoveryServiceException {

		try {
			return gr.getMultipleByAttribute(ProxmoxStorage.class, null, "hosts.id", host.getId());
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Returns the saved record, or null when the entry is skipped as system storage or is
	 * disabled. The whole call is one transaction that rolls back on any Throwable.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public ProxmoxStorage discover(StorageDiscoveryRequest request) throws ProxmoxDiscoveryServiceException {

		try {

			Storage proxmoxStorage = request.getStorage();
			RefreshContext context = request.getRefreshContext();
			ProxmoxDiscoveryItem di = context.getDiscoveryItem();
			ProxmoxCluster cluster = context.getCluster();
			ProxmoxHost host = context.getHost();
			String name = proxmoxStorage.getStorage();
			boolean isStorageEnabled = proxmoxStorage.isEnabled();
			alerter.l7info(Options.prefixedBy(di), "proxmox.services.storage.start", name, proxmoxStorage.toString());
			// System storage types, as decided by ProxmoxUtils.isSystemStorage, are never looked
			// up or stored.
			if (shouldIgnoreStorage(proxmoxStorage)) {
				alerter.l7info(Options.prefixedBy(di), "proxmox.services.storage.skip", name, proxmoxStorage.toString());
				return null;
			}

			List<ProxmoxStorage> storageList;
			String uuid = proxmoxStorage.getStorage();

			// For shared storage in a cluster, one record serves every node. If the cluster holds
			// more than one record with this uuid, the lookup narrows to the one linked to this
			// host. For example, two "nfs1" records in the cluster give only this host's record.
			// Non-shared cluster storage and storage on a standalone host are always matched per
			// host.
			if (cluster != null) {
				if (proxmoxStorage.isShared()) {
					List<ProxmoxStorage> sharedList = getByUuid(cluster, uuid);
					storageList = sharedList.size() > 1 ? getByUuid(cluster, host, uuid) : sharedList;
				} else {
					storageList = getByUuid(cluster, host, uuid);
				}
			} else {
				storageList = getByUuid(host, uuid);
			}

			// Nothing is created or updated for disabled storage. With exactly one match, this
			// host is dropped only if other hosts remain, so the record survives. For example,
			// hosts [A,B] disabled on B gives [A], while [B] stays unchanged.
			if (!isStorageEnabled) {
				alerter.l7info(Options.prefixedBy(di), "proxmox.services.storage.disabled", name, host.getUuid());
				if (storageList.size() == 1) {
					gr.write(() -> {

						ProxmoxStorage storage = gr.reattach(storageList.get(0));
						if (storage.getHosts().size() > 1
								&& storage.getHosts().removeIf(h -> h.getId().equals(host.getId()))) {
							alerter.l7info(Options.prefixedBy(di), "proxmox.services.storage.disabled.remove.host", host.getUuid(),
									name);
							gr.save(storage);
						}
					});
				}
				return null;
			}

			ProxmoxStorage storage;

			// A new record takes the cluster (null on a standalone host), this host as its only
			// host and the context timestamp as its added time.
			if (storageList.isEmpty()) {
				storage = new ProxmoxStorage().setUuid(uuid).setCluster(cluster).setHosts(CollectionUtils.arl(host))
						.setAdded(context.getTimestamp());
			} else {
				// Several matches after narrowing make the uuid ambiguous, and the whole discover
				// fails and rolls back.
				if (storageList.size() != 1) {
					throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.storage.duplicate.uuid", uuid));
				} else {
					// The hosts collection is initialized inside the read block because it is
					// edited below, after the block has returned.
					storage = gr.readAndReturn(new ExecuteAndReturnClosure() {

						@Override
						public <T> T execute() {
							ProxmoxStorage storage = gr.reattach(storageList.get(0));
							gr.initialize(storage.getHosts());
							return (T) storage;
						}
					});

					// Non-shared storage belongs only to the reporting host, so all other hosts
					// are dropped. Shared storage keeps every host already listed.
					if (!proxmoxStorage.isShared()) {
						storage.getHosts().removeIf(h -> !h.getId().equals(host.getId()));
					}

					// Hosts are compared by id, so a host that reports again is not added twice.
					if (storage.getHosts().stream().noneMatch(h -> h.getId().equals(host.getId()))) {
						storage.getHosts().add(host);
					}
				}
			}

			// The condition follows the active flag on each pass: active gives NORMAL, anything
			// else gives INACCESSIBLE.
			Hierarchical.CONDITION condition = proxmoxStorage.isActive() ? Hierarchical.CONDITION.NORMAL
					: Hierarchical.CONDITION.INACCESSIBLE;
			storage.setName(name).setContent(proxmoxStorage.getContent()).setType(proxmoxStorage.getType())
					.setSnapshotAsVolumeChain(proxmoxStorage.isSnapshotAsVolumeChain())
					.setCapacity(parseStorageValue(proxmoxStorage.getTotal()))
					.setFreeSpace(parseStorageValue(proxmoxStorage.getAvail())).setUpdated(context.getTimestamp())
					.setCondition(condition);
			// The lambda needs an effectively final reference because storage is assigned in
			// several branches.
			final ProxmoxStorage finalStorage = storage;
			gr.write(() -> {
				gr.save(finalStorage);
				alerter.l7info(Options.prefixedBy(di), "proxmox.services.storage.end", name, finalStorage.toString());
			});

			return storage;
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * An unparsable or null value is logged and yields Long.MAX_VALUE instead of failing discover.
	 * For example, "1024" gives 1024, while "abc" gives Long.MAX_VALUE.
	 */
	private long parseStorageValue(String storageValue) {
		long value = Long.MAX_VALUE;
		try {
			value = Long.parseLong(storageValue);
		} catch (Throwable t) {
			alerter.error("proxmox.services.storage.failed", storageValue, t.getMessage());
		}
		return value;
	}

	private boolean shouldIgnoreStorage(Storage storage) {
		return ProxmoxUtils.isSystemStorage(storage.getType());
	}

	/**
	 * Strips the given host ids from every linked record, all in one write block. A record left
	 * with no hosts is removed, otherwise it is saved. For example, hosts [1,2] with [2] deleted
	 * are saved as [1], while deleting [1,2] removes the record.
	 */
	public void removeByHosts(List<Long> deletedHostsIds) throws ProxmoxDiscoveryServiceException {

		try {
			gr.write(() -> {

				List<ProxmoxStorage> storages = gr.getMultipleByAttribute(ProxmoxStorage.class, null, "hosts.id",
						deletedHostsIds);

				for (ProxmoxStorage storage : storages) {

					storage.getHosts().removeIf(host -> deletedHostsIds.contains(host.getId()));
					if (storage.getHosts().isEmpty()) {
						gr.remove(storage);
					} else {
						gr.save(storage);
					}
				}
			});
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Deletes every storage record whose cluster is the given one, regardless of its hosts.
	 */
	public void removeByCluster(ProxmoxCluster deletedCluster) throws ProxmoxDiscoveryServiceException {
		try {
			gr.removeByAttribute(ProxmoxStorage.class, null, "cluster", deletedCluster);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * For each linked host, this fetches the storage status by uuid, builds a fresh RefreshContext
	 * stamped now and runs discover. Each host's service is closed by try-with-resources. The
	 * record is reattached again at the end so the caller sees what discover saved.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public ProxmoxStorage refresh(ProxmoxStorage storage) throws ProxmoxDiscoveryServiceException {

		try {
			storage = gr.reattach(storage);
			for (ProxmoxHost host : storage.getHosts()) {
				try (ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, host)) {
					Storage proxmoxStorage = proxmoxService
							.getStorage(new GetStorageRequest(host.getApiHostId(), storage.getUuid())).getStorage();
					Storage storageConfig = proxmoxService.getStorageConfig(storage.getUuid());
					// The snapshot-as-volume-chain flag is taken from the storage config call, not
					// from the status reply.
					proxmoxStorage.setSnapshotAsVolumeChain(storageConfig.getSnapshotAsVolumeChain());
					RefreshContext context = new RefreshContext(host.getDiscoveryItem(), host.getCluster(), host,
							proxmoxService, DateTime.now());

					StorageDiscoveryRequest request = new StorageDiscoveryRequest().setStorage(proxmoxStorage)
							.setRefreshContext(context);
					discover(request);
				}
			}
			return gr.reattach(storage);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Deletes the storage on the Proxmox side through the given service and leaves local records
	 * untouched.
	 */
	public void destroyStorage(ProxmoxService service, String storageId) throws ProxmoxDiscoveryServiceException {
		try {
			service.deleteStorage(storageId);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
}
