/*
 * Builds the ordering screen. A chain of background requests fetches the user's gold-package
 * status, then the licences they own and lack, then the product catalogue. The main-thread handler
 * turns the results into five collapsible tables: licences, kits, accessories, consumables and
 * services. Row widgets write the user's picks into orderItems and mirror them as JSON into
 * AppConstants.savedOrderItems, so a recreated fragment can restore the selection. Per-section
 * loaded flags gate a final pass that styles the last rows and dismisses the wait dialog. The
 * order button turns the selection into a priced summary and a contact dialog, and a one-second
 * polling loop runs until onStop.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.OrdersActivity;
import com.calrerio.braneno.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import app.db.MainDbDataSource;

import it.braneno.GetAllCalibrationsQuery;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.FileLogger;
import app.analysis.SingleTapListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.commons.codec.binary.Base64;

/**
 * Fragment that owns the order tables and the order state. Network and parsing work runs on
 * short-lived single-thread executors. Every view change is posted back through the main-looper
 * handler, so rows, flags and orderItems are only touched on the main thread once loading starts.
 */
public class OrdersFragment extends Fragment {

    /**
     * Light font loaded from the app assets in onCreateView; every generated row, counter and
     * header reuses it, so it must be set before any row is built.
     */
    private Typeface typeface;

    /**
     * Detects single taps for the order and cancel buttons; their touch listeners act only when
     * this detector reports the event as handled.
     */
    GestureDetector gestureDetector;
    /**
     * Stops the connectivity polling loop and copies whatever the confirm-order dialog fields hold
     * into static AppConstants slots. A later dialog can then prefill them even after this
     * fragment is destroyed.
     */
    @Override
    public void onStop() {
        super.onStop();
        // monitorInternet loops while this is true, so clearing it ends the worker after its
        // current one-second sleep.
        this.monitoringInternet = false;
        // The dialog fields exist only after showConfirmOrderDialog has run once, hence each null
        // check before reading them.
        if (farmName != null) AppConstants.savedFarmName = farmName.getText().toString();
        if (referentName != null) AppConstants.savedReferentName = referentName.getText().toString();
        if (notesField != null) AppConstants.savedNotes = notesField.getText().toString();
        if (altEmailField != null) AppConstants.savedAltEmail = altEmailField.getText().toString();
    }

    // ------------------------- UI -------------------------
    ProgressDialog waitDialog;
    ProgressDialog loadingDialog;
    /**
     * Its text is the number of distinct entries in orderItems in brackets, for example "(3)";
     * every handler that changes orderItems rewrites it.
     */
    Button orderButton;
    /**
     * These four fields are bound to views inside the confirm-order dialog each time it is built,
     * not to the fragment layout, and stay null until then.
     */
    AutoCompleteTextView farmName;
    AutoCompleteTextView referentName;
    EditText notesField;
    EditText altEmailField;

    /**
     * Gold-row checkbox that ticks or clears every box in selectableBoxes. It stays null for NZ
     * and AU users, and updateSelectAllState returns early in that case.
     */
    private CheckBox selectAllCheckBox;

    /**
     * Each table keeps its header row at child index 0 and item rows after it. The hide/show
     * toggles, the licence-removal scan and applyTableBackgrounds all rely on that layout.
     */
    TableLayout kitsTable;
    TableLayout licensesTable;
    TableLayout accessoriesTable;
    TableLayout consumablesTable;
    TableLayout servicesTable;

    // app preferences
    SharedPreferences preferences;

    /**
     * Shown when the device is offline or a refresh finds no connection; initSections and
     * checkInternetConnection hide it again.
     */
    TextView offlineWarningView;
    LinearLayout offlineContainer;
    /**
     * Free-shipping hint made visible only for Italian users once all tables are styled.
     */
    private TextView freeShippingView;
    /**
     * Footnote made visible the first time an ethanol row is built, to explain the asterisk added
     * to that row's name.
     */
    private TextView ethanolNoteView;
    // ------------------------- Sizing -------------------------
    private int columnWidth;
    /**
     * Screen density, used to turn dp sizes such as 40 or 50 into pixels for row heights.
     */
    private float density;
    private int kitWidth = 150;
    /**
     * Pixel width of each header's hide/show column. It is also added to 1.5 column widths to size
     * the full-width name cells.
     */
    private int defaultWidth = 220;
    /**
     * Shared serializer for writing orderItems to AppConstants.savedOrderItems and reading it back
     * in onCreateView.
     */
    private Gson gson = new Gson();

    // ------------------------- User -------------------------
    User user;
    // ------------------------- Data -------------------------
    MainDbDataSource database;

    /**
     * Current order keyed by item id. Counter and checkbox items use their catalogue id, and
     * licences use their id plus "_LICENSE", so a licence and its kit can sit side by side, for
     * example "IBU_BEER_LICENSE" and "IBU_BEER".
     */
    HashMap<String, OrderItem> orderItems = new HashMap<>();
    /**
     * Set to "online" or "offline" by checkInternetConnection.
     */
    String connectionState;
    /**
     * True when the licence service reported no missing beer or all-kind licences, in which case a
     * single "all owned" row replaces the licence checkboxes.
     */
    private boolean allLicensesOwned = false;

    String pendingText = "";
    // ------------------------- Status -------------------------
    private boolean monitoringInternet = true;

    /**
     * Main-looper handler. Workers post all UI work here, and because its queue runs in posting
     * order, headers posted by initSections are added before any item rows.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by initSections as soon as section headers are scheduled and cleared by refreshOrders.
     * While it is true, fetchCatalogue skips re-adding headers.
     */
    private boolean loading = false;
    private List<Object> pendingItems = null;


    private List<GetAllCalibrationsQuery.GetAllCalibrationsCalibration> calibrationList = null;


    // ------------------------- More Initialization -------------------------
    private String searchText = "";

    private boolean initialized = false;

    // ------------------------- Section Expansion Tracking -------------------------
    private boolean licensesExpanded    = true;
    /**
     * Like the licence flag above, each of these records whether its section's item rows are
     * showing; the header's hide/show link flips it.
     */
    private boolean kitsExpanded        = true;
    private boolean accessoriesExpanded = true;
    private boolean consumablesExpanded = true;
    private boolean servicesExpanded    = true;

    // ------------------------- Section Rendered Tracking -------------------------
    private boolean licensesLoaded    = false;
    /**
     * Each flag turns true once its section's rows have been added. The final styling pass runs
     * only when all five are true, and initSections resets them at the start of every load.
     */
    private boolean kitsLoaded        = false;
    private boolean accessoriesLoaded = false;
    private boolean consumablesLoaded = false;
    private boolean servicesLoaded    = false;

    // ------------------------- Table Entries Stores -------------------------
    private ArrayList<CatalogueEntry> licenseItems          = new ArrayList<>();
    /**
     * Parsed catalogue entries per section, replaced wholesale on every parseCatalogueMetadata
     * call and sorted by descending order value.
     */
    private ArrayList<CatalogueEntry> kitItems              = new ArrayList<>();
    private ArrayList<CatalogueEntry> accessoryItems        = new ArrayList<>();
    private ArrayList<CatalogueEntry> consumableItems       = new ArrayList<>();
    private ArrayList<CatalogueEntry> serviceItems          = new ArrayList<>();

    // ------------------------- Selectable Service Boxes -------------------------
    private ArrayList<CheckBox> selectableBoxes = new ArrayList<>();

    /**
     * Mirrors the state of the selectable service boxes onto the gold row's select-all box. An
     * empty selectableBoxes list leaves allChecked true, so the select-all box shows as ticked
     * when there is nothing to select.
     */
    private void updateSelectAllState() {
        if (selectAllCheckBox == null) {
            return;
        }
        boolean allChecked = true;
        for (CheckBox cb : selectableBoxes) {
            if (!cb.isChecked()) {
                allChecked = false;
                break;
            }
        }
        // setChecked does not fire the select-all box's OnClickListener, so syncing it here does
        // not tick or clear the service boxes in turn.
        selectAllCheckBox.setChecked(allChecked);
    }

    // ------------------------- Layout -------------------------
    private int minColumns = 2;
    /**
     * Divides the usable screen width into this many columns for columnWidth, and the full-width
     * licence cells span columnCount-1 table columns.
     */
    private int columnCount = 3;

    // ——— Gold status ———
    private boolean goldActive = false;

    private String dateFormatPattern = "dd MMM yyyy";

    /**
     * One line of the order as stored in orderItems and serialized to JSON. A fresh instance is
     * put into the map on every add or tick, replacing any earlier one.
     */
    class OrderItem {
        String id = ""; // ID
        String name = ""; // NAME
        String price = ""; // PRICE
        /**
         * Number of units for counter items; -1 marks licences and checkbox items, which the
         * summary prices once and lists without a quantity.
         */
        int    quantity = 0;  // quantity
        String currency = ""; // currency
        String vatRate = ""; // vatRate
        /**
         * Catalogue product id, shown in the debug log for each summary line.
         */
        String productId = ""; // product id


        public OrderItem() {}
    }

    /**
     * One catalogue product parsed from the metadata JSON, with the localized fields of the user's
     * country or the international fallback.
     */
    private class CatalogueEntry implements Comparable{
        String id;      // ID
        String marketingName = ""; // MARKETING NAME
        String price = ""; // PRICE
        String order = ""; // ORDER
        String country = ""; // COUNTRY
        String detail = ""; // DETAIL
        String currency = ""; // CURRENCY
        String vat = ""; // VAT
        String productId = ""; // PRODUCT ID
        String subtitle = ""; // SUBTITLE
        String kind = ""; // KIND
        boolean selectable = false; // SELECTABLE


        public CatalogueEntry() {}

        /**
         * Orders entries by descending numeric order field. Comparing an entry with order "2" to
         * one with "7" yields 7-2 = 5, so the "7" entry sorts first. A non-numeric order throws
         * NumberFormatException, which aborts the whole parse through its outer catch.
         */
        @Override
        public int compareTo(Object o) {
            int compareorder = Integer.parseInt(((CatalogueEntry)o).order);
            return compareorder - Integer.parseInt(this.order);
        }
    }

