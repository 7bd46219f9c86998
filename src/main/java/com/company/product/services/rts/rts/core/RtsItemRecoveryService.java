/*
 * Spring service that fronts item-recovery sessions by handing open, close, list, search and
 * recover calls to injected operation beans. Those beans and this class share session contexts
 * kept in the ephemeral data store under the source "ITEM_RECOVERY_SERVICE", keyed by session uuid
 * and expiring unless prolonged. The class also runs lsblk and blkid on the mount host, either a
 * Linux agent host or a proxy transporter, to build device and UUID maps that turn OS paths into
 * partition paths. It pages list results into DTOs and tracks agent sessions per user session from
 * events. It also builds one shared host virtual mount session per tenant and host, guarded by a
 * stored placeholder.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.FileSystemInfoRequest;
import com.company.product.api.services.recovery.call.FileSystemRequest;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.flr.core.operations.DetectSourceVmIpAddressOperation;
import com.company.product.services.flr.core.operations.DetectSourceVmOperation;
import com.company.product.services.flr.core.operations.DetectTransporterHostOperation;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.exchange.core.ExchangeService;
import com.company.product.services.rts.mssql.core.SqlRecoveryService;
import com.company.product.services.rts.mssql.core.operations.SqlRecoveryOperation;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.events.AgentSessionClosedEvent;
import com.company.product.services.rts.rts.core.events.AgentSessionOpenedEvent;
import com.company.product.services.rts.rts.core.events.VirtualMountSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DatabaseInfo;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AgentSessionOpenOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountListResultOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountRecoveryOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountSessionOpenOperation;
import com.company.product.services.rts.rts.core.operations.FileRecoveryOperation;
import com.company.product.services.rts.rts.core.operations.ListFileSystemOperation;
import com.company.product.services.rts.rts.core.operations.ListFileSystemResultOperation;
import com.company.product.services.rts.rts.core.operations.VirtualMountListOperation;
import com.company.product.services.rts.rts.core.operations.VirtualMountListResultOperation;
import com.company.product.services.rts.rts.core.operations.VirtualMountSearchOperation;
import com.company.product.services.rts.rts.core.operations.VirtualMountSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.VirtualMountSessionOpenOperation;
import com.company.product.services.rts.rts.facade.RtsItemRecoveryFacadeListType;
import com.company.product.services.rts.util.SessionInfo;
import com.company.product.services.rts.util.TargetInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.ephemeral.EphemeralCallback;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implements TenantLifecycleAware so tenant enable and disable reach this bean; every field is
 * shared by all requests and threads of the service.
 */
@Service
public class RtsItemRecoveryService implements TenantLifecycleAware {

  /**
   * Used for info logging, error reporting, event publishing and listener registration, and also
   * handed to each tenant's plugin log service.
   */
  @Autowired
  @Qualifier("AlerterFlr")
  protected Alerter alerter;

  /**
   * Only passed to the plugin log service built for the per-tenant transporter service.
   */
  @Autowired
  @Qualifier("AlerterDump")
  private Alerter alerterDump;

  /**
   * Holds every session context this class reads; each lookup here uses the source
   * "ITEM_RECOVERY_SERVICE", and getAndProlong also refreshes the entry's lifetime.
   */
  @Autowired
  private EphemeralDataService ephemeralDataService;

  @Autowired
  private StorageFolderService storageFolderService;

  /**
   * Besides opening agent sessions, it closes all of them when a tenant is disabled.
   */
  @Autowired
  private AgentSessionOpenOperation agentSessionOpenOperation;

  @Autowired
  private AgentSessionCloseOperation agentSessionCloseOperation;

  @Autowired
  private VirtualMountSessionOpenOperation virtualMountSessionOpenOperation;

  @Autowired
  private VirtualMountSessionCloseOperation virtualMountSessionCloseOperation;

  @Autowired
  private DiskMountSessionOpenOperation diskMountSessionOpenOperation;

  @Autowired
  private DiskMountSessionCloseOperation diskMountSessionCloseOperation;

  @Autowired
  private DiskMountRecoveryOperation diskMountRecoveryOperation;

  @Autowired
  private VirtualMountListOperation virtualMountListOperation;

  @Autowired
  private VirtualMountListResultOperation virtualMountListResultOperation;

  @Autowired
  private DiskMountListResultOperation diskMountListResultOperation;

  @Autowired
  private SqlRecoveryOperation sqlRecoveryOperation;

  @Autowired
  private FileRecoveryOperation fileRecoveryOperation;

  @Autowired
  private VirtualMountSearchOperation virtualMountSearchOperation;

  @Autowired
  private DetectSourceVmOperation detectSourceVmOperation;

  @Autowired
  private DetectSourceVmIpAddressOperation detectSourceVmIpAddressOperation;

  /**
   * Despite its name, this holds the DetectTransporterHostOperation that detectTransporterHost
   * delegates to.
   */
  @Autowired
  private DetectTransporterHostOperation detectBackupRepositoryOperation;

  @Autowired
  private SqlRecoveryService sqlRecoveryService;

  @Autowired
  private ExchangeService exchangeService;

  @Autowired
  private ListFileSystemOperation listFileSystemOperation;

  @Autowired
  private ListFileSystemResultOperation listFileSystemResultOperation;

  @Autowired
  private ItemDtoFactory itemDtoFactory;

  @Autowired
  private ItemRecoveryResolverService itemRecoveryResolverService;

  /**
   * Fully qualified because the plugin TransporterService interface is imported under the same
   * simple name.
   */
  @Autowired
  protected com.company.product.services.transporter.core.TransporterService transporterService;

  @Autowired
  private GenericResolver gr;

  /**
   * Runs the lsblk and blkid commands on the agent host when no proxy transporter is the mount
   * target.
   */
  @Autowired
  @Qualifier("LinuxAgentService")
  private AgentService linuxAgentService;

  @Autowired
  private PluginService pluginService;

