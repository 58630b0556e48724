package app.analysis;

/**
 * One row of reports_not_uploaded: a report JSON waiting to be uploaded, and its type.
 */
public class ReportEntry {
    private long id;
    private String content;
    private String type;

    public ReportEntry(long id, String content, String type) {
        this.id = id;
        this.content = content;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
