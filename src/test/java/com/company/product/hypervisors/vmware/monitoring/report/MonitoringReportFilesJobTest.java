package com.company.product.hypervisors.vmware.monitoring.report;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.EmulatedVcenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.datasecurity.report.core.MonitoringReportService;
import com.company.product.services.datasecurity.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.reporting.core.ReportingConstants;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

/**
 * A VMware report of an emulated ESXi host and a ransomware report are saved through the router, their summaries are answered,
 * and each is written as a PDF with its HTML by the service below the report facade; the facade sends the PDF.
 */
class MonitoringReportFilesJobTest {

    private static final String LIST = "[{\"filter\":{\"start\":0,\"count\":100},\"loadTotalCount\":true,\"hvType\":\"%s\"}]";

    @Test
    void reportsAreWrittenAsPdfAndHtml() throws Exception {
        EmulatedVcenter.discoveryItemIds();
        GenericResolver gr = EmulatedVcenter.bean(GenericResolver.class);
        String hostVid = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <R> R execute() {
                        return (R) InventoryTypeService.toVid(gr.getAll(EsxHost.class).get(0));
                    }
                });
            }
        }.runAsMasterSystem();
        HttpClient session = RunningProduct.admin();
        String vmwareVid = save(session, "VMWARE", "INFRASTRUCTURE", "Infrastructure",
                "\"dateType\":\"LAST_7_DAYS\",\"containers\":[{\"sourceVid\":\"" + hostVid + "\",\"position\":0}]");
        String answer = call(session, "MonitoringReportManagement", "getReportSummary", "[\"" + vmwareVid + "\",\"VMWARE\"]");
        assertTrue(answer.contains("\"hostCount\":1.0") && answer.contains("\"vmCount\":2.0"), answer);
        answer = call(session, "MonitoringReportManagement", "getExist", "[[\"" + hostVid + "\"],\"VMWARE\"]");
        assertTrue(answer.contains(vmwareVid), answer);
        answer = call(session, "MonitoringReportManagement", "getLineChartData", "[{\"vid\":\"" + hostVid + "\",\"counterType\":\"CPU_USAGE_AVERAGE\","
                + "\"filter\":\"DAY\",\"hvType\":\"VMWARE\",\"fromDate\":0,\"toDate\":" + System.currentTimeMillis() + "}]");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"values\""), answer);
        long now = System.currentTimeMillis();
        String ransomwareVid = save(session, "RANSOMWARE", "RANSOMWARE_SUMMARY", "Ransomware",
                "\"dateType\":\"CUSTOM\",\"fromDate\":" + (now - 86_400_000L) + ",\"toDate\":" + now);
        answer = call(session, "MonitoringReportManagement", "getReportSummary", "[\"" + ransomwareVid + "\",\"RANSOMWARE\"]");
        assertTrue(answer.contains("\"scannedCount\":0"), answer);

        assertWritten(vmwareVid, CommonConstants.MONITORING_TYPE.VMWARE);
        assertWritten(ransomwareVid, CommonConstants.MONITORING_TYPE.RANSOMWARE);
        answer = call(session, "MonitoringReportManagement", "createReport", "[{\"vid\":\"" + ransomwareVid
                + "\",\"hvType\":\"RANSOMWARE\",\"exportType\":\"PDF\",\"clientTimeOffsetToUtc\":0}]");
        assertTrue(answer.startsWith("%PDF-"), answer);
    }

    private static String save(HttpClient session, String hvType, String type, String name, String items) throws Exception {
        String answer = call(session, "MonitoringReportManagement", "save", "[{\"name\":\"" + name + "\",\"hvType\":\"" + hvType + "\",\"type\":\""
                + type + "\",\"isSentMail\":false,\"objects\":[],\"containers\":[],\"excludedVid\":[]," + items + "}]");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        answer = call(session, "MonitoringReportManagement", "list", String.format(LIST, hvType));
        Matcher vid = Pattern.compile("\"vid\":\"([^\"]+)\"[^}]*\"name\":\"" + name + "\"").matcher(answer);
        assertTrue(vid.find(), answer);
        return vid.group(1);
    }

    private static void assertWritten(String vid, CommonConstants.MONITORING_TYPE hvType) throws Exception {
        MonitoringReportService service = EmulatedVcenter.bean(MonitoringReportService.class);
        Map<ReportingConstants.OUTPUT_TYPE, File> files = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                @SuppressWarnings("unchecked")
                T result = (T) service.createReport(new CreateMonitoringReportRequest().setReportVid(vid).setHvType(hvType)
                        .setClientZone(DateTimeZone.UTC).setOutputType(ReportingConstants.OUTPUT_TYPE.PDF)).getReport().getTargetFiles();
                return result;
            }
        }.runAsMasterSystem();
        byte[] pdf = Files.readAllBytes(files.get(ReportingConstants.OUTPUT_TYPE.PDF).toPath());
        assertTrue(new String(pdf, 0, 5).equals("%PDF-"), files.toString());
        assertTrue(Files.readString(files.get(ReportingConstants.OUTPUT_TYPE.HTML).toPath()).contains(hvType == CommonConstants.MONITORING_TYPE.VMWARE
                ? "Infrastructure" : "Ransomware"), files.toString());
    }
}