  /**
   * Each tenant lazily builds its own plugin transporter service on the first get(); only the
   * transporter command paths (runBlkidOnTransporter and getMountPointMap for a TransporterHost)
   * use it.
   */
  private final TenantLocal<TransporterService> pluginTransporterService = new TenantLocal<TransporterService>() {
    @Override
    protected TransporterService initialValue() {
      try {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        // The plugin instance is cast to UniversalPlugin so its transporter service can be taken
        // from it.
        UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
        return plugin.getTransporterService();
      } catch (PluginServiceException e) {
        // Plugin setup failure becomes unchecked and surfaces from get() in the calling thread,
        // where the callers' Throwable catches wrap it again.
        throw new RuntimeException("Fatal error: cannot setup plugin transporter service for the tenant", e);
      }
    }
  };

  // user session uuid <-> agent session uuids
  private final Map<String, List<String>> userSessionAgentSessionsMap = Collections.synchronizedMap(new HashMap<>());

  // Guards the lookup and placeholder store of host virtual mount sessions.
  private final Object hostVirtualMountSessionLock = new Object();

  /**
   * Ten seconds in milliseconds: how long a caller sleeps before retrying while another caller's
   * host virtual mount placeholder is still INITIAL.
   */
  private static final int HOST_VIRTUAL_MOUNT_SESSION_INIT_WAIT_TIME = 10 * 1000;

  /**
   * Captures whatever follows "agent/" in a mount point, so "/mnt/agent/sda1" yields "sda1"; the
   * transporter pattern below does the same after "transporter/".
   */
  private static final String PATTERN_GET_MOUNT_POINT = "agent\\/(.*)" ;
  private static final String PATTERN_GET_MOUNT_POINT_TRANSPORTER = "transporter\\/(.*)" ;
  /**
   * Appends the sbin directories to PATH so lsblk and blkid resolve when the agent's shell PATH
   * lacks them.
   */
  private static final String EXPORT_SBIN_PATH = "export PATH=$PATH:/usr/sbin:/sbin:/usr/local/sbin; ";
  /**
   * Prints NAME, TYPE, UUID and MOUNTPOINT per block device without a header, keeping only disk,
   * part and lvm rows, for parseMountPointOutput.
   */
  private static final String GET_DISK_INFO_COMMAND = EXPORT_SBIN_PATH + "lsblk -oNAME,TYPE,UUID,MOUNTPOINT --noheadings | grep 'disk\\|part\\|lvm'";
  /**
   * blkid prints one line per device such as /dev/sda1: PARTUUID="value", which parseBlkidOutput
   * splits into device and value.
   */
  private static final String GET_PARTUUID_INFO_COMMAND = EXPORT_SBIN_PATH + "blkid -s PARTUUID";
  private static final String GET_UUID_INFO_COMMAND = EXPORT_SBIN_PATH + "blkid -s UUID";
  /**
   * Transporter variants run under sudo instead of the PATH export and are executed through
   * /bin/sh -c.
   */
  private static final String GET_DISK_INFO_COMMAND_TRANSPORTER = "sudo lsblk -oNAME,TYPE,UUID,MOUNTPOINT --noheadings | grep 'disk\\|part\\|lvm'";
  private static final String GET_PARTUUID_INFO_COMMAND_TRANSPORTER = "sudo blkid -s PARTUUID";
  private static final String GET_UUID_INFO_COMMAND_TRANSPORTER = "sudo blkid -s UUID";
  /**
   * Java literal for the \\?\Volume{ prefix of a Windows volume path; hasWindowsVolumePath checks
   * drive uuids against it.
   */
  private static final String WINDOWS_VOLUME_PATH_PREFIX = "\\\\?\\Volume{";

  @Override
  public void tenantEnable(TenantLifecycleRequest request) throws Exception {
    // Only the master tenant's startup registers the flr-data storage folder and adds this
    // instance's listeners; any other enable call does nothing here.
    if (request.isStartup() && request.isMasterTenant()) {
      // flr data folder
      storageFolderService.register("flr-data", true, false);
      alerter.addListenersForInstance(this);
    }
  }

  @Override
  public void tenantDisable(TenantLifecycleRequest request) throws Exception {
    // Runs as the disabled tenant so both calls act on that tenant's data; agent sessions are
    // closed before the stored contexts are dropped.
    new RunAsClosure() {
      @Override
      public <T> T execute() {
        agentSessionOpenOperation.closeAllSessions();
        ephemeralDataService.removeAll("ITEM_RECOVERY_SERVICE");
        return null;
      }
    }.runAs(request.getTid());
  }

  @EventListener
  private void onAgentSessionOpened(AgentSessionOpenedEvent event){
    // Events lacking either id cannot be indexed and are ignored.
    if(event.getUserSessionId() == null || event.getAgentSessionId() == null)
      return;

    // The get-or-create, contains and add must happen as one step; the synchronized map only makes
    // single calls atomic, and locking the map itself shares the mutex it uses internally.
    synchronized (userSessionAgentSessionsMap) {
      List<String> agentSessions = userSessionAgentSessionsMap.computeIfAbsent(event.getUserSessionId(), k -> new ArrayList<>());
      // Keeps each agent session at most once per user session, so a repeated event for the same
      // pair adds nothing.
      if(!agentSessions.contains(event.getAgentSessionId()))
        agentSessions.add(event.getAgentSessionId());
    }
  }

  @EventListener
  private void onAgentSessionClosed(AgentSessionClosedEvent event){
    // Mirrors onAgentSessionOpened: both ids are needed to find the entry to remove.
    if(event.getUserSessionId() == null || event.getAgentSessionId() == null)
      return;

    synchronized (userSessionAgentSessionsMap) {
      // A close for a user session never seen, or already emptied, is ignored.
      List<String> agentSessions = userSessionAgentSessionsMap.get(event.getUserSessionId());
      if(agentSessions == null)
        return;

      agentSessions.remove(event.getAgentSessionId());

      // Drops the user session key once its last agent session closes, so the map holds no empty
      // lists.
      if(agentSessions.size() == 0)
        userSessionAgentSessionsMap.remove(event.getUserSessionId());
    }
  }

  public CreateAgentResponse createAgentSession(CreateAgentRequest request) throws RtsItemRecoveryServiceException {
    return agentSessionOpenOperation.run(request);
  }

  public void closeAgentSession(CloseRequest request) throws RtsItemRecoveryServiceException {
    agentSessionCloseOperation.run(request);
  }

