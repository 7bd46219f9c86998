package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.util.logging.Alerter;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Logs the disks and partitions that an opened recovery session reports, and builds the name
 * resolver of a virtual mount session from them.
 */
@Service
public class SessionLoggingUtils {

	@Autowired
	@Qualifier("AlerterFlr")
	protected Alerter alerter;

	/**
	 * Logs each disk of a file level recovery open result with its partitions. Null disks and
	 * partitions are skipped.
	 */
	public void logFlrOpenResult(final FlrOpenResult result) {
		if (result == null || result.getDisks() == null) {
			alerter.info("FLR session opened with no disk");
			return;
		}
		for (final FlrDisk disk : result.getDisks()) {
			if (Objects.isNull(disk)) {
				continue;
			}
			alerter.info("FLR disk: name={0}, uuid={1}, type={2}, size={3}, mappings={4}",
					disk.getName(), disk.getUuid(), disk.getType(), disk.getSize(), disk.getMappings());
			if (disk.getPartitions() == null) {
				continue;
			}
			for (final FlrPartition partition : disk.getPartitions()) {
				if (Objects.isNull(partition)) {
					continue;
				}
				alerter.info("FLR partition of disk {0}: uuid={1}, type={2}, driveLetter={3}, size={4}, supported={5}, mountPath={6}, devicePath={7}, volumePath={8}, patchedVolumePath={9}",
						disk.getName(), partition.getUuid(), partition.getType(), partition.getDriveLetter(), partition.getSize(),
						partition.isSupported(), partition.getMountPath(), partition.getDevicePath(), partition.getVolumePath(),
						partition.getPatchedVolumePath());
			}
		}
	}

	/**
	 * Logs each disk and partition of a virtual mount open result and returns the resolver of their
	 * names: one entry per disk without partitions, one per partition otherwise, in the order of the
	 * result.
	 */
	public FilesystemObjectNameResolver logVirtualMountResult(final VirtualMountOpenResult result) {
		final FilesystemObjectNameResolverImpl resolver = new FilesystemObjectNameResolverImpl();
		if (result == null || result.getDisks() == null) {
			alerter.info("Virtual mount session opened with no disk");
			return resolver;
		}
		for (final VirtualMountDisk disk : result.getDisks()) {
			if (Objects.isNull(disk)) {
				continue;
			}
			alerter.info("Virtual mount disk: name={0}, uuid={1}, type={2}, size={3}, targetName={4}, diskId={5}, mountedDiskId={6}, mappings={7}",
					disk.getName(), disk.getUuid(), disk.getType(), disk.getSize(), disk.getTargetName(), disk.getDiskId(),
					disk.getMountedDiskId(), disk.getMappings());
			final VirtualMountPartition[] partitions = disk.getPartitions();
			if (partitions == null || partitions.length == 0) {
				resolver.addDevice(disk, disk.getName());
				continue;
			}
			for (final VirtualMountPartition partition : partitions) {
				if (Objects.isNull(partition)) {
					continue;
				}
				alerter.info("Virtual mount partition of disk {0}: name={1}, uuid={2}, type={3}, label={4}, driveLetter={5}, size={6}, supported={7}, mountPath={8}, device={9}, volumePath={10}, patchedVolumePath={11}",
						disk.getName(), partition.getName(), partition.getUuid(), partition.getType(), partition.getLabel(),
						partition.getDriveLetter(), partition.getSize(), partition.isSupported(), partition.getMountPath(),
						partition.getDevice(), partition.getVolumePath(), partition.getPatchedVolumePath());
				resolver.addDevice(disk, disk.getName(), partition, partition.getName());
			}
		}
		return resolver;
	}
}
