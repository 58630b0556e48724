/*
 * Shows spectra from a connected board, either as a line chart or as a single value, and saves the
 * latest reading to text files. Requests go out as "spectrum" commands through NetworkCommUtils,
 * tagged with requestorId. Replies come back as local broadcasts to the receiver, which sends a
 * two-part reading to showSingleValue and any other reading to plotSpectrum. A handler loop,
 * started in onCreateView or startMonitoring, asks for a spectrum every intervalMs. It is gated by
 * readyForRequest, which is cleared when a request is sent and set again when the reply arrives,
 * and by paused, which the mode and pause switches drive. stopMonitoring ends the loop,
 * unregisters the receiver and can close the activity.
 */
package com.calrerio.braneno.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.SpectrumAnalyzerActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.SingleTapListener;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.ChartMarkerView;
import app.analysis.NetworkCommUtils;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * The host must be a SpectrumAnalyzerActivity, because onAttach casts the activity to that type
 * without a check.
 */
public class SpectrumAnalyzerFragment extends Fragment {

    private String logTag = "SpectrumAnalyzerFrag";
    /**
     * Set in onAttach and used to read preferences and the wavelength list, and as the context for
     * alert dialogs.
     */
    private SpectrumAnalyzerActivity activity;
    private GestureDetector gestureDetector;
    /**
     * Shown when the view is created and on each manual request. It cannot be cancelled, so it
     * stays up until a spectrum reply or a non-spectrum error reply closes it.
     */
    private ProgressDialog waitDialog;
    /**
     * Opened and closed only through showDisconnectionDialog and dismissDisconnectionDialog.
     */
    private ProgressDialog disconnectionDialog;
    private RelativeLayout hamamatsuContainer;
    private RelativeLayout read280Container;
    private Button getSpectrumButton;
    private TextView read280Value;
    private Switch modeSwitch;
    private Switch pauseSwitch;
    private TextView pauseTitle;
    private LineChart chart;
    /**
     * Set once in onAttach. After that, plotSpectrum only moves minX down and maxX up.
     */
    private float minX;
    private float maxX;
    /**
     * Both start at 0. minY only ever falls and maxY only ever rises, so the Y range always
     * includes 0 and never shrinks between spectra.
     */
    private float minY = 0f;
    private float maxY = 0f;
    /**
     * The chart data set built in onCreateView wraps this same list, and plotSpectrum clears and
     * refills it. It lives as long as the fragment instance, not the view.
     */
    ArrayList<Entry> entries = new ArrayList<>();
    /**
     * Each x value as a string, at the same index as its entry in entries. The list is handed to
     * the marker view in plotSpectrum.
     */
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<Float> floatValues = new ArrayList<>();
    /**
     * Set by stopMonitoring and cleared by startMonitoring. The loop, the request task and
     * sendShootMessage each check it, so a request already queued goes no further once monitoring
     * stops.
     */
    private boolean stopped = false;
    /**
     * Cleared just before the loop sends a request and set again when a spectrum reply arrives.
     * This way at most one timed request is pending at a time.
     */
    private boolean readyForRequest = true;
    /**
     * The delay between runs of the loop, in milliseconds. The first run waits only 500 ms.
     */
    private long intervalMs = 4000;
    /**
     * The no-argument constructor binds to the looper of the thread that creates the fragment. It
     * runs the loop and the dialog dismissals, and stopMonitoring clears all of its posts
     * together.
     */
    final Handler handler = new Handler();
    private SharedPreferences preferences;
    /**
     * Guards registerReceiver and unregisterReceiver, so that onCreateView, startMonitoring and
     * stopMonitoring never register the receiver twice or unregister it when it is not registered.
     */
    private boolean receiverUnregistered = true;
    /**
     * Used only to number the spectra in log lines. It is pre-incremented, so the first spectrum
     * is logged as 1.
     */
    private int spectrumCount = 0;
    private long lastTimestamp;
    private ImageButton saveButton;
    /**
     * Chosen once per onCreateView, so every save made from one view goes into the same folder.
     */
    private String saveDirName = "";
    /**
     * The index in the saved file names. It advances only after both files are written.
     */
    private int savedCount = 0;
    private RelativeLayout container;
    /**
     * While true, the loop sends no requests. plotSpectrum and showSingleValue also ignore replies
     * unless forcedPause is set.
     */
    private boolean paused = false;
    /**
     * True in manual mode. It lets replies to button requests be displayed even though paused
     * blocks the loop.
     */
    private boolean forcedPause = false;
    /**
     * The raw reply text, empty until the first spectrum arrives. The save button refuses to save
     * while it is empty.
     */
    private String lastReading = "";
    private View rootView;
    /**
     * Sent with every command and compared with the requestor field of each reply. Replies meant
     * for other screens fail this match and are ignored.
     */
    private String requestorId = "SpectrumAnalyzerFragment";

