/*
 * Binds the sample rows of a ReadSampleRootFragment to a RecyclerView. Each bind sets the name,
 * the sample id looked up by name in the fragment's id map, a color swatch from rowColors by
 * position and, in delta E mode, a reference color and ΔE taken from the fragment's step results.
 * Touches on the row or on the overflow button tint it while pressed, and when the shared
 * GestureDetector accepts an event they either call rowPressed or open a popup menu whose items
 * call back into the fragment with the row position. setSamples, setRowColor and refresh all
 * redraw the whole list.
 */
package app.analysis;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.db.MainDbDataSource;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.composer_blocks.photometer.ReadSampleRootFragment;

import java.util.ArrayList;

public class SampleListAdapter extends RecyclerView.Adapter<SampleListAdapter.SampleViewHolder> {
	/**
	 * A single detector for all rows, replaced on every bind, so every row's listeners use the one
	 * made by the latest bind.
	 */
	private GestureDetector gestureDetector;
	private ReadSampleRootFragment fragment;
	private Context context;
	/**
	 * The caller's list is held directly, not copied.
	 */
	private ArrayList<TextValue> samples = null;
	/**
	 * Indexed by row position; setRowColor fills it.
	 */
	private ArrayList<Integer> rowColors = new ArrayList<Integer>();

	public SampleListAdapter(Context context, ArrayList<TextValue> samples, ReadSampleRootFragment fragment) {
		super();
		this.context = context;
		this.samples = samples;
		this.fragment = fragment;
	}

