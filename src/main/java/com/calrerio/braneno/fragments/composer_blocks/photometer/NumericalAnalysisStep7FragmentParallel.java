/*
 * A fragment for step 7 of a parallel analysis: it shows the instruction and number sticker for
 * the next sample and, on a single tap of the read button, asks the board for a spectrum, either
 * directly or after switching on each LED. Board replies come back as local "MESSAGE_DELIVERED"
 * broadcasts to mMessageSentToBroker, which ignores any reply whose requestor is not classId. A
 * finished reading is handed to numericalAnalysisRootFragment, which keeps the sample counts; the
 * fragment then shows the next sample or marks the analysis as ended. The receiver is registered
 * in onResume or when the fragment becomes visible, and unregistered in onStop or when it is
 * hidden. The broadcastReceiverIsregistered flag keeps these paths from registering or
 * unregistering it twice.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;

import java.util.HashMap;
import java.util.Map;

import app.analysis.SingleTapListener;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

public class NumericalAnalysisStep7FragmentParallel extends Fragment {

    /**
     * Read button. Its touch listener tints it while pressed and starts a reading on a single tap.
     */
    private Button readButton;
    /**
     * Board error dialog, built once in onCreateView. It is shown when a MESSAGE_TYPE_ERROR
     * arrives for a command of this class other than "spectrum".
     */
    private AlertDialog alert1;
    /**
     * Non-cancelable wait dialog. It is shown on tap and dismissed when a reading has been
     * processed or a non-retried error arrives.
     */
    private ProgressDialog progressDialog;
    private LinearLayout rightContent;
    /**
     * numberSticker1 shows the sticker for the sample about to be read; material3 is hidden for
     * IBU analyses.
     */
    private ImageView tabImageView2, material3, numberSticker1;
    /**
     * Built in onCreateView with a SingleTapListener. The result of its onTouchEvent decides
     * whether a touch on the read button starts a reading.
     */
    private GestureDetector gestureDetector;

    private String TAG = "NumericalAnalysisStep7FragmentParallel";
    /**
     * True from a tap until the delayed spectrum request runs. While true, an "led_management_on"
     * reply schedules the spectrum request; once false, such a reply means the stored readValues
     * are ready to process.
     */
    private boolean getSpectrum = true;
    /**
     * Requestor id sent with every command and compared, ignoring case, against the requestor
     * extra of each reply, so replies to other screens are dropped.
     */
    private String classId = "NumericalAnalysisStep7Fragment";
    /**
     * Values from the READ_VALUES extra of the last "spectrum" reply. In LED mode they are kept
     * here until the following "led_management_on" replies arrive.
     */
    private String readValues;
    /**
     * Runs the delayed spectrum request in LED mode. Pending posts are removed in onDestroy.
     */
    private Handler handler = new Handler();
    /**
     * True while mMessageSentToBroker is registered with LocalBroadcastManager. Every register and
     * unregister call in this class checks and updates it.
     */
    private boolean broadcastReceiverIsregistered = false;

    private TextView titleTV, material3TV;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    private RelativeLayout containerRL;

    /**
     * Returns the empty extras, so view models created through the default factory receive no
     * extras from this fragment.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep7FragmentParallel(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        // numericalAnalysisRootFragment is set here, or taken from the parent fragment in
        // onCreateView. setUI, onCreateView and the receiver all read it.
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    /**
     * Leaves numericalAnalysisRootFragment null; onCreateView takes it from the parent fragment.
     */
    public NumericalAnalysisStep7FragmentParallel() {
    }

    /**
     * Fills the header for the next sample from the root fragment's count. For example, with 2
     * samples analyzed, the title and sticker both show 3. It needs titleTV and numberSticker1
     * already bound by onCreateView and a non-null numericalAnalysisRootFragment, and it asks the
     * root to specify the samples number before the count is logged and used for the colour.
     */
    private void setUI() {
        ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_3_7));
        // The string argument is the 1-based number of the sample to read next, which is the
        // analyzed count plus one.
        titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
        numericalAnalysisRootFragment.specifySamplesNumber();
        FileLogger.debug(TAG, "numericalAnalysisRootFragment.getAnalyzedSamples() = " + numericalAnalysisRootFragment.getAnalyzedSamples());
        ((ExecutorActivity) getActivity()).setLeftSectionColor(numericalAnalysisRootFragment.getAnalyzedSamples());

        // Only next-sample numbers 1 to 10 have a sticker. Any other value leaves the previous
        // drawable in place.
        switch (numericalAnalysisRootFragment.getAnalyzedSamples() + 1) {
            case 1:
                Drawable D1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                numberSticker1.setImageDrawable(D1);
                break;
            case 2:
                Drawable D2 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                numberSticker1.setImageDrawable(D2);
                break;
            case 3:
                Drawable D3 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                numberSticker1.setImageDrawable(D3);
                break;
            case 4:
                Drawable D4 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                numberSticker1.setImageDrawable(D4);
                break;
            case 5:
                Drawable D5 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                numberSticker1.setImageDrawable(D5);
                break;
            case 6:
                Drawable D6 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                numberSticker1.setImageDrawable(D6);
                break;
            case 7:
                Drawable D7 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                numberSticker1.setImageDrawable(D7);
                break;
            case 8:
                Drawable D8 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                numberSticker1.setImageDrawable(D8);
                break;
            case 9:
                Drawable D9 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                numberSticker1.setImageDrawable(D9);
                break;
            case 10:
                Drawable D10 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                numberSticker1.setImageDrawable(D10);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view to the container.
        View contentView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_7_fragment_parallel, container, false);
        FileLogger.debug(TAG, "I am " + TAG);
        // Covers the no-argument constructor: the root fragment is taken from the parent, but only
        // when the parent is a NumericalAnalysisRootFragment. Otherwise the field stays null and
        // the recovery check below would fail.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        // START DIALOG FOR BOARD ERROR
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The OK button only closes the dialog. The same instance is reused for every board error
        // while this view exists.
        builder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });
        alert1 = builder.create();
        // END DIALOG FOR BOARD ERROR

        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait_analysis));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        containerRL = (RelativeLayout)contentView.findViewById(R.id.containerRL);
        numberSticker1 = (ImageView)contentView.findViewById(R.id.numberSticker1);
        material3 = (ImageView)contentView.findViewById(R.id.material3);
        material3TV = (TextView)contentView.findViewById(R.id.material3TV);

        rightContent = (LinearLayout)contentView.findViewById(R.id.rightContent);
        tabImageView2 = (ImageView)contentView.findViewById(R.id.tabImageView2);

        // IBU analyses use no third material, so its image and label are hidden and the margins of
        // the right column and tab image are zeroed to close the gap.
        if (((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
            material3.setVisibility(View.GONE);
            material3TV.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)rightContent.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            rightContent.setLayoutParams(params);

            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)tabImageView2.getLayoutParams();
            params2.setMargins(0, 0, 0, 0);
            tabImageView2.setLayoutParams(params2);
        }

        titleTV = (TextView)contentView.findViewById(R.id.titleTV);
        readButton = (Button)contentView.findViewById(R.id.readButton);

        // Handles the pressed look and tap detection in one listener. It returns true for every
        // event, which consumes the touch, so the button's own click handling never runs.
        readButton.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    // On press, the background is tinted with AppConstants.pressedColor using
                    // SRC_ATOP. The tint is removed on release or cancel, so the button does not
                    // stay tinted if the touch is cancelled.
                    case MotionEvent.ACTION_DOWN: {
                        readButton.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        readButton.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        readButton.getBackground().clearColorFilter();
                        readButton.invalidate();
                        break;
                    }
                }

                // Every event is passed to the gesture detector, including the ones above. Only
                // when it reports a single tap is a reading started.
                if (gestureDetector.onTouchEvent(event)) {
                    // single tap
                    if (!progressDialog.isShowing()) {
                        // The show call is skipped if the dialog is already up, so repeated taps
                        // while waiting do not show it twice. They still send new commands.
                        progressDialog.show();
                    }
                    // LED mode applies when LED management is enabled or the analysis is ethanol.
                    // It resets getSpectrum and sends one "led_management_on" command per LED
                    // index; for example, ledCount 3 sends parameter_id "0", "1" and "2".
                    // Otherwise "spectrum" is requested at once.
                    if (AppConstants.ledManagementEnabled || ((ExecutorActivity)getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)) {
                        getSpectrum = true;
                        AppConstants.prepareLedManagement(getActivity());
                        for (int i = 0; i < AppConstants.ledCount; i++) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("parameter_id", "" + i);
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", params, null, classId);
                        }
                    } else {
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                    }
                }

                return true;
            }
        });

        // When resuming a past analysis, the header is filled immediately and the root's recovery
        // flag is reset, so this happens only once.
        if (numericalAnalysisRootFragment.isRecoveringAnalysis()) {
            setUI();
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        return contentView;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Registers only if setUserVisibleHint has not already done so. The
        // NOTIFY_LAST_ANSWER_TO_COMMAND broadcast carries classId as the requestor and is sent
        // only on this registration path.
        if (!broadcastReceiverIsregistered) {
            FileLogger.debug(TAG, "TESTING NOTIF. REGISTERING IN onResume()");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
            broadcastReceiverIsregistered = true;
            FileLogger.debug(TAG, "TESTING NOTIF. sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            Intent intent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            intent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    @Override
    public void onStop() {

        // Unregisters before super.onStop, while getActivity still returns the activity. The flag
        // lets a later onResume or visibility change register again.
        if (broadcastReceiverIsregistered) {
            FileLogger.debug(TAG, "TESTING NOTIF. mMessageSentToBroker: UNREGISTERING IN onStop()");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
            broadcastReceiverIsregistered = false;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops any pending delayed spectrum request, so it cannot run after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // setUI runs only when the fragment is added, because it needs the activity and resources.
        // Registration on show and unregistration on hide are mirrored by the flag, so these calls
        // and the lifecycle calls never double-register.
        if (isVisibleToUser) {

            if (isAdded()) {
                setUI();
            }

            if (!broadcastReceiverIsregistered) {
                FileLogger.debug(TAG, "TESTING NOTIF. REGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
                broadcastReceiverIsregistered = true;
            }
        } else {
            if (broadcastReceiverIsregistered) {
                FileLogger.debug(TAG, "TESTING NOTIF. UNREGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                broadcastReceiverIsregistered = false;
            }
        }
    }

    /**
     * Handles board replies and errors for this fragment. Each "spectrum" and "led_management_on"
     * reply is matched on MESSAGE_TYPE_DELIVERED_REQUESTOR and first broadcasts
     * RESET_LAST_ANSWER_TO_COMMAND before acting. Error messages are matched on their own
     * requestor extras.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String messageTypeDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            FileLogger.debug(TAG, "---- RECEIVED MESSAGE : " + messageTypeDelivered);

            // A spectrum reply for this class: its values are stored in readValues and
            // AppConstants.handleSpectrumReceived is called with the activity.
            if (messageTypeDelivered.equalsIgnoreCase("spectrum") &&
                    (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) ) {
                Intent localIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

                readValues = intent.getStringExtra("READ_VALUES");
                AppConstants.handleSpectrumReceived(getActivity());

                // Direct mode processes the reading here. In LED mode, the else branch instead
                // sends "led_management_on" again for every LED and leaves processing to the
                // replies, which arrive with getSpectrum already false.
                if (!AppConstants.ledManagementEnabled && !(((ExecutorActivity)getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL))) {

                    numericalAnalysisRootFragment.receivedReadValues(readValues);
                    numericalAnalysisRootFragment.specifySamplesNumber();
                    ((ExecutorActivity)getActivity()).setLeftSectionDetail(numericalAnalysisRootFragment.getAnalyzedSamples() - 1, "A2");
                    // More samples remain while the count is below the total. For example, with a
                    // total of 4 and a count of 3, the header shows sample 4; with a count of 4,
                    // the colour is set to -1 to mark the end.
                    if (numericalAnalysisRootFragment.getAnalyzedSamples() < numericalAnalysisRootFragment.getSamplesNumber()) {
                        ((ExecutorActivity)getActivity()).setLeftSectionColor(numericalAnalysisRootFragment.getAnalyzedSamples());
                        numericalAnalysisRootFragment.specifySamplesNumber();
                        titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                        switch (numericalAnalysisRootFragment.getAnalyzedSamples() + 1) {
                            case 1:
                                Drawable D1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                                numberSticker1.setImageDrawable(D1);
                                break;
                            case 2:
                                Drawable D2 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                                numberSticker1.setImageDrawable(D2);
                                break;
                            case 3:
                                Drawable D3 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                                numberSticker1.setImageDrawable(D3);
                                break;
                            case 4:
                                Drawable D4 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                                numberSticker1.setImageDrawable(D4);
                                break;
                            case 5:
                                Drawable D5 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                                numberSticker1.setImageDrawable(D5);
                                break;
                            case 6:
                                Drawable D6 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                                numberSticker1.setImageDrawable(D6);
                                break;
                            case 7:
                                Drawable D7 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                                numberSticker1.setImageDrawable(D7);
                                break;
                            case 8:
                                Drawable D8 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                                numberSticker1.setImageDrawable(D8);
                                break;
                            case 9:
                                Drawable D9 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                                numberSticker1.setImageDrawable(D9);
                                break;
                            case 10:
                                Drawable D10 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                                numberSticker1.setImageDrawable(D10);
                                break;
                        }
                    } else {
                        // analysis ended
                        ((ExecutorActivity)getActivity()).setLeftSectionColor(-1);
                    }
                    // Any exception from closing the wait dialog is logged and swallowed, so the
                    // reading still counts as processed.
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                    }
                } else {
                    for (int i = 0; i < AppConstants.ledCount; i++) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("parameter_id", "" + i);
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", params, null, classId);
                    }
                }
            } else if (messageTypeDelivered.equalsIgnoreCase("led_management_on") &&
                    (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) ) {
                Intent localIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

                // After the LEDs are switched on, the spectrum is requested only after
                // AppConstants.ledWaitMillis. The runnable clears getSpectrum once the command is
                // sent, so later replies take the processing branch.
                if (getSpectrum) {

                    final Runnable spectrumRequest = new Runnable() {
                        @Override
                        public void run() {
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                            getSpectrum = false;
                        }
                    };

                    FileLogger.debug(TAG, "TESTING LED MANAGEMENT: waiting " + AppConstants.ledWaitMillis + " ms before requesting the spectrum...");
                    handler.postDelayed(spectrumRequest, AppConstants.ledWaitMillis);
                } else {

                    // Processes the values stored by the earlier spectrum reply, using the same
                    // count, header and end-of-analysis steps as direct mode.
                    numericalAnalysisRootFragment.receivedReadValues(readValues);
                    numericalAnalysisRootFragment.specifySamplesNumber();
                    ((ExecutorActivity)getActivity()).setLeftSectionDetail(numericalAnalysisRootFragment.getAnalyzedSamples() - 1, "A2");
                    if (numericalAnalysisRootFragment.getAnalyzedSamples() < numericalAnalysisRootFragment.getSamplesNumber()) {
                        ((ExecutorActivity)getActivity()).setLeftSectionColor(numericalAnalysisRootFragment.getAnalyzedSamples());
                        numericalAnalysisRootFragment.specifySamplesNumber();
                        titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                        switch (numericalAnalysisRootFragment.getAnalyzedSamples() + 1) {
                            case 1:
                                Drawable D1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                                numberSticker1.setImageDrawable(D1);
                                break;
                            case 2:
                                Drawable D2 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                                numberSticker1.setImageDrawable(D2);
                                break;
                            case 3:
                                Drawable D3 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                                numberSticker1.setImageDrawable(D3);
                                break;
                            case 4:
                                Drawable D4 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                                numberSticker1.setImageDrawable(D4);
                                break;
                            case 5:
                                Drawable D5 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                                numberSticker1.setImageDrawable(D5);
                                break;
                            case 6:
                                Drawable D6 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                                numberSticker1.setImageDrawable(D6);
                                break;
                            case 7:
                                Drawable D7 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                                numberSticker1.setImageDrawable(D7);
                                break;
                            case 8:
                                Drawable D8 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                                numberSticker1.setImageDrawable(D8);
                                break;
                            case 9:
                                Drawable D9 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                                numberSticker1.setImageDrawable(D9);
                                break;
                            case 10:
                                Drawable D10 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                                numberSticker1.setImageDrawable(D10);
                                break;
                        }

                    } else {
                        // analysis ended
                        ((ExecutorActivity)getActivity()).setLeftSectionColor(-1);
                    }
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                    }
                }
            } else if (messageTypeDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                String commandDelivered = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");

                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                    if (commandDelivered.equalsIgnoreCase("spectrum")) {
                        FileLogger.error(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                        }
                        if (alert1 != null && !alert1.isShowing()) {
                            alert1.show();
                        }
                    }
                }
            } else if (messageTypeDelivered.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                if (intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                    String commandDelivered = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                    if (commandDelivered.equalsIgnoreCase("led_management_on")) {
                        FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        for (int i = 0; i < AppConstants.ledCount; i++) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("parameter_id", "" + i);
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", params, null, classId);
                        }
                    } else if (commandDelivered.equalsIgnoreCase("spectrum")) {
                        FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                        }
                        // This flag is shared through AppConstants, so only one communication
                        // error dialog is shown at a time. It is cleared when the dialog is dismissed.
                        if (!AppConstants.communicationErrorShown) {
                            // GENERATED A DIALOG
                            AppConstants.communicationErrorShown = true;
                            // A new dialog is built on each error. The OK button and the dismiss
                            // listener both clear the shared flag, so the next communication error
                            // can show a dialog again.
                            AlertDialog.Builder builder = null;
                            builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            AppConstants.communicationErrorShown = false;
                                        }
                                    });
                            AlertDialog dialog_communication_error = builder.create();
                            dialog_communication_error.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    AppConstants.communicationErrorShown = false;
                                }
                            });
                            dialog_communication_error.show();
                        }
                    }
                }
            }
        }
    };
}
