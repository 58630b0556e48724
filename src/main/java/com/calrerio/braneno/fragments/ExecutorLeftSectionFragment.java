/*
 * Drives a fragment panel that shows kit and method details, editable sample fields, a Delta E
 * reference block and a grid of twelve hole buttons whose labels and fills follow a measurement
 * cycle. onCreateView must run first: it inflates the layout and fills the view fields, and the
 * public setters write straight into those fields. Data comes in through the setters,
 * showSampleInfo and the hole methods. Taps on the edit and chooser buttons pass through one
 * shared GestureDetector and go to the host as LocalBroadcastManager intents, as do Delta E switch
 * changes. Hole state lives only in the buttons' text and background and in highlightedHoleButton,
 * so the hole methods read and overwrite each other's results.
 */
package com.calrerio.braneno.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;
import app.analysis.SampleRecord;
import app.analysis.SingleTapListener;

/**
 * Each view field stays null until onCreateView assigns it. Setters wrapped in try print a stack
 * trace when called too early; the others throw NullPointerException.
 */
public class ExecutorLeftSectionFragment extends Fragment {

    /**
     * Copied into methodNameText each time onCreateView runs. setMethodName changes only the view,
     * not this field, so a newly created view shows this value again.
     */
    private String methodName;

    private ImageView sectionBackground;

    private TextView sectionNameText;
    private TextView methodNameText;
    private TextView bestBeforeDateText;
    private TextView batchNumberText;
    private TextView samplesNumberText;
    /**
     * setSamplesNumber shows this row for a non-empty count and hides it for an empty one.
     */
    private LinearLayout samplesNumberContainer;
    /**
     * Text inside sampleNameContainer, written by setSampleName and reset to "-" by
     * setEditingEnabled(false). It is a different view from sampleNameText in the reference block.
     */
    private TextView sampleNameLabel;
    private LinearLayout sampleDilutionFactorContainer;
    private TextView sampleDilutionFactorText;
    private ImageView editDilutionFactorButton;
    private LinearLayout sampleIdContainer;
    private TextView sampleIdText;
    private ImageView editSampleIdButton;
    private ImageView editSampleNameButton;
    private LinearLayout sampleNameContainer;
    private LinearLayout ovenSlotsContainer;
    private Button editDatasetButton;
    private TextView matrixText;
    /**
     * Its height is set in pixels by showCalculations (110dp) and setMatrixVisibility (242dp or
     * 279dp), overriding the layout's own value.
     */
    private RelativeLayout methodDescriptor;
    private TextView refValueText;
    private TextView rangeValueText;
    private TextView stepsTitleText;
    private LinearLayout deltaEContainer;
    private Switch deltaESwitch;
    private Button chooseDeltaERefButton;
    /**
     * Faded in and out through alpha and set to GONE only when a fade-out ends. showSampleInfo and
     * the toggle button show it; clearSampleInfo, the toggle button and switching Delta E off hide
     * it.
     */
    private LinearLayout deltaERefContainer;
    /**
     * showSampleInfo fills its background with the sample's Lab value converted to an RGB color
     * int.
     */
    private LinearLayout colorBackground;
    /**
     * Name line of the reference block. The toggle button reveals deltaERefContainer only while
     * this text is non-empty.
     */
    private TextView sampleNameText;
    private TextView sessionNameText;
    private TextView sessionDateText;
    private TextView sampleLabText;
    private TextView descriptionText;

    /**
     * Faded in and out together with the chooser button by the Delta E switch. A tap on it shows
     * or hides the chooser and the reference block.
     */
    private ImageButton toggleViewButton;

    /**
     * Created at the end of onCreateView. The button touch listeners feed it every event and act
     * only when onTouchEvent returns true for that event.
     */
    private GestureDetector gestureDetector;

    /**
     * Length in milliseconds of every hole color animation. The fades of the Delta E views use a
     * fixed 300 ms instead.
     */
    private int animationDuration = 400;

    private LinearLayout blocksListLabels;

    private LinearLayout kitInfoContainer;

    /**
     * Every method that takes a hole index uses one mapping: 0..3 are hole01..hole04, 4..7 are
     * hole11..hole14 and 8..11 are hole21..hole24. For example, index 5 is hole12.
     */
    private Button hole01Button;
    private Button hole02Button;
    private Button hole03Button;
    private Button hole04Button;
    private Button hole11Button;
    private Button hole12Button;
    private Button hole13Button;
    private Button hole14Button;
    private Button hole21Button;
    private Button hole22Button;
    private Button hole23Button;
    private Button hole24Button;

    /**
     * The hole whose highlight animation is running, kept so the next highlightHole call can stop
     * it first. The value -1 stops that animation but leaves this reference set.
     */
    private Button highlightedHoleButton;

    /**
     * Stores the method name that onCreateView shows. The ValidFragment lint warning for a
     * constructor with arguments is suppressed on this constructor only.
     */
    @SuppressLint("ValidFragment")
    public ExecutorLeftSectionFragment(String methodName) {
        this.methodName = methodName;
    }
    /**
     * Leaves methodName empty rather than null, so onCreateView sets an empty text and tooltip on
     * methodNameText.
     */
    public ExecutorLeftSectionFragment() {
        // Required empty public constructor
        this.methodName = "";
    }

