package com.company.product.services.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.physical.bmr.core.integration.BmrPluginEventIntegration;
import com.company.product.hypervisors.physical.event.PhysicalPluginEventIntegration;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.integration.DefaultAppRecoveryIntegration;
import com.company.product.services.flr.core.integration.ExchangeAppRecoveryIntegration;
import com.company.product.services.flr.core.integration.MsAdAppRecoveryIntegration;
import com.company.product.services.flr.core.integration.MsSqlAppRecoveryIntegration;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.inventory.mining.integration.postgresql.PostgreSqlInventoryMiningDao;
import com.company.product.services.ransomware.scanserver.core.integration.linux.DefaultLinuxAntivirusScanIntegration;
import com.company.product.services.ransomware.scanserver.core.integration.linux.clamav.ClamAvScanIntegration;
import com.company.product.services.ransomware.scanserver.core.integration.windows.DefaultWindowsAntivirusScanIntegration;
import com.company.product.services.ransomware.scanserver.core.integration.windows.eset.EsetScanIntegration;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.tape.device.drive.facade.integration.TapeDriveFacadeIntegration;
import com.company.product.services.tape.device.library.core.TapeLibraryJobServiceIntegration;
import com.company.product.services.tape.device.library.facade.integration.TapeLibraryFacadeIntegration;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class IntegrationLocatorServiceTest {

    interface Store { }

    static class H2ServiceIntegration implements Store { }

    static class PostgresqlServiceIntegration implements Store { }

    static class DefaultStore implements Store { }

    static class Other {
        static class H2ServiceIntegration implements Store { }
    }

    private static IntegrationLocatorService locator(Object... beans) throws Exception {
        Map<String, Object> byName = new LinkedHashMap<>();
        for (Object bean : beans) {
            byName.put(bean.getClass().getName(), bean);
        }
        ApplicationContext context = (ApplicationContext) Proxy.newProxyInstance(ApplicationContext.class.getClassLoader(),
                new Class<?>[] { ApplicationContext.class }, (proxy, method, args) -> {
                    if (!method.getName().equals("getBeansOfType")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return byName;
                });
        IntegrationLocatorService service = new IntegrationLocatorService();
        Field field = IntegrationLocatorService.class.getDeclaredField("applicationContext");
        field.setAccessible(true);
        field.set(service, context);
        return service;
    }

    @Test
    void keysFollowExplicitNamesPackagesAndNameRules() {
        assertEquals(CommonConstants.DATABASE_TYPE.POSTGRESQL, IntegrationLocatorService.keyOf(PostgreSqlInventoryMiningDao.class));
        assertEquals(CommonConstants.ANTIVIRUS_TYPE.WINDOWS_DEFENDER, IntegrationLocatorService.keyOf(DefaultWindowsAntivirusScanIntegration.class));
        assertEquals(CommonConstants.HvType.AWS, IntegrationLocatorService.keyOf(AwsConstants.class));
        assertEquals(CommonConstants.HvType.PHYSICAL, IntegrationLocatorService.keyOf(PhysicalPluginEventIntegration.class));
        assertNull(IntegrationLocatorService.keyOf(BmrPluginEventIntegration.class));
        assertEquals(CommonConstants.ANTIVIRUS_TYPE.CLAMAV, IntegrationLocatorService.keyOf(ClamAvScanIntegration.class));
        assertNull(IntegrationLocatorService.keyOf(EsetScanIntegration.class));
        assertNull(IntegrationLocatorService.keyOf(DefaultLinuxAntivirusScanIntegration.class));
        assertNull(IntegrationLocatorService.keyOf(ActivityServiceIntegration.class));
        assertEquals(TapeConstants.DEVICE_TYPE.TAPE_LIBRARY, IntegrationLocatorService.keyOf(TapeLibraryFacadeIntegration.class));
        assertEquals(TapeConstants.DEVICE_TYPE.TAPE_LIBRARY, IntegrationLocatorService.keyOf(TapeLibraryJobServiceIntegration.class));
        assertEquals(TapeConstants.DEVICE_TYPE.TAPE_STANDALONE_DRIVE, IntegrationLocatorService.keyOf(TapeDriveFacadeIntegration.class));
    }

    @Test
    void defaultBeanServesKeysThatNoOtherBeanServes() throws Exception {
        H2ServiceIntegration h2 = new H2ServiceIntegration();
        DefaultStore fallback = new DefaultStore();
        IntegrationLocatorService service = locator(h2, fallback);
        assertSame(h2, service.get(Store.class, CommonConstants.DATABASE_TYPE.INTERNAL));
        assertSame(fallback, service.get(Store.class, CommonConstants.DATABASE_TYPE.POSTGRESQL));
        assertSame(fallback, service.get(Store.class, null));
        assertEquals(2, service.getIntegrations(Store.class).getIntegrations().size());
        assertNull(locator(new PostgresqlServiceIntegration()).get(Store.class, CommonConstants.DATABASE_TYPE.INTERNAL));
    }

    @Test
    void itemRecoveryIsFoundByApplicationTypeAndFilesServeTheRest() throws Exception {
        ExchangeAppRecoveryIntegration exchange = new ExchangeAppRecoveryIntegration();
        MsSqlAppRecoveryIntegration msSql = new MsSqlAppRecoveryIntegration();
        MsAdAppRecoveryIntegration msAd = new MsAdAppRecoveryIntegration();
        DefaultAppRecoveryIntegration files = new DefaultAppRecoveryIntegration();
        IntegrationLocatorService service = locator(exchange, msSql, msAd, files);
        assertSame(exchange, service.get(RecoveryIntegration.class, FlrConstants.APP_TYPE.EXCHANGE));
        assertSame(msSql, service.get(RecoveryIntegration.class, FlrConstants.APP_TYPE.MS_SQL));
        assertSame(msAd, service.get(RecoveryIntegration.class, FlrConstants.APP_TYPE.MS_AD));
        assertSame(files, service.get(RecoveryIntegration.class, FlrConstants.APP_TYPE.NONE));
        assertSame(files, service.get(RecoveryIntegration.class, FlrConstants.APP_TYPE.ONE_DRIVE));
    }

    @Test
    void twoBeansServingOneKeyAreRefused() throws Exception {
        IntegrationLocatorService service = locator(new H2ServiceIntegration(), new Other.H2ServiceIntegration());
        assertThrows(IllegalStateException.class, () -> service.getIntegrations(Store.class));
    }
}
