package com.company.product.services.security.ad.adgroup.facade;

import static com.company.product.bootstrap.BackupJobRun.runAs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.role.core.model.Role;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The jobs of ADGroupManagement through the router, as the browser does them.
 */
class ADGroupFacadeJobTest {

    private static final String FIRST_PAGE = "{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}";

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    /**
     * The answer of the call; it must not be an exception.
     */
    private static JsonElement result(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "ADGroupManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "ADGroupManagement", method, data)).getAsJsonObject();
        assertEquals("exception", answer.get("type").getAsString(), answer.toString());
        return answer.get("message").getAsString();
    }

    @Test
    void listsNoGroupsOnAFreshInstallation() throws Exception {
        assertEquals(0, result("getAllGroups", "null").getAsJsonArray().size());
        assertEquals(0, result("listADGroup", "[" + FIRST_PAGE + "]").getAsJsonObject().get("totalCount").getAsInt());
    }

    @Test
    void groupChangesAreRefusedWithoutTheLicense() throws Exception {
        assertEquals("This action is not allowed by the current license", refusal("deleteADGroups", "[[1]]"));
        assertEquals("This action is not allowed by the current license", refusal("disableADGroups", "[false,[1]]"));
    }

    @Test
    void anActiveDirectoryUserLogsInThroughTheDomainController() throws Exception {
        // the domain controller: an LDAPS server that takes alice@corp.test, with the product's own certificate (CN=localhost)
        File keystore = new File("tomcat/cert/.keystore");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=corp,dc=test");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), 0,
            new SSLUtil(new KeyStoreKeyManager(keystore, "product_2011!".toCharArray(), "JKS", "tomcat"), null).createSSLServerSocketFactory(), null));
        config.addAdditionalBindCredentials("cn=alice,dc=corp,dc=test", "Alice#123");
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                SimpleBindRequest bind = request.getRequest();
                if (bind.getBindDN().endsWith("@corp.test")) {
                    request.setRequest(new SimpleBindRequest("cn=" + bind.getBindDN().split("@")[0] + ",dc=corp,dc=test", bind.getPassword().getValue()));
                }
            }
        });
        InMemoryDirectoryServer dc = new InMemoryDirectoryServer(config);
        dc.startListening();
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "product_2011!".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        SSLContext jvmDefault = SSLContext.getDefault();
        SSLContext.setDefault(ssl);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        // the domain and its user alice, as a synchronization brings them in (behind the licence check)
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        ADDomain domain = new ADDomain().setName("CORP").setDomainName("corp.test").setPreferredDc("localhost:" + closedPort).setState(ADDomain.STATE.ENABLED);
        User[] alice = new User[1];
        runAs(() -> gr.write(() -> {
            gr.save(domain);
            alice[0] = gr.save(UserRoleUtils.createADUser(new LdapUserAccount("alice@corp.test", null)).setAdDomain(domain).setRole(gr.get(Role.class, 1L)));
        }));
        try {
            String login = "[\"CORP\\\\alice\",\"Alice#123\",false]";
            assertTrue(RunningProduct.call(RunningProduct.start(), "AuthenticationManagement", "login", login).contains("The domain controller cannot be reached"));
            runAs(() -> gr.write(() -> gr.save(domain.setPreferredDc("localhost:" + dc.getListenPort()).setUseLdaps(true))));
            assertTrue(RunningProduct.call(RunningProduct.start(), "AuthenticationManagement", "login", login.replace("#123", "#999"))
                .contains("The domain user name or password is wrong"));
            HttpClient own = RunningProduct.start();
            assertTrue(RunningProduct.call(own, "AuthenticationManagement", "login", login).contains("\"result\":true"));
            assertTrue(RunningProduct.call(own, "AuthenticationManagement", "isLogged", "null").contains("\"result\":true"));
        } finally {
            runAs(() -> gr.write(() -> {
                gr.remove(gr.get(User.class, alice[0].getId()));
                gr.remove(gr.get(ADDomain.class, domain.getId()));
            }));
            SSLContext.setDefault(jvmDefault);
            dc.shutDown(true);
        }
    }
}
