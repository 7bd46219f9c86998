package com.company.product.services.datasecurity.alert.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;

import java.net.http.HttpClient;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * A VMware alert template is created, found in the list, read with its rule, disabled, renamed and removed.
 */
class AlertTemplateFacadeJobTest {

    private static final String LIST = "[{\"filter\":{\"start\":0,\"count\":50},\"loadTotalCount\":true,\"hvType\":\"VMWARE\"}]";

    @Test
    void templateIsCreatedListedUpdatedAndRemoved() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "AlertTemplateManagement", "saveAlertTemplate", "[" + template(null, "CPU of VMs high") + "]");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        answer = call(session, "AlertTemplateManagement", "listAlertTemplates", LIST);
        Matcher vid = Pattern.compile("\"vid\":\"(\\d+)\",\"name\":\"CPU of VMs high\"").matcher(answer);
        assertTrue(vid.find(), answer);

        answer = call(session, "AlertTemplateManagement", "getAlertTemplate", "[\"" + vid.group(1) + "\",\"VMWARE\"]");
        assertTrue(answer.contains("VM_CPU_USAGE") && answer.contains("\"state\":\"ENABLED\""), answer);

        call(session, "AlertTemplateManagement", "updateAlertTemplateState", "[{\"vid\":\"" + vid.group(1) + "\",\"hvType\":\"VMWARE\"}]");
        answer = call(session, "AlertTemplateManagement", "getAlertTemplateSummary", "[\"VMWARE\"]");
        assertTrue(answer.contains("\"disabled\":1"), answer);

        call(session, "AlertTemplateManagement", "saveAlertTemplate", "[" + template(vid.group(1), "CPU of VMs very high") + "]");
        assertTrue(call(session, "AlertTemplateManagement", "listAlertTemplates", LIST).contains("CPU of VMs very high"));

        answer = call(session, "AlertTemplateManagement", "deleteAlertTemplate", "[[\"" + vid.group(1) + "\"],\"VMWARE\"]");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        assertFalse(call(session, "AlertTemplateManagement", "listAlertTemplates", LIST).contains("CPU of VMs"));
    }

    private static String template(String vid, String name) {
        return "{" + (vid == null ? "" : "\"vid\":\"" + vid + "\",") + "\"name\":\"" + name + "\",\"type\":\"VM\",\"severity\":\"WARNING\","
                + "\"emailAddress\":\"ops@example.com\",\"sentMail\":false,\"hvType\":\"VMWARE\",\"objects\":[{\"sourceVid\":\"VirtualMachine-1\"}],"
                + "\"rules\":[{\"metric\":\"VM_CPU_USAGE\",\"condition\":\"ABOVE\",\"conditionVal\":90,\"metricUnit\":\"PERCENT\"}]}";
    }
}
