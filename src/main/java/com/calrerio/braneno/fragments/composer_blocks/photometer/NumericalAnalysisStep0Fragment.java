/*
 * Builds the first screen of a numerical analysis flow: a title, a water- or wine-specific sample
 * text, a grid of up to twelve material images with labels, and a button that advances the flow.
 * Its data comes from a NumericalAnalysisRootFragment, taken either from the constructor or from
 * the parent fragment. That root supplies the title resource name, the material drawable and
 * string resource names, the matrix, the serial flag and the recovery state, and it receives
 * goToNextPage when the button is tapped. Resource names are resolved at runtime with
 * getIdentifier against the host package, and a material or title lookup that throws is logged and
 * leaves the layout's default in place. When the root is not serial and the current analysis is
 * not IBU, an oven card is placed in the slot after the last material. The host activity must be
 * an ExecutorActivity, since it is cast to one to read the current analysis.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;

import java.util.ArrayList;

import app.analysis.SingleTapListener;
import app.analysis.AppConstants;
import app.analysis.FileLogger;

public class NumericalAnalysisStep0Fragment extends Fragment {

	/**
	 * Log tag passed to every FileLogger call in this class.
	 */
	private String TAG = "NumericalAnalysisStep0Fragment";

	/**
	 * Holds the name of a string resource, not the text itself; it starts empty, is replaced in
	 * onCreateView with the root's value, and is then resolved to text through getIdentifier.
	 */
	private String stringResourceTitle = "";

	/**
	 * Gesture detection
	 */
	private GestureDetector gestureDetector;

	/**
	 * Source of all the data shown here and target of page navigation; onCreateView uses it
	 * without a null check, so it must be set by the constructor or found as the parent fragment
	 * before the view is built.
	 */
	private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
	/**
	 * Scroll container of the step, kept so that a tap on the next button can scroll it back to
	 * the top.
	 */
	private ScrollView content;
	private TextView topTitle;

	// material cards
	private ImageView material1;
	private ImageView material2;
	private ImageView material3;
	private ImageView material4;
	private ImageView material5;
	private ImageView material6;
	private ImageView material7;
	private ImageView material8;
	private ImageView material9;
	private ImageView material10;
	private ImageView material11;
	private ImageView material12;

	/**
	 * Label slots paired by number with the image slots; they are filled from labelsResources on
	 * their own, so the image row and the label row can show different counts when the two lists
	 * differ in size.
	 */
	private TextView material1TV;
	private TextView material2TV;
	private TextView material3TV;
	private TextView material4TV;
	private TextView material5TV;
	private TextView material6TV;
	private TextView material7TV;
	private TextView material8TV;
	private TextView material9TV;
	private TextView material10TV;
	private TextView material11TV;
	private TextView material12TV;

	/**
	 * Sample description, chosen from two fixed strings by the root's matrix.
	 */
	private TextView textWithImages;

	// buttons
	private Button nextButton;

	/**
	 * Drawable resource names, one per material in display order; their count also decides which
	 * slot receives the oven card.
	 */
	private ArrayList<String> imagesResources;
	/**
	 * String resource names for the material labels, indexed the same way as imagesResources.
	 */
	private ArrayList<String> labelsResources;

	/**
	 * Public no-argument constructor that the framework uses when it recreates the fragment; such
	 * an instance has no root fragment and depends on the parent-fragment lookup in onCreateView.
	 */
	public NumericalAnalysisStep0Fragment() {

	}
	/**
	 * This constructor sets the root fragment. onCreateView reads it right away; an instance
	 * made with the no-argument constructor takes it from the parent fragment instead.
	 */
	@SuppressLint("ValidFragment")
	public NumericalAnalysisStep0Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
		this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = null;
		// Inflated without attaching to the container, since the fragment manager adds the
		// returned view itself; this root is what onCreateView returns at the end.
		layout = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_0_fragment, container, false);
		FileLogger.debug(TAG, "I am " + TAG);
		// A new detector is made for each created view, with the activity as context; the next
		// button's listener feeds it every touch event to decide whether to advance.
		gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

		/********* recovering content View  ***********/
		content = (ScrollView) layout.findViewById(R.id.content);

		// The constructor value takes priority; the parent is adopted only when none was passed
		// and the parent is a NumericalAnalysisRootFragment, and the calls that follow need the
		// root from one of these two sources.
		if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
			numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
		}
		// These values are read once per view creation, and the views are filled from them only
		// here, so later changes in the root show only after the view is rebuilt.
		stringResourceTitle = numericalAnalysisRootFragment.getStringResourceTitle();
		imagesResources = numericalAnalysisRootFragment.getMaterialImagesResources();
		labelsResources = numericalAnalysisRootFragment.getMaterialsLabelsResources();

		nextButton = (Button) layout.findViewById(R.id.nextButton);

		String strTitle = "";
		try {
			// getIdentifier returns 0 when the package has no string of that name, and getString
			// then throws, which lands in the catch and leaves strTitle empty.
			strTitle = getString(getResources().getIdentifier(stringResourceTitle, "string", getActivity().getPackageName()));
		} catch (Exception e) {
			FileLogger.error(TAG, "An error occurred while trying to recover the title string resource");
		}
		topTitle = (TextView) layout.findViewById(R.id.topTitle);
		// Empty text means the lookup failed or the resource is empty, so the title text from the
		// layout is kept rather than blanked.
		if (!("").equals(strTitle)) {
			topTitle.setText(strTitle);
		}

		material1 = (ImageView) layout.findViewById(R.id.material1);
		material2 = (ImageView) layout.findViewById(R.id.material2);
		material3 = (ImageView) layout.findViewById(R.id.material3);
		material4 = (ImageView) layout.findViewById(R.id.material4);
		material5 = (ImageView) layout.findViewById(R.id.material5);
		material6 = (ImageView) layout.findViewById(R.id.material6);
		material7 = (ImageView) layout.findViewById(R.id.material7);
		material8 = (ImageView) layout.findViewById(R.id.material8);
		material9 = (ImageView) layout.findViewById(R.id.material9);
		material10 = (ImageView) layout.findViewById(R.id.material10);
		material11 = (ImageView) layout.findViewById(R.id.material11);
		material12 = (ImageView) layout.findViewById(R.id.material12);

		material1TV = (TextView) layout.findViewById(R.id.material1TV);
		material2TV = (TextView) layout.findViewById(R.id.material2TV);
		material3TV = (TextView) layout.findViewById(R.id.material3TV);
		material4TV = (TextView) layout.findViewById(R.id.material4TV);
		material5TV = (TextView) layout.findViewById(R.id.material5TV);
		material6TV = (TextView) layout.findViewById(R.id.material6TV);
		material7TV = (TextView) layout.findViewById(R.id.material7TV);
		material8TV = (TextView) layout.findViewById(R.id.material8TV);
		material9TV = (TextView) layout.findViewById(R.id.material9TV);
		material10TV = (TextView) layout.findViewById(R.id.material10TV);
		material11TV = (TextView) layout.findViewById(R.id.material11TV);
		material12TV = (TextView) layout.findViewById(R.id.material12TV);

		textWithImages = (TextView) layout.findViewById(R.id.textWithImages);
		// Only the exact, case-sensitive value "water" selects the water text; every other matrix
		// value gets the wine text.
		if (numericalAnalysisRootFragment.getMatrix().equals("water")) {
			textWithImages.setText(R.string.l_water_samp);
		} else {
			textWithImages.setText(R.string.l_wine_samp);
		}


		/***** recovering previous materials with their labels *************/
		/** up to 12 materials will be drawn **/
		int materialId = 0;
		// Each block n from 0 to 11 checks whether index n exists: if it does, it loads slot n+1's
		// drawable by name; if not, it hides slot n+1 and every slot after it, and later blocks
		// hide parts of that tail again with no further effect. Example: with 3 names, slots 1 to
		// 3 get drawables, block 3 hides slots 4 to 12, and blocks 4 to 11 hide subsets of those
		// again. Names beyond the twelfth are ignored.
		if (imagesResources.size() > 0) {
			try {
				// Only a thrown exception reaches the catch, which logs it; the slot is not hidden
				// on failure and keeps its layout default.
				materialId = getResources().getIdentifier(imagesResources.get(0), "drawable", getActivity().getPackageName());
				material1.setImageResource(materialId);
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
			}
		} else {
			// An empty list hides all twelve image slots, and the oven switch below has no case
			// for 0, so no oven card is added either.
			material1.setVisibility(View.GONE);
			material2.setVisibility(View.GONE);
			material3.setVisibility(View.GONE);
			material4.setVisibility(View.GONE);
			material5.setVisibility(View.GONE);
			material6.setVisibility(View.GONE);
			material7.setVisibility(View.GONE);
			material8.setVisibility(View.GONE);
			material9.setVisibility(View.GONE);
			material10.setVisibility(View.GONE);
			material11.setVisibility(View.GONE);
			material12.setVisibility(View.GONE);
		}
		if (imagesResources.size() > 1) {
			try {
				materialId = getResources().getIdentifier(imagesResources.get(1), "drawable", getActivity().getPackageName());
				material2.setImageResource(materialId);
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
			}
		} else {
			material2.setVisibility(View.GONE);
			material3.setVisibility(View.GONE);
			material4.setVisibility(View.GONE);
			material5.setVisibility(View.GONE);
			material6.setVisibility(View.GONE);
			material7.setVisibility(View.GONE);
			material8.setVisibility(View.GONE);
			material9.setVisibility(View.GONE);
			material10.setVisibility(View.GONE);
			material11.setVisibility(View.GONE);
			material12.setVisibility(View.GONE);
		}
		if (imagesResources.size() > 2) {
			try {
				materialId = getResources().getIdentifier(imagesResources.get(2), "drawable", getActivity().getPackageName());
				material3.setImageResource(materialId);
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
			}
		} else {
			material3.setVisibility(View.GONE);
			material4.setVisibility(View.GONE);
			material5.setVisibility(View.GONE);
			material6.setVisibility(View.GONE);
			material7.setVisibility(View.GONE);
			material8.setVisibility(View.GONE);
			material9.setVisibility(View.GONE);
			material10.setVisibility(View.GONE);
			material11.setVisibility(View.GONE);
			material12.setVisibility(View.GONE);
		}
		if (imagesResources.size() > 3) {
			try {
				materialId = getResources().getIdentifier(imagesResources.get(3), "drawable", getActivity().getPackageName());
				material4.setImageResource(materialId);
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 4 image resource");
			}
		} else {
			material4.setVisibility(View.GONE);
			material5.setVisibility(View.GONE);
			material6.setVisibility(View.GONE);
			material7.setVisibility(View.GONE);
			material8.setVisibility(View.GONE);
			material9.setVisibility(View.GONE);
			material10.setVisibility(View.GONE);
			material11.setVisibility(View.GONE);
			material12.setVisibility(View.GONE);
		}
		if (imagesResources.size() > 4) {
			try {
				materialId = getResources().getIdentifier(imagesResources.get(4), "drawable", getActivity().getPackageName());
				material5.setImageResource(materialId);
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 5 image resource");
			}
		} else {
			material5.setVisibility(View.GONE);
			material6.setVisibility(View.GONE);
			material7.setVisibility(View.GONE);
			material8.setVisibility(View.GONE);
			material9.setVisibility(View.GONE);
			material10.setVisibility(View.GONE);
			material11.setVisibility(View.GONE);
			material12.setVisibility(View.GONE);
		}
		if (imagesResources.size() > 5) {
			try {
				materialId = getResources().getIdentifier(imagesResources.get(5), "drawable", getActivity().getPackageName());
				material6.setImageResource(materialId);
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 6 image resource");
			}
		} else {
			material6.setVisibility(View.GONE);
			material7.setVisibility(View.GONE);
			material8.setVisibility(View.GONE);
			material9.setVisibility(View.GONE);
			material10.setVisibility(View.GONE);
			material11.setVisibility(View.GONE);
			material12.setVisibility(View.GONE);
		}
		if (imagesResources.size() > 6) {
			try {
				materialId = getResources().getIdentifier(imagesResources.get(6), "drawable", getActivity().getPackageName());
				material7.setImageResource(materialId);
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 7 image resource");
			}
		} else {
			material7.setVisibility(View.GONE);
			material8.setVisibility(View.GONE);
			material9.setVisibility(View.GONE);
			material10.setVisibility(View.GONE);
			material11.setVisibility(View.GONE);
			material12.setVisibility(View.GONE);
		}
		if (imagesResources.size() > 7) {
			try {
				materialId = getResources().getIdentifier(imagesResources.get(7), "drawable", getActivity().getPackageName());
				material8.setImageResource(materialId);
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 8 image resource");
			}
		} else {
			material8.setVisibility(View.GONE);
			material9.setVisibility(View.GONE);
			material10.setVisibility(View.GONE);
			material11.setVisibility(View.GONE);
			material12.setVisibility(View.GONE);
		}
		if (imagesResources.size() > 8) {
			try {
				materialId = getResources().getIdentifier(imagesResources.get(8), "drawable", getActivity().getPackageName());
				material9.setImageResource(materialId);
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 9 image resource");
			}
		} else {
			material9.setVisibility(View.GONE);
			material10.setVisibility(View.GONE);
			material11.setVisibility(View.GONE);
			material12.setVisibility(View.GONE);
		}
		if (imagesResources.size() > 9) {
			try {
				materialId = getResources().getIdentifier(imagesResources.get(9), "drawable", getActivity().getPackageName());
				material10.setImageResource(materialId);
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 10 image resource");
			}
		} else {
			material10.setVisibility(View.GONE);
			material11.setVisibility(View.GONE);
			material12.setVisibility(View.GONE);
		}
		if (imagesResources.size() > 10) {
			try {
				materialId = getResources().getIdentifier(imagesResources.get(10), "drawable", getActivity().getPackageName());
				material11.setImageResource(materialId);
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 11 image resource");
			}
		} else {
			material11.setVisibility(View.GONE);
			material12.setVisibility(View.GONE);
		}
		// Slot 12 is the last one, so a list of twelve or more names fills every slot and reaches
		// no else branch.
		if (imagesResources.size() > 11) {
			try {
				materialId = getResources().getIdentifier(imagesResources.get(11), "drawable", getActivity().getPackageName());
				material12.setImageResource(materialId);
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 12 image resource");
			}
		} else {
			material12.setVisibility(View.GONE);
		}

		// The labels follow the same cascade as the images but read labelsResources and resolve
		// string resources. Example: with 2 labels and 3 images, label block 2 hides labels 3 to
		// 12, so slot 3 shows an image without a label.
		if (labelsResources.size() > 0) {
			try {
				// A name with no matching string gives id 0, and getString throws on it, so the
				// failure is logged and the label keeps its layout text and stays visible.
				material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 1 string resource");
			}
		} else {
			material1TV.setVisibility(View.GONE);
			material2TV.setVisibility(View.GONE);
			material3TV.setVisibility(View.GONE);
			material4TV.setVisibility(View.GONE);
			material5TV.setVisibility(View.GONE);
			material6TV.setVisibility(View.GONE);
			material7TV.setVisibility(View.GONE);
			material8TV.setVisibility(View.GONE);
			material9TV.setVisibility(View.GONE);
			material10TV.setVisibility(View.GONE);
			material11TV.setVisibility(View.GONE);
			material12TV.setVisibility(View.GONE);
		}
		if (labelsResources.size() > 1) {
			try {
				material2TV.setText(getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName())));
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
			}
		} else {
			material2TV.setVisibility(View.GONE);
			material3TV.setVisibility(View.GONE);
			material4TV.setVisibility(View.GONE);
			material5TV.setVisibility(View.GONE);
			material6TV.setVisibility(View.GONE);
			material7TV.setVisibility(View.GONE);
			material8TV.setVisibility(View.GONE);
			material9TV.setVisibility(View.GONE);
			material10TV.setVisibility(View.GONE);
			material11TV.setVisibility(View.GONE);
			material12TV.setVisibility(View.GONE);
		}
		if (labelsResources.size() > 2) {
			try {
				material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
			}
		} else {
			material3TV.setVisibility(View.GONE);
			material4TV.setVisibility(View.GONE);
			material5TV.setVisibility(View.GONE);
			material6TV.setVisibility(View.GONE);
			material7TV.setVisibility(View.GONE);
			material8TV.setVisibility(View.GONE);
			material9TV.setVisibility(View.GONE);
			material10TV.setVisibility(View.GONE);
			material11TV.setVisibility(View.GONE);
			material12TV.setVisibility(View.GONE);
		}
		if (labelsResources.size() > 3) {
			try {
				material4TV.setText(getString(getResources().getIdentifier(labelsResources.get(3), "string", getActivity().getPackageName())));
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 4 string resource");
			}
		} else {
			material4TV.setVisibility(View.GONE);
			material5TV.setVisibility(View.GONE);
			material6TV.setVisibility(View.GONE);
			material7TV.setVisibility(View.GONE);
			material8TV.setVisibility(View.GONE);
			material9TV.setVisibility(View.GONE);
			material10TV.setVisibility(View.GONE);
			material11TV.setVisibility(View.GONE);
			material12TV.setVisibility(View.GONE);
		}
		if (labelsResources.size() > 4) {
			try {
				material5TV.setText(getString(getResources().getIdentifier(labelsResources.get(4), "string", getActivity().getPackageName())));
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 5 string resource");
			}
		} else {
			material5TV.setVisibility(View.GONE);
			material6TV.setVisibility(View.GONE);
			material7TV.setVisibility(View.GONE);
			material8TV.setVisibility(View.GONE);
			material9TV.setVisibility(View.GONE);
			material10TV.setVisibility(View.GONE);
			material11TV.setVisibility(View.GONE);
			material12TV.setVisibility(View.GONE);
		}
		if (labelsResources.size() > 5) {
			try {
				material6TV.setText(getString(getResources().getIdentifier(labelsResources.get(5), "string", getActivity().getPackageName())));
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 6 string resource");
			}
		} else {
			material6TV.setVisibility(View.GONE);
			material7TV.setVisibility(View.GONE);
			material8TV.setVisibility(View.GONE);
			material9TV.setVisibility(View.GONE);
			material10TV.setVisibility(View.GONE);
			material11TV.setVisibility(View.GONE);
			material12TV.setVisibility(View.GONE);
		}
		if (labelsResources.size() > 6) {
			try {
				material7TV.setText(getString(getResources().getIdentifier(labelsResources.get(6), "string", getActivity().getPackageName())));
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 7 string resource");
			}
		} else {
			material7TV.setVisibility(View.GONE);
			material8TV.setVisibility(View.GONE);
			material9TV.setVisibility(View.GONE);
			material10TV.setVisibility(View.GONE);
			material11TV.setVisibility(View.GONE);
			material12TV.setVisibility(View.GONE);
		}
		if (labelsResources.size() > 7) {
			try {
				material8TV.setText(getString(getResources().getIdentifier(labelsResources.get(7), "string", getActivity().getPackageName())));
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 8 string resource");
			}
		} else {
			material8TV.setVisibility(View.GONE);
			material9TV.setVisibility(View.GONE);
			material10TV.setVisibility(View.GONE);
			material11TV.setVisibility(View.GONE);
			material12TV.setVisibility(View.GONE);
		}
		if (labelsResources.size() > 8) {
			try {
				material9TV.setText(getString(getResources().getIdentifier(labelsResources.get(8), "string", getActivity().getPackageName())));
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 9 string resource");
			}
		} else {
			material9TV.setVisibility(View.GONE);
			material10TV.setVisibility(View.GONE);
			material11TV.setVisibility(View.GONE);
			material12TV.setVisibility(View.GONE);
		}
		if (labelsResources.size() > 9) {
			try {
				material10TV.setText(getString(getResources().getIdentifier(labelsResources.get(9), "string", getActivity().getPackageName())));
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 10 string resource");
			}
		} else {
			material10TV.setVisibility(View.GONE);
			material11TV.setVisibility(View.GONE);
			material12TV.setVisibility(View.GONE);
		}
		if (labelsResources.size() > 10) {
			try {
				material11TV.setText(getString(getResources().getIdentifier(labelsResources.get(10), "string", getActivity().getPackageName())));
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 11 string resource");
			}
		} else {
			material11TV.setVisibility(View.GONE);
			material12TV.setVisibility(View.GONE);
		}
		if (labelsResources.size() > 11) {
			try {
				material12TV.setText(getString(getResources().getIdentifier(labelsResources.get(11), "string", getActivity().getPackageName())));
			} catch (Exception e) {
				FileLogger.error(TAG, "An error occurred while trying to recover the material 12 string resource");
			}
		} else {
			material12TV.setVisibility(View.GONE);
		}

		/***** /recovering previous materials with their labels *************/

		/** NO_OVEN check the modality to proceed **/
		if (!numericalAnalysisRootFragment.isSerial() && !((ExecutorActivity)getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {

			// The oven card goes in the slot right after the last material, chosen by the image
			// count alone: with 3 images, case 3 fills slot 4. The cascades above hid that slot's
			// image and label, so both are set VISIBLE again, and the oven text replaces any
			// material label placed there. A count of 0, or of 12 and above, matches no case, so
			// no oven card is added when there is no material or the grid is full.
			switch (imagesResources.size()) {

				case 1:
					// Unlike the material lookups, this fixed-name lookup and the getString call
					// below it sit outside any try block, so an exception from them leaves
					// onCreateView.
					materialId = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
					material2.setImageResource(materialId);
					material2.setVisibility(View.VISIBLE);
					material2TV.setText(getString(R.string.oven));
					material2TV.setVisibility(View.VISIBLE);
					break;

				case 2:
					materialId = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
					material3.setImageResource(materialId);
					material3.setVisibility(View.VISIBLE);
					material3TV.setText(getString(R.string.oven));
					material3TV.setVisibility(View.VISIBLE);
					break;

				case 3:
					materialId = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
					material4.setImageResource(materialId);
					material4.setVisibility(View.VISIBLE);
					material4TV.setText(getString(R.string.oven));
					material4TV.setVisibility(View.VISIBLE);
					break;

				case 4:
					materialId = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
					material5.setImageResource(materialId);
					material5.setVisibility(View.VISIBLE);
					material5TV.setText(getString(R.string.oven));
					material5TV.setVisibility(View.VISIBLE);
					break;

				case 5:
					materialId = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
					material6.setImageResource(materialId);
					material6.setVisibility(View.VISIBLE);
					material6TV.setText(getString(R.string.oven));
					material6TV.setVisibility(View.VISIBLE);
					break;

				case 6:
					materialId = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
					material7.setImageResource(materialId);
					material7.setVisibility(View.VISIBLE);
					material7TV.setText(getString(R.string.oven));
					material7TV.setVisibility(View.VISIBLE);
					break;

				case 7:
					materialId = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
					material8.setImageResource(materialId);
					material8.setVisibility(View.VISIBLE);
					material8TV.setText(getString(R.string.oven));
					material8TV.setVisibility(View.VISIBLE);
					break;

				case 8:
					materialId = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
					material9.setImageResource(materialId);
					material9.setVisibility(View.VISIBLE);
					material9TV.setText(getString(R.string.oven));
					material9TV.setVisibility(View.VISIBLE);
					break;

				case 9:
					materialId = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
					material10.setImageResource(materialId);
					material10.setVisibility(View.VISIBLE);
					material10TV.setText(getString(R.string.oven));
					material10TV.setVisibility(View.VISIBLE);
					break;

				case 10:
					materialId = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
					material11.setImageResource(materialId);
					material11.setVisibility(View.VISIBLE);
					material11TV.setText(getString(R.string.oven));
					material11TV.setVisibility(View.VISIBLE);
					break;

				case 11:
					materialId = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
					material12.setImageResource(materialId);
					material12.setVisibility(View.VISIBLE);
					material12TV.setText(getString(R.string.oven));
					material12TV.setVisibility(View.VISIBLE);
					break;
			}
		}
		/** /NO_OVEN check the modality to proceed **/


		/*** CONTROL BUTTONS **/

		nextButton.setOnTouchListener(new View.OnTouchListener() {
			// A raw touch listener is used so the button can be tinted on press and untinted on
			// release or cancel, while the GestureDetector decides on its own whether the touch
			// advances the flow.
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only DOWN, UP and CANCEL change the tint; MOVE and the other actions leave it as
				// it is.
				switch (event.getAction()) {

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						Button buttonPrev = (Button) v;
						// The filter is cleared on both UP and CANCEL, so the button loses its
						// tint even when the gesture ends without a normal release.
						buttonPrev.getBackground().clearColorFilter();
						buttonPrev.invalidate();
						break;
					}

					case MotionEvent.ACTION_DOWN: {
						Button buttonPrev = (Button) v;
						// Sets a Color Filter to the button
						buttonPrev.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
						// Redraw so the tint shows at once; the SRC_ATOP mode applied above
						// colours only the opaque pixels of the background drawable, keeping its
						// shape.
						v.invalidate();
						break;
					}
				}

				// Every event is passed to the detector, including those that changed the tint;
				// navigation and the scroll reset happen only when it returns true, which depends
				// on SingleTapListener.
				if (gestureDetector.onTouchEvent(event)) {
					// Move to the next card
					numericalAnalysisRootFragment.goToNextPage();
					// each time we scroll the screen, we reset the view to init state
					content.scrollTo(0, 0);
				}

				// Returning true for every event, ACTION_DOWN included, keeps the later events of
				// the gesture, such as UP, coming to this listener; it also means the button's own
				// click handling never runs.
				return true;
			}
		});
		/*** /CONTROL BUTTONS **/

		if (numericalAnalysisRootFragment.isRecoveringAnalysis()) {
			// The root's recovery state is reset only after this step's whole view has been built
			// from the root's data; the check runs on every onCreateView call.
			numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
		}

		return layout;
	}

	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		// Returns empty extras in place of the default set, so a ViewModel factory that reads
		// entries such as the application or the saved-state owner from the extras finds none
		// here.
		return CreationExtras.Empty.INSTANCE;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Only forwards the hint to the base class and logs; the fragment's content does not
		// change with visibility.
		super.setUserVisibleHint(isVisibleToUser);
		FileLogger.debug(TAG, "In step0 setUserVisibleHint");
	}

}
