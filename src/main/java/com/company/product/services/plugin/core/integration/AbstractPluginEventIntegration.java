/*
 * Builds notification events that plugins request by event ID, raises them as error or warning
 * alarms, and dismisses them later. The order of calls is createEvent, then post, then dismiss.
 * createEvent maps the ID and collects the event's inputs: the job, items looked up by vid, a
 * descriptor, and typed hints (raw and localized strings, role, tape, connection, long number). It
 * wraps the built event and its severity in a PluginEventHolderImpl. post reads that holder,
 * raises the alarm through the request's Alerter and stores the persisted Event back on the
 * holder. dismiss clears that stored Event, so it does nothing for an event that was never posted.
 */
package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.NotificationService.JOB_ROLE;
import com.company.product.api.plugin.factory.services.notification.NotificationService.SEVERITY;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.LongNumberHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.factory.services.notification.hints.TapeHint;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError160;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError161;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError162;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError163;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError164;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError165;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError166;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError167;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError168;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError169;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError170;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError171;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError172;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError173;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.O365Item;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError190;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError191;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError213;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError268;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError269;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError270;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError271;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError272;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError273;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError274;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError275;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError276;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError279;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError285;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError287;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError289;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError291;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError302;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError313;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError315;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError316;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError327;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError328;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError329;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError355;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError360;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError366;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError369;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError371;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError388;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError390;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError395;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError396;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError397;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError402;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError408;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError409;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError426;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError427;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError431;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError480;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError483;
import com.company.product.hypervisors.physical.job.run.action.jobObject.events.EventError214;
import com.company.product.hypervisors.physical.job.run.action.jobObject.events.EventError215;
import com.company.product.hypervisors.physical.job.run.action.jobObject.events.EventError244;
import com.company.product.hypervisors.physical.job.run.action.jobObject.events.EventError254;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError156;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError157;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError194;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError202;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError383;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError398;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError405;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError455;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError555;
import com.company.product.hypervisors.shared.vmware.event.EventError127;
import com.company.product.hypervisors.shared.vmware.event.EventError128;
import com.company.product.hypervisors.shared.vmware.event.EventError75;
import com.company.product.hypervisors.shared.vmware.event.EventError92;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError121;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError122;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError123;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError124;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError126;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError129;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError133;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError20;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError23;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError233;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError24;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError28;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError284;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError33;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError34;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.event.EventError41;
import com.company.product.services.backup.core.event.EventError42;
import com.company.product.services.backup.core.event.EventError50;
import com.company.product.services.backup.core.event.EventError52;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.ict.events.LastSavepointNotFoundFirstRunAlarm;
import com.company.product.services.ict.events.SourceItemNotAvailableRunAlarm;
import com.company.product.services.ict.events.UnlicensedItemAlarm;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr10;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr11;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr12;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr13;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr14;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr15;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr17;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr21;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr27;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr30;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr32;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr36;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr7;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr8;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf11;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf14;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf3;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf5;
import com.company.product.services.job.run.processing.action.job.tape.event.EventError224;
import com.company.product.services.job.run.processing.action.job.tape.event.EventError252;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr004;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr007;
import com.company.product.services.job.run.processing.action.jobObject.events.EventDiff1;
import com.company.product.services.job.run.processing.action.jobObject.events.EventDtc001;
import com.company.product.services.job.run.processing.action.jobObject.events.EventEmpty;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError1;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError10;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError100;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError11;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError113;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError12;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError125;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError13;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError130;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError131;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError134;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError135;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError139;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError14;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError140;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError141;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError142;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError143;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError146;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError147;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError15;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError16;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError17;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError177;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError188;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError19;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError2;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError21;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError219;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError25;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError26;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError27;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError29;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError30;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError31;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError32;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError320;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError324;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError325;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError336;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError346;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError35;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError36;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError37;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError38;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError384;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError385;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError4;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError40;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError452;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError5;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError531;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError532;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError6;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError7;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError71;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError72;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError73;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError8;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError80;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError81;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError82;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError85;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError87;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError9;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError90;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError91;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError93;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError98;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError99;
import com.company.product.services.job.run.processing.action.jobObject.events.EventFt2;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct24;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct26;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct32;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex122;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex124;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex129;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex141;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex145;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex15;
import com.company.product.services.job.run.processing.action.jobObject.events.EventPm002;
import com.company.product.services.job.run.processing.action.jobObject.events.EventPm004;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.DismissEventRequest;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.EventError184;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.core.event.EventNovpn1;
import com.company.product.services.transporter.core.event.EventNovpn12;
import com.company.product.services.transporter.core.event.EventNovpn2;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements PluginEventIntegration with one large switch that maps each event ID to a concrete
 * event class. Its protected members (convertEventId, getLearnMoreLink, getRepository,
 * getTransporter, getItem, toTransporterVids and the injected fields) are the points a subclass
 * can reuse or override. Apart from the injected fields it keeps no state between calls, so each
 * request is handled only from its own parameters and hints.
 */
public class AbstractPluginEventIntegration implements PluginEventIntegration {

	@Autowired
	protected GenericResolver gr;

	/**
	 * post, dismiss and createEvent each run their work through runAsNoException with the account
	 * info carried by the request.
	 */
	@Autowired
	protected RunAsService runAsService;

	/**
	 * Provides the product support email for error16 and is passed as a constructor argument to
	 * error272, error274, error275, error279, error285 and error287.
	 */
	@Autowired
	protected BrandingResolver brandingResolver;

	/**
	 * Builds the JobTypeDescriptor that most events take, from the job activity, the hypervisor
	 * type and, in most cases, the source item vid.
	 */
	@Autowired
	protected EventRenderingService eventRenderingService;

	/**
	 * Used only by the error52 case, to build the event for a repository that supports immutable
	 * object lock.
	 */
	@Autowired
	private BackupService backupService;

	/**
	 * Looked up per hypervisor type in isErrorFromUnsupportedDirectConnect to ask whether that
	 * hypervisor's job management supports direct connect.
	 */
	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	/**
	 * getLearnMoreLink compares the error18 reason against this text with exact String.equals. A
	 * reason that differs by even one character falls through to the generic VM learn-more text.
	 */
	private static final String VMWARE_PERMISSION_DENIED_REASON = "The vCenter service account does not have the required permission to complete this operation";

	/**
	 * Raises the holder's event as an alarm on the request's Alerter and records the persisted
	 * result on the same holder, where dismiss later finds it. A missing holder is only logged. An
	 * EventEmpty instance is accepted but never raised.
	 */
	@Override
	public void post(PostEventRequest request) {
		Alerter alerter = request.getAlerter();
		// An AtomicReference lets the lambda below store the persisted event, because local
		// variables captured by a lambda must be effectively final.
		AtomicReference<Event> persistedEvent = new AtomicReference<>();
		PluginEventHolder holder = request.getHolder();
		// A request without a holder has nothing to post. The error key is logged and the method
		// returns before any cast or alarm call.
		if (holder == null) {
			alerter.l7error("services.plugin.invalid.event.posted");
			return;
		}
		// The holder's instance is cast to AbstractEvent. An instance of another type fails here
		// with ClassCastException before anything is raised.
		AbstractEvent event = (AbstractEvent) request.getHolder().getInstance();
		SEVERITY severity = request.getHolder().getSeverity();

		// The check compares exact classes, so only EventEmpty itself is skipped; a subclass of it
		// would still be raised. No persisted instance is stored for a skipped event, so a later
		// dismiss is a no-op.
		if (!EventEmpty.class.equals(event.getClass())) {
			runAsService.runAsNoException(() -> {
				try {
					// Job info is attached to the shared alerter only around this single alarm
					// call. Without the reset in the finally block below, it would leak into later
					// alarms raised through the same alerter.
					if (request.getJobInfo() != null) {
						alerter.setJobInfo(request.getJobInfo());
					}
					// Only SEVERITY.ERROR goes to alarmError; every other severity, in practice
					// WARNING from createEventWithParams, goes to alarmWarning.
					if (severity.equals(SEVERITY.ERROR)) {
						persistedEvent.set(alerter.alarmError(request.getSource(), event));
						// Storing the persisted Event on the holder is what lets dismiss find the
						// alarm. If this step is skipped, dismiss silently does nothing.
						holder.setPersistedInstance(persistedEvent.get());
					} else {
						persistedEvent.set(alerter.alarmWarning(request.getSource(), event));
						holder.setPersistedInstance(persistedEvent.get());
					}
				} finally {
					// The reset runs in finally, so it happens even when raising the alarm throws.
					// It is guarded by the same null check so an alerter never gets a reset it did
					// not need.
					if (request.getJobInfo() != null) {
						alerter.resetJobInfo();
					}
				}
			}, request.getAccountInfo());
		}
	}

