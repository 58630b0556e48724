/*
 * Turns a stored finalResults JSON and the list of StepResult readings into the summary views: the
 * colour, CIELAB and ΔE tables, a line chart, the chroma/hue gauge with its lightness scale, the
 * CIELAB web chart and a list of numerical results. readResults unpacks the JSON into the array of
 * samples that most of the fill methods take. A sample's colour and CIELAB groups become a
 * SampleRecord through toSampleRecord, and those records feed the tables, the gauge, the chart
 * page and the ΔE arithmetic. ΔE references come from MainDbDataSource, and each sample is matched
 * to its reference through the refForDeltaEId of its step result. The fill methods clear their
 * container before adding to it, so they can be called again on the same views.
 */
package app.analysis;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.calrerio.braneno.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import app.db.MainDbDataSource;

/**
 * The views of a result summary, shared by the last page of a run (ResumeFragment,
 * ResumeFragmentV2) and the stored result screen (HistoryExperimentResultFragment): the colour,
 * CIELAB and ΔE tables built from the "results" of a finalResults JSON, the spectra or kinetics
 * chart built from the step results, the chroma/hue gauge with its lightness scale, and the CIELAB
 * chart page of one sample.
 */
public class ResultSummaryViews {

    private static final String TAG = "ResultSummaryViews";

    /** Address of the CIELAB chart page (chroma/hue plane, lightness and EBC bars). */
    public static final String CIELAB_CHART_URL = "file:///android_asset/cielab_chart_v2_only_chart/index.html";

    /**
     * The samples of a finalResults JSON. Its "results" member is the text of a JSON array
     * (AppConstants.decodeResults gives it back as stored); an empty array when there is none.
     */
    public static JsonArray readResults(String finalResults) {
        // Any parse failure ends up here: the root is not an object, "results" is not a string, or
        // the decoded text is not an array.
        try {
            if (finalResults != null && !"".equals(finalResults)) {
                JsonObject root = new JsonParser().parse(finalResults).getAsJsonObject();
                if (root.has("results")) {
                    return new JsonParser().parse(AppConstants.decodeResults(root.get("results").getAsString())).getAsJsonArray();
                }
            }
        } catch (Exception e) {
            // A failure is logged rather than thrown, so a damaged stored result shows empty
            // tables instead of stopping the screen.
            FileLogger.error(TAG, "Unreadable final results: " + e.getMessage());
        }
        return new JsonArray();
    }

    /** The analysis types flagged true in a "name:flag|name:flag" string, e.g. [color, cielab]. */
    public static ArrayList<String> readAnalysisTypes(String analysisTypes) {
        ArrayList<String> types = new ArrayList<>();
        if (analysisTypes != null && !"".equals(analysisTypes)) {
            // Example: "color:true|cielab:false|numerical" gives [color]. "numerical" has no ":"
            // part, so pair.length is 1 and it is skipped. parseBoolean ignores case, so "TRUE"
            // also counts.
            for (String entry : analysisTypes.split("\\|")) {
                String[] pair = entry.split(":");
                if (pair.length > 1 && Boolean.parseBoolean(pair[1])) {
                    types.add(pair[0]);
                }
            }
        }
        return types;
    }

    /**
     * Shared by every table: a missing group or key shows as "-". getAsString reads a JSON number
     * as text, so 0.5 comes back as "0.5".
     */
    private static String value(JsonObject group, String key) {
        if (group != null && group.has(key)) {
            return group.get(key).getAsString();
        }
        return "-";
    }

