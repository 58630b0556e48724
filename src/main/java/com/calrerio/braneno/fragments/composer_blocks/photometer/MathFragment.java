/*
 * Lets the user pick spectra from a finished photometer run and combine them point by point with
 * sum, subtract, multiply or divide, scaled by a constant. When the view is created, TaskRunner
 * parses the stored step results off the UI thread and turns each sample's readings into an
 * absorbance curve using the dark, reference and blank records. onPostExecute then calls
 * createLists, which builds two matching checkbox columns grouped into collapsible series.
 * Checking boxes fills leftOperands and rightOperands, and the compute button pairs those maps
 * ONE_TO_ONE or ONE_TO_MANY and hands every resulting curve to mathRootFragment.addResult. A
 * settings dialog changes the operation, pairing mode and constant, which are shared fields read
 * at compute time.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import app.model.AnalysisOutputData;
import app.listeners.AnalysisStepListener;

import app.analysis.ActivityState;
import app.analysis.FileLogger;
import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.StepResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data only loads when the four-argument constructor supplied experimentResultsMetaData, because
 * onCreateView starts the background parsing only in that case and otherwise shows an error dialog
 * whose OK leaves the step.
 */
public class MathFragment extends ExperimentBlockFragment {

   private final String TAG = "MathFragment";

   private Button mathComputeButton, mathExitButton;
   private RelativeLayout containerRL;

   private TextView operationTV, operandsCombinationTV, multiplyConstantTV;

   /**
    * Every parsed step result from the run, filled in doInBackground. Sample names, block ids and
    * block types are read from it from index 3 onward, so that list lines up with absorbances only
    * when the dark, reference and blank records are its first three entries.
    */
   private ArrayList<StepResult> mStepResults;

   /**
    * Selected operands for each column, keyed by the sample's index in absorbances. A
    * LinkedHashMap keeps insertion order, which is the order the boxes were checked, and
    * computeOperation pairs by that order through getElementAt. Re-putting an existing key keeps
    * its old position, while unchecking and checking again moves the entry to the end.
    */
   private LinkedHashMap<Integer, Operand> leftOperands, rightOperands;
   /**
    * Right-column checkboxes in sample order, so list position equals the sample index. The
    * ONE_TO_MANY branch of the settings dialog relies on that equality when it puts each tag under
    * a counter key.
    */
   private ArrayList<CheckBox> rightCheckBoxes;

   /**
    * Both are compared as plain strings in switch statements; a value outside the listed cases
    * matches nothing, so computeOperation produces no results for it. operation comes from the
    * constructor and can be changed later in the settings dialog.
    */
   private String operandsCombination = "ONE_TO_ONE", operation, selectedLed;
   /**
    * Applied to the whole combined value, not to one operand: the result is constant * (left op
    * right). It stays at 1 until the settings dialog's OK parses a new number.
    */
   private float multiplyingConstant = 1;
   private AnalysisAdditionalInfo analysisAdditionalInfo = null;

   /**
    * Read during background parsing to choose between per-wavelength dark values and the mean dark
    * value.
    */
   private SharedPreferences sharedPref;

   /**
    * These hold color resource ids, not color values; each use resolves them through
    * ContextCompat.getColor.
    */
   private int selectedOperationColor = R.color.grey_white_1000;
   private int unSelectedOperationColor = R.color.grey_600;

   /**
    * Receives every computed curve through addResult; this fragment keeps no copy of the results.
    */
   private MathRootFragment mathRootFragment;
   /**
    * Source of the results JSON parsed in doInBackground. When it is null no parsing starts and
    * the user is sent on to the next step.
    */
   private ActivityState experimentResultsMetaData;

   /**
    * One absorbance curve per sample, in the order of the non-reference records. It is cleared and
    * refilled in doInBackground and read by createLists and the checkbox tags.
    */
   private ArrayList<ArrayList<Float>> absorbances = new ArrayList<>();
   private LinearLayout leftOperandsList, rightOperandsList;
   /**
    * sampleNames, blockIds and blockTypes are parallel lists indexed like absorbances; createLists
    * reads all of them with the same index, so each must have at least as many entries as
    * absorbances.
    */
   private ArrayList<String> sampleNames;
   private List<String> blockIds = new ArrayList<>(), blockTypes = new ArrayList<>();

   /**
    * Key looked up inside the saved analysis JSON in recoverPartialAnalysis.
    */
   private String classId = "MathFragment";

