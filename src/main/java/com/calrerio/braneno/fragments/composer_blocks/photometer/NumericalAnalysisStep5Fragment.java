/*
 * Shows step 5 of a numerical analysis: a title, up to three material images with labels per page,
 * and a next button that pages through longer lists before asking the parent root fragment to move
 * on. onCreateView reads the title, image names and label names from the root fragment, resolves
 * them by name as string and drawable resources, and wires touch listeners that treat only single
 * taps as presses. With more than three images, continueMoreThan3Images consumes the lists three
 * at a time and refills them from backup copies on the last page. For IBU analyses the first next
 * tap also builds a countdown through resetTimer and shows its overlay, which the start and skip
 * buttons then drive. Ethanol dilution adds an intro panel that the first next tap swaps for the
 * main content.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.analysis.SingleTapListener;
import app.analysis.AppConstants;
import app.analysis.FileLogger;

public class NumericalAnalysisStep5Fragment extends Fragment{
    private String TAG = "NumericalAnalysisStep5Fragment";
    /**
     * Root fragment that supplies this step's data and page navigation; onCreateView and every
     * listener dereference it, so it must come from the constructor or from the parent fragment.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private RelativeLayout containerLL;
    private LinearLayout mainContainer, ethanolContainer1;
    private TextView title, titleTV, timerValue, material1TV, material2TV, material3TV, ethanolDescription1;
    private ScrollView content, contentIbuTimer;
    private Button nextButton, startTimerButton;
    private ImageButton skipTimerButton;
    private String step5Title;
    /**
     * Resource names read from the root fragment. In the paging case continueMoreThan3Images
     * removes entries from their head, so indexes 0 to 2 always hold the page on screen.
     */
    private ArrayList<String> step5ImagesResources, labelsResources;
    /**
     * Copies taken in onCreateView before any removal, used to refill the working lists after the
     * last page so the next pass starts again from the full set.
     */
    private ArrayList<String> step5ImagesResourcesBackup, labelsResourcesBackup;
    private LinearLayout samplesComment;
    private GestureDetector gestureDetector;
    private ImageView material1, material2, material3;
    /**
     * pagesNumber is the count of three-image pages and currentPage the one on screen, both
     * counted from 1; they stay at 1 when there are three or fewer images.
     */
    private int pagesNumber = 1;
    private int currentPage = 1;
    /**
     * Set once the IBU timer overlay has been built and shown in this pass, so later next taps do
     * not rebuild it; cleared when the last page is left.
     */
    private boolean alreadyDisplayedTimer = false;
    private ProgressBar progressBar;
    private CountDownTimer countDownTimer;
    private ObjectAnimator timerBarAnimation;
    /**
     * timerDuration is the countdown length in milliseconds from the root fragment;
     * currentTimerValue is the elapsed part, which resetTimer always sets to 0.
     */
    private int timerDuration;
    private int currentTimerValue;
    private RelativeLayout circleBackground;
    /**
     * 1 while the ethanol dilution intro panel is showing, 2 after the first next tap has swapped
     * in the main container.
     */
    private int currentVisiblePage = 1;
    /**
     * Guard flags for the timer buttons: started blocks a second start and stopped blocks a second
     * skip; resetTimer clears both and onFinish clears only started.
     */
    private boolean timersAlreadyStopped = false;
    private boolean timersAlreadyStarted = false;

    /**
     * Receives the root fragment directly; the lint suppression covers this non-default
     * constructor, which the system does not use when it recreates the fragment.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep5Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }


    /**
     * Used when the fragment is recreated without arguments; onCreateView then recovers the root
     * fragment from the parent fragment.
     */
    public NumericalAnalysisStep5Fragment() {
        super();
    }

    /**
     * Builds the view in a fixed order: resolve the root fragment, read its data and take the
     * backups, set the title, fill the first three images and labels, then install listeners,
     * whose set depends on whether paging is needed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.numerical_analysis_step_5_fragment, container, false);

        FileLogger.debug(TAG, "I am " + TAG);
        // Only fills the reference when the constructor left it null, so a root fragment passed in
        // directly takes precedence over the parent lookup.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }

        // gesture detector:
        // handles only single tap events
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        // The two scroll areas: the main step content, and the IBU timer overlay that resetTimer
        // fills and onFinish hides.
        content = (ScrollView) root.findViewById(R.id.content);
        contentIbuTimer = (ScrollView) root.findViewById(R.id.contentIbuTimer);
        startTimerButton = (Button) root.findViewById(R.id.startTimerButton);

        // These three values drive every later step of this method, so the root fragment must be
        // set by this point.
        step5Title = numericalAnalysisRootFragment.getStep5Title();
        step5ImagesResources = numericalAnalysisRootFragment.getStep5ImagesResources();
        labelsResources = numericalAnalysisRootFragment.getStep5LabelsResources();

        // The copies must exist before any listener runs, because continueMoreThan3Images removes
        // items from the working lists in place.
        step5ImagesResourcesBackup = new ArrayList<String>();
        labelsResourcesBackup = new ArrayList<String>();
        step5ImagesResourcesBackup.addAll(step5ImagesResources);
        labelsResourcesBackup.addAll(labelsResources);

        mainContainer = (LinearLayout) root.findViewById(R.id.mainContainer);
        ethanolContainer1 = (LinearLayout) root.findViewById(R.id.ethanolContainer1);
        ethanolDescription1 = (TextView) root.findViewById(R.id.ethanolDescription1);

        title = (TextView) root.findViewById(R.id.title);
        // IBU analyses hide the title, though it is still filled below.
        if(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {

            title.setVisibility(View.GONE);
        }

        // An empty title name falls back to a generic sample label numbered from the root
        // fragment's count, e.g. 2 analyzed samples gives sample 3.
        if("".equals(step5Title)) {
            title.setText((getString(R.string.sample) + " " +  (numericalAnalysisRootFragment.getAnalyzedSamples() + 1) ));
        } else {
            // we are going to put numericalAnalysisRootFragment.getAnalyzedSamples() + 1

            if(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL) &&
                    (AppConstants.ETHANOL_HANDLING_ENABLED)) {

                // In dilution mode the intro panel replaces the main container until the first
                // next tap; its text carries the same sample number counted from 1.
                if("dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod())) {
                    currentVisiblePage = 1;

                    ethanolDescription1.setText(getString(R.string.ethanol_title_1, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                    ethanolContainer1.setVisibility(View.VISIBLE);
                    mainContainer.setVisibility(View.GONE);
                }

            }
            // we check if %1$d is contained in the string resource, meaning that we have to format it
            String titleTmp = getString(getResources().getIdentifier(step5Title, "string", getActivity().getPackageName()));
            // step5Title is a string resource name resolved at run time; a literal %1$d is
            // replaced by plain text substitution rather than formatting, e.g. a count of 0 puts 1
            // in its place.
            if(titleTmp.contains("%1$d")) {
                String value = "" + (numericalAnalysisRootFragment.getAnalyzedSamples() + 1);
                title.setText(titleTmp.replace("%1$d", value));
            } else {
                // Without the placeholder the resource text is shown unchanged.
                title.setText(getString(getResources().getIdentifier(step5Title, "string", getActivity().getPackageName())));
            }

        }

        material1 = (ImageView)root.findViewById(R.id.material1);
        material2 = (ImageView)root.findViewById(R.id.material2);
        material3 = (ImageView)root.findViewById(R.id.material3);

        material1TV = (TextView) root.findViewById(R.id.material1TV);
        material2TV = (TextView) root.findViewById(R.id.material2TV);
        material3TV = (TextView) root.findViewById(R.id.material3TV);

        // with ethanol dilution the second image gets a fixed width
        if(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL) &&
                (AppConstants.ETHANOL_HANDLING_ENABLED)) {

            if("dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod())) {

                // Converts dp to pixels with the display density, e.g. density 2.0 gives 160
                // pixels for the 80 dp width below.
                final float scale = getResources().getDisplayMetrics().density;


                int newSizeDp = 80; // 80 dp
                material2.getLayoutParams().width = (int) (newSizeDp * scale);

            }
        }

        samplesComment = (LinearLayout) root.findViewById(R.id.samplesComment);

        nextButton = (Button) root.findViewById(R.id.nextButton);

        // More than three images need paging and, for IBU, the timer views, so this branch wires
        // the start, skip and next buttons; the else branch wires only next.
        if(step5ImagesResources.size() > 3) {

            // the images are shown three per page
            pagesNumber = (int) Math.ceil(step5ImagesResources.size()/3f);

            // pagesNumber above is ceil(size / 3), e.g. 7 images give 3 pages holding 3, 3 and 1.
            // Because size exceeds three here, all three image checks pass on this first page.
            if(step5ImagesResources.size() > 0) {
                try {
                    // Names resolve as drawable resources in the app's own package; any exception
                    // here is logged and the view keeps its previous image.
                    int imageResource = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
                    material1.setImageResource(imageResource);
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                }

            } else {
                material1.setVisibility(View.GONE);
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }

            if(step5ImagesResources.size() > 1) {
                try {
                    int imageResource = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
                    material2.setImageResource(imageResource);
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                }
            } else {
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }

            if(step5ImagesResources.size() > 2) {
                try {
                    int imageResource = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
                    material3.setImageResource(imageResource);

                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
                }
            } else {
                material3.setVisibility(View.GONE);
            }

            // Labels are checked apart from images, so a shorter label list hides the trailing
            // text views while the images stay.
            if(labelsResources.size() > 0) {

                try {
                    material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 1 string resource");
                }
            } else {
                material1TV.setVisibility(View.GONE);
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }

            if(labelsResources.size() > 1) {
                try {
                    material2TV.setText(getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName())));
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
                }
            } else {
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }

            if(labelsResources.size() > 2) {
                try {
                    material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
                }
            } else {
                material3TV.setVisibility(View.GONE);
            }

            // The timer views are looked up only in this branch, so resetTimer and the start and
            // skip listeners depend on it having run.
            progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
            timerValue = (TextView) root.findViewById(R.id.timerValue);
            skipTimerButton = (ImageButton) root.findViewById(R.id.skipTimerButton);

            titleTV = (TextView) root.findViewById(R.id.titleTV);
            containerLL = (RelativeLayout) root.findViewById(R.id.containerLL);
            circleBackground = (RelativeLayout) root.findViewById(R.id.circleBackground);

            // Start works once per pass; the animator and countdown it starts are created by
            // resetTimer, which must run first.
            startTimerButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {


                    // The press tint is set and cleared by hand because returning true below
                    // consumes every event, so the button's own pressed state and click handling
                    // never run.
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            ((Button) v).getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }


                    // Only events the detector reports as a single tap count as a press, so a drag
                    // or long press on the button does nothing.
                    if (gestureDetector.onTouchEvent(e)) {
                        // single tap detected

                        if(!timersAlreadyStarted) {

                            timerBarAnimation.start();
                            countDownTimer.start();

                            timersAlreadyStopped = false;
                            timersAlreadyStarted = true;
                        } else {
                            // A second start while the timers run only shows a short notice in
                            // white text.
                            Snackbar snackbar = Snackbar
                                    .make(containerLL, R.string.timers_already_started, Snackbar.LENGTH_SHORT);

                            View snackBarView = snackbar.getView();
                            TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);

                            snackbar.show();
                        }

                    }

                    return true;
                }
            });

            // Skip asks for confirmation first; a confirmed skip ends the countdown as if it had
            // run out.
            skipTimerButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {


                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageButton) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            ((ImageButton) v).getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }




                    if (gestureDetector.onTouchEvent(e)) {
                        // single tap detected




                        if(!timersAlreadyStopped) {
                            // The button is disabled while the dialog is open, so a second tap
                            // cannot open another dialog. Either answer re-enables it once the
                            // dialog closes.
                            skipTimerButton.setEnabled(false);

                            // we need to prompt the stop question to the user
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            // The dialog cannot be dismissed by back or outside taps, so one of
                            // its two buttons always runs and re-enables the skip button.
                            builder.setCancelable(false)
                                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers))
                                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {


                                            // onFinish is called by hand after cancel because
                                            // cancel alone does not invoke it; this hides the
                                            // overlay and clears started, while the stopped flag
                                            // then blocks a repeat skip until resetTimer runs.
                                            if(timerBarAnimation != null) {
                                                timerBarAnimation.cancel();
                                            }
                                            if(countDownTimer != null) {
                                                countDownTimer.cancel();
                                                countDownTimer.onFinish();
                                            }

                                            timersAlreadyStopped = true;
                                            skipTimerButton.setEnabled(true);
                                        }
                                    }).setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    skipTimerButton.setEnabled(true);
                                    dialog.dismiss();
                                }
                            }).create().show();
                            } else {
                                // A skip after the timers were stopped only shows a notice.
                                Snackbar snackbar = Snackbar
                                        .make(containerLL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);

                                View snackBarView = snackbar.getView();
                                TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(Color.WHITE);

                                snackbar.show();
                            }

                    }

                    return true;
                }
            });

            // Next in the paging case: IBU first builds and shows the timer, ethanol dilution
            // first leaves the intro panel, and otherwise each tap advances one page or leaves the
            // step.
            nextButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {


                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            ((Button) v).getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }


                    // here there is a special case to check
                    if (gestureDetector.onTouchEvent(e)) {
                        // single tap detected

                        if(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {

                            // The timer is built only on the first next tap of a pass; that same
                            // tap then continues to the checks below and still reaches the paging
                            // call.
                            if(!alreadyDisplayedTimer) {
                                resetTimer();


                                // The overlay is shown only after resetTimer has set its texts and
                                // views; onFinish hides it again.
                                contentIbuTimer.setVisibility(View.VISIBLE);

                                alreadyDisplayedTimer = true;
                            }

                        }

                        if(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL) &&
                                (AppConstants.ETHANOL_HANDLING_ENABLED)) {

                            if("dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod())) {

                                // The first tap only swaps the intro panel for the main content;
                                // paging starts from the second tap.
                                if(currentVisiblePage < 2) {
                                    ethanolContainer1.setVisibility(View.GONE);
                                    mainContainer.setVisibility(View.VISIBLE);
                                    currentVisiblePage++;

                                } else {
                                    continueMoreThan3Images();
                                }
                            } else {
                                continueMoreThan3Images();
                            }
                        } else {
                            continueMoreThan3Images();
                        }
                    }

                    return true;
                }
            });


        } else {

            // Three or fewer images fit on one page; a missing image hides its slot and every slot
            // after it, e.g. 2 images hide only material3.
            if(step5ImagesResources.size() > 0) {
                try {
                    int imageResource = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
                    material1.setImageResource(imageResource);
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                }

            } else {
                material1.setVisibility(View.GONE);
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }

            if(step5ImagesResources.size() > 1) {
                try {
                    int imageResource = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
                    material2.setImageResource(imageResource);
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                }
            } else {
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }

            if(step5ImagesResources.size() > 2) {
                try {
                    int imageResource = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
                    material3.setImageResource(imageResource);

                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
                }
            } else {
                material3.setVisibility(View.GONE);
            }

            // Labels follow the same rule independently, e.g. one label hides material2TV and
            // material3TV.
            if(labelsResources.size() > 0) {

                try {
                    material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 1 string resource");
                }
            } else {
                material1TV.setVisibility(View.GONE);
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }

            if(labelsResources.size() > 1) {
                try {
                    material2TV.setText(getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName())));
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
                }
            } else {
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }

            if(labelsResources.size() > 2) {
                try {
                    material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
                }
            } else {
                material3TV.setVisibility(View.GONE);
            }

            // Next without paging: after the optional ethanol intro, one tap leaves the step
            // through the root fragment.
            nextButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {



                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            ((Button) v).getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }


                    if (gestureDetector.onTouchEvent(e)) {
                        // single tap detected

                        if(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL) &&
                                (AppConstants.ETHANOL_HANDLING_ENABLED)) {

                            if("dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod())) {

                                if(currentVisiblePage < 2) {
                                    ethanolContainer1.setVisibility(View.GONE);
                                    mainContainer.setVisibility(View.VISIBLE);
                                    currentVisiblePage++;

                                } else {
                                    // The second tap in dilution mode leaves the step; the scroll
                                    // position is reset to the top afterwards.
                                    numericalAnalysisRootFragment.goToNextPage();

                                    content.scrollTo(0,0);
                                }
                            } else {
                                numericalAnalysisRootFragment.goToNextPage();

                                content.scrollTo(0,0);
                            }
                        } else {
                            numericalAnalysisRootFragment.goToNextPage();

                            content.scrollTo(0,0);
                        }

                    }

                    return true;
                }
            });


            // The samples comment is shown only for the two hydrolization analyses.
            if(!AppConstants.HYDROLIZATION_ANALYSIS.equals(((ExecutorActivity)getActivity()).getCurrentAnalysis())
                    &&
                    !AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(((ExecutorActivity)getActivity()).getCurrentAnalysis())) {
                samplesComment.setVisibility(View.GONE);
            } else {
                samplesComment.setVisibility(View.VISIBLE);
            }

        }

        // When the root fragment reports it is recovering a past analysis, this step asks it to
        // reset that state once the view is built.
        if(numericalAnalysisRootFragment.isRecoveringAnalysis()) {

            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        return root;
    }

    /**
     * Updates the activity's step label whenever this page becomes visible; isAdded guards
     * getString and getActivity, which need an attached fragment.
     */
    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint(menuVisible);
        FileLogger.debug(TAG, "In step5 setUserVisibleHint");
        if (menuVisible && isAdded()) {
            ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_4_7));
        }
    }

    /**
     * Advances the paged material list by one page or, on the last page, restores the lists and
     * leaves the step. With 7 images, taps on pages 1 and 2 each drop three items and show the
     * next ones, and the tap on page 3 resets and calls goToNextPage.
     */
    private void continueMoreThan3Images() {

        // The samples comment visibility is set whenever a tap is handled on the first page,
        // visible only for the hydrolization analyses.
        if(currentPage == 1) {
            if(AppConstants.HYDROLIZATION_ANALYSIS.equals(((ExecutorActivity)getActivity()).getCurrentAnalysis())
                    ||
                    AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(((ExecutorActivity)getActivity()).getCurrentAnalysis())) {
                samplesComment.setVisibility(View.VISIBLE);
            } else {
                samplesComment.setVisibility(View.GONE);
            }
        }
        // On the last page the lists are refilled from the backups and paging returns to page 1
        // before navigating, so coming back to this step starts from the first images and the IBU
        // timer can be built again.
        if(currentPage == pagesNumber) {

            pagesNumber = 1;
            currentPage = 1;
            step5ImagesResources.clear();
            labelsResources.clear();
            step5ImagesResources.addAll(step5ImagesResourcesBackup);
            labelsResources.addAll(labelsResourcesBackup);
            alreadyDisplayedTimer = false;

            numericalAnalysisRootFragment.goToNextPage();

            content.scrollTo(0,0);
        } else {
            // remove the three items already shown and display the following ones
            if(step5ImagesResources.size() > 0) { step5ImagesResources.remove(0); } // 0
            if(step5ImagesResources.size() > 0) { step5ImagesResources.remove(0); } // 1
            if(step5ImagesResources.size() > 0) { step5ImagesResources.remove(0); } // 2
            if(labelsResources.size() > 0)      { labelsResources.remove(0); } // 0
            if(labelsResources.size() > 0)      { labelsResources.remove(0); } // 1
            if(labelsResources.size() > 0)      { labelsResources.remove(0); } // 2

            currentPage++;


            // This fill repeats the one in onCreateView; on a short last page unused slots are
            // hidden, e.g. 7 images leave one on page 3, so material2 and material3 are set GONE.
            if(step5ImagesResources.size() > 0) {
                try {
                    int imageResource = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
                    material1.setImageResource(imageResource);
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                }

            } else {
                material1.setVisibility(View.GONE);
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }

            if(step5ImagesResources.size() > 1) {
                try {
                    int imageResource = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
                    material2.setImageResource(imageResource);
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                }
            } else {
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }

            if(step5ImagesResources.size() > 2) {
                try {
                    int imageResource = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
                    material3.setImageResource(imageResource);

                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
                }
            } else {
                material3.setVisibility(View.GONE);
            }

            if(labelsResources.size() > 0) {

                try {
                    material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 1 string resource");
                }
            } else {
                material1TV.setVisibility(View.GONE);
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }

            if(labelsResources.size() > 1) {
                try {
                    material2TV.setText(getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName())));
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
                }
            } else {
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }

            if(labelsResources.size() > 2) {
                try {
                    material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
                } catch(Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
                }
            } else {
                material3TV.setVisibility(View.GONE);
            }
        }
    }




    /** resets the timer: sets the title, the progress bar animation and the countdown timer.   */
    /** The timer duration is in milliseconds                                                    */
    private void resetTimer(){

        // Clears both guard flags so start and skip work for the new countdown; it must run before
        // either button is tapped, since it creates the animator and timer they use.
        timersAlreadyStarted = false;
        timersAlreadyStopped = false;

        // The duration is in milliseconds as read from the root fragment.
        timerDuration = numericalAnalysisRootFragment.getSecondTimerDuration();

        currentTimerValue = 0;

        // The skip button appears only when skipping is enabled globally and there is a countdown
        // to skip.
        if(AppConstants.skipTimerEnabled && (timerDuration > 0)) {
            skipTimerButton.setVisibility(View.VISIBLE);
        }

        if(timerDuration > 0) {
            // retrieve the string title to be shown


            int minutes = (int) ((timerDuration / 1000) / 60);

            // The wording depends on whole minutes: 150000 ms gives 2 and the plural form, 90000
            // ms gives 1 and the singular form, and 45000 ms gives 0 and falls through to the 45
            // seconds form.
            if(minutes > 1) {
                titleTV.setText(getString(R.string.instruction_ibu_centrifuge_timer_minutes, minutes));
            } else if(minutes > 0) {
                titleTV.setText(getString(R.string.instruction_ibu_centrifuge_timer_minute, minutes));
            } else {
                int seconds = (int) (timerDuration / 1000);
                titleTV.setText(getString(R.string.please_wait_time, seconds));
            }
        } else {
            // we hide the timer views
            circleBackground.setVisibility(View.GONE);
            // A zero or negative duration shows a plain wait text with no progress views.
            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }

        // we set the animation of the progress bar according to the current value present in the
        // progress bar
        int percentage =  (int)Math.ceil((currentTimerValue  * 100f) / (float) timerDuration);

        // currentTimerValue is 0 here, so the animator runs from 0 to 100 over the whole duration;
        // with a zero duration the division yields NaN, which the int cast turns into 0.
        FileLogger.debug(TAG, "SAVINGTIMER set percentage to " + percentage);
        // The animator drives the bar's progress property; it is created here but only started by
        // the start button.
        timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", percentage, 100);
        timerBarAnimation.setDuration(timerDuration);


        // The bar is emptied so a rebuilt timer does not show the previous run's progress.
        progressBar.setProgress(0);

        // A previous countdown is cancelled before being replaced so its ticks and onFinish stop
        // reaching the views.
        if(countDownTimer != null) {
            // we cancel it
            countDownTimer.cancel();
        }

        // Ticks every second over the remaining time; like the animator, it starts only from the
        // start button.
        countDownTimer = new CountDownTimer((timerDuration - currentTimerValue), 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                // Shows mm:ss with minutes taken within the hour and seconds within the minute,
                // e.g. 125000 ms left shows 02:05, and 3725000 ms also shows 02:05 because whole
                // hours are dropped.
                timerValue.setText("" + String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            @Override
            public void onFinish() {
                // Both a natural finish and a confirmed skip hide the overlay here; only started
                // is cleared, so after a skip the stopped flag still blocks another skip.
                contentIbuTimer.setVisibility(View.GONE);

                timersAlreadyStarted = false;
            }
        };



    }



    /**
     * Stops the animator and countdown without calling onFinish, so the overlay visibility and the
     * guard flags stay as they were; both fields are null-checked because they exist only after
     * resetTimer has run.
     */
    public void cancelTimer() {
        if(timerBarAnimation != null) {
            timerBarAnimation.cancel();
        }
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

}
