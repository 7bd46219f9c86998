package com.company.product.services.tape.cartridge.facade;

import static com.company.product.bootstrap.BackupJobRun.runAs;
import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.security.role.core.RoleService;
import com.company.product.services.security.role.core.call.CreateRoleRequest;
import com.company.product.services.security.role.core.call.DeleteRoleRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.google.gson.JsonParser;

/**
 * Jobs of the tape cartridges page on an installation without tape devices and without licence.
 */
class TapeCartridgeFacadeJobTest {

    @Test
    void listsNoCartridgesWithoutTapeDevices() throws Exception {
        HttpClient session = RunningProduct.admin();
        String list = call(session, "TapeCartridgeManagement", "getCartridges", "[{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}]");
        assertTrue(list.contains("\"cartridges\":[]") && list.contains("\"totalCount\":0") && list.contains("\"tapeDeviceCount\":0"), list);
    }

    @Test
    void scanningCartridgesIsRefusedByTheLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        assertTrue(call(session, "LicensingManagement", "canDo", "[\"CONFIGURATION_CAN_CREATE_TAPE\",false]").contains("\"result\":false"));
        String scan = call(session, "TapeCartridgeManagement", "scanAllCartridgesUnknownBackupsIn", "null");
        assertTrue(scan.contains("\"type\":\"exception\"") && scan.contains("This action is not allowed by the current license"), scan);
    }

    @Test
    void theReportIsRefusedToAUserWhoCannotViewCartridges() throws Exception {
        HttpClient session = RunningProduct.admin();
        RoleService roles = RunningProduct.context().getBean(RoleService.class);
        long[] roleId = new long[1];
        runAs(() -> roleId[0] = roles.create((CreateRoleRequest) new CreateRoleRequest().setName("No tapes").setMasterTenant(true)
            .setPermissions(new String[] {"PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_VIEW_PROFILE"})));
        call(session, "UserManagement", "createLocalUser",
            "[{\"username\":\"notapes\",\"name\":\"notapes\",\"password\":\"Secret#123\",\"email\":\"nt@example.com\",\"roleId\":" + roleId[0] + "}]");
        HttpClient own = RunningProduct.start();
        assertTrue(call(own, "AuthenticationManagement", "login", "[\"notapes\",\"Secret#123\",false]").contains("\"result\":true"));
        String report = call(own, "TapeCartridgeManagement", "createTapeReport", "[null,[1]]");
        String users = call(session, "UserManagement", "listUsers", "[{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}]");
        for (var user : JsonParser.parseString(users).getAsJsonObject().getAsJsonObject("result").getAsJsonArray("children")) {
            if ("notapes".equals(user.getAsJsonObject().get("name").getAsString())) {
                call(session, "UserManagement", "deleteUsers", "[[" + user.getAsJsonObject().get("id").getAsString() + "]]");
            }
        }
        runAs(() -> roles.deleteRole(new DeleteRoleRequest().setOldRoleId(roleId[0]).setNewRoleId(1L)));
        assertTrue(report.contains("\"type\":\"exception\"") && report.contains("Access Denied"), report);
    }

    @Test
    void aCartridgeWrittenOnTheFirstDayOfARangeIsListed() throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        DateTime written = new DateTime(2026, 3, 5, 12, 0);
        TapeCartridge cartridge = new TapeCartridge().setName("Written in March").setLastWritten(written);
        runAs(() -> gr.write(() -> gr.save(cartridge)));
        String range = "[{\"name\":\"LAST_WRITTEN\",\"type\":\"GTE\",\"value\":\"" + written.withTimeAtStartOfDay().getMillis()
            + "\"},{\"name\":\"LAST_WRITTEN\",\"type\":\"LTE\",\"value\":\"" + written.plusDays(1).getMillis() + "\"}]";
        String list;
        try {
            list = call(RunningProduct.admin(), "TapeCartridgeManagement", "getCartridges", "[{\"filter\":{\"start\":0,\"count\":50,\"criteria\":" + range + "}}]");
        } finally {
            runAs(() -> gr.write(() -> gr.remove(gr.get(TapeCartridge.class, cartridge.getId()))));
        }
        assertTrue(list.contains("\"totalCount\":1") && list.contains("Written in March"), list);
    }

    @Test
    void aProtectedCartridgeIsListedAsReadOnlyOnlyWhenTheOtherFiltersMatch() throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        TapeCartridge cartridge = new TapeCartridge().setName("Protected tape").setProtectedDate(new DateTime());
        runAs(() -> gr.write(() -> gr.save(cartridge)));
        String list;
        try {
            list = call(RunningProduct.admin(), "TapeCartridgeManagement", "getCartridges", "[{\"filter\":{\"start\":0,\"count\":50,\"criteria\":"
                + "[{\"name\":\"NAME\",\"type\":\"LIKE\",\"value\":\"Other tape\"},{\"name\":\"TYPE\",\"type\":\"EQ\",\"value\":\"READ_ONLY\"}]}}]");
        } finally {
            runAs(() -> gr.write(() -> gr.remove(gr.get(TapeCartridge.class, cartridge.getId()))));
        }
        assertTrue(list.contains("\"totalCount\":0"), list);
    }

    @Test
    void anOrGroupOfTwoNamesListsTheCartridgesOfBoth() throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        TapeCartridge alpha = new TapeCartridge().setName("Alpha tape");
        TapeCartridge beta = new TapeCartridge().setName("Beta tape");
        runAs(() -> gr.write(() -> { gr.save(alpha); gr.save(beta); }));
        String list;
        try {
            list = call(RunningProduct.admin(), "TapeCartridgeManagement", "getCartridges", "[{\"filter\":{\"start\":0,\"count\":50,\"criteria\":"
                + "[{\"type\":\"OR\",\"criteria\":[{\"name\":\"NAME\",\"type\":\"LIKE\",\"value\":\"Alpha\"},"
                + "{\"name\":\"NAME\",\"type\":\"LIKE\",\"value\":\"Beta\"}]}]}}]");
        } finally {
            runAs(() -> gr.write(() -> { gr.remove(gr.get(TapeCartridge.class, alpha.getId())); gr.remove(gr.get(TapeCartridge.class, beta.getId())); }));
        }
        assertTrue(list.contains("\"totalCount\":2") && list.contains("Alpha tape") && list.contains("Beta tape"), list);
    }
}
