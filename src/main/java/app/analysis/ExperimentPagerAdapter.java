package app.analysis;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calrerio.braneno.fragments.ExperimentBlockFragment;

/**
 * Adapter which adapts the blocks collection.
 *
 */
public class ExperimentPagerAdapter extends FragmentPagerAdapter {
	
	/** The blocks. */
	private ExperimentBlockCollection blocks;
	
	/**
	 * Instantiates a new experiment pager adapter.
	 * 
	 * @param fm 
	 *            the fm
	 * @param blocks
	 *            the blocks
	 */
	public ExperimentPagerAdapter(FragmentManager fm,
			ExperimentBlockCollection blocks) {
		super(fm);
		this.blocks = blocks;
	}

	/**
	 * Adds the block.
	 * 
	 * @param block
	 *            the block
	 */
	public void addBlock(ExperimentBlockFragment block) {
		// This only appends to the collection; the pager picks up the new count on its next
		// getCount call.
		blocks.addFragment(block);
	}
	
	/**
	 * Gets the blocks.
	 * 
	 * @return the blocks
	 */
	public ExperimentBlockCollection getBlocks() {
		return blocks;
	}

	@Override
	public int getCount() {
		return blocks.getFragments().size();
	}

	@Override
	public Fragment getItem(int index) {
		// The index must be within 0 to getCount() - 1.
		Fragment fragmentToReturn = blocks.getFragments().get(index);
		return fragmentToReturn;
	}

	@Override
	public CharSequence getPageTitle(int index) {
		// Every block must be an ExperimentBlockFragment, or this cast throws.
		return ((ExperimentBlockFragment) blocks.getFragments().get(index)).getTitle();
	}

}