    /**
     * Empties the five text views of the reference block and their tooltips, then fades the block
     * out. Because sampleNameText becomes empty, a later tap on toggleViewButton does not bring
     * the block back until showSampleInfo fills it again.
     */
    public void clearSampleInfo() {
        sampleNameText.setText("");
        TooltipCompat.setTooltipText(sampleNameText, "");
        sessionNameText.setText("");
        TooltipCompat.setTooltipText(sessionNameText, "");
        sessionDateText.setText("");
        TooltipCompat.setTooltipText(sessionDateText, "");
        sampleLabText.setText("");
        TooltipCompat.setTooltipText(sampleLabText, "");
        descriptionText.setText("");
        TooltipCompat.setTooltipText(descriptionText, "");

        // GONE is set in onAnimationEnd so the container keeps its space during the 300 ms fade.
        // animate() returns the same ViewPropertyAnimator for a view, and its listener stays set
        // until replaced. That is why each later fade-in on this container passes its own
        // listener: without it the fade-in would end by hiding the view.
        deltaERefContainer.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                deltaERefContainer.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Hides the kit details, retitles the steps header and shrinks methodDescriptor to 110dp. A
     * failure at any step prints a stack trace and skips the steps after it. For example, the
     * title stays changed but the height does not.
     */
    public void showCalculations() {
        try {
            kitInfoContainer.setVisibility(View.GONE);

            stepsTitleText.setText(getString(R.string.calculations));

            // 110dp in pixels
            int px = (int) (getContext().getResources().getDisplayMetrics().density * 110 + 0.5f);

            // The cast assumes methodDescriptor's parent is a LinearLayout. If it is not, the
            // ClassCastException lands in the catch below. setLayoutParams is called so the new
            // height is applied.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) methodDescriptor.getLayoutParams();
            layoutParams.height = px;
            methodDescriptor.setLayoutParams(layoutParams);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Animates one hole's fill and writes label onto it, choosing the color pair from the label.
     * For index 4 and "A2" it takes hole11 from "#FFC81E3A" to "#FF1ED02F" over animationDuration
     * ms and shows "A2".
     */
    public void animateHoleButton(int holeId, final String label)  {
        final Button button;

        switch (holeId) {
            case 0:
                button = hole01Button;
                break;
            case 1:
                button = hole02Button;
                break;
            case 2:
                button = hole03Button;
                break;
            case 3:
                button = hole04Button;
                break;
            case 4:
                button = hole11Button;
                break;
            case 5:
                button = hole12Button;
                break;
            case 6:
                button = hole13Button;
                break;
            case 7:
                button = hole14Button;
                break;
            case 8:
                button = hole21Button;
                break;
            case 9:
                button = hole22Button;
                break;
            case 10:
                button = hole23Button;
                break;
            case 11:
                button = hole24Button;
                break;
            default:
                button = null;
        }

        // An index outside 0..11 leaves button null, and the call does nothing.
        if (button != null) {
            // Any label other than A1 or A2 (case ignored) falls through with this pair, the same
            // as A1. A null label throws at equalsIgnoreCase.
            int colorFrom = Color.parseColor("#00FFFFFF");
            int colorTo = Color.parseColor("#FFC81E3A");

            if (label.equalsIgnoreCase("A1")) {
                colorFrom = Color.parseColor("#00FFFFFF");
                colorTo = Color.parseColor("#FFC81E3A");
            }
            else if (label.equalsIgnoreCase("A2")) {
                colorFrom = Color.parseColor("#FFC81E3A");
                colorTo = Color.parseColor("#FF1ED02F");
            }

            // ArgbEvaluator blends all four channels, alpha included. With the A1 pair the hole
            // therefore fades in from fully transparent.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(animationDuration);
            final Button button2 = button;
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // The label is written on every frame, so it appears with the first update and
                    // replaces any text set on this hole while the animation runs.
                    button2.setBackgroundColor((int)animator.getAnimatedValue());
                    button2.setText(label);
                }

            });
            colorAnimation.start();
        }
    }
    /**
     * Empties one hole's label using the shared index mapping. The background color stays, and
     * indices outside 0..11 do nothing. Button is a TextView, so the Button fields fit the
     * TextView local.
     */
    public void clearHoleText(int holeId) {
        final TextView textView;

        switch (holeId) {
            case 0:
                textView = hole01Button;
                break;
            case 1:
                textView = hole02Button;
                break;
            case 2:
                textView = hole03Button;
                break;
            case 3:
                textView = hole04Button;
                break;
            case 4:
                textView = hole11Button;
                break;
            case 5:
                textView = hole12Button;
                break;
            case 6:
                textView = hole13Button;
                break;
            case 7:
                textView = hole14Button;
                break;
            case 8:
                textView = hole21Button;
                break;
            case 9:
                textView = hole22Button;
                break;
            case 10:
                textView = hole23Button;
                break;
            case 11:
                textView = hole24Button;
                break;
            default:
                textView = null;
        }

        if (textView != null) {
            textView.setText("");
        }
    }
    public void setSampleStatus(final String label) {
    }

