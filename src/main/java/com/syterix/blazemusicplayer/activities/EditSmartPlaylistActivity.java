/*
 * Lets the user edit the rules of a smart playlist whose file path comes in the launching intent,
 * then save it. onCreate loads the playlist and its conditions, and a RecyclerView shows one row
 * per condition. In each row, spinners pick a field and a comparison, and a button opens an input
 * dialog suited to the condition's value type. Every row edit changes the shared conditions list
 * and then calls notifyItemChanged, so the row is rebound and its text and enabled state match the
 * new value. The floating button adds a blank condition, a sideways swipe deletes one, the toolbar
 * spinner chooses All or Any matching, and saving returns RESULT_OK to the caller that used
 * editSmartPlaylist.
 */
package com.syterix.blazemusicplayer.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.syterix.blazemusicplayer.Condition;
import com.syterix.blazemusicplayer.MusicDatabase;
import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.SmartPlaylist;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds the database, the playlist and its condition list for the whole screen. The adapter, its
 * row holders and the swipe callback are inner classes and read these fields directly.
 */
public class EditSmartPlaylistActivity extends AppCompatActivity {

    /**
     * Kept as a field so the FAB listener and the swipe callback can reach the adapter to report
     * insertions and removals.
     */
    private RecyclerView recyclerView;
    /**
     * Opened in onCreate and closed in onDestroy. Text and array dialogs query it for suggestions
     * while the activity is alive.
     */
    private MusicDatabase musicDatabase;
    private SmartPlaylist smartPlaylist;
    /**
     * Backs the adapter: the row at position i shows conditions.get(i). Every add, remove or edit
     * must go through this list, followed by the matching notify call.
     */
    private ArrayList<Condition> conditions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_auto_playlist);

        // Load up values
        if (musicDatabase == null) {
            musicDatabase = new MusicDatabase(this);
        }
        if (smartPlaylist == null) {
            // Reads the "song_path" extra that editSmartPlaylist puts in the intent. Without that
            // extra the File constructor gets null.
            smartPlaylist = new SmartPlaylist(new File(getIntent().getStringExtra("song_path")));
        }
        this.conditions = this.smartPlaylist.getConditions();
        // A playlist with no conditions gets one blank Condition, so the screen never opens with
        // an empty list.
        if (this.conditions.isEmpty()) {
            this.conditions.add(new Condition());
        }

        // Setup Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(smartPlaylist.getName());

        // Setup RecyclerView
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(new QueryAdapter(this));
        new ItemTouchHelper(new MyCallback()).attachToRecyclerView(recyclerView);

        // Setup FAB
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                conditions.add(new Condition());
                // The new condition was appended, so its index is size - 1. For example, with
                // three rows the new row is inserted at index 3.
                recyclerView.getAdapter().notifyItemInserted(conditions.size() - 1);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_auto_playlist, menu);
        // The Spinner is the action view of the action_type menu item. It is set up here because
        // the menu only exists once it has been inflated.
        Spinner spinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.action_type));
        spinner.setAdapter(ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.smart_playlists_options,
                android.R.layout.simple_list_item_1));
        // Any combine method other than exactly "All", including null, selects position 1. Passing
        // false means the selection is not animated.
        spinner.setSelection((TextUtils.equals(smartPlaylist.getCombineMethod(), "All")) ? 0 : 1, false);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 maps to "All" and position 1 to "Any". Other positions leave the
                // combine method unchanged.
                switch (position) {
                    case 0:
                        smartPlaylist.setCombineMethod("All");
                        break;
                    case 1:
                        smartPlaylist.setCombineMethod("Any");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_save) {
            // Save
            if (conditions.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("Cannot save " + "Smart Playlist without any conditions")
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            } else {
                // The activity sends RESULT_OK and closes only if save() succeeds. On an
                // IOException the stack trace is printed, no result is set, and the user stays on
                // this screen.
                try {
                    smartPlaylist.save();
                    setResult(RESULT_OK);
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database opened in onCreate is closed here. Setting the field to null afterwards
        // means any later use of it fails straight away rather than querying a closed database.
        musicDatabase.close();
        musicDatabase = null;
    }

    /**
     * Starts the editor for the playlist at path with request code 1. The caller's
     * onActivityResult receives RESULT_OK after a successful save.
     */
    public static void editSmartPlaylist(Activity context, String path) {
        Intent intent = new Intent(context, EditSmartPlaylistActivity.class);
        intent.putExtra("song_path", path);
        context.startActivityForResult(intent, 1);
    }

    /**
     * Adapts the outer conditions list to rows built from R.layout.single_condition. It has no
     * storage of its own, so getItemCount always matches conditions.size().
     */
    class QueryAdapter extends RecyclerView.Adapter<QueryAdapter.ViewHolder> {

        private LayoutInflater inflater = null;

        QueryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.single_condition, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each row is rebuilt completely from its Condition whenever it is bound, so holders
            // reused by RecyclerView never keep values from another row.
            Condition condition = conditions.get(position);

            // Setup Spinners
            holder.fieldSpinner.setOnItemSelectedListener(null);
            //noinspection unchecked
            holder.fieldSpinner.setAdapter(new ArrayAdapter(EditSmartPlaylistActivity.this,
                    android.R.layout.simple_list_item_1,
                    Condition.FIELDS));
            // The field spinner's listener was removed before this step and is added back after
            // it. Otherwise setAdapter and setSelection could call onItemSelected, which clears
            // the value and rebinds the row, and that would loop.
            holder.fieldSpinner.setSelection(Arrays.asList(Condition.FIELDS).indexOf(condition.getField()), false);
            holder.fieldSpinner.setOnItemSelectedListener(holder);

            // The comparison adapter is rebuilt on every bind because its choices come from
            // condition.getComparisons(), which can differ after the field changes.
            holder.comparisonSpinner.setOnItemSelectedListener(null);
            //noinspection unchecked
            holder.comparisonSpinner.setAdapter(new ArrayAdapter(EditSmartPlaylistActivity.this,
                    android.R.layout.simple_list_item_1,
                    condition.getComparisons()));
            holder.comparisonSpinner.setSelection(Arrays.asList(condition.getComparisons()).indexOf(condition.getComparison()), false);
            holder.comparisonSpinner.setOnItemSelectedListener(holder);


            // Setup Value
            switch (condition.getValueType()) {
                // Range values are stored as "from-to". For example, "3-7" is shown as "3 to 7".
                case RANGE:
                    holder.valueButton.setText(condition.getValue().replace("-", " to "));
                    break;
                case ARRAY:
                    // Arrays are stored as quoted items joined by "', '". For example, "'Rock',
                    // 'Jazz'" becomes "'Rock, Jazz'" after the replace, and the substring removes
                    // the outer quotes to show "Rock, Jazz". An empty value is shown unchanged so
                    // the substring never runs on it.
                    String value = condition.getValue().replace("', '", ", ");
                    holder.valueButton.setText(value.length() > 0 ? value.substring(1, value.length() - 1) : value);
                    break;
                default:
                    holder.valueButton.setText(condition.getValue());
                    break;
            }

            // setAllCaps only exists from API 14 onward. Turning it off shows the value with its
            // own letter case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                holder.valueButton.setAllCaps(false);
            }

            // These two comparisons test only whether a value is present, so no value needs to be
            // entered and the button is disabled. Any other comparison enables it again, because
            // the holder may be reused.
            if (TextUtils.equals(condition.getComparison(), "has a value") || TextUtils.equals(condition.getComparison(), "has no value")) {
                holder.valueButton.setEnabled(false);
            } else {
                holder.valueButton.setEnabled(true);
            }
        }

        @Override
        public int getItemCount() {
            return conditions.size();
        }

        /**
         * One holder serves as the click listener for the value button and as the selection
         * listener for both spinners. parent.getId() tells the two spinners apart.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements AdapterView.OnItemSelectedListener, View.OnClickListener {

            Spinner fieldSpinner, comparisonSpinner;
            Button valueButton;
            private SimpleCursorAdapter itemAdapter;

            ViewHolder(View itemView) {
                super(itemView);
                this.fieldSpinner = (Spinner) itemView.findViewById(R.id.spinner_field);
                this.comparisonSpinner = (Spinner) itemView.findViewById(R.id.spinner_comparison);
                this.valueButton = (Button) itemView.findViewById(R.id.button_value);

                this.valueButton.setOnClickListener(this);
                this.fieldSpinner.setOnItemSelectedListener(this);
                this.comparisonSpinner.setOnItemSelectedListener(this);

            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition is read when the click happens, so it names the row's current
                // index even after rows above it have been added or removed.
                final Condition condition = conditions.get(getAdapterPosition());
                // Opens the input dialog for the condition's value type. Each dialog writes back
                // through condition.setValue and rebinds the row. Any other type does nothing.
                switch (condition.getValueType()) {
                    case RANGE:
                        setValue_RANGE(condition);
                        break;
                    case ARRAY:
                        setValue_ARRAY(condition);
                        break;
                    case NUMBER:
                        setValue_NUMBER(condition);
                        break;
                    case ENUM:
                        setValue_ENUM(condition);
                        break;
                    case TIME:
                        setValue_TIME(condition);
                        break;
                    case DATE:
                        setValue_DATE(condition);
                        break;
                    case TEXT:
                        setValue_TEXT(condition);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final Condition condition = conditions.get(getAdapterPosition());
                if (parent.getId() == R.id.spinner_field) {
                    // The field is set from the spinner index, which matches Condition.FIELDS
                    // because that array feeds the adapter. Changing the field clears the
                    // comparison, since the old comparison may not apply to the new field.
                    condition.setField(position);
                    condition.setComparison("");
                } else if (parent.getId() == R.id.spinner_comparison) {
                    condition.setComparison(comparisonSpinner.getSelectedItem().toString());
                }
                // Any change to the field or the comparison clears the value. The rebind then
                // reloads the comparison choices and resets the button's text and enabled state.
                condition.setValue("");
                notifyItemChanged(getAdapterPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            /************
             * SETTERS
             *************************************************/

            /** Number **/
            private void setValue_NUMBER(final Condition condition) {
                // TYPE_CLASS_NUMBER keeps the keyboard to digits. The text is stored as entered,
                // and an empty entry stores "".
                final EditText numberText = new EditText(EditSmartPlaylistActivity.this);
                numberText.setText(condition.getValue());
                numberText.setInputType(InputType.TYPE_CLASS_NUMBER);
                AlertDialog.Builder builder = new AlertDialog.Builder(EditSmartPlaylistActivity.this);
                builder.setTitle(condition.getComparison().toUpperCase());
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK stores the text and rebinds the row. Cancel (null listener) just
                        // closes the dialog and leaves the value unchanged.
                        condition.setValue(numberText.getText().toString());
                        notifyItemChanged(getAdapterPosition());
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setView(numberText).create().show();
            }

            /** Date **/
            private void setValue_DATE(final Condition condition) {
                // The picker starts on today's date. It starts on the stored date only when the
                // value parses as yyyy-MM-dd. An empty or malformed value makes parse throw, and
                // the catch keeps today.
                Calendar calendar = Calendar.getInstance();

                try {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    calendar.setTime(dateFormat.parse(condition.getValue()));
                } catch (Exception e) {
                    // no op
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(EditSmartPlaylistActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar calendar = Calendar.getInstance();
                                // DatePicker months are zero-based, the same as Calendar.set. For
                                // example, March 5, 2020 arrives as (2020, 2, 5) and is stored as
                                // "2020-03-05".
                                calendar.set(year, monthOfYear, dayOfMonth);
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                condition.setValue(dateFormat.format(calendar.getTime()));
                                notifyItemChanged(getAdapterPosition());
                            }
                        },
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }

            /** Time **/
            private void setValue_TIME(final Condition condition) {
                // The number field and the unit spinner share the row equally, because each has
                // width 0 and weight 1.
                LinearLayout linearLayout = new LinearLayout(EditSmartPlaylistActivity.this);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                final EditText numberText = new EditText(EditSmartPlaylistActivity.this);
                numberText.setInputType(InputType.TYPE_CLASS_NUMBER);

                final Spinner unitSpinner = new Spinner(EditSmartPlaylistActivity.this, Spinner.MODE_DROPDOWN);
                linearLayout.addView(numberText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                linearLayout.addView(unitSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));


                // Setup adapter
                final String[] units = {"hours", "days", "weeks", "months"};
                //noinspection unchecked
                unitSpinner.setAdapter(new ArrayAdapter(EditSmartPlaylistActivity.this, android.R.layout.select_dialog_item, units));
                // The stored value looks like "<number> <unit>". For example, "2 weeks" ends with
                // units[2], so the digit becomes "2" and the spinner selects weeks. When no unit
                // matches, for example an empty value, the dialog shows 1 and the spinner stays at
                // its first item.
                String previousText = condition.getValue();
                String digit = "1";
                if (previousText.endsWith(units[0])) {
                    digit = previousText.substring(0, previousText.length() - units[0].length()).trim();
                    unitSpinner.setSelection(0);
                } else if (previousText.endsWith(units[1])) {
                    digit = previousText.substring(0, previousText.length() - units[1].length()).trim();
                    unitSpinner.setSelection(1);
                } else if (previousText.endsWith(units[2])) {
                    digit = previousText.substring(0, previousText.length() - units[2].length()).trim();
                    unitSpinner.setSelection(2);
                } else if (previousText.endsWith(units[3])) {
                    digit = previousText.substring(0, previousText.length() - units[3].length()).trim();
                    unitSpinner.setSelection(3);
                }
                numberText.setText(digit);

                AlertDialog.Builder builder = new AlertDialog.Builder(EditSmartPlaylistActivity.this);
                builder.setTitle(condition.getComparison().toUpperCase());
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rebuilds the "<number> <unit>" form that the parsing above reads back.
                        // For example, 3 and days gives "3 days".
                        String newValue = numberText.getText().toString() + " " + units[unitSpinner.getSelectedItemPosition()];
                        condition.setValue(newValue);
                        notifyItemChanged(getAdapterPosition());
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setView(linearLayout).create().show();
            }

            /** Enum **/
            private void setValue_ENUM(final Condition condition) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditSmartPlaylistActivity.this);
                // The title is the field followed by the comparison in upper case.
                builder.setTitle(condition.getField() + " " + condition.getComparison().toUpperCase());
                final String[] items = {"Loved", "Banned", "Neutral"};
                // Tapping a list item closes the dialog and stores the chosen label directly.
                // There are no OK or Cancel buttons.
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        condition.setValue(items[which]);
                        notifyItemChanged(getAdapterPosition());
                    }
                });
                builder.create().show();
            }

            /** Range **/
            private void setValue_RANGE(final Condition condition) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditSmartPlaylistActivity.this);
                builder.setTitle(condition.getComparison().toUpperCase());

                LinearLayout linearLayout = new LinearLayout(EditSmartPlaylistActivity.this);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                final EditText from = new EditText(EditSmartPlaylistActivity.this);
                TextView toTextView = new TextView(EditSmartPlaylistActivity.this);
                final EditText to = new EditText(EditSmartPlaylistActivity.this);

                from.setInputType(InputType.TYPE_CLASS_NUMBER);
                to.setInputType(InputType.TYPE_CLASS_NUMBER);

                // Set initial values
                String value = condition.getValue();
                // An empty value leaves both boxes blank.
                if (!TextUtils.isEmpty(value)) {
                    // Keep trailing empty parts so a missing upper bound still yields two entries
                    String[] values = value.split("-", -1);
                    from.setText(values[0]);
                    to.setText(values[1]);
                }

                // The dimension resource is already in pixels, but setTextSize(float) reads its
                // argument as scaled pixels, so the size may be scaled again.
                toTextView.setText("to");
                toTextView.setTextSize(getResources().getDimension(R.dimen.abc_text_size_large_material));
                toTextView.setGravity(Gravity.CENTER);

                linearLayout.addView(from, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                linearLayout.addView(toTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                linearLayout.addView(to, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores "from-to" in the format that onBindViewHolder and the split above
                        // expect. For example, 10 and 20 give "10-20", and a blank upper box gives
                        // "10-".
                        condition.setValue(from.getText() + "-" +  to.getText());
                        notifyItemChanged(getAdapterPosition());
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setView(linearLayout).create().show();
            }

            /** Text **/
            private void setValue_TEXT(final Condition condition) {
                final AutoCompleteTextView autoCompleteTextView = new AutoCompleteTextView(EditSmartPlaylistActivity.this);
                // Starts from the button's displayed text, which for text values is the stored
                // value itself.
                autoCompleteTextView.setText(this.valueButton.getText());

                // A null constraint asks for the unfiltered list of existing values of this field
                // to seed the suggestions.
                Cursor cursor = musicDatabase.getFieldValues(condition.getDatabaseField(), null);
                // Column 1 of the cursor gives both the text shown in each suggestion and, through
                // setStringConversionColumn, the text put into the box when a suggestion is
                // picked.
                itemAdapter = new SimpleCursorAdapter(EditSmartPlaylistActivity.this,
                        android.R.layout.simple_list_item_1,
                        cursor,
                        new String[] { cursor.getColumnName(1) },
                        new int[] { android.R.id.text1 }, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                itemAdapter.setStringConversionColumn(1);
                // As the user types, the filter runs a new database query with the typed text as
                // the constraint, and the adapter swaps in the returned cursor.
                itemAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        return musicDatabase.getFieldValues(condition.getDatabaseField(), constraint);
                    }
                });
                autoCompleteTextView.setAdapter(itemAdapter);

                AlertDialog.Builder builder = new AlertDialog.Builder(EditSmartPlaylistActivity.this);
                builder.setTitle(condition.getComparison().toUpperCase());
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        condition.setValue(autoCompleteTextView.getText().toString());
                        notifyItemChanged(getAdapterPosition());
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                // changeCursor(null) closes the current cursor when the dialog goes away by any
                // route. itemAdapter is a holder field, so this closes whichever cursor the most
                // recent text or array dialog set.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        itemAdapter.changeCursor(null);
                    }
                });
                builder.setView(autoCompleteTextView).create().show();
            }

            /** Array **/
            private void setValue_ARRAY(final Condition condition) {
                final MultiAutoCompleteTextView multiAutoCompleteTextView = new MultiAutoCompleteTextView(EditSmartPlaylistActivity.this);
                // Starts from the display form, for example "Rock, Jazz", and not from the quoted
                // stored form.
                multiAutoCompleteTextView.setText(this.valueButton.getText());

                Cursor cursor = musicDatabase.getFieldValues(condition.getDatabaseField(), null);
                itemAdapter = new SimpleCursorAdapter(EditSmartPlaylistActivity.this,
                        android.R.layout.simple_list_item_1,
                        cursor,
                        new String[] { cursor.getColumnName(1) },
                        new int[] { android.R.id.text1 }, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                itemAdapter.setStringConversionColumn(1);
                itemAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        return musicDatabase.getFieldValues(condition.getDatabaseField(), constraint);
                    }
                });
                // CommaTokenizer completes only the text after the last comma and separates picked
                // items with ", ". That matches the separator the OK handler converts back to
                // quoted form.
                multiAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                multiAutoCompleteTextView.setAdapter(itemAdapter);

                AlertDialog.Builder builder = new AlertDialog.Builder(EditSmartPlaylistActivity.this);
                builder.setTitle(condition.getComparison().toUpperCase());
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turns the display form into the stored form. For example, "Rock, Jazz"
                        // becomes "'Rock', 'Jazz'", which is the reverse of the conversion in
                        // onBindViewHolder.
                        condition.setValue("'" + multiAutoCompleteTextView.getText().toString().replace(", ", "', '") + "'");
                        notifyItemChanged(getAdapterPosition());
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cursor is released here and again by the dismiss listener below.
                        // changeCursor(null) with no cursor left simply leaves the adapter empty.
                        itemAdapter.changeCursor(null);
                    }
                });
                // As in the TEXT dialog, the cursor is also released when OK, back or an outside
                // tap closes the dialog.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        itemAdapter.changeCursor(null);
                    }
                });
                builder.setView(multiAutoCompleteTextView).create().show();
            }
        }
    }

    /**
     * Allows swipe-to-delete only. No drag directions are given and onMove returns false, so rows
     * cannot be reordered.
     */
    class MyCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Left and right swipes are allowed in both the idle and the swipe states, so a row
            // can be swiped either way to remove it.
            return makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) |
                    makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The condition is removed first, then RecyclerView is told. The second
            // getAdapterPosition call runs before that notify, so it still returns the removed
            // row's index, and the list and the adapter stay in step.
            conditions.remove(viewHolder.getAdapterPosition());
            recyclerView.getAdapter().notifyItemRemoved(viewHolder.getAdapterPosition());
        }
    }
}
