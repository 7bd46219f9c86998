/*
 * Holds the type, username, password and identifier string of a credential for mounting on a host.
 * Each setter returns the same instance, so a credential can be built by chaining calls.
 */
package com.company.product.services.hypervisor.interfaces;

public class HostMountCredential {

    public static enum CREDENTIAL_TYPE {
        PASSWORD
    }

    /**
     * Defaults to PASSWORD, the enum's only constant, so a new instance has a type even if setType
     * is never called.
     */
    private CREDENTIAL_TYPE type = CREDENTIAL_TYPE.PASSWORD;
    private String           username;
    private String           password;

    private String credentialVid;

    public String getCredentialVid() {
        return credentialVid;
    }

    public HostMountCredential setCredentialVid(final String credentialVid) {
        this.credentialVid = credentialVid;
        return this;
    }

    public CREDENTIAL_TYPE getType() {
        return type;
    }

    public HostMountCredential setType(final CREDENTIAL_TYPE type) {
        this.type = type;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public HostMountCredential setUsername(final String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public HostMountCredential setPassword(final String password) {
        this.password = password;
        return this;
    }

}
