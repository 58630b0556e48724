package com.calrerio.braneno.fragments.composer_blocks.photometer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.s_2;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import common.AppSettings;
import common.AppLog;

public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

	/**
	 * Shared by every instance, since it is static. The shown code only lowers it from 9 to 6
	 * (parallel T4) and never restores it, so that value outlives this fragment.
	 */
	private static int NUM_PAGES = 9;

	private Fragment fragment;

	private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

	private NumericalAnalysisStep0Fragment numericalAnalysisStep0Fragment;
	private NumericalAnalysisStep1Fragment numericalAnalysisStep1Fragment;
	private NumericalAnalysisStep2Fragment numericalAnalysisStep2Fragment;
	private NumericalAnalysisStep2FragmentParallel numericalAnalysisStep2FragmentParallel;
	private NumericalAnalysisStep3Fragment numericalAnalysisStep3Fragment;
	private NumericalAnalysisStep4Fragment numericalAnalysisStep4Fragment;
	private NumericalAnalysisStep4FragmentParallel numericalAnalysisStep4FragmentParallel;
	private NumericalAnalysisStep5Fragment numericalAnalysisStep5Fragment;
	private NumericalAnalysisStep5FragmentParallel numericalAnalysisStep5FragmentParallel;
	private NumericalAnalysisStep5FragmentParallel2 NumericalAnalysisStep5FragmentParallel2;
	private NumericalAnalysisStep6Fragment numericalAnalysisStep6Fragment;
	private NumericalAnalysisStep6FragmentParallel numericalAnalysisStep6FragmentParallel;
	private NumericalAnalysisStep7Fragment numericalAnalysisStep7Fragment;
	private NumericalAnalysisStep7FragmentParallel numericalAnalysisStep7FragmentParallel;
	private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;

	private ExecutorActivity executorActivity;
	/**
	 * Tri-state: null until the first getItem call, then true for serial pages or false for the
	 * parallel variants.
	 */
	private Boolean serialExecution = null;


	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private class ScreenSlidePagerAdapter extends s_2 {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Null means no mode chosen yet. The first page request picks serial and reports it to
			// the activity once with "S"; later calls skip this because the field is no longer
			// null.
			if (serialExecution == null) {
				serialExecution = true;
				executorActivity.setFragmentMessage("S");
			}

			// Page count follows the mode. This runs on every page request, so it only takes
			// effect once the pager has asked for a page; getCount reads the same static.
			if (!serialExecution && AppSettings.T4.equals(executorActivity.getCurrentAnalysis())) {
				NUM_PAGES = 6;
				AppLog.debug("NumericalAnalysisRootFragment", "*-*-*-*-*-*-*-*-*-*-* IBUIBUIBU NUM_PAGES = " + NUM_PAGES);
			}

			// Serial T4 shows seven pages, positions 0 to 6, mapped to steps 0, 1, 2, 5, 6, 7, 8;
			// steps 3 and 4 are left out. Any other analysis uses positions 0 to 8 mapped
			// one-to-one to steps 0 to 8.
			if (serialExecution) {
				if (AppSettings.T4.equals(executorActivity.getCurrentAnalysis())) {
					if (position == 0) {
						// Each step fragment is created on first request and cached in its field,
						// so the pager gets the same instance for a position. Every step receives
						// numericalAnalysisRootFragment as its parent.
						if (numericalAnalysisStep0Fragment == null) {
							numericalAnalysisStep0Fragment = new NumericalAnalysisStep0Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep0Fragment;
					}
	
					if (position == 1) {
						if (numericalAnalysisStep1Fragment == null) {
							numericalAnalysisStep1Fragment = new NumericalAnalysisStep1Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep1Fragment;
					}
	
					if (position == 2) {
						if (numericalAnalysisStep2Fragment == null) {
							numericalAnalysisStep2Fragment = new NumericalAnalysisStep2Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep2Fragment;
					}
	
					if (position == 3) {
						if (numericalAnalysisStep5Fragment == null) {
							numericalAnalysisStep5Fragment = new NumericalAnalysisStep5Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep5Fragment;
					}
	
					if (position == 4) {
						if (numericalAnalysisStep6Fragment == null) {
							numericalAnalysisStep6Fragment = new NumericalAnalysisStep6Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep6Fragment;
					}
	
					if (position == 5) {
						if (numericalAnalysisStep7Fragment == null) {
							numericalAnalysisStep7Fragment = new NumericalAnalysisStep7Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep7Fragment;
					}
	
					if (position == 6) {
						if (numericalAnalysisStep8Fragment == null) {
							numericalAnalysisStep8Fragment = new NumericalAnalysisStep8Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep8Fragment;
					}

				} else {
					if (position == 0) {
						if (numericalAnalysisStep0Fragment == null) {
							numericalAnalysisStep0Fragment = new NumericalAnalysisStep0Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep0Fragment;
					}

					if (position == 1) {
						if (numericalAnalysisStep1Fragment == null) {
							numericalAnalysisStep1Fragment = new NumericalAnalysisStep1Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep1Fragment;
					}

					if (position == 2) {
						if (numericalAnalysisStep2Fragment == null) {
							numericalAnalysisStep2Fragment = new NumericalAnalysisStep2Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep2Fragment;
					}

					if (position == 3) {
						if (numericalAnalysisStep3Fragment == null) {
							numericalAnalysisStep3Fragment = new NumericalAnalysisStep3Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep3Fragment;
					}
					if (position == 4) {
						if (numericalAnalysisStep4Fragment == null) {
							numericalAnalysisStep4Fragment = new NumericalAnalysisStep4Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep4Fragment;
					}

					if (position == 5) {
						if (numericalAnalysisStep5Fragment == null) {
							numericalAnalysisStep5Fragment = new NumericalAnalysisStep5Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep5Fragment;
					}

					if (position == 6) {
						if (numericalAnalysisStep6Fragment == null) {
							numericalAnalysisStep6Fragment = new NumericalAnalysisStep6Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep6Fragment;
					}

					if (position == 7) {
						if (numericalAnalysisStep7Fragment == null) {
							numericalAnalysisStep7Fragment = new NumericalAnalysisStep7Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep7Fragment;
					}

					if (position == 8) {
						if (numericalAnalysisStep8Fragment == null) {
							numericalAnalysisStep8Fragment = new NumericalAnalysisStep8Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep8Fragment;
					}
				}
			} else {
				AppLog.debug("NumericalAnalysisRootFragment", "position = " + position);

				// Parallel execution:
				if (AppSettings.T4.equals(executorActivity.getCurrentAnalysis())) {
					if (position == 0) {
						if (numericalAnalysisStep0Fragment == null) {
							numericalAnalysisStep0Fragment = new NumericalAnalysisStep0Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep0Fragment;
					}
	
					if (position == 1) {
						if (numericalAnalysisStep1Fragment == null) {
							numericalAnalysisStep1Fragment = new NumericalAnalysisStep1Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep1Fragment;
					}
	
					if (position == 2) {
						if (numericalAnalysisStep2FragmentParallel == null) {
							numericalAnalysisStep2FragmentParallel = new NumericalAnalysisStep2FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep2FragmentParallel;
					}
	
					if (position == 3) {
						if (numericalAnalysisStep4FragmentParallel == null) {
							numericalAnalysisStep4FragmentParallel = new NumericalAnalysisStep4FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep4FragmentParallel;
					}
	
					if (position == 4) {
						if (numericalAnalysisStep5FragmentParallel == null) {
							numericalAnalysisStep5FragmentParallel = new NumericalAnalysisStep5FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep5FragmentParallel;
					}
	
					if (position == 5) {
						if (numericalAnalysisStep8Fragment == null) {
							numericalAnalysisStep8Fragment = new NumericalAnalysisStep8Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep8Fragment;
					}

				} else {
					if (position == 0) {
						if (numericalAnalysisStep0Fragment == null) {
							numericalAnalysisStep0Fragment = new NumericalAnalysisStep0Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep0Fragment;
					}
	
					if (position == 1) {
						if (numericalAnalysisStep1Fragment == null) {
							numericalAnalysisStep1Fragment = new NumericalAnalysisStep1Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep1Fragment;
					}
	
					if (position == 2) {
						if (numericalAnalysisStep2FragmentParallel == null) {
							numericalAnalysisStep2FragmentParallel = new NumericalAnalysisStep2FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep2FragmentParallel;
					}
	
					if (position == 3) {
						if (numericalAnalysisStep4FragmentParallel == null) {
							numericalAnalysisStep4FragmentParallel = new NumericalAnalysisStep4FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep4FragmentParallel;
					}
	
					if (position == 4) {
						if (numericalAnalysisStep5FragmentParallel == null) {
							numericalAnalysisStep5FragmentParallel = new NumericalAnalysisStep5FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep5FragmentParallel;
					}
	
					if (position == 5) {
						if (NumericalAnalysisStep5FragmentParallel2 == null) {
							NumericalAnalysisStep5FragmentParallel2 = new NumericalAnalysisStep5FragmentParallel2(numericalAnalysisRootFragment);
						}
						return NumericalAnalysisStep5FragmentParallel2;
					}
	
					if (position == 6) {
						if (numericalAnalysisStep6FragmentParallel == null) {
							numericalAnalysisStep6FragmentParallel = new NumericalAnalysisStep6FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep6FragmentParallel;
					}
	
					if (position == 7) {
						if (numericalAnalysisStep7FragmentParallel == null) {
							numericalAnalysisStep7FragmentParallel = new NumericalAnalysisStep7FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep7FragmentParallel;
					}
	
					if (position == 8) {
						if (numericalAnalysisStep8Fragment == null) {
							numericalAnalysisStep8Fragment = new NumericalAnalysisStep8Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep8Fragment;
					}
				}
			}

			// Reached for any position that the current mode and analysis do not map.
			return null;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		/**
		 * Only the first three positions have a title; every other position gets null.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0)
				return getString(R.string.sample_list);
			if (position == 1)
				return getString(R.string.read_a_sample);
			if (position == 2)
				return getString(R.string.plot);

			return null;
		}
	}
}
