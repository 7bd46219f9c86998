/*
 * Builds one shared type adapter factory for AbstractPluginBackupObject that tags each subtype
 * with a label in its hypervisor field. Most labels are the string form of a
 * PluginConstants.HV_TYPE value. The file-level object uses its own FILE_LEVEL label, and the
 * generic object uses HV_TYPE.NONE. Callers obtain the single static instance through factory().
 */
package com.company.product.emulation.plugin.universal;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.generic.repository.model.GenericPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.utils.serialization.RuntimeTypeAdapterFactory;

/*
Shared type adapter factory mapping plugin backup object subtypes by their "hypervisor" field.
 */
public final class PluginBackupObjectTypes {
    /**
     * Label for FileLevelPluginBackupObject. It is a plain string rather than an HV_TYPE value, so
     * it must differ from every HV_TYPE string registered below, or two subtypes would share one
     * label.
     */
    private static final String FILE_LEVEL_LABEL = "FILE_LEVEL";
    /**
     * Private constructor: the class only holds the static factory and is never instantiated.
     */
    private PluginBackupObjectTypes() {
    }

    /**
     * The discriminator is read from and written to the hypervisor property. Each registerSubtype
     * call pairs a concrete backup object class with the label stored there, so the label on an
     * incoming object selects the class it is read into.
     */
    private final static RuntimeTypeAdapterFactory<AbstractPluginBackupObject> FACTORY =
        RuntimeTypeAdapterFactory.of(
            AbstractPluginBackupObject.class,
            "hypervisor")
            .registerSubtype(VmwarePluginBackupObject.class, PluginConstants.HV_TYPE.VMWARE.toString())
            .registerSubtype(VcloudPluginBackupObject.class, PluginConstants.HV_TYPE.VCLOUD.toString())
            .registerSubtype(AwsPluginBackupObject.class, PluginConstants.HV_TYPE.AWS.toString())
            .registerSubtype(HypervPluginBackupObject.class, PluginConstants.HV_TYPE.HYPERV.toString())
            .registerSubtype(PhysicalPluginBackupObject.class, PluginConstants.HV_TYPE.PHYSICAL.toString())
            .registerSubtype(NutanixPluginBackupObject.class, PluginConstants.HV_TYPE.NUTANIX.toString())
            .registerSubtype(Office365PluginBackupObject.class, PluginConstants.HV_TYPE.OFFICE365.toString())
            .registerSubtype(NasPluginBackupObject.class, PluginConstants.HV_TYPE.NAS.toString())
            .registerSubtype(ProxmoxPluginBackupObject.class, PluginConstants.HV_TYPE.PROXMOX.toString())
            .registerSubtype(FileLevelPluginBackupObject.class, FILE_LEVEL_LABEL)
            .registerSubtype(GenericPluginBackupObject.class, PluginConstants.HV_TYPE.NONE.toString())
        ;

    /**
     * Returns the same instance on every call, built once when the class is initialized.
     */
    public static RuntimeTypeAdapterFactory<AbstractPluginBackupObject> factory() {
        return FACTORY;
    }

}
