package com.company.product.services.security.user.facade;

import static com.company.product.bootstrap.BackupJobRun.runAs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.api.services.userrole.twofa.call.UpdateTwoFaInfoRequest;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportRequest;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.security.user.core.UsersServiceException;
import com.company.product.services.security.user.core.call.EnableTwoFaRequest;
import com.company.product.services.settings.core.SettingsService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The jobs of UserManagement through the router, as the browser does them.
 */
class UserFacadeJobTest {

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
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "UserManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "UserManagement", method, data)).getAsJsonObject();
        assertEquals("exception", answer.get("type").getAsString(), answer.toString());
        return answer.get("message").getAsString();
    }

    /**
     * The item of the array whose field has the value, or null.
     */
    private static JsonObject find(JsonArray items, String field, String value) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().has(field) && value.equals(item.getAsJsonObject().get(field).getAsString())) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject listed(String name) throws Exception {
        return find(result("listUsers", "[" + FIRST_PAGE + "]").getAsJsonObject().getAsJsonArray("children"), "name", name);
    }

    @Test
    void createsChangesAndDeletesALocalUser() throws Exception {
        assertFalse(result("isUsernameExist", "[\"operator1\",null]").getAsBoolean());
        result("createLocalUser", "[{\"username\":\"operator1\",\"name\":\"operator1\",\"password\":\"Secret#123\",\"email\":\"op1@example.com\",\"roleId\":1}]");
        assertTrue(result("isUsernameExist", "[\"operator1\",null]").getAsBoolean());
        long id = listed("operator1").get("id").getAsLong();
        JsonObject user = result("getUser", "[" + id + "]").getAsJsonObject();
        assertEquals("op1@example.com", user.get("email").getAsString());
        user.addProperty("description", "night shift");
        result("updateLocalUser", "[" + user + "]");
        assertEquals("night shift", result("getUser", "[" + id + "]").getAsJsonObject().get("description").getAsString());
        result("deleteUsers", "[[" + id + "]]");
        assertEquals(null, listed("operator1"));
    }

    @Test
    void disablesAndEnablesAUser() throws Exception {
        result("createLocalUser", "[{\"username\":\"operator2\",\"name\":\"operator2\",\"password\":\"Secret#123\",\"email\":\"op2@example.com\",\"roleId\":1}]");
        long id = listed("operator2").get("id").getAsLong();
        String login = "[\"operator2\",\"Secret#123\",false]";
        HttpClient own = RunningProduct.start();
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "login", login).contains("\"result\":true"));
        result("disableUsers", "[[" + id + "]]");
        assertTrue(listed("operator2").get("disabled").getAsBoolean());
        // the session of the disabled user is logged out on its next request
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "isLogged", "null").contains("\"result\":false"));
        assertTrue(RunningProduct.call(RunningProduct.start(), "AuthenticationManagement", "login", login).contains("\"type\":\"exception\""));
        result("enableUsers", "[[" + id + "]]");
        assertFalse(listed("operator2").get("disabled").getAsBoolean());
        assertTrue(RunningProduct.call(RunningProduct.start(), "AuthenticationManagement", "login", login).contains("\"result\":true"));
        result("deleteUsers", "[[" + id + "]]");
    }

    @Test
    void aUserChangesOwnProfileAndPassword() throws Exception {
        result("createLocalUser", "[{\"username\":\"operator3\",\"name\":\"operator3\",\"password\":\"Secret#123\",\"email\":\"op3@example.com\",\"roleId\":1}]");
        long id = listed("operator3").get("id").getAsLong();
        HttpClient own = RunningProduct.start();
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "login", "[\"operator3\",\"Secret#123\",false]").contains("\"result\":true"));
        String profile = "[{\"id\":" + id + ",\"name\":\"operator3\",\"email\":\"op3@new.example\"}]";
        assertTrue(RunningProduct.call(own, "UserManagement", "changeLocalUserProfile", profile).contains("\"type\":\"rpc\""));
        String password = "[{\"id\":" + id + ",\"currentPassword\":\"Secret#123\",\"newPassword\":\"Other#456\"}]";
        assertTrue(RunningProduct.call(own, "UserManagement", "changeLocalUserPassword", password).contains("\"type\":\"rpc\""));
        assertEquals("op3@new.example", result("getUser", "[" + id + "]").getAsJsonObject().get("email").getAsString());
        assertTrue(result("isEmailExist", "[\"someone\",\"op3@new.example\",null]").getAsBoolean());
        HttpClient again = RunningProduct.start();
        assertTrue(RunningProduct.call(again, "AuthenticationManagement", "login", "[\"operator3\",\"Other#456\",false]").contains("\"result\":true"));
    }

    @Test
    void storesAStretchedHashOfThePasswordAndStillReadsAStoredSha256() throws Exception {
        result("createLocalUser", "[{\"username\":\"operator8\",\"name\":\"operator8\",\"password\":\"Secret#123\",\"email\":\"op8@example.com\",\"roleId\":1}]");
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        List<User> users = new ArrayList<>();
        runAs(() -> users.add(gr.getSingleByAttribute(User.class, null, "login", "operator8")));
        String sha256 = DigestUtils.sha256Hex(users.get(0).getSalt() + "Secret#123");
        assertNotEquals(sha256, users.get(0).getPasswordHash());
        runAs(() -> gr.write(() -> gr.save(users.get(0).setPasswordHash(sha256))));
        assertTrue(RunningProduct.call(RunningProduct.start(), "AuthenticationManagement", "login", "[\"operator8\",\"Secret#123\",false]").contains("\"result\":true"));
        result("deleteUsers", "[[" + users.get(0).getId() + "]]");
    }

    /**
     * A generated password is mailed to the new user, who logs in with it; a small SMTP server on this machine takes the mail.
     */
    @Test
    void aGeneratedPasswordIsMailedToTheNewUser() throws Exception {
        SettingsService settings = RunningProduct.context().getBean(SettingsService.class);
        try (ServerSocket sink = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // the digests of alarms may come first
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> {
                String data = "";
                while (!sink.isClosed() && !data.contains("op4@example.com")) {
                    data = RunningProduct.receiveMail(sink);
                }
                return data;
            });
            runAs(() -> settings.setValues("system.email.auth.method", "SMTP_TRADITIONAL", "system.email.host", "127.0.0.1",
                "system.email.port", String.valueOf(sink.getLocalPort()), "system.email.from", "product@localhost", "system.email.to", "admin@localhost",
                "system.email.ssl", "NONE", "system.email.smtp.localhost.mode", "DEFAULT", "system.email.smtp.localhost.name", "",
                "system.email.smtp.tls.version", "DEFAULT"));
            result("createLocalUser", "[{\"username\":\"operator4\",\"name\":\"operator4\",\"generatePassword\":true,\"email\":\"op4@example.com\",\"roleId\":1}]");
            String data = mail.get(60, TimeUnit.SECONDS);
            Matcher password = Pattern.compile("Password: (\\w+)").matcher(data);
            assertTrue(data.contains("RCPT TO:<op4@example.com>") && password.find(), data);
            String login = "[\"operator4\",\"" + password.group(1) + "\",false]";
            assertTrue(RunningProduct.call(RunningProduct.start(), "AuthenticationManagement", "login", login).contains("\"result\":true"));
        } finally {
            runAs(() -> settings.setValue("system.email.host", ""));
        }
        result("deleteUsers", "[[" + listed("operator4").get("id").getAsLong() + "]]");
    }

    @Test
    void readsPermissionsAndTwoFactorState() throws Exception {
        assertFalse(result("getPermissionAndStatusUser", "[1]").getAsJsonObject().get("deActive").getAsBoolean());
        assertFalse(result("checkForcedLogoutBeforeAndReset", "[1]").getAsBoolean());
        assertFalse(result("isTwoFaAlreadyApplied", "null").getAsBoolean());
        assertTrue(result("isEmailExist", "[\"other\",\"op9@example.com\",null]").isJsonPrimitive());
        assertEquals("This action is not allowed by the current license", refusal("enableTwoFa", "[true,[1]]"));
        assertEquals("This action is not allowed by the current license", refusal("assignRoleForUsers", "[3,[1]]"));
        assertEquals(0, result("getPairingKey", "null").getAsJsonObject().size());
    }

    /**
     * The code of an authenticator (RFC 6238: HMAC-SHA1 over the 30-second step, 6 digits) for the Base32 key.
     */
    private static String totp(String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(key), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array());
        int offset = hash[19] & 0xf;
        return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1_000_000);
    }

    private static int failed2fa() throws Exception {
        return RunningProduct.context().getBean(AuthenticationService.class).canRequest(AuthenticationService.REQUEST_TYPE.LOGIN_2FA, "127.0.0.1")
            .getFailedAttempts();
    }

    @Test
    void aUserWithTwoFactorsLogsInInTwoSteps() throws Exception {
        result("createLocalUser", "[{\"username\":\"operator5\",\"name\":\"operator5\",\"password\":\"Secret#123\",\"email\":\"op5@example.com\",\"roleId\":1}]");
        long id = listed("operator5").get("id").getAsLong();
        // enrolment, behind the licence check: a wrong code leaves two-factor authentication off
        UsersService users = RunningProduct.context().getBean(UsersService.class);
        Map<String, String> pairing = new HashMap<>();
        runAs(() -> pairing.putAll(users.getPairingKey(id)));
        String key = pairing.get("secretKey");
        String wrong = String.format("%06d", (Integer.parseInt(totp(key)) + 500_000) % 1_000_000);
        UpdateTwoFaInfoRequest enrol = new UpdateTwoFaInfoRequest();
        enrol.setId(id);
        enrol.setKeyCode(wrong);
        assertThrows(UsersServiceException.class, () -> runAs(() -> users.updateTwoFaConfig(enrol)));
        assertFalse(result("getUser", "[" + id + "]").getAsJsonObject().getAsJsonObject("twoFaInfo").get("enabled").getAsBoolean());
        enrol.setKeyCode(totp(key));
        runAs(() -> users.updateTwoFaConfig(enrol));

        String login = "[\"operator5\",\"Secret#123\",false]";
        HttpClient own = RunningProduct.start();
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "login", login).contains("\"result\":true"));
        // pending the second step, the calls of the role are refused
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "isLogged", "null").contains("\"result\":false"));
        assertTrue(RunningProduct.call(own, "RoleManagement", "listRoles", "[" + FIRST_PAGE + "]").contains("\"type\":\"exception\""));
        int failed = failed2fa();
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "loginWithTwoFa", "[\"" + wrong + "\"]").contains("The verification code is wrong"));
        assertEquals(failed + 1, failed2fa());
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "loginWithTwoFa", "[\"" + totp(key) + "\"]").contains("\"result\":true"));
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "isLogged", "null").contains("\"result\":true"));
        assertTrue(RunningProduct.call(own, "RoleManagement", "listRoles", "[" + FIRST_PAGE + "]").contains("\"type\":\"rpc\""));

        // the backup codes made at enrolment: the user reads them for the PDF, and each works once
        JsonObject self = JsonParser.parseString(RunningProduct.call(own, "UserManagement", "getUser", "[" + id + "]")).getAsJsonObject();
        List<String> codes = self.getAsJsonObject("result").getAsJsonObject("twoFaInfo").getAsJsonArray("backupCodes").asList().stream()
            .map(JsonElement::getAsString).toList();
        assertEquals(10, codes.size(), self.toString());
        List<File> report = new ArrayList<>();
        runAs(() -> report.add(RunningProduct.context().getBean(ReportingService.class).createUserAuthenticationBackupCodesRunReport(
            new CreateUserAuthenticationBackupCodeReportRequest(id, key, pairing.get("qrCode"), codes)).getReport().getTargetFiles()
            .get(ReportingConstants.OUTPUT_TYPE.PDF)));
        String pdf;
        try (PDDocument document = Loader.loadPDF(report.get(0))) {
            pdf = new PDFTextStripper().getText(document);
        }
        assertTrue(codes.stream().allMatch(pdf::contains), pdf);
        for (String expected : new String[] {"\"result\":true", "The verification code is wrong"}) {
            HttpClient other = RunningProduct.start();
            assertTrue(RunningProduct.call(other, "AuthenticationManagement", "login", login).contains("\"result\":true"));
            assertTrue(RunningProduct.call(other, "AuthenticationManagement", "loginWithTwoFa", "[\"" + codes.get(0) + "\"]").contains(expected));
        }
        result("deleteUsers", "[[" + id + "]]");
    }

    @Test
    void aLoginWaitingForItsCodePairsOnlyAUserNotYetPaired() throws Exception {
        result("createLocalUser", "[{\"username\":\"operator6\",\"name\":\"operator6\",\"password\":\"Secret#123\",\"email\":\"op6@example.com\",\"roleId\":1}]");
        long id = listed("operator6").get("id").getAsLong();
        UsersService users = RunningProduct.context().getBean(UsersService.class);
        runAs(() -> users.enableTwoFa(new EnableTwoFaRequest(new Long[] {id}, true)));
        HttpClient own = RunningProduct.start();
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "login", "[\"operator6\",\"Secret#123\",false]").contains("\"result\":true"));
        // turned on but never paired: the waiting login gets the key, and the enrolment is confirmed
        String key = JsonParser.parseString(RunningProduct.call(own, "UserManagement", "getPairingKey", "null")).getAsJsonObject()
            .getAsJsonObject("result").get("secretKey").getAsString();
        UpdateTwoFaInfoRequest enrol = new UpdateTwoFaInfoRequest();
        enrol.setId(id);
        enrol.setKeyCode(totp(key));
        runAs(() -> users.updateTwoFaConfig(enrol));
        // once confirmed, the waiting login neither reads the key nor resets it
        assertTrue(RunningProduct.call(own, "UserManagement", "getPairingKey", "null").contains("Access is denied"));
        assertTrue(RunningProduct.call(own, "UserManagement", "resetTwoFaConfig", "null").contains("Access is denied"));
        assertTrue(RunningProduct.call(own, "AuthenticationManagement", "loginWithTwoFa", "[\"" + totp(key) + "\"]").contains("\"result\":true"));
        assertTrue(RunningProduct.call(own, "UserManagement", "getPairingKey", "null").contains(key));
        result("deleteUsers", "[[" + id + "]]");
    }
}