    /**
     * Colors every hole before holeId with label, and the hole at holeId only while holeId <
     * measurementCycleId. For A2 it also marks holes between them as A1. Trace for holeId 2, cycle
     * 5, "A2": hole01 and hole02 fade to "#FF1ED02F" showing "A2". hole04 and hole11 fade to
     * "#FFC81E3A" showing "A1". hole03 fades to "#FF1ED02F" showing "A1". With holeId 2, cycle 2
     * and "A1", only hole01 and hole02 change.
     */
    public void animateHoleSelection(int holeId, final String label, int measurementCycleId) {
        ArrayList<Button> tl = new ArrayList<>();
        ArrayList<Button> extraHoles = new ArrayList<>();

        final Button button;

        // In each case tl collects the holes with indices 0..holeId-1. button becomes the hole at
        // holeId only when that index is below measurementCycleId; otherwise it is null.
        switch(holeId) {

            case 0:
                // For holeId 0, tl stays empty, so only the hole itself can change.
                if(holeId < measurementCycleId ) {
                    button = hole01Button;
                }
                else {
                    button = null;
                }
                break;
            case 1:
                tl.add(hole01Button);
                if(holeId < measurementCycleId ) {
                    button = hole02Button;
                }
                else {
                    button = null;
                }
                break;
            case 2:
                tl.add(hole01Button);
                tl.add(hole02Button);
                if(holeId < measurementCycleId ) {
                    button = hole03Button;
                }
                else {
                    button = null;
                }
                break;
            case 3:
                tl.add(hole01Button);
                tl.add(hole02Button);
                tl.add(hole03Button);
                if(holeId < measurementCycleId ) {
                    button = hole04Button;
                }
                else {
                    button = null;
                }
                break;
            case 4:
                tl.add(hole01Button);
                tl.add(hole02Button);
                tl.add(hole03Button);
                tl.add(hole04Button);
                if(holeId < measurementCycleId ) {
                    button = hole11Button;
                }
                else {
                    button = null;
                }
                break;
            case 5:
                tl.add(hole01Button);
                tl.add(hole02Button);
                tl.add(hole03Button);
                tl.add(hole04Button);
                tl.add(hole11Button);
                if(holeId < measurementCycleId ) {
                    button = hole12Button;
                }
                else {
                    button = null;
                }
                break;
            case 6:
                tl.add(hole01Button);
                tl.add(hole02Button);
                tl.add(hole03Button);
                tl.add(hole04Button);
                tl.add(hole11Button);
                tl.add(hole12Button);
                if(holeId < measurementCycleId ) {
                    button = hole13Button;
                }
                else {
                    button = null;
                }
                break;
            case 7:
                tl.add(hole01Button);
                tl.add(hole02Button);
                tl.add(hole03Button);
                tl.add(hole04Button);
                tl.add(hole11Button);
                tl.add(hole12Button);
                tl.add(hole13Button);
                if(holeId < measurementCycleId ) {
                    button = hole14Button;
                }
                else {
                    button = null;
                }
                break;
            case 8:
                tl.add(hole01Button);
                tl.add(hole02Button);
                tl.add(hole03Button);
                tl.add(hole04Button);
                tl.add(hole11Button);
                tl.add(hole12Button);
                tl.add(hole13Button);
                tl.add(hole14Button);
                if(holeId < measurementCycleId ) {
                    button = hole21Button;
                }
                else {
                    button = null;
                }
                break;
            case 9:
                tl.add(hole01Button);
                tl.add(hole02Button);
                tl.add(hole03Button);
                tl.add(hole04Button);
                tl.add(hole11Button);
                tl.add(hole12Button);
                tl.add(hole13Button);
                tl.add(hole14Button);
                tl.add(hole21Button);
                if(holeId < measurementCycleId ) {
                    button = hole22Button;
                }
                else {
                    button = null;
                }
                break;
            case 10:
                tl.add(hole01Button);
                tl.add(hole02Button);
                tl.add(hole03Button);
                tl.add(hole04Button);
                tl.add(hole11Button);
                tl.add(hole12Button);
                tl.add(hole13Button);
                tl.add(hole14Button);
                tl.add(hole21Button);
                tl.add(hole22Button);
                if(holeId < measurementCycleId ) {
                    button = hole23Button;
                }
                else {
                    button = null;
                }
                break;
            case 11:
                tl.add(hole01Button);
                tl.add(hole02Button);
                tl.add(hole03Button);
                tl.add(hole04Button);
                tl.add(hole11Button);
                tl.add(hole12Button);
                tl.add(hole13Button);
                tl.add(hole14Button);
                tl.add(hole21Button);
                tl.add(hole22Button);
                tl.add(hole23Button);
                if(holeId < measurementCycleId ) {
                    button = hole24Button;
                }
                else {
                    button = null;
                }
                break;
            // An out-of-range holeId leaves tl empty and button null. Only the extra-hole step
            // below can still act, and only when label is A2 and the cycle exceeds holeId.
            default:
                button = null;
        }

        // Extra holes are added only for label A2 (case sensitive) and only when the cycle has
        // moved past holeId.
        if(measurementCycleId > holeId) {
            if("A2".equals(label)) {
                // extraHoles first gets holes 0..measurementCycleId-1. A cycle value outside 1..12
                // adds none.
                switch (measurementCycleId) {
                    case 1:
                        extraHoles.add(hole01Button);
                        break;
                    case 2:
                        extraHoles.add(hole01Button);
                        extraHoles.add(hole02Button);
                        break;
                    case 3:
                        extraHoles.add(hole01Button);
                        extraHoles.add(hole02Button);
                        extraHoles.add(hole03Button);
                        break;
                    case 4:
                        extraHoles.add(hole01Button);
                        extraHoles.add(hole02Button);
                        extraHoles.add(hole03Button);
                        extraHoles.add(hole04Button);
                        break;
                    case 5:
                        extraHoles.add(hole01Button);
                        extraHoles.add(hole02Button);
                        extraHoles.add(hole03Button);
                        extraHoles.add(hole04Button);
                        extraHoles.add(hole11Button);
                        break;
                    case 6:
                        extraHoles.add(hole01Button);
                        extraHoles.add(hole02Button);
                        extraHoles.add(hole03Button);
                        extraHoles.add(hole04Button);
                        extraHoles.add(hole11Button);
                        extraHoles.add(hole12Button);
                        break;
                    case 7:
                        extraHoles.add(hole01Button);
                        extraHoles.add(hole02Button);
                        extraHoles.add(hole03Button);
                        extraHoles.add(hole04Button);
                        extraHoles.add(hole11Button);
                        extraHoles.add(hole12Button);
                        extraHoles.add(hole13Button);
                        break;
                    case 8:
                        extraHoles.add(hole01Button);
                        extraHoles.add(hole02Button);
                        extraHoles.add(hole03Button);
                        extraHoles.add(hole04Button);
                        extraHoles.add(hole11Button);
                        extraHoles.add(hole12Button);
                        extraHoles.add(hole13Button);
                        extraHoles.add(hole14Button);
                        break;
                    case 9:
                        extraHoles.add(hole01Button);
                        extraHoles.add(hole02Button);
                        extraHoles.add(hole03Button);
                        extraHoles.add(hole04Button);
                        extraHoles.add(hole11Button);
                        extraHoles.add(hole12Button);
                        extraHoles.add(hole13Button);
                        extraHoles.add(hole14Button);
                        extraHoles.add(hole21Button);
                        break;
                    case 10:
                        extraHoles.add(hole01Button);
                        extraHoles.add(hole02Button);
                        extraHoles.add(hole03Button);
                        extraHoles.add(hole04Button);
                        extraHoles.add(hole11Button);
                        extraHoles.add(hole12Button);
                        extraHoles.add(hole13Button);
                        extraHoles.add(hole14Button);
                        extraHoles.add(hole21Button);
                        extraHoles.add(hole22Button);
                        break;
                    case 11:
                        extraHoles.add(hole01Button);
                        extraHoles.add(hole02Button);
                        extraHoles.add(hole03Button);
                        extraHoles.add(hole04Button);
                        extraHoles.add(hole11Button);
                        extraHoles.add(hole12Button);
                        extraHoles.add(hole13Button);
                        extraHoles.add(hole14Button);
                        extraHoles.add(hole21Button);
                        extraHoles.add(hole22Button);
                        extraHoles.add(hole23Button);
                        break;
                    case 12:
                        extraHoles.add(hole01Button);
                        extraHoles.add(hole02Button);
                        extraHoles.add(hole03Button);
                        extraHoles.add(hole04Button);
                        extraHoles.add(hole11Button);
                        extraHoles.add(hole12Button);
                        extraHoles.add(hole13Button);
                        extraHoles.add(hole14Button);
                        extraHoles.add(hole21Button);
                        extraHoles.add(hole22Button);
                        extraHoles.add(hole23Button);
                        extraHoles.add(hole24Button);
                        break;
                }
                //remove current hole
                extraHoles.remove(button);

                //remove holes that have already been animated
                for (Button b : tl) {
                    // After both removals extraHoles holds holes holeId+1..measurementCycleId-1.
                    // For holeId 2 and cycle 5 that is indices 3 and 4, hole04 and hole11.
                    // Removing a button that is absent, or null, leaves the list unchanged.
                    extraHoles.remove(b);
                }
            }
        }

        // The earlier holes use "#FF1ED02F" as the target for any label except an exact "A1".
        int colorFrom = Color.parseColor("#00FFFFFF");
        int colorTo = Color.parseColor("#FF1ED02F");

        // The comparison is case sensitive here, unlike animateHoleButton. "a1" therefore gets the
        // "#FF1ED02F" target while still showing "a1" as its label.
        if("A1".equals(label)) {
            colorTo = Color.parseColor("#FFC81E3A");
        }

        // Each earlier hole gets its own animator, so all of them run in parallel for
        // animationDuration ms. Each starts from transparent, not from the hole's current fill, so
        // an already colored hole flashes clear before refilling.
        for(final Button b : tl) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(animationDuration);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    b.setBackgroundColor((int)animator.getAnimatedValue());
                    b.setText(label);
                }

            });
            colorAnimation.start();
        }

        //set extra
        for(final Button b : extraHoles) {
            // Extra holes always get the transparent to "#FFC81E3A" pair and the text A1, whatever
            // label was passed.
            colorFrom = Color.parseColor("#00FFFFFF");
            colorTo = Color.parseColor("#FFC81E3A");

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(animationDuration);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    b.setBackgroundColor((int)animator.getAnimatedValue());
                    b.setText("A1");
                }

            });
            colorAnimation.start();
        }

        //set main
        if(button != null) {
            // The hole at holeId fades from transparent to "#FF1ED02F" and shows "A1" whatever
            // label was passed. It starts after the other animators, in the same frame.
            colorFrom = Color.parseColor("#00FFFFFF");
            colorTo = Color.parseColor("#FF1ED02F");

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(animationDuration);
            final Button button2 = button;
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    button2.setBackgroundColor((int)animator.getAnimatedValue());
                    button2.setText("A1");
                }

            });
            colorAnimation.start();
        }
    }

    /**
     * The try block turns a call made before onCreateView, when the field is null, into a printed
     * stack trace instead of a crash. The tooltip repeats the same text.
     */
    public void setBatchNumber(String batchNumber) {
        try {
            batchNumberText.setText(batchNumber);
            TooltipCompat.setTooltipText(batchNumberText, batchNumber);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows only the part of the input before its first space, in the text and in the tooltip.
     */
    public void setBestBeforeDate(String bestBeforeDate) {
        try {
            // "abc def" shows "abc". A string without spaces is shown whole, an empty string shows
            // empty, and " abc" gives an empty first token, so nothing shows. A null input throws
            // inside the try and leaves the old text.
            String bbd = bestBeforeDate.split(" ")[0];

            bestBeforeDateText.setText(bbd);
            TooltipCompat.setTooltipText(bestBeforeDateText, bbd);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CompoundButton calls its change listener only when the state actually changes. Setting a new
     * state here therefore runs the switch listener from onCreateView, including its fades and
     * DELTA_E broadcast; repeating the current state does nothing.
     */
    public void setDeltaEChecked(boolean checked) {
        deltaESwitch.setChecked(checked);
    }
    /**
     * View.GONE selects a 242dp descriptor height; every other value, View.INVISIBLE included,
     * selects 279dp. Only after that is the matrix text's visibility changed.
     */
    public void setMatrixVisibility(int visibility) {
        if(visibility == View.GONE) {
            // The height is written into the existing params object rather than through
            // setLayoutParams. AppConstants.dpToPx converts the dp value for this fragment's
            // context.
            methodDescriptor.getLayoutParams().height = AppConstants.dpToPx(getContext(), 242);
        }
        else {
            methodDescriptor.getLayoutParams().height = AppConstants.dpToPx(getContext(), 279);
        }
        matrixText.setVisibility(visibility);
    }
    public void setOvenSlotsVisibility(int visibility) {
        ovenSlotsContainer.setVisibility(visibility);
    }
    /**
     * Unlike most setters here, this one catches failures, so a call before the view exists prints
     * a stack trace and is ignored.
     */
    public void setSectionBackground(final Drawable image) {
        try {
            sectionBackground.setImageDrawable(image);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * An empty name hides the whole row; any other value is shown with a matching tooltip and
     * makes the row visible.
     */
    public void setSampleName(String sampleName) {
        try {
            if(!"".equals(sampleName)) {
                sampleNameLabel.setText(sampleName);
                TooltipCompat.setTooltipText(sampleNameLabel, sampleName);
                sampleNameContainer.setVisibility(View.VISIBLE);
            }
            else {
                // Hiding leaves the previous name in sampleNameLabel, so it reappears only if a
                // new non-empty name is set.
                sampleNameContainer.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Always makes the row visible. An empty value shows the "-" placeholder, the same text
     * setEditingEnabled(false) writes.
     */
    public void setSampleDilutionFactor(String sampleDilutionFactor) {
        sampleDilutionFactorContainer.setVisibility(View.VISIBLE);
        if(!"".equals(sampleDilutionFactor)) {
            sampleDilutionFactorText.setText(sampleDilutionFactor);
        }
        else {
            sampleDilutionFactorText.setText("-");
        }
    }
    /**
     * Same rule as the dilution factor: the row is always shown, and an empty id becomes "-".
     */
    public void setSampleId(String sampleId) {
        sampleIdContainer.setVisibility(View.VISIBLE);
        if(!"".equals(sampleId)) {
            sampleIdText.setText(sampleId);
        }
        else {
            sampleIdText.setText("-");
        }
    }
    /**
     * Unlike the two setters above, an empty count hides the row and keeps the old number in the
     * text view.
     */
    public void setSamplesNumber(String samplesNumber) {
        if(!"".equals(samplesNumber)) {
            samplesNumberText.setText(samplesNumber);
            samplesNumberContainer.setVisibility(View.VISIBLE);
        }
        else {
            samplesNumberContainer.setVisibility(View.GONE);
        }
    }
    public void setEditDatasetVisibility(int visibility) {
        editDatasetButton.setVisibility(visibility);
    }
    /**
     * Writes sampleNameText, the name line of the reference block, not sampleNameLabel. A
     * non-empty value also lets a toggleViewButton tap reveal deltaERefContainer.
     */
    public void setSampleNameLabel(String sampleName) {
        sampleNameText.setText(sampleName);
        TooltipCompat.setTooltipText(sampleNameText, sampleName);
    }
    public void setSessionLabInfo(String sessionLabInfo) {
    }
    public void setSessionInfo(String sessionInfo) {
    }

    /**
     * Resets holes from index measurementCycleId up to 11 to text "X" on a transparent background.
     * Holes below that index keep their background, and an "A1" or "A2" label on them is cleared.
     * 0 resets all twelve; 3 resets hole04 through hole24 and keeps hole01..hole03. Values outside
     * 0..10, including 11, change nothing.
     */
    public void updateHoleLabels(int measurementCycleId) {
        // Each case checks exact text. Holes below the index that show "X", a lowercase label or
        // any other text keep it; only "A1" and "A2" are emptied.
        switch (measurementCycleId) {
            case 0:
                hole01Button.setText("X");
                hole02Button.setText("X");
                hole03Button.setText("X");
                hole04Button.setText("X");
                hole11Button.setText("X");
                hole12Button.setText("X");
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                // These resets are immediate, not animated. An animator from animateHoleButton or
                // animateHoleSelection still inside its animationDuration writes its color and
                // label again on the next frame and overrides the reset.
                hole01Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole02Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole03Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole04Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole11Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole12Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 1:
                // The hole below the index keeps its fill; only its A1 or A2 text is emptied,
                // leaving a colored hole without a label.
                if ((hole01Button.getText().toString()).equals("A1") || (hole01Button.getText().toString()).equals("A2")) {
                    hole01Button.setText("");
                }
                hole02Button.setText("X");
                hole03Button.setText("X");
                hole04Button.setText("X");
                hole11Button.setText("X");
                hole12Button.setText("X");
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole02Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole03Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole04Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole11Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole12Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 2:
                if ((hole01Button.getText().toString()).equals("A1") || (hole01Button.getText().toString()).equals("A2")) {
                    hole01Button.setText("");
                }
                if ((hole02Button.getText().toString()).equals("A1") || (hole02Button.getText().toString()).equals("A2")) {
                    hole02Button.setText("");
                }
                hole03Button.setText("X");
                hole04Button.setText("X");
                hole11Button.setText("X");
                hole12Button.setText("X");
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole03Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole04Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole11Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole12Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 3:
                if ((hole01Button.getText().toString()).equals("A1") || (hole01Button.getText().toString()).equals("A2")) {
                    hole01Button.setText("");
                }
                if ((hole02Button.getText().toString()).equals("A1") || (hole02Button.getText().toString()).equals("A2")) {
                    hole02Button.setText("");
                }
                if ((hole03Button.getText().toString()).equals("A1") || (hole03Button.getText().toString()).equals("A2")) {
                    hole03Button.setText("");
                }
                hole04Button.setText("X");
                hole11Button.setText("X");
                hole12Button.setText("X");
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole04Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole11Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole12Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 4:
                if ((hole01Button.getText().toString()).equals("A1") || (hole01Button.getText().toString()).equals("A2")) {
                    hole01Button.setText("");
                }
                if ((hole02Button.getText().toString()).equals("A1") || (hole02Button.getText().toString()).equals("A2")) {
                    hole02Button.setText("");
                }
                if ((hole03Button.getText().toString()).equals("A1") || (hole03Button.getText().toString()).equals("A2")) {
                    hole03Button.setText("");
                }
                if ((hole04Button.getText().toString()).equals("A1") || (hole04Button.getText().toString()).equals("A2")) {
                    hole04Button.setText("");
                }
                hole11Button.setText("X");
                hole12Button.setText("X");
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");
                hole11Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole12Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 5:
                if ((hole01Button.getText().toString()).equals("A1") || (hole01Button.getText().toString()).equals("A2")) {
                    hole01Button.setText("");
                }
                if ((hole02Button.getText().toString()).equals("A1") || (hole02Button.getText().toString()).equals("A2")) {
                    hole02Button.setText("");
                }
                if ((hole03Button.getText().toString()).equals("A1") || (hole03Button.getText().toString()).equals("A2")) {
                    hole03Button.setText("");
                }
                if ((hole04Button.getText().toString()).equals("A1") || (hole04Button.getText().toString()).equals("A2")) {
                    hole04Button.setText("");
                }
                if ((hole11Button.getText().toString()).equals("A1") || (hole11Button.getText().toString()).equals("A2")) {
                    hole11Button.setText("");
                }
                hole12Button.setText("X");
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");
                hole12Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 6:
                if ((hole01Button.getText().toString()).equals("A1") || (hole01Button.getText().toString()).equals("A2")) {
                    hole01Button.setText("");
                }
                if ((hole02Button.getText().toString()).equals("A1") || (hole02Button.getText().toString()).equals("A2")) {
                    hole02Button.setText("");
                }
                if ((hole03Button.getText().toString()).equals("A1") || (hole03Button.getText().toString()).equals("A2")) {
                    hole03Button.setText("");
                }
                if ((hole04Button.getText().toString()).equals("A1") || (hole04Button.getText().toString()).equals("A2")) {
                    hole04Button.setText("");
                }
                if ((hole11Button.getText().toString()).equals("A1") || (hole11Button.getText().toString()).equals("A2")) {
                    hole11Button.setText("");
                }
                if ((hole12Button.getText().toString()).equals("A1") || (hole12Button.getText().toString()).equals("A2")) {
                    hole12Button.setText("");
                }
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");
                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 7:
                if ((hole01Button.getText().toString()).equals("A1") || (hole01Button.getText().toString()).equals("A2")) {
                    hole01Button.setText("");
                }
                if ((hole02Button.getText().toString()).equals("A1") || (hole02Button.getText().toString()).equals("A2")) {
                    hole02Button.setText("");
                }
                if ((hole03Button.getText().toString()).equals("A1") || (hole03Button.getText().toString()).equals("A2")) {
                    hole03Button.setText("");
                }
                if ((hole04Button.getText().toString()).equals("A1") || (hole04Button.getText().toString()).equals("A2")) {
                    hole04Button.setText("");
                }
                if ((hole11Button.getText().toString()).equals("A1") || (hole11Button.getText().toString()).equals("A2")) {
                    hole11Button.setText("");
                }
                if ((hole12Button.getText().toString()).equals("A1") || (hole12Button.getText().toString()).equals("A2")) {
                    hole12Button.setText("");
                }
                if ((hole13Button.getText().toString()).equals("A1") || (hole13Button.getText().toString()).equals("A2")) {
                    hole13Button.setText("");
                }
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 8:
                if ((hole01Button.getText().toString()).equals("A1") || (hole01Button.getText().toString()).equals("A2")) {
                    hole01Button.setText("");
                }
                if ((hole02Button.getText().toString()).equals("A1") || (hole02Button.getText().toString()).equals("A2")) {
                    hole02Button.setText("");
                }
                if ((hole03Button.getText().toString()).equals("A1") || (hole03Button.getText().toString()).equals("A2")) {
                    hole03Button.setText("");
                }
                if ((hole04Button.getText().toString()).equals("A1") || (hole04Button.getText().toString()).equals("A2")) {
                    hole04Button.setText("");
                }
                if ((hole11Button.getText().toString()).equals("A1") || (hole11Button.getText().toString()).equals("A2")) {
                    hole11Button.setText("");
                }
                if ((hole12Button.getText().toString()).equals("A1") || (hole12Button.getText().toString()).equals("A2")) {
                    hole12Button.setText("");
                }
                if ((hole13Button.getText().toString()).equals("A1") || (hole13Button.getText().toString()).equals("A2")) {
                    hole13Button.setText("");
                }
                if ((hole14Button.getText().toString()).equals("A1") || (hole14Button.getText().toString()).equals("A2")) {
                    hole14Button.setText("");
                }
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 9:
                if ((hole01Button.getText().toString()).equals("A1") || (hole01Button.getText().toString()).equals("A2")) {
                    hole01Button.setText("");
                }
                if ((hole02Button.getText().toString()).equals("A1") || (hole02Button.getText().toString()).equals("A2")) {
                    hole02Button.setText("");
                }
                if ((hole03Button.getText().toString()).equals("A1") || (hole03Button.getText().toString()).equals("A2")) {
                    hole03Button.setText("");
                }
                if ((hole04Button.getText().toString()).equals("A1") || (hole04Button.getText().toString()).equals("A2")) {
                    hole04Button.setText("");
                }
                if ((hole11Button.getText().toString()).equals("A1") || (hole11Button.getText().toString()).equals("A2")) {
                    hole11Button.setText("");
                }
                if ((hole12Button.getText().toString()).equals("A1") || (hole12Button.getText().toString()).equals("A2")) {
                    hole12Button.setText("");
                }
                if ((hole13Button.getText().toString()).equals("A1") || (hole13Button.getText().toString()).equals("A2")) {
                    hole13Button.setText("");
                }
                if ((hole14Button.getText().toString()).equals("A1") || (hole14Button.getText().toString()).equals("A2")) {
                    hole14Button.setText("");
                }
                if ((hole21Button.getText().toString()).equals("A1") || (hole21Button.getText().toString()).equals("A2")) {
                    hole21Button.setText("");
                }
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 10:
                if ((hole01Button.getText().toString()).equals("A1") || (hole01Button.getText().toString()).equals("A2")) {
                    hole01Button.setText("");
                }
                if ((hole02Button.getText().toString()).equals("A1") || (hole02Button.getText().toString()).equals("A2")) {
                    hole02Button.setText("");
                }
                if ((hole03Button.getText().toString()).equals("A1") || (hole03Button.getText().toString()).equals("A2")) {
                    hole03Button.setText("");
                }
                if ((hole04Button.getText().toString()).equals("A1") || (hole04Button.getText().toString()).equals("A2")) {
                    hole04Button.setText("");
                }
                if ((hole11Button.getText().toString()).equals("A1") || (hole11Button.getText().toString()).equals("A2")) {
                    hole11Button.setText("");
                }
                if ((hole12Button.getText().toString()).equals("A1") || (hole12Button.getText().toString()).equals("A2")) {
                    hole12Button.setText("");
                }
                if ((hole13Button.getText().toString()).equals("A1") || (hole13Button.getText().toString()).equals("A2")) {
                    hole13Button.setText("");
                }
                if ((hole14Button.getText().toString()).equals("A1") || (hole14Button.getText().toString()).equals("A2")) {
                    hole14Button.setText("");
                }
                if ((hole21Button.getText().toString()).equals("A1") || (hole21Button.getText().toString()).equals("A2")) {
                    hole21Button.setText("");
                }
                if ((hole22Button.getText().toString()).equals("A1") || (hole22Button.getText().toString()).equals("A2")) {
                    hole22Button.setText("");
                }
                hole23Button.setText("X");
                hole24Button.setText("X");
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
        }
    }

    /**
     * Floats go through Java's default string conversion. minimum 0.5, maximum 10 and unit "u"
     * give "0.5 - 10.0 u". The reference string is shown as passed.
     */
    public void setRangeAndReference(float minimum, float maximum, String analyteUnit, String reference) {
        try {
            rangeValueText.setText(minimum + " - " + maximum + " " + analyteUnit);
            TooltipCompat.setTooltipText(rangeValueText, minimum + " - " + maximum + " " + analyteUnit);
            refValueText.setText(reference);
            TooltipCompat.setTooltipText(refValueText, reference);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Changes only the view. The methodName field keeps the constructor value, which onCreateView
     * shows again if the view is rebuilt.
     */
    public void setMethodName(String methodName) {
        try {
            methodNameText.setText(methodName);
            TooltipCompat.setTooltipText(methodNameText, methodName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * No tooltip is set for the section name, unlike the other text setters.
     */
    public void setSectionName(String sectionName) {
        try {
            sectionNameText.setText(sectionName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts the highlight animation on one hole and stops the one before it. -1 only stops the
     * current highlight.
     */
    public void highlightHole(int holeId) {
        Button button = null;
        switch (holeId) {
            // The reference in highlightedHoleButton is kept, so a later highlight call clears
            // this already stopped animation again, which is harmless.
            case -1:
                if(this.highlightedHoleButton != null) {
                    this.highlightedHoleButton.clearAnimation();
                }
                break;
            case 0:
                button = this.hole01Button;
                break;
            case 1:
                button = this.hole02Button;
                break;
            case 2:
                button = this.hole03Button;
                break;
            case 3:
                button = this.hole04Button;
                break;
            case 4:
                button = this.hole11Button;
                break;
            case 5:
                button = this.hole12Button;
                break;
            case 6:
                button = this.hole13Button;
                break;
            case 7:
                button = this.hole14Button;
                break;
            case 8:
                button = this.hole21Button;
                break;
            case 9:
                button = this.hole22Button;
                break;
            case 10:
                button = this.hole23Button;
                break;
            case 11:
                button = this.hole24Button;
                break;
        }
        // Any index other than -1 and 0..11 leaves button null and changes nothing, including the
        // current highlight.
        if(button != null) {
            // Clearing the old animation first keeps at most one hole pulsing. Highlighting the
            // same hole again clears and restarts its animation.
            if(this.highlightedHoleButton != null) {
                this.highlightedHoleButton.clearAnimation();
            }
            // A fresh animation object from AppConstants.createHighlightAnimation is used on each
            // call, so holes never share one instance.
            button.startAnimation(AppConstants.createHighlightAnimation());
            this.highlightedHoleButton = button;
        }
    }
    /**
     * Disables the switch and the chooser. A disabled view does not pass touches to its
     * OnTouchListener, so DELTA_E_BUTTON_PRESSED is no longer sent. The grey drawable replaces the
     * chooser background, and nothing here restores it.
     */
    public void disableDeltaE() {
        deltaESwitch.setEnabled(false);
        chooseDeltaERefButton.setEnabled(false);
        chooseDeltaERefButton.setBackgroundResource(R.drawable.rounded_corners_button_grey);
    }

    /**
     * Inflates the layout, binds every view field, installs the touch and switch listeners,
     * creates the shared GestureDetector and shows methodName. All other methods depend on the
     * fields set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_executor_left_section, container, false);

        sectionBackground = rootView.findViewById(R.id.sectionBackground);

        sectionNameText = rootView.findViewById(R.id.sectionNameTextView);
        blocksListLabels = rootView.findViewById(R.id.blocksListLabels);
        methodNameText = rootView.findViewById(R.id.methodNameTextView);
        bestBeforeDateText = (TextView) rootView.findViewById(R.id.bestBeforeDateTextView);
        batchNumberText = (TextView) rootView.findViewById(R.id.batchNumberTextView);
        samplesNumberText = (TextView) rootView.findViewById(R.id.samplesNumber);
        samplesNumberContainer = (LinearLayout) rootView.findViewById(R.id.samplesNumberContainer);
        sampleNameLabel = (TextView) rootView.findViewById(R.id.sampleName);
        sampleDilutionFactorContainer = (LinearLayout) rootView.findViewById(R.id.sampleDilutionFactorContainer);
        sampleDilutionFactorText = (TextView) rootView.findViewById(R.id.sampleDilutionFactor);
        editDilutionFactorButton = rootView.findViewById(R.id.editDilutionFactor);
        sampleIdContainer = (LinearLayout) rootView.findViewById(R.id.sampleIdContainer);
        sampleIdText = (TextView) rootView.findViewById(R.id.sampleId);
        editSampleIdButton = rootView.findViewById(R.id.editSampleId);
        editSampleNameButton = rootView.findViewById(R.id.editSampleName);
        sampleNameContainer = (LinearLayout) rootView.findViewById(R.id.sampleNameContainer);
        ovenSlotsContainer = (LinearLayout) rootView.findViewById(R.id.ovenSlotsContainer);
        editDatasetButton = (Button) rootView.findViewById(R.id.editDatasetButton);
        matrixText = (TextView) rootView.findViewById(R.id.matrixTextView);
        methodDescriptor = (RelativeLayout) rootView.findViewById(R.id.methodDescriptor);
        rangeValueText = (TextView) rootView.findViewById(R.id.rangeValueTextView);
        refValueText = (TextView) rootView.findViewById(R.id.refValueTextView);
        kitInfoContainer = rootView.findViewById(R.id.kitInfo);
        stepsTitleText = (TextView) rootView.findViewById(R.id.stepsTitle);
        methodDescriptor = (RelativeLayout) rootView.findViewById(R.id.methodDescriptor);
        deltaEContainer = (LinearLayout) rootView.findViewById(R.id.deltaEContainer);
        deltaESwitch = (Switch) rootView.findViewById(R.id.switchDeltaEButton);
        chooseDeltaERefButton = (Button) rootView.findViewById(R.id.chooseDeltaERefButton);
        deltaERefContainer = (LinearLayout) rootView.findViewById(R.id.deltaERefContainer);
        colorBackground = (LinearLayout) rootView.findViewById(R.id.colorBg);
        sampleNameText = (TextView) rootView.findViewById(R.id.sampleNameTextView);
        sessionNameText = (TextView) rootView.findViewById(R.id.sessionNameTextView);
        sessionDateText = (TextView) rootView.findViewById(R.id.sessionDateTextView);
        sampleLabText = (TextView) rootView.findViewById(R.id.sampleLabTextView);
        descriptionText = (TextView) rootView.findViewById(R.id.descriptionTextView);
        toggleViewButton = rootView.findViewById(R.id.toggleViewButton);

        // The listener gives press feedback on the button's background tint, then lets the
        // detector decide whether the event completes a tap that toggles the chooser and reference
        // block.
        toggleViewButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN tints the background with AppConstants.pressedColor. UP and CANCEL
                // clear the tint, so a finger sliding off still restores the look.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ImageButton button = (ImageButton) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ImageButton button2 = (ImageButton) v;
                        button2.getBackground().clearColorFilter();
                        button2.invalidate();
                        break;
                }

                // Each event goes to the detector whatever its action. The toggle runs only for
                // events on which onTouchEvent returns true.
                if (gestureDetector.onTouchEvent(event)) {
                    // The check reads visibility, not alpha. During a 300 ms fade-out the chooser
                    // is still VISIBLE, so a second tap in that time again takes this fade-out
                    // branch.
                    if(chooseDeltaERefButton.getVisibility() == View.VISIBLE) {
                        chooseDeltaERefButton.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                chooseDeltaERefButton.setVisibility(View.GONE);
                            }
                        });

                        deltaERefContainer.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                deltaERefContainer.setVisibility(View.GONE);
                            }
                        });
                    }
                    else {
                        // VISIBLE is set before raising alpha because a GONE view stays hidden at
                        // any alpha. The empty listener replaces the GONE-on-end listener a
                        // fade-out left on this ViewPropertyAnimator.
                        chooseDeltaERefButton.setVisibility(View.VISIBLE);
                        chooseDeltaERefButton.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });

                        // The block comes back only when sampleNameText has text. showSampleInfo
                        // always writes at least "-", and clearSampleInfo empties it, so this
                        // means a sample is loaded.
                        if(!"".equals(sampleNameText.getText().toString())) {
                            deltaERefContainer.setVisibility(View.VISIBLE);
                            deltaERefContainer.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            });
                        }
                    }
                }

                // Returning true consumes every event, so the button's own click handling never
                // runs; the detector alone decides what counts as a tap.
                return true;
            }
        });

        // Switching on shows the chooser and the toggle button and sends DELTA_E_ACTIVATED.
        // Switching off fades both out and sends DELTA_E_DEACTIVATED. Calls to setDeltaEChecked
        // reach this listener too.
        deltaESwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    chooseDeltaERefButton.setVisibility(View.VISIBLE);
                    chooseDeltaERefButton.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });

                    // Both views are made VISIBLE before their alpha rises. Each new listener
                    // replaces any hide-on-end listener from an earlier fade-out.
                    toggleViewButton.setVisibility(View.VISIBLE);
                    toggleViewButton.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });

                    // The intent carries no extras. It reaches only receivers registered with
                    // LocalBroadcastManager, and the hosting activity is used as the context.
                    Intent intent = new Intent("DELTA_E_ACTIVATED");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
                else {
                    // The chooser becomes GONE once its fade ends.
                    chooseDeltaERefButton.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            chooseDeltaERefButton.setVisibility(View.GONE);
                        }
                    });

                    // When this fade ends, deltaERefContainer is hidden; toggleViewButton itself
                    // stays VISIBLE at alpha 0.
                    toggleViewButton.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            deltaERefContainer.setVisibility(View.GONE);
                        }
                    });

                    Intent intent = new Intent("DELTA_E_DEACTIVATED");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }
        });

        // Same press feedback as the toggle button. A tap recognized by the detector sends
        // DELTA_E_BUTTON_PRESSED, and all events are consumed.
        chooseDeltaERefButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Button button2 = (Button) v;
                        button2.getBackground().clearColorFilter();
                        button2.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {
                    final Intent intent = new Intent("DELTA_E_BUTTON_PRESSED");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
                return true;
            }
        });

        // Hole buttons are looked up after the listeners are set; nothing above uses them, so this
        // order has no effect.
        hole01Button = rootView.findViewById(R.id.hole01);
        hole02Button = rootView.findViewById(R.id.hole02);
        hole03Button = rootView.findViewById(R.id.hole03);
        hole04Button = rootView.findViewById(R.id.hole04);
        hole11Button = rootView.findViewById(R.id.hole11);
        hole12Button = rootView.findViewById(R.id.hole12);
        hole13Button = rootView.findViewById(R.id.hole13);
        hole14Button = rootView.findViewById(R.id.hole14);
        hole21Button = rootView.findViewById(R.id.hole21);
        hole22Button = rootView.findViewById(R.id.hole22);
        hole23Button = rootView.findViewById(R.id.hole23);
        hole24Button = rootView.findViewById(R.id.hole24);

        // The listeners above read gestureDetector only when a touch arrives. Views get no touches
        // before the returned root is attached, so assigning it here, after they are registered,
        // is enough.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        // Shows the name passed to the constructor, or an empty string after the no-argument
        // constructor.
        methodNameText.setText(methodName);
        TooltipCompat.setTooltipText(methodNameText, methodName);

        // Tints this button's existing background while pressed. A recognized tap broadcasts
        // AppConstants.ACTION_EDIT_DATASET.
        editDatasetButton.setOnTouchListener(new View.OnTouchListener() {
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

                if (gestureDetector.onTouchEvent(event)) {
                    Intent intent = new Intent(AppConstants.ACTION_EDIT_DATASET);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
                return true;
            }
        });
        // This image has no background of its own, so press feedback adds one and then removes it.
        // A recognized tap broadcasts AppConstants.ACTION_EDIT_DILUTION_FACTOR.
        editDilutionFactorButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ImageView button = (ImageView) v;
                        // The drawable is set first so the color filter on the next line has a
                        // background to tint.
                        button.setBackgroundResource(R.drawable.main_menu_row_background);
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ImageView button2 = (ImageView) v;
                        button2.getBackground().clearColorFilter();
                        // Resource id 0 removes the background. The filter is cleared before this
                        // on the drawable being dropped.
                        button2.setBackgroundResource(0);
                        button2.invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    Intent intent = new Intent(AppConstants.ACTION_EDIT_DILUTION_FACTOR);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
                return true;
            }
        });
        // Same press handling as the dilution factor icon. A recognized tap broadcasts
        // AppConstants.ACTION_EDIT_SAMPLE_ID.
        editSampleIdButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ImageView button = (ImageView) v;
                        button.setBackgroundResource(R.drawable.main_menu_row_background);
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ImageView button2 = (ImageView) v;
                        button2.getBackground().clearColorFilter();
                        button2.setBackgroundResource(0);
                        button2.invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    Intent intent = new Intent(AppConstants.ACTION_EDIT_SAMPLE_ID);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
                return true;
            }
        });
        // Same press handling again. A recognized tap broadcasts
        // AppConstants.ACTION_EDIT_SAMPLE_NAME.
        editSampleNameButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ImageView button = (ImageView) v;
                        button.setBackgroundResource(R.drawable.main_menu_row_background);
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ImageView button2 = (ImageView) v;
                        button2.getBackground().clearColorFilter();
                        button2.setBackgroundResource(0);
                        button2.invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    Intent intent = new Intent(AppConstants.ACTION_EDIT_SAMPLE_NAME);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
                return true;
            }
        });

        return rootView;
    }

    /**
     * Only shows the Delta E row. Its switch, chooser and toggle button keep whatever state they
     * already have.
     */
    public void showDeltaEContainer() {
        deltaEContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the reference block from a sample record, shows empty string fields as "-", and fades
     * the block in. Afterwards sampleNameText is never empty, so toggle taps can show and hide the
     * block.
     */
    public void showSampleInfo(SampleRecord colorSample) {


        // ColorUtils.LABToColor converts the record's L, a and b values from CIE Lab to an sRGB
        // color int, which becomes the swatch background.
        int rgb = androidx.core.graphics.ColorUtils.LABToColor(colorSample.getL(), colorSample.getA(), colorSample.getB());

        colorBackground.setBackgroundColor(rgb);
        // The three values are joined with Java's default string conversion, for example "L = " +
        // L + " a = " + a + " b = " + b.
        String labText = "L = " + colorSample.getL() + " a = " + colorSample.getA() + " b = " + colorSample.getB();;
        // Only an exactly empty name becomes "-".
        String sampleName = (("".equals(colorSample.getSampleName())) ? "-" : colorSample.getSampleName());

        // A non-empty session name gets the localized session_name label and ": " in front; an
        // empty one becomes a bare "-".
        String sessionName = (!"".equals(colorSample.getSessionName())) ? getString(R.string.session_name) + ": " + colorSample.getSessionName() : "-";

        String sessionDate = (!"".equals(colorSample.getSessionDate())) ? colorSample.getSessionDate() : "-";

        // The local descriptionText shadows the field of the same name, so the field is reached
        // through this below.
        String descriptionText = (!"".equals(colorSample.getDescription())) ? colorSample.getDescription() : "-";


        sampleNameText.setText(sampleName);
        TooltipCompat.setTooltipText(sampleNameText, sampleName);
        sessionNameText.setText(sessionName);
        TooltipCompat.setTooltipText(sessionNameText, sessionName);
        sessionDateText.setText(sessionDate);
        TooltipCompat.setTooltipText(sessionDateText, sessionDate);
        sampleLabText.setText(labText);
        TooltipCompat.setTooltipText(sampleLabText, labText);
        this.descriptionText.setText(descriptionText);
        TooltipCompat.setTooltipText(this.descriptionText, descriptionText);

        // VISIBLE must come before the fade. The empty listener replaces the hide-on-end listener
        // left by clearSampleInfo or a toggle fade-out.
        deltaERefContainer.setVisibility(View.VISIBLE);
        deltaERefContainer.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
    }

    /**
     * Enabling only re-enables the three edit icons and leaves their texts as they are. Disabling
     * also overwrites the dilution factor, id and name texts with "-".
     */
    public void setEditingEnabled(boolean enabled) {
        if(enabled) {
            editDilutionFactorButton.setEnabled(true);
            editSampleIdButton.setEnabled(true);
            editSampleNameButton.setEnabled(true);
        }
        else {
            // A disabled view does not pass touches to its OnTouchListener, so the three edit
            // broadcasts stop until editing is enabled again.
            editDilutionFactorButton.setEnabled(false);
            editSampleIdButton.setEnabled(false);
            editSampleNameButton.setEnabled(false);

            // The placeholders are set on the text views only. The rows' visibility and the sample
            // name tooltip keep their earlier state.
            sampleDilutionFactorText.setText("-");
            sampleIdText.setText("-");
            sampleNameLabel.setText("-");
        }
    }
}