	/**
	 * Clears the alarm that post raised for this holder, inside the request's account context. A
	 * missing holder is logged. A holder whose event was never posted, or was an EventEmpty, has
	 * no persisted instance and is ignored without logging.
	 */
	@Override
	public void dismiss(DismissEventRequest request) {
		Alerter alerter = request.getAlerter();
		if (request.getHolder() == null) {
			alerter.l7error("services.plugin.invalid.event.dismissed");
			return;
		}

		// The persisted instance is whatever post stored from alarmError or alarmWarning. It is
		// cast back to Event for dismissAlarm.
		Event persistedEvent = (Event) request.getHolder().getPersistedInstance();
		if (persistedEvent != null) {
			runAsService.runAsNoException(() -> {
				alerter.dismissAlarm(persistedEvent);
			}, request.getAccountInfo());
		}
	}

	/**
	 * Converts the request's ID, then builds the event and its holder inside the account context
	 * and gr.readInNew. It returns the holder, or null after logging the request when no event
	 * could be built.
	 */
	@Override
	public PluginEventHolder createEvent(final CreateEventRequest request) {

		// A single-element array gives the nested lambdas a slot they can write to, because
		// captured local variables must be effectively final.
		final PluginEventHolder[] holder = { null };
		// The ID passes through the overridable convertEventId hook first. The switch, the holder
		// and getLearnMoreLink all see the converted ID, never the raw one.
		final ID id = convertEventId(request.getId());

		// The build runs inside gr.readInNew, which itself runs inside runAsNoException with the
		// request's account. All lookups and reattach calls in the helper methods therefore happen
		// within that context.
		runAsService.runAsNoException(
				() -> gr.readInNew(() -> holder[0] = createEventWithParams(id, request.getHints(),
						request.getException(), request.getEventParameters(), request.getPluginEventListener())),
				request.getAccountInfo());

		// holder[0] stays null when createEventWithParams returns null, for example when there is
		// no job or when a conditional case builds nothing. The request's toString output is
		// logged with the error key, and the caller receives null.
		if (holder[0] == null) {
			request.getAlerter().l7error("services.plugin.invalid.event.created", request.toString());
		}
		return holder[0];
	}

	/**
	 * Hook for subclasses to map event IDs; returns the ID unchanged by default.
	 */
	protected ID convertEventId(ID id) {
		return id;
	}

	/**
	 * Picks the learn-more text for an event. Only error18 has one: a reason equal to
	 * VMWARE_PERMISSION_DENIED_REASON gives the permission text, "VM type has changed" gives an
	 * empty string, and any other reason, null included, gives the generic VM text. Every other
	 * ID, error164 included, gets null. The method is protected so subclasses can supply links for
	 * more IDs.
	 */
	protected String getLearnMoreLink(ID id, String reason) {
		switch (id) {
		case error18	: {
			if (VMWARE_PERMISSION_DENIED_REASON.equals(reason))
				return Lang.get("notification.error18.text.vmware.permission.learn.more");
			else if ("VM type has changed".equals(reason))
				return "";
			else
				return Lang.get("notification.error18.text.vm.learn.more");
		}
		default: return null;
		}
	}

