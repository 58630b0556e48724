/*
 * Runs a timed source-monitoring session. A valid tap on the start button registers
 * messageReceiver and sends an LED-on command per LED. The first LED-on answer tagged with
 * requestorId calls startAcquisition, which posts a per-second warm-up countdown and then a
 * self-reposting runnable that requests a spectrum every interval. Each spectrum answer is counted
 * and, when enabled, saved to a numbered file in the session folder. After the total time, the
 * next answer ends the session with a dialog whose OK turns the LEDs off, and the LED-off answer
 * closes the activity.
 */
package com.calrerio.braneno.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.SourceMonitorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Locale;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.analysis.SingleTapListener;

public class SourceMonitorFragment extends Fragment {

	private final String tag = "SourceMonitorFragment";

	private View rootView;
	private GestureDetector gestureDetector;
	private ProgressDialog disconnectionDialog;

	// GUI ELEMENTS
	private Button okButton;
	private EditText warmupDurationInput;
	private EditText timeIntervalInput;
	private EditText totalDurationInput;
	/**
	 * Package-private so WarmupMessageUpdate can set the countdown text. A new one is built for
	 * each valid start and dismissed when the session ends.
	 */
	ProgressDialog monitoringDialog;
	private TextToSpeech textToSpeech;
	private Locale locale;

	/**
	 * Built with no looper argument, so it runs posted code on the looper of the thread that
	 * creates the fragment. onDestroyView clears every callback on it, which stops a running
	 * session's timers.
	 */
	final Handler handler = new Handler();
	/**
	 * Durations are in seconds, and warmupEndTime is a wall-clock time in milliseconds.
	 * totalDuration holds the typed total plus one.
	 */
	private long warmupDuration, warmupEndTime, timeInterval, totalDuration;
	/**
	 * Counts the spectra received in the current run. It gives the file number and the progress
	 * text, and is reset to 0 when the session ends.
	 */
	private int spectrumCount = 0;
	/**
	 * monitoringOver is set by the timer loop once it has sent its last request, and is read by
	 * the spectrum branch. warmingUp turns false at the first request, so the warm-up-over speech
	 * plays once.
	 */
	private boolean monitoringOver = false, warmingUp = true;
	private boolean acquisitionStarted = false;
	/**
	 * Read once per view in onCreateView, so every run started in the same view writes into the
	 * same folder.
	 */
	private String sessionFolder = "";
	SourceMonitorActivity activity = null;