  public OpenResponse createVirtualMountSession(String sessionUuid, VirtualMountRequest request) throws RtsItemRecoveryServiceException {
    // The virtual mount session is built on an existing agent session, so the agent context must
    // still be stored; an expired or unknown uuid gives the localized no-session error.
    AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
    if(context == null)
      throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", sessionUuid));

    return virtualMountSessionOpenOperation.createVirtualMountSession(context, request);
  }

  public void closeVirtualMountSession(CloseRequest request) throws RtsItemRecoveryServiceException {
    virtualMountSessionCloseOperation.closeVirtualMountSession(request);
  }

  public OpenResponse createDiskMountSession(VirtualMountRequest request) throws RtsItemRecoveryException {
    return diskMountSessionOpenOperation.run(request);
  }

  public void closeDiskMountSession(CloseRequest request) throws RtsItemRecoveryException {
    diskMountSessionCloseOperation.closeSession(request);
  }

  /**
   * Any Throwable from the operation, unchecked ones included, is rethrown as
   * RtsItemRecoveryException.
   */
  public DiskMountResponse mountDisks(final MountDisksRequestDto request) throws RtsItemRecoveryException {
    try {
      return diskMountRecoveryOperation.run(request);
    }catch (Throwable t){
      throw new RtsItemRecoveryException(t);
    }
  }