    /**
     * Shows the contact form that precedes sending an order. Each field is prefilled from saved
     * preferences first, then from the values onStop stashed in AppConstants, and the OK button
     * hands off to SendOrderTouchListener.
     */
    private void showConfirmOrderDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.confirm_order_dialog);
        // Not cancelable, so it closes only through the cancel or OK buttons.
        dialog.setCancelable(false);

        // size of the dialog
        DisplayMetrics metrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Sizes the scroll container to 90% of the screen width; on a 1080-pixel-wide screen that
        // is 972 pixels.
        int screenWidth = (int) (metrics.widthPixels * 0.90);
        ScrollView containerSV = dialog.findViewById(R.id.containerSV);
        containerSV.getLayoutParams().width = screenWidth;

        // fields of the dialog
        farmName = dialog.findViewById(R.id.farmName);
        referentName = dialog.findViewById(R.id.referentName);
        notesField = dialog.findViewById(R.id.notes);

        altEmailField = dialog.findViewById(R.id.altEmail);

        // All four inputs share the text filter from AppConstants, applied before any saved text
        // is set.
        notesField.setFilters(new InputFilter[] {AppConstants.createTextFilter()});
        altEmailField.setFilters(new InputFilter[] {AppConstants.createTextFilter()});
        farmName.setFilters(new InputFilter[] {AppConstants.createTextFilter()});
        referentName.setFilters(new InputFilter[] {AppConstants.createTextFilter()});

        // Italian users get a specific hint for the notes field; others keep the layout's hint.
        if ("IT".equalsIgnoreCase(user.getCountry())) {
            notesField.setHint(R.string.confirm_order_notes_hint);
        }

        if(!"".equals(AppConstants.savedNotes))
            notesField.setText(AppConstants.savedNotes);

        // The alternate e-mail prefers the stored preference, then the value saved by onStop, and
        // finally falls back to the user's account e-mail, so the field is never left empty by
        // this code.
        String altEmailSP = preferences.getString(getActivity().getString(R.string.alt_email_for_order_confirm_shared_pref), "");
        if(!"".equals(altEmailSP))
            altEmailField.setText(altEmailSP);
        else if(!"".equals(AppConstants.savedAltEmail))
            altEmailField.setText(AppConstants.savedAltEmail);
        else
            altEmailField.setText(user.getmEmail());

        // Both name fields start with the required-field error marker, even if they are prefilled
        // just below.
        farmName.setError(getString(R.string.error_field_required));
        referentName.setError(getString(R.string.error_field_required));

        // Farm and contact names follow the same rule as the e-mail: the stored preference wins
        // and the onStop copy is the fallback. They stay blank if neither is set.
        String farmNameStr = preferences.getString(getActivity().getString(R.string.order_farm_shared_pref), "");
        String referentNameStr = preferences.getString(getActivity().getString(R.string.contact_person_shared_pref), "");

        if(!"".equals(farmNameStr)) {
            farmName.setText(farmNameStr);
        } else {
            if(!"".equals(AppConstants.savedFarmName)) {
                farmName.setText(AppConstants.savedFarmName);
            }
        }

        if(!"".equals(referentNameStr)) {
            referentName.setText(referentNameStr);
        } else {
            if(!"".equals(AppConstants.savedReferentName)) {
                referentName.setText(AppConstants.savedReferentName);
            }
        }

        Button okButton = dialog.findViewById(R.id.okButton);
        Button cancelButton = dialog.findViewById(R.id.cancelButton);

        // listeners
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tints the button while pressed and clears the tint on release or cancel, giving
                // visual feedback on a plain background.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Only a tap the gesture detector recognises closes the dialog, so a drag that
                // ends on the button does not.
                if(gestureDetector.onTouchEvent(event)) {
                    dialog.dismiss();

                }
                // Returning true consumes every event, so the button's own click handling never
                // runs.
                return true;
            }
        });
        // SendOrderTouchListener receives this fragment and the dialog, so it can read the fields
        // bound above and dismiss the dialog.
        okButton.setOnTouchListener(new SendOrderTouchListener(this, dialog));

        dialog.show();
    }

    /**
     * Adds one purchasable licence as a full-width checkbox row. Ticking it puts a quantity -1
     * entry keyed id+"_LICENSE" into orderItems. Unticking it while the matching kit is also
     * ordered asks the user before dropping both.
     */
    private void addLicenseRow(final String licName, final String val, final String id, final String price, final String currency, boolean enabled, final String vatRate, final String prodId) {
        // Callers pass "-1" for every missing licence; any other value adds no row.
        if("-1".equals(val)) {
            TableRow tr = new TableRow(getActivity());
            final TableRow.LayoutParams trParams =
                    new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            // The checkbox spans columnCount-1 cells, so with three columns it covers two.
            trParams.span = columnCount-1;
            int border = R.drawable.border_rectangle_doc_full_row;
            // enabled only picks the rounded-corner border; processLicenses passes true for the
            // last licence so the table gets a rounded bottom.
            if(enabled) {
                border = R.drawable.border_rectangle_doc_full_row_rounded_corners;
            }

            final CheckBox box = new CheckBox(getActivity());
            // With a 1240-pixel screen, columnWidth is 400, so the box is 400*1.5+220 = 820 pixels
            // wide.
            box.setWidth((int)(columnWidth*1.5)+defaultWidth);
            box.setMinHeight((int)(density*40));
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setTextColor(Color.parseColor("#6e8285"));
            box.setTextSize(20);
            box.setText(licName);
            box.setBackgroundResource(border);
            box.setPadding(10, 0, 10, 0);
            TooltipCompat.setTooltipText(box, licName);
            box.setTypeface(typeface);
            box.setLayoutParams(trParams);
            // The tag is the order key; stripping "_LICENSE" from it gives the kit id used by the
            // kit rows' counters.
            box.setTag(id+"_LICENSE");

            // Restores the tick from a previously saved order before the listener is attached, so
            // restoring does not rewrite orderItems.
            if(orderItems.containsKey(box.getTag().toString())) {
                box.setChecked(true);
            }

            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Ticking always replaces the entry and re-saves the whole map, so the saved
                    // JSON stays in step with what is shown.
                    if (isChecked) {
                        OrderItem item = new OrderItem();
                        item.id = box.getTag().toString();
                        item.name = licName;
                        item.price = price;
                        item.quantity = -1;
                        item.currency = currency;
                        item.vatRate = vatRate;
                        item.productId = prodId;
                        orderItems.put(box.getTag().toString(), item);
                        AppConstants.savedOrderItems = gson.toJson(orderItems);
                        orderButton.setText("(" + orderItems.size() + ")");
                    } else {
                        // A kit entry under the bare id means kits of this licence are already in
                        // the order, so removing the licence needs confirmation.
                        if(orderItems.containsKey(box.getTag().toString().replace("_LICENSE",""))) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setTitle(getResources().getString(R.string.analysis_back_title));
                            dialog.setMessage(getString(R.string.removing_kit_and_license));
                            dialog.setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // --- order list -----------------------------------------------------------------
                                    orderItems.remove(box.getTag().toString());
                                    // Removing the kit together with its licence keeps the order
                                    // from holding kits that need a licence the user will not
                                    // have. Its unit count comes off the global kit-box tally used
                                    // for the free-shipping check.
                                    OrderItem removedKit = orderItems.remove(box.getTag().toString().replace("_LICENSE", ""));
                                    if (removedKit != null) AppConstants.kitBoxCount -= removedKit.quantity;
                                    AppConstants.savedOrderItems = gson.toJson(orderItems);
                                    orderButton.setText("(" + orderItems.size() + ")");

                                    // reset the quantity of the kit bound to this license
                                    boolean isKitFound = false;
                                    // Starts at row 1 to skip the header, then looks for the
                                    // counter whose tag equals the kit id and shows "0" there,
                                    // matching the removed order entry.
                                    for (int i = 1; i < kitsTable.getChildCount(); ++i) {
                                        TableRow row = (TableRow)kitsTable.getChildAt(i);
                                        for(int j = 0; j < row.getChildCount(); j++) {
                                            // get linear layout with quantity-add-removed
                                            LinearLayout linearLayout = (LinearLayout)row.getChildAt(row.getChildCount() - 1);
                                            for(int linearLayoutChild = 0; linearLayoutChild < linearLayout.getChildCount(); linearLayoutChild++) {
                                                View v = linearLayout.getChildAt(linearLayoutChild);
                                                // Only the quantity TextView in a kit row carries
                                                // the kit id as its tag, so this match finds the
                                                // visible counter.
                                                if (v.getTag() != null && v.getTag().equals(box.getTag().toString().replace("_LICENSE", ""))) {
                                                    try {
                                                        ((TextView) v).setText("0");
                                                        isKitFound = true;
                                                        break;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            // Stops all three loops once the counter is reset.
                                            if (isKitFound) break;
                                        }
                                        if (isKitFound) break;
                                    }
                                }
                            });
                            dialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Re-ticking fires the listener with isChecked true, which
                                    // puts the licence entry back. Nothing was removed before this
                                    // choice, so the order is unchanged.
                                    box.setChecked(true);
                                }
                            });
                            dialog.create().show();
                        } else {
                            // With no kit of this licence ordered, the licence is dropped right
                            // away without asking.
                            orderItems.remove(box.getTag().toString());
                            AppConstants.savedOrderItems = gson.toJson(orderItems);
                            orderButton.setText("(" + orderItems.size() + ")");
                        }


                    }

                }
            });

            "".equals(price);
            // Each licence gets its own row, appended after the header and any earlier licence
            // rows.
            tr.addView(box);
            licensesTable.addView(tr);

        }

    }
    /**
     * Adds one product row to the given table: a name cell, optionally with an info dialog, then
     * either a -/count/+ counter or a checkbox, depending on kind. The row's tag holds enabled,
     * which applyTableBackgrounds later reads to choose a greyed or normal last-row style.
     */
    private void addItemRow(final String name, final String price, final String currency, final String val, TableLayout table, boolean enabled, final String vatRate, final String prodId , final String subtitle, final String kind, boolean selectable) {
        TableRow tr = new TableRow(getActivity());
        tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row);
        tr.setGravity(Gravity.CENTER_VERTICAL);
        // A Boolean tag marks item rows; header and licence rows carry no tag and get the default
        // style.
        tr.setTag(enabled);

        TextView nameView = new TextView(getActivity());
        nameView.setWidth(columnWidth);
        nameView.setMinHeight((int)(density*40));
        nameView.setGravity(Gravity.CENTER_VERTICAL);
        nameView.setTextColor(Color.parseColor("#6e8285"));
        nameView.setTextSize(20);

        // Ethanol rows get an asterisk, plus the subtitle in brackets when there is one, and they
        // reveal the footnote view.
        if(val.equals(AppConstants.ANALYSIS_ETHANOL)) {
            if(!"".equals(subtitle)) {
                nameView.setText(name + " * " + "("+subtitle+")");
            } else {
                nameView.setText(name + " *");
            }
            ethanolNoteView.setVisibility(View.VISIBLE);
        } else if(AppConstants.TYPE_SRT.equals(val) ||
                AppConstants.TYPE_BACKUP.equals(val) ||
                AppConstants.TYPE_SONICATOR.equals(val) ||
                AppConstants.TYPE_CENTRIFUGE.equals(val) ||
                AppConstants.TYPE_THERMOBLOCK.equals(val) ||
                AppConstants.TYPE_PIPETTE_100.equals(val) ||
                AppConstants.TYPE_PIPETTE_250.equals(val) ||
                AppConstants.TYPE_GUARANTEE.equals(val) ||
                AppConstants.TYPE_PIPETTE_1000.equals(val) ||
                AppConstants.TYPE_CUVETTE_1CM.equals(val) ||
                AppConstants.TYPE_CUVETTE_01CM.equals(val) ||
                AppConstants.TYPE_MICROPROVETTE.equals(val) ||
                AppConstants.TYPE_SINGLE_PARAMETER.equals(val) ||
                AppConstants.TYPE_MULTIPLE_PARAMETER.equals(val)) {
            // Types in this list come with a help dialog, so their names are rendered as HTML with
            // an info icon instead of showing a subtitle.
            nameView.setText(Html.fromHtml(name));
            nameView.setCompoundDrawablePadding(10);
            nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getDrawable(R.drawable.ic_action_info_lite), null);

        } else {
            if(!"".equals(subtitle)) {
                nameView.setText(name + " " + "("+subtitle+")");
            } else {
                nameView.setText(name);
            }
        }

        nameView.setBackgroundResource(R.drawable.right_border_dark_gray);
        nameView.setPadding(10, 0, 10, 0);
        TooltipCompat.setTooltipText(nameView, name);
        nameView.setTypeface(typeface);

        // Rows for kits whose licence is missing are drawn greyed; their + button still works once
        // the licence is ticked.
        if(!enabled) {
            tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_greyed);
        }

        // Each typed product gets a click listener on its name that opens a help dialog with a
        // close button. SRT, backup and guarantee titles add the "annual" label, while the others
        // use the bare name.
        if(AppConstants.TYPE_SRT.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name + " " +getString(R.string.annual));
                    dialog.setMessage(getString(R.string.srt_learn_more));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });

        }

        // Same pattern as SRT, with the backup help text and the annual suffix.
        if(AppConstants.TYPE_BACKUP.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name + " " +getString(R.string.annual));
                    dialog.setMessage(getString(R.string.backup_learn_more));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });

        }

        // Sonicator help uses the plain name as title.
        if(AppConstants.TYPE_SONICATOR.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name);
                    dialog.setMessage(getString(R.string.sonicator_learn_more));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });


                    dialog.create().show();
                }
            });

        }

        // Centrifuge help uses the plain name as title.
        if(AppConstants.TYPE_CENTRIFUGE.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name);
                    dialog.setMessage(getString(R.string.centrifuge_learn_more));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });

        }

        // Thermoblock help uses the plain name as title.
        if(AppConstants.TYPE_THERMOBLOCK.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name);
                    dialog.setMessage(getString(R.string.thermoblock_learn_more));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });


                    dialog.create().show();
                }
            });

        }

        // The three pipette types each show their own mandatory-pipette message.
        if(AppConstants.TYPE_PIPETTE_100.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name);
                    dialog.setMessage(getString(R.string.mandatory_100_pipette));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });

        }

        if(AppConstants.TYPE_PIPETTE_250.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name);
                    dialog.setMessage(getString(R.string.mandatory_250_pipette));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });

        }

        if(AppConstants.TYPE_PIPETTE_1000.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name);
                    dialog.setMessage(getString(R.string.mandatory_p1000_pipette));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });

        }

        // Guarantee help keeps the annual suffix like SRT and backup.
        if(AppConstants.TYPE_GUARANTEE.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name + " " +getString(R.string.annual));
                    dialog.setMessage(getString(R.string.guarantee_extension));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialog.create().show();
                }
            });

        }

        // Each cuvette type shows the message for its optical path.
        if(AppConstants.TYPE_CUVETTE_1CM.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name);
                    dialog.setMessage(getString(R.string.optical_path_1cm_cuvettes));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });

        }

        if(AppConstants.TYPE_CUVETTE_01CM.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name);
                    dialog.setMessage(getString(R.string.optical_path_01cm_cuvettes));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });

        }

        // Microprovette help uses the plain name as title.
        if(AppConstants.TYPE_MICROPROVETTE.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name);
                    dialog.setMessage(getString(R.string.microprovette));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });

        }
        // The two standard kinds, single and multiple parameter, each have their own explanation.
        if(AppConstants.TYPE_SINGLE_PARAMETER.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name);
                    dialog.setMessage(getString(R.string.standard_single_parameter));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });

        }
        if(AppConstants.TYPE_MULTIPLE_PARAMETER.equals(val)) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(name);
                    dialog.setMessage(getString(R.string.standard_multiple_parameter));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });

        }

        "".equals(price);
        // Holds the row's second cell: either remove/count/add controls or a single checkbox.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);


        final TextView quantityTextView = new TextView(getActivity());
        quantityTextView.setText("0");
        quantityTextView.setGravity(Gravity.CENTER);
        quantityTextView.setTextColor(Color.parseColor("#6e8285"));
        quantityTextView.setTextSize(20);
        quantityTextView.setTypeface(typeface);
        // The counter is tagged with the item id so the licence-removal dialog can find it and
        // reset it to "0".
        quantityTextView.setTag(val);


        // Restores the count from a saved order; the -1 of checkbox items is never shown, because
        // those rows do not display this view.
        if (orderItems.containsKey(val)) {
            quantityTextView.setText(orderItems.get(val).quantity+"");
        }


        // Any kind other than the checkbox kind gets +/- counters; the checkbox kind gets a tick
        // box instead.
        if(!AppConstants.KIND_CHECKBOX.equals(kind)) {


            Button addButton = new Button(getActivity());
            addButton.setGravity(Gravity.CENTER);
            addButton.setTextColor(Color.WHITE);
            addButton.setBackgroundResource(R.drawable.ic_add);
            addButton.setTypeface(typeface);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A greyed kit can still be added once its licence is ticked in the same
                    // order, since the licence then sits in orderItems as val+"_LICENSE".
                    if (enabled || orderItems.containsKey(val + "_LICENSE")) {
                        // The count comes from the visible text, so it starts from whatever was
                        // restored or reset there; 2 becomes 3, and the map entry is rebuilt with
                        // 3.
                        int quantity = Integer.parseInt(quantityTextView.getText().toString()) + 1;
                        quantityTextView.setText(quantity + "");
                        // ORDER
                        OrderItem item = new OrderItem();
                        item.id = val;
                        item.name = name;
                        item.price = price;
                        item.quantity = quantity;
                        item.currency = currency;
                        item.vatRate = vatRate;
                        item.productId = prodId;
                        // A new OrderItem replaces the previous one for this id, so the map holds
                        // one entry per product.
                        orderItems.put(val, item);
                        AppConstants.savedOrderItems = gson.toJson(orderItems);

                        // kit counter
                        boolean kitFound = false;
                        // Only ids found among the catalogue kits move the kit-box tally that
                        // drives the free-shipping check; accessories and consumables do not.
                        for (CatalogueEntry kit : kitItems) {
                            if (kit.id.equalsIgnoreCase(val)) {
                                kitFound = true;
                                break;
                            }
                        }
                        if (kitFound) {
                            AppConstants.kitBoxCount++;
                        }

                        // orderButton
                        orderButton.setText("(" + orderItems.size() + ")");
                    } else {
                        // A greyed kit without its licence in the order only shows this warning;
                        // nothing is added.
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.trying_to_buy_kit_no_license_available), Toast.LENGTH_LONG).show();
                    }
                }
            });

            Button removeButton = new Button(getActivity());
            removeButton.setGravity(Gravity.CENTER);
            removeButton.setTextColor(Color.WHITE);
            removeButton.setBackgroundResource(R.drawable.ic_remove);
            removeButton.setTypeface(typeface);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Zero is the floor; a tap at zero changes nothing.
                    int quantity = Integer.parseInt(quantityTextView.getText().toString());

                    if (quantity >0) {
                        quantity--;
                        quantityTextView.setText(quantity+"");

                        // At zero the entry is dropped entirely rather than kept with quantity 0,
                        // so it disappears from the summary and the count on the button.
                        if (quantity==0)
                            orderItems.remove(val);
                        else
                            orderItems.get(val).quantity--;

                        boolean kitFound = false;
                        for (CatalogueEntry kit : kitItems) {
                            if (kit.id.equalsIgnoreCase(val)) {
                                kitFound = true;
                                break;
                            }
                        }
                        // Mirrors the add path, so the tally stays equal to the kit units in the
                        // order.
                        if (kitFound) {
                            AppConstants.kitBoxCount--;
                        }

                        // orderButton
                        orderButton.setText("(" + orderItems.size() + ")");
                        AppConstants.savedOrderItems = gson.toJson(orderItems);
                    }
                }
            });

            // Counter is 80 pixels wide and 40dp tall; the buttons are fixed at 50x50 pixels.
            LinearLayout.LayoutParams layoutParamsQuantity = new LinearLayout.LayoutParams(80, (int)(density*40));
            LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(50,50);
            linearLayout.addView(removeButton, layoutParamsButton);
            linearLayout.addView(quantityTextView, layoutParamsQuantity);
            linearLayout.addView(addButton, layoutParamsButton);

        } else {
            // Checkbox kinds are ordered as a single unit with quantity -1.
            final CheckBox selectableCheckbox = new CheckBox(getActivity());
            selectableCheckbox.setHeight((int)(density*40));
            selectableCheckbox.setGravity(Gravity.CENTER);
            selectableCheckbox.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#6e8285")));
            // Restored before the listener is set, so restoring does not re-save the order.
            if(orderItems.containsKey(val)) {
                selectableCheckbox.setChecked(true);
            }
            selectableCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        OrderItem item = new OrderItem();
                        item.id = val;
                        item.name = name;
                        item.price = price;
                        item.quantity = -1;
                        item.currency = currency;
                        item.vatRate = vatRate;
                        item.productId = prodId;
                        orderItems.put(val, item);
                    } else {
                        orderItems.remove(val);
                    }
                    AppConstants.savedOrderItems = gson.toJson(orderItems);
                    orderButton.setText("(" + orderItems.size() + ")");
                    // Only service boxes affect the gold row's select-all state.
                    if (table == servicesTable) {
                        updateSelectAllState();
                    }
                }
            });
            linearLayout.addView(selectableCheckbox);
            // Selectable boxes join the list that the gold row's select-all box drives. The list
            // is only ever appended to here.
            if(selectable) {
                selectableBoxes.add(selectableCheckbox);
            }
        }

        // Name first, controls second, giving the two-cell layout that the licence-removal scan
        // expects when it takes the last child.
        tr.addView(nameView);
        tr.addView(linearLayout);
        table.addView(tr);

    }

    /**
     * Shown in place of licence checkboxes when the user already owns every beer or all-kind
     * licence.
     */
    private void addNoLicensesRow() {
        TableRow tr = new TableRow(getActivity());
        TableRow.LayoutParams trParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // Spans columnCount-1 cells, the same as the licence checkbox rows.
        trParams.span = columnCount-1;

        TextView nameView = new TextView(getActivity());
        nameView.setWidth((int)(columnWidth*1.5)+defaultWidth);
        nameView.setHeight((int)(density*40));
        nameView.setGravity(Gravity.CENTER_VERTICAL);
        nameView.setTextColor(Color.parseColor("#6e8285"));
        nameView.setTextSize(20);
        nameView.setText(getString(R.string.all_licenses_owned));
        nameView.setBackgroundResource(R.drawable.border_rectangle_doc_last_row);
        nameView.setTypeface(typeface);
        nameView.setPadding(10, 0, 10, 0);
        nameView.setLayoutParams(trParams);

        tr.addView(nameView);

        licensesTable.addView(tr);
    }

    /**
     * Inserts a gold-coloured "gold package" row right under the services header. It has an info
     * dialog and, outside NZ and AU, a select-all box for the selectable services.
     */
    private void addGoldRow() {
        String goldLabel = getString(R.string.gold_package);
        TableRow tr = new TableRow(getActivity());
        tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row);
        tr.setGravity(Gravity.CENTER_VERTICAL);

        TextView goldNameTV = new TextView(getActivity());
        goldNameTV.setWidth(columnWidth);
        goldNameTV.setMinHeight((int)(density*40));
        goldNameTV.setGravity(Gravity.CENTER_VERTICAL);
        goldNameTV.setTextColor(Color.parseColor("#FFD700"));
        goldNameTV.setTextSize(20);
        goldNameTV.setText(Html.fromHtml("<b>" + goldLabel + "</b>"));
        goldNameTV.setCompoundDrawablePadding(10);
        goldNameTV.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getDrawable(R.drawable.ic_action_info_lite), null);
        goldNameTV.setBackgroundResource(R.drawable.right_border_dark_gray);
        goldNameTV.setPadding(10, 0, 10, 0);
        TooltipCompat.setTooltipText(goldNameTV, goldLabel);
        // A null typeface with BOLD replaces the light font used by other rows.
        goldNameTV.setTypeface(null, Typeface.BOLD);
        goldNameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(goldLabel + " " + getString(R.string.annual));
                dialog.setMessage(getString(R.string.gold_learn_more));
                dialog.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        });

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER);

        // The caller already skips NZ and AU, so this check only matters if the method is called
        // from elsewhere.
        if(!"NZ".equalsIgnoreCase(user.getCountry()) && !"AU".equalsIgnoreCase(user.getCountry())) {
            // "SELECT ALL" CHECKBOX — checks all selectable boxes
            selectAllCheckBox = new CheckBox(getActivity());
            selectAllCheckBox.setHeight((int) (density * 40));
            selectAllCheckBox.setGravity(Gravity.CENTER);
            selectAllCheckBox.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#FFD700")));
            selectAllCheckBox.setChecked(false);
            // An OnClickListener, rather than a checked-change listener, lets updateSelectAllState
            // set this box without ticking or clearing every service in turn.
            selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectAllCheckBox.isChecked()) {
                        for (CheckBox cb : selectableBoxes) {
                            cb.setChecked(true);
                        }
                    } else {
                        for (CheckBox cb : selectableBoxes) {
                            cb.setChecked(false);
                        }
                    }
                }
            });
            ll.addView(selectAllCheckBox);
        }

        tr.addView(goldNameTV);
        tr.addView(ll);

        // Index 1 puts it after the header (index 0) and above the service rows already added.
        servicesTable.addView(tr, 1);
        // Syncs the new box with the service boxes restored from a saved order.
        updateSelectAllState();
    }

    /**
     * Styles the bottom of each table once all sections are loaded and reveals the tables and
     * order button. A table with only its header gets all corners rounded. Otherwise the last row
     * gets rounded bottom corners, greyed if its tag says the row is disabled.
     */
    final void applyTableBackgrounds() {

        try {
            // For licences the styling goes on the row's first child, the checkbox or notice view,
            // which carries the border; other tables style the row itself.
            if(licensesTable.getChildCount()> 1) {
                TableRow lastRow = (TableRow)licensesTable.getChildAt(licensesTable.getChildCount()-1);
                // Licence rows carry no tag, so they take the non-greyed rounded style.
                if(lastRow.getTag() != null) {
                    if(!(Boolean)lastRow.getTag()) {
                        lastRow.getChildAt(0).setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    } else {
                        lastRow.getChildAt(0).setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                    }
                } else {
                    lastRow.getChildAt(0).setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }

            } else if(licensesTable.getChildCount()== 1) {
                // Only the header is left, so it becomes a fully rounded box.
                TableRow lastRow = (TableRow)licensesTable.getChildAt(0);
                lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
            }
        } catch(Exception ex) {ex.printStackTrace();}

        try {
            // Kit rows carry the enabled flag as their tag, so a greyed last kit keeps its grey
            // tint with rounded corners.
            if(kitsTable.getChildCount()> 1) {
                TableRow lastRow = (TableRow)kitsTable.getChildAt(kitsTable.getChildCount()-1);
                if(lastRow.getTag() != null) {
                    if(!(Boolean)lastRow.getTag()) {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    } else {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                    }
                } else {
                    lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
            } else if(kitsTable.getChildCount()== 1) {
                TableRow lastRow = (TableRow)kitsTable.getChildAt(0);
                lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
            }
        } catch(Exception ex) {ex.printStackTrace();}


        try {
            if(accessoriesTable.getChildCount()> 1) {
                TableRow lastRow = (TableRow)accessoriesTable.getChildAt(accessoriesTable.getChildCount()-1);
                if(lastRow.getTag() != null) {
                    if(!(Boolean)lastRow.getTag()) {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    } else {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                    }
                } else {
                    lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }

            } else if(accessoriesTable.getChildCount()== 1) {
                TableRow lastRow = (TableRow)accessoriesTable.getChildAt(0);
                lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
            }
        } catch(Exception ex) {ex.printStackTrace();}


        try {
            if(consumablesTable.getChildCount()> 1) {
                TableRow lastRow = (TableRow)consumablesTable.getChildAt(consumablesTable.getChildCount()-1);
                if(lastRow.getTag() != null) {
                    if(!(Boolean)lastRow.getTag()) {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    } else {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                    }
                } else {
                    lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
            } else if(consumablesTable.getChildCount()== 1) {
                TableRow lastRow = (TableRow)consumablesTable.getChildAt(0);
                lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
            }
        } catch(Exception ex) {ex.printStackTrace();}


        try {
            if(servicesTable.getChildCount()> 1) {
                TableRow lastRow = (TableRow)servicesTable.getChildAt(servicesTable.getChildCount()-1);
                if(lastRow.getTag() != null) {
                    if(!(Boolean)lastRow.getTag()) {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    } else {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                    }
                } else {
                    lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
            } else if(servicesTable.getChildCount()== 1) {
                TableRow lastRow = (TableRow)servicesTable.getChildAt(0);
                lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
            }
        } catch(Exception ex) {ex.printStackTrace();}



        // Child counts include the header row, so 1 means the section is empty.
        FileLogger.debug("OrdersFragment", "licensesTL.getChildCount() = " + licensesTable.getChildCount());
        FileLogger.debug("OrdersFragment", "kitsTL.getChildCount() = " + kitsTable.getChildCount());
        FileLogger.debug("OrdersFragment", "accessoriesTL.getChildCount() = " + accessoriesTable.getChildCount());
        FileLogger.debug("OrdersFragment", "consumablesTL.getChildCount() = " + consumablesTable.getChildCount());
        FileLogger.debug("OrdersFragment", "servicesTL.getChildCount() = " + servicesTable.getChildCount());

        // Tables are hidden while refreshOrders rebuilds them; this is where they become visible
        // again.
        licensesTable.setVisibility(View.VISIBLE);
        kitsTable.setVisibility(View.VISIBLE);
        accessoriesTable.setVisibility(View.VISIBLE);
        consumablesTable.setVisibility(View.VISIBLE);
        servicesTable.setVisibility(View.VISIBLE);

        orderButton.setVisibility(View.VISIBLE);
        // Italian users see the free-shipping hint above the kits. Everyone else gets a 20dp top
        // margin on the kits table instead.
        if("IT".equalsIgnoreCase(user.getCountry())) {
            freeShippingView.setVisibility(View.VISIBLE);
        } else {
            // With density 2.0 the 20dp margin is 40 pixels.
            float density = getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams kitsLayoutParams = (LinearLayout.LayoutParams) kitsTable.getLayoutParams();
            kitsLayoutParams.setMargins(0, (int) (20 * density), 0, 0);
            kitsTable.setLayoutParams(kitsLayoutParams);
        }
    }

    /**
     * Starts the load chain on a fresh single-thread executor. shutdown lets the one queued task
     * finish and then frees the thread.
     */
    private void loadGoldStatus() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::fetchGoldStatus);
        executor.shutdown();
    }

    /**
     * Second step of the chain, started from the main thread once gold status is done.
     */
    private void loadLicenses() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::fetchLicenses);
        executor.shutdown();
    }

    /**
     * Runs on a worker. It posts the encrypted username to the gold-status service, reads this
     * user's GOLD entry, broadcasts the result, stores it in preferences and then, whatever
     * happened, schedules the licence load on the main thread.
     */
    private void fetchGoldStatus() {
        JsonObject o = new JsonObject();
        // The request body is {"username": ...} before encryption.
        o.addProperty("username", user.getmUsername());
        String query = o.toString();

        try {
            // The service receives only the encrypted text, wrapped under the single key "u".
            String encryptedQuery = NetworkCommUtils.encryptString(query);

            JsonObject finalQuery = new JsonObject();
            finalQuery.addProperty("u", encryptedQuery);

            byte[] postData = finalQuery.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("http://services.example:1343/gvs");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connect and read timeouts come from NetworkCommUtils; a timeout takes the
            // SocketTimeoutException branch below.
            conn.setConnectTimeout(NetworkCommUtils.connectTimeout);
            conn.setReadTimeout(NetworkCommUtils.setupTimeout);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            // Basic authorization is built by Base64-encoding a fixed credential string.
            String authToken = "LICENSES_USER:LICENSES_PASSWORD";
            byte[] encodeToken = Base64.encodeBase64(authToken.getBytes());
            conn.setRequestProperty("Authorization", "Basic " + new String(encodeToken));

            OutputStream os = conn.getOutputStream();
            os.write(postData);

            // Reading the response message sends the request and waits for the status line, so the
            // code below reflects the server's reply.
            String mess = conn.getResponseMessage();
            int respCode = conn.getResponseCode();

            // Any non-200 status skips parsing and leaves goldActive at its previous value.
            if (respCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuffer sbuffer = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    sbuffer.append(line);
                }
                br.close();

                String data = NetworkCommUtils.decryptString(sbuffer.toString());

                FileLogger.debug("OrdersFragment", "TEST_IS_GOLD Is Gold status = " + data);

                JsonParser parser = new JsonParser();
                // The decrypted reply is a JSON array; only its first object, this user's record,
                // is read.
                JsonArray results = parser.parse(data).getAsJsonArray();
                JsonObject userInfo = results.get(0).getAsJsonObject();

                // vip_status holds JSON as a string, so it is parsed a second time into an object
                // with a "vip" array.
                JsonElement isActiveStatus = userInfo.get("vip_status");
                String isActiveStatusStr = isActiveStatus.getAsString();

                JsonObject jsonObject = gson.fromJson(isActiveStatusStr, JsonObject.class);

                JsonArray list = jsonObject.get("vip").getAsJsonArray();

                // Each vip entry has kind, active and an epoch-millisecond date; the loop stops at
                // the first GOLD entry.
                for(int i = 0; i < list.size(); i++) {
                    JsonObject jsonobject = list.get(i).getAsJsonObject();
                    String kind = jsonobject.getAsJsonPrimitive("kind").getAsString();
                    String active = jsonobject.getAsJsonPrimitive("active").getAsString();
                    long date = jsonobject.getAsJsonPrimitive("date").getAsLong();

                    FileLogger.debug("OrdersFragment", "TEST_IS_GOLD kind = " + kind + " ; active = " + active + " ; date = " + date);

                    if(kind.equalsIgnoreCase("GOLD")) {
                        // active is text, so only "true" in any letter case counts; anything else
                        // turns gold off.
                        goldActive = Boolean.parseBoolean(active);
                        if(goldActive) {
                            // next yearly expiration of the gold package
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                            String dataExpiration = sdf.format(date);
                            Calendar ce = Calendar.getInstance();
                            Date current_date = new Date();
                            ce.setTime(current_date);
                            int annoOra = ce.get(Calendar.YEAR);
                            ce.setTime(sdf.parse(dataExpiration));
                            int annoScadenza = ce.get(Calendar.YEAR);
                            int diffDate = annoOra - annoScadenza;
                            ce.add(Calendar.YEAR, diffDate);
                            Date dateReturn = ce.getTime();
                            if (dateReturn.compareTo(current_date) < 0) {
                                ce.add(Calendar.YEAR, 1);
                            }
                            sdf.format(ce.getTime());
                        }
                        break;
                    }
                }
                FileLogger.debug("OrdersFragment", "TEST_IS_GOLD Is Gold status: " + goldActive);
                // Listeners for IS_GOLD_IS_ACTIVE_STATUS receive the flag under IS_GOLD_IS_ACTIVE.
                Intent intent = new Intent("IS_GOLD_IS_ACTIVE_STATUS");
                intent.putExtra("IS_GOLD_IS_ACTIVE", goldActive);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread.
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putBoolean(getString(R.string.is_gold_enabled_shared_pref), goldActive);
                prefsEditor.commit();

            }  else {
                // Failure reporting goes through the main thread via LogGoldStatusError with the
                // status code and message.
                handler.post(new LogGoldStatusError(this, respCode, mess));
            }

        } catch (SocketTimeoutException e) {
            // Timeouts and other failures are only logged; the licence load still follows.
            e.printStackTrace();
            FileLogger.error("OrdersFragment", "TEST_IS_GOLD ERROR Socket timeout: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.error("OrdersFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: " + e.getMessage());
        }


        // Posted after every outcome, so a failed gold check never blocks the rest of the screen.
        handler.post(this::onGoldStatusLoaded);
    }

    /**
     * Runs on the main thread and starts the licence step on a new worker.
     */
    private void onGoldStatusLoaded() {
        // gold status done, load the licenses
        loadLicenses();
    }

    /**
     * Runs on a worker. It asks the licence service which licences the user owns and which are
     * missing, keeps the beer and all-kind ones, saves both lists to preferences and hands the two
     * id-to-name maps on to the catalogue load.
     */
    private void fetchLicenses() {
        // The user comes from the local database here, not from the cached user field.
        String query = AppConstants.buildLicensesRequest(database.getCurrentUser().getmUsername());

        try {
            String encryptedQuery = NetworkCommUtils.encryptString(query);

            JsonObject finalQuery = new JsonObject();
            // Wrapped under "l", the licence request's key, in the same encrypted envelope as the
            // gold request.
            finalQuery.addProperty("l", encryptedQuery);

            byte[] postData = finalQuery.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("http://services.example:1343/lb");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(NetworkCommUtils.connectTimeout);
            conn.setReadTimeout(NetworkCommUtils.setupTimeout);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            String authToken = "LICENSES_USER:LICENSES_PASSWORD";
            byte[] encodeToken = Base64.encodeBase64(authToken.getBytes());
            conn.setRequestProperty("Authorization", "Basic " + new String(encodeToken));

            // sending it to the server
            OutputStream os = conn.getOutputStream();
            os.write(postData);

            String mess = conn.getResponseMessage();
            int respCode = conn.getResponseCode();

            // Any other status posts LicenseErrorDialog, and the catalogue is then not loaded.
            if (respCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuffer sbuffer = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    sbuffer.append(line);
                }
                br.close();

                String data = NetworkCommUtils.decryptString(sbuffer.toString());

                FileLogger.debug("OrdersFragment", "TEST_LICENSES User licenses = " + data);

                JsonParser parser = new JsonParser();
                // The reply is an object holding availableLicenses and missingLicenses arrays.
                JsonObject jsonObj = parser.parse(data).getAsJsonObject();

                JsonArray availableLicenses = jsonObj.get("availableLicenses").getAsJsonArray();
                JsonArray missingLicenses = jsonObj.get("missingLicenses").getAsJsonArray();

                HashMap<String, String> availableLicenseMap = new HashMap<>();
                HashMap<String, String> missingLicenseMap = new HashMap<>();

                String availableLicenseList = "";

                for(int i = 0; i < availableLicenses.size(); i++) {
                    JsonObject jsonobject = availableLicenses.get(i).getAsJsonObject();
                    String license_id = jsonobject.getAsJsonPrimitive("license_id").getAsString();
                    String license_name = jsonobject.getAsJsonPrimitive("license_name").getAsString();
                    String license_kind = jsonobject.getAsJsonPrimitive("license_kind").getAsString();

                    // Only beer and all-kind licences matter to this screen; licences of other
                    // kinds are dropped from both map and list.
                    if("all".equalsIgnoreCase(license_kind) || "beer".equalsIgnoreCase(license_kind)) {
                        availableLicenseList += license_id + ",";
                        availableLicenseMap.put(license_id, license_name);
                    }

                }

                String missingLicensesList = "";

                for(int i = 0; i < missingLicenses.size(); i++) {
                    JsonObject jsonobject = missingLicenses.get(i).getAsJsonObject();
                    String license_id = jsonobject.getAsJsonPrimitive("license_id").getAsString();
                    String license_name = jsonobject.getAsJsonPrimitive("license_name").getAsString();
                    String license_kind = jsonobject.getAsJsonPrimitive("license_kind").getAsString();
                    if("all".equalsIgnoreCase(license_kind) || "beer".equalsIgnoreCase(license_kind)) {
                        missingLicensesList += license_id + ",";
                        missingLicenseMap.put(license_id, license_name);
                    }

                }

                // Drops the trailing comma: "IBU_BEER,color," becomes "IBU_BEER,color". An empty
                // list stays empty.
                if(!"".equals(availableLicenseList))
                    availableLicenseList = availableLicenseList.substring(0, availableLicenseList.length()-1);

                if(!"".equals(missingLicensesList))
                    missingLicensesList = missingLicensesList.substring(0, missingLicensesList.length()-1);

                FileLogger.debug("OrdersFragment", "TEST_LICENSES User has licenses " + availableLicenseList);
                FileLogger.debug("OrdersFragment", "TEST_LICENSES User misses licenses " + missingLicensesList);

                // store the available and missing licenses in shared prefs
                SharedPreferences.Editor prefsEditor = preferences.edit();
                // Each preference stores a small JSON text holding the check time in milliseconds
                // and the comma-joined ids, for example {"last_check":"...",
                // "licenses":"IBU_BEER,color"}.
                prefsEditor.putString(this.getString(R.string.available_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + availableLicenseList + "\"}");
                prefsEditor.putString(this.getString(R.string.missing_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missingLicensesList + "\"}");

                prefsEditor.commit();

                // Called from this worker; startCatalogueLoad spawns yet another worker for the
                // catalogue request.
                startCatalogueLoad(availableLicenseMap, missingLicenseMap);
            } else {
                // A fresh main-looper handler, which delivers to the same main thread as the
                // shared handler.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new LicenseErrorDialog(this, respCode, mess));

            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            FileLogger.error("OrdersFragment", "TEST_LICENSES ERROR Socket timeout: " + e.getMessage());
            // A timeout shows the timeout dialog; every other exception shows the generic
            // connection-error dialog.
            handler.post(new ShowTimeoutDialog(this));
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.error("OrdersFragment", "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
            handler.post(new ShowConnectionErrorDialog(this));
        }
    }

    /**
     * Does nothing; startCatalogueLoad posts it to the main queue ahead of the catalogue worker.
     */
    private static void noOpBeforeLoad() {
        return;
    }

    /**
     * Runs fetchCatalogue on a new worker. Note the swapped argument order: fetchCatalogue takes
     * the missing map first.
     */
    private void startCatalogueLoad(HashMap<String, String> availableLicenseMap, HashMap<String, String> missingLicenseMap) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        handler.post(OrdersFragment::noOpBeforeLoad);
        executor.execute(() -> fetchCatalogue(missingLicenseMap, availableLicenseMap));
        executor.shutdown();
    }


    /**
     * Starts the one-second connectivity polling loop on its own worker, which ends when
     * monitoringInternet is cleared.
     */
    private void startMonitoring() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        handler.post(OrdersFragment::noOpBeforeMonitor);
        executor.execute(this::monitorInternet);
        executor.shutdown();
    }

    /**
     * Does nothing; startMonitoring posts it to the main queue before the polling worker starts.
     */
    private static void noOpBeforeMonitor() {
        return;
    }

    /**
     * Runs on a worker. It schedules section headers, then fetches or reads the catalogue and
     * parses it. parseCatalogueMetadata posts the accessory, consumable and service rows, and
     * processLicenses is posted last, so licence and kit rows are added after them on the main
     * thread.
     */
    private void fetchCatalogue(HashMap missingLicenseMap, HashMap availableLicenseMap) {
        try {
            // Headers are added only on the first pass after a refresh; loading stays true until
            // refreshOrders clears it.
            if(!loading) {
                // add the section headers
                initSections();
            }

            // Demo mode skips the network and reads the catalogue from a bundled asset.
            if(!AppConstants.demoMode) {
                String query = AppConstants.buildCatalogueQuery(database.getCurrentUser().getmUsername());

                String encryptedQuery = NetworkCommUtils.encryptString(query);

                JsonObject finalQuery = new JsonObject();
                // The catalogue request goes under key "c", using separate order-service
                // credentials.
                finalQuery.addProperty("c", encryptedQuery);

                byte[] postData = finalQuery.toString().getBytes(StandardCharsets.UTF_8);

                URL url = new URL("http://services.example:1342/c3");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(NetworkCommUtils.connectTimeout);
                conn.setReadTimeout(NetworkCommUtils.setupTimeout);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");

                String authToken = "ORDERS_USER:ORDERS_PASSWORD";
                byte[] encodeToken = Base64.encodeBase64(authToken.getBytes());
                conn.setRequestProperty("Authorization", "Basic " + new String(encodeToken));

                // sending it to the server
                OutputStream os = conn.getOutputStream();
                os.write(postData);

                conn.getResponseMessage();
                // Only a 200 reply is parsed; any other code is logged and the service-error
                // dialog is shown.
                int respCode = conn.getResponseCode();

                if (respCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuffer sbuffer = new StringBuffer();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sbuffer.append(line);
                    }
                    br.close();

                    String data = NetworkCommUtils.decryptString(sbuffer.toString());

                    // Fills the five item lists and posts the row-building tasks.
                    parseCatalogueMetadata(data);
                } else {
                    FileLogger.error("OrdersFragment", "TEST_CATALOGUE catalogue responseCode = " + respCode);
                    handler.post(new ShowServiceErrorDialog(this));
                }
            } else {

                // Bundled catalogue file read through AppConstants.readAssetFile with the activity
                // as context.
                String data = AppConstants.readAssetFile(getActivity(), "metadata_products_v3.json");
                parseCatalogueMetadata(data);
            }
        } catch(Exception e) {
            e.printStackTrace();
            // Any exception, including a bad reply, shows the retry variant of the service-error
            // dialog.
            handler.post(new ShowServiceErrorDialogRetry(this));
        }
        // Posted whatever happened above. If the request failed before parsing, licence and kit
        // rows are built from whatever lists the previous parse left, which are empty on a first
        // load.
        handler.post(() -> processLicenses(missingLicenseMap, availableLicenseMap));

    }

    /**
     * Runs on the main thread. It adds licence checkboxes for missing licences (or the all-owned
     * row), dismisses the wait dialog, then adds kit rows: first kits whose licence is owned,
     * enabled, then kits whose licence is missing, greyed.
     */
    private void processLicenses(HashMap missingLicenseMap, HashMap availableLicenseMap) {
        // licenses the user can buy
        if(missingLicenseMap.size()>0) {
            allLicensesOwned = false;
            String val;
            int index = 0;
            // HashMap iteration order is unspecified, so licence rows appear in no fixed order.
            for(Object o: missingLicenseMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                val = ((String) entry.getKey());
                CatalogueEntry info = null;
                for(CatalogueEntry item : licenseItems) {
                    if(item.id.equals(val)) {
                        info = item;
                        break;
                    }
                }
                // The last licence in iteration order gets enabled=true, which only selects the
                // rounded-corner border for the table's bottom row.
                if(index == (missingLicenseMap.size()-1)) {
                    if (info != null) { //apply rounded corners
                        // Licences missing from the catalogue are logged and skipped, so the row
                        // count can be lower than the map size.
                        addLicenseRow(info.marketingName, "-1", info.id, info.price, info.currency, true, info.vat, info.productId);
                    } else {
                        FileLogger.error("OrdersFragment", "ERROR: no info found for license " + val);
                    }
                } else { //no corners
                    if (info != null)
                        addLicenseRow(info.marketingName, "-1", info.id, info.price, info.currency, false, info.vat, info.productId);
                    else {
                        FileLogger.error("OrdersFragment", "ERROR: no info found for license " + val);
                    }
                }
                index++;
            }

        } else {
            // An empty missing map means nothing to buy, so a single notice row is shown.
            allLicensesOwned = true;
            addNoLicensesRow();
        }

        // Dismissal can throw if the window has gone; the exception is printed and ignored.
        if(waitDialog.isShowing()) {
            try {
                waitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        licensesLoaded = true;

        // initSections clears kitsLoaded, so after a fresh header pass this check fails here. It
        // passes only when the flags are still set from an earlier load.
        if(licensesLoaded && kitsLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded)
            handler.post(new ReloadOrders(this));

        // kits of owned licenses, enabled
        CatalogueEntry kitItem;
        // LinkedHashMaps keep kits in the catalogue's sorted order, with licence-only ids appended
        // after them.
        LinkedHashMap<String, String> licensedKitMap = new LinkedHashMap<>();
        LinkedHashMap<String, String> unlicensedKitMap = new LinkedHashMap<>();
        for(int i = 0; i < kitItems.size(); i++) {
            kitItem = kitItems.get(i);
            String id = kitItem.id;
            String name = kitItem.marketingName;
            // A kit is enabled when the user owns a licence with the same id.
            if(availableLicenseMap.containsKey(id)) {
                licensedKitMap.put(id, name);
            }
        }
        // Owned licence ids with no catalogue kit are added too, but the row loop below finds no
        // kit for them and only logs.
        if(availableLicenseMap.size()>0) {
            for(Object o: availableLicenseMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String licenseID = entry.getKey().toString();
                if(!licensedKitMap.containsKey(licenseID))
                    licensedKitMap.put(licenseID, entry.getValue().toString());
            }
        }

        // kits of missing licenses, greyed
        for(int i = 0; i < kitItems.size(); i++) {
            // Same pairing for missing licences; these kits are shown greyed.
            kitItem = kitItems.get(i);

            String id = kitItem.id;
            String name = kitItem.marketingName;
            if(missingLicenseMap.containsKey(id)) {
                unlicensedKitMap.put(id, name);
            }
        }
        if(missingLicenseMap.size()>0) {
            for(Object o: missingLicenseMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String licenseID = entry.getKey().toString();
                if(!unlicensedKitMap.containsKey(licenseID))
                    unlicensedKitMap.put(licenseID, entry.getValue().toString());
            }
        }

        // Rows are looked up by exact id in kitItems; kits with no licence in either map never get
        // a row.
        if(licensedKitMap.size() > 0) {
                for(Map.Entry<String, String> entry : licensedKitMap.entrySet()) {
                    String licID = entry.getKey();
                    CatalogueEntry info = null;
                    for(CatalogueEntry item : kitItems) {
                        if(item.id.equals(licID)) {
                            info = item;
                            break;
                        }
                    }
                    // Owned-licence kits are enabled, so their + button works straight away.
                    if (info != null)
                        addItemRow(info.marketingName, info.price, info.currency, info.id, kitsTable, true, info.vat, info.productId, info.subtitle, info.kind, info.selectable);
                    else {
                        FileLogger.error("OrdersFragment", "ERROR: no kit found for license " + licID);
                    }
                }

        }
        if(unlicensedKitMap.size() > 0) {
                for(Map.Entry<String, String> entry : unlicensedKitMap.entrySet()) {
                    String licID = entry.getKey();
                    CatalogueEntry info = null;
                    for(CatalogueEntry item : kitItems) {
                        if(item.id.equals(licID)) {
                            info = item;
                            break;
                        }
                    }
                    // Missing-licence kits are disabled; adding one needs its licence ticked
                    // first.
                    if (info != null)
                        addItemRow(info.marketingName, info.price, info.currency, info.id, kitsTable, false, info.vat, info.productId, info.subtitle, info.kind, info.selectable);
                    else {
                        FileLogger.error("OrdersFragment", "ERROR: no info found for license " + licID);
                    }
                }
        }


        // Kits are the last section marked loaded in a normal pass, so this check usually succeeds
        // and posts ReloadOrdersRetry.
        kitsLoaded = true;
        if(licensesLoaded && kitsLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {

            handler.post(new ReloadOrdersRetry(this));

        }
    }

    /**
     * Rebuilds the screen from scratch. When connected it hides and empties every table and
     * restarts the gold, licence and catalogue chain; offline it hides the tables and order button
     * and shows the offline warning.
     */
    final void refreshOrders() {
        // Clearing loading makes the next fetchCatalogue add fresh headers to the emptied tables.
        loading = false;

        // clean all tables and reload
        if(NetworkCommUtils.connected) {

            licensesTable.setVisibility(View.GONE);
            kitsTable.setVisibility(View.GONE);
            accessoriesTable.setVisibility(View.GONE);
            consumablesTable.setVisibility(View.GONE);
            servicesTable.setVisibility(View.GONE);

            // Removing every child also removes each header, which initSections recreates.
            licensesTable.removeAllViews();
            kitsTable.removeAllViews();
            accessoriesTable.removeAllViews();
            consumablesTable.removeAllViews();
            servicesTable.removeAllViews();

            // Starts the chain with the gold request; the rest follows through the posted
            // callbacks.
            loadGoldStatus();
        } else {
            // Offline: only visibility changes, so the current rows and order stay in memory.
            licensesTable.setVisibility(View.GONE);
            kitsTable.setVisibility(View.GONE);
            accessoriesTable.setVisibility(View.GONE);
            consumablesTable.setVisibility(View.GONE);
            servicesTable.setVisibility(View.GONE);
            offlineWarningView.setVisibility(View.VISIBLE);
            orderButton.setVisibility(View.GONE);
        }

    }


    /**
     * Parses the catalogue JSON into the five item lists. Licences and kits are only stored, for
     * processLicenses to draw. Accessories, consumables and services are filtered to the beer
     * platform and their rows are posted to the main thread. Any parse error shows a dialog that
     * closes the activity.
     */
    private void parseCatalogueMetadata(final String metadataFileContentOnServer) {
        // New lists replace the old ones, so entries never pile up across reloads.
        licenseItems = new ArrayList<>();
        kitItems = new ArrayList<>();
        accessoryItems = new ArrayList<>();
        consumableItems = new ArrayList<>();
        serviceItems = new ArrayList<>();

        // The user's country code picks the localized block of each product.
        String lang = user.getCountry();

        FileLogger.debug("OrdersFragment", "metadataFileContentOnServer = " + metadataFileContentOnServer);
        JsonParser parser = new JsonParser();
        JsonObject jsonObj;

        try {
            // The text is unescaped first: every backslash-quote pair becomes a plain quote before
            // parsing.
            jsonObj = parser.parse(metadataFileContentOnServer.replace("\\\"", "\"")).getAsJsonObject();

            // A section key missing from the JSON yields null; that section is skipped and its
            // loaded flag stays false.
            JsonArray licenses = jsonObj.getAsJsonArray(AppConstants.KEY_LICENSES);
            JsonArray kits = jsonObj.getAsJsonArray(AppConstants.KEY_KITS);
            JsonArray accessories = jsonObj.getAsJsonArray(AppConstants.KEY_ACCESSORIES);
            JsonArray consumables = jsonObj.getAsJsonArray(AppConstants.KEY_CONSUMABLES);
            JsonArray services = jsonObj.getAsJsonArray(AppConstants.KEY_SERVICES);

            JsonArray items;

            if(licenses != null) {
                for(int i = 0; i < licenses.size(); i++) {
                    JsonObject jsonobject = licenses.get(i).getAsJsonObject();
                    // Each product holds per-country arrays keyed by country code; products
                    // without the user's country use the international block.
                    if(jsonobject.has(lang))
                        items = jsonobject.get(lang).getAsJsonArray();
                    else
                        items = jsonobject.get("international").getAsJsonArray();

                    String name = "";
                    String price = "";
                    String licDetail = "";
                    String currency = "";
                    String vatRate = "";
                    String license_id = "";

                    // Each element is expected to hold one key. The else-if chain reads only the
                    // first matching key of an element, so an element with both name and price
                    // keeps just the name.
                    for(int j = 0; j < items.size(); j++) {
                        JsonObject obj = items.get(j).getAsJsonObject();
                        if(obj.has(AppConstants.KEY_NAME))
                            name = obj.get(AppConstants.KEY_NAME).getAsString();
                        else if(obj.has(AppConstants.KEY_PRICE))
                            price = obj.get(AppConstants.KEY_PRICE).getAsString();
                        else if(obj.has(AppConstants.KEY_DETAIL))
                            licDetail = obj.get(AppConstants.KEY_DETAIL).getAsString();
                        else if(obj.has(AppConstants.KEY_CURRENCY))
                            currency = obj.get(AppConstants.KEY_CURRENCY).getAsString();
                        else if(obj.has(AppConstants.KEY_VAT))
                            vatRate = obj.get(AppConstants.KEY_VAT).getAsString();
                        else if(obj.has(AppConstants.KEY_PRODUCT_ID))
                            license_id = obj.get(AppConstants.KEY_PRODUCT_ID).getAsString();
                    }
                    // Products without a localized name are dropped.
                    if(!"".equals(name)) {
                        // id, order, kind and selectable are read without checks; a missing key
                        // throws and ends the whole parse in the error dialog.
                        String id = jsonobject.get(AppConstants.KEY_ID).getAsString();
                        String order = jsonobject.get(AppConstants.KEY_ORDER).getAsString();
                        String kind = jsonobject.get(AppConstants.KEY_KIND).getAsString();
                        // Only the exact text "true" makes an item selectable.
                        boolean selectable = "true".equals(jsonobject.get(AppConstants.KEY_SELECTABLE).getAsString());

                        CatalogueEntry item = new CatalogueEntry();
                        item.id = id;
                        item.marketingName = name;
                        item.price = price;
                        item.order = order;
                        item.country = lang;
                        item.detail = licDetail;
                        item.currency = currency;
                        item.vat = vatRate;
                        item.productId = license_id;
                        item.kind = kind;
                        item.selectable = selectable;

                        licenseItems.add(item);
                    }
                }

                // Sorted by descending order value through CatalogueEntry.compareTo.
                Collections.sort(licenseItems);
            }

            if(kits != null) {
                for(int i = 0; i < kits.size(); i++) {
                    JsonObject jsonobject = kits.get(i).getAsJsonObject();
                    if(jsonobject.has(lang))
                        items = jsonobject.get(lang).getAsJsonArray();
                    else
                        items = jsonobject.get("international").getAsJsonArray();


                    // Kits are the only section that carries a subtitle, shown in brackets after
                    // the name.
                    String subtitle = "";
                    if(jsonobject.has(AppConstants.KEY_SUBTITLE))
                        subtitle = jsonobject.get(AppConstants.KEY_SUBTITLE).getAsString();

                    String name = "";
                    String price = "";
                    String detail = "";
                    String currency = "";
                    String vatRate = "";
                    String kit_id = "";

                    for(int j = 0; j < items.size(); j++) {
                        JsonObject obj = items.get(j).getAsJsonObject();
                        if(obj.has(AppConstants.KEY_NAME))
                            name = obj.get(AppConstants.KEY_NAME).getAsString();
                        else if(obj.has(AppConstants.KEY_PRICE))
                            price = obj.get(AppConstants.KEY_PRICE).getAsString();
                        else if(obj.has(AppConstants.KEY_DETAIL))
                            detail = obj.get(AppConstants.KEY_DETAIL).getAsString();
                        else if(obj.has(AppConstants.KEY_CURRENCY))
                            currency = obj.get(AppConstants.KEY_CURRENCY).getAsString();
                        else if(obj.has(AppConstants.KEY_VAT))
                            vatRate = obj.get(AppConstants.KEY_VAT).getAsString();
                        else if(obj.has(AppConstants.KEY_PRODUCT_ID))
                            kit_id = obj.get(AppConstants.KEY_PRODUCT_ID).getAsString();
                    }
                    if(!"".equals(name)) {
                        String id = jsonobject.get(AppConstants.KEY_ID).getAsString();
                        String order = jsonobject.get(AppConstants.KEY_ORDER).getAsString();
                        String kind = jsonobject.get(AppConstants.KEY_KIND).getAsString();
                        boolean selectable = "true".equals(jsonobject.get(AppConstants.KEY_SELECTABLE).getAsString());

                        CatalogueEntry item = new CatalogueEntry();
                        item.id = id;
                        item.marketingName = name;
                        item.price = price;
                        item.order = order;
                        item.country = lang;
                        item.detail = detail;
                        item.currency = currency;
                        item.vat = vatRate;
                        item.productId = kit_id;
                        item.subtitle = subtitle;
                        item.kind = kind;
                        item.selectable = selectable;

                        kitItems.add(item);
                    }
                }

                Collections.sort(kitItems);
            }


            if(accessories != null) {
                for(int i = 0; i < accessories.size(); i++) {
                    JsonObject jsonobject = accessories.get(i).getAsJsonObject();
                    // platforms is a comma list split without trimming, so a space after a comma
                    // becomes part of the next token and that token will not match.
                    String[] platforms = jsonobject.get(AppConstants.KEY_PLATFORMS).getAsString().split(",");//get platforms
                    List<String> platformsArray = new ArrayList<String>(Arrays.asList(platforms));
                    // Only products listed for the beer platform are kept.
                    if(platformsArray.contains(AppConstants.PLATFORM_BEER)) {


                        if(jsonobject.has(lang))
                            items = jsonobject.get(lang).getAsJsonArray();
                        else
                            items = jsonobject.get("international").getAsJsonArray();

                        String name = "";
                        String price = "";
                        String detail = "";
                        String currency = "";
                        String vatRate = "";
                        String kit_id = "";

                        for(int j = 0; j < items.size(); j++) {
                            JsonObject obj = items.get(j).getAsJsonObject();
                            if(obj.has(AppConstants.KEY_NAME)) {
                                name = obj.get(AppConstants.KEY_NAME).getAsString();
                            } else if(obj.has(AppConstants.KEY_PRICE))
                                price = obj.get(AppConstants.KEY_PRICE).getAsString();
                            else if(obj.has(AppConstants.KEY_DETAIL))
                                detail = obj.get(AppConstants.KEY_DETAIL).getAsString();
                            else if(obj.has(AppConstants.KEY_CURRENCY))
                                currency = obj.get(AppConstants.KEY_CURRENCY).getAsString();
                            else if(obj.has(AppConstants.KEY_VAT))
                                vatRate = obj.get(AppConstants.KEY_VAT).getAsString();
                            else if(obj.has(AppConstants.KEY_PRODUCT_ID))
                                kit_id = obj.get(AppConstants.KEY_PRODUCT_ID).getAsString();
                        }
                        if(!"".equals(name)) {
                            String id = jsonobject.get(AppConstants.KEY_ID).getAsString();
                            String order = jsonobject.get(AppConstants.KEY_ORDER).getAsString();
                            String kind = jsonobject.get(AppConstants.KEY_KIND).getAsString();
                            boolean selectable = "true".equals(jsonobject.get(AppConstants.KEY_SELECTABLE).getAsString());

                            CatalogueEntry item = new CatalogueEntry();
                            item.id = id;
                            item.marketingName = name;
                            item.price = price;
                            item.order = order;
                            item.country = lang;
                            item.detail = detail;
                            item.currency = currency;
                            item.vat = vatRate;
                            item.productId = kit_id;
                            item.kind = kind;
                            item.selectable = selectable;

                            accessoryItems.add(item);
                        }
                    }
                }

                // Sorted before the row task is posted, so rows appear in descending order value.
                Collections.sort(accessoryItems);

                // Rows are built on the main thread; the task reads accessoryItems when it runs,
                // after this parse has finished.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        CatalogueEntry item;

                        for(int i = 0; i < accessoryItems.size(); i++) {
                             item = accessoryItems.get(i);
                             // Accessories are always enabled and get no subtitle.
                             addItemRow(item.marketingName, item.price, item.currency, item.id, accessoriesTable, true, item.vat, item.productId, "", item.kind, item.selectable);
                        }

                        // The five-flag check below runs the final styling only if this is the
                        // last section to finish.
                        accessoriesLoaded = true;

                        // Styling is posted again instead of run inline, so it runs after tasks
                        // already queued.
                        if(licensesLoaded && kitsLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    applyTableBackgrounds();
                                    if(waitDialog.isShowing()) {
                                        try {
                                            waitDialog.dismiss();
                                        } catch (Exception e) {e.printStackTrace();}
                                    }
                                }
                            });
                        }
                    }
                });

            }

            // Consumables follow the same beer filter, sort and posted row building as
            // accessories.
            if(consumables != null) {
                for(int i = 0; i < consumables.size(); i++) {
                    JsonObject jsonobject = consumables.get(i).getAsJsonObject();


                    // Same untrimmed comma split as for accessories.
                    String[] platforms = jsonobject.get(AppConstants.KEY_PLATFORMS).getAsString().split(",");//get platforms
                    List<String> platformsArray = new ArrayList<String>(Arrays.asList(platforms));
                    if(platformsArray.contains(AppConstants.PLATFORM_BEER)) {

                        if(jsonobject.has(lang))
                            items = jsonobject.get(lang).getAsJsonArray();
                        else
                            items = jsonobject.get("international").getAsJsonArray();

                        String name = "";
                        String price = "";
                        String detail = "";
                        String currency = "";
                        String vatRate = "";
                        String kit_id = "";

                        for(int j = 0; j < items.size(); j++) {
                            JsonObject obj = items.get(j).getAsJsonObject();
                            if(obj.has(AppConstants.KEY_NAME))
                                name = obj.get(AppConstants.KEY_NAME).getAsString();
                            else if(obj.has(AppConstants.KEY_PRICE))
                                price = obj.get(AppConstants.KEY_PRICE).getAsString();
                            else if(obj.has(AppConstants.KEY_DETAIL))
                                detail = obj.get(AppConstants.KEY_DETAIL).getAsString();
                            else if(obj.has(AppConstants.KEY_CURRENCY))
                                currency = obj.get(AppConstants.KEY_CURRENCY).getAsString();
                            else if(obj.has(AppConstants.KEY_VAT))
                                vatRate = obj.get(AppConstants.KEY_VAT).getAsString();
                            else if(obj.has(AppConstants.KEY_PRODUCT_ID))
                                kit_id = obj.get(AppConstants.KEY_PRODUCT_ID).getAsString();
                        }

                        if(!"".equals(name)) {
                            String id = jsonobject.get(AppConstants.KEY_ID).getAsString();
                            String order = jsonobject.get(AppConstants.KEY_ORDER).getAsString();
                            String kind = jsonobject.get(AppConstants.KEY_KIND).getAsString();
                            boolean selectable = "true".equals(jsonobject.get(AppConstants.KEY_SELECTABLE).getAsString());

                            CatalogueEntry item = new CatalogueEntry();
                            item.id = id;
                            item.marketingName = name;
                            item.price = price;
                            item.order = order;
                            item.country = lang;
                            item.detail = detail;
                            item.currency = currency;
                            item.vat = vatRate;
                            item.productId = kit_id;
                            item.kind = kind;
                            item.selectable = selectable;

                            consumableItems.add(item);
                        }
                    }
                }

                Collections.sort(consumableItems);

                // Posted after the accessory task, so consumable rows are built after accessory
                // rows.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CatalogueEntry item;

                        for(int i = 0; i < consumableItems.size(); i++) {
                            item = consumableItems.get(i);
                            addItemRow(item.marketingName, item.price, item.currency, item.id,  consumablesTable, true, item.vat, item.productId, "", item.kind, item.selectable);
                        }

                        consumablesLoaded = true;

                        if(licensesLoaded && kitsLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    applyTableBackgrounds();

                                    if(waitDialog.isShowing()) {
                                        try {
                                            waitDialog.dismiss();
                                        } catch (Exception e) {e.printStackTrace();}
                                    }
                                }
                            });

                        }

                    }
                });

            }

            // Services also drop gold and guarantee entries for NZ and AU users.
            if(services != null) {
                for (int i = 0; i < services.size(); i++) {
                    JsonObject jsonobject = services.get(i).getAsJsonObject();

                    // NZ and AU users don't get the gold and guarantee services
                    String platforms = jsonobject.get(AppConstants.KEY_PLATFORMS).getAsString();
                    String type = jsonobject.get(AppConstants.KEY_TYPE).getAsString();
                    // Kept when the type is neither gold nor guarantee, or when the country is
                    // neither NZ nor AU. A gold service for an "au" user fails both sides and is
                    // skipped.
                    if((!AppConstants.TYPE_GOLD.equals(type) && !AppConstants.TYPE_GUARANTEE.equals(type)) || !("NZ".equalsIgnoreCase(user.getCountry()) || "AU".equalsIgnoreCase(user.getCountry()))) {
                        String[] platformsArray1 = platforms.split(",");//get platforms
                        List<String> platformsArray2 = new ArrayList<String>(Arrays.asList(platformsArray1));

                        if (platformsArray2.contains(AppConstants.PLATFORM_BEER)) {
                            if(jsonobject.has(lang))
                                items = jsonobject.get(lang).getAsJsonArray();
                            else
                                items = jsonobject.get("international").getAsJsonArray();

                            String name = "";
                            String price = "";
                            String detail = "";
                            String currency = "";
                            String vatRate = "";
                            String kit_id = "";

                            for (int j = 0; j < items.size(); j++) {
                                JsonObject obj = items.get(j).getAsJsonObject();
                                if(obj.has(AppConstants.KEY_NAME))
                                    name = obj.get(AppConstants.KEY_NAME).getAsString();
                                else if(obj.has(AppConstants.KEY_PRICE))
                                    price = obj.get(AppConstants.KEY_PRICE).getAsString();
                                else if(obj.has(AppConstants.KEY_DETAIL))
                                    detail = obj.get(AppConstants.KEY_DETAIL).getAsString();
                                else if(obj.has(AppConstants.KEY_CURRENCY))
                                    currency = obj.get(AppConstants.KEY_CURRENCY).getAsString();
                                else if(obj.has(AppConstants.KEY_VAT))
                                    vatRate = obj.get(AppConstants.KEY_VAT).getAsString();
                                else if(obj.has(AppConstants.KEY_PRODUCT_ID))
                                    kit_id = obj.get(AppConstants.KEY_PRODUCT_ID).getAsString();
                            }

                            if(!"".equals(name)) {
                                String id = jsonobject.get(AppConstants.KEY_ID).getAsString();
                                String order = jsonobject.get(AppConstants.KEY_ORDER).getAsString();
                                String kind = jsonobject.get(AppConstants.KEY_KIND).getAsString();
                                boolean selectable = "true".equals(jsonobject.get(AppConstants.KEY_SELECTABLE).getAsString());

                                CatalogueEntry item = new CatalogueEntry();
                                item.id = id;
                                item.marketingName = name;
                                item.price = price;
                                item.order = order;
                                item.country = lang;
                                item.detail = detail;
                                item.currency = currency;
                                item.vat = vatRate;
                                item.productId = kit_id;
                                item.kind = kind;
                                item.selectable = selectable;

                                serviceItems.add(item);
                            }
                        }
                    }
                }

                // Sorted, then drawn in the posted task below.
                Collections.sort(serviceItems);


                // Builds service rows and then the gold row, which goes in at index 1, above the
                // services just added.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CatalogueEntry item;

                        for(int i = 0; i < serviceItems.size(); i++) {
                            item = serviceItems.get(i);
                            addItemRow(item.marketingName, item.price, item.currency, item.id, servicesTable, true, item.vat, item.productId, "", item.kind, item.selectable);
                        }

                        // The gold row needs at least one service and a country other than NZ or
                        // AU.
                        if(!("NZ".equalsIgnoreCase(user.getCountry()) || "AU".equalsIgnoreCase(user.getCountry())) && serviceItems.size() > 0) {
                            addGoldRow();
                        }
                        // In the usual order licences and kits are still pending here, so the
                        // final styling waits for processLicenses.
                        servicesLoaded = true;

                        // Same deferred styling and dialog dismissal as the other sections.
                        if(licensesLoaded && kitsLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    applyTableBackgrounds();

                                    if(waitDialog.isShowing()) {
                                        try {
                                            waitDialog.dismiss();
                                        } catch (Exception e) {e.printStackTrace();}
                                    }
                                }
                            });
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure shows a message whose close button also finishes the hosting
            // activity.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder holoBuilder = new AlertDialog.Builder(getActivity());
                    holoBuilder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title));
                    holoBuilder.setMessage(getString(R.string.generic_connection_to_microservice_error));
                    holoBuilder.setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                             dialog.dismiss();
                             // Finishing leaves the orders screen; the user has to reopen it to
                             // try again.
                             getActivity().finish();
                        }
                    });
                    holoBuilder.create().show();
                }
            });

        }

    }

    /**
     * Polls once a second until onStop clears monitoringInternet. Each tick posts
     * ConnectionStatusUpdater to the main thread, and a final log task is posted after the loop
     * ends.
     */
    private void monitorInternet() {
        while (monitoringInternet) {
            try {
                // An interrupt only cuts the current sleep short; the loop keeps running while the
                // flag is set.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
             // A new updater object is posted every second, so status updates run on the main
             // thread.
             handler.post(new ConnectionStatusUpdater(this));
        }
        handler.post(OrdersFragment::logInternetMonitoringEnded);
    }

    /**
     * Logs the end of the polling loop.
     */
    private static void logInternetMonitoringEnded(){
        FileLogger.debug("OrdersFragment", "Internet monitoring ended");
    }

    /**
     * Posted by checkInternetConnection after it has chosen the online or offline path.
     */
    private static void logInternetMonitoringStopped(){
        FileLogger.debug("OrdersFragment", "Internet monitoring ended");
    }

    /**
     * Sets loading at once on the calling worker, so a second catalogue pass will not add headers
     * twice. It then posts a task that clears the five loaded flags, hides the offline warning and
     * adds one header row to each table.
     */
    private void initSections() {
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // These resets run before any row task posted later, because the handler runs
                    // tasks in posting order.
                    licensesLoaded    = false;
                    kitsLoaded        = false;
                    accessoriesLoaded = false;
                    consumablesLoaded = false;
                    servicesLoaded    = false;
                    offlineWarningView.setVisibility(View.GONE);

                    // Each header becomes child 0 of its table; item rows are appended after it.
                    addLicensesHeader();
                    addKitsHeader();
                    addAccessoriesHeader();
                    addConsumablesHeader();
                    addServicesHeader();
                } catch (Exception e) {
                    // A header failure is only printed, leaving that table without its header row.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the main thread once at start-up. When online it hides the offline views and starts
     * the gold, licence and catalogue chain; otherwise it records "offline" and posts
     * ShowDeviceOfflineState.
     */
    private void checkInternetConnection() {
        if (NetworkCommUtils.connected) {
            FileLogger.error("OrdersFragment", "The device is connected to the internet");
            connectionState = "online";
            offlineContainer.setVisibility(View.GONE);
            offlineWarningView.setVisibility(View.GONE);
            // The entire first load starts here for non-demo sessions.
            loadGoldStatus();

        } else {
            FileLogger.error("OrdersFragment", "The device is not connected to the internet");
            connectionState = "offline";

            // Offline start-up loads nothing; only the offline-state task is posted.
            handler.post(new ShowDeviceOfflineState(this));

        }
        // The log task is posted on both paths.
        handler.post(OrdersFragment::logInternetMonitoringStopped);
    }


    /**
     * Adds the licences header: a bold title cell plus a hide/show link that toggles every licence
     * row below it and switches the header between top-rounded and fully rounded backgrounds.
     */
    private void addLicensesHeader() {
        TableRow tr = new TableRow(getActivity());
        tr.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        tr.setGravity(Gravity.CENTER_VERTICAL);

        TextView nameView = new TextView(getActivity());
        // Same full width as the licence rows, so the title lines up with them.
        nameView.setWidth((int)(columnWidth*1.5)+defaultWidth);
        nameView.setGravity(Gravity.CENTER_VERTICAL);
        nameView.setTextColor(Color.parseColor("#6e8285"));
        nameView.setTextSize(28);
        nameView.setText(getString(R.string.licenses));
        nameView.setTypeface(typeface, Typeface.BOLD);
        nameView.setPadding(12, 0, 10, 0);

        // A plain TextView acts as the toggle link, sized to defaultWidth and 50dp tall.
        TextView hideButton = new TextView(getActivity());
        hideButton.setWidth((int)(defaultWidth));
        hideButton.setHeight((int)(density*50));
        hideButton.setGravity(Gravity.CENTER);
        hideButton.setTextColor(Color.parseColor("#6e8285"));
        hideButton.setTextSize(14);
        hideButton.setText(getString(R.string.hide));
        hideButton.setTypeface(typeface);

        tr.addView(nameView);
        tr.addView(hideButton);

        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // licensesExpanded is the current state, so the first click hides rows and the
                // second shows them.
                if (licensesExpanded) {
                    // Starts at 1 to keep the header visible.
                    for (int i = 1; i < licensesTable.getChildCount(); ++i) {
                        TableRow tr = (TableRow) licensesTable.getChildAt(i);
                        tr.setVisibility(View.GONE);
                    }
                    hideButton.setText(R.string.show);
                    // With its rows hidden the header stands alone, so it gets all four corners
                    // rounded.
                    tr.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                } else {
                    for (int i = 1; i < licensesTable.getChildCount(); ++i) {
                        TableRow tr = (TableRow) licensesTable.getChildAt(i);
                        tr.setVisibility(View.VISIBLE);
                    }

                    hideButton.setText(R.string.hide);
                    tr.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                // Flipped after the rows change, so the next click does the opposite.
                licensesExpanded = !licensesExpanded;
            }
        });

        licensesTable.addView(tr);
    }

    /**
     * Same collapsible header as the licences one, with a second, smaller subtitle line stacked
     * under the title.
     */
    private void addKitsHeader() {
        TableRow tr = new TableRow(getActivity());
        tr.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        tr.setGravity(Gravity.CENTER_VERTICAL);

        // Vertical layout stacks the kits title above its subtitle inside a single cell.
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView nameView = new TextView(getActivity());
        nameView.setWidth((int)(columnWidth*1.5)+defaultWidth);
        nameView.setGravity(Gravity.CENTER_VERTICAL);
        nameView.setTextColor(Color.parseColor("#6e8285"));
        nameView.setTextSize(28);
        nameView.setText(getString(R.string.kits));
        nameView.setTypeface(typeface, Typeface.BOLD);
        nameView.setPadding(12, 0, 10, 0);

        // Subtitle text comes from the kits_2 string at 18sp, not bold.
        TextView kitsLabel_2 = new TextView(getActivity());
        kitsLabel_2.setWidth((int)(columnWidth*1.5)+defaultWidth);
        kitsLabel_2.setGravity(Gravity.CENTER_VERTICAL);
        kitsLabel_2.setTextColor(Color.parseColor("#6e8285"));
        kitsLabel_2.setTextSize(18);
        kitsLabel_2.setText(getString(R.string.kits_2));
        kitsLabel_2.setPadding(12, 0, 10, 0);

        ll.addView(nameView);
        ll.addView(kitsLabel_2);

        TextView hideButton = new TextView(getActivity());
        hideButton.setWidth((int)(defaultWidth));
        hideButton.setHeight((int)(density*50));
        hideButton.setGravity(Gravity.CENTER);
        hideButton.setTextColor(Color.parseColor("#6e8285"));
        hideButton.setTextSize(14);
        hideButton.setText(getString(R.string.hide));
        hideButton.setTypeface(typeface);

        tr.addView(ll);
        tr.addView(hideButton);

        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides or shows every kit row after the header and flips kitsExpanded.
                if (kitsExpanded) {
                    for (int i = 1; i < kitsTable.getChildCount(); ++i) {
                        TableRow tr = (TableRow) kitsTable.getChildAt(i);
                        tr.setVisibility(View.GONE);
                    }
                    hideButton.setText(R.string.show);
                    tr.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                } else {
                    for (int i = 1; i < kitsTable.getChildCount(); ++i) {
                        TableRow tr = (TableRow) kitsTable.getChildAt(i);
                        tr.setVisibility(View.VISIBLE);
                    }

                    hideButton.setText(R.string.hide);
                    tr.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                kitsExpanded = !kitsExpanded;
            }
        });

        kitsTable.addView(tr);
    }

    /**
     * Collapsible accessories header; its toggle handles only rows of accessoriesTable.
     */
    private void addAccessoriesHeader() {
        TableRow tr = new TableRow(getActivity());
        tr.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        tr.setGravity(Gravity.CENTER_VERTICAL);

        TextView nameView = new TextView(getActivity());
        nameView.setWidth((int)(columnWidth*1.5)+defaultWidth);
        nameView.setGravity(Gravity.CENTER_VERTICAL);
        nameView.setTextColor(Color.parseColor("#6e8285"));
        nameView.setTextSize(28);
        nameView.setText(getString(R.string.accessories));
        nameView.setTypeface(typeface, Typeface.BOLD);
        nameView.setPadding(12, 0, 10, 0);

        TextView hideButton = new TextView(getActivity());
        hideButton.setWidth((int)(defaultWidth));
        hideButton.setHeight((int)(density*50));
        hideButton.setGravity(Gravity.CENTER);
        hideButton.setTextColor(Color.parseColor("#6e8285"));
        hideButton.setTextSize(14);
        hideButton.setText(getString(R.string.hide));
        hideButton.setTypeface(typeface);

        tr.addView(nameView);
        tr.addView(hideButton);

        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the licences header, driven by accessoriesExpanded.
                if (accessoriesExpanded) {
                    for (int i = 1; i < accessoriesTable.getChildCount(); ++i) {
                        TableRow tr = (TableRow) accessoriesTable.getChildAt(i);
                        tr.setVisibility(View.GONE);
                    }
                    hideButton.setText(R.string.show);
                    tr.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                } else {
                    for (int i = 1; i < accessoriesTable.getChildCount(); ++i) {
                        TableRow tr = (TableRow) accessoriesTable.getChildAt(i);
                        tr.setVisibility(View.VISIBLE);
                    }

                    hideButton.setText(R.string.hide);
                    tr.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                accessoriesExpanded = !accessoriesExpanded;
            }
        });

        accessoriesTable.addView(tr);
    }

    /**
     * Collapsible consumables header built the same way.
     */
    private void addConsumablesHeader() {
        TableRow tr = new TableRow(getActivity());
        tr.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        tr.setGravity(Gravity.CENTER_VERTICAL);

        TextView nameView = new TextView(getActivity());
        nameView.setWidth((int)(columnWidth*1.5)+defaultWidth);
        nameView.setGravity(Gravity.CENTER_VERTICAL);
        nameView.setTextColor(Color.parseColor("#6e8285"));
        nameView.setTextSize(28);
        nameView.setText(getString(R.string.consumables));
        nameView.setTypeface(typeface, Typeface.BOLD);
        nameView.setPadding(12, 0, 10, 0);

        TextView hideButton = new TextView(getActivity());
        hideButton.setWidth((int)(defaultWidth));
        hideButton.setHeight((int)(density*50));
        hideButton.setGravity(Gravity.CENTER);
        hideButton.setTextColor(Color.parseColor("#6e8285"));
        hideButton.setTextSize(14);
        hideButton.setText(getString(R.string.hide));
        hideButton.setTypeface(typeface);

        tr.addView(nameView);
        tr.addView(hideButton);

        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle, driven by consumablesExpanded.
                if (consumablesExpanded) {
                    for (int i = 1; i < consumablesTable.getChildCount(); ++i) {
                        TableRow tr = (TableRow) consumablesTable.getChildAt(i);
                        tr.setVisibility(View.GONE);
                    }
                    hideButton.setText(R.string.show);
                    tr.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                } else {
                    for (int i = 1; i < consumablesTable.getChildCount(); ++i) {
                        TableRow tr = (TableRow) consumablesTable.getChildAt(i);
                        tr.setVisibility(View.VISIBLE);
                    }

                    hideButton.setText(R.string.hide);
                    tr.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                consumablesExpanded = !consumablesExpanded;
            }
        });

        consumablesTable.addView(tr);
    }

    /**
     * Collapsible services header; the gold row sits right after it and is hidden and shown with
     * the services.
     */
    private void addServicesHeader() {
        TableRow tr = new TableRow(getActivity());
        tr.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        tr.setGravity(Gravity.CENTER_VERTICAL);

        TextView nameView = new TextView(getActivity());
        nameView.setWidth((int)(columnWidth*1.5)+defaultWidth);
        nameView.setGravity(Gravity.CENTER_VERTICAL);
        nameView.setTextColor(Color.parseColor("#6e8285"));
        nameView.setTextSize(28);
        nameView.setText(getString(R.string.services));
        nameView.setTypeface(typeface, Typeface.BOLD);
        nameView.setPadding(12, 0, 10, 0);

        TextView hideButton = new TextView(getActivity());
        hideButton.setWidth((int)(defaultWidth));
        hideButton.setHeight((int)(density*50));
        hideButton.setGravity(Gravity.CENTER);
        hideButton.setTextColor(Color.parseColor("#6e8285"));
        hideButton.setTextSize(14);
        hideButton.setText(getString(R.string.hide));
        hideButton.setTypeface(typeface);

        tr.addView(nameView);
        tr.addView(hideButton);

        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every row from index 1 is toggled, the gold row included.
                if (servicesExpanded) {
                    for (int i = 1; i < servicesTable.getChildCount(); ++i) {
                        TableRow tr = (TableRow) servicesTable.getChildAt(i);
                        tr.setVisibility(View.GONE);
                    }
                    hideButton.setText(R.string.show);
                    tr.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                } else {
                    for (int i = 1; i < servicesTable.getChildCount(); ++i) {
                        TableRow tr = (TableRow) servicesTable.getChildAt(i);
                        tr.setVisibility(View.VISIBLE);
                    }

                    hideButton.setText(R.string.hide);
                    tr.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                servicesExpanded = !servicesExpanded;
            }
        });

        servicesTable.addView(tr);
    }

    /**
     * Inflates the layout and sets up shared state: database, preferences, user, dialogs, sizes
     * and the order button. It restores any saved order, then either feeds built-in demo licences
     * straight to the catalogue load or starts the connection check, wait dialog and polling loop.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_orders, container, false);

        // Needed before any row is built, since row heights are given as density*40.
        density = getResources().getDisplayMetrics().density;

        // The current user comes from the local database; fetchLicenses and fetchCatalogue query
        // it again there.
        database = new MainDbDataSource(getActivity().getApplicationContext());

        preferences = getActivity().getSharedPreferences(
                getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Read once; country checks throughout the fragment use this cached object.
        user = database.getCurrentUser();

        offlineWarningView = (TextView) view.findViewById(R.id.offlineWarningTV);
        offlineContainer = (LinearLayout) view.findViewById ( R.id.offlineTVContainer );
        freeShippingView = (TextView) view.findViewById(R.id.freeShippingKits);
        // The message embeds the free-shipping kit threshold from AppConstants.
        freeShippingView.setText(getString(R.string.free_shipping_kits, AppConstants.FREE_SHIPPING_KITS_THRESHOLD));
        ethanolNoteView = (TextView) view.findViewById(R.id.ethanolNote);


        // Light font from the app assets, shared by all generated rows.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");


        // SingleTapListener decides which touches count as taps for the order and cancel buttons.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        // dialog initialize
        loadingDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        // Non-cancelable indeterminate spinner, shown during the first load and dismissed by
        // processLicenses or the final styling pass.
        waitDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        waitDialog.setMessage(getString(R.string.please_wait));
        waitDialog.setIndeterminate(true);
        waitDialog.setCancelable(false);


        //get screen width for table elements size
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Subtracts 40 pixels of margin and splits the rest into columnCount parts: a 1080-pixel
        // screen gives (1080-40)/3 = 346 pixels.
        this.columnWidth = (int)((metrics.widthPixels-40)/columnCount);


        licensesTable = (TableLayout) view.findViewById(R.id.licensesTL);
        kitsTable = (TableLayout) view.findViewById(R.id.kitsTL);
        accessoriesTable = (TableLayout) view.findViewById(R.id.accessoriesTL);
        consumablesTable = (TableLayout) view.findViewById(R.id.consumablesTL);
        servicesTable = (TableLayout) view.findViewById(R.id.servicesTL);



        orderButton = (Button) view.findViewById(R.id.orderButton);

        // Tints the button while pressed, and on a recognized tap builds the order summary.
        // Returning true consumes every event.
        orderButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // Hides the keyboard through OrdersActivity, so the hosting activity must be that
                // class.
                if (gestureDetector.onTouchEvent(event)) {
                    ((OrdersActivity)getActivity()).hideSoftKeyboard(orderButton);
                    // An empty order only shows a toast.
                    if (orderItems.size() > 0) {
                        String toast = "";

                        FileLogger.debug("OrdersFragment", "Kit boxes in order: " + AppConstants.kitBoxCount);
                        // Italian orders holding at least one kit box but fewer than the threshold
                        // get a red prompt naming the threshold and the current count first.
                        if("IT".equalsIgnoreCase(user.getCountry()) && (AppConstants.kitBoxCount > 0 && AppConstants.kitBoxCount < AppConstants.FREE_SHIPPING_KITS_THRESHOLD)) {
                            toast += "<font color=\"red\">" + getString(R.string.free_shipping_kits_add, AppConstants.FREE_SHIPPING_KITS_THRESHOLD, AppConstants.kitBoxCount) + "</font><br/><br/>";
                        } else {
                            toast += "" + "<br/>";
                        }

                        // Kept across the loop, so the total line uses the currency of the last
                        // item visited.
                        String currency = "";
                        String vatRateStr = "";
                        double tempPrice;
                        double priceWithVAT = 0.0d;
                        double finalPriceDouble = 0.0d;
                        double finalPriceWithVATDouble = 0.0d;
                        double tempPriceWithVAT = 0.0d;


                        // Builds one HTML line per order entry and sums the net and VAT-inclusive
                        // totals.
                        for(Map.Entry<String, OrderItem> entry : orderItems.entrySet()) {
                            priceWithVAT = 0.0d;
                            String productID = ((OrderItem)entry.getValue()).productId;
                            String name = ((OrderItem)entry.getValue()).name;
                            int quantity = ((OrderItem)entry.getValue()).quantity;
                            String price = ((OrderItem)entry.getValue()).price;
                            // -1 marks a missing or unparsable price; such items are listed
                            // without a price and left out of the totals.
                            tempPrice = -1d;
                            tempPriceWithVAT = 0d;

                                if(!"".equals(price)) {
                                    try {
                                        tempPrice = Double.parseDouble(price);
                                    } catch(NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                currency = ((OrderItem)entry.getValue()).currency;
                                vatRateStr = ((OrderItem)entry.getValue()).vatRate;

                                // VAT is added only when both a rate and a price exist; otherwise
                                // tempPriceWithVAT stays 0 and the line is shown without VAT.
                                if(!"".equals(vatRateStr)) {
                                    if (Double.compare(-1d, tempPrice) != 0) {
                                        try {
                                            // Price 10 with rate 22 gives 10*(22/100) = 2.2 of
                                            // VAT, so 12.2 per unit.
                                            priceWithVAT = tempPrice * (Double.parseDouble(vatRateStr) / 100d);
                                            tempPriceWithVAT = tempPrice + priceWithVAT;
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }

                                if (Double.compare(-1d, tempPrice) != 0) {
                                    // Counted items multiply by quantity; quantity -1 entries add
                                    // their price once. Three units at 10 add 30 net and 36.6 with
                                    // VAT.
                                    if(quantity != -1) {
                                        finalPriceDouble += quantity * tempPrice;
                                        finalPriceWithVATDouble += quantity * tempPriceWithVAT;
                                    } else {
                                        finalPriceDouble += tempPrice;
                                        finalPriceWithVATDouble += tempPriceWithVAT;
                                    }
                                }


                               // Counted lines show the quantity and rounded line totals;
                               // single-unit lines show just the price.
                               if(quantity != -1) {  // QUANTITY NOT -1

                                   // A non-zero VAT price means both the net and VAT-inclusive
                                   // totals are printed.
                                   if(tempPriceWithVAT != 0d) { // THERE'S VAT
                                      AppConstants.roundPrice(tempPrice);
                                      double totalPrice = AppConstants.roundPrice(tempPrice * quantity);
                                      double totalPriceWithVAT = AppConstants.roundPrice(quantity * tempPriceWithVAT);
                                      FileLogger.debug("OrdersFragment", name + " (id: " + productID + ") : " + quantity + ", " + currency + " " + totalPrice + " (" + currency + " " + totalPriceWithVAT + " " + getString(R.string.vat_included) + ")");
                                      toast += name + " (" + getString(R.string.general_content_info_quantity) + ": " + quantity + "), " + currency + " " + totalPrice + " (" + currency + " " + totalPriceWithVAT + " " + getString(R.string.vat_included) + ")" + "<br/><br/>";
                                 } else { // THERE'S NO VAT
                                       // Without VAT, a line with a valid price shows only the net
                                       // total.
                                       if (Double.compare(-1d, tempPrice) != 0) {
                                        AppConstants.roundPrice(tempPrice);
                                        double totalPrice = AppConstants.roundPrice(quantity * tempPrice);
                                        FileLogger.debug("OrdersFragment", name + " (id: " + productID + ") : " + quantity  + ", " + currency + " " + totalPrice + ")");
                                        toast += name + " (" + getString(R.string.general_content_info_quantity) + ": " + quantity + "), " + currency + " " + totalPrice + ")" + "<br/><br/>";
                                     } else {
                                       FileLogger.debug("OrdersFragment", name + " (id: " + productID + ") : " + quantity);
                                       toast += name + " (" + getString(R.string.general_content_info_quantity) + ": " + quantity + ")" + "<br/><br/>";
                                    }
                                  }

                             } else {   // QUANTITY IS -1

                                 // A single-unit item shows its unit price, plus the VAT-inclusive
                                 // price when there is one.
                                 if(tempPriceWithVAT != 0d) { // THERE'S VAT
                                     double formattedPrice = AppConstants.roundPrice(tempPrice);
                                     double formattedPriceWithVAT = AppConstants.roundPrice(tempPriceWithVAT);
                                     FileLogger.debug("OrdersFragment", name + " (id: " + productID + ")" + " : "  + currency + " " + formattedPrice + " (" + currency + " " + formattedPriceWithVAT + " " + getString(R.string.vat_included) + ")");
                                     toast += name  + " : " + currency + " " + formattedPrice + " (" + currency + " " + formattedPriceWithVAT + " " + getString(R.string.vat_included) + ")" + "<br/><br/>";
                                 } else { // THERE'S NO VAT
                                     // Without VAT, the name is followed by the price and
                                     // currency, or by nothing when the price is missing.
                                     if (Double.compare(-1d, tempPrice) != 0) {
                                         double formattedPrice = AppConstants.roundPrice(tempPrice);
                                         FileLogger.debug("OrdersFragment", name + " (id: " + productID + ")" + " : "  + formattedPrice + currency);
                                         toast += name  + " : " + formattedPrice + " " + currency + "<br/><br/>";
                                     } else {
                                         FileLogger.debug("OrdersFragment", name + " (id: " + productID + ")");
                                         toast += name  + "<br/><br/>";
                                     }
                                 }
                             }
                        }

                        // The total line is added only when some priced item contributed; both
                        // totals are rounded first.
                        if(Double.compare(0.0d, finalPriceDouble) != 0) {
                            finalPriceDouble = AppConstants.roundPrice(finalPriceDouble);
                            finalPriceWithVATDouble = AppConstants.roundPrice(finalPriceWithVATDouble);
                            toast += "<br/><br/>" + getString(R.string.total_cost, currency + " " + finalPriceDouble+" ("+currency + " " + finalPriceWithVATDouble+" "+getString(R.string.vat_included)+")");
                        }

                        // The summary dialog's send button leads on to the contact form.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.confirm_order)
                                .setMessage(Html.fromHtml(toast))
                                .setPositiveButton(R.string.send_order, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Demo sessions can browse and build an order but only get
                                        // a toast on send.
                                        if(!AppConstants.demoMode) {
                                            // Sending needs a connection at the moment of the tap;
                                            // offline users get an error dialog with a no-op OK
                                            // button.
                                            if (NetworkCommUtils.connected) {
                                                showConfirmOrderDialog();
                                            } else {
                                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                                                alertBuilder.setTitle(R.string.error)
                                                        .setMessage(R.string.device_not_online)
                                                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {

                                                            }
                                                        });
                                                AlertDialog alertDialog = alertBuilder.create();
                                                alertDialog.show();
                                            }
                                        } else
                                            Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_LONG).show();
                                    }
                                })
                                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // Shown when orderItems is empty.
                        Toast.makeText(getActivity(), R.string.empty_order, Toast.LENGTH_LONG).show();
                    }

                }
                return true;
            }
        });


        // Restores the order saved by the row handlers. It is restored before any row is built, so
        // the rows can show the saved counts and ticks.
        if(!"".equals(AppConstants.savedOrderItems)) {
            // A TypeToken lets Gson rebuild the generic HashMap<String, OrderItem> type.
            Type type = new TypeToken<HashMap<String, OrderItem>>(){}.getType();
            orderItems = gson.fromJson(AppConstants.savedOrderItems, type);
            orderButton.setText("(" + orderItems.size() + ")");
        }

        // Demo mode feeds a built-in licence reply through the same filtering as fetchLicenses and
        // skips the gold request, the connection check and the wait dialog.
        if(AppConstants.demoMode) {
            FileLogger.debug("OrdersFragment", "TEST_LICENSES User licenses = " + "{\"availableLicenses\": [{\"license_id\":\"D_GLUCOSE_D_FRUCTOSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio\",\"license_kind\":\"wine\"},{\"license_id\":\"TOTAL_SO2\",\"license_name\":\"Analisi SO2 Totale\",\"license_kind\":\"wine\"},{\"license_id\":\"L_MALIC_ACID\",\"license_name\":\"Analisi Acido L-Malico\",\"license_kind\":\"wine\"},{\"license_id\":\"L_LACTIC_ACID\",\"license_name\":\"Analisi Acido L-Lattico\",\"license_kind\":\"wine\"},{\"license_id\":\"ACETIC_ACID\",\"license_name\":\"Analisi Acido Acetico\",\"license_kind\":\"wine\"},{\"license_id\":\"FREE_SO2\",\"license_name\":\"Analisi SO2 Libera\",\"license_kind\":\"wine\"},{\"license_id\":\"TARTARIC_ACID\",\"license_name\":\"Analisi Acido Tartarico\",\"license_kind\":\"wine\"},{\"license_id\":\"ANTHOCYANINS\",\"license_name\":\"Analisi Antociani\",\"license_kind\":\"wine\"},{\"license_id\":\"APA_ORGANIC\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico\",\"license_kind\":\"wine\"},{\"license_id\":\"APA_INORGANIC\",\"license_name\":\"Analisi APA: Azoto Ammoniacale\",\"license_kind\":\"wine\"},{\"license_id\":\"PH\",\"license_name\":\"Analisi pH\",\"license_kind\":\"wine\"},{\"license_id\":\"TOTAL_ACIDITY\",\"license_name\":\"Analisi Acidità Totale\",\"license_kind\":\"wine\"},{\"license_id\":\"ETHANOL\",\"license_name\":\"Analisi Etanolo\",\"license_kind\":\"wine\"},{\"license_id\":\"BICARBONATES_BEER\",\"license_name\":\"Analisi Bicarbonati Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"IBU_BEER\",\"license_name\":\"Analisi IBU Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"CHLORIDES_BEER\",\"license_name\":\"Analisi Cloruri Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"L_LACTIC_ACID_BEER\",\"license_name\":\"Analisi Acido L-Lattico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE_BEER\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"TOTAL_SO2_BEER\",\"license_name\":\"Analisi SO2 Totale Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"APA_ORGANIC_BEER\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"SULPHATE_BEER\",\"license_name\":\"Analisi Solfati Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"CALCIUM_BEER\",\"license_name\":\"Analisi Calcio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"POTASSIUM_BEER\",\"license_name\":\"Analisi Potassio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"IPT\",\"license_name\":\"Analisi IPT (Polifenoli)\",\"license_kind\":\"wine\"},{\"license_id\":\"ETHANOL_BEER\",\"license_name\":\"Analisi Etanolo Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"color\",\"license_name\":\"Analisi colore\",\"license_kind\":\"all\"},{\"license_id\":\"cielab\",\"license_name\":\"Analisi CIELab\",\"license_kind\":\"all\"},{\"license_id\":\"TOTAL_SUGARS_BEER\",\"license_name\":\"Analisi Zuccheri Totali Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"ACETIC_ACID_BEER\",\"license_name\":\"Analisi Acido Acetico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio\",\"license_kind\":\"wine\"}], \"missingLicenses\": [], \"cloudExpirationDate\": 1957430452000, \"cloudExpired\": \"false\"}");
            JsonParser parser = new JsonParser();
            // Parsed with the same structure fetchLicenses expects, with availableLicenses and
            // missingLicenses arrays.
            JsonObject jsonObj = parser.parse("{\"availableLicenses\": [{\"license_id\":\"D_GLUCOSE_D_FRUCTOSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio\",\"license_kind\":\"wine\"},{\"license_id\":\"TOTAL_SO2\",\"license_name\":\"Analisi SO2 Totale\",\"license_kind\":\"wine\"},{\"license_id\":\"L_MALIC_ACID\",\"license_name\":\"Analisi Acido L-Malico\",\"license_kind\":\"wine\"},{\"license_id\":\"L_LACTIC_ACID\",\"license_name\":\"Analisi Acido L-Lattico\",\"license_kind\":\"wine\"},{\"license_id\":\"ACETIC_ACID\",\"license_name\":\"Analisi Acido Acetico\",\"license_kind\":\"wine\"},{\"license_id\":\"FREE_SO2\",\"license_name\":\"Analisi SO2 Libera\",\"license_kind\":\"wine\"},{\"license_id\":\"TARTARIC_ACID\",\"license_name\":\"Analisi Acido Tartarico\",\"license_kind\":\"wine\"},{\"license_id\":\"ANTHOCYANINS\",\"license_name\":\"Analisi Antociani\",\"license_kind\":\"wine\"},{\"license_id\":\"APA_ORGANIC\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico\",\"license_kind\":\"wine\"},{\"license_id\":\"APA_INORGANIC\",\"license_name\":\"Analisi APA: Azoto Ammoniacale\",\"license_kind\":\"wine\"},{\"license_id\":\"PH\",\"license_name\":\"Analisi pH\",\"license_kind\":\"wine\"},{\"license_id\":\"TOTAL_ACIDITY\",\"license_name\":\"Analisi Acidità Totale\",\"license_kind\":\"wine\"},{\"license_id\":\"ETHANOL\",\"license_name\":\"Analisi Etanolo\",\"license_kind\":\"wine\"},{\"license_id\":\"BICARBONATES_BEER\",\"license_name\":\"Analisi Bicarbonati Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"IBU_BEER\",\"license_name\":\"Analisi IBU Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"CHLORIDES_BEER\",\"license_name\":\"Analisi Cloruri Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"L_LACTIC_ACID_BEER\",\"license_name\":\"Analisi Acido L-Lattico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE_BEER\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"TOTAL_SO2_BEER\",\"license_name\":\"Analisi SO2 Totale Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"APA_ORGANIC_BEER\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"SULPHATE_BEER\",\"license_name\":\"Analisi Solfati Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"CALCIUM_BEER\",\"license_name\":\"Analisi Calcio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"POTASSIUM_BEER\",\"license_name\":\"Analisi Potassio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"IPT\",\"license_name\":\"Analisi IPT (Polifenoli)\",\"license_kind\":\"wine\"},{\"license_id\":\"ETHANOL_BEER\",\"license_name\":\"Analisi Etanolo Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"color\",\"license_name\":\"Analisi colore\",\"license_kind\":\"all\"},{\"license_id\":\"cielab\",\"license_name\":\"Analisi CIELab\",\"license_kind\":\"all\"},{\"license_id\":\"TOTAL_SUGARS_BEER\",\"license_name\":\"Analisi Zuccheri Totali Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"ACETIC_ACID_BEER\",\"license_name\":\"Analisi Acido Acetico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio\",\"license_kind\":\"wine\"}], \"missingLicenses\": [], \"cloudExpirationDate\": 1957430452000, \"cloudExpired\": \"false\"}").getAsJsonObject();

            HashMap<String, String> availableLicenseMap = new HashMap<>();
            HashMap<String, String> missingLicenseMap = new HashMap<>();

            String availableLicenseList = "";
            JsonArray availableLicenses = jsonObj.get("availableLicenses").getAsJsonArray();
            JsonArray missingLicenses = jsonObj.get("missingLicenses").getAsJsonArray();

            for(int i = 0; i < availableLicenses.size(); i++) {
                JsonObject jsonobject = availableLicenses.get(i).getAsJsonObject();
                String license_id = jsonobject.getAsJsonPrimitive("license_id").getAsString();
                String license_name = jsonobject.getAsJsonPrimitive("license_name").getAsString();
                String license_kind = jsonobject.getAsJsonPrimitive("license_kind").getAsString();
                // Same beer and all-kind filter as the live path.
                if("all".equalsIgnoreCase(license_kind) || "beer".equalsIgnoreCase(license_kind)) {
                    availableLicenseList += license_id + ",";
                    availableLicenseMap.put(license_id, license_name);
                }
            }

            String missingLicensesList = "";

            for(int i = 0; i < missingLicenses.size(); i++) {
                JsonObject jsonobject = missingLicenses.get(i).getAsJsonObject();
                String license_id = jsonobject.getAsJsonPrimitive("license_id").getAsString();
                String license_name = jsonobject.getAsJsonPrimitive("license_name").getAsString();
                String license_kind = jsonobject.getAsJsonPrimitive("license_kind").getAsString();
                if("all".equalsIgnoreCase(license_kind) || "beer".equalsIgnoreCase(license_kind)) {
                    missingLicensesList += license_id + ",";
                    missingLicenseMap.put(license_id, license_name);
                }

            }

            if(!"".equals(availableLicenseList))
                availableLicenseList = availableLicenseList.substring(0, availableLicenseList.length()-1);


            if(!"".equals(missingLicensesList))
                missingLicensesList = missingLicensesList.substring(0, missingLicensesList.length()-1);

            FileLogger.debug("OrdersFragment", "TEST_LICENSES User has licenses " + availableLicenseList);
            FileLogger.debug("OrdersFragment", "TEST_LICENSES User misses licenses " + missingLicensesList);

            SharedPreferences.Editor prefsEditor = preferences.edit();
            // Stored in the same preference format as the live path, with the check time and the
            // comma-joined ids.
            prefsEditor.putString(this.getString(R.string.available_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + availableLicenseList + "\"}");
            prefsEditor.putString(this.getString(R.string.missing_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missingLicensesList + "\"}");
            prefsEditor.commit();


            // Goes straight to the catalogue step, which reads the bundled asset in demo mode.
            startCatalogueLoad(availableLicenseMap, missingLicenseMap);


        } else {
            // This executor gets no task and is shut down at once; the work is posted to the
            // handler instead.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            // Posted rather than run inline, so the dialog is shown after the view is returned. It
            // is queued before the connection check.
            handler.post(OrdersFragment.this::showWaitDialog);
            // Runs on the main thread after onCreateView returns, starting the load chain if
            // online.
            handler.post(this::checkInternetConnection);
            executor.shutdown();
            // Set true again before the loop starts, since a previous onStop may have cleared it.
            monitoringInternet = true;
            // The polling loop runs for as long as the fragment stays started.
            startMonitoring();
        }

        return view;
    }

    /**
     * Shows the wait dialog if it is not already up; a failure to show it, for example with no
     * attached window, is printed and ignored.
     */
    private void showWaitDialog() {
        if(!waitDialog.isShowing()) {
            try {
                waitDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