	/**
	 * Nothing is deleted unless OK is pressed; the negative button only dismisses the dialog.
	 */
	private void confirmDelete(Context ctx, final int position) {
		new AlertDialog.Builder(ctx)
		.setTitle(ctx.getResources().getString(R.string.analysis_back_title))
		.setMessage(R.string.delete_sample_confirm)
		.setPositiveButton(ctx.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				fragment.deleteSample(position);
			}
		})
		.setNegativeButton(ctx.getResources().getString(R.string.dialog_no), null).create().show();
	}

	@Override
	public void onBindViewHolder(SampleViewHolder holder, final int position) {
		// The sample name is also the key for the id map and for matching step results.
		holder.setText(samples.get(position).getText());
		holder.setSampleIdText((String) fragment.getSamplesIds().get(samples.get(position).getText()));
		gestureDetector = new GestureDetector(context, new SingleTapListener());
		// Rows with no recorded color hide the swatch and its container.
		if (rowColors.size() > position) {
			holder.setColor(rowColors.get(position));
			holder.colorContainer.setVisibility(View.VISIBLE);
			holder.colorBg.setVisibility(View.VISIBLE);
		} else {
			holder.colorContainer.setVisibility(View.GONE);
			holder.colorBg.setVisibility(View.GONE);
		}
		ArrayList<StepResult> results = fragment.getStepResults();

		// Resets the reference swatch and ΔE first, because a holder can be bound again and would
		// otherwise show old values.
		holder.refColorBg.setVisibility(View.GONE);
		holder.clearDeltaE();
		if (fragment.getDeltaEMode()) {
			// Uses the first result with this sample's name and a positive reference id, then
			// breaks; an id of 0 or less moves on to the next result.
			for (StepResult result : results) {
				if (result.getSampleName() != null && result.getSampleName().equals(samples.get(position).getText())) {
					long itemRefId = result.getRefForDeltaEId();
					if (itemRefId > 0) {
						SampleRecord ref = new MainDbDataSource(context).getDeltaERefById(itemRefId);
						// A reference deleted from the database is skipped.
						if (ref == null) continue;
						// Converts the stored L, a, b values of the reference into an ARGB color.
						holder.setRefColor(androidx.core.graphics.ColorUtils.LABToColor(ref.getL(), ref.getA(), ref.getB()));
						holder.refColorBg.setVisibility(View.VISIBLE);
						ArrayList colorVals = fragment.computeColor(result.getReadValues());
						// Fields 0–4 of computeColor's result are formatted into the record, and
						// fields 5 and 6 are turned into strings.
						SampleRecord bestMatch = new SampleRecord(-1, -1, "", "", "", colorVals.get(5) + "", colorVals.get(6) + "", "", "", AppConstants.formatValue((Float) colorVals.get(0)), AppConstants.formatValue((Float) colorVals.get(1)), AppConstants.formatValue((Float) colorVals.get(2)), AppConstants.formatValue((Float) colorVals.get(3)), AppConstants.formatValue((Float) colorVals.get(4)), "", "");
						// Element 4 of the returned array is the value shown as ΔE; the whole
						// array goes to the holder.
						float[] deltaValues = AppConstants.computeDeltaE(ref, bestMatch);
						holder.setLabValues(deltaValues);
						holder.showDeltaE("\u0394E = " + AppConstants.formatValue(deltaValues[4]));
						break;
					}
				}
			}
		} else {
			holder.refColorBg.setVisibility(View.GONE);
			holder.clearDeltaE();
		}

		// Consumes every event by returning true, so the view keeps receiving the later up or
		// cancel event that clears the tint.
		holder.overflowButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ImageView iv3 = (ImageView) v;
					iv3.setBackgroundResource(R.drawable.main_menu_row_background);
					iv3.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					ImageView iv4 = (ImageView) v;
					iv4.getBackground().clearColorFilter();
					iv4.setBackgroundResource(0);
					iv4.invalidate();
					break;
				}
				}
				// The detector sees every event, but the menu opens only when it returns true.
				if (gestureDetector.onTouchEvent(event)) {
					ContextThemeWrapper cw = new ContextThemeWrapper(context, R.style.OverflowPopupMenu);
					PopupMenu popupMenu = new PopupMenu(cw, v);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Each action uses the position captured when this row was bound.
							switch (item.getItemId()) {
							case R.id.set_sample_id:
								fragment.setSampleId(position);
								return true;
							case R.id.rename_sample:
								fragment.renameSample(position);
								return true;
							case R.id.delete_sample:
								confirmDelete(context, position);
								return true;
							case R.id.re_read_sample:
								fragment.reReadSample(position);
								return true;
							case R.id.sample_tags:
								fragment.setTagsForSample(position);
								return true;
							case R.id.save_as_delta_e_ref:
								fragment.saveAsRefForDeltaE(position);
								return true;
							default:
								return true;
							}
						}
					});
					popupMenu.inflate(R.menu.read_sample_overflow_menu_options);
					// The save-as-reference item is visible only when delta E is enabled.
					if (AppConstants.deltaEEnabled) {
						popupMenu.getMenu().findItem(R.id.save_as_delta_e_ref).setVisible(true);
					} else {
						popupMenu.getMenu().findItem(R.id.save_as_delta_e_ref).setVisible(false);
					}
					popupMenu.show();
				}
				return true;
			}
		});

		// Same tint handling as the overflow button, but it tints the row's own background and
		// does not swap the resource.
		holder.getRowView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}
				}
				if (gestureDetector.onTouchEvent(event)) {
					fragment.rowPressed(position);
				}
				return true;
			}
		});
	}

	@Override
	public int getItemCount() {
		return samples.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Returning the position gives each row its own view type, so a recycled holder only comes
		// back for the same position; onCreateViewHolder ignores the type and inflates one layout.
		return position;
	}

	@Override
	public SampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.analysis_block_read_sample_sample_listview_element, parent, false);
		SampleViewHolder holder = new SampleViewHolder(v);
		return holder;
	}

	public class SampleViewHolder extends RecyclerView.ViewHolder {
		private TextView sampleNameView;
		private ImageView overflowButton;
		private ConstraintLayout colorContainer;
		private LinearLayout colorBg;
		private LinearLayout refColorBg;
		private TextView sampleIdView;
		private TextView deltaValuesView;
		private View rowView;
		private float[] labValues;

		public SampleViewHolder(View v) {
			super(v);
			rowView = v;
			sampleNameView = (TextView) v.findViewById(R.id.sampleNameEditText);
			overflowButton = (ImageView) v.findViewById(R.id.overflowMenu);
			colorContainer = (ConstraintLayout) v.findViewById(R.id.colorBgContainer);
			colorBg = (LinearLayout) v.findViewById(R.id.colorBg);
			refColorBg = (LinearLayout) v.findViewById(R.id.refColorBg);
			sampleIdView = (TextView) v.findViewById(R.id.sampleIdTextView);
			deltaValuesView = (TextView) v.findViewById(R.id.deltaValuesTextView);
		}

		public void clearDeltaE() {
			deltaValuesView.setText("");
			TooltipCompat.setTooltipText(deltaValuesView, "");
			deltaValuesView.setVisibility(View.GONE);
		}

		public void setColor(int c) {
			colorBg.setBackgroundColor(c);
		}

		public void setLabValues(float[] values) {
			labValues = values;
		}

		public void setRefColor(int c) {
			refColorBg.setBackgroundColor(c);
		}

		/**
		 * A null or empty id is shown as "Id: -".
		 */
		public void setSampleIdText(String id) {
			if (id == null || "".equals(id)) {
				sampleIdView.setText("Id: -");
			} else {
				sampleIdView.setText("Id: " + id);
			}
		}

		public void setText(String text) {
			sampleNameView.setText(text);
		}

		public View getRowView() {
			return rowView;
		}

		public void showDeltaE(String deltaString) {
			deltaValuesView.setText(deltaString);
			TooltipCompat.setTooltipText(deltaValuesView, deltaString);
			deltaValuesView.setVisibility(View.VISIBLE);
		}
	}

	public void setSamples(ArrayList<TextValue> samples) {
		this.samples = samples;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * A position past the end appends at the end, not at that index: with two colors stored,
	 * setRowColor(5, c) puts c at index 2. Colors match their rows only when new positions are set
	 * in ascending order from 0.
	 */
	public void setRowColor(int position, int color) {
		if (rowColors.size() > position) {
			rowColors.set(position, color);
		} else {
			rowColors.add(color);
		}
		notifyDataSetChanged();
	}
}
