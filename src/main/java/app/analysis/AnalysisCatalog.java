/*
 * Builds an ordered map from localized analysis titles to fixed configuration strings, one for
 * each supported beer analysis. Each configuration is a pipe-separated record whose last field is
 * a JSON object holding a flow_id, timing values tim1 and tim2 (plus tim3 for some), low_th and
 * up_th thresholds, a unit and a calib array. The constructor fills the map once from string
 * resources of the given Context. getAnalyses then hands back that same map, so its keys follow
 * the device language and its order follows the put calls.
 */
package app.analysis;

import android.content.Context;

import com.calrerio.braneno.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class AnalysisCatalog {
    /**
     * Insertion-ordered, so iteration yields analyses in the order the constructor adds them. A
     * later put with an equal title replaces the value but keeps the earlier position.
     */
    private LinkedHashMap<String, String> analyses = new LinkedHashMap<>();

    /**
     * Every config below has seven pipe-separated text fields before the JSON object. Inside the
     * JSON, thresholds are quoted strings while timings are bare numbers, so a reader has to parse
     * them differently.
     */
    private String totalSo2Config = "CalreRioSmartAnalysis|TOTAL_SO2_BEER|SO2 totale|2024-09-30 23:59:59|17P170005990000|DP-11111|jdsfgiuy|" +
            "{\"flow_id\":\"total_so2_1\",\"tim1\":30,\"tim2\":180,\"low_th\":\"20\",\"up_th\":\"30\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"2\",\"-0.0000022579\",\"0.0056101\",\"0.0176\"]}";

    /**
     * In each calib array the second entry is one less than the number of values after it: "2" is
     * followed by three values, as in total SO2, and "1" by two, as here.
     */
    private String aceticAcidConfig = "CalreRioSmartAnalysis|ACETIC_ACID_BEER|Acido Acetico|2024-09-30 23:59:59|17P170012940000|AA-00001|TSAA00001|" +
            "{\"flow_id\":\"acetic_1\",\"tim1\":180,\"tim2\":420,\"low_th\":\"0.05\",\"up_th\":\"1\",\"unit\":\"g/l\",\"calib\":[\"1\",\"1\",\"0.5681\",\"0.2193\"]}";

    private String lacticAcidConfig = "CalreRioSmartAnalysis|L_LACTIC_ACID_BEER|Acido L-Lattico|2024-09-30 23:59:59|17P170008760000|DP-11112|TSLA00001|" +
            "{\"flow_id\":\"l_lactic_1\",\"tim1\":180,\"tim2\":420,\"low_th\":\"0.1\",\"up_th\":\"0.6\",\"unit\":\"g/l\",\"calib\":[\"1\",\"1\",\"0.4068 \",\"-0.0037\"]}";

    private String organicNitrogenConfig = "CalreRioSmartAnalysis|APA_ORGANIC_BEER|APA: Azoto Organico|2024-09-30 23:59:59|16P160012340000|DP-11101|5tjfj54t4tdby|" +
            "{\"flow_id\":\"apa_organic_1\",\"tim1\":30,\"tim2\":180,\"low_th\":\"15\",\"up_th\":\"250\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"1\",\"0.0062\",\"0.0432\"]}";

    private String ethanolConfig = "CalreRioSmartAnalysis|ETHANOL_BEER|Etanolo|2024-09-30 23:59:59|17P170012961234|ET-00001|hrtheryh|" +
            "{\"flow_id\":\"ethanol_1\",\"tim1\":600,\"tim2\":300,\"low_th\":\"1.5\",\"up_th\":\"15\",\"unit\":\"% vol/vol\",\"calib\":[\"1\",\"1\",\"-0.0626\",\"0.0154\"]}";

    private String bicarbonatesConfig = "CalreRioSmartAnalysis|BICARBONATES_BEER|Bicarbonati|2024-09-25 23:59:59|BC001|BC_TEST|BCTEST011010|" +
            "{\"flow_id\":\"bicarbonates_1\",\"tim1\":30,\"tim2\":700,\"low_th\":\"70\",\"up_th\":\"500\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"2\",\"0.000001\",\"-0.0021\", \"0.2327\"]}";

    /**
     * Only this config has a "const" key besides the shared ones.
     */
    private String ibuConfig = "CalreRioSmartAnalysis|IBU_BEER|Amarezza (IBU)|2024-05-11 23:59:59|TestBitterness|TIBU-00001|TIBU00001|" +
            "{\"flow_id\":\"ibu_1\",\"tim1\":60,\"tim2\":300,\"low_th\":\"5\",\"up_th\":\"100\",\"unit\":\"ibu\",\"calib\":[\"1\",\"1\",\"1\", \"0\"],\"const\":\"0.3315\"}";

    private String chloridesConfig = "CalreRioSmartAnalysis|CHLORIDES_BEER|Cloruri|2024-09-25 23:59:59|CLOR001|CLOR_TEST|CLORTEST011010|" +
            "{\"flow_id\":\"chlorides_1\",\"tim1\":30,\"tim2\":60,\"low_th\":\"5\",\"up_th\":\"500\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"2\",\"-0.000001\",\"0.0016\", \"0.0722\"]}";

    /**
     * Only this and the two total-sugars configs carry a third timing value, tim3.
     */
    private String glucoseFructoseSucroseConfig = "CalreRioSmartAnalysis|GLUCOSE_FRUCTOSE_SUCROSE_BEER|Glucosio-Fruttosio-Saccarosio|2024-09-25 23:59:59|GFS001|GFS_TEST|GFSTEST011010|" +
            "{\"flow_id\":\"gluc_fruct_sucrose_1\",\"tim1\":30,\"tim2\":600,\"tim3\":1200,\"low_th\":\"0.5\",\"up_th\":\"25\",\"unit\":\"g/l\",\"calib\":[\"1\",\"1\",\"0.061\",\"-0.0183\"]}";

    private String sulphateConfig = "CalreRioSmartAnalysis|SULPHATE_BEER|Solfati|2024-09-25 23:59:59|SULPH001|SULPH_TEST|SULPHTEST011010|" +
            "{\"flow_id\":\"sulphate_1\",\"tim1\":30,\"tim2\":120,\"low_th\":\"10\",\"up_th\":\"250\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"2\",\"0.000001\",\"0.0007\", \"0.0109\"]}";

    private String calciumConfig = "CalreRioSmartAnalysis|CALCIUM_BEER|Calcio|2024-09-25 23:59:59|CALCIUM001|CALCIUM_TEST|CALCIUMTEST011010|" +
            "{\"flow_id\":\"calcium_1\",\"tim1\":30,\"tim2\":60,\"low_th\":\"15\",\"up_th\":\"250\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"1\",\"0.0035\",\"-0.0072\"]}";

    private String potassiumConfig = "CalreRioSmartAnalysis|POTASSIUM_BEER|Potassio|2024-09-25 23:59:59|POTASSIUM001|POTASSIUM_TEST|POTASSIUMTEST011010|" +
            "{\"flow_id\":\"potassium_1\",\"tim1\":30,\"tim2\":100,\"low_th\":\"25\",\"up_th\":\"500\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"2\",\"0.0000017172\",\"0.0031\", \"-0.0042\"]}";

    private String totalSugarsConfig = "CalreRioSmartAnalysis|TOTAL_SUGARS_BEER|Zuccheri totali|2024-05-11 23:59:59|20P200012940000|TTS-00001|TTS00001|" +
            "{\"flow_id\":\"total_sugars_1\",\"tim1\":30,\"tim2\":600,\"tim3\":2400,\"low_th\":\"0.5\",\"up_th\":\"25\",\"unit\":\"g/l\",\"calib\":[\"1\",\"1\",\"0.0503\",\"-0.0106\"]}";
    /**
     * Identical to totalSugarsConfig except for flow_id total_sugars_2, which gives the same
     * analysis a second map entry with its own flow id.
     */
    private String totalSugarsRepeatConfig = "CalreRioSmartAnalysis|TOTAL_SUGARS_BEER|Zuccheri totali|2024-05-11 23:59:59|20P200012940000|TTS-00001|TTS00001|" +
            "{\"flow_id\":\"total_sugars_2\",\"tim1\":30,\"tim2\":600,\"tim3\":2400,\"low_th\":\"0.5\",\"up_th\":\"25\",\"unit\":\"g/l\",\"calib\":[\"1\",\"1\",\"0.0503\",\"-0.0106\"]}";

    /**
     * Keys come from Context.getString, so they change with the locale. The total-sugars title
     * gets " (1)" and " (2)" suffixes so the two keys differ and the second put does not overwrite
     * the first. If two other resources resolve to the same text, the later config replaces the
     * earlier one under a single key.
     */
    public AnalysisCatalog(Context context) {
        analyses.put(context.getString(R.string.total_sugars_analysis_title)+" (1)", totalSugarsConfig);
        analyses.put(context.getString(R.string.total_sugars_analysis_title)+" (2)", totalSugarsRepeatConfig);
        analyses.put(context.getString(R.string.l_ibu_analysis_title), ibuConfig);
        analyses.put(context.getString(R.string.ethanol_analysis_title), ethanolConfig);
        analyses.put(context.getString(R.string.l_total_so2_analysis_title), totalSo2Config);
        analyses.put(context.getString(R.string.l_acetic_analysis_title), aceticAcidConfig);
        analyses.put(context.getString(R.string.l_lactic_analysis_title), lacticAcidConfig);
        analyses.put(context.getString(R.string.apa_organic_analysis_title), organicNitrogenConfig);
        analyses.put(context.getString(R.string.l_bicarbonates_analysis_title), bicarbonatesConfig);
        analyses.put(context.getString(R.string.l_chlorides_analysis_title), chloridesConfig);
        analyses.put(context.getString(R.string.l_gluc_fruct_sucrose_analysis_title), glucoseFructoseSucroseConfig);
        analyses.put(context.getString(R.string.l_sulphate_analysis_title), sulphateConfig);
        analyses.put(context.getString(R.string.calcium_analysis_title), calciumConfig);
        analyses.put(context.getString(R.string.potassium_analysis_title), potassiumConfig);
    }


    /**
     * Returns the catalog's own map, not a copy, so a change made by one caller is seen by every
     * later call. The runtime type stays LinkedHashMap, so iteration keeps the constructor's order
     * even though the declared type is HashMap.
     */
    public HashMap<String, String> getAnalyses() {
        return analyses;
    }
}
