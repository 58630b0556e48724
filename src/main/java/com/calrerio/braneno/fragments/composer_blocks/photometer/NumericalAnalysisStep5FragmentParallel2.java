/*
 * Shows a "repeat step" screen that pictures the materials for a parallel analysis in up to three
 * image/label slots, then hands control back to the parent NumericalAnalysisRootFragment through
 * goToNextPage(). onCreateView fetches the image and label resource names from the parent,
 * prepends two cuvette entries for non-ethanol analyses, keeps backup copies, builds the title and
 * fills the first three slots. With more than three images, each tap on the next button calls
 * continueAnalysisMoreThan3Images, which drops the shown group and shows the next three until the
 * last group is reached. For ethanol with dilution handling, an extra ethanol description panel is
 * shown before the material slots.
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
import android.widget.LinearLayout;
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

/**
 * Parallel step 5: shows the materials to use, up to three at a time, before moving on
 * to the next page of the analysis.
 */
public class NumericalAnalysisStep5FragmentParallel2 extends Fragment {
    private String TAG = "NumericalAnalysisStep5FragmentParallel2";
	private GestureDetector gestureDetector;
	private ScrollView content;
	private TextView title;
	private String step5Title;
	/**
	 * Drawable resource names, in display order; while paging, the shown group is removed from the
	 * head, so index 0 is always the first slot of the current group.
	 */
	private ArrayList<String> step5ImagesResources;
	/**
	 * Copy of step5ImagesResources taken after the cuvette entries are inserted, used to refill
	 * the list once paging ends.
	 */
	private ArrayList<String> step5ImagesResourcesBackup;
	/**
	 * String resource names for the labels, index-aligned with step5ImagesResources and consumed
	 * from the head in the same groups of three.
	 */
	private ArrayList<String> labelsResources;
	private ArrayList<String> labelsResourcesBackup;
	/**
	 * Number of groups of three; it stays 1 unless there are more than three images, and it is
	 * reset to 1 when paging finishes.
	 */
	private int pagesNumber = 1;
	/**
	 * One-based index of the group currently shown; compared with pagesNumber to detect the last
	 * group.
	 */
	private int currentPage = 1;
	private ImageView arrow1;
	private ImageView material1;
	private ImageView material2;
	private ImageView material3;
	private TextView material1TV;
	private TextView material2TV;
	private TextView material3TV;
	private Button nextButton;
	/**
	 * Parent that supplies the resource lists and titles and performs page navigation; set by the
	 * one-argument constructor or looked up in onCreateView.
	 */
	private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

	private LinearLayout ethanolContainer1;
	private LinearLayout mainContainer;
	private TextView ethanolDescription1;
	private LinearLayout samplesComment;
	/**
	 * Ethanol dilution panel state: 1 while the ethanol description is shown, 2 once a tap has
	 * switched to the material slots.
	 */
	private int currentVisiblePage = 1;

	/**
	 * No-argument constructor used when the system recreates the fragment; the parent is then
	 * found through getParentFragment in onCreateView.
	 */
	public NumericalAnalysisStep5FragmentParallel2() {}

