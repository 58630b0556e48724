/*
 * Shows a sign-up form with name, email and company fields and, when the button is tapped, opens a
 * chooser to send an email built from those values. onCreateView inflates the layout, gives each
 * field the filter from AppConstants.createInputFilter, and attaches a touch listener to the
 * button. That listener tints the button while it is pressed and clears the tint on release or
 * cancel. It then passes each event to a GestureDetector driven by SingleTapListener, and reads
 * the fields only when the detector reports the event as handled.
 */
package com.calrerio.braneno.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;

import java.util.ArrayList;

import app.analysis.AppConstants;
import app.analysis.SingleTapListener;

public class BeerAppDescriptionFragment extends Fragment {

    /** This variable is used for debugging purposes */
    private String tag =  "BeerAppDescriptionFragment";

    /** UI references */
    private AutoCompleteTextView nameInput;
    private AutoCompleteTextView emailInput;
    private AutoCompleteTextView companyInput;
    private Button signInButton;

    /** Gesture detector */
    private GestureDetector gestureDetector;

    /**
     * This is called once the associated activity creates this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment returns root and the framework adds it to the
        // container itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.beer_app_description_layout_fragment, container, false);

        // Init gesture detector
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        // Set up the sign up form.
        nameInput = root.findViewById(R.id.name);
        emailInput = root.findViewById(R.id.email);
        companyInput = root.findViewById(R.id.company);
        signInButton = root.findViewById(R.id.sign_in_button);

        // Set special input filters for sign in fields
        nameInput.setFilters(new InputFilter[]{AppConstants.createInputFilter()});
        emailInput.setFilters(new InputFilter[]{AppConstants.createInputFilter()});
        companyInput.setFilters(new InputFilter[]{AppConstants.createInputFilter()});

        // Set button on touch listener
        signInButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The switch only changes how the button looks and does not return, so every event
                // still reaches the gesture detector below; ACTION_MOVE matches no case and leaves
                // the current tint as it is.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    // ACTION_CANCEL shares the ACTION_UP branch so the tint is also cleared when
                    // the gesture is taken away from the button, not only on release.
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // Detect tap action
                if (gestureDetector.onTouchEvent(event)) {
                    // Check that all fields are filled
                    String name = nameInput.getText().toString();
                    String email = emailInput.getText().toString();
                    String company = companyInput.getText().toString();
                    // All three values must be non-empty. If any one is empty, the toast below is
                    // shown and no intent is started.
                    if (!"".equals(name) && !"".equals(email) && !"".equals(company)) {
                        // create the send intent
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // fill the data
                        shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"info@vendor.example"});
                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                        ArrayList<CharSequence> shareText = new ArrayList<CharSequence>();
                        // getString fills email_text with name, email and company as format
                        // arguments, in that order. The list holds just this one entry, which is
                        // passed as EXTRA_TEXT below.
                        shareText.add(getString(R.string.email_text, name, email, company));
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText.get(0));
                        // set the type
                        shareIntent.setType("message/rfc822");
                        // add a title
                        startActivity(
                                Intent.createChooser(shareIntent, getString(R.string.email_order_choose_client)));
                    } else {
                        // Show a disclaimer
                        Toast.makeText(getActivity(), R.string.please_fulfill_all_fields, Toast.LENGTH_SHORT).show();
                    }
                }

                // Returning true consumes every event, so the view's own touch handling never runs
                // and taps are recognised only through gestureDetector.
                return true;
            }
        });

        // Return the view corresponding to this fragment
        return root;
    }

}
