/*
 * Builds the template data for the recovery point size report when the output is PDF or HTML.
 * collectData delegates to collectInternal, which loads report data from the DAO for either a
 * group's jobs or a single job. It then puts one shared header, made of the logo URL and a
 * timestamp in the client's zone, on the report and on every job entry, and assembles summary
 * properties keyed by message keys. The result pairs a templating context holding the report under
 * "savepointSizeReport" with the "recovery-point" template name.
 */
package com.company.product.services.reporting.core.operations.recoverypointsize.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportRecoveryPointInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.operations.ReportingDao;
import com.company.product.services.reporting.core.operations.recoverypointsize.call.RecoveryPointSizeReportDataResponse;
import com.company.product.services.reporting.util.SavepointRenderingUtils;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecoveryPointSizeReportPdfHtmlDataCollector implements RecoveryPointSizeReportDataCollector {

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    private ReportingDao reportingDao;

    private static final String TEMPLATE_RECOVERY_POINT = "recovery-point";

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.PDF || outputType == ReportingConstants.OUTPUT_TYPE.HTML;
    }

    @Override
    public SourceDataDto collectData(Long id, ResourceConstants.TYPE type, DateTimeZone clientZone,
                                     @N DateTime startDate,
                                     @N DateTime finishDate) throws ReportingServiceException {
        // collectInternal already turns every failure into ReportingServiceException, so an error
        // caught here is wrapped a second time and its original cause sits two levels deep.
        try {
            return collectInternal(id, type, clientZone, startDate, finishDate);

        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    private ReportPdfHtmlSourceDataDto collectInternal(Long id, ResourceConstants.TYPE type, DateTimeZone clientZone,
                                                       @N DateTime startDate,
                                                       @N DateTime finishDate) throws ReportingServiceException {
        try {
            TemplatingContext context = new TemplatingContext();
            // The timestamp is formatted once and reused in every job header, so all sections show
            // exactly the same report time.
            DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            String reportTimestamp = RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat7());
            String logoPath = getLogoPath();

            // The report-level header sets no line1, and its icon position is a fixed value rather
            // than one derived from a job type as in setHeaderInfo.
            HeaderInfoDto headerInfo = new HeaderInfoDto()
                    .setIconPos(37)
                    .setTimestamp(reportTimestamp)
                    .setLogo(logoPath)
                    .setLine2(Lang.get("service.reporting.recovery.point"));

            ReportRecoveryPointInfoDto infoDto = new ReportRecoveryPointInfoDto().setHeaderInfo(headerInfo);

            // Get data
            RecoveryPointSizeReportDataResponse dataResponse ;

            // GROUP loads data for all jobs of the group, and JOB loads one job. Any other type
            // throws FeatureNotSupportedException, which the catch below converts into
            // ReportingServiceException.
            if (ResourceConstants.TYPE.GROUP == type) {
                dataResponse = reportingDao.getInfoReportForJobs(id, startDate, finishDate);
            } else if (ResourceConstants.TYPE.JOB == type) {
                dataResponse = reportingDao.getInfoReportForJob(id, startDate, finishDate);
            } else {
                throw new FeatureNotSupportedException("unsupported type: " + type);
            }

            List<ReportRecoveryPointInfoDto.JobInfoDto> jobInfoDtoList = dataResponse.getJobInfoDtos();
            // Each job entry gets its own header in place. The same response's job list is
            // attached to infoDto further down.
            jobInfoDtoList.forEach(jobInfoDto -> setHeaderInfo(jobInfoDto, logoPath, reportTimestamp));


            // Prepare data and context for the main section
            long countPoints = dataResponse.getTotalPoints();
            // The total size is a nullable Long and shows the not-available text when absent,
            // while the point and backup counts are primitives and always print a number.
            Long totalSizeBo = dataResponse.getTotalSize();
            int backupCounts = dataResponse.getTotalBackups();
            // Locales using Japanese date suffixes take the locale's long date format, and all
            // others use the fixed DATELONG3 pattern.
            String summaryDateFormat = LocaleUtils.isJapaneseDateSuffixes() ? LocaleUtils.getLongDateFormat() : CommonConstants.LONG_DATE_FORMAT.DATELONG3.getValue();
            // Null start or finish dates, which the @N parameters allow, show the not-available
            // text. Otherwise each date is moved to the client zone before formatting, so 23:00
            // UTC shows as the following day for a UTC+2 client.
            Map<Object, Object> mainProps = CollectionUtils.lmap(
                    "service.reporting.recovery.point.summary.start", startDate != null ? RenderingUtils.prettyDate(startDate.withZone(clientZone), summaryDateFormat) : Lang.get("common.na"),
                    "service.reporting.recovery.point.summary.end", finishDate != null ? RenderingUtils.prettyDate(finishDate.withZone(clientZone), summaryDateFormat) : Lang.get("common.na"),
                    "service.reporting.recovery.point.total.backups", backupCounts,
                    "service.reporting.recovery.point.total.points", countPoints,
                    "service.reporting.recovery.point.total.size", totalSizeBo != null ? RenderingUtils.prettyBytes(totalSizeBo) : Lang.get("common.na"));
            infoDto.setMainProps(mainProps).
                    setJobInfos(dataResponse.getJobInfoDtos());

            // The template reads the report through this variable name, so the two must stay in
            // step.
            context.putVariable("savepointSizeReport", infoDto);

            return new ReportPdfHtmlSourceDataDto(context, TEMPLATE_RECOVERY_POINT);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Turns the branding logo's filesystem path into a file: URL string. File.toURI makes a
     * relative path absolute against the process's working directory first.
     */
    protected String getLogoPath() throws MalformedURLException {
        String logoPath = this.brandingResolver.getSettings().getLogoPath();
        return new File(logoPath).toURI().toURL().toExternalForm();
    }

    /**
     * A job header shares the report's logo and timestamp. Line1 is the rendered job type name,
     * taking the hypervisor type into account, line2 is the job name, and the icon position comes
     * from the job type.
     */
    private void setHeaderInfo(ReportRecoveryPointInfoDto.JobInfoDto jobInfoDto, String logoPath, String reportTimestamp) {
        jobInfoDto.setHeaderInfo(new HeaderInfoDto()
                .setLogo(logoPath)
                .setTimestamp(reportTimestamp)
                .setLine1(SavepointRenderingUtils.renderJobTypeName(jobInfoDto.getJobType(), jobInfoDto.getHvType()))
                .setLine2(jobInfoDto.getJobName())
                .setIconPos(SavepointRenderingUtils.renderJobIconPos(jobInfoDto.getJobType())));
    }
}
