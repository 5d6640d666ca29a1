/*
 * Singleton ValueFactory for ReportInfo. get and the static provideReportInfo both return
 * ProvidersModule.reportInfo(), passed through NullChecks.requireNonNull with a message for a
 * non-null provider.
 */
package app.providers;

import app.inject.NullChecks;
import app.inject.ValueFactory;
import app.report.ReportInfo;

public final class ReportInfoFactory implements ValueFactory<ReportInfo> {
    private static final ReportInfoFactory instance = new ReportInfoFactory();

    public static ReportInfoFactory getInstance() {
        return instance;
    }

    public static ReportInfo provideReportInfo() {
        return NullChecks.requireNonNull(ProvidersModule.reportInfo(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public ReportInfo get() {
        return provideReportInfo();
    }
}
