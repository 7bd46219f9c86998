/*
 * Holds the connection details for one agent host: address, SSH port, credentials, key and
 * fingerprint bytes, OS information and a transporter proxy reference. Every setter returns the
 * same instance, so callers build an object by chaining calls, as forSshHost does from a HostInfo.
 * The SSH private key is never kept as plain text: the setter encrypts it and Base64-encodes the
 * result, and the getter reverses both steps on each call.
 */
package com.company.product.services.agent.volatiles;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.hibernate.encryption.DatabaseEncryptionUtils;

import org.apache.commons.codec.binary.Base64;

public class AgentVolatileObjectInfo extends AbstractVolatileObjectInfo {

    /**
     * Its value matches the name of the sshKey field below, which holds the encrypted form of the
     * key.
     */
    public static final String SSH_KEY_FIELD = "sshKey";

    private String  host;
    private Integer sshPort;
    private String  username;
    private String  password;
    /**
     * Holds the Base64 text of the encrypted private key, or null; it is written only by
     * setSshPrivateKey and read back through getSshPrivateKey.
     */
    private String  sshKey;
    private byte[] key;
    private byte[] fingerprint;
    private boolean isWindows;
    private String  transporterHostProxyInfoVid;
    private     PhysicalConstants.OS_TYPE osType;



    /**
     * Copies host, port, user, password and private key from the HostInfo into a new instance. It
     * can throw EncryptionException because the key is encrypted while it is copied.
     */
    public static AgentVolatileObjectInfo forSshHost(final HostInfo hostInfo) throws EncryptionException {
        return new AgentVolatileObjectInfo().
                setHost(hostInfo.getHost()).
                setSshPort(hostInfo.getSshPort()).
                setUsername(hostInfo.getUsername()).
                setPassword(hostInfo.getPassword()).
                setSshPrivateKey(hostInfo.getPrivateKey());
    }


    public String getHost() {
        return host;
    }

    public AgentVolatileObjectInfo setHost(final String host) {
        this.host = host;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public AgentVolatileObjectInfo setSshPort(final Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public AgentVolatileObjectInfo setUsername(final String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public AgentVolatileObjectInfo setPassword(final String password) {
        this.password = password;
        return this;
    }

    /**
     * Returns null when no key is stored. Otherwise the stored text is Base64-decoded and
     * decrypted to a String, then returned as a char array, or as null if decryption gives null.
     */
    public char[] getSshPrivateKey() throws EncryptionException {
        if(sshKey == null){
            return null;
        }
        String s = DatabaseEncryptionUtils.decryptToString(Base64.decodeBase64(this.sshKey));
        return s == null ? null : s.toCharArray();
    }

    /**
     * A null key clears the stored value. Otherwise the chars become a String, that String is
     * encrypted to bytes, and the bytes are stored as Base64 text.
     */
    public AgentVolatileObjectInfo setSshPrivateKey(final char[] privateKey) throws EncryptionException {
        this.sshKey = privateKey == null ? null : Base64.encodeBase64String(DatabaseEncryptionUtils.encryptToBytes(new String(privateKey)));
        return this;
    }

    public byte[] getKey() {
        return key;
    }

    public AgentVolatileObjectInfo setKey(final byte[] key) {
        this.key = key;
        return this;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }

    public AgentVolatileObjectInfo setFingerprint(final byte[] fingerprint) {
        this.fingerprint = fingerprint;
        return this;
    }

    public boolean isWindows() {
        return isWindows;
    }

    public AgentVolatileObjectInfo setWindows(final boolean windows) {
        isWindows = windows;
        return this;
    }

    /**
     * Overrides the superclass accessor, so the superclass reads the value set here.
     */
    @Override
    public String getTransporterHostProxyInfoVid() {
        return transporterHostProxyInfoVid;
    }

    public AgentVolatileObjectInfo setTransporterHostProxyInfoVid(String transporterHostProxyInfoVid) {
        this.transporterHostProxyInfoVid = transporterHostProxyInfoVid;
        return this;
    }

    public PhysicalConstants.OS_TYPE getOsType() {
        return osType;
    }

    public AgentVolatileObjectInfo setOsType(PhysicalConstants.OS_TYPE osType) {
        this.osType = osType;
        return this;
    }
}