   /**
    * Combines the selected operands with the chosen operation and pairing mode, sends each result
    * to mathRootFragment and then reports to the user. Each of the four operations repeats the
    * same two pairing branches and differs only in the arithmetic applied per point.
    */
   private void computeOperation() {
      // Set only by the ONE_TO_ONE count check. Pairs whose value lists differ in length are
      // logged and skipped one by one without setting it, so the success message can still appear
      // after some pairs were dropped.
      boolean isWrong = false;

      switch (operation) {
         case "sum":
            switch (operandsCombination) {
               case "ONE_TO_ONE":
                  // ONE_TO_ONE needs equal counts on both sides; with 3 left and 2 right boxes
                  // checked nothing is computed and the warning dialog is shown instead.
                  if (leftOperands.size() != rightOperands.size()) {
                     isWrong = true;
                  } else {
                     // Pairs the i-th checked left sample with the i-th checked right sample in
                     // checking order, not in list order. Checking left A then B and right C then
                     // D yields A+C and B+D.
                     for (int i = 0; i < leftOperands.size(); i++) {
                        Operand leftOperand = getElementAt(leftOperands, i);
                        Operand rightOperand = getElementAt(rightOperands, i);
                        ArrayList<Float> yValues = new ArrayList<>();
                        // Points are combined by position, so both curves must hold the same
                        // number of values.
                        if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                           for (int j = 0; j < leftOperand.getYValues().size(); j++) {
                              // Example with constant 2, left 0.3 and right 0.1 at one wavelength:
                              // 2 * (0.3 + 0.1) = 0.8.
                              yValues.add(multiplyingConstant * (leftOperand.getYValues().get(j) + rightOperand.getYValues().get(j)));
                           }
                           // The result operand has an empty sample name and takes its x values
                           // from AppConstants.getLambdas rather than from either operand. The two
                           // source names and the operation string travel as separate arguments to
                           // addResult.
                           mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation,
                                 new Operand("", AppConstants.getLambdas(getActivity()), yValues));
                        } else {
                           // Only this pair is skipped; the loop goes on with the next index.
                           FileLogger.error(TAG, "The 2 operands have a different number of elements");
                        }
                     }
                  }
                  break;

               case "ONE_TO_MANY":
                  // Every left operand is combined with every right operand, left-major, so 2 left
                  // and 3 right selections produce 6 results in the order L1R1, L1R2, L1R3, L2R1,
                  // L2R2, L2R3. No count check applies here, and an empty side yields no results.
                  for (int i = 0; i < leftOperands.size(); i++) {
                     Operand leftOperand = getElementAt(leftOperands, i);
                     for (int j = 0; j < rightOperands.size(); j++) {
                        Operand rightOperand = getElementAt(rightOperands, j);
                        ArrayList<Float> yValues = new ArrayList<>();
                        if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                           for (int k = 0; k < leftOperand.getYValues().size(); k++) {
                              yValues.add(multiplyingConstant * (leftOperand.getYValues().get(k) + rightOperand.getYValues().get(k)));
                           }
                           mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation,
                                 new Operand("", AppConstants.getLambdas(getActivity()), yValues));
                        } else {
                           FileLogger.error(TAG, "The 2 operands have a different number of elements");
                        }
                     }
                  }
                  break;
            }
            break;
         // Order matters here: the right operand is taken from the left one. Constant 1, left 0.5
         // and right 0.2 give 0.3, and swapping the columns would give -0.3.
         case "subtract":
            switch (operandsCombination) {
               case "ONE_TO_ONE":
                  if (leftOperands.size() != rightOperands.size()) {
                     isWrong = true;
                  } else {
                     for (int i = 0; i < leftOperands.size(); i++) {
                        Operand leftOperand = getElementAt(leftOperands, i);
                        Operand rightOperand = getElementAt(rightOperands, i);
                        ArrayList<Float> yValues = new ArrayList<>();
                        if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                           for (int j = 0; j < leftOperand.getYValues().size(); j++) {
                              // Same pairing as sum, with the difference replacing the total
                              // before scaling.
                              yValues.add(multiplyingConstant * (leftOperand.getYValues().get(j) - rightOperand.getYValues().get(j)));
                           }
                           mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation,
                                 new Operand("", AppConstants.getLambdas(getActivity()), yValues));
                        } else {
                           FileLogger.error(TAG, "The 2 operands have a different number of elements");
                        }
                     }
                  }
                  break;

               case "ONE_TO_MANY":
                  for (int i = 0; i < leftOperands.size(); i++) {
                     Operand leftOperand = getElementAt(leftOperands, i);
                     for (int j = 0; j < rightOperands.size(); j++) {
                        Operand rightOperand = getElementAt(rightOperands, j);
                        ArrayList<Float> yValues = new ArrayList<>();
                        if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                           for (int k = 0; k < leftOperand.getYValues().size(); k++) {
                              yValues.add(multiplyingConstant * (leftOperand.getYValues().get(k) - rightOperand.getYValues().get(k)));
                           }
                           mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation,
                                 new Operand("", AppConstants.getLambdas(getActivity()), yValues));
                        } else {
                           FileLogger.error(TAG, "The 2 operands have a different number of elements");
                        }
                     }
                  }
                  break;
            }
            break;
         // Point-by-point product, scaled afterwards: constant 1, left 0.4 and right 0.5 give 0.2.
         case "multiply":
            switch (operandsCombination) {
               case "ONE_TO_ONE":
                  if (leftOperands.size() != rightOperands.size()) {
                     isWrong = true;
                  } else {
                     for (int i = 0; i < leftOperands.size(); i++) {
                        Operand leftOperand = getElementAt(leftOperands, i);
                        Operand rightOperand = getElementAt(rightOperands, i);
                        ArrayList<Float> yValues = new ArrayList<>();
                        if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                           for (int j = 0; j < leftOperand.getYValues().size(); j++) {
                              yValues.add(multiplyingConstant * (leftOperand.getYValues().get(j) * rightOperand.getYValues().get(j)));
                           }
                           mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation,
                                 new Operand("", AppConstants.getLambdas(getActivity()), yValues));
                        } else {
                           FileLogger.error(TAG, "The 2 operands have a different number of elements");
                        }
                     }
                  }
                  break;

               case "ONE_TO_MANY":
                  for (int i = 0; i < leftOperands.size(); i++) {
                     Operand leftOperand = getElementAt(leftOperands, i);
                     for (int j = 0; j < rightOperands.size(); j++) {
                        Operand rightOperand = getElementAt(rightOperands, j);
                        ArrayList<Float> yValues = new ArrayList<>();
                        if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                           for (int k = 0; k < leftOperand.getYValues().size(); k++) {
                              yValues.add(multiplyingConstant * (leftOperand.getYValues().get(k) * rightOperand.getYValues().get(k)));
                           }
                           mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation,
                                 new Operand("", AppConstants.getLambdas(getActivity()), yValues));
                        } else {
                           FileLogger.error(TAG, "The 2 operands have a different number of elements");
                        }
                     }
                  }
                  break;
            }
            break;
         // Left values are divided by right values. With Java float arithmetic a zero right value
         // gives Infinity (or NaN for 0/0) in that slot rather than an exception.
         case "divide":
            switch (operandsCombination) {
               case "ONE_TO_ONE":
                  if (leftOperands.size() != rightOperands.size()) {
                     isWrong = true;
                  } else {
                     for (int i = 0; i < leftOperands.size(); i++) {
                        Operand leftOperand = getElementAt(leftOperands, i);
                        Operand rightOperand = getElementAt(rightOperands, i);
                        ArrayList<Float> yValues = new ArrayList<>();
                        if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                           for (int j = 0; j < leftOperand.getYValues().size(); j++) {
                              // Example with constant 1, left 0.6 and right 0.3: 1 * (0.6 / 0.3) =
                              // 2.0.
                              yValues.add(multiplyingConstant * (leftOperand.getYValues().get(j) / rightOperand.getYValues().get(j)));
                           }
                           mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation,
                                 new Operand("", AppConstants.getLambdas(getActivity()), yValues));
                        } else {
                           FileLogger.error(TAG, "The 2 operands have a different number of elements");
                        }
                     }
                  }
                  break;

               case "ONE_TO_MANY":
                  for (int i = 0; i < leftOperands.size(); i++) {
                     Operand leftOperand = getElementAt(leftOperands, i);
                     for (int j = 0; j < rightOperands.size(); j++) {
                        Operand rightOperand = getElementAt(rightOperands, j);
                        ArrayList<Float> yValues = new ArrayList<>();
                        if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                           for (int k = 0; k < leftOperand.getYValues().size(); k++) {
                              yValues.add(multiplyingConstant * (leftOperand.getYValues().get(k) / rightOperand.getYValues().get(k)));
                           }
                           mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation,
                                 new Operand("", AppConstants.getLambdas(getActivity()), yValues));
                        } else {
                           FileLogger.error(TAG, "The 2 operands have a different number of elements");
                        }
                     }
                  }
                  break;
            }
            break;
      }

      // The warning dialog's button only closes it; selections stay as they are so the user can
      // adjust the checkboxes and compute again.
      if (isWrong) {
         // Show a popup message informing the user that the number of operands it's wrong
         new AlertDialog.Builder(getActivity()).
               setTitle(getResources().getString(R.string.analysis_back_title))
               .setMessage(getResources().getString(R.string.wrong_number_of_operands))
               .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // Do nothing
                  }
               })
               .create()
               .show();
      } else {
         // Shown whenever isWrong is false, which covers every completed run of the switch,
         // including one that produced no pairs.
         Snackbar snackbar = Snackbar.make(containerRL, R.string.result_computed, Snackbar.LENGTH_SHORT);
         // The Material snackbar's text view is looked up by its library id so its color can be
         // forced to white.
         TextView snackText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
         snackText.setTextColor(Color.WHITE);
         snackbar.show();
      }
   }

   /**
    * Builds the two selectable columns from absorbances and the parallel name and block lists.
    * Consecutive samples with the same block id share one collapsible series section in each
    * column, and every sample gets one row with a checkbox in both columns. It must run after
    * doInBackground has filled those lists.
    */
   private void createLists() {
      // Show the samples
      String currentBlockId = "";
      LinearLayout currentSeriesLeftLL = null, currentSeriesRightLL = null;
      int blockSeriesCounter = 0;
      // i and j advance together, so both index the same sample; j is the index used for names,
      // block ids, curves and operand map keys.
      for (int i = 0, j = 0; i < absorbances.size(); i++, j++) {
         String currentType = blockTypes.get(j);
         String currentBlockIdFromList = blockIds.get(j);
         // A new series starts on the first sample and whenever the block id differs from the
         // previous sample's. Only neighbours are compared, so ids A, A, B, A produce three
         // series: A, B and then A again as series 3. The first pass always enters here, which
         // guarantees currentSeriesLeftLL and currentSeriesRightLL are set before rows are added.
         if ("".equals(currentBlockId) || !currentBlockId.equals(currentBlockIdFromList)) {
            currentBlockId = currentBlockIdFromList;
            blockSeriesCounter++;

            LayoutInflater inflater_tiTLE;
            View convertView_TiTLE;
            TextView lineValue_TiTLE;

            // Set left column series title
            inflater_tiTLE = getActivity().getLayoutInflater();
            // Inflated with no parent, so the row is attached later by addView into
            // leftOperandsList.
            convertView_TiTLE = inflater_tiTLE.inflate(R.layout.math_block_series_row, null);
            lineValue_TiTLE = convertView_TiTLE.findViewById(R.id.seriesName);
            // Sample rows for this series go into this container, not directly into the column
            // list, which is what lets the title collapse them.
            final LinearLayout finalCurrentSeriesLeftLL = convertView_TiTLE.findViewById(R.id.elementsContainer);
            lineValue_TiTLE.setText(getString(R.string.series, blockSeriesCounter));
            final ImageView arrowImageViewLeft = convertView_TiTLE.findViewById(R.id.arrow);
            View ll_title = convertView_TiTLE.findViewById(R.id.titleContainer);
            // Set click listener
            ll_title.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  // isShown also depends on ancestors being visible, not only on the container's
                  // own visibility.
                  if (finalCurrentSeriesLeftLL.isShown()) {
                     arrowImageViewLeft.setImageResource(R.drawable.ic_arrow_down);
                     Animation animSlidedown = AnimationUtils.loadAnimation(getActivity(),
                           R.anim.slide_up);
                     if (animSlidedown != null) {
                        animSlidedown.setAnimationListener(new Animation.AnimationListener() {
                           @Override
                           public void onAnimationStart(Animation animation) {

                           }

                           @Override
                           public void onAnimationEnd(Animation animation) {
                              // Hiding waits for the animation end; setting GONE immediately would
                              // remove the view before the slide-up could be seen.
                              finalCurrentSeriesLeftLL.setVisibility(View.GONE);
                           }

                           @Override
                           public void onAnimationRepeat(Animation animation) {

                           }
                        });
                        // Resetting and clearing any running animation lets a fast second tap
                        // restart cleanly instead of stacking animations.
                        animSlidedown.reset();
                        if (finalCurrentSeriesLeftLL != null) {
                           finalCurrentSeriesLeftLL.clearAnimation();
                           finalCurrentSeriesLeftLL.startAnimation(animSlidedown);
                        }
                     }
                  } else {
                     // Must be visible before the slide-down starts, otherwise there is nothing on
                     // screen to animate.
                     finalCurrentSeriesLeftLL.setVisibility(View.VISIBLE);
                     arrowImageViewLeft.setImageResource(R.drawable.ic_arrow_up);
                     Animation animSlideup = AnimationUtils.loadAnimation(getActivity(),
                           R.anim.slide_down);
                     if (animSlideup != null) {
                        animSlideup.reset();
                        if (finalCurrentSeriesLeftLL != null) {
                           finalCurrentSeriesLeftLL.clearAnimation();
                           finalCurrentSeriesLeftLL.startAnimation(animSlideup);
                        }
                     }
                  }
               }
            });
            View leftTitleView = convertView_TiTLE;

            // Set right column series title
            inflater_tiTLE = getActivity().getLayoutInflater();
            // The right column gets its own title and container built the same way, with an
            // independent toggle, so collapsing a series on one side leaves the other side open.
            convertView_TiTLE = inflater_tiTLE.inflate(R.layout.math_block_series_row, null);
            lineValue_TiTLE = convertView_TiTLE.findViewById(R.id.seriesName);
            final LinearLayout finalCurrentSeriesRightLL = convertView_TiTLE.findViewById(R.id.elementsContainer);
            lineValue_TiTLE.setText(getString(R.string.series, blockSeriesCounter));
            final ImageView arrowImageViewRight = convertView_TiTLE.findViewById(R.id.arrow);
            ll_title = convertView_TiTLE.findViewById(R.id.titleContainer);
            // Set click listener
            ll_title.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  if (finalCurrentSeriesRightLL.isShown()) {
                     arrowImageViewRight.setImageResource(R.drawable.ic_arrow_down);
                     Animation animSlidedown = AnimationUtils.loadAnimation(getActivity(),
                           R.anim.slide_up);
                     if (animSlidedown != null) {
                        animSlidedown.setAnimationListener(new Animation.AnimationListener() {
                           @Override
                           public void onAnimationStart(Animation animation) {

                           }

                           @Override
                           public void onAnimationEnd(Animation animation) {
                              finalCurrentSeriesRightLL.setVisibility(View.GONE);
                           }

                           @Override
                           public void onAnimationRepeat(Animation animation) {

                           }
                        });
                        animSlidedown.reset();
                        if (finalCurrentSeriesRightLL != null) {
                           finalCurrentSeriesRightLL.clearAnimation();
                           finalCurrentSeriesRightLL.startAnimation(animSlidedown);
                        }
                     }
                  } else {
                     finalCurrentSeriesRightLL.setVisibility(View.VISIBLE);
                     arrowImageViewRight.setImageResource(R.drawable.ic_arrow_up);
                     Animation animSlideup = AnimationUtils.loadAnimation(getActivity(),
                           R.anim.slide_down);
                     if (animSlideup != null) {
                        animSlideup.reset();
                        if (finalCurrentSeriesRightLL != null) {
                           finalCurrentSeriesRightLL.clearAnimation();
                           finalCurrentSeriesRightLL.startAnimation(animSlideup);
                        }
                     }
                  }
               }
            });

            // Both titles are added together, keeping series numbers aligned between the two
            // columns.
            leftOperandsList.addView(leftTitleView);
            rightOperandsList.addView(convertView_TiTLE);

            // Kept outside the if so the following samples of the same block keep adding rows to
            // these containers.
            currentSeriesLeftLL = finalCurrentSeriesLeftLL;
            currentSeriesRightLL = finalCurrentSeriesRightLL;
         }

         // Create element for left column list
         LinearLayout item = new LinearLayout(getActivity());
         // Right and bottom margins of 20 separate left rows from the column edge next to the
         // right list; the right column mirrors this with a left margin.
         LinearLayout.LayoutParams paramsRowLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         paramsRowLL.setMargins(0, 0, 20, 20);
         item.setOrientation(LinearLayout.VERTICAL);
         item.setLayoutParams(paramsRowLL);
         item.setGravity(Gravity.CENTER);
         LinearLayout row = new LinearLayout(getActivity());
         LinearLayout.LayoutParams paramsNameLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         row.setOrientation(LinearLayout.HORIZONTAL);
         row.setLayoutParams(paramsNameLL);
         row.setGravity(Gravity.CENTER);
         row.setPadding(10, 10, 10, 10);
         LinearLayout nameLayout = new LinearLayout(getActivity());
         LinearLayout.LayoutParams paramsNameLLLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         nameLayout.setOrientation(LinearLayout.VERTICAL);
         nameLayout.setLayoutParams(paramsNameLLLayout);
         nameLayout.setGravity(Gravity.CENTER);
         TextView name = new TextView(getActivity());
         // The length filter also applies to text set in code, so names over 20 characters are cut
         // to 20; middle ellipsizing handles names that still do not fit the width.
         InputFilter filter = new InputFilter.LengthFilter(20);
         name.setFilters(new InputFilter[]{filter});
         name.setSingleLine(true);
         name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
         name.setTextSize(20);
         name.setText(sampleNames.get(j));
         name.setGravity(Gravity.LEFT);
         name.setTextColor(Color.BLACK);
         LinearLayout.LayoutParams paramsName = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         paramsName.setMargins(20, 0, 20, 0);
         name.setLayoutParams(paramsName);
         CheckBox checkBox = new CheckBox(getActivity());
         // The tag carries the sample's name, the wavelength list and its absorbance curve, so the
         // listener can build an operand without looking anything up.
         checkBox.setTag(new Operand(sampleNames.get(j), AppConstants.getLambdas(getActivity()), absorbances.get(j)));
         // Copied into an effectively final local so both listeners can use the sample index as
         // their map key.
         int finalJ = j;
         checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               // Checking stores a new Operand under the sample index; its lists are the same
               // objects held by the tag, not copies.
               if (b) {
                  Operand o = new Operand(((Operand) compoundButton.getTag()).getSampleName(),
                        ((Operand) compoundButton.getTag()).getXValues(),
                        ((Operand) compoundButton.getTag()).getYValues());
                  leftOperands.put(finalJ, o);
               } else {
                  // Unchecking removes by sample index, so the entry of exactly this sample
                  // disappears whatever its position in the map.
                  leftOperands.remove(finalJ);
               }
               // Logs the whole map after each change, showing keys in checking order.
               FileLogger.debug(TAG, "\nleftOperands now includes:");
               for (Map.Entry<Integer, Operand> entry : leftOperands.entrySet()) {
                  FileLogger.debug(TAG, "---" + entry.getKey() + " name: " + entry.getValue().getSampleName());
               }
            }
         });
         // Create a view (line separator)
         ImageView line = new ImageView(getActivity());
         LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
         paramsLine.setMargins(0, 10, 0, 0);
         line.setLayoutParams(paramsLine);
         line.setImageResource(R.drawable.dotted_line);
         // The dotted separator drawable is drawn with a software layer, paint defaulted.
         line.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
         FileLogger.debug(TAG, "------ Adding sample " + sampleNames.get(j) + " to left operands list");

         nameLayout.addView(name);

         row.addView(checkBox);
         row.addView(nameLayout);
         item.addView(row);
         item.addView(line);
         // Rows always go to the container of the series opened most recently, which is this
         // sample's block.
         currentSeriesLeftLL.addView(item);

         // Create element for right column list
         item = new LinearLayout(getActivity());
         LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         paramsRight.setMargins(20, 0, 0, 20);
         item.setOrientation(LinearLayout.VERTICAL);
         item.setLayoutParams(paramsRight);
         item.setGravity(Gravity.CENTER);
         row = new LinearLayout(getActivity());
         LinearLayout.LayoutParams paramsNameRightLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         row.setOrientation(LinearLayout.HORIZONTAL);
         row.setLayoutParams(paramsNameRightLL);
         nameLayout = new LinearLayout(getActivity());
         LinearLayout.LayoutParams paramsNameLLRightLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         nameLayout.setOrientation(LinearLayout.VERTICAL);
         nameLayout.setLayoutParams(paramsNameLLRightLayout);
         nameLayout.setGravity(Gravity.CENTER);
         row.setGravity(Gravity.CENTER);
         row.setPadding(10, 10, 10, 10);
         name = new TextView(getActivity());
         name.setFilters(new InputFilter[]{filter});
         name.setSingleLine(true);
         name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
         name.setTextSize(20);
         name.setText(sampleNames.get(j));
         name.setGravity(Gravity.LEFT);
         name.setTextColor(Color.BLACK);
         paramsName = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         paramsName.setMargins(20, 0, 20, 0);
         name.setLayoutParams(paramsName);
         checkBox = new CheckBox(getActivity());
         // A separate Operand tag is created for the right column, holding the same name,
         // wavelength and curve as the left one.
         checkBox.setTag(new Operand(sampleNames.get(j), AppConstants.getLambdas(getActivity()), absorbances.get(j)));
         // Added in the same loop order as samples, so rightCheckBoxes.get(j) belongs to sample j.
         rightCheckBoxes.add(checkBox);
         checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               if (b) {
                  Operand o = new Operand(((Operand) compoundButton.getTag()).getSampleName(),
                        ((Operand) compoundButton.getTag()).getXValues(),
                        ((Operand) compoundButton.getTag()).getYValues());
                  // Same keying as the left column; in ONE_TO_MANY the dialog may already have
                  // stored this sample under the same key.
                  rightOperands.put(finalJ, o);

               } else {
                  rightOperands.remove(finalJ);
               }
               FileLogger.debug(TAG, "\nrightOperands now includes:");
               for (Map.Entry<Integer, Operand> entry : rightOperands.entrySet()) {
                  FileLogger.debug(TAG, "---" + entry.getKey() + " name: " + entry.getValue().getSampleName());
               }
            }
         });
         // Create a view (line separator)
         line = new ImageView(getActivity());
         paramsLine = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
         paramsLine.setMargins(0, 10, 0, 0);
         line.setLayoutParams(paramsLine);
         line.setImageResource(R.drawable.dotted_line);
         line.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
         FileLogger.debug(TAG, "------ Adding sample " + sampleNames.get(j) + " to right operands list");
         nameLayout.addView(name);
         row.addView(checkBox);
         row.addView(nameLayout);
         item.addView(row);
         item.addView(line);
         currentSeriesRightLL.addView(item);
      }
   }

   /**
    * Returns the map value at a given insertion-order position by copying all values into a new
    * list on each call. A position at or beyond the map's size throws IndexOutOfBoundsException.
    * computeOperation calls it inside loops, so each pair costs a full copy of the values.
    */
   private Operand getElementAt(LinkedHashMap map, int position) {
      return (Operand) new ArrayList<Operand>(map.values()).get(position);
   }

   /**
    * Holds one curve: a sample name, x values (wavelengths) and y values (absorbances or computed
    * results). It is an inner class, so each instance keeps a reference to its fragment.
    */
   public class Operand {
      private String sampleName;
      private ArrayList<Float> xValues, yValues;

      /**
       * Stores the given list references as they are; callers that later change those lists change
       * the operand too.
       */
      public Operand(String sampleName, ArrayList<Float> xValues, ArrayList<Float> yValues) {
         this.sampleName = sampleName;
         this.xValues = xValues;
         this.yValues = yValues;
      }

      public String getSampleName() {
         return this.sampleName;
      }

      public ArrayList<Float> getXValues() {
         return this.xValues;
      }

      public ArrayList<Float> getYValues() {
         return this.yValues;
      }
   }

   /**
    * Used when the framework recreates the fragment. It leaves operation, mathRootFragment and
    * experimentResultsMetaData null, so a recreated instance shows the no-data dialog.
    */
   public MathFragment() {
   }

   /**
    * The lint suppression covers passing state through a non-default constructor. operation seeds
    * the first computation and the dialog's initial highlight until the user changes it.
    */
   @SuppressLint("ValidFragment")
   public MathFragment(AnalysisStepListener analysisStepListener, String operation, MathRootFragment mathRootFragment,
                       ActivityState experimentResultsMetaData) {
      super(analysisStepListener);
      this.operation = operation;
      this.mathRootFragment = mathRootFragment;
      this.experimentResultsMetaData = experimentResultsMetaData;
   }

   /**
    * Returns null, so this block supplies no title to its caller.
    */
   @Override
   public String getTitle() {
      return null;
   }

   /**
    * Returns null rather than a configured fragment; data reaches this block only through the
    * constructor.
    */
   @Override
   public ExperimentBlockFragment initData(AnalysisOutputData inputData) {
      return null;
   }

   /**
    * Returns null: results leave through mathRootFragment.addResult, not through this output.
    */
   @Override
   public AnalysisOutputData getOutputAnalysisData() {
      return null;
   }

   /**
    * Incoming data is ignored here, for the same reason.
    */
   @Override
   public void setData(AnalysisOutputData inputData) {
   }

   @Override
   public CreationExtras getDefaultViewModelCreationExtras() {
      return super.getDefaultViewModelCreationExtras();
   }

   @Override
   public void setMenuVisibility(boolean menuVisible) {
      super.setMenuVisibility(menuVisible);
   }

   /**
    * Inflates the layout, resets the selection state, wires the compute, exit and settings
    * controls and starts loading the run's data. The operand maps and checkbox list are created
    * fresh on every view creation, so selections from an earlier view are dropped.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.analysis_block_math_fragment, container, false);

      FileLogger.debug(TAG, "The predefined operation is: " + operation);

      // Must be set before TaskRunner starts, because doInBackground reads the dark-mode
      // preference from it.
      sharedPref = getActivity().getSharedPreferences(this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

      containerRL = view.findViewById(R.id.containerRL);

      leftOperands = new LinkedHashMap<>();
      rightOperands = new LinkedHashMap<>();
      rightCheckBoxes = new ArrayList<>();

      operationTV = view.findViewById(R.id.operationTV);
      // The operation label starts from a string resource and is rewritten to a symbol only when
      // the settings dialog's OK is pressed.
      operationTV.setText(Html.fromHtml(getString(R.string.compute_button_add)));
      operandsCombinationTV = view.findViewById(R.id.operandsCombinationTV);
      operandsCombinationTV.setText(R.string.one_to_one);
      multiplyConstantTV = view.findViewById(R.id.multiplyConstantTV);
      // Concatenation with an empty string shows the float's default text, so the initial value
      // reads 1.0.
      multiplyConstantTV.setText("" + multiplyingConstant);

      leftOperandsList = view.findViewById(R.id.leftOperandsList);
      rightOperandsList = view.findViewById(R.id.rightOperandsList);

      mathComputeButton = view.findViewById(R.id.mathComputeButton);
      // Computes with whatever is selected at the moment of the tap; before the lists are built
      // both maps are empty.
      mathComputeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            computeOperation();
         }
      });

      mathExitButton = view.findViewById(R.id.mathExitButton);
      // Leaves this step through the base class, keeping nothing computed here beyond what was
      // already passed to mathRootFragment.
      mathExitButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            goToNextStep(true);
         }
      });

      // Parsing and curve building happen in TaskRunner; the lists appear only after it finishes,
      // and a progress dialog blocks the screen meanwhile.
      if (experimentResultsMetaData != null) {
         TaskRunner taskRunner = new TaskRunner(getActivity());
         taskRunner.execute();
      } else {
         // Show a popup message informing the user that no data are available
         FileLogger.error(TAG, "experimentResultsMetaData is null");
         // With no data to show, the only way out is the OK button, which moves straight on to the
         // next step.
         new AlertDialog.Builder(getActivity()).
               setTitle(getResources().getString(R.string.analysis_back_title))
               .setMessage(getResources().getString(R.string.math_error_no_data))
               .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     goToNextStep(true);
                  }
               })
               .create()
               .show();
      }

      // Opens a non-cancelable dialog for choosing the operation, pairing mode and constant.
      // Operation and pairing buttons write the shared fields immediately; Cancel restores them
      // and OK applies the constant and refreshes the labels.
      view.findViewById(R.id.operationsInfo).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Snapshot taken before any button writes a new value, so Cancel can undo those
            // immediate writes.
            final String oldOperation = operation, oldOperandsCombination = operandsCombination;
            // The dialog is shown before its content is set, which is why the buttons are looked
            // up on the dialog only after setContentView.
            final AlertDialog selectOperationsDialog =
                  new AlertDialog.Builder(getActivity())
                        .show();
            selectOperationsDialog.setCancelable(false);
            selectOperationsDialog.setContentView(R.layout.select_operations);

            final Button addButton = selectOperationsDialog.findViewById(R.id.addButton);
            final Button subtractButton = selectOperationsDialog.findViewById(R.id.subtractButton);
            final Button multiplyButton = selectOperationsDialog.findViewById(R.id.multiplyButton);
            final Button divideButton = selectOperationsDialog.findViewById(R.id.divideButton);
            final Button oneToOneButton = selectOperationsDialog.findViewById(R.id.oneToOneButton);
            final Button oneToManyButton = selectOperationsDialog.findViewById(R.id.oneToManyButton);
            Button okButton = selectOperationsDialog.findViewById(R.id.okButton);
            Button cancelButton = selectOperationsDialog.findViewById(R.id.cancelButton);

            // All eight buttons must exist in the layout; if any is missing the dialog stays open
            // with no listeners and, not being cancelable, cannot be closed with Back.
            if (addButton != null && subtractButton != null && multiplyButton != null && divideButton != null &&
                  oneToOneButton != null && oneToManyButton != null && okButton != null && cancelButton != null) {
               // Each operation button sets the field and highlights itself while greying the
               // other three, so exactly one looks selected.
               addButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     operation = "sum";
                     addButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                     subtractButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     multiplyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     divideButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                  }
               });
               subtractButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     operation = "subtract";
                     addButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     subtractButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                     multiplyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     divideButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                  }
               });
               multiplyButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     operation = "multiply";
                     addButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     subtractButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     multiplyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                     divideButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                  }
               });
               divideButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     operation = "divide";
                     addButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     subtractButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     multiplyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     divideButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                  }
               });

               // Pairing buttons work the same way over two choices.
               oneToOneButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     operandsCombination = "ONE_TO_ONE";
                     oneToOneButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                     oneToManyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                  }
               });
               oneToManyButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     operandsCombination = "ONE_TO_MANY";
                     oneToOneButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     oneToManyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                  }
               });

               // Pre-filled with the current constant; its text is only read when OK is pressed.
               final EditText multiplyConstantET = selectOperationsDialog.findViewById(R.id.multiplyConstantET);
               multiplyConstantET.setText("" + multiplyingConstant);

               // Highlights the current choice when the dialog opens; an operation string outside
               // the four cases shows sum highlighted without changing the field.
               switch (operation) {
                  case "sum":
                     addButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                     subtractButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     multiplyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     divideButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     break;
                  case "subtract":
                     addButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     subtractButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                     multiplyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     divideButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     break;
                  case "multiply":
                     addButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     subtractButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     multiplyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                     divideButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     break;
                  case "divide":
                     addButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     subtractButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     multiplyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     divideButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                     break;
                  default:
                     addButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                     subtractButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     multiplyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     divideButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     break;
               }

               // Same initial highlight for pairing, defaulting to the one-to-one look for an
               // unknown value.
               switch (operandsCombination) {
                  case "ONE_TO_ONE":
                     oneToOneButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                     oneToManyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     break;
                  case "ONE_TO_MANY":
                     oneToOneButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     oneToManyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                     break;
                  default:
                     oneToOneButton.setTextColor(ContextCompat.getColor(getActivity(),
                           selectedOperationColor));
                     oneToManyButton.setTextColor(ContextCompat.getColor(getActivity(),
                           unSelectedOperationColor));
                     break;
               }

               // Applies the choices: parses the constant, closes the dialog, then updates the
               // operation symbol and pairing label.
               okButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     try {
                        // Text such as "2.5" or "1e-3" is accepted; empty or non-numeric text
                        // throws, is logged, and leaves the previous constant in place while the
                        // other choices still apply.
                        multiplyingConstant = Float.parseFloat(multiplyConstantET.getText().toString());
                        multiplyConstantTV.setText("" + multiplyingConstant);
                     } catch (NumberFormatException nfe) {
                        FileLogger.error(TAG, "Wrong constant");
                     }
                     selectOperationsDialog.dismiss();

                     // An operation outside the four cases leaves the label unchanged.
                     switch (operation) {
                        case "sum":
                           operationTV.setText("+");
                           break;
                        case "subtract":
                           operationTV.setText("-");
                           break;
                        case "multiply":
                           operationTV.setText("*");
                           break;
                        case "divide":
                           operationTV.setText("/");
                           break;
                     }

                     switch (operandsCombination) {
                        case "ONE_TO_ONE":
                           operandsCombinationTV.setText(R.string.one_to_one);
                           break;
                        // Choosing one-to-many selects every sample as a right operand: each tag
                        // is stored under its list position, which equals the sample index, and
                        // each box is checked. Boxes that change state also run their listener,
                        // which replaces the entry under the same key; switching back to
                        // one-to-one does not uncheck them.
                        case "ONE_TO_MANY":
                           operandsCombinationTV.setText(R.string.one_to_many);
                           int counter = 0;
                           for (CheckBox c : rightCheckBoxes) {
                              rightOperands.put(counter++, (Operand) c.getTag());
                              c.setChecked(true);
                           }
                           break;
                     }
                  }
               });
               // Restores the operation and pairing from the snapshot; the constant is untouched
               // because it is only changed by OK.
               cancelButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     selectOperationsDialog.dismiss();
                     // Reset old values
                     operation = oldOperation;
                     operandsCombination = oldOperandsCombination;
                  }
               });
            }
         }
      });

      return view;
   }

   /**
    * After the base class handles the status, this only checks whether the JSON has an entry under
    * classId and logs when it does not; no selection is restored here. A root that is not a JSON
    * object makes getAsJsonObject throw.
    */
   @Override
   public void recoverPartialAnalysis(String jsonAnalysisStatus) {
      super.recoverPartialAnalysis(jsonAnalysisStatus);
      FileLogger.debug(TAG, "------------ Recovering status...");
      JsonElement tmpElement = new JsonParser().parse(jsonAnalysisStatus);
      if (tmpElement.getAsJsonObject().getAsJsonObject(classId) == null) {
         FileLogger.debug(TAG, "------------------ Status info not found for " + classId);
      }
   }

   /**
    * Background loader: onPreExecute shows a blocking progress dialog on the UI thread,
    * doInBackground parses and computes the absorbance curves, and onPostExecute dismisses the
    * dialog and builds the lists on the UI thread. AsyncTask makes the fields written in the
    * background visible to onPostExecute.
    */
   private class TaskRunner extends AsyncTask<Void, Void, Void> {

      private ProgressDialog progressDialog;
      /**
       * Passed on to AppConstants.calculateAbsorbances.
       */
      private Context context;

      public TaskRunner(Context context) {
         this.context = context;
      }

      @Override
      protected void onPreExecute() {
         // Indeterminate and non-cancelable, so the user cannot interact with half-built lists.
         progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
         progressDialog.setMessage(getActivity().getString(R.string.please_wait));
         progressDialog.setIndeterminate(true);
         progressDialog.setCancelable(false);
         if (!progressDialog.isShowing()) {
            progressDialog.show();
         }

         super.onPreExecute();
      }

      @Override
      protected Void doInBackground(Void... voids) {
         // Every record that is not dark, reference or blank is treated as a sample, in results
         // order.
         ArrayList<StepResult> samples = new ArrayList<>();
         StepResult darkRecord = null, refRecord = null, blankRecord = null;

         String results = experimentResultsMetaData.getResultsJson();
         final Type type = new TypeToken<ArrayList<StepResult>>() {
         }.getType();

         Gson gson = new Gson();
         // The results JSON is expected to be an array of StepResult objects.
         mStepResults = gson.fromJson(results, type);
         for (int i = 0; i < mStepResults.size(); i++) {
            StepResult tmpSpectrumRecord = mStepResults.get(i);
            String sampleName = tmpSpectrumRecord.getX();
            String values = tmpSpectrumRecord.getReadValues();
            // Records are classified by comparing getX with the three spectrum type constants. The
            // run must contain a dark, a reference and a blank record, since their values are read
            // below without a null check; if a type appears more than once the last one wins.
            if (sampleName.equals(NetworkCommUtils.spectrumTypeDark)) {
               darkRecord = tmpSpectrumRecord;
               FileLogger.debug(TAG, "**************************************\n" +
                     "Spectrum DARK: (" + sampleName + ") values: " + values +
                     "\n**************************************");
            } else if (sampleName.equals(NetworkCommUtils.spectrumTypeRef)) {
               refRecord = tmpSpectrumRecord;
               FileLogger.debug(TAG, "**************************************\n" +
                     "Spectrum REF: (" + sampleName + ") values: " + values +
                     "\n**************************************");
            } else if (sampleName.equals(NetworkCommUtils.spectrumTypeBlank)) {
               blankRecord = tmpSpectrumRecord;
               FileLogger.debug(TAG, "**************************************\n" +
                     "Spectrum BLANK: (" + sampleName + ") values: " + values +
                     "\n**************************************");
            } else {
               samples.add(tmpSpectrumRecord);
               FileLogger.debug(TAG, "**************************************\n" +
                     "Spectrum sample " + (i - 3) + ": (" + sampleName + ") values: " + values +
                     "\n**************************************");
            }
         }

         // Prepare dark spectrum and its mean value
         String[] darkValues = darkRecord.getReadValues().split(",");
         // Each spectrum is a comma-separated string of numbers parsed with Float.parseFloat; any
         // entry that is not a number throws NumberFormatException.
         ArrayList<Float> darkFloatsList = new ArrayList<>();
         float maxDark = 0;
         for (String darkValue : darkValues) {
            darkFloatsList.add(Float.parseFloat(darkValue));
            if (Float.parseFloat(darkValue) > maxDark) {
               maxDark = Float.parseFloat(darkValue);
            }
         }
         // Arithmetic mean of the dark spectrum, used when per-wavelength dark is disabled: dark
         // values 90, 100 and 110 give 100.
         float meanDark = 0;
         for (int i = 0; i < darkFloatsList.size(); i++) {
            meanDark = meanDark + darkFloatsList.get(i);
         }
         meanDark = meanDark / darkFloatsList.size();
         // Prepare ref spectrum
         String[] refValues = refRecord.getReadValues().split(",");
         ArrayList<Float> refFloatsList = new ArrayList<>();
         float maxRef = 0;
         for (String refValue : refValues) {
            refFloatsList.add(Float.parseFloat(refValue));
            if (Float.parseFloat(refValue) > maxRef) {
               maxRef = Float.parseFloat(refValue);
            }
         }
         // Prepare blank spectrum
         String[] blankValues = blankRecord.getReadValues().split(",");
         ArrayList<Float> blankFloatsList = new ArrayList<>();
         float maxBlank = 0;
         for (String blankValue : blankValues) {
            blankFloatsList.add(Float.parseFloat(blankValue));
            if (Float.parseFloat(blankValue) > maxBlank) {
               maxBlank = Float.parseFloat(blankValue);
            }
         }

         // Per-wavelength correction log10((ref - dark) / (blank - dark)), later subtracted from
         // each sample. Example with ref 1000, blank 800 and dark 100: log10(900 / 700) = 0.109.
         // The loop runs over the dark spectrum's length, so reference and blank need at least as
         // many values.
         ArrayList<Float> ratioLogArray = new ArrayList<>();
         for (int i = 0; i < darkFloatsList.size(); i++) {
            float ratioLog;
            // The preference chooses per-wavelength dark values or the single mean; when the key
            // is unset AppConstants.defaultDarkRefresh decides.
            if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
               float refMinusDark = refFloatsList.get(i) - darkFloatsList.get(i);
               float blankMinusDark = blankFloatsList.get(i) - darkFloatsList.get(i);
               // Both differences must be positive, since log10 of zero or of a negative ratio
               // would give -Infinity or NaN; otherwise the correction is 0 at that wavelength.
               if (refMinusDark > 0 && blankMinusDark > 0) {
                  ratioLog = (float) Math.log10(refMinusDark / blankMinusDark);
               } else {
                  ratioLog = 0;
               }
            } else {
               float refMinusDark = refFloatsList.get(i) - meanDark;
               float blankMinusDark = blankFloatsList.get(i) - meanDark;
               if (refMinusDark > 0 && blankMinusDark > 0) {
                  ratioLog = (float) Math.log10(refMinusDark / blankMinusDark);
               } else {
                  ratioLog = 0;
               }
            }

            ratioLogArray.add(ratioLog);
         }

         // Parses each sample's readings into floats, keeping sample order.
         ArrayList<ArrayList<Float>> samplesFloats = new ArrayList<>();
         for (int i = 0; i < samples.size(); i++) {
            String[] currentSampleValues = samples.get(i).getReadValues().split(",");
            ArrayList<Float> floatList = new ArrayList<>();
            for (String currentSampleValue : currentSampleValues) {
               floatList.add(Float.parseFloat(currentSampleValue));
            }
            samplesFloats.add(floatList);
         }

         // Converts raw sample readings to log values one wavelength at a time. The sample's
         // length drives the loop, so reference, dark and ratioLogArray must be at least that
         // long.
         ArrayList<ArrayList<Float>> replaceNaNfloats = new ArrayList<>();
         for (int i = 0; i < samplesFloats.size(); i++) {
            ArrayList<Float> currentFloatArray = samplesFloats.get(i);
            ArrayList<Float> replaceNan = new ArrayList<>();
            // Running finite extremes within one sample, both starting at 0; they feed the
            // infinity replacement below.
            float maxMLsampleAbsorbance = 0, minMLsampleAbsorbance = 0;
            for (int j = 0; j < currentFloatArray.size(); j++) {
               float ml, mlSample;
               if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                  // Use the new dark only (do not use the mean)
                  ml = refFloatsList.get(j) - darkFloatsList.get(j);
                  mlSample = currentFloatArray.get(j) - darkFloatsList.get(j);
               } else {
                  // Use the mean dark value
                  ml = refFloatsList.get(j) - meanDark;
                  mlSample = currentFloatArray.get(j) - meanDark;
               }

               float absSample;
               if (ml > 0 && mlSample > 0) {
                  // log10((ref - dark) / (sample - dark)) minus the blank correction, which equals
                  // log10((blank - dark) / (sample - dark)). With ref 1000, blank 800, sample 400
                  // and dark 100: log10(900 / 300) = 0.477, minus 0.109 gives 0.368. If either
                  // difference is not positive the value is 0.
                  absSample = (float) Math.log10(ml / mlSample) - ratioLogArray.get(j);
               } else {
                  absSample = 0;
               }

               // Try to replace only the +/- Infinity values with the max (and the min) of the current sample values
               if (absSample > maxMLsampleAbsorbance && (absSample != Float.POSITIVE_INFINITY && absSample != Float.NEGATIVE_INFINITY)) {
                  maxMLsampleAbsorbance = absSample;
               }
               if (absSample < minMLsampleAbsorbance && (absSample != Float.POSITIVE_INFINITY && absSample != Float.NEGATIVE_INFINITY)) {
                  minMLsampleAbsorbance = absSample;
               }
               // Replace the current value if it is +/- Infinity
               if (absSample == Float.POSITIVE_INFINITY) {
                  absSample = maxMLsampleAbsorbance;
               }
               if (absSample == Float.NEGATIVE_INFINITY) {
                  absSample = minMLsampleAbsorbance;
               }

               replaceNan.add(absSample);
            }
            replaceNaNfloats.add(replaceNan);
         }

         // Cleared first so a second run does not append to curves from an earlier one.
         absorbances.clear();
         for (int i = 0; i < replaceNaNfloats.size(); i++) {
            ArrayList<Float> currentFloatArray = (ArrayList<Float>) replaceNaNfloats.get(i);
            // The finished curve for each sample is whatever AppConstants.calculateAbsorbances
            // returns for the log values. Its order matches samples.
            ArrayList<Float> sampleFloats = AppConstants.calculateAbsorbances(context, currentFloatArray);
            absorbances.add(sampleFloats);
         }

         // Collect sample names, block ids and block types
         sampleNames = new ArrayList<>();
         // Rebuilt together with sampleNames so the parallel lists stay the same length for
         // createLists.
         blockIds.clear();
         blockTypes.clear();
         // Starts at index 3, taking the first three results to be the reference records; with
         // another order, names and block ids would shift against the curves.
         for (int i = 3; i < mStepResults.size(); i++) {
            sampleNames.add(mStepResults.get(i).getSampleName());
            blockIds.add(mStepResults.get(i).getBlockId());
            blockTypes.add(mStepResults.get(i).getBlockType());
            FileLogger.debug(TAG, "-------- Adding block id " + mStepResults.get(i).getBlockId() +
                  " to blockIds (type is " + mStepResults.get(i).getBlockType() + ")");
         }

         return null;
      }

      /**
       * Runs on the UI thread after doInBackground returns, so views can be built from the fields
       * it filled.
       */
      @Override
      protected void onPostExecute(Void result) {
         super.onPostExecute(result);
         try {
            // Any exception from dismissing, such as the window already being gone, is logged and
            // does not stop the lists from being built.
            if (progressDialog.isShowing()) {
               progressDialog.dismiss();
            }
         } catch (Exception e) {
            FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
         }
         // Builds the checkbox columns from the freshly filled lists; the compute button has
         // nothing to select until this runs.
         createLists();
      }
   }
}
