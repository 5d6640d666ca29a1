/*
 * Holds a Report with a name and a tag in final public fields set by the constructor.
 */
package app.report;

public class ReportInfo {
    public final String name;
    public final Report report;
    public final String tag;

    public ReportInfo(String name, String tag, Report report) {
        this.name = name;
        this.tag = tag;
        this.report = report;
    }
}
