package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.os.AsyncTask;
import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;

public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {
	private NumericalAnalysisStep4Fragment numericalAnalysisStep4Fragment;
	private NumericalAnalysisStep7Fragment numericalAnalysisStep7Fragment;
	private boolean a2RefAcquiringNow = false;

	private CalibrationSample currentCalibrationSample = null;

	private boolean updatingRefDueToTemperature;

	public void updateRef() {
		// waits one second off the UI thread, then decides on the main thread
		// whether the REF has to be acquired again

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... args) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupted sleep is only logged; onPostExecute still runs.
					e.printStackTrace();
				}
				return null;
			}


			@Override
			protected void onPostExecute(Void result) {
				// These checks run on the main thread after the delay, so they see the state at
				// that point, not when updateRef was called.
				if (!a2RefAcquiringNow){
					// Serial analysis with any A1 or A2 value stored keeps the current REF;
					// currentCalibrationSample must be non-null whenever isSerial() is true.
					if(isSerial() && (currentCalibrationSample.getA1Values().size() !=0 || currentCalibrationSample.getA2Values().size() !=0)){ //TODO: change with something else
						if(!isSerial()){
							FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + AppConstants.temperatureChangeThreshold +
									" but analyis is paallel, so REF is not updated");
						}
						else{
							FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + AppConstants.temperatureChangeThreshold +
									" degrees but A1 already read, so REF is not updated since fo A2 it's updated after its reading.");
						}
					}
					else{
						// A progress dialog in step 4 or step 7 means a sample is being read, so
						// the REF is left alone; a null step fragment counts as not reading.
						if((numericalAnalysisStep4Fragment != null && numericalAnalysisStep4Fragment.isProgressDialogShowing())
								||(numericalAnalysisStep7Fragment != null && numericalAnalysisStep7Fragment.isProgressDialogShowing()))
						{
							FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + AppConstants.temperatureChangeThreshold +
									" degrees but the App is reading a sample, so REF is not updated");
						}
						else {
							//on main thread
							FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + AppConstants.temperatureChangeThreshold +
									" degrees. Updating the REF...");

							if (!isUpdatingRefDueToTemperature()) {
								FileLogger.debug("NumericalAnalysisRootFragment", "Asking for REF step 8");
								// Set before reAcquireRef so a repeated updateRef while this
								// request is pending only logs.
								updatingRefDueToTemperature = true;
								FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Calling reAcquireRef (1)");
								reAcquireRef();
							} else {
								FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: the alert to ask the ref is already visible");
							}
						}
					}

				}else {
							FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + AppConstants.temperatureChangeThreshold +
									" degrees but acquiring now A2 REF");
				}
			}
		}.execute();

	}

}