  public ProlongResponse getStateAndProlong(String uuid) throws RtsItemRecoveryServiceException {
    try {
      // Looking the context up also prolongs it, so polling this method keeps a session alive; a
      // missing context is reported as ProlongResponse(false) rather than an error.
      AbstractSessionContext context = ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE", uuid);
      if(context == null)
        return new ProlongResponse(false);

      // The state is read under the context lock shared with the operations that change it.
      synchronized (context.getLOCK()) {
        return new ProlongResponse(true, context.getState(), null, false, false, null);
      }
    }catch (Throwable t){
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  public FlrSessionListResult getVirtualMountListResult(String uuid, String operationId) throws RtsItemRecoveryServiceException {
    return virtualMountListResultOperation.run(uuid, operationId);
  }

  /**
   * Delegates to the same virtual mount list result operation as getVirtualMountListResult.
   */
  public FlrSessionListResult getListResult(String uuid, String operationId) throws RtsItemRecoveryServiceException {
    return virtualMountListResultOperation.run(uuid, operationId);
  }

  public PrepareDisksResponse getDiskMountResult(String uuid, String operationId) throws RtsItemRecoveryServiceException {
    return diskMountListResultOperation.run(uuid, operationId);
  }

  /**
   * List servers inside of the virtual mount sesion.
   *
   * @return operation id
   */
  public String virtualMountList(ListPathRequest request, RtsItemRecoveryFacadeListType rtsItemRecoveryFacadeListType) throws RtsItemRecoveryServiceException {
    // Prolongs the virtual mount session as part of every list call.
    VirtualMountSessionContext virtualMountSessionContext = ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE",
      request.getUuid());
    if(virtualMountSessionContext == null)
      throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", request.getUuid()));

    AgentSessionContext context = virtualMountSessionContext.getAgentSessionContext();
    TransporterHost mountTransporter = getBackupMountTransporter(context);
    // With a proxy transporter its OS decides; otherwise the agent host counts as Linux whenever
    // the source is not Windows.
    boolean mountHostIsLinux = mountTransporter != null ? mountTransporter.isLinuxTransporter() : !context.isWindows();

    // Fills the device-to-PARTUUID map once per session, only after a file system structure state
    // exists and only on a Linux mount host; later calls see a non-null map and skip the remote
    // command.
    if (virtualMountSessionContext.getFileSystemStructureState() != null && virtualMountSessionContext.getPartUuidMap() == null && mountHostIsLinux) {
      try {
        // The command goes to the proxy transporter when one is set, else through the Linux agent
        // to the host in the agent context.
        Map<String, String> deviceMap = mountTransporter != null ? getPartUuidMap(mountTransporter) : getPartUuidMap(context.getHostInfo());
        virtualMountSessionContext.setPartUuidMap(deviceMap);
      } catch (Throwable e) {
        throw new RtsItemRecoveryServiceException(e);
      }
    }
    // Same lazy, one-time fill for the device-to-filesystem-UUID map from blkid -s UUID.
    if (virtualMountSessionContext.getFileSystemStructureState() != null && virtualMountSessionContext.getUuidMap() == null && mountHostIsLinux) {
      try {
        Map<String, String> uuidMap = mountTransporter != null ? getUuidMap(mountTransporter) : getUuidMap(context.getHostInfo());
        virtualMountSessionContext.setUuidMap(uuidMap);
      } catch (Throwable e) {
        throw new RtsItemRecoveryServiceException(e);
      }
    }

    return virtualMountListOperation.run(request, rtsItemRecoveryFacadeListType);
  }

  public String listFileSystem(ListPathRequest request) throws RtsItemRecoveryServiceException {
    return listFileSystemOperation.run(request);
  }

  public FlrSessionListResult getListFilesystemResult(String uuid, String operationId) throws RtsItemRecoveryServiceException {
    return listFileSystemResultOperation.run(uuid, operationId);
  }

  public String search(String uuid, String path, TypedDataFilter filter) throws RtsItemRecoveryServiceException {
    return virtualMountSearchOperation.run(uuid, path, filter);
  }

  public FilesystemObjectNameResolver getNameResolver(String uuid) throws RtsItemRecoveryServiceException {
    // The no-session exception is thrown inside the try, so it reaches the caller wrapped as the
    // cause of another RtsItemRecoveryServiceException.
    try {
      VirtualMountSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
      if(context == null)
        throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", uuid));

      return context.getResolver();
    }catch (Throwable t){
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  public OperationStatus getOperationState(String uuid, String operationId) throws RtsItemRecoveryServiceException {
    try {
      // A null operation id or uuid returns null without touching the store.
      if(operationId == null || uuid == null)
        return null;

      AbstractSessionContext<?, ?> context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
      if(context == null)
        throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", uuid));

      // The operation lookup and the status built from it happen under the context lock that
      // guards the operations map.
      synchronized (context.getLOCK()) {
        ItemRecoveryOperation op = context.getOperations().get(operationId);
        return op == null ? null : new OperationStatus(op);
      }
    }catch (Throwable t){
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  public String recover(SqlRecoveryRequest request) throws RtsItemRecoveryServiceException {
    return sqlRecoveryOperation.run(request);
  }

  public String recover(FileRecoveryRequest request) throws RtsItemRecoveryServiceException {
    return fileRecoveryOperation.run(request);
  }

  public <T> List<T> listDatabases(AgentSessionContext context, String instance, Class<T> clazz) throws RtsItemRecoveryServiceException {
    // Only EXCHANGE and MS_SQL list databases; the instance argument is used only for MS_SQL, and
    // the result list is cast unchecked to List<T>. MS_AD and any other type throw
    // FeatureNotSupportedException.
    switch (context.getApplicationType()) {
      case EXCHANGE:
        return (List<T>) exchangeService.getDatabases(context);
      case MS_AD:
        throw new FeatureNotSupportedException("Not supported database type " + context.getApplicationType());
      case MS_SQL:
        return (List<T>) sqlRecoveryService.listDatabases(context, instance);
      default:
        throw new FeatureNotSupportedException("Not supported database type " + context.getApplicationType());
    }
  }

  public VirtualMachine detectSourceVm(Long savepointId) throws RtsItemRecoveryServiceException {
    try {
      // This and the next two detect methods wrap any Throwable, unchecked ones included, in
      // RtsItemRecoveryServiceException.
      return detectSourceVmOperation.run(savepointId);
    }catch (Throwable t){
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  public String detectSourceVmIpAddress(String vid) throws RtsItemRecoveryServiceException {
    try {
      return detectSourceVmIpAddressOperation.run(vid);
    }catch (Throwable t){
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  public TransporterHost detectTransporterHost(Long savepointId) throws RtsItemRecoveryServiceException {
    try {
      return detectBackupRepositoryOperation.run(savepointId);
    }catch (Throwable t){
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  public String getDbName(String uuid, String path) throws RtsItemRecoveryServiceException {
    try {
      // Returns null both when the session is gone and when the path has no database info, so
      // callers cannot tell the two apart.
      VirtualMountSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
      if(context == null)
        return null;

      DatabaseInfo dbInfo = context.getAgentSessionContext().getDatabaseInfo(path);
      if(dbInfo == null)
        return null;

      return dbInfo.getName();
    }catch (Throwable t){
      throw new RtsItemRecoveryServiceException(t);
    }
  }


  public boolean removeOperation(String uuid, String operationId) throws RtsItemRecoveryServiceException {
    try {
      // Null ids return false instead of throwing.
      if(operationId == null || uuid == null)
        return false;

      // The generic getSessionContext casts to the assigned type; a stored context of another type
      // fails with ClassCastException, which the catch below wraps.
      VirtualMountSessionContext context = getSessionContext(uuid);
      if(context == null)
        throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", uuid));

      return doRemove(context, operationId);
    }catch (Throwable t){
      throw new RtsItemRecoveryServiceException(t);
    }
  }


  private boolean doRemove(VirtualMountSessionContext context, String operationId){
    // Removal runs under the context lock so it cannot interleave with readers such as
    // getOperationState.
    synchronized (context.getLOCK()){
      ItemRecoveryOperation op = context.getOperations().get(operationId);
      if(op == null)
        return false;

      // The operation whose request is a VirtualMountOpenRequest is never removed here, and false
      // is returned for it.
      if(op.getRequest() instanceof VirtualMountOpenRequest)
        return false;

      // Sets the stop flag on the request before dropping the operation from the map.
      if(op.getRequest() != null)
        op.getRequest().setStop(true);

      context.getOperations().remove(op.getId());

      return true;
    }
  }

  /**
   * Unchecked generic return: the caller's target type decides the cast, and a mismatch fails at
   * the caller's assignment.
   */
  public <T> T getSessionContext(String sessionUuid) {
    return getSessionContext("ITEM_RECOVERY_SERVICE", sessionUuid);
  }

  public <T> T getSessionContext(String source, String sessionUuid) {
    return ephemeralDataService.get(source, sessionUuid);
  }

  public FlrListDto<RecoverableItemDto> wrapListResult(FlrSessionListResult result, int start, int limit,
                                                           FlrConstants.LIST_FILTER listFilter, boolean addFullPath,
                                                           FilesystemObjectNameResolver resolver, String dbName,
                                                           FlrConstants.RECOVERY_VIEW_TYPE viewType) {
    // Pages a list result into DTOs and reports the total that matches. Start is clamped to at
    // least 0, and limit becomes 1 when negative and is capped at 4000.
    RestorableItem[] objects = result.getObjects();

    int totalAvailable = 0;
    int listSize = objects != null ? objects.length : 0;
    int extractionStart = Math.max(start, 0);
    int extractionLimit = limit < 0 ? 1 : Math.min(limit, 4000);

    List<RecoverableItemDto> nodes;

    // OLR servers
    if (result.isOlrResult()) {
      nodes = new ArrayList<>(Math.min(listSize, extractionLimit));
      totalAvailable = result.getTotal();

      if(extractionStart - (result.getStart() == null ? 0 : result.getStart()) + extractionLimit > listSize)
        extractionLimit = listSize;
      else
        extractionLimit += extractionStart - (result.getStart() == null ? 0 : result.getStart());

      for(int i = extractionStart - (result.getStart() == null ? 0 : result.getStart()); i < extractionLimit; i++){
        RestorableItem object = objects[i];
        // No container filtering happens in this branch; the filter only tells the factory whether
        // containers-only was asked for.
        RecoverableItemDto node = itemDtoFactory.create(object, resolver, FlrConstants.LIST_FILTER.CONTAINERS_ONLY == listFilter, addFullPath, dbName, viewType);
        if(node != null)
          nodes.add(node);
      }
    // agent, transporter servers
    }else {
      // Agent and transporter results hold the full listing, so filtering and paging are done here
      // and totalAvailable counts every matching item.
      if (listSize <= 0) {
        nodes = Collections.emptyList();
        totalAvailable = 0;
      } else {
        // A start at or past the raw list size returns an empty page and leaves totalAvailable at
        // 0.
        if (start >= listSize) {
          nodes = Collections.emptyList();
        } else {
          int extracted = 0;
          nodes = new ArrayList<>(Math.min(listSize, extractionLimit));
          for (int i = 0; i < listSize; i++) {
            RestorableItem object = objects[i];
            // Null entries are skipped and never counted.
            if (object == null)
              continue;

            // Whether an object counts as a container depends on the result's OLR support flag.
            boolean isContainer = itemRecoveryResolverService.isContainer(result.isOlrSupport(), object);
            boolean canExtract;
            switch (listFilter) {
              case NORMAL:
                canExtract = true;
                break;
              case CONTAINERS_ONLY:
                canExtract = isContainer;
                break;
              case NON_CONTAINERS_ONLY:
                canExtract = !isContainer;
                break;
              default:
                // Any filter value other than the three handled throws.
                throw new FeatureNotSupportedException("filter type is not supported: " + listFilter);
            }

            if (canExtract) {
              // totalAvailable here is the zero-based rank of this item among matches. Example: 10
              // objects with 6 containers, CONTAINERS_ONLY, start 2 and limit 3 return the third
              // to fifth containers with a total of 6.
              if (totalAvailable >= extractionStart && extracted < extractionLimit) {
                RecoverableItemDto node = itemDtoFactory.create(object, resolver,
                  FlrConstants.LIST_FILTER.CONTAINERS_ONLY == listFilter,
                  addFullPath, dbName, viewType);
                if (node != null)
                  nodes.add(node);

                // Counted even when the factory returns null, so a dropped item still uses one
                // slot of the limit.
                extracted++;
              }

              totalAvailable++;
            }
          }
        }
      }
    }

    // Maps the service-level result enum onto the API enum by DtoHelperService.convertTo.
    ApiConstants.RECOVERY_LIST_RESULT status = DtoHelperService.convertTo(ApiConstants.RECOVERY_LIST_RESULT.class, result.getResult());
    return new FlrListDto<>(nodes, totalAvailable, false, status);
  }

  public ItemDtoFactory getItemDtoFactory(){
    return itemDtoFactory;
  }

  public ItemRecoveryResolverService getItemRecoveryResolverService(){
    return itemRecoveryResolverService;
  }

  public List<String> convertOsPathToPartitionPath(final String sessionUuid, final FileSystemRequest fsRequest) throws RtsItemRecoveryException {
    List<String> fullPaths = new ArrayList<>();
    try {
      // getNameResolver throws when the session is missing; the cast to this package's
      // FilesystemObjectNameResolverImpl fails for other resolver types, and any such failure
      // becomes RtsItemRecoveryException.
      FilesystemObjectNameResolverImpl resolver = (FilesystemObjectNameResolverImpl) getNameResolver(sessionUuid);
      VirtualMountSessionContext virtualMountSessionContext = ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE",
        sessionUuid);
      AgentSessionContext context = virtualMountSessionContext != null ?virtualMountSessionContext.getAgentSessionContext() : null;

      // Without an agent context the empty list is returned.
      if (context != null) {
        FileSystemInfoRequest[] fsInfoRequests = fsRequest.getFileSystemInfoRequests();

        // The source OS picks the conversion; the Linux path itself checks for Windows volume
        // paths mounted on a Linux host.
        fullPaths = context.isWindows() ? convertOsPathToPartitionPathForWindows(fsInfoRequests, resolver)
          : convertOsPathToPartitionPathForLinux(fsInfoRequests, resolver, context);
      }
      return fullPaths;
    } catch (Throwable t) {
      throw new RtsItemRecoveryException(t);
    }
  }

  private List<String> convertOsPathToPartitionPathForWindows(final FileSystemInfoRequest[] fsInfoRequests, final FilesystemObjectNameResolverImpl resolver) {
    List<String> fullPaths = new ArrayList<>();
    // Requests with no drive uuid, or whose volume the resolver does not know, are skipped
    // silently, so the result can be shorter than the input.
    for (FileSystemInfoRequest request : fsInfoRequests) {
      String pathExcludeDriveLetter = request.getPathExcludeDriveLetter();
      String driveUuid = request.getDriveUuid();
      if (driveUuid != null) {
        alerter.l7info("services.rts.convert.os.path.before", pathExcludeDriveLetter);

        // The regex "\\\\" matches one backslash and the replacement "\\/" yields "/", so
        // "Users\a.txt" becomes "Users/a.txt".
        pathExcludeDriveLetter = pathExcludeDriveLetter.replaceAll("\\\\", "\\/");
        String rootPath = resolver.getDiskPartNameByVolumePath(driveUuid);
        if (rootPath != null) {
          // Joins the disk part name and relative path with "/", giving the disk part name
          // followed by "/Users/a.txt".
          rootPath = rootPath + "/" + pathExcludeDriveLetter;
          fullPaths.add(rootPath);

          alerter.l7info("services.rts.convert.os.path.after", rootPath);
        }
      }
    }
    return fullPaths;
  }

  private boolean hasWindowsVolumePath(FileSystemInfoRequest[] fsInfoRequests) {
    // True when any drive uuid starts with the Windows volume prefix; then the whole batch uses
    // the PARTUUID based conversion.
    return Arrays.stream(fsInfoRequests).anyMatch(fsInfoRequest -> fsInfoRequest.getDriveUuid() != null
      && fsInfoRequest.getDriveUuid().startsWith(WINDOWS_VOLUME_PATH_PREFIX));
  }

  private List<String> convertOsPathToPartitionPathForLinux(final FileSystemInfoRequest[] fsInfoRequests, final FilesystemObjectNameResolverImpl resolver, final AgentSessionContext context)
    throws AgentServiceException, GenericException {
    List<String> fullPaths = new ArrayList<>();

    if (hasWindowsVolumePath(fsInfoRequests)) {
      return convertWindowsPathToPartitionPathForLinux(fsInfoRequests, resolver, context);
    }

    TransporterHost mountTransporter = getBackupMountTransporter(context);
    // Maps filesystem UUID to the short mount point, the text after "agent/" or "transporter/",
    // taken from lsblk on the mount host.
    Map<String, String> mountPointMap = mountTransporter != null ? getMountPointMap(mountTransporter) : getMountPointMap(context.getHostInfo());
    for (FileSystemInfoRequest request : fsInfoRequests) {
      String pathExcludeDriveLetter = request.getPathExcludeDriveLetter();
      String driveUuid = request.getDriveUuid();
      if (driveUuid != null) {
        alerter.l7info("services.rts.convert.os.path.before", pathExcludeDriveLetter);

        // When the UUID is not mounted, get returns null, and that null still goes to the
        // resolver; a null root path skips the request.
        String rootPath = resolver.getDiskPartNameByMountPath(mountPointMap.get(driveUuid));
        if (rootPath != null) {
          // The relative path is appended with no separator, unlike the Windows branches, which
          // insert "/".
          rootPath = rootPath + pathExcludeDriveLetter;
          fullPaths.add(rootPath);

          alerter.l7info("services.rts.convert.os.path.after", rootPath);
        }
      }
    }
    return fullPaths;
  }

  private List<String> convertWindowsPathToPartitionPathForLinux(final FileSystemInfoRequest[] fsInfoRequests, final FilesystemObjectNameResolverImpl resolver, final AgentSessionContext context)
    throws AgentServiceException, GenericException {
    List<String> fullPaths = new ArrayList<>();
    TransporterHost mountTransporter = getBackupMountTransporter(context);
    // Device path to PARTUUID, read with blkid on the proxy transporter or through the agent.
    Map<String, String> deviceMap = mountTransporter != null ? getPartUuidMap(mountTransporter) : getPartUuidMap(context.getHostInfo());
    for (FileSystemInfoRequest request : fsInfoRequests) {
      String pathExcludeDriveLetter = request.getPathExcludeDriveLetter();
      String driveUuid = request.getDriveUuid();
      if (driveUuid != null) {
        alerter.l7info("services.rts.convert.os.path.before", pathExcludeDriveLetter);

        pathExcludeDriveLetter = pathExcludeDriveLetter.replaceAll("\\\\", "\\/");
        // The resolver turns the Windows volume path into a value compared against PARTUUIDs
        // below.
        String patchedVolume = resolver.getPatchedVolumePathByVolumePath(driveUuid);
        if (patchedVolume != null) {
          // Reverse lookup over the device map; HashMap order decides which device is chosen if
          // two share a PARTUUID.
          String devicePath = deviceMap.entrySet().stream().filter(e -> e.getValue().equals(patchedVolume)).map(Map.Entry::getKey).findFirst().orElse(null);
          if (devicePath != null) {
            // The matched device path is then mapped to the disk part name used as the root of the
            // partition path.
            String rootPath = resolver.getDiskPartNameByDevicePath(devicePath);
            if (rootPath != null) {
              rootPath = rootPath + "/" + pathExcludeDriveLetter;
              fullPaths.add(rootPath);

              alerter.l7info("services.rts.convert.os.path.after", rootPath);
            }
          }
        }
      }
    }
    return fullPaths;
  }

  private TransporterHost getBackupMountTransporter(AgentSessionContext context) {
    // A null result means commands go through the Linux agent to the context's host instead of a
    // transporter.
    return context.isMountToProxyTransporter() ? context.getProxyTransporterHost() : null;
  }

  private Map<String, String> getPartUuidMap(final HostInfo hostInfo) throws AgentServiceException {
    Map<String, String> result = new HashMap<>();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Output is captured in memory; the stop listener is explicitly null only in this request.
    AgentExecuteCommandRequest executeCommandRequest = new AgentExecuteCommandRequest()
      .setHostInfo(hostInfo).setStopListener(null)
      .setScriptPath(GET_PARTUUID_INFO_COMMAND)
      .setOutputStream(stream);
    ExecuteCommandResponse response = linuxAgentService.runCommand(executeCommandRequest);

    // A response that is not OK yields an empty map rather than an error; agent exceptions still
    // propagate.
    if (response.isOk()) {
      parseBlkidOutput(stream.toString(), result);
    }
    return result;
  }

  private Map<String, String> getPartUuidMap(final TransporterHost transporterHost) throws GenericException {
    return runBlkidOnTransporter(transporterHost, GET_PARTUUID_INFO_COMMAND_TRANSPORTER);
  }

  private Map<String, String> getUuidMap(final HostInfo hostInfo) throws AgentServiceException {
    Map<String, String> result = new HashMap<>();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    AgentExecuteCommandRequest executeCommandRequest = new AgentExecuteCommandRequest()
      .setHostInfo(hostInfo)
      .setScriptPath(GET_UUID_INFO_COMMAND)
      .setOutputStream(stream);
    ExecuteCommandResponse response = linuxAgentService.runCommand(executeCommandRequest);

    if (response.isOk()) {
      parseBlkidOutput(stream.toString(), result);
    }
    return result;
  }

  private Map<String, String> getUuidMap(final TransporterHost transporterHost) throws GenericException {
    return runBlkidOnTransporter(transporterHost, GET_UUID_INFO_COMMAND_TRANSPORTER);
  }

  private Map<String, String> runBlkidOnTransporter(final TransporterHost transporterHost, final String command) throws GenericException {
    Map<String, String> result = new HashMap<>();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Runs the command through /bin/sh -c on the transporter via the tenant's plugin transporter
    // service; like the agent paths, a failed response yields an empty map.
    ExecuteCommandRequest executeCommandRequest = new ExecuteCommandRequest(PluginDtoHelperService.toPluginType(transporterHost), null, null,
      "/bin/sh", new String[]{"-c", command}, stream, null, ExecuteCommandRequest.TARGET.TRANSPORTER);
    ExecuteCommandResponse response = pluginTransporterService.get().executeCommand(executeCommandRequest);

    if (response.isOk()) {
      parseBlkidOutput(stream.toString(), result);
    }
    return result;
  }

  private static void parseBlkidOutput(String output, Map<String, String> result) {
    // Splits on CRLF or LF, so output from either line-ending style parses the same way.
    String[] lineArr = output.split("\r\n|\n");
    for (String line : lineArr) {
      if (!StringUtils.isEmpty(line)) {
        // Splitting /dev/sda1: PARTUUID="abcd-01" on ":" gives the device as the second-to-last
        // field and the quoted value as the last.
        String[] infos = line.trim().split(":");
        int length = infos.length;
        if (length > 1) {
          String uuid = infos[length - 1];
          String device = infos[length - 2];
          // Only fields starting with "/" are taken as device paths, which drops lines without a
          // device path.
          if (device.startsWith("/") && uuid != null) {
            // Keeps the text between the first and last quote, so PARTUUID="abcd-01" becomes
            // abcd-01; a later line for the same device overwrites it.
            uuid = uuid.substring(uuid.indexOf("\"") + 1, uuid.lastIndexOf("\""));
            result.put(device, uuid);
          }
        }
      }
    }
  }

  private Map<String, String> getMountPointMap(final HostInfo hostInfo) throws AgentServiceException {
    Map<String, String> result = new HashMap<>();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    AgentExecuteCommandRequest executeCommandRequest = new AgentExecuteCommandRequest()
      .setHostInfo(hostInfo)
      .setScriptPath(GET_DISK_INFO_COMMAND)
      .setOutputStream(stream);
    ExecuteCommandResponse response = linuxAgentService.runCommand(executeCommandRequest);

    if (response.isOk()) {
      // Parses with the "agent/" pattern, so only mounts under an agent directory are mapped.
      parseMountPointOutput(stream.toString(), PATTERN_GET_MOUNT_POINT, result);
    }
    return result;
  }

  private Map<String, String> getMountPointMap(final TransporterHost transporterHost) throws GenericException {
    Map<String, String> result = new HashMap<>();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    ExecuteCommandRequest executeCommandRequest = new ExecuteCommandRequest(PluginDtoHelperService.toPluginType(transporterHost),
      null, null, "/bin/sh", new String[]{"-c", GET_DISK_INFO_COMMAND_TRANSPORTER}, stream, null, ExecuteCommandRequest.TARGET.TRANSPORTER);
    ExecuteCommandResponse response = pluginTransporterService.get().executeCommand(executeCommandRequest);

    if (response.isOk()) {
      // Uses the "transporter/" pattern, matching mount points under a transporter directory.
      parseMountPointOutput(stream.toString(), PATTERN_GET_MOUNT_POINT_TRANSPORTER, result);
    }
    return result;
  }

  private static void parseMountPointOutput(String output, final String mountPointPattern, Map<String, String> result) {
    String[] lineArr = output.split("\r\n|\n");
    for (String line : lineArr) {
      if (!StringUtils.isEmpty(line)) {
        // Splits on whitespace and uses only the last two columns, so lsblk tree characters in
        // NAME do not matter.
        String[] infos = line.trim().split("\\s+");
        int length = infos.length;
        // Rows need more than two fields, so a disk with neither UUID nor mount point ("sda disk")
        // is skipped.
        if (length > 2) {
          String mountPoint = infos[length - 1];
          String uuid = infos[length - 2];
          // A row with a UUID but no mount point leaves the UUID as the last field, which fails
          // this check and is skipped. Example: "sda1 part 1234-ABCD /mnt/agent/sda1" maps
          // 1234-ABCD to sda1.
          if (mountPoint.startsWith("/")) {
            Pattern pattern = Pattern.compile(mountPointPattern);
            Matcher matcher = pattern.matcher(mountPoint);
            if (matcher.find()) {
              String shortMountPoint = matcher.group(1);
              if (uuid != null && shortMountPoint != null) {
                result.put(uuid, shortMountPoint);
              }
            }
          }
        }
      }
    }
  }

  public List<SessionInfo> listSessions() throws Exception {
    List<SessionInfo> sessionInfoList = new ArrayList<>();
    // Lists only the current user's contexts.
    List<Object> contexts = ephemeralDataService.getAllForUser("ITEM_RECOVERY_SERVICE",
        BasicAccountInfo.create().getUserId());
    DateTime now = DatetimeUtils.getCurrentDatetime();
    for (Object context : contexts) {
      // One-element holder so the lambda passed to gr.read can set the target info.
      TargetInfo[] targetInfo = {null};
      SessionInfo.TYPE type = null;
      if (context instanceof AgentSessionContext) {
        type = SessionInfo.TYPE.AGENT;

        gr.read(() -> {
          String address = null;
          String name;
          String vid = ((AgentSessionContext) context).getVid();
          // A valid vid gives the VM's name and first IP address, or the localized n/a name with
          // no address when the VM is gone; otherwise the stored IP address serves as both name
          // and address.
          if (ValidationUtils.isValidVid(vid)) {
            VirtualMachine target = InventoryUtils.get(gr, vid);
            if (target == null) {
              name = Lang.get("common.na");
            } else {
              name = target.getName();
              address = CommonUtils.getFirstOrNull(target.getIpAddresses());
            }
          } else {
            name = address = ((AgentSessionContext) context).getIpAddress();
          }

          targetInfo[0] = new TargetInfo(vid, name, address);
        });
      } else if (context instanceof DiskMountSessionContext) {
        // Disk mount and virtual mount sessions are listed without target info; contexts of any
        // other type are left out.
        type = SessionInfo.TYPE.DISK_MOUNT;
      } else if (context instanceof VirtualMountSessionContext) {
        type = SessionInfo.TYPE.VIRTUAL_MOUNT;
      }

      if (type != null) {
        String uuid = ((AbstractSessionContext) context).getUuid();
        String spUuid = ((AbstractSessionContext) context).getSpUuid();
        SessionInfo sessionInfo = new SessionInfo(uuid, type, spUuid,
            Seconds.secondsBetween(((AbstractSessionContext) context).getStartDate(), now).getSeconds(), targetInfo[0]);
        sessionInfoList.add(sessionInfo);
      }
    }
    return sessionInfoList;
  }

  public FlrCreateResultDto createHostVirtualMountSession(String hostVid) throws RtsItemRecoveryServiceException {
    // Uuid built from the tenant identifier and host vid, so every caller in a tenant shares one
    // virtual mount session per host.
    String uuid = MultitenancyInfoService.getTenantIdentifier() + "_" + hostVid;
    String agentSessionUuid = null;
    try {
      VirtualMountSessionContext virtualMountSessionContext = ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE", uuid);
      if (virtualMountSessionContext != null) {
        // INITIAL means another caller's placeholder is still being set up; this call logs, sleeps
        // ten seconds and retries until that state changes or the entry disappears.
        if(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL.equals(virtualMountSessionContext.getState())) {
          alerter.l7info("services.rts.host.virtual.mount.session.init.wait");
          Thread.sleep(HOST_VIRTUAL_MOUNT_SESSION_INIT_WAIT_TIME);
          return createHostVirtualMountSession(hostVid);
        }
        // Prolongs the agent session with the host session, then returns the existing uuid with a
        // null operation id.
        ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE", virtualMountSessionContext.getAgentSessionContext().getUuid());
        return new FlrCreateResultDto(uuid, null);
      } else {
        CreateAgentRequest createAgentRequest = new CreateAgentRequest();
        // A placeholder context in INITIAL state with an empty resolver marks the host session as
        // being built.
        virtualMountSessionContext = new VirtualMountSessionContext(uuid).setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL).setResolver(
          new com.company.product.services.flr.core.FilesystemObjectNameResolverImpl(new HashMap<>(), new HashMap<>(), new HashMap<>(),
            new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()));

        boolean alreadyStored;
        synchronized (hostVirtualMountSessionLock) {
          // The lookup above ran outside the lock, so two callers can both see nothing; the check
          // here and the store are atomic, so only one stores the placeholder.
          alreadyStored = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid) != null;
          if (!alreadyStored) {
            ephemeralDataService.store("ITEM_RECOVERY_SERVICE", uuid, virtualMountSessionContext,
                10, new EphemeralCallback() {
                  @Override
                  public boolean shouldProlong(Object object) {
                    // The placeholder is always prolonged while the agent session is being
                    // created.
                    return true;
                  }

                  @Override
                  public void onAfterRemove(Object object) {
                  }
                });
          }
        }
        // Another caller stored its placeholder first: this call waits on it as above.
        if (alreadyStored) {
          return createHostVirtualMountSession(hostVid);
        }
        // Reads the host and its mount credential: a credential vid is resolved through
        // getHostCredential, otherwise the credential stored on the host is used inline.
        gr.read(() -> {
          VirtualHost host = InventoryUtils.getExisting(gr, hostVid);
          HostMountCredential credential = host.getHostMountCredential();
          CredentialDto credentialDto;
          if (credential.getCredentialVid() != null) {
            Credential resolved = getHostCredential(host, credential.getCredentialVid());
            credentialDto = new CredentialDto().setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, resolved.getType()))
                .setUsername(resolved.getUsername()).setPassword(resolved.getPassword()).setPrivateKey(resolved.getPrivateKey())
              .setKeyPassword(ProxmoxDiscoveryItemService.getKeyPassphrase(resolved));
          } else {
            credentialDto = new CredentialDto().setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, credential.getType()))
                .setUsername(credential.getUsername()).setPassword(credential.getPassword());
          }
          // The agent connects to the host's first address and port, for the current user session,
          // with service checking off and the source marked as Windows.
          createAgentRequest.setCredential(credentialDto).setIpAddress(host.getAddresses()[0]).setPort(host.getConnectionPort())
              .setHostVid(hostVid).setUserSessionId(AuthenticationInfoService.getUserSessionId())
              .setCheckService(false)
            .setIsSourceWindows(true);
        });
        CreateAgentResponse response = createAgentSession(createAgentRequest);
        agentSessionUuid = response.getSessionUuid();
        // The agent open operation stores its context under the returned uuid, which is read back
        // here.
        AgentSessionContext agentSessionContext = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", response.getSessionUuid());
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        (virtualMountSessionContext.setAgentSessionContext(agentSessionContext)
            .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE)).getOperations().put(operation.getId(), operation);
        VirtualMountSessionContext finalVirtualMountSessionContext = virtualMountSessionContext;
        // Stores the finished context under the same uuid with new callbacks.
        ephemeralDataService.store("ITEM_RECOVERY_SERVICE", uuid, virtualMountSessionContext,
            10, new EphemeralCallback() {
              @Override
              public boolean shouldProlong(Object object) {
                // Prolonged only while the agent context reports a running script, read under the
                // virtual mount context lock.
                synchronized (finalVirtualMountSessionContext.getLOCK()) {
                  return agentSessionContext.isRunningScript();
                }
              }

              @Override
              public void onAfterRemove(Object object) {
                VirtualMountSessionContext context = (VirtualMountSessionContext) object;

                // On removal, an open virtual mount session is closed and a closed event is
                // published.
                if (context.getVirtualMountSession() != null) {
                  context.getVirtualMountSession().close();

                  alerter.eventInfo(EventConstants.SOURCE.RTS, new VirtualMountSessionClosedEvent(context.getUserSessionId(), context.getUuid()));
                }
              }
            });

        return new FlrCreateResultDto(uuid, operation.getId());
      }
    }catch (Throwable t){
      // Both uuids go to reclaim before rethrowing; agentSessionUuid is still null when the
      // failure comes before the agent session exists.
      ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", uuid);
      ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", agentSessionUuid);
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  public void prolongVirtualMountSession(String sessionUuid) {
    alerter.l7info("services.rts.virtual.mount.session.prolong", sessionUuid);
    // Prolongs the host virtual mount session and then its agent session; when the session is gone
    // nothing else happens.
    VirtualMountSessionContext virtualMountSessionContext = ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE", sessionUuid);
    if(virtualMountSessionContext != null && virtualMountSessionContext.getAgentSessionContext() != null) {
      ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE", virtualMountSessionContext.getAgentSessionContext().getUuid());
    }
  }

  private Credential getHostCredential(VirtualHost host, String credentialVid){
    // A host not assigned to a tenant has its credential read in the current context.
    if(!MultiTenantUtils.isAssignedHost(host)){
      return InventoryUtils.getExisting(gr, credentialVid);
    }

    try {
      // For an assigned host the credential is read as the master system.
      return new RunAsClosure(){
        @Override
        public <T> T execute() {
            return InventoryUtils.getExisting(gr, credentialVid);
        }
      }.runAsMasterSystem();
    }catch (Exception t){
      alerter.error(t);
      // The lookup failure is logged, then reported as the credential no longer existing.
      throw new ItemNoLongerExistsException(Lang.get("services.inventory.cannot.find", credentialVid));
    }
  }
}