	private final int permissionRequestCode = 1;
	private Fragment self = null;
	/**
	 * Sent with every command this screen issues and compared against the requestor of every
	 * answer.
	 */
	private String requestorId = "SourceMonitorFragment";
	/**
	 * Every branch acts only when the requestor id equals requestorId, so answers to other
	 * screens' commands are ignored. It is registered when a valid start is tapped and
	 * unregistered once monitoring is over or when the view is destroyed.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String msg = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
			FileLogger.debug(tag, "---- RECEIVED MESSAGE : " + msg);
			// The activity closes on the first LED-off answer for this screen, even when several
			// LEDs were sent the command.
			if (msg.equalsIgnoreCase("led_management_off") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(requestorId)) {
				Intent intentAnswerToCommandReset = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intentAnswerToCommandReset);
				FileLogger.debug(tag, "Leds turned off. Closing the analysis...");
				// Then, close the analysis
				getActivity().finish();
			} else if (msg.equalsIgnoreCase("led_management_on") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(requestorId)) {
				Intent intentAnswerToCommandReset = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intentAnswerToCommandReset);
				FileLogger.debug(tag, "LED_MANAGEMENT command delivered correctly. Starting SPECTRA acquisition..");
				// Acquisition starts once the board confirms the first LED-on command of the
				// session, not when the start button is tapped; the other LEDs' answers do not
				// start it again.
				if (!acquisitionStarted) {
					acquisitionStarted = true;
					startAcquisition(context);
				}
			} else if (msg.equalsIgnoreCase("spectrum") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(requestorId)) {
				Intent intentAnswerToCommandReset = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intentAnswerToCommandReset);
				String receivedValues = intent.getStringExtra("READ_VALUES");
				spectrumCount++;
				FileLogger.debug(tag, "Acquired spectrum n. " + spectrumCount + ". Received values: " + receivedValues);
				// READ_VALUES is a comma-separated spectrum, and each value becomes one line of
				// the file.
				String[] values = receivedValues.split(",");
				if (AppConstants.saveSpectraToFile) {
					// Saving data to file
					File filehomedir = new File(AppConstants.storageRootPath + AppConstants.homeFolder);
					File filexpdir = new File(AppConstants.storageRootPath + AppConstants.homeFolder + AppConstants.experimentFolder);
					File sessiondir = new File(AppConstants.storageRootPath + AppConstants.homeFolder + AppConstants.experimentFolder + sessionFolder);
					if (!filehomedir.exists())
						filehomedir.mkdirs();
					if (!filexpdir.exists())
						filexpdir.mkdirs();
					if (!sessiondir.exists())
						sessiondir.mkdirs();
					// Getting the total number of digits needed for the filenames: requests go out
					// at 0, 1, 2... intervals until one is past totalDuration, so at most
					// totalDuration / timeInterval + 2 spectra are numbered.
					final int totalNumberOfDigits = String.valueOf(totalDuration / timeInterval + 2).length();
					FileLogger.debug(tag, "totalNumberOfDigits = " + totalNumberOfDigits);
					// With interval 1 and a typed total of 99, totalDuration is 100, and 100/1+2 =
					// 102 has 3 digits. Spectrum 7 is then written as spectrum007.txt, so the
					// names sort in order.
					String n = String.format("%0" + totalNumberOfDigits + "d", spectrumCount);
					File spectrumsubdir = new File(sessiondir, "spectrum" + n + ".txt");
					try {
						// A later run in the same view reuses sessionFolder and counts from 1
						// again, so an existing file with the same number is replaced.
						if (spectrumsubdir.exists())
							spectrumsubdir.delete();
						spectrumsubdir.createNewFile();
						try (FileOutputStream fos = new FileOutputStream(spectrumsubdir);
								OutputStreamWriter oosw = new OutputStreamWriter(fos)) {
							for (String value : values) {
								oosw.append(value + "\n");
							}
						}
					} catch (IOException e) {
						// A write failure is only printed; the count has already advanced and the
						// session goes on.
						e.printStackTrace();
					}
				}
				// Check if the analysis is over
				if (monitoringOver) {
					try {
						textToSpeech.speak(getString(R.string.analysis_over), TextToSpeech.QUEUE_FLUSH, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						monitoringDialog.dismiss();
					} catch (Exception e) {
						FileLogger.error(tag, "An error occurred in dismissing the progress dialog");
					}
					// Unregistered so that no further answers are handled while the end dialog is
					// open.
					LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
					final AlertDialog.Builder builderEndMonitoring = new AlertDialog.Builder(activity);
					builderEndMonitoring.setMessage(R.string.dialog_end_monitoring).setNegativeButton(R.string.dialog_ok, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// listening again: the screen closes on the LEDs' off answer
							LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
							new LedsOffTask(context).execute();
						}
					});
					AlertDialog dialogEndMonitoring = builderEndMonitoring.create();
					dialogEndMonitoring.show();
					// Both are reset so that a later run in this view starts its numbering and end
					// check fresh.
					monitoringOver = false;
					spectrumCount = 0;
				}
			} else if (msg.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
				String command = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
				if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(requestorId)) {
					if (command.equalsIgnoreCase("led_management_on")) {
						FileLogger.error(tag, "The board could not turn the LEDs on. Sending the message again.");
						// Sending the commands to turn on the lamps
						int i = 0;
						int numParameters = AppConstants.ledCount;
						for (i = 0; i < numParameters; i++) {
							HashMap<String, String> messageParameters = new HashMap<String, String>();
							messageParameters.put("parameter_id", "" + i);
							NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", messageParameters, null, requestorId);
						}
					} else if (command.equalsIgnoreCase("spectrum")) {
						FileLogger.error(tag, "The board could not get a spectrum. Sending the message again.");
						NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, requestorId);
					} else {
						final AlertDialog.Builder builderAbort = new AlertDialog.Builder(activity);
						builderAbort.setMessage(R.string.board_error).setPositiveButton(R.string.dialog_ok, new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						AlertDialog dialogAbort = builderAbort.create();
						dialogAbort.show();
					}
				}
			} else if (msg.equalsIgnoreCase("COMMUNICATION_ERROR")) {
				if (intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(requestorId)) {
					String command = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
					if (command.equalsIgnoreCase("led_management_on")) {
						FileLogger.error(tag, "The board could not turn the LEDs on. Sending the message again.");
						// Sending the commands to turn on the lamps
						int i = 0;
						int numParameters = AppConstants.ledCount;
						for (i = 0; i < numParameters; i++) {
							HashMap<String, String> messageParameters = new HashMap<String, String>();
							messageParameters.put("parameter_id", "" + i);
							NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", messageParameters, null, requestorId);
						}
					} else if (command.equalsIgnoreCase("spectrum")) {
						FileLogger.error(tag, "The board could not get a spectrum. Sending the message again.");
						NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, requestorId);
					} else {
						// This is a global flag, so only one communication-error dialog is open at
						// a time. It clears when the dialog is dismissed in any way.
						if (!AppConstants.communicationErrorShown) {
							AppConstants.communicationErrorShown = true;
							final AlertDialog.Builder builderAbort = new AlertDialog.Builder(activity);
							builderAbort.setMessage(R.string.communication_error).setPositiveButton(R.string.dialog_ok, new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppConstants.communicationErrorShown = false;
								}
							});
							AlertDialog dialogAbort = builderAbort.create();
							dialogAbort.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									AppConstants.communicationErrorShown = false;
								}
							});
							dialogAbort.show();
						}
					}
				}
			}
		}
	};

	/**
	 * With warmupDuration 3, WarmupCountdown steps show 3, 2 and 1 at 0, 1 and 2 s. The spectrum
	 * runnable first runs at 3 s and then reposts itself every timeInterval seconds until the end
	 * test passes.
	 */
	private void startAcquisition(final Context context) {
		// the warm-up counts from the LEDs' answer, so the monitoring lasts totalDuration whatever the LEDs took
		warmupEndTime = System.currentTimeMillis() + (warmupDuration * 1000);
		// Counting down
		// Starting from the number of seconds needed for the warmup
		// Setting a timer for each second until the warmup is expired
		Runnable r = new Runnable() {
			public void run() {
				if (warmingUp) {
					warmingUp = false;
					FileLogger.debug(tag, "Warm up is over");
					try {
						textToSpeech.speak(getString(R.string.warm_up_over), TextToSpeech.QUEUE_FLUSH, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					// Shows the next spectrum number and the expected total. With interval 10 and
					// a typed total of 60, totalDuration is 61, and 61/10 rounded up = 7, + 1 = 8
					// (requests at 0, 10, ... 70 s).
					monitoringDialog.setMessage(context.getString(R.string.waiting_for_monitoring_spectra, spectrumCount + 1, Math.round((totalDuration + timeInterval - 1) / timeInterval + 1)));
				} catch (Exception e1) {
					// When logging the failure also throws, this tick sends no request and only
					// reschedules.
					try {
						FileLogger.error(tag, "Error in changing message");
						e1.printStackTrace();
					} catch (Exception e) {
						handler.postDelayed(this, timeInterval * 1000);
						return;
					}
				}
				try {
					new SpectrumRequestTask(context).execute();
					// Keep requesting spectra until the total duration has passed
					if (System.currentTimeMillis() - warmupEndTime > totalDuration * 1000) {
						monitoringOver = true;
					} else
						handler.postDelayed(this, timeInterval * 1000);
					return;
				} catch (Exception e) {
					handler.postDelayed(this, timeInterval * 1000);
				}
			}
		};
		handler.postDelayed(r, warmupDuration * 1000);
		for (long i = warmupDuration; i > 0; i--)
			handler.postDelayed(new WarmupCountdown(this, i), (warmupDuration - i) * 1000);
	}

	/**
	 * When LED management is on, led_management_off goes to each LED index from 0 to ledCount-1,
	 * and the receiver closes the activity on the answer. Otherwise nothing is sent and the
	 * activity closes here.
	 */
	private void turnLedsOff(Context context) {
		if (AppConstants.ledManagementEnabled) {
			int i = 0;
			int numParameters = AppConstants.ledCount;
			for (i = 0; i < numParameters; i++) {
				HashMap<String, String> messageParameters = new HashMap<String, String>();
				messageParameters.put("parameter_id", "" + i);
				NetworkCommUtils.broadcastNewCommand(context, "led_management_off", messageParameters, null, requestorId);
			}
		} else {
			getActivity().finish();
		}
	}

	/**
	 * One led_management_on goes to each LED index whatever ledManagementEnabled says. Only the
	 * first answer starts acquisition.
	 */
	private void turnLedsOn() {
		// Sending the commands to turn on the lamps
		int i = 0;
		int numParameters = AppConstants.ledCount;
		for (i = 0; i < numParameters; i++) {
			HashMap<String, String> messageParameters = new HashMap<String, String>();
			messageParameters.put("parameter_id", "" + i);
			NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", messageParameters, null, requestorId);
		}
	}

	/**
	 * The answer arrives in the receiver's spectrum branch, or in an error branch that resends it.
	 */
	private void sendShootMessage(Context context) {
		NetworkCommUtils.broadcastNewCommand(context, "spectrum", null, null, requestorId);
	}

	/**
	 * The spectrum runnable creates one task per tick, which sends the spectrum request off the
	 * main thread.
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
			sendShootMessage(context);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * Started from the OK button of the end-of-monitoring dialog.
	 */
	private class LedsOffTask extends AsyncTask<Void, Void, Void> {

		Context context;

		public LedsOffTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			turnLedsOff(context);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * Started by a valid start tap. Its command uses getActivity(), so the fragment must still be
	 * attached when the task runs.
	 */
	private class LedsOnTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			turnLedsOn();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * The isShowing checks keep repeated calls from stacking or failing. Before onCreateView
	 * builds the dialog, either call throws and the error is only logged.
	 */
	public void hideDisconnectionDialog() {
		try {
			if (disconnectionDialog.isShowing())
				disconnectionDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.error(tag, "An error occurred in showing the dialog.");
		}
	}

	public void showDisconnectionDialog() {
		try {
			if (!disconnectionDialog.isShowing())
				disconnectionDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.error(tag, "An error occurred in showing the dialog.");
		}
	}

	/**
	 * The host must be a SourceMonitorActivity, or the cast throws. The activity field builds the
	 * session dialogs and carries WarmupCountdown's UI updates.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (SourceMonitorActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_source_monitor, container, false);
		// Assigning "self"
		self = this;
		gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

		locale = getResources().getConfiguration().locale;
		// Not cancelable, so it stays up until hideDisconnectionDialog dismisses it.
		disconnectionDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
		disconnectionDialog.setMessage(getString(R.string.disconnection_event_occurred));
		disconnectionDialog.setIndeterminate(true);
		disconnectionDialog.setCancelable(false);

		// Get GUI objects
		okButton = (Button) rootView.findViewById(R.id.okButtonSourceMonitoring);
		warmupDurationInput = (EditText) rootView.findViewById(R.id.warmupDurationEditText);
		timeIntervalInput = (EditText) rootView.findViewById(R.id.timeIntervalEditText);
		totalDurationInput = (EditText) rootView.findViewById(R.id.totalDurationEditText);
		sessionFolder = AppConstants.getSessionFolderName();

		// Tints the button while it is pressed and treats a tap recognised by the gesture detector
		// as the start command. Returning true consumes every touch.
		okButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						Button view = (Button) v;
						view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
					}
					// ACTION_UP falls through to the same reset as ACTION_CANCEL.
					case MotionEvent.ACTION_UP:

					case MotionEvent.ACTION_CANCEL: {
						Button view = (Button) v;
						view.getBackground().clearColorFilter();
						view.invalidate();
						break;
					}
				}

				if (gestureDetector.onTouchEvent(event)) {
					// Retrieve the values of the durations and intervals from the GUI
					String warmup = warmupDurationInput.getText().toString();
					String timeInt = timeIntervalInput.getText().toString();
					String totalDur = totalDurationInput.getText().toString();
					// An empty field leaves 0. A field that fails to parse shows its own error
					// dialog and also leaves 0, and the combined check below decides whether to
					// start.
					long warmupLong = 0;
					if (!"".equals(warmup)) {
						try {
							warmupLong = Long.parseLong(warmup);
						} catch (NumberFormatException e) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(R.string.dialog_error_warmup_number).setNegativeButton(R.string.dialog_ok, new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
								}
							});
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}
					long interval = 0;
					if (!"".equals(timeInt)) {
						try {
							interval = Long.parseLong(timeInt);
						} catch (NumberFormatException e) {
							final AlertDialog.Builder builderTimeInt = new AlertDialog.Builder(getActivity());
							builderTimeInt.setMessage(getString(R.string.dialog_error_number, AppConstants.minTimeValue)).setNegativeButton(R.string.dialog_ok, new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
								}
							});
							AlertDialog discard = builderTimeInt.create();
							discard.show();
						}
					}
					long duration = 0;
					if (!"".equals(totalDur)) {
						try {
							duration = Long.parseLong(totalDur);
						} catch (NumberFormatException e) {
							final AlertDialog.Builder builderTotalDur = new AlertDialog.Builder(getActivity());
							builderTotalDur.setMessage(getString(R.string.dialog_error_number, AppConstants.minTimeValue)).setNegativeButton(R.string.dialog_ok, new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
								}
							});
							AlertDialog discard = builderTotalDur.create();
							discard.show();
						}
					}
					// The interval and the total must each reach minTimeValue, and the interval
					// may not exceed the total; interval 10 with total 5 is refused.
					if (interval >= AppConstants.minTimeValue && duration >= AppConstants.minTimeValue && interval <= duration) {
						warmupDuration = warmupLong;
						// A warm-up under 2 s, including an empty field, becomes 2 s.
						if (warmupDuration < 2)
							warmupDuration = 2;
						timeInterval = interval;
						// The extra second keeps the request at the typed total. With total 60 and
						// interval 10, the request at about 60 s still reschedules instead of
						// ending the run there.
						totalDuration = duration + 1;
						// Enabling the local broadcast receivers
						LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
						// Starting monitoring
						FileLogger.debug(tag, "Starting monitoring. Warmup duration is " + warmupDuration + " [s]. Getting a spectrum each " + timeInterval + " [s] for a total time of "
								+ totalDuration + " [s]");
						// Provisional only: startAcquisition sets it again once the LEDs answer.
						warmupEndTime = System.currentTimeMillis() + (warmupDuration * 1000);
						// Cleared so that this run's first LED-on answer starts the acquisition.
						acquisitionStarted = false;
						monitoringDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
						monitoringDialog.setMessage(getActivity().getString(R.string.please_wait));
						monitoringDialog.setIndeterminate(true);
						monitoringDialog.setCancelable(false);
						try {
							if (!monitoringDialog.isShowing()) {
								monitoringDialog.show();
							}
						} catch (Exception e) {
							FileLogger.error(tag, "An error occurred in displaying the progress dialog");
						}
						// Acquisition waits for the board's LED-on answer rather than starting
						// here.
						new LedsOnTask().execute();
					} else {
						final AlertDialog.Builder builderDuration = new AlertDialog.Builder(getActivity());
						builderDuration.setMessage(getString(R.string.dialog_error_number, AppConstants.minTimeValue)).setNegativeButton(R.string.dialog_ok, new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						});
						AlertDialog discard = builderDuration.create();
						discard.show();
					}
				}
				return true;
			}
		});
		/* -------------------- VOICE DYNAMICS -------------------- */
		textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
				// If initialisation fails, no language is set. Every speak call is wrapped, so
				// speech failures are only printed.
				if (status != TextToSpeech.ERROR) {
					textToSpeech.setLanguage(locale);
				}
			}
		});

