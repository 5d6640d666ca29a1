package app.providers;

import app.inject.NullChecks;
import app.inject.ValueFactory;

/**
 * Singleton factory. Every get() calls ProvidersModule.reportInfo() again, so nothing is cached
 * here.
 */
public final class ReportInfoFactory implements ValueFactory<ProvidedValue> {
    private static final ReportInfoFactory instance = new ReportInfoFactory();

    public static ReportInfoFactory getInstance() {
        return instance;
    }

    public static ProvidedValue provideReportInfo() {
        // A null result from ProvidersModule.reportInfo() fails here with this message instead of
        // being returned.
        return NullChecks.requireNonNull(ProvidersModule.reportInfo(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public ProvidedValue get() {
        return provideReportInfo();
    }
}
