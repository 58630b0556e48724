/*
 * Builds an ExperimentBlockCollection from an ordered map of analysis steps. For each step it
 * loads a fragment class by name and calls that class's six-argument constructor through
 * reflection. The class name is resolved under a package that depends on analysisType, and only
 * types 2 to 5 resolve. A step whose class cannot be loaded, has no matching constructor or fails
 * to construct is printed and skipped, so the collection can hold fewer fragments than there are
 * steps.
 */
package app.analysis;

import android.content.Context;

import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;

import app.listeners.AnalysisStepListener;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComposerAnalysisFactory {

    /**
     * Builds one fragment per step in the map's insertion order. Each step array needs at least
     * four elements: class name, params, graphical params and background image params. The entry key is passed on
     * as the fifth string.
     */
    public static ExperimentBlockCollection createBlockFragments(LinkedHashMap<String, String[]> analysisSteps, AnalysisAdditionalInfo additionalInfo, AnalysisStepListener onCompleteListener, Context context, int analysisType) {
        ExperimentBlockCollection experimentBlockCollection = new ExperimentBlockCollection(additionalInfo);
        Class loadedClass;
        Constructor<?> constructor;

        for (Map.Entry<String, String[]> entry: analysisSteps.entrySet()) {

            // These array reads sit outside the try block, so a step array with fewer than four
            // elements throws ArrayIndexOutOfBoundsException to the caller.
            String className = entry.getValue()[0];
            String params = entry.getValue()[1];
            String graphicalParams = entry.getValue()[2];
            String bgImageParams = entry.getValue()[3];

            // Analysis types whose block fragments live in the photometer package
            String package_ = "";
            // Because this check runs inside the loop, an unsupported type returns null at the
            // first step, while an empty map skips the loop and returns an empty collection for
            // any type.
            if(analysisType == 2 || analysisType == 3
                    || analysisType == 4 || analysisType == 5 ) {
                package_ = "photometer.";
            }

            if(package_.equals("")) {
                FileLogger.error("ComposerAnalysisFactory", "Error retrieving the correct package for the fragments representing experiment blocks");
                return null;
            }

            // For example, className "X" with analysisType 3 gives
            // "com.calrerio.braneno.fragments.composer_blocks.photometer.X".
            String composerBlockFragmentName = "com.calrerio.braneno.fragments.composer_blocks." + package_ + className;

            try {
                loadedClass = context.getClassLoader().loadClass(composerBlockFragmentName);
                constructor = loadedClass.getConstructor(
                        AnalysisStepListener.class, String.class, String.class, String.class, String.class, AnalysisAdditionalInfo.class);
                // The arguments must follow the parameter types listed just above, with the entry
                // key as the fifth String.
                Object o = constructor.newInstance(onCompleteListener, params, graphicalParams, bgImageParams, entry.getKey(), additionalInfo);

                // If the built object is not an ExperimentBlockFragment, the ClassCastException is
                // caught below and the step is skipped like a load failure.
                experimentBlockCollection.addFragment((ExperimentBlockFragment)o);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return experimentBlockCollection;
    }
}