	/**
	 * Builds the concrete event for one ID and chooses its severity, which starts as ERROR and is
	 * lowered to WARNING case by case. It returns null when the parameters carry no job, or when a
	 * conditional case builds nothing (error20, error202, error34 and error383 without a source
	 * vid, and error320 when the repository's isHpeDevice() is false). It throws
	 * FeatureNotSupportedException for an unlisted ID or a missing required hint.
	 * IndexOutOfBoundsException can come from cases that index hint lists beyond what was
	 * supplied.
	 */
	private PluginEventHolder createEventWithParams(ID id, Hint[] hints, @N Exception exception,
			EventParameters eventParameters, PluginEventListener eventListener) {
		// Every case below except a few (such as rtr and repository-only events) uses the job, so
		// a request without one produces no event, and createEvent logs it.
		if (eventParameters.getJob() == null) {
			return null;
		}
		// Null entries are removed so the hint scanners can call getClass on every element.
		// Positional reads such as hints[0] in error272 therefore refer to positions after this
		// filtering. A null array is left as null.
		if (hints != null) {
			hints = Arrays.stream(hints).filter(Objects::nonNull).toArray(Hint[]::new);
		}

		AbstractEvent event = null;
		// ERROR is the default severity. Only cases that assign WARNING change it, so a new case
		// stays an error unless it sets WARNING explicitly.
		SEVERITY severity = SEVERITY.ERROR;

		String sourceItemVid = eventParameters.getSourceVid();
		String targetItemVid = eventParameters.getTargetVid();
		String sourceStorageVid = eventParameters.getSourceStorageVid();
		String targetStorageVid = eventParameters.getTargetStorageVid();
		String targetName = eventParameters.getTargetName();
		String resolvedTargetName = eventParameters.getResolvedTargetName();
		String targetLuVid = eventParameters.getTargetLuVid();
		// The job, source object and job execution from the parameters are passed through
		// gr.reattach before use. The variables so and je are used only by the cases that take a
		// source object or job execution.
		Job job = gr.reattach(eventParameters.getJob());
		SourceObject so = gr.reattach(eventParameters.getSourceObject());
		JobExecution je = gr.reattach(eventParameters.getJobExecution());
		JobTypeDescriptor descriptor;

		ACTIVITY activity = eventParameters.getJobActivity();
		// The descriptor is computed once, before the switch, for every ID, including IDs that
		// never use it. ict2 and ict47 instead build their own descriptor without the source vid.
		descriptor = eventRenderingService.describe(activity, eventParameters.getHvType(), sourceItemVid);
		switch (id) {
			case empty : event = new EventEmpty(); break;
			case joex15 : event = new EventJoex15(job, getItem(sourceItemVid), descriptor); break;
			case joex122 : event = new EventJoex122(job, getItem(sourceItemVid), descriptor); break;
			case joex124 : {
				severity = SEVERITY.WARNING;
				// joex124 reads its text from the first LocalizedStringHint. With failOnError
				// false and no such hint the list is empty, so get(0) throws
				// IndexOutOfBoundsException.
				List<String> textHints = getLocalizedValue(hints, false);
				event = new EventJoex124(job, getItem(sourceItemVid), descriptor, textHints.get(0));
				break;
			}
			case joex129 : severity = SEVERITY.WARNING; event = new EventJoex129(job, getItem(sourceItemVid), descriptor); break;
			// ft2 takes the action text from descriptor.getAction(false) rather than the whole
			// descriptor, and takes the item after it.
			case ft2 : event= new EventFt2(job, descriptor.getAction(false), getItem(sourceItemVid)); break;
			case diff1 : severity = SEVERITY.WARNING; event = new EventDiff1(job, getItem(sourceItemVid), descriptor); break;
			case dtc001 : {
				severity = SEVERITY.WARNING;
				// Every StringHint of dtc001 is treated as a transporter identifier and resolved
				// by toTransporterVids. At least one is required, or getRawValue throws.
				List<String> textHints = getRawValue(hints, true);
				event = new EventDtc001(job, toTransporterVids(textHints));
				break;
			}
			case ict24 : {
				List<String> textHints = getRawValue(hints, true);
				// ict24 takes up to two raw hints. The second one is optional and becomes an empty
				// string when only one StringHint is present.
				event = new EventIct24(job, getItem(sourceItemVid), eventParameters.getTargetCurrentName(),
						textHints.isEmpty() ? "" : textHints.get(0),
						textHints.size() < 2 ? "" : textHints.get(1) );
				break;
			}
			case ict26 : {
				event = new EventIct26(job, getItem(sourceItemVid));
				break;
			}
			// ict29 is built from the job, the target's current name from the parameters, and the
			// first raw hint, which is required.
			case ict29 : event = new LastSavepointNotFoundFirstRunAlarm(job, eventParameters.getTargetCurrentName(), getRequiredRawValue(hints)); break;
			// The replica name comes from getReplicaName: for a REPLICATION job it is the target
			// name, for any other job type it is the source item's name.
			case ict32 : event = new EventIct32(job, getItem(sourceItemVid), getReplicaName(job, sourceItemVid, targetName), descriptor); break;
			// Every repository lookup in this switch passes excludeFiJobRepositoryMember true. A
			// repository that is a member is therefore replaced by its federated repository before
			// the event sees it.
			case error1 : event = new EventError1(job, getItem(sourceItemVid),
					getRepository(job, sourceItemVid,
							sourceStorageVid, targetStorageVid, hints, true), descriptor); break;
			case error2 : event = new EventError2(job, getItem(sourceItemVid),
					getRepository(job, sourceItemVid,
							sourceStorageVid, targetStorageVid, hints, true), descriptor); break;
			// error4 has two forms. With a TapeHint present it names the tape device and its
			// localized device type. Otherwise it names the target and the storage from
			// getBackupDataStorage, which finds no tape hint on this path and falls back to
			// getRepository.
			case error4 : {
				if (getTapeHint(hints) != null) {
					TapeDevice tapeDevice = getTapeDevice(getTapeHint(hints));
					event = new EventError4(job, getItem(sourceItemVid), tapeDevice,
						getTapeDeviceType(tapeDevice), descriptor);
					break;
				}
				event = new EventError4(job, getItem(sourceItemVid),
						targetName,
						getBackupDataStorage(job, sourceItemVid,
								sourceStorageVid, targetStorageVid, hints, true), descriptor);
				break;
			}
			case error5 : event = new EventError5(job, getItem(sourceItemVid),
					getRepository(job, sourceItemVid,
							sourceStorageVid, targetStorageVid, hints, true), descriptor); break;
			case error6 : event = new EventError6(job, getItem(sourceItemVid),
					getRepository(job, sourceItemVid,
							sourceStorageVid, targetStorageVid, hints, true), descriptor); break;
			case error7 : event = new EventError7(job, getItem(sourceItemVid),
					getRepository(job, sourceItemVid,
							sourceStorageVid, targetStorageVid, hints, true), descriptor); break;
			case error8 : event = new EventError8(job, getItem(sourceItemVid),
					getRepository(job, sourceItemVid,
							sourceStorageVid, targetStorageVid, hints, true), descriptor); break;
			// error9 casts the target item to BackupObject. A target vid that resolves to another
			// type fails with ClassCastException, and a null target vid passes null.
			case error9 : event = new EventError9(job, getItem(sourceItemVid), (BackupObject)getItem(targetItemVid), descriptor); break;
			// error10 and error11 take two endpoints: the transporter picked by the RoleHint, and
			// either the opposite transporter (for a transporter-to-transporter ConnectionHint) or
			// a host from getHost.
			case error10 : event = new EventError10(job,
					getItem(sourceItemVid), getTransporter(eventParameters, hints),
					getHostOrOtherTransporter(job, eventParameters, hints, activity), descriptor); break;
			case error11 : event = new EventError11(job,
					getItem(sourceItemVid), getTransporter(eventParameters, hints),
					getHostOrOtherTransporter(job, eventParameters, hints, activity),
					descriptor); break;
			// error3011 reuses EventError11 through its shorter constructor, with the
			// role-selected transporter and no second endpoint.
			case error3011 : event = new EventError11(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), descriptor); break;
			case error12 : event = new EventError12(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), descriptor); break;
			case error13 : event = new EventError13(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), descriptor); break;
			case error14 : event = new EventError14(job, getItem(sourceItemVid), getHost(job, sourceItemVid, targetLuVid, hints, activity), descriptor); break;
			case error15 : event = new EventError15(job, getItem(sourceItemVid), getHost(job, sourceItemVid, targetLuVid, hints, activity), descriptor); break;
			// error16 includes the product support email from brandingResolver alongside the
			// role-selected transporter.
			case error16 : event = new EventError16(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), brandingResolver.getProductSupportEmail(), descriptor); break;
			case error17 : event = new EventError17(job, getItem(sourceItemVid), descriptor); break;
			case error177 : event = new EventError177(job, getItem(sourceItemVid), descriptor); break;
			case error18 : {
				// error18's reason comes from the exception message only when no hints are left
				// after null filtering. Otherwise it is the first localized hint, which is null if
				// the hints hold no LocalizedStringHint. The same reason then selects the
				// learn-more text, for example a reason equal to VMWARE_PERMISSION_DENIED_REASON
				// gives the permission link.
				String reason = hints == null || hints.length == 0 ? exception.getMessage() : getOptionalLocalizedValue(hints);
				event = new EventError18(job, getItem(sourceItemVid), reason, getLearnMoreLink(id, reason), descriptor);
				break;
			}
			// ict2 resolves the source directly as a SourceItem, with no null-vid guard, and
			// builds its descriptor without the source vid, reporting CONDITION.NOT_FOUND.
			case ict2 : {
				SourceItem sourceItem = ((SourceItem)InventoryUtils.get(gr, sourceItemVid));
				event = new SourceItemNotAvailableRunAlarm(job, sourceItem, CONDITION.NOT_FOUND,
						eventRenderingService.describe(activity, eventParameters.getHvType())); break;
			}
			case error188 : event = new EventError188(job, getItem(sourceItemVid), descriptor); break;
			case error19 : event = new EventError19(job, getItem(sourceItemVid), descriptor, getOptionalLocalizedValue(hints)); break;
			// error194 prefers a localized hint and falls back to the first raw hint. The value is
			// null when neither kind is present.
			case error194 : event = new EventError194(job, getItem(sourceItemVid), descriptor, getOptionalLocalizedOrRawValue(hints)); break;
			// error20, error202, error34 and error383 build an event only when a source vid is
			// present. Without one, event stays null, the method returns null, and createEvent
			// logs the request. WARNING applies only when the event is built.
			case error20 : {
				if (sourceItemVid != null) {
					severity = SEVERITY.WARNING;
					event = new EventError20(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor);
				}
				break;
			}
			case error202 : {
				if (sourceItemVid != null) {
					severity = SEVERITY.WARNING;
					event = new EventError202(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor);
				}
				break;
			}
			case error21 : event = new EventError21(job, getItem(sourceItemVid), descriptor); break;
			// error23 to error26 are warnings whose text is the first localized hint. Without one,
			// getLocalizedValue throws FeatureNotSupportedException.
			case error23 : severity = SEVERITY.WARNING; event = new EventError23(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor); break;
			case error24 : severity = SEVERITY.WARNING; event = new EventError24(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor); break;
			case error25 : severity = SEVERITY.WARNING; event = new EventError25(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor); break;
			case error26 : severity = SEVERITY.WARNING; event = new EventError26(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor); break;
			// The constant argument is 5 × 1024 × 1024 × 1024 = 5,368,709,120. The l suffixes keep
			// the arithmetic in long, whereas int arithmetic would overflow past 2,147,483,647.
			case error27 : event = new EventError27(job,
					getItem(sourceItemVid), getRepository(job, sourceItemVid,
							sourceStorageVid, targetStorageVid,
							hints, true),
					5l * 1024l * 1024l * 1024l, descriptor); break;
			case error28 : event = new EventError28(job, getItem(sourceItemVid), descriptor); break;
			// error29 uses the resolved target name only when one exists and the job is not
			// REPLICA_FAILBACK. For example, a REPLICA_FAILBACK job with both names set reports
			// targetName, and any job with a null resolved name also reports targetName.
			case error29 : event = new EventError29(job, getItem(sourceItemVid), resolvedTargetName != null && job.getType() != Job.TYPE.REPLICA_FAILBACK ? resolvedTargetName : targetName, descriptor); break;
			case error30 : event = new EventError30(job, getItem(sourceItemVid), getItem(targetItemVid), descriptor);break;
			case error31 : event = new EventError31(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor); break;
			case error32 : event = new EventError32(job, getItem(sourceItemVid), eventParameters.getTargetCurrentName(), descriptor); break;
			// error33 reads the target name straight from the parameters, falling back to the
			// resolved name when it is null. It carries the target vid but no source item or
			// descriptor.
			case error33 : severity = SEVERITY.WARNING; event = new EventError33(job, eventParameters.getTargetName() == null ? eventParameters.getResolvedTargetName() : eventParameters.getTargetName(), eventParameters.getTargetVid()); break;
			case error34 : {
				if (sourceItemVid != null) {
					severity = SEVERITY.WARNING;
					event = new EventError34(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor);
				}
				break;
			}
			case error383 : {
				if (sourceItemVid != null) {
					severity = SEVERITY.WARNING;
					event = new EventError383(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor);
				}
				break;
			}
			case error35 : event = new EventError35(job, getItem(sourceItemVid), eventParameters.getTargetName(), descriptor); break;
			case error36 : event = new EventError36(job, getItem(sourceItemVid), getHost(job, sourceItemVid, targetLuVid, hints, activity), descriptor); break;
			case error37 : event = new EventError37(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor); break;
			case error38 : event = new EventError38(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor); break;
			case error384 : severity = SEVERITY.WARNING; event = new EventError384(job, getItem(sourceItemVid), descriptor); break;
			case error385 : event = new EventError385(job, getItem(sourceItemVid), descriptor); break;
			case error405 : event = new EventError405(job, getItem(sourceItemVid), descriptor); break;
			case error455 : event = new EventError455(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor); break;
			case error40 : event = new EventError40(job, getItem(sourceItemVid), getRepository(job, sourceItemVid,
					sourceStorageVid, targetStorageVid,
					hints, true), descriptor); break;
			// error41, error42 and error50 are built from the repository alone, error41 and
			// error42 together with the request's exception; the job is used only to find the
			// repository.
			case error41 : event = new EventError41(getRepository(job, sourceItemVid,
					sourceStorageVid, targetStorageVid, hints,
					true), exception
			); break;
			case error42 : event = new EventError42(getRepository(job, sourceItemVid,
					sourceStorageVid, targetStorageVid, hints,
					true), exception
			); break;
			case error50 : event = new EventError50(getRepository(job, sourceItemVid,
					sourceStorageVid, targetStorageVid, hints,
					true)
			); break;
			// error52 builds its event through backupService with REPO_CORRUPTED when the
			// repository supports immutable object lock, and uses the plain EventError52
			// otherwise.
			case error52 : {
				BackupRepository br = getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints, true);
				if (br.isImmutableObjectLockSupported()) {
					event = backupService.getErrorAlarmRelatedToImmutableLockRepository(br, REPOSITORY_RESULT.REPO_CORRUPTED, true);
				} else {
					event = new EventError52(br);
				}
				break;
			}
			case error71 : event = new EventError71(job, getItem(sourceItemVid), descriptor); break;
			case error72 : event = new EventError72(job, getItem(sourceItemVid), descriptor); break;
			case error73 : event = new EventError73(job, getItem(sourceItemVid), descriptor); break;
			case error75 : severity = SEVERITY.WARNING; event = new EventError75(job, getItem(sourceItemVid), descriptor); break;
			case error80 : event = new EventError80(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), getOptionalRawValue(hints), descriptor); break;
			case error81 : event = new EventError81(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), getHost(job, sourceItemVid, targetLuVid, hints, activity), descriptor); break;
			case error82 : event = new EventError82(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), descriptor); break;
			case error85 : event = new EventError85(job, getItem(sourceItemVid),
					getRepository(job, sourceItemVid,
							sourceStorageVid, targetStorageVid, hints,
							true), false, descriptor); break;
			case error87 : event = new EventError87(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), getOptionalRawValue(hints), descriptor); break;
			case error90 : event = new EventError90(job, getItem(sourceItemVid), descriptor); break;
			case error91 : event = new EventError91(job, getItem(sourceItemVid), getHost(job, sourceItemVid, targetLuVid, hints, activity), descriptor); break;
			case error92 : severity = SEVERITY.WARNING; event = new EventError92(job, getItem(sourceItemVid), descriptor); break;
			// error93 is the one case here that reports the target item rather than the source.
			// Its host comes from getHostForFbAndVv, which throws for REPLICATION and RECOVERY_VMS
			// jobs.
			case error93 : severity = SEVERITY.WARNING; event = new EventError93(job, getItem(targetItemVid), getHostForFbAndVv(job, targetLuVid), getOptionalRawValue(hints), descriptor); break;
			case error98 : event = new EventError98(job, getItem(sourceItemVid),
					getRepository(job, sourceItemVid,
							sourceStorageVid, targetStorageVid, hints,
							true), descriptor); break;
			case error99 : event = new EventError99(job, getItem(sourceItemVid),
					getRepository(job, sourceItemVid,
							sourceStorageVid, targetStorageVid, hints,
							true), descriptor); break;
			// error100 looks the repository up once, then passes a flag from
			// isErrorFromUnsupportedDirectConnect computed on that repository's transporter host.
			case error100 : {
				BackupRepository repository = getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints, true);
				event = new EventError100(job, getItem(sourceItemVid),
						repository, descriptor, isErrorFromUnsupportedDirectConnect(job, repository.getTransporterHost()));
				break;
			}
			case error113 : event = new EventError113(job, getItem(sourceItemVid),
					getTransporter(eventParameters, hints), descriptor); break;
			case error121 : {
				severity = SEVERITY.WARNING;
				// error121 requires at least one localized hint (failOnError true throws
				// otherwise). The second localized hint is optional and defaults to an empty
				// string.
				List<String> textHints = getLocalizedValue(hints, true);
				event = new EventError121(job, getItem(sourceItemVid),
						textHints.get(0), textHints.size() < 2 ? "" : textHints.get(1));
				break;
			}
			case error122 : event = new EventError122(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor); break;
			case error123 : severity = SEVERITY.WARNING; event = new EventError123(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints)); break;
			case error124 : event = new EventError124(job, getItem(sourceItemVid), descriptor); break;
			case error125 : event = new EventError125(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor); break;
			case error126 : event = new EventError126(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor); break;
			case error127 : event = new EventError127(job, getItem(sourceItemVid), descriptor); break;
			case error128 : event = new EventError128(job, getItem(sourceItemVid), descriptor); break;
			case error129 : severity = SEVERITY.WARNING; event = new EventError129(job, getItem(sourceItemVid), descriptor); break;
			case error130 : {
				// getVm picks the VM by the RoleHint and also reports whether it was the source,
				// which error130 receives as the second argument.
				Pair<VirtualMachine, Boolean> vm = getVm(sourceItemVid, targetItemVid, hints);
				event = new EventError130(job, vm.getOne(), vm.getTwo(), descriptor);
				break;
			}
			case error452 : event = new EventError452(job, getItem(sourceItemVid), getItem(targetItemVid), descriptor); break;
			case error131 : {
				// error131, and error134 below, take the role-selected VM and its discovery item.
				// The discovery item is null when no VM was found.
				Pair<VirtualMachine, DiscoveryItem> vmAndDi = getVmAndDi(sourceItemVid, targetItemVid, hints);
				event = new EventError131(job, vmAndDi.getOne(), vmAndDi.getTwo(), descriptor);
				break;
			}
			case error133 : event = new EventError133(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor); break;
			case error134: {
				Pair<VirtualMachine, DiscoveryItem> vmAndDiForEvent = getVmAndDi(sourceItemVid, targetItemVid, hints);
				event = new EventError134(job, vmAndDiForEvent.getOne(), vmAndDiForEvent.getTwo(), descriptor);
				break;
			}
			case error135 : event = new EventError135(job, getItem(sourceItemVid),
					getRepository(job, sourceItemVid,
							sourceStorageVid, targetStorageVid, hints,
							true), descriptor); break;
			case error139 : event = new EventError139(job, getItem(sourceItemVid), getOptionalLocalizedOrRawValue(hints), descriptor); break;
			case error140 : event = new EventError140(job, getItem(sourceItemVid), descriptor); break;
			// error141 and error143 find the repository through getRepositoryForFbAndSv, which
			// ignores role hints and supports only BACKUP, BACKUP_COPY and FLASH_BOOT jobs.
			// error143 reports that repository's transporter host instead of the repository.
			case error141: event = new EventError141(job, getItem(sourceItemVid),
					getRepositoryForFbAndSv(job, sourceItemVid,
							sourceStorageVid, targetStorageVid), descriptor); break;
			// error142 and error146 take their host from getHostForFbAndVv. For BACKUP and
			// BACKUP_COPY jobs that is the VM verification target from the job options.
			case error142: event = new EventError142(job, getItem(sourceItemVid),
					getHostForFbAndVv(job, targetLuVid), descriptor, getOptionalLocalizedValue(hints)); break;
			case error143: event = new EventError143(job, getItem(sourceItemVid),
					getRepositoryForFbAndSv(job, sourceItemVid,
							sourceStorageVid, targetStorageVid).getTransporterHost(), descriptor); break;
			case error146:
				event = new EventError146(job, getItem(sourceItemVid),
						getHostForFbAndVv(job, targetLuVid), descriptor);
				break;
			case error156:
				event = new EventError156(job, getItem(sourceItemVid));
				break;
			// error555 needs two StringHints. With only one, textHints.get(1) throws
			// IndexOutOfBoundsException; with none, getRawValue throws first.
			case error555 : {
				severity = SEVERITY.WARNING;
				List<String> textHints = getRawValue(hints, true);
				event = new EventError555(job, getItem(sourceItemVid), textHints.get(0), textHints.get(1));
				break;
			}
			case error157:
				event = new EventError157(job, getItem(sourceItemVid), getTransporter(eventParameters, hints));
				break;
			// error147 passes the VM verification type taken from the job options along with the
			// descriptor.
			case error147:
				event = new EventError147(job, getItem(sourceItemVid),
						descriptor, job.getJobOptions().getVmVerificationType());
				break;
			case error160 : severity = SEVERITY.WARNING; event = new EventError160(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints)); break;
			case error161 : event = new EventError161(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints), descriptor); break;
			case error162 : event = new EventError162(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints), descriptor); break;
			case error163 : event = new EventError163(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints), descriptor); break;
			// error164 asks getLearnMoreLink with a null reason. With the implementation in this
			// class that always yields null, unless a subclass overrides getLearnMoreLink.
			case error164 : event = new EventError164(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), getOptionalLocalizedValue(hints), getLearnMoreLink(id, null), descriptor); break;
			case error165: event = new EventError165(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), getOptionalLocalizedValue(hints), descriptor); break;
			// error166 carries no source item, only the job, the required localized text and the
			// descriptor.
			case error166: severity = SEVERITY.WARNING; event = new EventError166(job, getRequiredLocalizedValue(hints), descriptor); break;
			case error167:
				severity = SEVERITY.WARNING;
				event = new EventError167(job, getTransporter(eventParameters, hints), descriptor);
				break;
			case error168:
				event = new EventError168(
						job,
						getItem(sourceItemVid),
						getOptionalLocalizedOrRawValue(hints),
						descriptor);
				break;
			case error169:
				event = new EventError169(
						job,
						getItem(sourceItemVid),
						getOptionalLocalizedOrRawValue(hints),
						descriptor);
				break;
			case error170:
				event = new EventError170(job, getItem(sourceItemVid), getOptionalRawValue(hints), descriptor);
				break;
			case error171:
				event = new EventError171(job, getItem(sourceItemVid), getOptionalLocalizedOrRawValue(hints), descriptor);
				break;
			case error172:
				severity = SEVERITY.WARNING;
				event = new EventError172(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints));
				break;
			case error173:
				event = new EventError173(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints), descriptor);
				break;
			case error219:
				event = new EventError219(job, targetName, targetItemVid);
				break;
			case error213:
				event = new EventError213(job, getItem(sourceItemVid));
				break;
			case error214:
				severity = SEVERITY.WARNING;
				event = new EventError214(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints));
				break;
			case error215:
				event = new EventError215(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints), descriptor);
				break;
			case error233:
				event = new EventError233(job, getItem(sourceItemVid), descriptor);
				break;
			// error184 needs a TapeHint, because getTapeDevice reads the hint's UUIDs without a
			// null check.
			case error184:
				event = new EventError184(job, getTapeDevice(getTapeHint(hints)), getTransporter(eventParameters, hints));
				break;
			case error190:
				severity = SEVERITY.WARNING;
				event = new EventError190(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor);
				break;
			case error191:
				event = new EventError191(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor);
				break;
			case error224:
				event = new EventError224(job,
						getTapeDevice(getTapeHint(hints)),
						getTapeCartridge(getTapeHint(hints)));
				break;
			// error228 reads the tape hint once and reuses it for the device and the cartridge.
			// The action name is null for job types other than BACKUP_COPY and
			// RECOVERY_VMS_FROM_TAPE.
			case error228:
				TapeHint tapeHint = getTapeHint(hints);
				event = new EventError228(job, getTapeDevice(tapeHint), getTapeCartridge(tapeHint),
						getActionName(job), getOptionalLocalizedValue(hints));
				break;
			case error244 : severity = SEVERITY.WARNING; event = new EventError244(job, getItem(sourceItemVid)); break;
			case error252:
				event = new EventError252(job, getActionName(job), getTapeCartridge(getTapeHint(hints)));
				break;
			case error254 : event = new EventError254(job, getItem(sourceItemVid), descriptor); break;
			case error268 : event = new EventError268(job, getItem(sourceItemVid), descriptor); break;
			case error269 : {
				event = new EventError269(job, getItem(sourceItemVid));
				break;
			}
			case error270 : {
				event = new EventError270(job, getItem(sourceItemVid));
				break;
			}
			case error271 : {
				event = new EventError271(job, getItem(sourceItemVid));
				break;
			}
			case error426 : {
				event = new EventError426(job, getItem(sourceItemVid), descriptor);
				break;
			}
			case error427 : {
				event = new EventError427(job, getItem(sourceItemVid));
				break;
			}
			// error272 (and error274 below) read the first two filtered hints by position. Each is
			// wrapped in a one-element array, so each value is that hint's text only when it is a
			// StringHint and null otherwise. Fewer than two hints throws
			// ArrayIndexOutOfBoundsException.
			case error272:
				severity = SEVERITY.WARNING;
				event = new EventError272(job, getItem(sourceItemVid), getOptionalRawValue(new Hint[] {hints[0]}),
						getOptionalRawValue(new Hint[] {hints[1]}), brandingResolver);
				break;
			case error273 : {
				event = new EventError273(job, getItem(sourceItemVid));
				break;
			}
			case error274:
				severity = SEVERITY.WARNING;
				event = new EventError274(job, getItem(sourceItemVid), getOptionalRawValue(new Hint[] {hints[0]}),
						getOptionalRawValue(new Hint[] {hints[1]}), brandingResolver);
				break;
			case error275:
				severity = SEVERITY.WARNING;
				event = new EventError275(job, getItem(sourceItemVid), getOptionalRawValue(hints), brandingResolver);
				break;
			// error276 is built from the reattached source object and job execution rather than an
			// item looked up by vid; error302, error327, error390, error480 and error483 follow
			// the same pattern.
			case error276:
				severity = SEVERITY.WARNING;
				event = new EventError276(job, so, getOptionalRawValue(hints), descriptor, je);
				break;
			case error279 : event = new EventError279(job, getItem(sourceItemVid), getOptionalRawValue(hints), brandingResolver); break;
			case error289 : {
				event = new EventError289(job, getItem(sourceItemVid));
				break;
			}
			case error285:
				severity = SEVERITY.WARNING;
				event = new EventError285(job, getItem(sourceItemVid), getOptionalRawValue(hints), brandingResolver);
				break;
			case error287:
				severity = SEVERITY.WARNING;
				event = new EventError287(job, getItem(sourceItemVid), getOptionalRawValue(hints), brandingResolver, descriptor);
				break;
			case error291:
				severity = SEVERITY.WARNING;
				event = new EventError291(job, getItem(sourceItemVid), descriptor, je);
				break;
			case error284 : event = new EventError284(job, getItem(sourceItemVid), descriptor); break;
			case error302:
				severity = SEVERITY.WARNING;
				event = new EventError302(job, so, getOptionalRawValue(hints), descriptor, je);
				break;
			case error313:
				event = new EventError313(job, getItem(sourceItemVid), descriptor);
				break;
			case error315:
				event = new EventError315(job, getItem(sourceItemVid), descriptor);
				break;
			case error316:
				severity = SEVERITY.WARNING;
				event = new EventError316(job, getItem(sourceItemVid), getOptionalRawValue(hints));
				break;
			// error320 builds an event only when the repository's isHpeDevice() is true. Otherwise
			// event stays null and the method returns null, although the repository lookup has
			// already run.
			case error320 : {
				BackupRepository repo = getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints, true);
				if (repo.isHpeDevice()) {
					event = new EventError320(job, getItem(sourceItemVid), repo, descriptor);
				}
				break;
			}
			case error324:
				event = new EventError324(job, getItem(sourceItemVid), descriptor);
				break;
			case error325:
				event = new EventError325(job, getItem(sourceItemVid), descriptor);
				break;
			case error327:
				severity = SEVERITY.WARNING;
				event = new EventError327(job, getOptionalRawValue(hints), so, je);
				break;
			case error328:
				event = new EventError328(job, so);
				break;
			case error329:
				severity = SEVERITY.WARNING;
				event = new EventError329(job, so, descriptor);
				break;
			case error336:
				event = new EventError336(job, getItem(sourceItemVid), getHost(job, sourceItemVid, targetLuVid, hints, activity), descriptor);
				break;
			// error346 needs a LongNumberHint. getRequiredLongValue throws
			// FeatureNotSupportedException when none is present, and only the first one is used.
			case error346:
				severity = SEVERITY.WARNING;
				event = new EventError346(job, so, je, getItem(sourceItemVid), getRequiredLongValue(hints),
						descriptor);
				break;
			// error355 is a warning only when the item is an ExchangeMailbox and an error for
			// anything else. The cast to O365Item fails with ClassCastException for an item of
			// another type, while a null item passes through as null.
			case error355:
				Identifiable item = getItem(sourceItemVid);
				if (item instanceof ExchangeMailbox) {
					severity = SEVERITY.WARNING;
				}
				event = new EventError355(job, ((O365Item) item));
				break;
			case error360:
				severity = SEVERITY.WARNING;
				event = new EventError360(job, getItem(sourceItemVid));
				break;
			case error366:
				severity = SEVERITY.WARNING;
				event = new EventError366(job, getItem(sourceItemVid));
				break;
			case error369:
				severity = SEVERITY.WARNING;
				event = new EventError369(job, getItem(sourceItemVid));
				break;
			case error371:
				severity = SEVERITY.WARNING;
				event = new EventError371(job, getItem(sourceItemVid));
				break;
			case error431:
				severity = SEVERITY.WARNING;
				event = new EventError431(job, getItem(sourceItemVid), getOptionalRawValue(hints));
				break;
			case error388:
				event = new EventError388(job, getItem(sourceItemVid));
				break;
			case error390:
				severity = SEVERITY.WARNING;
				event = new EventError390(job, so, getOptionalRawValue(hints), descriptor, je);
				break;
			case error480:
				severity = SEVERITY.WARNING;
				event = new EventError480(job, so, getOptionalRawValue(hints), descriptor, je);
				break;
			case error483:
				severity = SEVERITY.WARNING;
				event = new EventError483(job, so, getOptionalRawValue(hints), descriptor, je);
				break;
			// error531 and error532 require the first raw hint. The second one is optional and
			// becomes an empty string.
			case error531: {
				severity = SEVERITY.WARNING;
				List<String> textHints = getRawValue(hints, true);
				event = new EventError531(job, getItem(sourceItemVid), textHints.get(0),
						textHints.size() > 1 ? textHints.get(1) : "");
				break;
			}
			case error532: {
				severity = SEVERITY.WARNING;
				List<String> textHints = getRawValue(hints, true);
				event = new EventError532(job, getItem(sourceItemVid), textHints.get(0),
						textHints.size() > 1 ? textHints.get(1) : "");
				break;
			}
			case error395:
				event = new EventError395(job, so,
						getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints, true),
						descriptor, je);
				break;
			case error396:
				severity = SEVERITY.WARNING;
				event = new EventError396(job, so, descriptor);
				break;
			case error397:
				event = new EventError397(job, getItem(sourceItemVid));
				break;
			case error398:
				event = new EventError398(job, getItem(sourceItemVid), descriptor, getRequiredRawValue(hints));
				break;
			case error402:
				event = new EventError402(job, getItem(sourceItemVid), descriptor, je);
				break;
			case error408 : {
				event = new EventError408(job, getItem(sourceItemVid), descriptor, je, exception);
				break;
			}
			case error409 : {
				event = new EventError409(job, getItem(sourceItemVid), descriptor, je, exception);
				break;
			}
			case novpn1: event = new EventNovpn1(job,
					getItem(sourceItemVid), getTransporter(eventParameters, hints),
					descriptor, getOptionalLocalizedValue(hints)); break;
			case novpn2: event = new EventNovpn2(job,
					getItem(sourceItemVid),
					getTransporter(eventParameters, hints),
					descriptor, exception); break;
			case novpn12: event = new EventNovpn12(job,
					getItem(sourceItemVid),
					getTransporter(eventParameters, hints),
					descriptor, exception); break;
			// Each rtr and rtrf argument calls getRawValue again, rescanning the hints each time.
			// rtr7 and rtr10 need two StringHints. Most of these events take no job, and none
			// takes a descriptor except rtr30 and rtr32.
			case rtr7: event = new EventRtr7(getRawValue(hints, true).get(0), getRawValue(hints, true).get(1)); break;
			case rtr8: event = new EventRtr8(getRawValue(hints, true).get(0)); break;
			case rtr10: event = new EventRtr10(getRawValue(hints, true).get(0), getRawValue(hints, true).get(1)); break;
			case rtr11: event = new EventRtr11(getRawValue(hints, true).get(0)); break;
			case rtr12: event = new EventRtr12(getRawValue(hints, true).get(0)); break;
			case rtr13: event = new EventRtr13(getRawValue(hints, true).get(0)); break;
			case rtr14: event = new EventRtr14(getRawValue(hints, true).get(0)); break;
			case rtr15: event = new EventRtr15(getRawValue(hints, true).get(0)); break;
			case rtr17: event = new EventRtr17(getRawValue(hints, true).get(0)); break;
			// rtr21, and rtrf5 below, also need a RoleHint for getTransporter, in addition to at
			// least one StringHint.
			case rtr21: event = new EventRtr21(job, getRawValue(hints, true).get(0), getTransporter(eventParameters, hints)); break;
			case rtr27: Identifiable rtr27Item = getItem(sourceItemVid);
				event = new EventRtr27(job, rtr27Item); break;
			case rtr30: event = new EventRtr30(job, getItem(sourceItemVid), descriptor); break;
			case rtr32: event = new EventRtr32(job,
					getItem(sourceItemVid), descriptor, getTransporter(eventParameters, hints)); break;
			case rtr36: Identifiable rtr36Item = getItem(sourceItemVid);
				event = new EventRtr36(job, rtr36Item); break;
			case rtrf3: event = new EventRtrf3(getRawValue(hints, true).get(0)); break;
			case rtrf5: event = new EventRtrf5(job, getRawValue(hints, true).get(0), getTransporter(eventParameters, hints)); break;
			case rtrf11: event = new EventRtrf11(job, getRawValue(hints, true).get(0)); break;
			case rtrf14: event = new EventRtrf14(job, getRawValue(hints, true).get(0)); break;
			case becr002: event = new EventBecr002(job, getItem(sourceItemVid), descriptor); break;
			case becr004: event = new EventBecr004(job, getItem(sourceItemVid), descriptor); break;
			case becr007: severity = SEVERITY.WARNING; event = new EventBecr007(job,
					getItem(sourceItemVid), descriptor); break;
			case joex141: {
				event = new EventJoex141(job, getItem(sourceItemVid), descriptor);
				break;
			}
			case joex145 : event = new EventJoex145(job, getItem(sourceItemVid), descriptor); break;
			// ict47 builds its descriptor without the source vid, like ict2, rather than reusing
			// the shared descriptor.
			case ict47: event = new UnlicensedItemAlarm(job, getItem(sourceItemVid),
					eventRenderingService.describe(activity, eventParameters.getHvType())); break;
			case pm002 : event = new EventPm002(job, getItem(sourceItemVid),
					getOptionalLocalizedValue(hints)); break;
			case pm004 : severity = SEVERITY.WARNING; event = new EventPm004(job,
					getItem(sourceItemVid), getRequiredRawValue(hints)); break;
			// Any ID without a case, including one that convertEventId maps to an unhandled value,
			// throws here. The exception escapes createEventWithParams, so no holder is built.
			default : throw new FeatureNotSupportedException("unknown event ID " + id);
		}
		// A null event, from a conditional case, returns null without building a holder. Otherwise
		// the holder records the converted ID, the chosen severity, the event and the listener,
		// and its role is taken from the hints through PluginEventHolderImpl.findRole.
		return event == null ? null
				: new PluginEventHolderImpl(id, severity, event, eventListener)
						.setRole(PluginEventHolderImpl.findRole(hints));
	}

	/**
	 * Names the replica for ict32. A REPLICATION job uses the supplied target name as is. Every
	 * other job type uses the name of the item at the source vid, which therefore must resolve to
	 * a non-null item.
	 */
	private String getReplicaName(Job job, String sourceItemVid, String targetName) {
		String replicaName;
		switch (job.getType()) {
		case REPLICATION : replicaName = targetName; break;
		default : Identifiable sourceVm = getItem(sourceItemVid);
			replicaName = sourceVm.getName();
		}
		return replicaName;
	}

	/**
	 * Collects the text of every hint whose class is exactly StringHint, in hint order; subclasses
	 * of StringHint are not counted. With none found it either throws FeatureNotSupportedException
	 * or returns an empty immutable list, depending on failOnError. For example, hints [RoleHint,
	 * StringHint "a", StringHint "b"] give ["a", "b"].
	 */
	private List<String> getRawValue(Hint[] hints, boolean failOnError) {
		List<String> stringList = new ArrayList<>();
		for (Hint hint : hints) {
			if (hint.getClass().equals(StringHint.class)) {
				String result = ((StringHint) hint).getText();
				stringList.add(result);
			}
		}
		if (stringList.isEmpty()) {
			if (failOnError) {
				throw new FeatureNotSupportedException("raw value hint is absent");
			}
			return Collections.emptyList();
		}
		return stringList;
	}

	/**
	 * Returns the value of the first hint whose class is exactly LongNumberHint. When there is
	 * none it throws or returns 0, depending on failOnError, so a real value of 0 cannot be told
	 * apart from a missing hint in the non-failing mode.
	 */
	private long getLongValue(Hint[] hints, boolean failOnError) {
		for (Hint hint : hints) {
			if (hint.getClass().equals(LongNumberHint.class)) {
				return ((LongNumberHint)hint).getValue();
			}
		}
		if (failOnError) {
			throw new FeatureNotSupportedException("long number value hint is absent");
		}
		return 0L;
	}

	private long getRequiredLongValue(Hint[] hints) {
		return getLongValue(hints, true);
	}

	/**
	 * Resolves every hint whose class is exactly LocalizedStringHint through Lang.get with its key
	 * and parameters, keeping hint order. With none found it throws or returns an empty immutable
	 * list, depending on failOnError.
	 */
	private List<String> getLocalizedValue(Hint[] hints, boolean failOnError) {
		List<String> stringList = new ArrayList<>();

		for (Hint hint : hints) {
			if (hint.getClass().equals(LocalizedStringHint.class)) {
				Object[] parameters = ((LocalizedStringHint) hint).getParameters();
				String result = Lang.get(((LocalizedStringHint) hint).getKey(), parameters);
				stringList.add(result);
			}
		}
		if (stringList.isEmpty()) {
			if (failOnError) {
				throw new FeatureNotSupportedException("localized value hint is absent");
			}
			return Collections.emptyList();
		}
		return stringList;
	}

	/**
	 * Returns the first raw hint's text. Because getRawValue is called with failOnError true, a
	 * missing StringHint throws FeatureNotSupportedException rather than returning null.
	 */
	private String getRequiredRawValue(Hint[] hints) {
		List<String> stringList = getRawValue(hints, true);
		return stringList.isEmpty() ? null : stringList.get(0);
	}

	/**
	 * Returns the first localized hint's text. A missing LocalizedStringHint throws
	 * FeatureNotSupportedException through getLocalizedValue.
	 */
	private String getRequiredLocalizedValue(Hint[] hints) {
		List<String> stringList = getLocalizedValue(hints, true);
		return stringList.isEmpty() ? null : stringList.get(0);
	}

	/**
	 * Returns the first raw hint's text, or null when there is no StringHint, without throwing.
	 */
	private String getOptionalRawValue(Hint[] hints) {
		List<String> stringList = getRawValue(hints, false);
		return stringList.isEmpty() ? null : stringList.get(0);
	}

	/**
	 * Returns the first localized text, or null when there is no LocalizedStringHint, without
	 * throwing.
	 */
	private String getOptionalLocalizedValue(Hint[] hints) {
		List<String> stringList = getLocalizedValue(hints, false);
		return stringList.isEmpty() ? null : stringList.get(0);
	}

	/**
	 * Localized text takes priority over raw text regardless of hint order. For example, hints
	 * [StringHint "x", LocalizedStringHint k] give the localized text for k, and a raw value is
	 * used only when no LocalizedStringHint exists.
	 */
	private String getOptionalLocalizedOrRawValue(Hint[] hints) {
		String value = getOptionalLocalizedValue(hints);
		if (value == null) {
			value = getOptionalRawValue(hints);
		}
		return value;
	}

	/**
	 * Finds the repository for error141 and error143 from the job type alone, ignoring role hints.
	 * BACKUP and BACKUP_COPY use the target storage vid. FLASH_BOOT uses the source storage vid,
	 * or the repository of the BackupObject at the source vid when that storage vid is null. Any
	 * other type throws.
	 */
	private BackupRepository getRepositoryForFbAndSv(Job job, String sourceItemVid,
													 String sourceStorageVid, String targetStorageVid) {
		BackupRepository repository;
		switch (job.getType()) {
			case BACKUP :
			case BACKUP_COPY : repository = (BackupRepository)InventoryUtils.get(gr, targetStorageVid); break;
			case FLASH_BOOT :
				if (sourceStorageVid != null) {
					repository = ((BackupRepository)InventoryUtils.get(gr, sourceStorageVid));
				} else {
					repository = ((BackupObject)getItem(sourceItemVid)).getRepository();
				}
				break;
			default : throw new FeatureNotSupportedException("unknown job type " + job.getType());
		}
		return repository;
	}

	/**
	 * Chooses which side's repository an event refers to. The first RoleHint wins: SOURCE needs
	 * the source vid to be a BACKUP_OBJECT and prefers the source storage vid over the backup
	 * object's own repository, while TARGET uses the target storage vid. Without a RoleHint the
	 * job type decides, and BACKUP_COPY throws because it has no default direction. A federated
	 * member can then be swapped for its federated repository.
	 */
	protected BackupRepository getRepository(Job job, String sourceItemVid,
											 String sourceStorageVid, String targetStorageVid,
											 Hint[] hints,
											 boolean excludeFiJobRepositoryMember) {

		Hint hint = null;
		for (Hint candidate : hints) {
			if (candidate.getClass().equals(RoleHint.class)) {
				hint = candidate;
				break;
			}
		}

		BackupRepository repository;
		if (hint != null) {
			JOB_ROLE role = ((RoleHint) hint).getRole();
			switch (role) {
			case SOURCE:
				if (!InventoryUtils.is(ResourceConstants.TYPE.BACKUP_OBJECT, sourceItemVid)) {
					throw new FeatureNotSupportedException("unsupported source type");
				}
				if (sourceStorageVid != null) {
					repository = ((BackupRepository) InventoryUtils.get(gr, sourceStorageVid));
				} else {
					BackupObject backupObject = (BackupObject) getItem(sourceItemVid);
					repository = backupObject.getRepository();
				}
				break;
			case TARGET:
				repository = ((BackupRepository) InventoryUtils.get(gr, targetStorageVid));
				break;
			default:
				throw new FeatureNotSupportedException("unknown direction " + role);
			}
		} else {
			switch (job.getType()) {
			case BACKUP: repository = ((BackupRepository) InventoryUtils.get(gr, targetStorageVid)); break;
			case BACKUP_COPY : throw new FeatureNotSupportedException("unknown direction");
			case FLASH_BOOT :
			case RECOVERY_VMS :
					if (!InventoryUtils.is(ResourceConstants.TYPE.BACKUP_OBJECT, sourceItemVid)) {
						throw new FeatureNotSupportedException("unsupported source type");
					}
					if (sourceStorageVid != null) {
						repository = ((BackupRepository)InventoryUtils.get(gr, sourceStorageVid));
					} else {
						repository = ((BackupObject)getItem(sourceItemVid)).getRepository();
					}
					break;
			default : throw new FeatureNotSupportedException("unknown job type " + job.getType());
			}
		}

		// When the flag is true, a repository that is a federated member is replaced by the
		// repository at its federated repository ID, so events name that repository rather than
		// the member. Every caller in this file passes true.
		if (repository.isFiJobRepositoryMember() && excludeFiJobRepositoryMember) {
			repository = gr.get(BackupRepository.class, repository.getFederatedRepositoryId());
		}

		return repository;
	}

	/**
	 * A TapeHint takes priority over any repository, so the storage reported is the tape device
	 * whenever such a hint is present; only otherwise is getRepository consulted.
	 */
	private StorageType getBackupDataStorage(Job job, String sourceItemVid,
											 String sourceStorageVid, String targetStorageVid,
											 Hint[] hints,
											 boolean excludeFiJobRepositoryMember) {

		if (getTapeHint(hints) != null) {
			return getTapeDevice(getTapeHint(hints));
		}
		return getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints, excludeFiJobRepositoryMember);
	}

	/**
	 * Finds the host or cluster an event names. The first RoleHint decides: SOURCE gives the
	 * source VM's host and TARGET gives the object at targetLuVid. Without a RoleHint,
	 * REPLICATION, FLASH_BOOT and RECOVERY_VMS use targetLuVid, while BACKUP uses the job's VM
	 * verification target during VM_VERIFICATION and the source VM's host otherwise. Other job
	 * types throw.
	 */
	private Identifiable getHost(Job job, String sourceItemVid, String targetLuVid, Hint[] hints,
								 ACTIVITY jobAction) {
		Hint hint = null;
		for (Hint candidate : hints) {
			if (candidate.getClass().equals(RoleHint.class)) {
				hint = candidate;
				break;
			}
		}
		Identifiable hostOrCluster;
		if (hint != null) {
			JOB_ROLE role = ((RoleHint) hint).getRole();
			switch (role) {
			case SOURCE : VirtualMachine vm = InventoryUtils.get(gr, sourceItemVid); hostOrCluster = vm.getHost(); break;
			case TARGET : hostOrCluster = ((Identifiable) InventoryUtils.get(gr, targetLuVid)); break;
			default : throw new FeatureNotSupportedException("unknown direction " + role);
			}
		} else {
			switch (job.getType()) {
			case REPLICATION :
			case FLASH_BOOT :
			case RECOVERY_VMS : hostOrCluster = ((Identifiable) InventoryUtils.get(gr, targetLuVid));
				break;
			case BACKUP :
				if (jobAction == ACTIVITY.VM_VERIFICATION) {
					hostOrCluster = InventoryUtils.get(gr, job.getJobOptions().getVmVerificationTargetVid());
				} else {
					VirtualMachine vm = InventoryUtils.get(gr, sourceItemVid);
					hostOrCluster = vm.getHost();
				}
				break;
			default : throw new FeatureNotSupportedException("unknown job type " + job.getType());
			}
		}
		// for VMware, report the discovery item of the host or cluster
		TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(hostOrCluster);
		// A null TypeInfo, as well as a non-VMWARE type or an object that is not
		// DiscoveryItemAware, leaves the host or cluster unchanged.
		if (typeInfo != null) {
			if (CommonConstants.HvType.VMWARE.equals(typeInfo.getHvType())) {
				if (hostOrCluster instanceof DiscoveryItemAware) {
					hostOrCluster = ((DiscoveryItemAware) hostOrCluster).getDiscoveryItem();
				}
			}
		}
		return hostOrCluster;
	}

	/**
	 * Finds the host for flash-boot and VM-verification events without looking at hints. BACKUP
	 * and BACKUP_COPY use the verification target vid from the job options, and FLASH_BOOT uses
	 * targetLuVid. REPLICATION and RECOVERY_VMS are rejected explicitly, and any other type throws
	 * as unknown.
	 */
	private Identifiable getHostForFbAndVv(Job job, String targetLuVid) {
		Identifiable hostOrCluster;
		switch (job.getType()) {
			case REPLICATION :
			case RECOVERY_VMS : throw new FeatureNotSupportedException("unsupported job type for getHostForFbAndVv: " + job.getType());
			case BACKUP :
			case BACKUP_COPY : hostOrCluster = (Identifiable)InventoryUtils.get(gr, job.getJobOptions().getVmVerificationTargetVid()); break;
			case FLASH_BOOT : hostOrCluster = ((Identifiable) InventoryUtils.get(gr, targetLuVid)); break;
			default : throw new FeatureNotSupportedException("unknown job type " + job.getType());
		}
		return hostOrCluster;
	}

	/**
	 * Maps each identifier to the vid of the TransporterHost whose runtimeInfo.uuid equals it. The
	 * identifier is kept as is when there is no match, more than one match, or any Throwable
	 * during the lookup, so the output keeps the input's size and order. For example, ["u1", "u2"]
	 * with only u1 matching once gives [vid of u1, "u2"]. A null list gives an empty list.
	 */
	protected List<String> toTransporterVids(List<String> identifiers) {
		List<String> vids = new ArrayList<>();
		if (identifiers == null) {
			return vids;
		}
		for (String identifier : identifiers) {
			String vid = identifier;
			try {
				List<TransporterHost> found =
					gr.getMultipleByAttribute(TransporterHost.class,
						Restriction.withAlias("runtimeInfo"), "runtimeInfo.uuid", identifier);
				if (found != null && found.size() == 1) {
					vid = InventoryTypeService.toVid(found.get(0));
				}
			} catch (Throwable e) {
				// keep the identifier as is
			}
			vids.add(vid);
		}
		return vids;
	}

	/**
	 * Returns the source or target transporter from the parameters according to the first
	 * RoleHint. Later RoleHints are ignored, and a missing RoleHint throws
	 * FeatureNotSupportedException.
	 */
	protected TransporterHost getTransporter(EventParameters eventParameters, Hint[] hints) {
		Hint hint = null;
		for (Hint candidate : hints) {
			if (candidate.getClass().equals(RoleHint.class)) {
				hint = candidate;
				break;
			}
		}

		if (hint == null) {
			throw new FeatureNotSupportedException("transporter role hint is absent");
		}

		JOB_ROLE role = ((RoleHint) hint).getRole();
		TransporterHost transporter;
		switch (role) {
			case SOURCE : transporter = gr.reattach(eventParameters.getSourceTransporter()); break;
			case TARGET : transporter = gr.reattach(eventParameters.getTargetTransporter()); break;
			default : throw new FeatureNotSupportedException("unknown direction " + role);
		}
		return transporter;
	}

	/**
	 * The mirror of getTransporter: a SOURCE role returns the target transporter and TARGET
	 * returns the source transporter. It is used when a connection runs between two transporters,
	 * so the event can name the far end.
	 */
	private TransporterHost getOtherTransporter(EventParameters eventParameters, Hint[] hints) {
		Hint hint = null;
		for (Hint candidate : hints) {
			if (candidate.getClass().equals(RoleHint.class)) {
				hint = candidate;
				break;
			}
		}

		if (hint == null) {
			throw new FeatureNotSupportedException("transporter role hint is absent");
		}

		JOB_ROLE role = ((RoleHint) hint).getRole();
		TransporterHost transporter;
		switch (role) {
			case SOURCE : transporter = gr.reattach(eventParameters.getTargetTransporter()); break;
			case TARGET : transporter = gr.reattach(eventParameters.getSourceTransporter()); break;
			default : throw new FeatureNotSupportedException("unknown direction " + role);
		}
		return transporter;
	}

	/**
	 * Resolves the VM by the first RoleHint and pairs it with true for SOURCE and false for
	 * TARGET. The raw ImmutablePair is returned as Pair<VirtualMachine, Boolean>; a missing
	 * RoleHint throws.
	 */
	private Pair<VirtualMachine, Boolean> getVm(String sourceItemVid, String targetItemVid, Hint[] hints) {
		Hint hint = null;
		for (Hint candidate : hints) {
			if (candidate.getClass().equals(RoleHint.class)) {
				hint = candidate;
				break;
			}
		}

		if (hint == null) {
			throw new FeatureNotSupportedException("VM role hint is absent");
		}

		JOB_ROLE role = ((RoleHint) hint).getRole();
		VirtualMachine vm;
		boolean isSource;
		switch (role) {
			case SOURCE : vm = InventoryUtils.get(gr, sourceItemVid); isSource = true; break;
			case TARGET : vm = InventoryUtils.get(gr,targetItemVid); isSource = false; break;
			default : throw new FeatureNotSupportedException("unknown direction " + role);
		}
		return new ImmutablePair(vm, isSource);
	}

	/**
	 * Resolves the VM by the first RoleHint and pairs it with its discovery item. A null VM gives
	 * a null discovery item; otherwise the VM is cast to DiscoveryItemAware, which fails with
	 * ClassCastException for a VM that does not implement it.
	 */
	private Pair<VirtualMachine, DiscoveryItem> getVmAndDi(String sourceItemVid, String targetItemVid, Hint[] hints) {
		Hint hint = null;
		for (Hint candidate : hints) {
			if (candidate.getClass().equals(RoleHint.class)) {
				hint = candidate;
				break;
			}
		}

		if (hint == null) {
			throw new FeatureNotSupportedException("VM role hint is absent");
		}

		JOB_ROLE role = ((RoleHint) hint).getRole();
		VirtualMachine vm;
		switch (role) {
			case SOURCE: vm = InventoryUtils.get(gr, sourceItemVid); break;
			case TARGET: vm = InventoryUtils.get(gr, targetItemVid); break;
			default: throw new FeatureNotSupportedException("unknown direction " + role);
		}

		DiscoveryItem di = vm == null ? null : ((DiscoveryItemAware)vm).getDiscoveryItem();
		return new ImmutablePair(vm, di);
	}

	/**
	 * Picks the second endpoint for error10 and error11. The first ConnectionHint marking a
	 * transporter-to-transporter connection selects the opposite transporter. Otherwise, including
	 * when no ConnectionHint exists, getHost resolves a host from the source vid and target LU vid
	 * in the parameters.
	 */
	private Identifiable getHostOrOtherTransporter(Job job, EventParameters eventParameters,
			Hint[] hints,
			ACTIVITY activity) {

		Hint hint = null;
		for (Hint candidate : hints) {
			if (candidate.getClass().equals(ConnectionHint.class)) {
				hint = candidate;
				break;
			}
		}
		if (hint != null && ((ConnectionHint)hint).isTransporterToTransporterConnection()) {
			return getOtherTransporter(eventParameters, hints);
		}

		return getHost(job, eventParameters.getSourceVid(),
				eventParameters.getTargetLuVid(), hints, activity);
	}

	/**
	 * A null vid returns null without a lookup, which lets many cases pass a missing source item
	 * straight into event constructors. It is protected so subclasses can change how items are
	 * resolved.
	 */
	protected Identifiable getItem(@N String vid) {
		return vid == null ? null : (Identifiable)InventoryUtils.get(gr, vid);
	}

	/**
	 * Unlike the role lookups, the loop does not stop at the first match, so the last hint whose
	 * class is exactly TapeHint wins. It returns null when there is none.
	 */
	private TapeHint getTapeHint(Hint[] hints) {
		TapeHint tapeHint = null;
		for (Hint candidate : hints) {
			if (candidate.getClass().equals(TapeHint.class)) {
				tapeHint = (TapeHint) candidate;
			}
		}
		return tapeHint;
	}

	/**
	 * The library UUID takes priority, and the drive UUID is used only when the library UUID is
	 * null. The device is then looked up by its "uuid" attribute.
	 */
	private TapeDevice getTapeDevice(TapeHint tapeHint) {
		String deviceUuid = tapeHint.getLibraryUuid() != null ?
			tapeHint.getLibraryUuid() : tapeHint.getDriveUuid();
		return gr.getSingleByAttribute(TapeDevice.class, null, "uuid", deviceUuid);
	}

	/**
	 * Only TAPE_STANDALONE_DRIVE gets the standalone-drive label; every other device type,
	 * whatever its value, is labelled as a tape library.
	 */
	private String getTapeDeviceType(TapeDevice tapeDevice) {
		if (TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == tapeDevice.getType()) {
			return Lang.get("common.type.tapestandalonedrive");
		}
		return Lang.get("common.type.tapelibrary");
	}

	/**
	 * Looks up the cartridge by the hint's cartridge UUID through the "uuid" attribute. The hint
	 * must be non-null, so error224, error228 and error252 need a TapeHint.
	 */
	private TapeCartridge getTapeCartridge(TapeHint tapeHint) {
		return gr.getSingleByAttribute(TapeCartridge.class, null,
			"uuid", tapeHint.getCartridgeUuid());
	}

	/**
	 * BACKUP_COPY maps to the tape write action and RECOVERY_VMS_FROM_TAPE to the tape read
	 * action. Every other job type returns null, which error228 and error252 pass on unchanged.
	 */
	private I18nKey getActionName(Job job) {
		I18nKey actionName = null;
		switch (job.getType()) {
		case BACKUP_COPY :
			actionName = Lang.toKey("services.tape.action.write");
			break;
		case RECOVERY_VMS_FROM_TAPE :
			actionName = Lang.toKey("services.tape.action.read");
			break;
		default :
		}
		return actionName;
	}

	/**
	 * Returns true only when the job's hypervisor does not support direct connect and the
	 * transporter host either is a proxy transporter or has one in its deployment info. For
	 * example, unsupported direct connect with a non-proxy host that has no proxy gives false, and
	 * supported direct connect gives false regardless of proxies.
	 */
	private boolean isErrorFromUnsupportedDirectConnect(Job job, TransporterHost transporterHost) {
		TransporterHost proxyTransporterHost = null;
		try {
			proxyTransporterHost = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
		} catch (Exception e) {
			// treated as no proxy transporter
		}

		return !integrationLocatorService.get(JobManagementIntegration.class, job.getHvType()).isDirectConnectSupported()
				&& (transporterHost.getIsProxyTransporter() || proxyTransporterHost != null);
	}
}
