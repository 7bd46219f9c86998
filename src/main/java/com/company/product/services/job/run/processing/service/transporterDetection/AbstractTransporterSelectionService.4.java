package com.company.product.services.job.run.processing.service.transporterDetection;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.events.BackupRepositoryTransporterNotAvailableAlarm;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError12;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import java.util.Objects;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for choosing transporters when a job has fixed ones. The proxy and per-item hooks below
 * return false or null by default, so proxy transporters are fixed only in subclasses that
 * override them.
 */
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;
	
	@Autowired
	protected GenericResolver gr;
	
	@Autowired
	protected BackupRepositoryService backupRepositoryService;

	/**
	 * Works out the fixed source, target and proxy transporters for the given job type.
	 * When one of them is not alive an alarm is raised and an empty response is returned.
	 */
	protected DetectFixedTransportersResponse detectFixedTransporters(Job job, @N SiteRecoveryAction siteRecoveryAction, Job.TYPE jobType,
			CommonConstants.HvType hvType, EventConstants.ACTIVITY activity, SourceObject sourceObject,
			TapeCartridge sourceCartridge, TransporterHost sourceCartridgeTransporter, String targetStorageVid) throws Exception {

		Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
		Identifiable targetLuObject = (Identifiable) InventoryUtils.get(gr, sourceObject.getTargetLuVid());

		VirtualHost sourceHost = this.getSourceHost(sourceItem);
		VirtualHost targetHost = getTargetHost(targetLuObject);

		TransporterHost sTransporterHost = null;
		TransporterHost tTransporterHost = null;
		TransporterHost proxyTransporterHost = null;
		TransporterHost proxyTargetTransporterHost = null;

		boolean proxyTransporterFixed = false;
		boolean proxyTargetTransporterFixed = false;
		boolean isTargetTransporterSame = false;

		// Left without a value on purpose. Every branch that reaches the final return must assign
		// both flags, and the compiler enforces this.
		boolean sTransporterFixed;
		boolean tTransporterFixed;

		// Proxies are resolved and checked before the source and target. The source and target
		// liveness checks take the proxy found here as their second argument.
		if (jobType.equals(Job.TYPE.REPLICATION)
				|| jobType.equals(Job.TYPE.REPLICA_FAILBACK)
				|| jobType.equals(Job.TYPE.REAL_TIME_REPLICATION)) {
			boolean isReplicationFromBackup = sourceItem instanceof BackupObject;
			BackupRepository br = null;

			// Replication from backup
			if ( isReplicationFromBackup ) {
				// br stays null on the host path. It is read again only for the alarm below, which
				// is guarded by the same from-backup flag.
				br = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
				sTransporterHost = br.getTransporterHost();

				// The proxy counts as fixed only when the hook says so and a proxy is actually
				// found. A null lookup leaves the flag false.
				if ( isFixedProxyTransporter(sTransporterHost) ) {
					proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
					proxyTransporterFixed = proxyTransporterHost != null;
				}
			// Replication from host
			} else if (sourceHost != null) {
				sTransporterHost = getFixedTransporterOnHost(sourceHost);
				if ( isFixedProxyTransporter(sourceHost) ) {
					proxyTransporterHost = getFixedProxyTransporterOnHost(sourceHost);
					proxyTransporterFixed = proxyTransporterHost != null;
				}
			}

			if (targetHost != null) {
				tTransporterHost = getFixedTransporterOnHost(targetHost);
				if ( isFixedProxyTransporter(targetHost) ) {
					proxyTargetTransporterHost = getFixedProxyTransporterOnHost(targetHost);
					proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
				}
			}

			if ( proxyTransporterFixed ) {
				alerter.l7info(
						"services.transporter.selection.vm.source.fixed",
						new Object[]{proxyTransporterHost.getName()}
				);
				// A proxy is checked on its own, with no proxy of its own. If it is down, the
				// alarm is raised and the empty response stops selection.
				if (isTransporterAlive(proxyTransporterHost, null) == false) {
					JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
					alarmTransporterNotAvailable(job, proxyTransporterHost, sourceItem, descriptor,
							new EventJoex29(job, siteRecoveryAction, proxyTransporterHost, sourceItem, descriptor)
					);
					return new DetectFixedTransportersResponse();
				}
			}

			if ( proxyTargetTransporterFixed ) {
				alerter.l7info(
						"services.transporter.selection.vm.source.fixed",
						new Object[]{proxyTargetTransporterHost.getName()}
				);
				if (isTransporterAlive(proxyTargetTransporterHost, null) == false) {
					JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
					alarmTransporterNotAvailable(job, proxyTargetTransporterHost, sourceItem, descriptor,
							new EventJoex29(job, siteRecoveryAction, proxyTargetTransporterHost, sourceItem, descriptor)
					);
					return new DetectFixedTransportersResponse();
				}
			}

			// Here a side counts as fixed only if its host yielded a transporter. A null leaves
			// that side for normal selection.
			sTransporterFixed = sTransporterHost != null;
			tTransporterFixed = tTransporterHost != null;
			
			if (sTransporterFixed && tTransporterFixed) {
				alerter.l7info(
						"services.transporter.selection.vm.source.target.fixed",
						new Object[]{sTransporterHost.getName(), tTransporterHost.getName()}
				);
			} else if (sTransporterFixed) {
				alerter.l7info(
						"services.transporter.selection.vm.source.fixed",
						new Object[]{sTransporterHost.getName()}
				);
			} else if (tTransporterFixed) {
				alerter.l7info(
						"services.transporter.selection.vm.target.fixed",
						new Object[]{tTransporterHost.getName()}
				);
			}

			// A source read from backup is alarmed against its repository. A member of a federated
			// repository is reported as the federated repository, loaded by id.
			if (sTransporterFixed && !isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
				JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
				if ( isReplicationFromBackup ) {
					alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
							new BackupRepositoryTransporterNotAvailableAlarm(
									job,
									br.isFiJobRepositoryMember() ? (BackupRepository) gr.get(BackupRepository.class, br.getFederatedRepositoryId()) : br,
									sTransporterHost, sourceItem, descriptor)
					);
				} else {
					alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
							new EventJoex29(job, siteRecoveryAction, sTransporterHost, sourceItem, descriptor)
					);
				}
				return new DetectFixedTransportersResponse();
			}
			// The target is checked only after the source passes, so at most one alarm is raised
			// per call.
			if (tTransporterFixed && !isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
				JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
				alarmTransporterNotAvailable(job, tTransporterHost, sourceItem, descriptor,
						new EventJoex29(job, siteRecoveryAction, tTransporterHost, sourceItem, descriptor)
				);
				return new DetectFixedTransportersResponse();
			}


		} else if (jobType.equals(Job.TYPE.BACKUP) || jobType.equals(Job.TYPE.FILE_LEVEL)) {
			if (sourceHost != null) {
				sTransporterHost = getFixedTransporterOnHost(sourceHost);
				// The item is cast to VirtualMachine in the next line. An override must therefore
				// return true here only for virtual machines.
				if ( isFixedProxyTransporter(sourceItem) ) {
					proxyTransporterHost = getFixedProxyTransporterOnVm((VirtualMachine) sourceItem);
					proxyTransporterFixed = proxyTransporterHost != null;
				}
			} else {
				// With no source host, a virtual machine uses the VM hooks. Any other item goes to
				// the generic hook, and by default none of them yields a transporter.
				if (sourceItem instanceof VirtualMachine) {
					sTransporterHost = getFixedTransporterOnVm((VirtualMachine) sourceItem);
					if ( isFixedProxyTransporter(sourceItem) ) {
						proxyTransporterHost = getFixedProxyTransporterOnVm((VirtualMachine) sourceItem);
						proxyTransporterFixed = proxyTransporterHost != null;
					}
				} else {
					sTransporterHost = getFixedTransporterForSourceItem(sourceItem);
				}
			}

			if ( proxyTransporterFixed ) {
				alerter.l7info(
						"services.transporter.selection.vm.source.fixed",
						new Object[]{proxyTransporterHost.getName()}
				);
				if (isTransporterAlive(proxyTransporterHost, null) == false) {
					JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
					alarmTransporterNotAvailable(job, proxyTransporterHost, sourceItem, descriptor,
							new EventJoex29(job, siteRecoveryAction, proxyTransporterHost, sourceItem, descriptor)
					);
					return new DetectFixedTransportersResponse();
				}
			}

			sTransporterFixed = sTransporterHost != null;
			
			if (sTransporterFixed) {
				alerter.l7info(
						"services.transporter.selection.vm.source.fixed",
						new Object[]{sTransporterHost.getName()}
				);
				// The source is rejected when it is not alive or not accessible. If the VM reports
				// its own proxy transporter, a different event is raised than for a plain
				// transporter.
				if (!isTransporterAlive(sTransporterHost, proxyTransporterHost) || !sTransporterHost.isAccessible()) {
					TransporterHost proxyTransporter = null;
					if (sourceItem instanceof ProxyTransporterAware) {
						proxyTransporter = ((ProxyTransporterAware) sourceItem).getProxyTransporterFromVm(gr);
					}

					JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
					if (Objects.nonNull(proxyTransporter)) {
						alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
								new EventError12(job, sourceItem, sTransporterHost, descriptor)
						);
					} else {
						alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
								new EventJoex29(job, siteRecoveryAction, sTransporterHost, sourceItem, descriptor)
						);
					}
					return new DetectFixedTransportersResponse();
				}
			}
			
			// targetStorageVid must name an existing backup repository. Its transporter is always
			// the target, so the target is fixed without condition.
			BackupRepository br = (BackupRepository) InventoryUtils.getExisting(gr, targetStorageVid);
			tTransporterHost = br.getTransporterHost();
			
			if ( isFixedProxyTransporter(tTransporterHost) ) {
				proxyTargetTransporterHost = getFixedProxyTransporterByTransporter(tTransporterHost);
				proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
			}
			
			// This is logged for every backup, before liveness is known.
			alerter.l7info(
					"services.transporter.selection.vm.target.fixed",
					new Object[]{tTransporterHost.getName()}
					);

			tTransporterFixed = true;
			
			// Unlike replication, an inaccessible target repository transporter is treated the
			// same as a dead one.
			if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost) || !tTransporterHost.isAccessible()) {
				JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
				alarmTransporterNotAvailable(job, tTransporterHost, sourceItem, descriptor,
						new BackupRepositoryTransporterNotAvailableAlarm(
								job,
								br.isFiJobRepositoryMember() ? (BackupRepository) gr.get(BackupRepository.class, br.getFederatedRepositoryId()) : br,
								tTransporterHost, sourceItem, descriptor)
				);
				return new DetectFixedTransportersResponse();
			}
			
		} else if (jobType.equals(Job.TYPE.FLASH_BOOT)) {
			// Source and target transporter are both the repository's transporter
			BackupRepository br = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
			// One transporter serves both sides, so a single liveness check covers both.
			// isTargetTransporterSame tells the caller not to pick a second one.
			sTransporterHost = tTransporterHost = br.getTransporterHost();
			isTargetTransporterSame = true;
			sTransporterFixed = true;
			tTransporterFixed = true;

			if ( isFixedProxyTransporter(sTransporterHost) ) {
				proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
				proxyTransporterFixed = proxyTransporterHost != null;
			}

			alerter.l7info(
					"services.transporter.selection.vm.source.target.fixed.same",
					new Object[]{sTransporterHost.getName()}
			);

			if (!isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
				JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
				alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
						new BackupRepositoryTransporterNotAvailableAlarm(
								job,
								br.isFiJobRepositoryMember() ? (BackupRepository) gr.get(BackupRepository.class, br.getFederatedRepositoryId()) : br,
								sTransporterHost, sourceItem, descriptor)
				);
				return new DetectFixedTransportersResponse();
			}
		} else if (jobType.equals(Job.TYPE.RECOVERY_VMS)) {
			// Source is always backup object
			if (sourceItem instanceof BackupObject) {

				BackupRepository br = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
				sTransporterHost = br.getTransporterHost();
				sTransporterFixed = true;

				if ( isFixedProxyTransporter(sTransporterHost) ) {
					proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
					proxyTransporterFixed = proxyTransporterHost != null;
				}

				alerter.l7info(
						"services.transporter.selection.vm.source.fixed",
						new Object[]{sTransporterHost.getName()}
				);

				// Unlike replication, the source repository transporter is probed here before its
				// proxy is checked on its own.
				if (!isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
					JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
					alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
							new BackupRepositoryTransporterNotAvailableAlarm(
									job,
									br.isFiJobRepositoryMember() ? (BackupRepository) gr.get(BackupRepository.class, br.getFederatedRepositoryId()) : br,
									sTransporterHost, sourceItem, descriptor)
					);
					return new DetectFixedTransportersResponse();
				}
			} else {
				throw new FeatureNotSupportedException();
			}

			// The target stays unfixed when there is no target host or the host hook returns null.
			if (targetHost != null) {
				tTransporterHost = getFixedTransporterOnHost(targetHost);
				if ( isFixedProxyTransporter(targetHost) ) {
					proxyTargetTransporterHost = getFixedProxyTransporterOnHost(targetHost);
					proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
				}
			}

			if ( proxyTransporterFixed ) {
				alerter.l7info(
						"services.transporter.selection.vm.source.fixed",
						new Object[]{proxyTransporterHost.getName()}
						);
				if (isTransporterAlive(proxyTransporterHost, null) == false) {
					JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
					alarmTransporterNotAvailable(job, proxyTransporterHost, sourceItem, descriptor,
							new EventJoex29(job, siteRecoveryAction, proxyTransporterHost, sourceItem, descriptor)
							);
					return new DetectFixedTransportersResponse();
				}
			}

			if ( proxyTargetTransporterFixed ) {
				alerter.l7info(
						"services.transporter.selection.vm.source.fixed",
						new Object[]{proxyTargetTransporterHost.getName()}
				);
				if (isTransporterAlive(proxyTargetTransporterHost, null) == false) {
					JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
					alarmTransporterNotAvailable(job, proxyTargetTransporterHost, sourceItem, descriptor,
							new EventJoex29(job, siteRecoveryAction, proxyTargetTransporterHost, sourceItem, descriptor)
					);
					return new DetectFixedTransportersResponse();
				}
			}

			tTransporterFixed = tTransporterHost != null;
			if (tTransporterFixed) {
				alerter.l7info(
						"services.transporter.selection.vm.target.fixed",
						new Object[]{tTransporterHost.getName()}
				);
				if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
					JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
					alarmTransporterNotAvailable(job, tTransporterHost, sourceItem, descriptor,
							new EventJoex29(job, siteRecoveryAction, tTransporterHost, sourceItem, descriptor)
					);
					return new DetectFixedTransportersResponse();
				}
			}
		} else if (jobType.equals(Job.TYPE.BACKUP_COPY)) {
			// Both sides come from repositories, so both are always fixed. Each side is alarmed
			// against its own repository, or against its federated parent for a federated member.
			BackupRepository sourceStorage = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
			BackupRepository targetStorage = (BackupRepository) InventoryUtils.getExisting(gr, targetStorageVid);
			
			
			sTransporterHost = sourceStorage.getTransporterHost();
			sTransporterFixed = true;

			tTransporterHost = targetStorage.getTransporterHost();
			tTransporterFixed = true;

			if ( isFixedProxyTransporter(sTransporterHost) ) {
				proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
				proxyTransporterFixed = proxyTransporterHost != null;
			}

			if ( isFixedProxyTransporter(tTransporterHost) ) {
				proxyTargetTransporterHost = getFixedProxyTransporterByTransporter(tTransporterHost);
				proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
			}
			
			alerter.l7info(
					"services.transporter.selection.vm.source.target.fixed",
					new Object[]{sTransporterHost.getName(), tTransporterHost.getName()}
			);
			
			if (!isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
				JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
				alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
						new BackupRepositoryTransporterNotAvailableAlarm(
								job,
								sourceStorage.isFiJobRepositoryMember() ? (BackupRepository) gr.get(BackupRepository.class, sourceStorage.getFederatedRepositoryId()) : sourceStorage,
								sTransporterHost, sourceItem, descriptor)
				);
				return new DetectFixedTransportersResponse();
			}
			if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
				JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceItem));
				alarmTransporterNotAvailable(job, tTransporterHost, sourceItem, descriptor,
						new BackupRepositoryTransporterNotAvailableAlarm(
								job,
								targetStorage.isFiJobRepositoryMember() ? (BackupRepository) gr.get(BackupRepository.class, targetStorage.getFederatedRepositoryId()) : targetStorage,
								tTransporterHost, sourceItem, descriptor)
				);
				return new DetectFixedTransportersResponse();
			}

		} else if (job.isRecoveryTapeBackup()) {
			if (sourceItem instanceof BackupObject) {
				// The source is the transporter of the cartridge passed in. Its liveness is
				// checked before it is logged as fixed, and the alarm names the cartridge rather
				// than a repository.
				sTransporterHost = sourceCartridgeTransporter;

				if (!isTransporterAlive(sTransporterHost, null)) {
					JobTypeDescriptor descriptor = describe(activity, hvType);
					alarmTransporterNotAvailable(job, sTransporterHost, sourceItem, descriptor,
							new BackupRepositoryTransporterNotAvailableAlarm(
									job,
									sourceCartridge,
									sTransporterHost,
									sourceItem,
									descriptor)
					);
					return new DetectFixedTransportersResponse();
				}

				sTransporterFixed = true;
				alerter.l7info(
						"services.transporter.selection.vm.source.fixed",
						new Object[]{sTransporterHost.getName()}
				);
			} else {
				throw new FeatureNotSupportedException();
			}

			if (targetHost != null) {
				tTransporterHost = getFixedTransporterOnHost(targetHost);
				// Here the proxy hook is asked about the target transporter itself, not the host.
				// It may receive null when the host yields no transporter.
				if ( isFixedProxyTransporter(tTransporterHost) ) {
					proxyTargetTransporterHost = getFixedProxyTransporterByTransporter(tTransporterHost);
					proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
				}
			}

			tTransporterFixed = tTransporterHost != null;
			if (tTransporterFixed) {
				alerter.l7info(
						"services.transporter.selection.vm.target.fixed",
						new Object[]{tTransporterHost.getName()}
				);
				if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
					JobTypeDescriptor descriptor = describe(activity, hvType, sourceObject.getSourceVid());
					alarmTransporterNotAvailable(job, tTransporterHost, sourceItem, descriptor,
							new EventJoex29(job, siteRecoveryAction, tTransporterHost, sourceItem, descriptor)
					);
					return new DetectFixedTransportersResponse();
				}
			}
		} else {
			// Job types not handled above are rejected rather than returned unfixed.
			throw new FeatureNotSupportedException();
		}

		// Reached only when every fixed transporter that was found is alive. Unset transporters
		// are null with their flags false, leaving them to normal selection.
		return new DetectFixedTransportersResponse(
				sTransporterHost,
				tTransporterHost,
				proxyTransporterHost,
				proxyTargetTransporterHost,
				sTransporterFixed,
				tTransporterFixed,
				proxyTransporterFixed,
				proxyTargetTransporterFixed,
				isTargetTransporterSame
		);
	}

	/**
	 * Callers pass a host, a source item or a transporter. The default false disables every proxy
	 * branch above.
	 */
	protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
		return false;
	}
	
	/**
	 * By default a host's fixed transporter is whatever resolveProxyTransporter gives for it. A
	 * null result means the host has none.
	 */
	protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
		return resolveProxyTransporter(virtualHost);
	}
	
	/**
	 * Null means the VM has no fixed transporter, so the source is left unfixed.
	 */
	protected TransporterHost getFixedTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
		return null;
	}
	
	/**
	 * Null leaves proxyTransporterFixed false even when the hook reports a proxy.
	 */
	protected TransporterHost getFixedProxyTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
		return null;
	}
	
	protected TransporterHost getFixedProxyTransporterOnHost(VirtualHost host) throws Exception {
		return null;
	}
	
	/**
	 * Only transporters that came from a deployment can name a proxy. For any other transporter
	 * this returns null and the proxy stays unfixed.
	 */
	protected TransporterHost getFixedProxyTransporterByTransporter(TransporterHost transporter) throws Exception {
		if (transporter.isFromDeployment()) {
			return transporter.getProxyTransporterFromDeploymentInfo(gr);
		}
		
		return null;
	}

	/**
	 * Used for backup sources that are neither on a host nor a virtual machine. Null leaves the
	 * source unfixed.
	 */
	protected TransporterHost getFixedTransporterForSourceItem(Identifiable sourceItem) throws Exception {
		return null;
	}
	
}