    /**
     * setTextSize(float) is in sp, while setPadding is in raw pixels, so the cell spacing does not
     * scale with screen density.
     */
    private static TextView cell(Context context, String text, boolean header) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(16);
        textView.setPadding(16, 8, 16, 8);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(header ? Color.WHITE : Color.BLACK);
        if (header) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        return textView;
    }

    private static void addRow(Context context, TableLayout table, boolean header, String... texts) {
        TableRow row = new TableRow(context);
        if (header) {
            // Header rows get a black background, and cell gives their text white and bold so it
            // stays readable.
            row.setBackgroundColor(Color.BLACK);
        }
        for (String text : texts) {
            row.addView(cell(context, text, header));
        }
        table.addView(row);
    }

    /** Sample, A430, A700, EBC, ASBC of every sample that has a "color" group. */
    public static void fillColorTable(Context context, TableLayout table, JsonArray results) {
        // Clearing first keeps a second call from stacking a new header and rows under the old
        // ones.
        table.removeAllViews();
        addRow(context, table, true, context.getString(R.string.sample_name), "A430", "A700", "EBC", "ASBC");
        for (JsonElement element : results) {
            JsonObject sample = element.getAsJsonObject();
            if (sample.has("color")) {
                JsonObject color = sample.getAsJsonObject("color");
                // "name" must be present on every sample with a "color" group, because get would
                // return null and getAsString would fail. Missing measurement keys show as "-"
                // instead.
                addRow(context, table, false, sample.get("name").getAsString(), value(color, "A430"), value(color, "A700"),
                        value(color, "ebc"), value(color, "asbc"));
            }
        }
    }

    /** Sample, L, a, b, chroma, hue (degrees) and the colour of every sample with a "cielab" group. */
    public static void fillCielabTable(Context context, TableLayout table, JsonArray results) {
        table.removeAllViews();
        addRow(context, table, true, context.getString(R.string.sample_name), "L", "a", "b", "Chroma", "Hue", "");
        for (JsonElement element : results) {
            JsonObject sample = element.getAsJsonObject();
            if (sample.has("cielab")) {
                // Going through toSampleRecord turns the L, a, b, chroma and hue values into
                // floats. A missing or non-numeric value shows as 0.0 here, not "-".
                SampleRecord record = toSampleRecord(sample);
                TableRow row = new TableRow(context);
                row.addView(cell(context, record.getSampleName(), false));
                row.addView(cell(context, "" + record.getL(), false));
                row.addView(cell(context, "" + record.getA(), false));
                row.addView(cell(context, "" + record.getB(), false));
                row.addView(cell(context, "" + record.getChroma(), false));
                // Only hue is passed through normalizeHue and rounded. L, a, b and chroma are
                // printed as the raw float text.
                row.addView(cell(context, "" + AppConstants.roundToHundredths(AppConstants.normalizeHue(record.getHue())), false));
                // Four spaces give the cell a width. Its only content is the background, the LAB
                // values turned into an Android colour.
                TextView colorCell = cell(context, "    ", false);
                colorCell.setBackgroundColor(ColorUtils.LABToColor(record.getL(), record.getA(), record.getB()));
                row.addView(colorCell);
                table.addView(row);
            }
        }
    }

    /**
     * ΔL, Δa, Δb, ΔC, ΔE and ΔH of every sample read against a saved ΔE reference (the
     * refForDeltaEId of its step result). Returns the number of rows added.
     */
    public static int fillDeltaETable(Context context, TableLayout table, JsonArray results, List<StepResult> stepResults) {
        table.removeAllViews();
        addRow(context, table, true, context.getString(R.string.sample_name), context.getString(R.string.delta_e_rif_legend),
                "ΔL", "Δa", "Δb", "ΔC", "ΔE", "ΔH");
        // A fresh data source per call. It is only used by findReference to load the ΔE
        // references.
        MainDbDataSource dataSource = new MainDbDataSource(context);
        int rows = 0;
        for (JsonElement element : results) {
            JsonObject sample = element.getAsJsonObject();
            if (!sample.has("cielab")) {
                continue;
            }
            SampleRecord reference = findReference(dataSource, sample.get("name").getAsString(), stepResults);
            // Samples without a saved reference get no row at all, so the returned count can be
            // lower than the number of CIELAB samples.
            if (reference == null) {
                continue;
            }
            float[] deltas = AppConstants.computeDeltaE(reference, toSampleRecord(sample));
            // The six values from computeDeltaE are written in index order 0 to 5, which must keep
            // matching the header order ΔL, Δa, Δb, ΔC, ΔE, ΔH.
            addRow(context, table, false, sample.get("name").getAsString(), reference.getSampleName(),
                    "" + AppConstants.roundToHundredths(deltas[0]), "" + AppConstants.roundToHundredths(deltas[1]),
                    "" + AppConstants.roundToHundredths(deltas[2]), "" + AppConstants.roundToHundredths(deltas[3]),
                    "" + AppConstants.roundToHundredths(deltas[4]), "" + AppConstants.roundToHundredths(deltas[5]));
            rows++;
        }
        // The count leaves out the header row, so 0 means only the header was added.
        return rows;
    }

    /** The saved ΔE reference the sample was read against, or null. */
    public static SampleRecord findReference(MainDbDataSource dataSource, String sampleName, List<StepResult> stepResults) {
        if (stepResults == null) {
            return null;
        }
        for (StepResult stepResult : stepResults) {
            // The first step result with this name and a positive reference id wins. A step result
            // with the same name but id 0 does not stop the search, so a later one can still
            // match.
            if (sampleName.equals(stepResult.getSampleName()) && stepResult.getRefForDeltaEId() > 0) {
                return dataSource.getDeltaERefById(stepResult.getRefForDeltaEId());
            }
        }
        return null;
    }

    /** A sample of the results as a SampleRecord (hue in radians, as stored). */
    public static SampleRecord toSampleRecord(JsonObject sample) {
        // A missing group is passed on as null, and value and number then give "-" and 0 for each
        // of its keys.
        JsonObject color = sample.has("color") ? sample.getAsJsonObject("color") : null;
        JsonObject cielab = sample.has("cielab") ? sample.getAsJsonObject("cielab") : null;
        // The -1 ids and empty strings are filled in for fields that a sample from the JSON does
        // not carry. The colour values stay as text and the CIELAB values become floats.
        return new SampleRecord(-1, -1, "", "", sample.get("name").getAsString(),
                value(color, "A430"), value(color, "A700"), value(color, "ebc"), value(color, "asbc"),
                number(cielab, "chroma"), number(cielab, "hue"), number(cielab, "L"), number(cielab, "a"), number(cielab, "b"),
                "", "");
    }

    private static float number(JsonObject group, String key) {
        try {
            // Example: a missing key makes value return "-", and parseFloat("-") throws, so the
            // result is 0f. The same happens for any text that is not a number.
            return Float.parseFloat(value(group, key));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * The read values of the samples: one line per sample spectrum over the wavelengths, or, for a
     * kinetics (timeChart), one point per reading at the wavelength nearest to lambda, spaced by
     * interval.
     */
    public static void fillLineChart(Context context, LineChart lineChart, List<StepResult> stepResults,
                                     boolean timeChart, float lambda, long interval) {
        ArrayList<Float> wavelengths = AppConstants.getLambdas(context);
        List<ILineDataSet> dataSets = new ArrayList<>();
        ArrayList<Entry> timeEntries = new ArrayList<>();
        // Seven colours used in turn by spectrum lines. The eighth line takes colours[0] again
        // because of the modulo.
        int[] colors = {Color.BLUE, Color.RED, Color.rgb(0, 150, 0), Color.MAGENTA, Color.rgb(255, 140, 0), Color.CYAN, Color.DKGRAY};
        if (stepResults != null) {
            for (StepResult stepResult : stepResults) {
                String type = stepResult.getX();
                // Dark, reference and blank spectra are skipped, along with step results without
                // readings. Only sample readings are drawn.
                if (NetworkCommUtils.spectrumTypeDark.equals(type) || NetworkCommUtils.spectrumTypeRef.equals(type)
                        || NetworkCommUtils.spectrumTypeBlank.equals(type) || stepResult.getReadValues() == null
                        || "".equals(stepResult.getReadValues())) {
                    continue;
                }
                String[] values = stepResult.getReadValues().split(",");
                try {
                    if (timeChart) {
                        // The index is looked up again for each step result. A reading whose array
                        // is too short for it is dropped and does not use up a time slot.
                        int index = AppConstants.findLambdaIndex(lambda);
                        if (index >= 0 && index < values.length) {
                            // x is the count of points already added times interval. Example: with
                            // interval 30, the third kept reading is drawn at x = 60.
                            timeEntries.add(new Entry(timeEntries.size() * interval, Float.parseFloat(values[index].trim())));
                        }
                    } else {
                        ArrayList<Entry> entries = new ArrayList<>();
                        for (int i = 0; i < values.length; i++) {
                            // Values beyond the known wavelength list are drawn at their plain
                            // index. Example: with 3 wavelengths and 4 values, the fourth lands at
                            // x = 3.
                            float x = i < wavelengths.size() ? wavelengths.get(i) : i;
                            entries.add(new Entry(x, Float.parseFloat(values[i].trim())));
                        }
                        LineDataSet dataSet = new LineDataSet(entries, stepResult.getSampleName());
                        dataSet.setColor(colors[dataSets.size() % colors.length]);
                        dataSet.setDrawCircles(false);
                        dataSet.setLineWidth(2f);
                        // The data set is added only after every value has parsed. A bad number in
                        // the loop drops that whole sample's line, not just one point.
                        dataSets.add(dataSet);
                    }
                } catch (NumberFormatException e) {
                    // In kinetics mode the same catch drops only the one reading of this step
                    // result.
                    FileLogger.error(TAG, "Unreadable values of " + stepResult.getSampleName() + ": " + e.getMessage());
                }
            }
        }
        if (timeChart) {
            // All kinetics points go into one line, labelled with the wavelength. It is added even
            // when no reading was kept, so the chart then has an empty data set.
            LineDataSet dataSet = new LineDataSet(timeEntries, lambda + " nm");
            dataSet.setColor(Color.BLUE);
            dataSet.setCircleColor(Color.BLUE);
            dataSets.add(dataSet);
        }
        // The description text shows the x unit: seconds for kinetics, nanometres for spectra.
        lineChart.getDescription().setText(timeChart ? "s" : "nm");
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.setData(new LineData(dataSets));
        // invalidate redraws the chart with the new data right away.
        lineChart.invalidate();
    }

    /**
     * The chroma/hue gauge of the samples with a "cielab" group, next to their lightness scale,
     * added to container. Returns the gauge (its reset puts the view back to its start position).
     */
    public static GaugeView fillChromaHue(Context context, LinearLayout container, JsonArray results, int chartSize) {
        // Clearing first means the gauge and scale from an earlier call are replaced, not
        // repeated.
        container.removeAllViews();
        ArrayList<float[]> colorPoints = new ArrayList<>();
        ArrayList<float[]> scalePoints = new ArrayList<>();
        for (JsonElement element : results) {
            JsonObject sample = element.getAsJsonObject();
            if (sample.has("cielab")) {
                SampleRecord record = toSampleRecord(sample);
                int color = ColorUtils.LABToColor(record.getL(), record.getA(), record.getB());
                // The gauge point and the lightness point of a sample share one LAB colour, so the
                // two views can be matched by colour.
                colorPoints.add(AppConstants.createColorPoint(chartSize, record.getChroma(), record.getHue(), color));
                scalePoints.add(AppConstants.createLightnessPoint(chartSize, record.getL(), color));
            }
        }
        GaugeView gaugeView = new GaugeView(context, chartSize, chartSize, colorPoints);
        // The default x position is set before reset is called.
        gaugeView.setDefaultMPosXValue(-130);
        gaugeView.reset();
        container.addView(gaugeView, new LinearLayout.LayoutParams(chartSize, chartSize));
        // The scale takes a fixed width from AppConstants and the same height as the gauge.
        container.addView(new ScaleChartView(context, AppConstants.scaleChartWidth, chartSize, scalePoints),
                new LinearLayout.LayoutParams(AppConstants.scaleChartWidth, chartSize));
        return gaugeView;
    }

    /**
     * Loads the CIELAB chart page for one sample (and its ΔE reference when there is one), in the
     * way ReadSampleRootFragment does for its details dialog.
     */
    public static void showCielabChart(final Context context, final WebView webView, JsonObject sample, SampleRecord reference) {
        SampleRecord record = toSampleRecord(sample);
        // The mask keeps the low 24 bits, so an ARGB colour 0xFF336699 gives "#336699" before
        // colorSuffix is added.
        String colors = "[\"" + String.format("#%06X", 0xFFFFFF & ColorUtils.LABToColor(record.getL(), record.getA(), record.getB())) + AppConstants.colorSuffix + "\"";
        String chroma = "[" + record.getChroma();
        String hue = "[" + AppConstants.roundToHundredths(AppConstants.normalizeHue(record.getHue()));
        String lValues = "[" + record.getL();
        String ebc = "[" + number(sample.has("color") ? sample.getAsJsonObject("color") : null, "ebc");
        String names = "[\"" + record.getSampleName() + "\"";
        // Each series is built as the text of a JavaScript array literal, with the sample first
        // and the reference, if any, second. x is 5 for every point.
        String x = "[5";
        String symbols = "[\"circle\"";
        // With a reference, each array gets a second element in the same position, so index 1 of
        // every array describes the reference. It is drawn as a diamond, and the sample as a
        // circle.
        if (reference != null) {
            colors += ",\"" + String.format("#%06X", 0xFFFFFF & ColorUtils.LABToColor(reference.getL(), reference.getA(), reference.getB())) + AppConstants.colorSuffix + "\"";
            chroma += "," + reference.getChroma();
            hue += "," + AppConstants.roundToHundredths(AppConstants.normalizeHue(reference.getHue()));
            lValues += "," + reference.getL();
            ebc += "," + reference.getEbc();
            names += ",\"" + context.getString(R.string.delta_e_rif_legend) + ": " + reference.getSampleName() + "\"";
            x += ",5";
            symbols += ",\"diamond\"";
        }
        // The closing brackets are added here. The final copies are needed because the anonymous
        // WebViewClient below captures them.
        final String finalColors = colors + "]";
        final String finalChroma = chroma + "]";
        final String finalHue = hue + "]";
        final String finalL = lValues + "]";
        final String finalEbc = ebc + "]";
        final String finalNames = names + "]";
        final String finalX = x + "]";
        final String finalSymbols = symbols + "]";
        // JavaScript must be on for the javascript: calls to run, and file access lets the page
        // load from the app assets.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The init functions are called only after the page has loaded, since they are
                // defined by that page. The EBC and lightness bars get the same x, colours, names,
                // chroma, hue and symbols as the main chart.
                view.loadUrl("javascript:initializeEbcData(" + finalX + ", " + finalEbc + ", " + finalColors + ", " + finalNames + ", \"" + context.getString(R.string.ebc_text) + "\", " + finalChroma + ", " + finalHue + ", " + finalSymbols + ");");
                view.loadUrl("javascript:initializeLightnessData(" + finalX + ", " + finalL + ", " + finalColors + ", " + finalNames + ", \"" + context.getString(R.string.brightness_text) + "\", " + finalChroma + ", " + finalHue + ", " + finalSymbols + ");");
                view.loadUrl("javascript:initializeData(false, " + finalChroma + ", " + finalHue + ", " + finalColors + ", " + finalNames + ", " + finalL + ", " + finalSymbols + ");");
            }
        });
        // The client is set before loading, so onPageFinished fires for this page.
        webView.loadUrl(CIELAB_CHART_URL);
    }

    /**
     * The view drawn at the size of the display into a bitmap, over its background or over white,
     * as ReadSampleRootFragment does for its exported pictures.
     */
    public static Bitmap getBitmapFromView(Activity activity, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The width is capped at the display width and the height is left free, so a long table is
        // drawn at its full height rather than cut to the screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // createBitmap rejects a zero width or height, so a view measuring 0 still gets a 1×1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable != null) {
            // The background goes down first so the view's content is drawn on top of it. Without
            // one, white stands in.
            backgroundDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        try {
            view.draw(canvas);
        } catch (Exception e) {
            // A drawing failure is logged and the bitmap is still returned, holding whatever was
            // drawn before the failure.
            FileLogger.error(TAG, "An error occurred in creating the bitmap of a view for the PDF.");
        }
        return bitmap;
    }

    /** One row per sample with a "numerical" group: its name, value, unit and wavelength. */
    public static class NumericalResultsAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<NumericalResultsAdapter.RowHolder> {
        /**
         * The samples are filtered once, in the constructor. The list is then fixed, and positions
         * index into it.
         */
        private final ArrayList<JsonObject> samples = new ArrayList<>();

        public NumericalResultsAdapter(JsonArray results) {
            for (JsonElement element : results) {
                if (element.getAsJsonObject().has("numerical")) {
                    samples.add(element.getAsJsonObject());
                }
            }
        }

        static class RowHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView valueView;

            RowHolder(View view) {
                super(view);
                // These ids must exist in resume_numerical_analysis_row_element, otherwise the
                // fields stay null and binding fails.
                nameView = view.findViewById(R.id.sampleNameEditText);
                valueView = view.findViewById(R.id.sampleValueTextView);
            }
        }

        @Override
        public RowHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
            return new RowHolder(android.view.LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.resume_numerical_analysis_row_element, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            JsonObject sample = samples.get(position);
            JsonObject numerical = sample.getAsJsonObject("numerical");
            holder.nameView.setText(sample.get("name").getAsString());
            // Example: value 3.2, unit g/L and lambda 420 show as "3.2 g/L (420 nm)". Any missing
            // key shows as "-".
            holder.valueView.setText(value(numerical, "value") + " " + value(numerical, "unit") + " (" + value(numerical, "lambda") + " nm)");
        }

        @Override
        public int getItemCount() {
            return samples.size();
        }
    }
}
