package com.company.product.services.reporting.core.writer;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.CommonUtils;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/**
 * Writes a report from its template (reports/NAME.html on the class path, rendered with the report's variables) to an HTML file and,
 * for a PDF report, to a PDF file made from that HTML. The report has both files.
 */
@Component
public class PdfHtmlReportWriter implements ReportWriter {

    static final String TEMPLATE_FOLDER = "reports/";

    @Autowired
    private StorageFolderService storageFolderService;

    private final TemplateEngine templateEngine = createTemplateEngine();

    private static TemplateEngine createTemplateEngine() {
        ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
        resolver.setPrefix(TEMPLATE_FOLDER);
        resolver.setSuffix("." + ReportingConstants.OUTPUT_TYPE.HTML.getExtension());
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding(StandardCharsets.UTF_8.name());
        TemplateEngine engine = new TemplateEngine();
        engine.setTemplateResolver(resolver);
        return engine;
    }

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return ReportingConstants.OUTPUT_TYPE.PDF == outputType || ReportingConstants.OUTPUT_TYPE.HTML == outputType;
    }

    @Override
    public GeneratedReport write(String fileName, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data) throws ReportingServiceException {
        try {
            ReportPdfHtmlSourceDataDto source = (ReportPdfHtmlSourceDataDto) data;
            File folder = storageFolderService.getFolder(CsvReportWriter.REPORT_FOLDER);
            String html = templateEngine.process(source.getTemplateName(), source.getContext());
            Map<ReportingConstants.OUTPUT_TYPE, File> files = new EnumMap<>(ReportingConstants.OUTPUT_TYPE.class);

            File htmlFile = CommonUtils.createUniqueFile(folder, fileName, "." + ReportingConstants.OUTPUT_TYPE.HTML.getExtension());
            Files.writeString(htmlFile.toPath(), html, StandardCharsets.UTF_8);
            files.put(ReportingConstants.OUTPUT_TYPE.HTML, htmlFile);

            if (outputType == ReportingConstants.OUTPUT_TYPE.PDF) {
                File pdfFile = CommonUtils.createUniqueFile(folder, fileName, "." + ReportingConstants.OUTPUT_TYPE.PDF.getExtension());
                try (OutputStream out = Files.newOutputStream(pdfFile.toPath())) {
                    PdfRendererBuilder builder = new PdfRendererBuilder();
                    builder.useFastMode();
                    builder.withHtmlContent(html, htmlFile.getParentFile().toURI().toString());
                    builder.toStream(out);
                    builder.run();
                }
                files.put(ReportingConstants.OUTPUT_TYPE.PDF, pdfFile);
            }
            return new GeneratedReport(files);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }
}
