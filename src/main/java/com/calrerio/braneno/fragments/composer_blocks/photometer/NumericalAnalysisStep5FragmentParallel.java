/*
 * Drives one screen of a parallel photometric reading: a tap on the read button asks the board for
 * a spectrum, then the reply is handed to the parent NumericalAnalysisRootFragment and the screen
 * moves on to the next sample. Commands go out through NetworkCommUtils tagged with classId, and
 * replies come back as local "MESSAGE_DELIVERED" broadcasts to mMessageSentToBroker, which is
 * registered only while the fragment is resumed or visible. When LED management is on, or the
 * analysis is ethanol, each reading is wrapped in "led_management_on" commands, and the spectrum
 * request waits ledWaitMillis behind the getSpectrum flag. In an IBU analysis the note overlay is
 * skipped and the reading is stored at once; otherwise an overlay note waits for a tap before the
 * reading is passed on. Sample position is read from the root fragment each time and drives the
 * title, the number sticker and the activity's left section.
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;

import java.util.HashMap;

import app.analysis.SingleTapListener;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

/**
 * Every step after construction dereferences numericalAnalysisRootFragment, so an instance needs
 * either the one-argument constructor or a NumericalAnalysisRootFragment parent by the time
 * onCreateView runs.
 */
public class NumericalAnalysisStep5FragmentParallel extends Fragment {

    private String TAG = NumericalAnalysisStep5FragmentParallel.class.getSimpleName();
    /**
     * Holds the note overlay while it is attached to containerRL and is null otherwise;
     * removeContainerRL treats a non-null value as "a note is on screen".
     */
    private View view;
    private ScrollView content;
    private ProgressDialog progressDialog;
    private RelativeLayout containerRL;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private ImageView numberSticker1, material3;
    private Button readButton;
    private GestureDetector gestureDetector;
    /**
     * READ_VALUES of the last spectrum reply, kept until the note's next tap or the IBU path
     * passes it to the root fragment.
     */
    private String readValues;
    private AlertDialog alert1;
    /**
     * broadcastReceiverIsregistered keeps register and unregister calls paired across onResume,
     * onStop and setUserVisibleHint; getSpectrum is true until the delayed spectrum request has
     * run, which tells an LED reply before the reading from one after it.
     */
    private boolean broadcastReceiverIsregistered = false, getSpectrum = true;
    private TextView titleTV;
    private TextView material3TV;
    private LinearLayout rightContent;
    private ImageView tabImageView2;
    private ImageView tabImageView3;
    /**
     * Created with the constructing thread's looper, so the delayed spectrum request runs on that
     * thread; onDestroy clears its queue.
     */
    private Handler handler = new Handler();
    /**
     * Requestor tag attached to every command sent here and compared with the REQUESTOR extras of
     * replies, so only answers addressed to this name are acted on.
     */
    private String classId = NumericalAnalysisStep4Fragment.class.getSimpleName();