	/**
	 * Shows the next group of up to three materials, or restores the lists and moves on
	 * to the next page once the last group has been shown.
	 */
	private void continueAnalysisMoreThan3Images(){
		// Leaving the first group for non-ethanol analyses undoes the widening done in
		// onCreateView, e.g. a label widened from 100 to 100*2+40 = 240 px goes back to (240-40)/2
		// = 100, and the second label is shown again.
		if (this.currentPage == 1 && !((ExecutorActivity) numericalAnalysisRootFragment.getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)) {
			material2TV.setVisibility(View.VISIBLE);
			material1TV.setWidth((material1TV.getWidth()-40)/2);
		}

		// Only hydrolization analyses (either constant) show the samples comment; it is decided on
		// the tap that leaves the first group.
		if (this.currentPage == 1) {
			if(AppConstants.HYDROLIZATION_ANALYSIS.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis()) || AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis())){
				samplesComment.setVisibility(View.VISIBLE);
			}else{
				samplesComment.setVisibility(View.GONE);
			}
		}

		// On the last group, the counters and both lists are restored so the same sequence can be
		// replayed from the start, then the parent moves on and the scroll position is reset to
		// the top.
		if (this.currentPage == pagesNumber) {
			FileLogger.debug(TAG, "UUUUUU this is the last page: " + pagesNumber);
			pagesNumber = 1;
			currentPage = 1;
			step5ImagesResources.clear();
			labelsResources.clear();
			step5ImagesResources.addAll(step5ImagesResourcesBackup);
			labelsResources.addAll(labelsResourcesBackup);
			numericalAnalysisRootFragment.goToNextPage();
			content.scrollTo(0, 0);
		}else{

			// The arrow is only hidden when leaving the first group.
			if (this.currentPage == 1)
				arrow1.setVisibility(View.GONE);

			// Drops the group just shown; the size checks let a final short group (fewer than
			// three entries) be removed without an IndexOutOfBoundsException.
			if (step5ImagesResources.size() > 0)
				step5ImagesResources.remove(0);
			if (step5ImagesResources.size() > 0) 
				step5ImagesResources.remove(0);
			if (step5ImagesResources.size() > 0) 
				step5ImagesResources.remove(0);

			if (labelsResources.size() > 0) 
				labelsResources.remove(0);
			if (labelsResources.size() > 0) 
				labelsResources.remove(0);
			if (labelsResources.size() > 0) 
				labelsResources.remove(0);

			// Example with 7 images (3 groups): first tap removes 3 leaving 4 and shows group 2;
			// second tap removes 3 leaving 1, shows one image and hides slots 2 and 3; third tap
			// hits the last-group branch.
			currentPage++;
			FileLogger.debug(TAG, "UUUUUU going to page = " + currentPage + " of " + pagesNumber);
			// getIdentifier returns 0 when no drawable of that name exists; any exception from
			// setting the image is only logged, leaving the previous image in place.
			if (step5ImagesResources.size() > 0) {
				try {
					int id = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
					material1.setImageResource(id);
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
				}
			}else{
				// With no images left, all three slots are hidden; each later check hides its own
				// slot and the ones after it, so hiding cascades from the first missing slot
				// onward.
				material1.setVisibility(View.GONE);
				material2.setVisibility(View.GONE);
				material3.setVisibility(View.GONE);
			}

			if (step5ImagesResources.size() > 1)
				try {
					int id = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
					material2.setImageResource(id);
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
				}
			else{
				material2.setVisibility(View.GONE);
				material3.setVisibility(View.GONE);
			}

			if (step5ImagesResources.size() > 2)
				try {
					int id = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
					material3.setImageResource(id);
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
				}
			else
				material3.setVisibility(View.GONE);

			// Labels follow the same slot-filling and cascade-hiding rules as the images, looked
			// up as string resources by name.
			if (labelsResources.size() > 0)
				try {
					material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 1 string resource");
				}
			else{
				material1TV.setVisibility(View.GONE);
				material2TV.setVisibility(View.GONE);
				material3TV.setVisibility(View.GONE);
			}

			if (labelsResources.size() > 1)
				try {
					material2TV.setText(getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName())));
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
				}
			else{
				material2TV.setVisibility(View.GONE);
				material3TV.setVisibility(View.GONE);
			}

			if (labelsResources.size() > 2)
				try {
					material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
				}
			else
				material3TV.setVisibility(View.GONE);

		}
	}

	/**
	 * Returns empty view-model creation extras, so no arguments or owner defaults are passed to
	 * view-model factories from this fragment.
	 */
	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		return CreationExtras.Empty.INSTANCE;
	}

	/**
	 * Builds the view, prepares the resource lists and backups, sets the title and the first group
	 * of three, and installs the next-button handler that matches the item count.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_5_fragment_parallel_2, container, false);

		FileLogger.debug(TAG, "I am " + TAG);
		// Fallback for when the fragment was created by the no-argument constructor.
		if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
			numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
		}

		// Detect a single tap on the view
		gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

		content = (ScrollView) root.findViewById(R.id.content);

		mainContainer = (LinearLayout) root.findViewById(R.id.mainContainer);

		ethanolContainer1 = (LinearLayout) root.findViewById(R.id.ethanolContainer1);
		ethanolDescription1 = (TextView) root.findViewById(R.id.ethanolDescription1);

		step5Title = numericalAnalysisRootFragment.getStep5Title();
		step5ImagesResources = numericalAnalysisRootFragment.getStep5ImagesResources();

		// Both insertions go to index 0, so the open cuvette is inserted first and then pushed
		// behind the closed one: [a, b] becomes [parallel_rack_closed_cuvette,
		// parallel_rack_open_cuvette, a, b]; the contains checks stop duplicates if the view is
		// created again from the same entries.
		if (!((ExecutorActivity) numericalAnalysisRootFragment.getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)){
			if (!step5ImagesResources.contains("parallel_rack_open_cuvette"))
				step5ImagesResources.add(0, "parallel_rack_open_cuvette");
			if (!step5ImagesResources.contains("parallel_rack_closed_cuvette"))
				step5ImagesResources.add(0, "parallel_rack_closed_cuvette");
		}

		labelsResources = numericalAnalysisRootFragment.getStep5LabelsResources();
		// Same insertion order as the images, giving [remove_the_cap, empty_string, ...] so the
		// labels stay aligned with the two cuvette images.
		if (!((ExecutorActivity) numericalAnalysisRootFragment.getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)){
			if (!labelsResources.contains("empty_string"))
				labelsResources.add(0, "empty_string");
			if (!labelsResources.contains("remove_the_cap"))
				labelsResources.add(0, "remove_the_cap");
		}



		// The backups are filled only after the insertions, so a restore keeps the cuvette entries
		// at the head.
		step5ImagesResourcesBackup = new ArrayList<String>();
		labelsResourcesBackup = new ArrayList<String>();

		step5ImagesResourcesBackup.addAll(step5ImagesResources);
		labelsResourcesBackup.addAll(labelsResources);

		for(int i = 0; i < step5ImagesResources.size(); i++)
			FileLogger.debug(TAG, "UUUUUU step5ImagesResources.get(" + i + ") = " + step5ImagesResources.get(i));
		for(int i = 0; i < labelsResources.size(); i++)
			FileLogger.debug(TAG, "UUUUUU labelsResources.get(" + i + ") = " + labelsResources.get(i));

		title = (TextView) root.findViewById(R.id.title);

		// One-based number of the sample being handled, e.g. 2 analyzed samples gives "3".
		String sampleString = "" + (numericalAnalysisRootFragment.getAnalyzedSamples() + 1);

		// Three title cases: both titles set uses the step5Title string; an empty step 2 title
		// uses the "_parallel" variant of step5Title; otherwise only the repeat-step prefix is
		// shown. A literal "%1$d" placeholder is replaced by plain text substitution rather than
		// formatting.
		if (!"".equals(step5Title)&&!"".equals(numericalAnalysisRootFragment.getStep2Title())){
			String manipulatedstep5Title = getString(R.string.repeat_step_parallel) + "\n" + getString(getResources().getIdentifier(step5Title, "string", getActivity().getPackageName()));
			if (manipulatedstep5Title.contains("%1$d"))
				manipulatedstep5Title = manipulatedstep5Title.replace("%1$d", sampleString);
			title.setText(manipulatedstep5Title);
			FileLogger.debug(TAG, "STEP TITLE: " + manipulatedstep5Title);
		}else if("".equals(numericalAnalysisRootFragment.getStep2Title())){
			String manipulatedstep5Title = getString(R.string.repeat_step_parallel) + "\n" + getString(getResources().getIdentifier(step5Title + "_parallel", "string", getActivity().getPackageName()));
			if (manipulatedstep5Title.contains("%1$d"))
				manipulatedstep5Title = manipulatedstep5Title.replace("%1$d", sampleString);
			title.setText(manipulatedstep5Title);
		}else{
			title.setText(getString(R.string.repeat_step_parallel));
		}
		
		arrow1 = (ImageView) root.findViewById(R.id.arrow1);

		material1 = (ImageView) root.findViewById(R.id.material1);
		material2 = (ImageView) root.findViewById(R.id.material2);
		material3 = (ImageView) root.findViewById(R.id.material3);

		material1TV = (TextView) root.findViewById(R.id.material1TV);
		material2TV = (TextView) root.findViewById(R.id.material2TV);
		material3TV = (TextView) root.findViewById(R.id.material3TV);

		samplesComment = (LinearLayout) root.findViewById(R.id.samplesComment);


		// For non-ethanol analyses, the first label is widened after its first layout to twice its
		// width plus 40 px so it spans the hidden second label's place;
		// continueAnalysisMoreThan3Images reverses this.
		if (!((ExecutorActivity) numericalAnalysisRootFragment.getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)) {
			material2TV.setVisibility(View.GONE);
			material1TV.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// The listener removes itself before calling setWidth, since the resulting
					// relayout would otherwise fire it again and keep doubling the width.
					v.removeOnLayoutChangeListener(this);
					((TextView) v).setWidth(v.getWidth()*2+40);
				}
			});
		} else
			arrow1.setVisibility(View.GONE);

		// For ethanol with dilution handling, the ethanol description panel is shown first and the
		// material slots stay hidden until the first tap; the title always uses the "_parallel"
		// string here.
		if (((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL) && AppConstants.ETHANOL_HANDLING_ENABLED && "dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod())) {
			currentVisiblePage = 1;
			ethanolDescription1.setText(getString(R.string.repeat_step_parallel) + "\n" + getString(R.string.ethanol_title_1_parallel));
			ethanolContainer1.setVisibility(View.VISIBLE);
			mainContainer.setVisibility(View.GONE);
			String manipulatedstep5Title = getString(R.string.repeat_step_parallel) + "\n" + getString(getResources().getIdentifier(step5Title + "_parallel", "string", getActivity().getPackageName()));
			if (manipulatedstep5Title.contains("%1$d"))
				manipulatedstep5Title = manipulatedstep5Title.replace("%1$d", sampleString);
			title.setText(manipulatedstep5Title);
			// density converts dp to pixels, so 80 dp is 160 px at a density of 2.0.
			float fpixels = getResources().getDisplayMetrics().density;
			material2.getLayoutParams().width = (int) (80 * fpixels);

		}

		nextButton = (Button) root.findViewById(R.id.nextButton);

		// More than three images require paging; three or fewer are all shown at once and a tap
		// moves straight on.
		if (step5ImagesResources.size() > 3) {

			// Rounds up so a partial group gets its own page, e.g. 7 images gives ceil(7/3) = 3
			// and 6 images gives 2.
			pagesNumber = (int) Math.ceil(((float) step5ImagesResources.size()) / 3f);
			FileLogger.debug(TAG, "UUUUUU pagesNumber = " + pagesNumber);

			if (step5ImagesResources.size() > 0) {
				try {
					int id = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
					material1.setImageResource(id);
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
				}
			}else{
				material1.setVisibility(View.GONE);
				material2.setVisibility(View.GONE);
				material3.setVisibility(View.GONE);
			}

			if (step5ImagesResources.size() > 1)
				try {
					int id = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
					material2.setImageResource(id);
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
				}
			else{
				material2.setVisibility(View.GONE);
				material3.setVisibility(View.GONE);
			}

			if (step5ImagesResources.size() > 2)
				try {
					int id = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
					material3.setImageResource(id);
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
				}
			else
				material3.setVisibility(View.GONE);

			if (labelsResources.size() > 0)
				try {
					material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 1 string resource");
				}
			else{
				material1TV.setVisibility(View.GONE);
				material2TV.setVisibility(View.GONE);
				material3TV.setVisibility(View.GONE);
			}

			if (labelsResources.size() > 1)
				try {
					material2TV.setText(getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName())));
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
				}
			else{
				material2TV.setVisibility(View.GONE);
				material3TV.setVisibility(View.GONE);
			}

			if (labelsResources.size() > 2)
				try {
					material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
				}
			else
				material3TV.setVisibility(View.GONE);

			// Tints the button on press and clears the tint on release or cancel, then lets the
			// gesture detector decide whether the sequence counts as a tap.
			nextButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						((Button)v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						((Button)v).getBackground().clearColorFilter();
						v.invalidate();
						break;
					}

					// Within {@code onTouch} we pass all touch event to the {@link GestureDetector} so
					// it can decide what should happen based on each MotionEvent.
					if (gestureDetector.onTouchEvent(event)) {
						// In ethanol dilution mode, the first tap only switches from the
						// description panel to the material slots; later taps, and all taps for
						// other analyses, advance through the groups.
						if (((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL) && AppConstants.ETHANOL_HANDLING_ENABLED) {
							if ("dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod()) && currentVisiblePage < 2) {
								ethanolContainer1.setVisibility(View.GONE);
								mainContainer.setVisibility(View.VISIBLE);
								currentVisiblePage++;
							} else {
								continueAnalysisMoreThan3Images();
							}
						} else {
							continueAnalysisMoreThan3Images();
						}
					}
					// Consuming every event keeps the full down/up sequence flowing to this
					// listener and the gesture detector.
					return true;
				}
			});
		}else{


			// Single-group case: the slots are filled once from the head of the lists and never
			// paged.
			if (step5ImagesResources.size() > 0) {
				try {
					int id = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
					material1.setImageResource(id);
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
				}
			}else{
				material1.setVisibility(View.GONE);
				material2.setVisibility(View.GONE);
				material3.setVisibility(View.GONE);
			}

			if (step5ImagesResources.size() > 1)
				try {
					int id = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
					material2.setImageResource(id);
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
				}
			else{
				material2.setVisibility(View.GONE);
				material3.setVisibility(View.GONE);
			}

			if (step5ImagesResources.size() > 2)
				try {
					int id = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
					material3.setImageResource(id);
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
				}
			else
				material3.setVisibility(View.GONE);

			if (labelsResources.size() > 0)
				try {
					material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
				} catch (Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 1 string resource");
				}
			else{
				material1TV.setVisibility(View.GONE);
				material2TV.setVisibility(View.GONE);
				material3TV.setVisibility(View.GONE);
			}

			if(labelsResources.size() > 1)
				try {
					material2TV.setText(getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName())));
				} catch(Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
				}
			else{
				material2TV.setVisibility(View.GONE);
				material3TV.setVisibility(View.GONE);
			}

			if(labelsResources.size() > 2)
				try {
					material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
				} catch(Exception ex) {
					FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
				}
			else
				material3TV.setVisibility(View.GONE);

			nextButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							((Button)v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
							v.invalidate();
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							((Button)v).getBackground().clearColorFilter();
							v.invalidate();
							break;
					}

					// Within {@code onTouch} we pass all touch event to the {@link GestureDetector} so
					// it can decide what should happen based on each MotionEvent.
					if (gestureDetector.onTouchEvent(event)) {
						// Same ethanol panel switch as in the paging handler, but once past it a
						// tap goes straight to the parent's next page and scrolls back to the top.
						if (((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL) && AppConstants.ETHANOL_HANDLING_ENABLED) {
							if ("dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod()) && currentVisiblePage < 2) {
								ethanolContainer1.setVisibility(View.GONE);
								mainContainer.setVisibility(View.VISIBLE);
								currentVisiblePage++;
							} else {
								numericalAnalysisRootFragment.goToNextPage();
								content.scrollTo(0, 0);
							}
						} else {
							numericalAnalysisRootFragment.goToNextPage();
							content.scrollTo(0, 0);
						}
					}
					return true;
				}
			});

		}

		// Clears the parent's recovery flag once this step's view has been built.
		if(numericalAnalysisRootFragment.isRecoveringAnalysis()){
			numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
		}

		return root;
	}

	/**
	 * Lets the parent pass itself in directly; the lint warning is suppressed because fragments
	 * recreated by the system go through the no-argument constructor instead.
	 */
	@SuppressLint("ValidFragment")
	public NumericalAnalysisStep5FragmentParallel2(NumericalAnalysisRootFragment parent) {
		super();
		this.numericalAnalysisRootFragment = parent;
	}

	/**
	 * Updates the activity's left section text with the step label when this page becomes visible
	 * to the user.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		FileLogger.debug(TAG, "In step5FragmentParallel2 setUserVisibleHint");

		// isAdded guards getActivity and getString, which need the fragment to be attached.
		if (isVisibleToUser && isAdded()) {
			((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_4_7));
		}
	}

}
