// Stands in for VMware's vSphere Web Services SDK (vim25) VimPortType: the vSphere API port, one
// method per vSphere call used by this project. Each call becomes one invoke of its vSphere method
// name and Argument[] on the connection's handler; this replacement carries no SOAP client, so the
// handler is the in-process emulation of the host. Not VMware code.
package com.vmware.vim25;

import com.vmware.vim25.ws.Argument;
import com.vmware.vim25.ws.emu.VimEmulationHandler;

import java.rmi.RemoteException;

public class VimPortType {

    private static final String MOR = "ManagedObjectReference";

    private final VimEmulationHandler handler;

    public VimPortType(VimEmulationHandler handler) {
        this.handler = handler;
    }

    private Object invoke(String methodName, String returnType, Argument... parameters) throws RemoteException {
        return handler.invoke(methodName, parameters, returnType);
    }

    private static Argument self(ManagedObjectReference _this) {
        return new Argument("_this", MOR, _this);
    }

    public ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RemoteException {
        return (ServiceContent) invoke("RetrieveServiceContent", "ServiceContent", self(_this));
    }

    public UserSession login(ManagedObjectReference _this, String userName, String password, String locale)
            throws RemoteException {
        return (UserSession) invoke("Login", "UserSession", self(_this),
                new Argument("userName", "String", userName),
                new Argument("password", "String", password),
                new Argument("locale", "String", locale));
    }

    public void logout(ManagedObjectReference _this) throws RemoteException {
        invoke("Logout", "void", self(_this));
    }

    public ObjectContent[] retrieveProperties(ManagedObjectReference _this, PropertyFilterSpec[] specSet)
            throws RemoteException {
        return (ObjectContent[]) invoke("RetrieveProperties", "ObjectContent[]", self(_this),
                new Argument("specSet", "PropertyFilterSpec[]", specSet));
    }

