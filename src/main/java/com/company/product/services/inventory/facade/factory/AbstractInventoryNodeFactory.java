package com.company.product.services.inventory.facade.factory;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.facade.integration.InventoryNodeFactory;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.VirtualContainer;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionContainer;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionObject;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CommonUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the node factories. A factory manages the classes for which it declares a method
 * {@code InventoryNode create(SomeClass item, boolean fillInExtendedInfo)}; such a method builds
 * the node of an item of that class, with the slower details when the flag is set. The product's
 * own classes have such a method here, which a factory overrides to manage them.
 */
public abstract class AbstractInventoryNodeFactory implements InventoryNodeFactory {

    private static final String CREATE = "create";

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    private final Map<Class, Method> createMethods = findCreateMethods(getClass());

    private static Map<Class, Method> findCreateMethods(Class<?> factoryClass) {
        Map<Class, Method> methods = new LinkedHashMap<>();
        for (Class<?> c = factoryClass; c != AbstractInventoryNodeFactory.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (CREATE.equals(method.getName()) && !Modifier.isStatic(method.getModifiers()) && !method.isBridge()
                        && parameters.length == 2 && parameters[1] == boolean.class
                        && InventoryNode.class.isAssignableFrom(method.getReturnType())) {
                    method.setAccessible(true);
                    methods.putIfAbsent(parameters[0], method);
                }
            }
        }
        return Collections.unmodifiableMap(methods);
    }

    @Override
    public Collection<Class> getManagedClasses() {
        return createMethods.keySet();
    }

    @Override
    public InventoryNode create(Identifiable source) throws InventoryNodeFactoryException {
        return invokeCreate(source, false);
    }

    @Override
    public InventoryNode createExtended(Identifiable source) throws InventoryNodeFactoryException {
        return invokeCreate(source, true);
    }

    @Override
    public InventoryNode createWithChildren(Identifiable source, List<InventoryNode> children) throws InventoryNodeFactoryException {
        InventoryNode node = create(source);
        node.setChildren(children);
        return node;
    }

    @Override
    public InventoryNode createExtendedWithChildren(Identifiable source, List<InventoryNode> children) throws InventoryNodeFactoryException {
        InventoryNode node = createExtended(source);
        node.setChildren(children);
        return node;
    }

    /**
     * Calls the create method of the source's class, or of its nearest superclass or interface
     * that has one.
     */
    private InventoryNode invokeCreate(Identifiable source, boolean fillInExtendedInfo) throws InventoryNodeFactoryException {
        Class<?> clazz = CommonUtils.resolveClass(source);
        Method method = createMethods.get(clazz);
        if (method == null) {
            Class<?> best = null;
            for (Map.Entry<Class, Method> entry : createMethods.entrySet()) {
                if (entry.getKey().isAssignableFrom(clazz) && (best == null || best.isAssignableFrom(entry.getKey()))) {
                    best = entry.getKey();
                    method = entry.getValue();
                }
            }
        }
        if (method == null) {
            throw new InventoryNodeFactoryException(new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage " + clazz.getName()));
        }
        try {
            return (InventoryNode) method.invoke(this, source, fillInExtendedInfo);
        } catch (InvocationTargetException e) {
            throw new InventoryNodeFactoryException(e.getCause());
        } catch (Throwable t) {
            throw new InventoryNodeFactoryException(t);
        }
    }

    protected InventoryNode create(Tenant tenant, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage Tenant");
    }

    protected InventoryNode create(TenantDraft tenantDraft, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage TenantDraft");
    }

    protected InventoryNode create(Job job, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage Job");
    }

    protected InventoryNode create(ADDomain aDDomain, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage ADDomain");
    }

    protected InventoryNode create(ADGroup aDGroup, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage ADGroup");
    }

    protected InventoryNode create(User user, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage User");
    }

    protected InventoryNode create(JobObject jobObject, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage JobObject");
    }

    protected InventoryNode create(ChildJobObject childJobObject, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage ChildJobObject");
    }

    protected InventoryNode create(Group group, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage Group");
    }

    protected InventoryNode create(TransporterHost transporterHost, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage TransporterHost");
    }

    protected InventoryNode create(BackupRepository backupRepository, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage BackupRepository");
    }

    protected InventoryNode create(TapeDrive tapeDrive, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage TapeDrive");
    }

    protected InventoryNode create(TapeLibrary tapeLibrary, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage TapeLibrary");
    }

    protected InventoryNode create(TapeLocation tapeLocation, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage TapeLocation");
    }

    protected InventoryNode create(TapeMediaPool tapeMediaPool, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage TapeMediaPool");
    }

    protected InventoryNode create(TapeCartridge tapeCartridge, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage TapeCartridge");
    }

    protected InventoryNode create(BackupObject backupObject, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage BackupObject");
    }

    protected InventoryNode create(Savepoint savepoint, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage Savepoint");
    }

    protected InventoryNode create(Disk disk, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage Disk");
    }

    protected InventoryNode create(Nic nic, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage Nic");
    }

    protected InventoryNode create(Credential credential, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage Credential");
    }

    protected InventoryNode create(Certificate certificate, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage Certificate");
    }

    protected InventoryNode create(VirtualContainer virtualContainer, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage VirtualContainer");
    }

    protected InventoryNode create(ScanServer scanServer, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage ScanServer");
    }

    protected InventoryNode create(SelfBackupOptions selfBackupOptions, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage SelfBackupOptions");
    }

    protected InventoryNode create(TransporterPool transporterPool, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage TransporterPool");
    }

    protected InventoryNode create(RansomwareExclusionObject ransomwareExclusionObject, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage RansomwareExclusionObject");
    }

    protected InventoryNode create(RansomwareExclusionContainer ransomwareExclusionContainer, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage RansomwareExclusionContainer");
    }

    protected InventoryNode create(Activity activity, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage Activity");
    }

    protected InventoryNode create(RansomwareScanConfiguration ransomwareScanConfiguration, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException(getClass().getSimpleName() + " does not manage RansomwareScanConfiguration");
    }
}
