package com.calrerio.braneno.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.model.AnalysisDescriptorManager;

import app.analysis.CategoryListAdapter;

/** 
 * Fragment showing the list of analysis categories. See the {@link CategoryListAdapter}
 * class for more details about the adapter. 
 */
public class AnalysisCategoryFragment extends Fragment {

	/** The recycler view */
	private RecyclerView recyclerView = null;
    
    /** The layout manager of the recycler view */
    private LinearLayoutManager layoutManager = null;

	/** The adapter that links the analysis categories to the recyclerView */
	private CategoryListAdapter adapter = null;

	/** 
	 * This is called once the associated activity creates this fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Load the view associated to this fragment
		View rootView = inflater.inflate(R.layout.analysis_category_fragment, container, false);

		// Get a reference to the list of analysis categories
		recyclerView = (RecyclerView)rootView.findViewById(R.id.analysisList); 
		
		// Create a layout manager for the recycler view
        layoutManager = new LinearLayoutManager(getActivity());
        // Set orientation
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        // Scroll to the first position
        layoutManager.scrollToPosition(0);
        // Set the layout manager
        recyclerView.setLayoutManager(layoutManager);

		// Set the size of the recycler view to be fixed, no matter the content 
		/* NOTE: Setting this to be true avoids recomputing the RecyclerView size
		 * every time the adapter content changes */

		// Set recycle view
		recyclerView.setHasFixedSize(true);

		// Create the recycler adapter
        adapter = new CategoryListAdapter(getActivity(), new AnalysisDescriptorManager(getActivity()).getAnalysisCategoryList());

		// Set the adapter associated with the recycler view
		recyclerView.setAdapter(adapter);

        /* Add an onItemTouchListener that does not intercept nor handle any touch event */
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {


            // Every method is a no-op and interception is declined. Touches reach the item views
            // and scrolling behaves exactly as it would without this listener.
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {
                // Returning true here would send the whole gesture to onTouchEvent below and keep
                // it away from the list items.
                return false;
            }


            @Override
            public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

            }


            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

        });

		// Return the view associated with this fragment
		return rootView;
	}
}
