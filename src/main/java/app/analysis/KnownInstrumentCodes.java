/*
 * Holds a fixed set of instrument code strings, filled in the constructor, and answers whether a
 * given code is one of them.
 */
package app.analysis;

import java.util.ArrayList;

public class KnownInstrumentCodes {
    private ArrayList<String> codes = new ArrayList<>();

    public KnownInstrumentCodes() {
        codes.add("D2519A-280-009");
        codes.add("D2519A-280-001");
        codes.add("D2519A-280-006");
        codes.add("D2719B-280-024");
        codes.add("D2719B-280-036");
        codes.add("D2719B-280-037");
        codes.add("D2719B-280-040");
        codes.add("D2719B-280-043");
        codes.add("D3119C-280-072");
        codes.add("G2320G-280-374");
        codes.add("D3119C-280-088");
        codes.add("D3119C-280-096");
        codes.add("D3119C-280-080");
        codes.add("D3119C-280-073");
        codes.add("D3119C-280-092");
        codes.add("G2320G-280-363");
        codes.add("G2320G-280-367");
        codes.add("H3120H-280-404");
        codes.add("H3120H-280-387");
        codes.add("H3120H-280-385");
        codes.add("H3120H-280-384");
        codes.add("H3120H-280-383");
        codes.add("H3120H-280-382");
        codes.add("H3120H-280-401");
        codes.add("H3120H-280-400");
        codes.add("G2320G-280-361");
        codes.add("D3119C-280-051");
        codes.add("G2320G-280-370");
        codes.add("H3120H-280-390");
        codes.add("L5220L-280-428");
    }
    /**
     * ArrayList.contains compares with String.equals, so the code must match exactly, including
     * case and dashes. A null argument returns false because the list holds no nulls.
     */
    public boolean containsCode(String code) {
        return codes.contains(code);
    }
}