    /** The first page of the matching objects, or null when none matches. */
    public RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, PropertyFilterSpec[] specSet,
                                               RetrieveOptions options) throws RemoteException {
        return (RetrieveResult) invoke("RetrievePropertiesEx", "RetrieveResult", self(_this),
                new Argument("specSet", "PropertyFilterSpec[]", specSet),
                new Argument("options", "RetrieveOptions", options));
    }

    public RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token)
            throws RemoteException {
        return (RetrieveResult) invoke("ContinueRetrievePropertiesEx", "RetrieveResult", self(_this),
                new Argument("token", "String", token));
    }

    public void cancelRetrievePropertiesEx(ManagedObjectReference _this, String token) throws RemoteException {
        invoke("CancelRetrievePropertiesEx", "void", self(_this), new Argument("token", "String", token));
    }

    public ManagedObjectReference powerOnVM_Task(ManagedObjectReference _this, ManagedObjectReference host)
            throws RemoteException {
        return (ManagedObjectReference) invoke("PowerOnVM_Task", MOR, self(_this), new Argument("host", MOR, host));
    }

    public ManagedObjectReference powerOffVM_Task(ManagedObjectReference _this) throws RemoteException {
        return (ManagedObjectReference) invoke("PowerOffVM_Task", MOR, self(_this));
    }

    public ManagedObjectReference destroy_Task(ManagedObjectReference _this) throws RemoteException {
        return (ManagedObjectReference) invoke("Destroy_Task", MOR, self(_this));
    }

    public void markAsVirtualMachine(ManagedObjectReference _this, ManagedObjectReference pool,
                                     ManagedObjectReference host) throws RemoteException {
        invoke("MarkAsVirtualMachine", "void", self(_this), new Argument("pool", MOR, pool),
                new Argument("host", MOR, host));
    }

    public void unregisterVM(ManagedObjectReference _this) throws RemoteException {
        invoke("UnregisterVM", "void", self(_this));
    }

    public ManagedObjectReference createSnapshot_Task(ManagedObjectReference _this, String name, String description,
                                                      boolean memory, boolean quiesce) throws RemoteException {
        return (ManagedObjectReference) invoke("CreateSnapshot_Task", MOR, self(_this),
                new Argument("name", "String", name),
                new Argument("description", "String", description),
                new Argument("memory", "boolean", memory),
                new Argument("quiesce", "boolean", quiesce));
    }

    public ManagedObjectReference createVM_Task(ManagedObjectReference _this, VirtualMachineConfigSpec config,
                                                ManagedObjectReference pool, ManagedObjectReference host)
            throws RemoteException {
        return (ManagedObjectReference) invoke("CreateVM_Task", MOR, self(_this),
                new Argument("config", "VirtualMachineConfigSpec", config),
                new Argument("pool", MOR, pool),
                new Argument("host", MOR, host));
    }

    public ManagedObjectReference registerVM_Task(ManagedObjectReference _this, String path, String name,
                                                  boolean asTemplate, ManagedObjectReference pool,
                                                  ManagedObjectReference host) throws RemoteException {
        return (ManagedObjectReference) invoke("RegisterVM_Task", MOR, self(_this),
                new Argument("path", "String", path),
                new Argument("name", "String", name),
                new Argument("asTemplate", "boolean", asTemplate),
                new Argument("pool", MOR, pool),
                new Argument("host", MOR, host));
    }

    public ManagedObjectReference deleteDatastoreFile_Task(ManagedObjectReference _this, String name,
                                                           ManagedObjectReference datacenter) throws RemoteException {
        return (ManagedObjectReference) invoke("DeleteDatastoreFile_Task", MOR, self(_this),
                new Argument("name", "String", name),
                new Argument("datacenter", MOR, datacenter));
    }

    public ManagedObjectReference searchDatastoreSubFolders_Task(ManagedObjectReference _this, String datastorePath,
                                                                 HostDatastoreBrowserSearchSpec searchSpec)
            throws RemoteException {
        return (ManagedObjectReference) invoke("SearchDatastoreSubFolders_Task", MOR, self(_this),
                new Argument("datastorePath", "String", datastorePath),
                new Argument("searchSpec", "HostDatastoreBrowserSearchSpec", searchSpec));
    }

    public PerfEntityMetricBase[] queryPerf(ManagedObjectReference _this, PerfQuerySpec[] querySpec)
            throws RemoteException {
        return (PerfEntityMetricBase[]) invoke("QueryPerf", "PerfEntityMetricBase[]", self(_this),
                new Argument("querySpec", "PerfQuerySpec[]", querySpec));
    }

    public OptionValue[] queryOptions(ManagedObjectReference _this, String name) throws RemoteException {
        return (OptionValue[]) invoke("QueryOptions", "OptionValue[]", self(_this), new Argument("name", "String", name));
    }

    public ManagedObjectReference removeSnapshot_Task(ManagedObjectReference _this, boolean removeChildren)
            throws RemoteException {
        return (ManagedObjectReference) invoke("RemoveSnapshot_Task", MOR, self(_this),
                new Argument("removeChildren", "boolean", removeChildren));
    }

    public ManagedObjectReference revertToSnapshot_Task(ManagedObjectReference _this, ManagedObjectReference host)
            throws RemoteException {
        return (ManagedObjectReference) invoke("RevertToSnapshot_Task", MOR, self(_this),
                new Argument("host", MOR, host));
    }

    public ClusterIoFilterInfo[] queryIoFilterInfo(ManagedObjectReference _this, ManagedObjectReference compRes)
            throws RemoteException {
        return (ClusterIoFilterInfo[]) invoke("QueryIoFilterInfo", "ClusterIoFilterInfo[]", self(_this),
                new Argument("compRes", MOR, compRes));
    }

    public IoFilterQueryIssueResult queryIoFilterIssues(ManagedObjectReference _this, String filterId,
            ManagedObjectReference compRes) throws RemoteException {
        return (IoFilterQueryIssueResult) invoke("QueryIoFilterIssues", "IoFilterQueryIssueResult", self(_this),
                new Argument("filterId", "String", filterId), new Argument("compRes", MOR, compRes));
    }

    /** The pid of the started guest process. */
    public long startProgramInGuest(ManagedObjectReference _this, ManagedObjectReference vm, GuestAuthentication auth,
                                    GuestProgramSpec spec) throws RemoteException {
        return ((Number) invoke("StartProgramInGuest", "long", self(_this), new Argument("vm", MOR, vm),
                new Argument("auth", "GuestAuthentication", auth),
                new Argument("spec", "GuestProgramSpec", spec))).longValue();
    }

    public GuestProcessInfo[] listProcessesInGuest(ManagedObjectReference _this, ManagedObjectReference vm,
                                                   GuestAuthentication auth, long[] pids) throws RemoteException {
        return (GuestProcessInfo[]) invoke("ListProcessesInGuest", "GuestProcessInfo[]", self(_this),
                new Argument("vm", MOR, vm), new Argument("auth", "GuestAuthentication", auth),
                new Argument("pids", "long[]", pids));
    }

    /** The variables as "name=value" strings; a handler may answer with an array or a list. */
    public String[] readEnvironmentVariableInGuest(ManagedObjectReference _this, ManagedObjectReference vm,
                                                   GuestAuthentication auth, String[] names) throws RemoteException {
        Object result = invoke("ReadEnvironmentVariableInGuest", "String[]", self(_this),
                new Argument("vm", MOR, vm), new Argument("auth", "GuestAuthentication", auth),
                new Argument("names", "String[]", names));
        if (result instanceof java.util.Collection<?> values) {
            return values.stream().map(String::valueOf).toArray(String[]::new);
        }
        return (String[]) result;
    }

    public void makeDirectoryInGuest(ManagedObjectReference _this, ManagedObjectReference vm, GuestAuthentication auth,
                                     String directoryPath, boolean createParentDirectories) throws RemoteException {
        invoke("MakeDirectoryInGuest", "void", self(_this), new Argument("vm", MOR, vm),
                new Argument("auth", "GuestAuthentication", auth),
                new Argument("directoryPath", "String", directoryPath),
                new Argument("createParentDirectories", "boolean", createParentDirectories));
    }

    public void deleteDirectoryInGuest(ManagedObjectReference _this, ManagedObjectReference vm, GuestAuthentication auth,
                                       String directoryPath, boolean recursive) throws RemoteException {
        invoke("DeleteDirectoryInGuest", "void", self(_this), new Argument("vm", MOR, vm),
                new Argument("auth", "GuestAuthentication", auth),
                new Argument("directoryPath", "String", directoryPath),
                new Argument("recursive", "boolean", recursive));
    }

    /** The URL to PUT the file content to. */
    public String initiateFileTransferToGuest(ManagedObjectReference _this, ManagedObjectReference vm,
                                              GuestAuthentication auth, String guestFilePath,
                                              GuestFileAttributes fileAttributes, long fileSize, boolean overwrite)
            throws RemoteException {
        return (String) invoke("InitiateFileTransferToGuest", "String", self(_this), new Argument("vm", MOR, vm),
                new Argument("auth", "GuestAuthentication", auth),
                new Argument("guestFilePath", "String", guestFilePath),
                new Argument("fileAttributes", "GuestFileAttributes", fileAttributes),
                new Argument("fileSize", "long", fileSize),
                new Argument("overwrite", "boolean", overwrite));
    }

    /** The URL to GET the file content from, with the file size. */
    public FileTransferInformation initiateFileTransferFromGuest(ManagedObjectReference _this, ManagedObjectReference vm,
                                                                 GuestAuthentication auth, String guestFilePath)
            throws RemoteException {
        return (FileTransferInformation) invoke("InitiateFileTransferFromGuest", "FileTransferInformation",
                self(_this), new Argument("vm", MOR, vm), new Argument("auth", "GuestAuthentication", auth),
                new Argument("guestFilePath", "String", guestFilePath));
    }
}