    public SpectrumAnalyzerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getActivity is already set when onAttach runs, so the cast and the preference lookup can
        // happen here, before the view exists.
        activity = (SpectrumAnalyzerActivity) getActivity();
        preferences = activity.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // With saved bounds, the stored limits are rounded outward. For example, 350.4 and 849.2
        // become 350 and 850. Otherwise the limits are the first and last entries of the
        // wavelength list, rounded the same way.
        if (AppConstants.useSavedBounds) {
            minX = (float) Math.floor((float) preferences.getFloat(getString(R.string.lower_bound_shared_pref), AppConstants.defaultLowerBound));
            maxX = (float) Math.ceil((float) preferences.getFloat(getString(R.string.upper_bound_shared_pref), AppConstants.defaultUpperBound));
        } else {
            minX = (float) Math.floor((float) AppConstants.getLambdas(activity).get(0));
            maxX = (float) Math.ceil((float) AppConstants.getLambdas(activity).get(AppConstants.getLambdas(activity).size() - 1));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is kept in rootView, and every control below is looked up from it.
        rootView = inflater.inflate(R.layout.fragment_spectrum_analyzer, container, false);
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        // Built and shown at once, so the screen stays blocked until the first reply to the loop's
        // request clears the dialog.
        waitDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        waitDialog.setMessage(getActivity().getString(R.string.please_wait));
        waitDialog.setIndeterminate(true);
        waitDialog.setCancelable(false);

        if (!waitDialog.isShowing()) {
            waitDialog.show();
        }

        disconnectionDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        disconnectionDialog.setMessage(getString(R.string.disconnection_event_occurred));
        disconnectionDialog.setIndeterminate(true);
        disconnectionDialog.setCancelable(false);

        hamamatsuContainer = rootView.findViewById(R.id.hamamatsuContainerRL);
        read280Container = rootView.findViewById(R.id.read280ValueContainerRL);
        read280Value = rootView.findViewById(R.id.read280Value);
        modeSwitch = rootView.findViewById(R.id.switchModeButton);
        pauseTitle = rootView.findViewById(R.id.pauseTitle);
        pauseSwitch = rootView.findViewById(R.id.pauseButton);
        getSpectrumButton = rootView.findViewById(R.id.getSpectrumButton);

        // Checked means automatic mode: the pause switch replaces the manual button and both pause
        // flags are cleared. Unchecked means manual mode: the loop is paused, and forcedPause
        // keeps replies visible.
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                if (b) {
                    pauseSwitch.setVisibility(View.VISIBLE);
                    pauseTitle.setVisibility(View.VISIBLE);
                    getSpectrumButton.setVisibility(View.GONE);
                    // If the switch was on, this also fires the pause listener, which sets paused
                    // to false as well.
                    pauseSwitch.setChecked(false);
                    paused = false;
                    forcedPause = false;
                } else {
                    pauseSwitch.setVisibility(View.GONE);
                    pauseTitle.setVisibility(View.GONE);
                    getSpectrumButton.setVisibility(View.VISIBLE);
                    paused = true;
                    forcedPause = true;
                }
            }
        });

        pauseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                // forcedPause is left unchanged. In automatic mode it is false, so while paused,
                // arriving replies update lastReading but are neither drawn nor shown.
                paused = b;
            }
        });

        getSpectrumButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Gives visual feedback only: a tint while the finger is down, removed on release
                // or cancel.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // Sends a request at once, whatever the state of readyForRequest, so a manual
                // request does not wait for the loop's gate.
                if (gestureDetector.onTouchEvent(event)) {
                    if (!waitDialog.isShowing()) {
                        waitDialog.show();
                    }
                    new SpectrumRequestTask(activity).execute();
                }
                // Returning true consumes every touch event, so the button's own click handling
                // never runs. The gesture detector is the only trigger.
                return true;

            }
        });

        this.container = rootView.findViewById(R.id.containerRL);
        // Each new view gets a fresh folder name, so saves from different views do not mix.
        saveDirName = AppConstants.createSaveDirName();
        saveButton = rootView.findViewById(R.id.saveCurrentSpectrumButton);
        saveButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        ((ImageButton) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((ImageButton) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    // If saving is turned off, only a toast appears. saveButton.setEnabled(true)
                    // below still runs.
                    if (!AppConstants.savingEnabled) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.saving_not_available_on_commercial_version), Toast.LENGTH_LONG).show();
                    } else {
                        // Disabled for the length of the save, then enabled again at the end of
                        // this block, whatever the outcome.
                        saveButton.setEnabled(false);

                        if (!"".equals(lastReading)) {

                            // A two-part reading is one value written with a decimal comma, so the
                            // parts are joined with a dot. For example, "12,5" becomes "12.5".
                            // lastReading itself is overwritten with the joined form.
                            if (lastReading.split(",").length == 2) {
                                lastReading = lastReading.split(",")[0] + "." + lastReading.split(",")[1];
                            }

                            // After the join, a single-value reading gives one element, while a
                            // spectrum gives one element per channel.
                            String[] valuesStr = lastReading.split(",");
                            ArrayList<Float> values = new ArrayList();

                            // The three folders are nested in order (spectra folder, sub folder,
                            // session folder), and each is created only if it is missing.
                            File spectExperimentsDir = new File(AppConstants.storageRootPath + AppConstants.spectraFolderName);
                            File auxFolder = new File(AppConstants.storageRootPath + AppConstants.spectraFolderName + AppConstants.spectraSubFolderName);
                            File experimentSaveDir = new File(AppConstants.storageRootPath + AppConstants.spectraFolderName + AppConstants.spectraSubFolderName + saveDirName);

                            if (!spectExperimentsDir.exists()) {
                                spectExperimentsDir.mkdirs();
                            }

                            if (!auxFolder.exists()) {
                                auxFolder.mkdirs();
                            }

                            if (!experimentSaveDir.exists()) {
                                experimentSaveDir.mkdirs();
                            }

                            // With savedCount 3, the names are saved_spectrum_3.txt and
                            // saved_spectrum_interpolated3.txt. The second name has no underscore
                            // before the number.
                            File saveFile = new File(experimentSaveDir, "saved_spectrum_" + savedCount + ".txt");
                            File saveFileInt = new File(experimentSaveDir, "saved_spectrum_interpolated" + savedCount + ".txt");
                            FileOutputStream outputStream = null;
                            OutputStreamWriter outputWriter = null;
                            FileOutputStream outputStreamInt = null;
                            OutputStreamWriter outputWriterInt = null;

                            try {
                                // Deleting and then recreating the file means a leftover file with
                                // the same index is replaced, not appended to.
                                if (saveFile.exists()) {
                                    saveFile.delete();
                                }
                                saveFile.createNewFile();
                                outputStream = new FileOutputStream(saveFile);
                                outputWriter = new OutputStreamWriter(outputStream);

                                // Each value is written exactly as received, one per line, and is
                                // also parsed into values for the interpolation step.
                                for(int i = 0; i < valuesStr.length; i++) {
                                    outputWriter.append(valuesStr[i] + "\n");
                                    values.add(Float.parseFloat(valuesStr[i]));
                                }

                                outputWriter.close();
                                outputStream.close();

                                if (saveFileInt.exists()) {
                                    saveFileInt.delete();
                                }
                                saveFileInt.createNewFile();
                                outputStreamInt = new FileOutputStream(saveFileInt);
                                outputWriterInt = new OutputStreamWriter(outputStreamInt);

                                ArrayList<Float> wavelengths = AppConstants.getLambdas(activity);
                                ArrayList<Float> interpolatedValues = new ArrayList<Float>();

                                // A single value cannot be interpolated. In that case
                                // interpolatedValues stays empty and the interpolated file is
                                // created empty.
                                if(values.size() >= 2) {
                                    ArrayList<Float>[] interpolated = AppConstants.interpolateSpectrum(wavelengths, values);
                                    wavelengths = interpolated[0];
                                    interpolatedValues = interpolated[1];
                                }

                                // Only the interpolated intensities are written. The wavelengths
                                // returned in interpolated[0] are not saved.
                                for(int i = 0; i < interpolatedValues.size(); i++) {
                                    outputWriterInt.append(interpolatedValues.get(i) + "\n");
                                }

                                outputWriterInt.close();
                                outputStreamInt.close();

                                // The confirmation snackbar appears only if the container view was
                                // found. Its text is forced to white.
                                if (container != null) {

                                    Snackbar snackbar = Snackbar
                                            .make(container, getResources().getString(R.string.file_saved), Snackbar.LENGTH_SHORT);

                                    View sbView = snackbar.getView();
                                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                                    textView.setTextColor(Color.WHITE);

                                    snackbar.show();

                                }
                                // Reached only when both files were written without an
                                // IOException. After a failure, the next save reuses the same
                                // index.
                                savedCount++;

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // Runs on both success and failure. It closes whichever writers
                                // and streams were opened, including any left open by an
                                // exception.
                                AppConstants.closeQuietly(outputWriter);
                                AppConstants.closeQuietly(outputStream);
                                AppConstants.closeQuietly(outputWriterInt);
                                AppConstants.closeQuietly(outputStreamInt);
                            }

                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.current_spectrum_not_available), Toast.LENGTH_LONG).show();
                        }

                    }

                    saveButton.setEnabled(true);

                }
                return true;

            }
        });

        chart = rootView.findViewById(R.id.spectrumAnalyzerChart);
        chart.setNoDataText(getResources().getString(R.string.waiting_for_spectrum));
        chart.getLegend().setEnabled(false);
        // The X range comes from onAttach. The Y range starts as 0 to 0 until the first reading
        // widens it.
        chart.getXAxis().setAxisMinimum(minX);
        chart.getXAxis().setAxisMaximum(maxX);
        chart.getAxisLeft().setAxisMinimum(minY);
        chart.getAxisLeft().setAxisMaximum(maxY);
        chart.getDescription().setText("");
        chart.getDescription().setPosition(chart.getWidth() - 50, 70);
        chart.getDescription().setTextSize(14f);
        chart.setDrawGridBackground(true);
        chart.setGridBackgroundColor(Color.WHITE);
        chart.getXAxis().setTypeface(AppConstants.axisTypeface);
        chart.getAxisLeft().setTypeface(AppConstants.axisTypeface);
        chart.getXAxis().setTextColor(Color.BLACK);
        chart.getXAxis().setAxisLineColor(Color.BLACK);
        chart.getXAxis().setAxisLineWidth(2f);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().enableGridDashedLine(10f, 10f, 10f);
        chart.getAxisLeft().setAxisLineColor(Color.BLACK);
        chart.getAxisLeft().setAxisLineWidth(2f);
        chart.getAxisLeft().enableGridDashedLine(10f, 10f, 10f);
        chart.getAxisRight().setEnabled(false);
        // DefaultAxisValueFormatter builds mFormat with AppConstants.decimalPlaces digits, so both
        // axes show labels with that many decimals.
        chart.getAxisLeft().setValueFormatter(new DefaultAxisValueFormatter(AppConstants.decimalPlaces) {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return mFormat.format((double) value);
            }
        });
        chart.getXAxis().setValueFormatter(new DefaultAxisValueFormatter(AppConstants.decimalPlaces) {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return mFormat.format((double) value);
            }
        });

        // A single point at the origin gives the chart data before any reading arrives. The
        // no-data text is therefore shown only if the list were empty.
        if (entries.size() == 0) {
            entries.add(new Entry(0f, 0f));
        }

        LineDataSet dataSet = new LineDataSet(entries, "");
        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        LineData lineData = new LineData(dataSets);
        chart.setData(lineData);
        chart.invalidate();

        if (receiverUnregistered) {
            // Registered here as well as in startMonitoring, so a newly created view receives
            // replies without a separate start call.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver((receiver), new IntentFilter("MESSAGE_DELIVERED"));
            receiverUnregistered = false;
        }

        FileLogger.debug(logTag, "Starting monitoring. Getting a spectrum each " + intervalMs + " [ms]");

        lastTimestamp = System.currentTimeMillis();
        readyForRequest = true;
        // Starts a new chain of timed requests each time the view is created. The first request
        // goes out 500 ms later.
        scheduleSpectrumRequests(getActivity());

        return rootView;

    }

    /**
     * Runs stopMonitoringAndExit off the main thread, so the LED commands are broadcast outside
     * the UI thread.
     */
    private class ShutdownTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public ShutdownTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            stopMonitoringAndExit(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }

    }

    /**
     * When LED management is on, one led_management_off command is sent per LED index before the
     * activity closes. For example, with ledCount 3, parameter_id takes the values "0", "1" and
     * "2". Both branches finish the activity.
     */
    private void stopMonitoringAndExit(Context context) {

        if (AppConstants.ledManagementEnabled) {

            for (int i = 0; i < AppConstants.ledCount; i++) {
                HashMap<String, String> additionalParameters = new HashMap<String, String>();
                additionalParameters.put("parameter_id", i + "");
                NetworkCommUtils.broadcastNewCommand(context, "led_management_off", additionalParameters, null, requestorId);
            }

            getActivity().finish();

        } else {
            getActivity().finish();
        }

    }

    /**
     * Sends a command only while monitoring, tagged with requestorId so the receiver accepts the
     * reply.
     */
    private void sendShootMessage(Context context) {
        if (stopped == false) {
            NetworkCommUtils.broadcastNewCommand(context, "spectrum", null, null, requestorId);
        }
    }

    // Requests a new spectrum every intervalMs while monitoring, skipping while the previous one is pending
    private void scheduleSpectrumRequests(final Context context) {
        // The runnable reposts itself only while stopped is false. Once stopped is set, the chain
        // ends at its next run even if its post is never removed.
        final Runnable getSpectrum = new Runnable() {
            @Override
            public void run() {

                try {
                    if (stopped == false) {

                        // A paused tick leaves readyForRequest true, so requests resume on the
                        // first tick after unpausing.
                        if (readyForRequest) {
                            if (paused == false) {
                                FileLogger.debug(logTag, "BLEMessageDispatcherService.getCurrentCommand() is null, so the last spectrum has already been received. Asking for a new one");
                                readyForRequest = false;
                                new SpectrumRequestTask(context).execute();
                            }
                        } else {
                            FileLogger.debug(logTag, "The last spectrum has not been received yet, so the request is skipped.");
                        }

                        // Reposting happens on every tick, including skipped and paused ones. With
                        // the 500 ms start, ticks fall at 0.5 s, 4.5 s, 8.5 s, and so on.
                        handler.postDelayed(this, intervalMs);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        handler.postDelayed(getSpectrum, 500);

    }

    /**
     * Sends off the main thread. stopped is checked again because it may change between the tick
     * and the moment the task runs.
     */
    private class SpectrumRequestTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public SpectrumRequestTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            if (stopped == false) {
                sendShootMessage(context);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }

    }

    /**
     * Each call starts another loop chain. Call stopMonitoring first, because it removes the old
     * chain; otherwise two chains would send requests.
     */
    public void startMonitoring() {

        FileLogger.debug(logTag, "Starting monitoring");
        stopped = false;
        if (receiverUnregistered) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver((receiver), new IntentFilter("MESSAGE_DELIVERED"));
            receiverUnregistered = false;
        }
        readyForRequest = true;
        scheduleSpectrumRequests(getActivity());

    }

    public void stopMonitoring(Context context, boolean shutdown) {

        FileLogger.debug(logTag, "Monitoring is over");
        // Set first, so that any tick or request task still in flight sends nothing further.
        stopped = true;

        // Broadcasts EMPTY_QUEUE, naming this fragment's requestorId, to any listener holding
        // queued commands.
        Intent intent2 = new Intent("EMPTY_QUEUE");
        intent2.putExtra("EMPTY_QUEUE_REQUESTOR", requestorId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);

        // Removes every post on the handler, including pending wait-dialog dismissals as well as
        // the loop.
        handler.removeCallbacksAndMessages(null);

        if (!receiverUnregistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiverUnregistered = true;
        }

        // With shutdown true, LED commands are sent and the activity is finished. Otherwise only
        // the loop and the receiver stop.
        if (shutdown) {
            new ShutdownTask(getActivity()).execute();
        }

    }

    /**
     * Shows the raw text unchanged. A value such as "12,5" keeps its comma here, unlike in the
     * saved file.
     */
    public void showSingleValue(String spectrumString) {

        if (paused == false || forcedPause) {
            read280Value.setText(spectrumString);
        }

    }

    /**
     * Expects comma-separated floats. Without interpolation, the wavelength list must hold at
     * least as many entries as there are values, because each value is paired with the wavelength
     * at the same index.
     */
    public void plotSpectrum(final Context context, final String spectrumString) {

        if (paused == false || forcedPause) {

            // The work is posted to the main looper, so chart updates run on the UI thread after
            // the current broadcast has been handled.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Float> wavelengths = AppConstants.getLambdas(context);
                    ArrayList<Float> yValues = new ArrayList<Float>();

                    String[] valuesStr = spectrumString.split(",");

                    for (String value : valuesStr) {
                        yValues.add(Float.parseFloat(value));
                    }

                    //interpolation

                    ArrayList<Float> xValuesInt = wavelengths;
                    ArrayList<Float> yValuesInt = yValues;

                    // With fewer than two values, the raw values are paired directly with the
                    // wavelength list.
                    if(yValues.size() >= 2) {
                        ArrayList<Float>[] interpolated = AppConstants.interpolateSpectrum(xValuesInt, yValuesInt);
                        xValuesInt = interpolated[0];
                        yValuesInt = interpolated[1];
                    }

                    // Keeps only points inside the saved bounds, with both ends included. With
                    // bounds 400 and 700, a point at 399.5 is dropped and one at 400 is kept. The
                    // bounds are read from preferences again for each point.
                    if (AppConstants.useSavedBounds) {

                        ArrayList<Float> xValuesIntLimited = new ArrayList<Float>();
                        ArrayList<Float> yValuesIntLimited = new ArrayList<Float>();

                        for(int i = 0; i < xValuesInt.size(); i++) {
                            float wavelength = xValuesInt.get(i);
                            if (wavelength >= preferences.getFloat(getString(R.string.lower_bound_shared_pref), AppConstants.defaultLowerBound)
                                        && wavelength <= preferences.getFloat(getString(R.string.upper_bound_shared_pref), AppConstants.defaultUpperBound)) {
                                    xValuesIntLimited.add(wavelength);
                                    yValuesIntLimited.add(yValuesInt.get(i));
                            }
                        }

                        xValuesInt = xValuesIntLimited;
                        yValuesInt = yValuesIntLimited;

                    }

                    // Cleared in place, because the chart's earlier data set and the marker labels
                    // refer to these same lists.
                    entries.clear();
                    labels.clear();

                    for (int i = 0; i < yValuesInt.size(); i++) {
                        entries.add(new Entry(xValuesInt.get(i), yValuesInt.get(i)));
                        labels.add(xValuesInt.get(i).toString());
                        // Widens the X range by 10 past any point outside it. A point at 1100 with
                        // maxX 1000 sets maxX to 1110.
                        if (xValuesInt.get(i) > maxX) {
                            maxX = xValuesInt.get(i) + 10;
                            // This already runs on the main thread, so runOnUiThread runs the
                            // update at once. The same limits are applied again after the loop.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    chart.getXAxis().setAxisMaximum(maxX);
                                }
                            });
                        }
                        if (xValuesInt.get(i) < minX) {
                            minX = xValuesInt.get(i) - 10;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    chart.getXAxis().setAxisMinimum(minX);
                                }
                            });
                        }
                        // Adds a 10% margin away from zero. A peak of 50 with maxY 0 gives 55. A
                        // value equal to maxY still recomputes it, and a value of 0 leaves it at
                        // 0.
                        if (yValuesInt.get(i) >= maxY) {
                            if (yValuesInt.get(i) > 0) {
                                maxY = yValuesInt.get(i) + yValuesInt.get(i) / 10;
                            } else {
                                maxY = yValuesInt.get(i) - yValuesInt.get(i) / 10;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    chart.getAxisLeft().setAxisMaximum(maxY);
                                }
                            });
                        }
                        // A value of -20 with minY 0 gives -22. A positive value only reaches here
                        // if minY is already positive, and minY starts at 0 and only falls.
                        if (yValuesInt.get(i) <= minY) {
                            if (yValuesInt.get(i) < 0) {
                                minY = yValuesInt.get(i) + yValuesInt.get(i) / 10;
                            } else {
                                minY = yValuesInt.get(i) - yValuesInt.get(i) / 10;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    chart.getAxisLeft().setAxisMinimum(minY);
                                }
                            });
                        }
                    }

                    // A new data set replaces the one built in onCreateView. Values are drawn with
                    // decimalPlaces digits, with no circles at the points.
                    LineDataSet dataSet = new LineDataSet(entries, getString(R.string.spectrum));
                    dataSet.setColor(Color.MAGENTA);
                    dataSet.setLineWidth(10);
                    dataSet.setValueFormatter(new DefaultValueFormatter(AppConstants.decimalPlaces) {
                        @Override
                        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                            return mFormat.format((double) value);
                        }
                    });
                    dataSet.setDrawValues(true);
                    dataSet.setDrawCircles(false);
                    dataSet.setValueTextSize(AppConstants.lineTextSize);
                    dataSet.setValueTextColor(Color.BLACK);
                    dataSet.setCircleColor(Color.BLUE);

                    LineData lineData = new LineData(dataSet);
                    // Applies the final limits for all points in one place, as well as setting the
                    // data.
                    chart.getXAxis().setAxisMinimum(minX);
                    chart.getXAxis().setAxisMaximum(maxX);
                    chart.getAxisLeft().setAxisMinimum(minY);
                    chart.getAxisLeft().setAxisMaximum(maxY);
                    chart.setData(lineData);
                    chart.getDescription().setText("");
                    chart.getDescription().setPosition(chart.getWidth() - 50, 70);
                    chart.getDescription().setTextSize(14f);
                    // The marker gets the label list in entry order, so it can show each point's x
                    // value as text.
                    ChartMarkerView mv = new ChartMarkerView(getContext(), R.layout.graph_marker_pop_up, labels);
                    chart.setMarker(mv);
                    chart.invalidate();

                }
            });

        }

    }

    public void dismissDisconnectionDialog() {

        // Wrapped so that a failure to close the dialog is only logged, not raised to the caller.
        try {
            if (disconnectionDialog.isShowing()) {
                disconnectionDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.error(logTag, "An error occurred in showing the dialog.");
        }

    };

    public void showDisconnectionDialog() {

        // Showing is also wrapped. A failure is only logged.
        try {
            if (!disconnectionDialog.isShowing()) {
                disconnectionDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.error(logTag, "An error occurred in showing the dialog.");
        }

    };

    @Override
    public void onStart() {
        super.onStart();

        // Releases the gate on each start. A request whose reply was lost while the fragment was
        // stopped therefore cannot block the loop for good.
        readyForRequest = true;

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {

            // Each delivered broadcast names its type here. The branches below also match on the
            // requestor, so that only this fragment's traffic is handled.
            final String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            FileLogger.debug(logTag, "---- RECEIVED MESSAGE : " + messageType);
            if (messageType.equalsIgnoreCase("spectrum") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(requestorId)) {

                // Announces that the answer has been used, through a separate
                // RESET_LAST_ANSWER_TO_COMMAND broadcast.
                Intent intent2 = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
                // The dismissal goes through the handler, with a second isShowing check inside.
                // stopMonitoring's removeCallbacksAndMessages can drop it if monitoring stops
                // first.
                if (waitDialog.isShowing()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (waitDialog.isShowing()) {
                                    waitDialog.dismiss();
                                }
                            } catch (Exception e) {
                                FileLogger.error(logTag, "An error occurred in dismissing the dialog.");
                            }
                        }
                    });
                }

                // Stored before the pause check in plotSpectrum or showSingleValue, so the save
                // button gets the newest reading even while the display is paused.
                lastReading = intent.getStringExtra("READ_VALUES");

                FileLogger.debug(logTag, "Acquired spectrum n. " + ++spectrumCount + ". Received values: " + lastReading);
                // Exactly two comma-separated parts are read as one value with a decimal comma.
                // This swaps the chart container for the read280Container. Any other count is
                // plotted as a spectrum.
                if (lastReading.split(",").length == 2) {
                    hamamatsuContainer.setVisibility(View.GONE);
                    read280Container.setVisibility(View.VISIBLE);
                    showSingleValue(lastReading);
                } else {
                    hamamatsuContainer.setVisibility(View.VISIBLE);
                    read280Container.setVisibility(View.GONE);
                    plotSpectrum(context, lastReading);
                }
                // Released only after a matching spectrum reply. Until then, the loop skips its
                // requests.
                readyForRequest = true;

            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

                String lastCommand = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");

                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(requestorId)) {

                    // A failed spectrum command is sent again at once. readyForRequest stays
                    // false, so the loop waits for this retry's reply.
                    if (lastCommand.equalsIgnoreCase("spectrum")) {

                        FileLogger.error(logTag, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, requestorId);

                    } else {

                        if (waitDialog.isShowing()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (waitDialog.isShowing()) {
                                            waitDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        FileLogger.error(logTag, "An error occurred in dismissing the dialog.");
                                    }
                                }
                            });
                        }

                        // Any other failed command closes the wait dialog and shows a board error
                        // alert, whose OK button only closes it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setMessage(R.string.board_error)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });

                        AlertDialog errorModeDialog = builder.create();
                        errorModeDialog.show();

                    }

                }


            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {

                // Checks the requestor before reading the command, then handles the failure the
                // same way as the board error branch, with only the alert differing.
                if (intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(requestorId)) {

                    String lastCommand = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                    if (lastCommand.equalsIgnoreCase("spectrum")) {

                        FileLogger.error(logTag, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, requestorId);

                    } else {

                        if (waitDialog.isShowing()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (waitDialog.isShowing()) {
                                            waitDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        FileLogger.error(logTag, "An error occurred in dismissing the dialog.");
                                    }
                                }
                            });
                        }

                        // The static flag, shared through AppConstants, keeps a second
                        // communication error dialog from opening while one is showing. Dismissing
                        // the dialog in any way clears it.
                        if (!AppConstants.communicationErrorShown) {

                            // Set before the dialog is built, so a second error arriving while
                            // this one is being created also sees the flag.
                            AppConstants.communicationErrorShown = true;

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            builder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            AppConstants.communicationErrorShown = false;
                                        }
                                    });

                            AlertDialog errorModeDialog = builder.create();
                            errorModeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    AppConstants.communicationErrorShown = false;
                                }
                            });
                            errorModeDialog.show();

                        }

                    }
                }

            }

        }
    };

}
