/*
 * Shows the saved favourite locations from a local database as a list. Users can add a location
 * through a dialog and delete several at once through a contextual action bar. onCreate opens the
 * database adapter, which onDestroy closes, and wires the list to a multiple-choice listener.
 * fillData is the one path that reloads the list, and it runs after every add and delete. The
 * action bar dropdown marks this screen as selected and passes other choices to a shared
 * navigation helper. The Up button returns to the journey planner.
 */
package com.branora.brisdroid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.branora.brisdroid.MainApplication;
import com.branora.brisdroid.adapters.DatabaseAdapter;
import com.branora.brisdroid.classes.ABSListView;
import com.branora.brisdroid.classes.SavedLocation;
import com.branora.brisdroid.utils.Log;
import com.branora.brisdroid.utils.Utilities;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class FavouriteLocationsActivity extends SherlockActivity implements
        ActionBar.OnNavigationListener {
    private static final String LOGTAG = "BrisDroid-FavouriteLocations";

    /**
     * Opened in onCreate and closed in onDestroy. Every read, add and delete in this activity goes
     * through it, so it must stay open for as long as the activity lives.
     */
    private DatabaseAdapter database = null;
    private ABSListView list;
    /**
     * Replaced on every fillData call. The add dialog and the delete action reach the adapter
     * currently set on the list through this field.
     */
    private SimpleCursorAdapter adapter;
    private ActionBar actionBar;
    /**
     * Set while the contextual delete bar is showing and null otherwise.
     */
    private ActionMode actionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favourite_locations);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        // List navigation turns the action bar title area into a dropdown of screens built from
        // the menu array below.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Setup dropdown menu.
        final ArrayAdapter<CharSequence> dropDown = ArrayAdapter.createFromResource(
                actionBar.getThemedContext(), R.array.menuArray,
                R.layout.sherlock_spinner_item);
        dropDown.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        actionBar.setListNavigationCallbacks(dropDown, this);
        // Position 1 of the dropdown array stands for this screen, so selecting it marks where the
        // user is.
        actionBar.setSelectedNavigationItem(MainApplication.MENU_FAVOURITE_LOCATIONS);

        // Open database cursor
        database = new DatabaseAdapter(this);
        database.open();

        // Init ABS ListView
        list = (ABSListView)findViewById(R.id.list);
        // While the database holds no saved locations, the empty view is shown in place of the
        // list.
        list.setEmptyView(findViewById(R.id.empty));
        // Set multiple choice mode
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Checking items starts the contextual action mode handled by ListListener, which supplies
        // the delete action.
        list.setMultiChoiceModeListener(new ListListener());

        // The database must already be open here, since fillData queries it.
        fillData();

    }

    /** Called to (re)fill the data for the ListView from the database.
     */
    private void fillData() {

        // Get the data to display in the ListView.
        Cursor locationsCursor = database.fetchAllLocations();
        // Cursor now managed by activity
        startManagingCursor(locationsCursor);

        // Create an array to specify the fields we want to display.
        // List item here is:
        // R.id.text1 = street
        // R.id.text2 = suburb
        String[] columnsToDisplay = { "suburb", "street" };
        // Create an array to specify the corresponding views
        int[] columnFields = { R.id.text2, R.id.text1 };

        // Now create a simple cursor adapter and set it to the ListView instance.
        adapter = new SimpleCursorAdapter(this,
                R.layout.favourite_locations_list_item,
                locationsCursor, columnsToDisplay, columnFields);
        // Each fillData call builds a fresh cursor and adapter and sets them on the list, so adds
        // and deletes show up without changing the old adapter.
        list.setAdapter(adapter);

    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Every dropdown choice, including this screen's own position, goes to the shared helper,
        // and the event is reported as handled.
        Utilities.handleActionBarNavigation(this, itemPosition, this);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.favourite_locations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {

            // Add builds a dialog with street and suburb fields and saves a new location when OK
            // is pressed.
            case R.id.add:
                LayoutInflater factory = LayoutInflater.from(this);
                // View of the contents
                final View textEntryView = factory.inflate(
                        R.layout.favourite_locations_add, null);

                // Editable street EditText instance
                final EditText streetText = (EditText)textEntryView.findViewById(R.id.editStreet);

                // Editable suburb EditText instance
                final EditText suburbText = (EditText) textEntryView
                        .findViewById(R.id.editSuburb);

                AlertDialog.Builder builder = new AlertDialog.Builder(FavouriteLocationsActivity.this)
                        .setTitle("Add location")
                        .setView(textEntryView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Input is trimmed and each word is capitalised, so '  queen
                                // street ' is stored as 'Queen Street'.
                                String _street = WordUtils.capitalize(streetText.getText().toString().trim());
                                String _suburb = WordUtils.capitalize(suburbText.getText().toString().trim());
                                SavedLocation temp = new SavedLocation(_street, _suburb);
                                // The alias comes from the SavedLocation built from street and
                                // suburb, not from any dialog field.
                                database.addLocation(temp.getAlias(), temp.getStreet(), temp.getSuburb());
                                adapter.notifyDataSetChanged();
                                // fillData creates a new cursor and adapter, so the new row
                                // appears in the list.
                                fillData();
                            }
                        })
                        .setNegativeButton("Cancel", null);

                // The dialog has to be shown before getButton can return its OK button, which the
                // code below enables and disables.
                final AlertDialog dialog = builder.show();

                // TextWatchers for enabling/disabling OK button
                TextWatcher dialogListener = new TextWatcher() {

                    // OK is enabled when either field holds a non-blank value. A street of only
                    // spaces with an empty suburb leaves it disabled, and since both fields start
                    // empty, OK starts disabled.
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Enable the OK button if data entered, else disable it
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setEnabled(StringUtils.isNotBlank(streetText.getText().toString()) ||
                                        StringUtils.isNotBlank(suburbText.getText().toString()));
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                            int count) {}
                };
                // Register TextWatchers that call dialogListener's functions
                ((EditText) textEntryView.findViewById(R.id.editStreet))
                        .addTextChangedListener(dialogListener);
                ((EditText) textEntryView.findViewById(R.id.editSuburb))
                        .addTextChangedListener(dialogListener);

                // Disable OK button initially
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(false);
                handled = true;
                break;
            case android.R.id.home:
                Intent intent = new Intent(this, JourneyPlannerActivity.class);
                // CLEAR_TOP brings an existing journey planner in the back stack forward and
                // finishes the activities above it, this one included, instead of stacking a new
                // copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                handled = true;
                break;
            default:
                // An unknown menu item was selected
                Log.i(LOGTAG, "Option selection fell through.");
                // Unhandled items go to the superclass, and its result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return to this screen, the dropdown is set back to this screen's entry so it matches
        // what is shown.
        actionBar.setSelectedNavigationItem(MainApplication.MENU_FAVOURITE_LOCATIONS);
    }

    // Close database before activity destroyed
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // database is null only if onCreate never got as far as creating it.
        if (database != null) {
            database.close();
        }
    }

    /**
     * Drives the list's contextual action mode. It keeps the title count current, supplies the
     * delete menu, and records the mode in actionMode while the mode is open.
     */
    private class ListListener implements ABSListView.MultiChoiceModeListener {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            int numSelected = list.getCheckedItemCount();
            // The title shows the current count, such as '3 selected' after three rows are
            // checked.
            mode.setTitle(String.format("%d selected", numSelected));
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored so the activity can tell the mode is open; onDestroyActionMode clears it.
            actionMode = mode;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.favourite_locations_contextual, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu needs no update after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled;
            switch (item.getItemId()) {
                case R.id.delete:
                    // The count is taken before deletion and reload, because the toast below must
                    // report how many rows were selected.
                    int numSelected;
                    // Get number of items selected
                    numSelected = list.getCheckedItemCount();

                    // Delete selected items
                    SparseBooleanArray positions = list.getCheckedItemPositions();
                    // The checked-positions array can keep rows that were checked and then
                    // unchecked, with the value false. For example, checking rows 0 and 2 and then
                    // unchecking 0 leaves {0:false, 2:true}, and only row 2 is deleted.
                    for (int i = 0; i < positions.size(); i++) {

                        // keyAt gives the list position, and the adapter turns that position into
                        // the row id of its cursor row, which is the key passed to deleteLocation.
                        if (positions.valueAt(i)) {
                            // Get item position from checked item positions
                            final int position = positions.keyAt(i);
                            adapter.getItemId(i);
                            // Get ListView item id from adapter
                            final long id = adapter.getItemId(position);
                            // Delete item from database using its id
                            database.deleteLocation(id);

                        }
                        Log.i(LOGTAG, "Pos %d: %d %b", i, positions.keyAt(i), positions.valueAt(i));
                    }
                    // Reload data to table
                    fillData();
                    adapter.notifyDataSetChanged();
                    // Exit action bar
                    mode.finish();
                    // Make toast showing how many favourites were deleted
                    Utilities.makeToast(FavouriteLocationsActivity.this,
                            getResources().getQuantityString(
                                    R.plurals.favourites_deleted,
                                    numSelected, numSelected),
                                    Toast.LENGTH_SHORT);
                    handled = true;
                    break;
                default:
                // Other items are left unhandled so the framework can deal with them.
                handled = false;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so that actionMode is null whenever the contextual bar is closed.
            actionMode = null;
        }

    }

}
