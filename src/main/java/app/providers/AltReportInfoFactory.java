/*
 * Singleton ValueFactory for the alternate ReportInfo. get and the static provideAltReportInfo
 * both return ProvidersModule.altReportInfo(), passed through NullChecks.requireNonNull with a
 * message for a non-null provider.
 */
package app.providers;

import app.inject.NullChecks;
import app.inject.ValueFactory;
import app.report.ReportInfo;

public final class AltReportInfoFactory implements ValueFactory<ReportInfo> {
    private static final AltReportInfoFactory instance = new AltReportInfoFactory();

    public static AltReportInfoFactory getInstance() {
        return instance;
    }

    public static ReportInfo provideAltReportInfo() {
        return NullChecks.requireNonNull(ProvidersModule.altReportInfo(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public ReportInfo get() {
        return provideAltReportInfo();
    }
}
