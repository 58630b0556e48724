package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;

import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    private ExecutorActivity executorActivity;
    private ProgressDialog progressDialog;

    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;
    private Boolean serialExecution = null;

    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    private float lambda;
    private ArrayList<String> equations = new ArrayList<>();
    private int analyzedSamples = 0;
    private String readValues = "";

    public void noMoreSamples() {

        // In parallel execution, move the step results of the second half into the odd positions (1, 3, 5, ...)
        if(!serialExecution && !executorActivity.getCurrentAnalysis().equals(AppConstants.SKIP_REORDER_ANALYSIS)) {
            FileLogger.debug("NumericalAnalysisRootFragment", "TESTING_PARALLEL_SAMPLES_STEPESULTS_RE-ARRANGE: analyzedSamples = " + analyzedSamples);
            // Starts at -1 so the first += 2 yields 1, giving the odd targets 1, 3, 5, ...
            int newIndex = -1;
            for(int i = 0; i < analyzedSamples; i++) {
                newIndex += 2;
                FileLogger.debug("NumericalAnalysisRootFragment", "TESTING_PARALLEL_SAMPLES_STEPESULTS_RE-ARRANGE: Moving stepResult " + (analyzedSamples + i) + " to " + newIndex);
                ((ExecutorActivity) getActivity()).setFragmentPair(getBlockId(), (analyzedSamples + i), newIndex);
            }
        }


        if(AppConstants.WRITE_RESULTS_FILE) {
            File f = new File(AppConstants.STORAGE_ROOT + AppConstants.APP_FOLDER);
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(AppConstants.STORAGE_ROOT + AppConstants.APP_FOLDER + AppConstants.EXPERIMENT_FOLDER + "/");
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(f, "results.txt");
            if (f.exists()) {
                f.delete();
            }

            try {
                f.createNewFile();

                if (f.exists()) {
                    FileOutputStream fOut = new FileOutputStream(f);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                    // Every break leaves this labeled block early but still runs the finally
                    // below. The sample lines are written and the writer closed whichever
                    // correction branch is taken, including none.
                    WRITE_CORRECTION_PARAMETERS:
                    try {
                        // This branch is reached only when some A parameter and some D parameter
                        // are empty. If CORRECTION_STRING is also empty, no correction line is
                        // written at all, not even "No correction".
                        if ("".equals(AppConstants.CORRECTION_A1) || "".equals(AppConstants.CORRECTION_A2) || "".equals(AppConstants.CORRECTION_A3)) {
                            if ("".equals(AppConstants.CORRECTION_D1) || "".equals(AppConstants.CORRECTION_D2) || "".equals(AppConstants.CORRECTION_D3)) {
                                if ("".equals(AppConstants.CORRECTION_STRING)) {
                                    break WRITE_CORRECTION_PARAMETERS;
                                } else {
                                    try {
                                        // Characters 4 to 6 of CORRECTION_STRING are read as a
                                        // wavelength. A string that is too short or not numeric
                                        // throws, and the catch drops the correction line.
                                        if ((Float.compare(lambda, Float.parseFloat(AppConstants.CORRECTION_STRING.substring(4, 7)))) == 0) {
                                            myOutWriter.append("Correction parameters: " + AppConstants.CORRECTION_STRING + "\n");
                                            break WRITE_CORRECTION_PARAMETERS;
                                        } else {
                                            myOutWriter.append("No correction\n");
                                            break WRITE_CORRECTION_PARAMETERS;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break WRITE_CORRECTION_PARAMETERS;
                                    }
                                }
                            }
                        }

                        // Reached only when all three A parameters or all three D parameters are
                        // non-empty. Any parse or substring failure below falls to the catch and
                        // writes no correction line.
                        try {
                            // Exactly 280 takes the A/D path and never the B, C or string checks.
                            // Any other lambda skips the A set.
                            if ((Float.compare(280f, lambda)) == 0) {
                                if ("".equals(AppConstants.CORRECTION_D1) || "".equals(AppConstants.CORRECTION_D2) || "".equals(AppConstants.CORRECTION_D3)) {
                                    if (!"".equals(AppConstants.CORRECTION_A1) && !"".equals(AppConstants.CORRECTION_A2) && !"".equals(AppConstants.CORRECTION_A3)) {
                                        // The first three characters give the parameter's
                                        // wavelength, and characters 3 to 9 give its numeric
                                        // value.
                                        if (Float.compare(lambda, Float.parseFloat(AppConstants.CORRECTION_A1.substring(0, 3))) == 0) {
                                            myOutWriter.append("Correction parameters: " + Float.parseFloat(AppConstants.CORRECTION_A1.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_A2.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_A3.substring(3, 10)) + "\n");
                                            break WRITE_CORRECTION_PARAMETERS;
                                        } else {
                                            break WRITE_CORRECTION_PARAMETERS;
                                        }
                                    } else {
                                        break WRITE_CORRECTION_PARAMETERS;
                                    }
                                } else if (Float.compare(lambda, Float.parseFloat(AppConstants.CORRECTION_D1.substring(0, 3))) == 0) {
                                    myOutWriter.append("Correction parameters: " + Float.parseFloat(AppConstants.CORRECTION_D1.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_D2.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_D3.substring(3, 10)) + "\n");
                                    break WRITE_CORRECTION_PARAMETERS;
                                } else {
                                    break WRITE_CORRECTION_PARAMETERS;
                                }
                            } else if (!"".equals(AppConstants.CORRECTION_B1) && Float.compare(lambda, Float.parseFloat(AppConstants.CORRECTION_B1.substring(0, 3))) == 0) {
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(AppConstants.CORRECTION_B1.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_B2.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_B3.substring(3, 10)) + "\n");
                                break WRITE_CORRECTION_PARAMETERS;
                            } else if (!"".equals(AppConstants.CORRECTION_C1) && Float.compare(lambda, Float.parseFloat(AppConstants.CORRECTION_C1.substring(0, 3))) == 0) {
                                // The C set writes only two parameters.
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(AppConstants.CORRECTION_C1.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_C2.substring(3, 10)) + "\n");
                                break WRITE_CORRECTION_PARAMETERS;
                            } else if (!"".equals(AppConstants.CORRECTION_D1) && Float.compare(lambda, Float.parseFloat(AppConstants.CORRECTION_D1.substring(0, 3))) == 0) {
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(AppConstants.CORRECTION_D1.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_D2.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_D3.substring(3, 10)) + "\n");
                                break WRITE_CORRECTION_PARAMETERS;
                            } else if ("".equals(AppConstants.CORRECTION_STRING)) {
                                myOutWriter.append("No correction\n");
                                break WRITE_CORRECTION_PARAMETERS;
                            } else {
                                // If no parameter set matches, the CORRECTION_STRING wavelength
                                // decides between printing the string and "No correction".
                                if (lambda == Float.parseFloat(AppConstants.CORRECTION_STRING.substring(4, 7))) {
                                    myOutWriter.append("Correction parameters: " + AppConstants.CORRECTION_STRING + "\n");
                                    break WRITE_CORRECTION_PARAMETERS;
                                } else {
                                    myOutWriter.append("No correction\n");
                                    break WRITE_CORRECTION_PARAMETERS;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } finally {
                        for (int i = 0; i < calibrationSamples.size(); ++i) {
                            CalibrationSample s = calibrationSamples.get(i);
                            // A sample with no matching equation gets an empty result rather than
                            // failing.
                            String equation = equations.size() > i? equations.get(i) : "";

                            String text = "";
                            // One line per replicate. The corrected and A2 lists are read at the
                            // same index, so they must be at least as long as the A1 list.
                            for(int j = 0; j < s.getA1Values().size(); ++j) {
                                text += s.getSampleId() + " (" + (j + 1) + "); A1 = " + s.getA1Values().get(j) + "; A1_corrected = " + s.getCorrectedA1Values().get(j) + "; A2 = " + s.getA2Values().get(j) + "; A2_corrected = " + s.getCorrectedA2Values().get(j) + "; A2 - A1 = " + s.getAMean() + "\n";
                                // After the last replicate the wavelength and result are added.
                                // The extra newline between samples, plus the one at 150, leaves a
                                // blank line between samples. A sample with no A1 values writes
                                // only a newline.
                                if(j == (s.getA1Values().size() - 1)) {
                                    text += "lambda = " + s.getWavelength() + "\nResult: " + equation;
                                    if(i < (calibrationSamples.size() - 1)) {
                                        text += "\n";
                                    }
                                }
                            }
                            myOutWriter.append(text + "\n");
                        }
                        myOutWriter.close();
                        fOut.close();
                    }
                } else {
                    FileLogger.error("NumericalAnalysisRootFragment", "Cannot create results file!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.error("NumericalAnalysisRootFragment", "ERROR " + e.getMessage());
            }
        }

        // saveData runs off the UI thread. The non-cancelable dialog keeps the user from acting
        // until onPostExecute, which runs on the UI thread, advances the step.
        new AsyncTask<Void, Void, Void>() {
            // Separate from the field of the same name; only this task's dialog is shown and
            // dismissed.
            ProgressDialog progressDialog;
            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
                progressDialog.setTitle(executorActivity.getString(R.string.processing_results) + ", " + executorActivity.getString(R.string.saving_data));
                progressDialog.setMessage(executorActivity.getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);

                // display only if not finishing
                if (!executorActivity.isFinishing()) {
                    try {
                        progressDialog.show();
                    }
                    catch (Exception e) {
                        FileLogger.error("NumericalAnalysisRootFragment", "Error displaying the dialog");
                    }
                }
            }
            @Override
            protected Void doInBackground(Void... params) {
                numericalAnalysisStep8Fragment.saveData();
                return null;
            }
            @Override
            protected void onPostExecute(Void param) {
                readValues = "";

                // Called before dismissing, so the next step starts even if dismissal fails.
                goToNextStep(true);
                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : Calling_goToNextStep from AsyncTask");

                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    FileLogger.error("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                }
            }
        }.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cached activity is used by noMoreSamples and the dialog, so it must be set before
        // noMoreSamples runs.
        executorActivity = (ExecutorActivity)getActivity();
    }
}
