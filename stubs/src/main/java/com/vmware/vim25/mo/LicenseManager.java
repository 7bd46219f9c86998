// Stands in for LicenseManager of VMware's vSphere Java client (mo layer): the licenses a vCenter or
// ESXi host holds. Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.ManagedObjectReference;

public class LicenseManager extends ManagedObject {

    public LicenseManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /** The licenses of the server; empty when it reports none. */
    public LicenseManagerLicenseInfo[] getLicenses() {
        LicenseManagerLicenseInfo[] licenses = (LicenseManagerLicenseInfo[]) getCurrentProperty("licenses");
        return licenses == null ? new LicenseManagerLicenseInfo[0] : licenses;
    }
}