    /**
     * The platform re-creates fragments through a public no-argument constructor; in that case
     * onCreateView fills numericalAnalysisRootFragment from the parent fragment.
     */
    public NumericalAnalysisStep5FragmentParallel() {}

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_5_fragment_parallel, container, false);

        FileLogger.debug(TAG, "I am " + TAG);
        // Only filled when the constructor left it null; if the parent is some other type it stays
        // null and the calls below will throw.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }
        // One detector serves both the read button and the note's next button, so both treat a
        // touch as an action only when the detector reports it.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        content = (ScrollView) rootView.findViewById(R.id.content);

        material3 = (ImageView) rootView.findViewById(R.id.material3);
        material3TV = (TextView) rootView.findViewById(R.id.material3TV);

        rightContent = (LinearLayout) rootView.findViewById(R.id.rightContent);

        tabImageView2 = (ImageView) rootView.findViewById(R.id.tabImageView2);
        tabImageView3 = (ImageView) rootView.findViewById(R.id.tabImageView3);

        // in an IBU analysis the third material and its tab are hidden and the margins removed
        if(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {

            material3.setVisibility(View.GONE);
            material3TV.setVisibility(View.GONE);
            tabImageView3.setVisibility(View.GONE);

            // The cast needs rightContent's parent to be a LinearLayout; setting the params back
            // is what makes the zero margins take effect.
            LinearLayout.LayoutParams rowLayoutParams = (LinearLayout.LayoutParams) rightContent.getLayoutParams();
            rowLayoutParams.setMargins(0,0,0,0);
            rightContent.setLayoutParams(rowLayoutParams);


            // Same as above for tabImageView2, which closes the gap left by the hidden third tab.
            LinearLayout.LayoutParams columnLayoutParams = (LinearLayout.LayoutParams) tabImageView2.getLayoutParams();
            columnLayoutParams.setMargins(0,0,0,0);
            tabImageView2.setLayoutParams(columnLayoutParams);
        }

        // this is the basic alert dialog to invoke when notifying a certain error
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The OK button adds nothing to the default dismiss; alert1 is built once here and reused
        // by the receiver's error branch, which shows it only when it is not already showing.
        builder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alert1 = builder.create();

        // Not cancelable, so the user cannot close it while a reading is in flight; only the
        // receiver's branches dismiss it, after a reading or an error.
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait_analysis));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        containerRL = (RelativeLayout) rootView.findViewById(R.id.containerRL);

        numberSticker1 = (ImageView) rootView.findViewById(R.id.numberSticker1);
        // Sticker shows the one-based number of the sample being read: with getAnalyzedSamples()
        // returning 2 the switch hits case 3 and sets parallel_sticker_full_3. Values outside 1 to
        // 10 leave the layout's own image in place.
        switch (numericalAnalysisRootFragment.getAnalyzedSamples()+1) {
            case 1:
                Drawable d_1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                numberSticker1.setImageDrawable(d_1);
                break;
            case 2:
                Drawable d_2 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                numberSticker1.setImageDrawable(d_2);
                break;
            case 3:
                Drawable d_3 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                numberSticker1.setImageDrawable(d_3);
                break;
            case 4:
                Drawable d_4 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                numberSticker1.setImageDrawable(d_4);
                break;
            case 5:
                Drawable d_5 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                numberSticker1.setImageDrawable(d_5);
                break;
            case 6:
                Drawable d_6 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                numberSticker1.setImageDrawable(d_6);
                break;
            case 7:
                Drawable d_7 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                numberSticker1.setImageDrawable(d_7);
                break;
            case 8:
                Drawable d_8 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                numberSticker1.setImageDrawable(d_8);
                break;
            case 9:
                Drawable d_9 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                numberSticker1.setImageDrawable(d_9);
                break;
            case 10:
                Drawable d_10 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                numberSticker1.setImageDrawable(d_10);
                break;
        }

        titleTV = (TextView) rootView.findViewById(R.id.titleTV);
        // A non-empty step-2 title selects the parallel instruction with the one-based sample
        // number (analyzed 0 gives 1); otherwise the instruction for the no-reagents case is shown
        // without a number.
        if(!"".equals(numericalAnalysisRootFragment.getStep2Title())) {
            titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples()+1));

        } else {
            titleTV.setText(getString(R.string.instruction_2_no_reagents));
        }


        readButton = (Button) rootView.findViewById(R.id.readButton);
        // A touch listener rather than a click listener, so the pressed tint and the tap decision
        // are both handled here.
        readButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Tints the background on press and clears it on release or cancel;
                        // invalidate forces the redraw so the tint change shows at once.
                        v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }

                // If gesture rolls on tile (onTapConfirmed) let's execute the action
                if(gestureDetector.onTouchEvent(event)) {

                    // disable button so that it is no longer touchable (after use it would become red again)
                    readButton.setEnabled(false);
                    // Guarded so a second tap before the reply cannot call show on a dialog that
                    // is already visible.
                    if(!progressDialog.isShowing()) {
                        progressDialog.show();
                    }

                    // if the leds are managed, the led_management command is sent to the board for each led first
                    if(AppConstants.ledManagementEnabled || ((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)) {

                        // get spectrum will be considered true also at a second reading
                        getSpectrum = true;

                        // Called before the LED commands are queued, so whatever it sets up is in
                        // place when the replies start arriving.
                        AppConstants.prepareLedManagement(getActivity());

                        // One command per LED index, with parameter_id as a string: ledCount 3
                        // sends "0", "1" and "2". The spectrum request is not sent here but from
                        // the receiver when a "led_management_on" reply arrives.
                        for (int i = 0; i< AppConstants.ledCount; i++) {
                            HashMap<String, String> parameters = new HashMap<>();
                            parameters.put("parameter_id", i + "");
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", parameters, null, classId);
                        }

                        // otherwise the spectrum is requested directly
                    } else {
                        // Without LED management the whole reading is this one request; the
                        // receiver's spectrum branch then finishes it.
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                    }
                }

                // Returning true consumes every event, so the Button's own click and press
                // handling never runs and the tint above is the only visual feedback.
                return true;
            }

        });

        return rootView;
    }


    /**
     * Handles every "MESSAGE_DELIVERED" broadcast while registered. Spectrum and LED replies are
     * acted on only when their requestor matches classId; the error branches check their own
     * requestor extras before doing anything.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageReceived = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            FileLogger.debug(TAG, "---- RECEIVED MESSAGE : " + messageReceived);

            // The requestor extra is read only after the type matches, so other message types for
            // other requestors fall through to the later branches.
            if (messageReceived.equalsIgnoreCase("spectrum") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {

                // the answer has been consumed, so the last stored answer is reset
                Intent resetLastAnswerIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                // Sent first so the stored answer is cleared before this one is processed;
                // otherwise the NOTIFY_LAST_ANSWER_TO_COMMAND sent from onResume could replay the
                // same spectrum into this receiver.
                LocalBroadcastManager.getInstance(context).sendBroadcast(resetLastAnswerIntent);

                // Only stored here; it reaches the root fragment later, from the note's next tap
                // or from the IBU path.
                readValues = intent.getStringExtra("READ_VALUES");

                AppConstants.handleSpectrumReceived(getActivity());

                // In LED mode the LEDs get another round of commands after the reading, and the
                // reading is finished by the next "led_management_on" reply, which now finds
                // getSpectrum false and takes the else branch there.
                if(AppConstants.ledManagementEnabled || ((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)) {
                    for (int i = 0; i< AppConstants.ledCount; i++) {
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("parameter_id", i+"");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", parameters, null, classId);
                    }

                } else {

                    // IBU readings are stored at once with no note; other analyses show the note
                    // and wait for a tap.
                    if (((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {

                        ibuSkipDisplayPutCuvetteInOvenNote();

                    } else {

                        displayPutCuvetteInOvenNote();
                    }

                    // close the dialog if it was showing
                    try {
                        // Wrapped in try because dismissing can throw if the dialog's window is no
                        // longer attached; the failure is logged and the receiver carries on.
                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch(Exception e) {
                        FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                    }
                }

            } else if (messageReceived.equalsIgnoreCase("led_management_on") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {

                // wait for a certain amount of ms before sending the spectrum() message
                if(getSpectrum) {

                    // Clears getSpectrum only when the request actually goes out, so replies that
                    // arrive during the wait still see true.
                    Runnable runSpectrum = new Runnable() {
                        public void run() {

                            NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);

                            getSpectrum = false;
                        }
                    };

                    FileLogger.debug(TAG, "TESTING LED MANAGEMENT: waiting " + AppConstants.ledWaitMillis + " ms before requesting the spectrum...");
                    // The delay gives the LEDs ledWaitMillis to settle before the spectrum is
                    // taken; onDestroy removes this callback if the fragment goes first.
                    handler.postDelayed(runSpectrum, AppConstants.ledWaitMillis);

                } else {

                    // Same finishing step as the spectrum branch without LED management: store or
                    // show the note, then close the progress dialog.
                    if (((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {

                        ibuSkipDisplayPutCuvetteInOvenNote();

                    } else {

                        displayPutCuvetteInOvenNote();
                    }

                    // close the dialog if it was showing
                    try {
                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch(Exception e) {
                        FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                    }
                }

            } else if (messageReceived.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                String errorCommand = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");

                // Errors for other requestors are ignored here, so several screens can share the
                // broadcast without reacting to each other's failures.
                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {

                    if (errorCommand.equalsIgnoreCase("spectrum")) {

                        FileLogger.error(TAG, "The board could not get a spectrum. Sending the message again.");
                        // A failed spectrum is retried at once with no limit, and the progress
                        // dialog stays open through the retry.
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);

                    } else {

                        // close the dialog if it was showing
                        try {
                            // Any other failed command ends the wait: the dialog is closed and the
                            // generic board error is shown.
                            if(progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch(Exception e) {
                            FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                        }

                        if (alert1 != null && !alert1.isShowing()) {
                            alert1.show();
                        }
                    }
                }


            } else if (messageReceived.equalsIgnoreCase("COMMUNICATION_ERROR") && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                // Communication errors carry their own extras, and the requestor is checked in the
                // branch condition itself, before the failed command is looked at.
                String errorCommand = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                // A failed LED command resends the command for every LED index, not just the one
                // that failed.
                if (errorCommand.equalsIgnoreCase("led_management_on")) {

                    FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                    for (int i = 0; i< AppConstants.ledCount; i++) {
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("parameter_id", i+"");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", parameters, null, classId);
                    }

                } else if (errorCommand.equalsIgnoreCase("spectrum")) {

                    // A failed spectrum request is resent once per error, with the progress dialog
                    // still open.
                    FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                    NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);

                } else {

                    // close the dialog if it was showing
                    try {
                        // For any other command the wait ends here, even though nothing has been
                        // read.
                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch(Exception e) {
                        FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                    }

                    // communicationErrorShown is a static field of AppConstants. Through this
                    // check, only one communication error dialog is opened until it is dismissed
                    // in any way, which clears the flag.
                    if (!AppConstants.communicationErrorShown) {
                        AppConstants.communicationErrorShown = true;

                        // Built fresh each time, unlike alert1, so the OK and dismiss listeners
                        // below can clear the shared flag.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder
                                .setMessage(R.string.communication_error)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The dismiss listener below also clears the flag; this
                                        // click handler covers the OK path explicitly.
                                        AppConstants.communicationErrorShown = false;
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Fires on every kind of dismissal, including back and outside
                                // taps, so the flag cannot stay set once the dialog is gone.
                                AppConstants.communicationErrorShown = false;
                            }
                        });
                        dialog.show();
                    }
                }
            }
        }
    };


    /**
     * onCreateView dereferences numericalAnalysisRootFragment, which this constructor sets. With
     * the no-argument constructor, onCreateView takes it from the parent fragment.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep5FragmentParallel(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        // Set before onCreateView, which then skips the lookup through getParentFragment.
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }


    /**
     * Lays the note for the current sample over containerRL; its next button hands readValues to
     * the root fragment and either advances to the next sample or, when all are done, just removes
     * the note.
     */
    private void displayPutCuvetteInOvenNote() {

        // Inflated without a parent, then added on top of containerRL's existing children, so it
        // covers the read screen until removed.
        final View auxiliaryView = LayoutInflater.from(getActivity()).inflate(R.layout.numerical_analysis_step_5_note_parallel_fragment, null, false);

        containerRL.addView(auxiliaryView);
        // Stored in the field so removeContainerRL can find and remove the same overlay from
        // outside.
        view = auxiliaryView;

        // Scrolls the content back to the top so the note is seen from its start.
        content.scrollTo(0, 0);

        TextView topTitleTV = (TextView) auxiliaryView.findViewById(R.id.topTitle);
        // Uses the same one-based sample number as the read screen title.
        topTitleTV.setText(getString(R.string.step5_parallel_note, numericalAnalysisRootFragment.getAnalyzedSamples()+1));

        Button nextButton = (Button) auxiliaryView.findViewById(R.id.nextButton);
        FileLogger.debug(TAG, "YEAHYEAH: 1 in displayPutCuvetteInOvenNote numericalAnalysisRootFragment.getAnalyzedSamples() = " + numericalAnalysisRootFragment.getAnalyzedSamples());

        // Looked up inside the overlay: the id matches the read screen's sticker, but this is a
        // different view from the numberSticker1 field.
        final ImageView noteSticker = (ImageView) auxiliaryView.findViewById(R.id.numberSticker1);
        // Same mapping as in onCreateView: getAnalyzedSamples() of 0 shows
        // parallel_sticker_full_1, and values past 10 leave the overlay's own image.
        switch (numericalAnalysisRootFragment.getAnalyzedSamples()+1) {
            case 1:
                Drawable d_1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                noteSticker.setImageDrawable(d_1);
                break;
            case 2:
                Drawable d_2 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                noteSticker.setImageDrawable(d_2);
                break;
            case 3:
                Drawable d_3 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                noteSticker.setImageDrawable(d_3);
                break;
            case 4:
                Drawable d_4 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                noteSticker.setImageDrawable(d_4);
                break;
            case 5:
                Drawable d_5 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                noteSticker.setImageDrawable(d_5);
                break;
            case 6:
                Drawable d_6 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                noteSticker.setImageDrawable(d_6);
                break;
            case 7:
                Drawable d_7 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                noteSticker.setImageDrawable(d_7);
                break;
            case 8:
                Drawable d_8 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                noteSticker.setImageDrawable(d_8);
                break;
            case 9:
                Drawable d_9 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                noteSticker.setImageDrawable(d_9);
                break;
            case 10:
                Drawable d_10 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                noteSticker.setImageDrawable(d_10);
                break;
        }

        // Same tint and tap handling as the read button; the action runs only on a tap the
        // detector reports.
        nextButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }

                // If gesture rolls on tile (onTapConfirmed) let's execute the action
                if (gestureDetector.onTouchEvent(event)) {

                    // Marks the current sample in the left section as "A2" for IBU and "A1"
                    // otherwise, then recolors that slot.
                    if(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
                        ((ExecutorActivity) getActivity()).setLeftSectionDetail(numericalAnalysisRootFragment.getAnalyzedSamples(), "A2");
                    } else {
                        ((ExecutorActivity) getActivity()).setLeftSectionDetail(numericalAnalysisRootFragment.getAnalyzedSamples(), "A1");
                    }

                    ((ExecutorActivity) getActivity()).setLeftSectionColor(numericalAnalysisRootFragment.getAnalyzedSamples());
                    // The reading reaches the root fragment here, after the slot has been marked
                    // and before the sample count is compared with the total.
                    numericalAnalysisRootFragment.receivedReadValues(readValues);

                    // now set the fragment to visually add the new result
                    if(numericalAnalysisRootFragment.getAnalyzedSamples() < numericalAnalysisRootFragment.getSamplesNumber()) {

                        FileLogger.debug(TAG, "YEAHYEAH: displayPutCuvetteInOvenNote writing A1 in slot " + (numericalAnalysisRootFragment.getAnalyzedSamples()-1) + " and only coloring slot " + numericalAnalysisRootFragment.getAnalyzedSamples());
                        FileLogger.debug(TAG, "YEAHYEAH: in displayPutCuvetteInOvenNote numericalAnalysisRootFragment.getAnalyzedSamples() = " + numericalAnalysisRootFragment.getAnalyzedSamples());

                        // Called before the left section and title are updated, which then read
                        // getAnalyzedSamples() again.
                        numericalAnalysisRootFragment.specifySamplesNumber();

                        // Non-IBU analyses clear the detail text of the next slot before coloring
                        // it; in IBU only the color changes.
                        if(!((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
                            ((ExecutorActivity) getActivity()).setLeftSectionDetail(numericalAnalysisRootFragment.getAnalyzedSamples(), "");
                        }
                        ((ExecutorActivity) getActivity()).setLeftSectionColor(numericalAnalysisRootFragment.getAnalyzedSamples());

                        if(!"".equals(numericalAnalysisRootFragment.getStep2Title())) {
                            titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples()+1));

                        } else {
                            titleTV.setText(getString(R.string.instruction_2_no_reagents));
                        }

                        // Refreshes the read screen's own sticker for the next sample; the
                        // overlay's sticker goes with the overlay.
                        switch (numericalAnalysisRootFragment.getAnalyzedSamples()+1) {
                            case 1:
                                Drawable d_1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                                numberSticker1.setImageDrawable(d_1);
                                break;
                            case 2:
                                Drawable d_2 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                                numberSticker1.setImageDrawable(d_2);
                                break;
                            case 3:
                                Drawable d_3 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                                numberSticker1.setImageDrawable(d_3);
                                break;
                            case 4:
                                Drawable d_4 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                                numberSticker1.setImageDrawable(d_4);
                                break;
                            case 5:
                                Drawable d_5 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                                numberSticker1.setImageDrawable(d_5);
                                break;
                            case 6:
                                Drawable d_6 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                                numberSticker1.setImageDrawable(d_6);
                                break;
                            case 7:
                                Drawable d_7 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                                numberSticker1.setImageDrawable(d_7);
                                break;
                            case 8:
                                Drawable d_8 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                                numberSticker1.setImageDrawable(d_8);
                                break;
                            case 9:
                                Drawable d_9 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                                numberSticker1.setImageDrawable(d_9);
                                break;
                            case 10:
                                Drawable d_10 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                                numberSticker1.setImageDrawable(d_10);
                                break;
                        }
                    }

                    // enable the read button again for the next sample
                    readButton.setEnabled(true);

                    // Removes this overlay and clears the field so removeContainerRL does nothing
                    // for a note that is gone.
                    containerRL.removeView(auxiliaryView);
                    view = null;
                }

                return true;
            }
        });
    }


    /**
     * Registers the receiver at most once, then asks for the last answer stored for classId so a
     * reply that came in while unregistered is delivered again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!broadcastReceiverIsregistered) {

            FileLogger.debug(TAG, "TESTING NOTIF. REGISTERING IN onResume()");

            // register the mMessageSentToBroker BroadcastReceiver for the messages delivered by the board
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
            broadcastReceiverIsregistered = true;

            // now that it has been registered, ask for the last answer received for this requestor
            FileLogger.debug(TAG, "TESTING NOTIF. sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            // Sent after registering, because the replayed answer arrives through the same
            // "MESSAGE_DELIVERED" receiver.
            Intent resetLastAnswerIntent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            resetLastAnswerIntent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(resetLastAnswerIntent);
        }
    }


    /**
     * Unregisters before super.onStop so no broadcast reaches the receiver once the fragment has
     * stopped.
     */
    @Override
    public void onStop() {

        if (broadcastReceiverIsregistered) {
            FileLogger.debug(TAG, "TESTING NOTIF. UNREGISTERING IN onStop()");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
            broadcastReceiverIsregistered = false;
        }

        super.onStop();
    }


    /**
     * Drops the pending delayed spectrum request so it cannot run after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Closes an open note from outside with the same left-section, title and sticker updates as
     * the note's next button, but without calling receivedReadValues. Does nothing when no note is
     * showing.
     */
    public void removeContainerRL() {
        try {
            // Both fields are checked so the call is harmless before onCreateView or when no note
            // is attached.
            if (containerRL != null & view != null) {
                if(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
                    ((ExecutorActivity) getActivity()).setLeftSectionDetail(numericalAnalysisRootFragment.getAnalyzedSamples(), "A2");
                } else {
                    ((ExecutorActivity) getActivity()).setLeftSectionDetail(numericalAnalysisRootFragment.getAnalyzedSamples(), "A1");
                }
                ((ExecutorActivity) getActivity()).setLeftSectionColor(numericalAnalysisRootFragment.getAnalyzedSamples());

                // now set the fragment to visually add the new result
                if(numericalAnalysisRootFragment.getAnalyzedSamples() < numericalAnalysisRootFragment.getSamplesNumber()) {

                    FileLogger.debug(TAG, "YEAHYEAH: displayPutCuvetteInOvenNote writing A1 in slot " + (numericalAnalysisRootFragment.getAnalyzedSamples()-1) + " and only coloring slot " + numericalAnalysisRootFragment.getAnalyzedSamples());
                    FileLogger.debug(TAG, "YEAHYEAH: in displayPutCuvetteInOvenNote numericalAnalysisRootFragment.getAnalyzedSamples() = " + numericalAnalysisRootFragment.getAnalyzedSamples());

                    // As in the next button: update the count first, then read it again for the
                    // left section, title and sticker.
                    numericalAnalysisRootFragment.specifySamplesNumber();

                    if(!((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
                        ((ExecutorActivity) getActivity()).setLeftSectionDetail(numericalAnalysisRootFragment.getAnalyzedSamples(), "");
                    }
                    ((ExecutorActivity) getActivity()).setLeftSectionColor(numericalAnalysisRootFragment.getAnalyzedSamples());

                    if(!"".equals(numericalAnalysisRootFragment.getStep2Title())) {
                        titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples()+1));

                    } else {
                        titleTV.setText(getString(R.string.instruction_2_no_reagents));
                    }

                    switch (numericalAnalysisRootFragment.getAnalyzedSamples()+1) {
                        case 1:
                            Drawable d_1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                            numberSticker1.setImageDrawable(d_1);
                            break;
                        case 2:
                            Drawable d_2 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                            numberSticker1.setImageDrawable(d_2);
                            break;
                        case 3:
                            Drawable d_3 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                            numberSticker1.setImageDrawable(d_3);
                            break;
                        case 4:
                            Drawable d_4 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                            numberSticker1.setImageDrawable(d_4);
                            break;
                        case 5:
                            Drawable d_5 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                            numberSticker1.setImageDrawable(d_5);
                            break;
                        case 6:
                            Drawable d_6 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                            numberSticker1.setImageDrawable(d_6);
                            break;
                        case 7:
                            Drawable d_7 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                            numberSticker1.setImageDrawable(d_7);
                            break;
                        case 8:
                            Drawable d_8 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                            numberSticker1.setImageDrawable(d_8);
                            break;
                        case 9:
                            Drawable d_9 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                            numberSticker1.setImageDrawable(d_9);
                            break;
                        case 10:
                            Drawable d_10 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                            numberSticker1.setImageDrawable(d_10);
                            break;
                    }
                }

                // Re-enables the read button that the tap disabled, then drops the overlay and
                // clears the field.
                readButton.setEnabled(true);
                containerRL.removeView(view);
                view = null;
            }
        } catch (Exception e) {
            // Any failure is printed rather than thrown, so callers never see an exception from
            // this method.
            e.printStackTrace();
        }
    }


    /**
     * Visibility brings in the receiver and refreshes the left section; hiding removes the
     * receiver so replies to this requestor are not handled while another page is shown.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        FileLogger.debug(TAG, "In step5FragmentParallel setUserVisibleHint");

        if (visible) {
            // The activity and getString need the fragment to be attached; without that only the
            // receiver lines below run.
            if(isAdded()){
                ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_3_7));
                // Refreshes the count before the current slot's detail and color are set from it.
                numericalAnalysisRootFragment.specifySamplesNumber();
                FileLogger.debug(TAG, "YEAHYEAH: only coloring slot " + numericalAnalysisRootFragment.getAnalyzedSamples());
                if(!((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
                    ((ExecutorActivity) getActivity()).setLeftSectionDetail(numericalAnalysisRootFragment.getAnalyzedSamples(), "");
                }
                ((ExecutorActivity) getActivity()).setLeftSectionColor(numericalAnalysisRootFragment.getAnalyzedSamples());
            }
            // Unlike onResume, no last-answer request is sent here; the flag stops a second
            // registration when both paths run.
            if (!broadcastReceiverIsregistered) {
                FileLogger.debug(TAG, "TESTING NOTIF. REGISTERING IN setUserVisibleHint()");

                // register the mMessageSentToBroker BroadcastReceiver for the messages delivered by the board
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
                broadcastReceiverIsregistered = true;
            }
        } else {
            // Guarded by the flag so unregistering a receiver that onStop already removed is not
            // attempted.
            if (broadcastReceiverIsregistered) {
                FileLogger.debug(TAG, "TESTING NOTIF. mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                broadcastReceiverIsregistered = false;
            }
        }
    }


    // used in the IBU analysis: stores the reading and updates the screen without showing the note
    private void ibuSkipDisplayPutCuvetteInOvenNote() {

        // Only called from the receiver's IBU branches, so here the slot is marked "A2".
        if(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
            ((ExecutorActivity) getActivity()).setLeftSectionDetail(numericalAnalysisRootFragment.getAnalyzedSamples(), "A2");
        } else {
            ((ExecutorActivity) getActivity()).setLeftSectionDetail(numericalAnalysisRootFragment.getAnalyzedSamples(), "A1");
        }

        ((ExecutorActivity) getActivity()).setLeftSectionColor(numericalAnalysisRootFragment.getAnalyzedSamples());
        // The reading goes to the root fragment right away, since no note waits for a tap in this
        // path.
        numericalAnalysisRootFragment.receivedReadValues(readValues);

        // now set the fragment to visually add the new result
        if(numericalAnalysisRootFragment.getAnalyzedSamples() < numericalAnalysisRootFragment.getSamplesNumber()) {

            FileLogger.debug(TAG, "YEAHYEAH: displayPutCuvetteInOvenNote writing A1 in slot " + (numericalAnalysisRootFragment.getAnalyzedSamples()-1) + " and only coloring slot " + numericalAnalysisRootFragment.getAnalyzedSamples());
            FileLogger.debug(TAG, "YEAHYEAH: in displayPutCuvetteInOvenNote numericalAnalysisRootFragment.getAnalyzedSamples() = " + numericalAnalysisRootFragment.getAnalyzedSamples());

            numericalAnalysisRootFragment.specifySamplesNumber();

            if(!((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
                ((ExecutorActivity) getActivity()).setLeftSectionDetail(numericalAnalysisRootFragment.getAnalyzedSamples(), "");
            }
            ((ExecutorActivity) getActivity()).setLeftSectionColor(numericalAnalysisRootFragment.getAnalyzedSamples());

            if(!"".equals(numericalAnalysisRootFragment.getStep2Title())) {
                titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples()+1));

            } else {
                titleTV.setText(getString(R.string.instruction_2_no_reagents));
            }

            switch (numericalAnalysisRootFragment.getAnalyzedSamples()+1) {
                case 1:
                    Drawable d_1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                    numberSticker1.setImageDrawable(d_1);
                    break;
                case 2:
                    Drawable d_2 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                    numberSticker1.setImageDrawable(d_2);
                    break;
                case 3:
                    Drawable d_3 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                    numberSticker1.setImageDrawable(d_3);
                    break;
                case 4:
                    Drawable d_4 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                    numberSticker1.setImageDrawable(d_4);
                    break;
                case 5:
                    Drawable d_5 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                    numberSticker1.setImageDrawable(d_5);
                    break;
                case 6:
                    Drawable d_6 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                    numberSticker1.setImageDrawable(d_6);
                    break;
                case 7:
                    Drawable d_7 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                    numberSticker1.setImageDrawable(d_7);
                    break;
                case 8:
                    Drawable d_8 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                    numberSticker1.setImageDrawable(d_8);
                    break;
                case 9:
                    Drawable d_9 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                    numberSticker1.setImageDrawable(d_9);
                    break;
                case 10:
                    Drawable d_10 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                    numberSticker1.setImageDrawable(d_10);
                    break;
            }
        }

        // enable the read button again for the next sample
        readButton.setEnabled(true);
    }
}
