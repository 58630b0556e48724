/*
 * Mutable holder for one measured sample. It keeps the database ids of the sample and its session,
 * the session name and date, the sample name, two absorbance readings and the ebc and asbc values
 * as strings, five colour values as floats, a description and a user-supplied id. The constructor
 * sets all sixteen fields in argument order, and each field has a getter and a setter.
 */
package app.analysis;

public class SampleRecord {
    private long sampleIdInDb;
    private long sessionIdInDb;
    private String sessionName;
    private String sessionDate;
    private String sampleName;
    /**
     * The absorbance readings, like ebc and asbc, are kept as strings and are not parsed or
     * checked here.
     */
    private String absorbance430;
    private String absorbance700;
    private String ebc;
    private String asbc;
    private float chroma;
    private float hue;
    private float L;
    private float labA;
    private float labB;
    private String description;
    private String userProvidedSampleId;

    /**
     * Five float parameters (chroma, hue, L, labA, labB) come in a row, as do several Strings, so
     * swapped arguments still compile and must be checked by order.
     */
    public SampleRecord(long sampleIdInDb, long sessionIdInDb, String sessionName, String sessionDate,
                        String sampleName, String absorbance430, String absorbance700, String ebc, String asbc,
                        float chroma, float hue, float L, float labA, float labB, String description,
                        String userProvidedSampleId) {

        this.sampleIdInDb = sampleIdInDb;
        this.sessionIdInDb = sessionIdInDb;
        this.sessionName = sessionName;
        this.sessionDate = sessionDate;
        this.sampleName = sampleName;
        this.absorbance430 = absorbance430;
        this.absorbance700 = absorbance700;
        this.ebc = ebc;
        this.asbc = asbc;
        this.chroma = chroma;
        this.hue = hue;
        this.L = L;
        this.labA = labA;
        this.labB = labB;
        this.description = description;
        this.userProvidedSampleId = userProvidedSampleId;
    }

    /**
     * Returns the Lab a component, not an absorbance reading.
     */
    public float getA() {
        return labA;
    }

    public String getA430() {
        return absorbance430;
    }

    public String getA700() {
        return absorbance700;
    }

    public String getAsbc() {
        return asbc;
    }

    /**
     * Returns the Lab b component.
     */
    public float getB() {
        return labB;
    }

    public float getChroma() {
        return chroma;
    }

    public String getDescription() {
        return description;
    }

    public String getEbc() {
        return ebc;
    }

    public float getHue() {
        return hue;
    }

    public float getL() {
        return L;
    }

    public long getSampleIdInDb() {
        return sampleIdInDb;
    }

    public String getSampleName() {
        return sampleName;
    }

    public String getSessionDate() {
        return sessionDate;
    }

    public long getSessionIdInDb() {
        return sessionIdInDb;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getUserProvidedSampleId() {
        return userProvidedSampleId;
    }

    public void setA(float labA) {
        this.labA = labA;
    }

    /**
     * Writes absorbance430, the same field that getA430 returns.
     */
    public void setA420(String absorbance430) {
        this.absorbance430 = absorbance430;
    }

    /**
     * Writes absorbance700, the same field that getA700 returns.
     */
    public void setA520(String absorbance700) {
        this.absorbance700 = absorbance700;
    }

    public void setAsbc(String asbc) {
        this.asbc = asbc;
    }

    public void setB(float labB) {
        this.labB = labB;
    }

    public void setChroma(float chroma) {
        this.chroma = chroma;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEbc(String ebcValue) {
        this.ebc = ebcValue;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    public void setL(float L) {
        this.L = L;
    }

    public void setSampleIdInDb(long sampleIdInDb) {
        this.sampleIdInDb = sampleIdInDb;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public void setSessionDate(String sessionDate) {
        this.sessionDate = sessionDate;
    }

    public void setSessionIdInDb(long sessionIdInDb) {
        this.sessionIdInDb = sessionIdInDb;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setUserProvidedSampleId(String userProvidedSampleId) {
        this.userProvidedSampleId = userProvidedSampleId;
    }
}