		// Storage access is checked only when AppConstants reports it is needed. Missing read or
		// write access brings up an explanation whose OK requests both.
		if (!AppConstants.isStoragePermissionNotNeeded()) {
			// Check for permissions
			boolean hasRequiredPermission = (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					&& (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			if (!hasRequiredPermission) {
				// If the app does not have the necessary permissions, ask for them
				final AlertDialog.Builder builderMatching = new AlertDialog.Builder(getActivity());
				builderMatching.setMessage(R.string.storage_permission).setPositiveButton(R.string.dialog_ok, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						self.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
					}
				});
				AlertDialog matchingdialog = builderMatching.create();
				matchingdialog.show();
			}
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Clearing every callback stops the countdown and the spectrum loop, so none of them
		// touches the dialog after the view is gone. The receiver and the speech engine are
		// released as well.
		handler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
		if (textToSpeech != null)
			textToSpeech.shutdown();
		super.onDestroyView();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case permissionRequestCode: {
				// Only the first result, for read access, is checked. A denial, or an empty result
				// from a cancelled request, shows a dialog whose OK closes the activity.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
					dialogBuilder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(getActivity().getResources().getString(R.string.read_and_write_storage_permission))
							.setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									getActivity().finish();
								}
							});
					AlertDialog dialog = dialogBuilder.create();
					dialog.show();
				}
				break;
			}
			default:
				break;
		}
	}

}
