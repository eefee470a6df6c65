/*
 * Shows the user's favorite contacts in a bottom sheet, backed by the local favorite_contacts
 * table and, while backup is on, paged from and synced with a server. show() first copies any
 * contact list kept as JSON in preferences into the table, then builds the list, search bar and
 * FAB, and calls loadContacts once the sheet is on screen. loadContacts either sends unsynced rows
 * through fetchFromServer, which merges each returned page into the adapter and the table, or
 * reads the whole table at once. Swipe and multi-select deletes remove table rows and queue their
 * server ids in a preference that the next request sends. The fields page, totalPages, loading and
 * query carry paging and search state between these calls.
 */
package app.dialog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

import app.adapter.ContactAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;
import app.config.Contact;

import app.network.AppDatabaseHelper;
import app.network.ApiRequester;
import app.network.AppToast;

import web.id.isipulsa.appkita.R;

public class FavoriteContactsDialog extends BottomSheetDialog {

  Activity activity;
  ContactListener listener;
  ConfigManager prefs;
  ApiRequester apiClient;
  SQLiteDatabase database;
  ContactAdapter adapter;
  RecyclerView recyclerView;
  EditText searchInput;
  MaterialButton searchButton;
  /**
   * Adapter positions of the rows picked in selection mode, filled by long click and tap and
   * emptied after a bulk delete.
   */
  ArrayList<Integer> selectedPositions;
  // Contact removed by swipe, deleted from the database once its snackbar is dismissed
  Contact pendingDeleted;
  View contentView;
  /**
   * Set by the scroll listener before it asks for the next page and cleared when that request's
   * callback returns, so one fling cannot request the same page twice.
   */
  private boolean loading;
  /**
   * Chooses the server path over the local one in loadContacts and the search handlers; it starts
   * from config (true when unset) and turns false when a first page cannot be fetched.
   */
  boolean backupEnabled;
  FloatingActionButton fab;
  /**
   * One-based page number sent with each server request.
   */
  private int page;
  /**
   * Page count reported by the server; it stays 0 until a request succeeds, which keeps the scroll
   * listener from paging.
   */
  private int totalPages;
  /**
   * Search text sent to the server; null or empty sends no search key.
   */
  private String query;
  long lastId = 0;
  RelativeLayout searchLayout;

  /**
   * The single database handle opened here also serves every insert, update and delete in this
   * class.
   */
  public FavoriteContactsDialog(Activity activity) {
    super(activity);
    this.activity = activity;
    this.prefs = ConfigManager.getInstance(activity);
    this.apiClient = new ApiRequester(activity);
    this.database = new AppDatabaseHelper(activity).getReadableDatabase();
    this.selectedPositions = new ArrayList<>();
    this.backupEnabled = (boolean) prefs.getConfig("backup_favorite_contacts", true);
  }

  /**
   * Builds a second sheet for entering a contact; its views are wired in the show listener, after
   * layout has given the form a height.
   */
  private void showAddContactDialog() {
    final View v = View.inflate(activity, R.layout.add_contact_dialog, null);
    ((TextView) v.findViewById(R.id.title)).setText(R.string.add_contact);
    BottomSheetDialog dialog = new BottomSheetDialog(activity);
    dialog.setContentView(v);
    dialog.setOnShowListener(dlg -> {
      final BottomSheetDialog d = (BottomSheetDialog) dlg;
      FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
      if (bottomSheet != null) {
        // A peek height equal to the form's height opens the sheet with the whole form showing.
        BottomSheetBehavior.from(bottomSheet).setPeekHeight(v.getHeight());
      }

      final TextInputEditText nameInput = v.findViewById(R.id.name);
      final TextInputEditText phoneNumberInput = v.findViewById(R.id.phoneNumber);
      // The icon sits on the number field's TextInputLayout, its grandparent view, and hands both
      // fields to the listener; with no listener the icon gets no handler.
      if (listener != null) {
        ((TextInputLayout) phoneNumberInput.getParent().getParent())
          .setEndIconOnClickListener(view -> listener.onAddRequested(nameInput, phoneNumberInput));
      }

      v.findViewById(R.id.sButton1).setOnClickListener(view -> {
        if (nameInput.getText().length() == 0 || phoneNumberInput.getText().length() == 0) {
          AppToast.makeToast(activity.getApplicationContext(), "Nama dan Nomor HP harus diisi.", Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
          return;
        }
        String number = phoneNumberInput.getText().toString().trim();
        // Duplicates are found by exact match on the trimmed number only, so the same number typed
        // another way is stored twice.
        if (DatabaseUtils.queryNumEntries(database, "favorite_contacts", "number=?", new String[]{number}) != 0) {
          AppToast.makeToast(activity.getApplicationContext(), "Nomor HP sudah ada di daftar favorit.", Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
          return;
        }
        ContentValues values = new ContentValues();
        values.put("name", nameInput.getText().toString().trim());
        values.put("number", number);
        values.put("date_added", System.currentTimeMillis() / 1000); // Unix time in seconds
        database.insert("favorite_contacts", null, values);
        // After the insert the list goes back to the top and reloads from page one with no search,
        // so the new row shows in its place in the newest-first order.
        if (adapter.getItemCount() > 0 && recyclerView.getLayoutManager() != null) recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, 0);
        resetList();
        query = "";
        loadContacts();
        d.dismiss();
      });
      v.findViewById(R.id.sButton2).setOnClickListener(view -> d.dismiss());
    });
    dialog.show();
  }

  /**
   * Rows swipe either way to delete; onMove returning false and drag flags of 0 turn reordering
   * off.
   */
  private void setupSwipeToDelete() {
    ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
      @Override
      public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
      }

      @Override
      public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        deleteContact(viewHolder.getAdapterPosition());
      }

      @Override
      public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Paints the danger color and a delete icon in the gap the swiped row leaves, before the
        // default swipe drawing moves the row.
        new RecyclerViewSwipeDecorator.Builder(activity, canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                .addBackgroundColor(ContextCompat.getColor(activity, R.color.danger))
                .addActionIcon(R.drawable.ic_delete_forever_white_24dp)
                .create().decorate();
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
      }
    };
    new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
  }

  /**
   * The FAB tag set here and in setDeleteFabMode is what the FAB click handler reads to choose
   * between adding a contact and deleting the selection.
   */
  private void setAddFabMode() {
    fab.setTag("add");
    fab.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorPrimary)));
    fab.setImageTintList(ColorStateList.valueOf(Color.WHITE));
    fab.setImageResource(R.drawable.ic_baseline_person_add_alt_1_24);
  }

  private void setDeleteFabMode() {
    fab.setTag("delete");
    fab.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.danger)));
    fab.setImageTintList(ColorStateList.valueOf(Color.WHITE));
    fab.setImageResource(R.drawable.ic_delete_forever_white_24dp);
  }

  /**
   * Either sends unsynced rows and lets the server return the current page, or fills the adapter
   * from the table in one go.
   */
  private void loadContacts() {
    if (backupEnabled) {
      JSONArray backup = new JSONArray();
      // Only rows with backup = 0 go up, each as an object with keys id, nm, nb and dt; with none,
      // the request carries an empty JSON array.
      Cursor cursor = database.rawQuery("select * from favorite_contacts where backup = 0 order by date_added desc, id desc", null);
      int rows = cursor.getCount();
      cursor.moveToFirst();
      for (int i = 0; i < rows; ++i) {
        String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("id")));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
        long time = cursor.getLong(cursor.getColumnIndex("date_added"));
        cursor.moveToNext();
        try {
          backup.put(new JSONObject().put("id", id).put("nm", name).put("nb", phoneNumber).put("dt", time));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      cursor.close();
      // Each call on this path, next-page calls from the scroll listener included, re-sends any
      // rows still marked unsynced.
      fetchFromServer(backup.toString());
    } else {
      // No paging here: the whole table is added newest first, and search goes through the
      // adapter's filter rather than the server.
      Cursor cursor = database.rawQuery("select * from favorite_contacts order by date_added desc, id desc", null);
      int rows = cursor.getCount();
      cursor.moveToFirst();
      for (int i = 0; i < rows; ++i) {
        String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("id")));
        int uid = cursor.getInt(cursor.getColumnIndex("uid"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
        String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
        long dateAdded = cursor.getLong(cursor.getColumnIndex("date_added"));
        int backup = cursor.getInt(cursor.getColumnIndex("backup"));
        cursor.moveToNext();
        adapter.addItem(new Contact().setId(id).setUid(uid).setName(name).setNumber(phoneNumber).setPhoto(photoUri).setDateAdded(dateAdded).setSelected(false).setBackup(backup == 1));
      }
      cursor.close();
      // An empty table leaves the overlay up with the empty message; otherwise the overlay is
      // hidden.
      if (adapter.getItemCount() == 0) showEmptyState(); else contentView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
    }
  }

  /**
   * Search is disabled while a request is out and re-enabled in both callbacks, so a new search
   * cannot start before the current page returns.
   */
  private void fetchFromServer(String backup) {
    this.searchInput.setEnabled(false);
    this.searchButton.setEnabled(false);
    final Map params = prefs.buildRequestParams();
    params.put("requests[favorite_contacts][action]", "get");
    if (query != null && !query.isEmpty()) params.put("requests[favorite_contacts][search]", query.trim());
    params.put("requests[favorite_contacts][page]", String.valueOf(page));
    if (!backup.isEmpty()) params.put("requests[favorite_contacts][backup]", backup);
    // Server ids of contacts deleted since the last successful request go along as a JSON array.
    if (prefs.getPreferences().contains("favorite_contacts_deleted"))
      params.put("requests[favorite_contacts][deleted]", prefs.getPreferences().getString("favorite_contacts_deleted", "[]"));
    apiClient.request(prefs.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {

      @Override
      public void onError(String err) {
        // A failed first page falls back to the local table for the rest of this dialog's life. A
        // later page keeps its footer, so scrolling to it asks for that page again.
        if (page == 1) {
          adapter.removeLoadingFooter();
          contentView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
          backupEnabled = false;
          loadContacts();
        } else page--;
        loading = false;
        searchInput.setEnabled(true);
        searchButton.setEnabled(true);
      }

      @Override
      public void onSuccess(String response) {
        try {
          JSONObject jsonObject = new JSONObject(response);
          if (jsonObject.getBoolean("success")) {
            if (jsonObject.getJSONObject("favorite_contacts").getBoolean("success")) {
              // The queue is cleared only once a request that carried it succeeds; failed requests
              // leave it for the next one.
              if (params.containsKey("requests[favorite_contacts][deleted]")) {
                prefs.getPreferences().edit().remove("favorite_contacts_deleted").apply();
              }
              totalPages = jsonObject.getJSONObject("favorite_contacts").getInt("pages");
              // The backup array echoes uploaded rows: each entry's uid is the local row id that
              // was sent as id, and its id is the server's id. For example, {"id": 120, "uid":
              // "7"} gives local row 7 uid 120 and backup 1, so the next call stops sending it.
              if (jsonObject.getJSONObject("favorite_contacts").has("backup")) {
                JSONArray backupData = jsonObject.getJSONObject("favorite_contacts").getJSONArray("backup");
                for (int i = 0; i < backupData.length(); i++) {
                  JSONObject data = backupData.getJSONObject(i);
                  ContentValues values = new ContentValues();
                  values.put("uid", data.getInt("id"));
                  values.put("backup", 1);
                  database.update("favorite_contacts", values, "id = ?", new String[]{data.getString("uid")});
                }
              }
              JSONArray dataArray = jsonObject.getJSONObject("favorite_contacts").getJSONArray("results");
              if (dataArray.length() > 0) {
                adapter.removeLoadingFooter();
                // Count before appending; the list scrolls to this position so the first contact
                // of the new page comes into view.
                int size = adapter.getItemCount();
                for (int i = 0; i < dataArray.length(); ++i) {
                  JSONObject contact = dataArray.getJSONObject(i);
                  // Same mapping as above: the server "id" is the local uid.
                  Contact item = new Contact().setId(contact.getString("uid")).setUid((contact.getInt("id")))
                    .setName(contact.getString("name")).setNumber(contact.getString("number")).setPhoto("")
                    .setDateAdded((contact.getInt("date_added"))).setSelected(false).setBackup(true);
                  adapter.addItem(item);
                  lastId = contact.getInt("id");
                  // Server contacts whose number is not in the table yet are stored as already
                  // backed up, so they are not sent back as new.
                  if (DatabaseUtils.queryNumEntries(database, "favorite_contacts", "number=?", new String[]{contact.getString("number")}) == 0) {
                    ContentValues values = new ContentValues();
                    values.put("uid", contact.getInt("id"));
                    values.put("name", contact.getString("name"));
                    values.put("number", contact.getString("number"));
                    values.put("date_added", contact.getInt("date_added"));
                    values.put("backup", 1);
                    database.insert("favorite_contacts", null, values);
                  }
                  // The server "uid" is the row id on the device that uploaded the contact, so the
                  // item takes this device's row id of that number, which deletes go by.
                  item.setId(String.valueOf(DatabaseUtils.longForQuery(database, "select id from favorite_contacts where number=?", new String[]{contact.getString("number")})));
                }
                recyclerView.scrollToPosition(size);
                // A null item serves as the loading footer for the next page
                adapter.addItem(null);
                // Only the first page hides the overlay; later pages append below rows that are
                // already showing.
                if (page == 1) contentView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
              } else {
                if (page == 1) showEmptyState();
              }
              // On the last page the footer just appended is taken off again; with one page in
              // total, it is added and removed in the same pass.
              if (page == totalPages) {
                adapter.removeLoadingFooter();
              }
            } else { // false
              // A request the server marks failed, a failed response overall and unparsable JSON
              // all take the footer off; only a first page falls back to the local table, and page
              // is not stepped back here, so with the footer gone scrolling requests nothing
              // further.
              adapter.removeLoadingFooter();
              if (page == 1) {
                backupEnabled = false;
                loadContacts();
              }
            }
          } else {
            adapter.removeLoadingFooter();
            if (page == 1) {
              backupEnabled = false;
              loadContacts();
            }
          }
        } catch (JSONException e) {
          adapter.removeLoadingFooter();
          if (page == 1) {
            backupEnabled = false;
            loadContacts();
          }
        }
        loading = false;
        searchInput.setEnabled(true);
        searchButton.setEnabled(true);
      }
    });
  }

  /**
   * The row leaves the adapter at once, but the table keeps it until the snackbar is dismissed;
   * undo puts the same object back at its old position.
   */
  private void deleteContact(final int position) {
    final Contact contact = adapter.getItem(position);
    if (getWindow() != null && contact != null) {
      adapter.removeItem(position);
      final Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), R.string.contact_deleted, Snackbar.LENGTH_LONG)
        .setAction(R.string.cancel, view -> {
          pendingDeleted = null;
          adapter.insertItem(position, contact);
        });
      snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {

        @Override
        public void onDismissed(Snackbar snackbar, int event) {
          super.onDismissed(snackbar, event);
          // pendingDeleted is null when undo was tapped, so a dismissal after undo deletes
          // nothing.
          if (pendingDeleted != null) {
            // Deletes by local row id, then queues the contact's uid for the server, including a
            // uid of 0 for a row that was never synced.
            if (database.delete("favorite_contacts", "id=?", new String[]{pendingDeleted.getId()}) > 0) {
              JSONArray deleted = null;
              try {
                deleted = new JSONArray(prefs.getPreferences().getString("favorite_contacts_deleted", "[]"));
              } catch (JSONException e) {
                deleted = new JSONArray();
              }
              deleted.put(pendingDeleted.getUid());
              prefs.getPreferences().edit().putString("favorite_contacts_deleted", deleted.toString()).apply();
              // The empty check counts table rows, not adapter items.
              if (DatabaseUtils.queryNumEntries(database, "favorite_contacts") == 0)
                showEmptyState();
            }
          }
        }

        @Override
        public void onShown(Snackbar snackbar) {
          super.onShown(snackbar);
          // The contact becomes pending only once the snackbar is visible, which is what lets
          // onDismissed act on it.
          pendingDeleted = contact;
        }
      }).setActionTextColor(Color.YELLOW).setAnchorView(fab).show();
    }
  }

  /**
   * Puts paging back to page one and shows the loading overlay with its spinner; callers then set
   * query and call loadContacts.
   */
  private void resetList() {
    page = 1;
    loading = false;
    totalPages = 0;
    lastId = 0;
    adapter.clear();
    contentView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    contentView.findViewById(R.id.icon).setVisibility(View.GONE);
    contentView.findViewById(R.id.empty).setVisibility(View.GONE);
    contentView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
  }

  /**
   * Reuses the loading overlay, hiding its spinner and showing the empty icon and message.
   */
  private void showEmptyState() {
    contentView.findViewById(R.id.progressBar).setVisibility(View.GONE);
    contentView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
    contentView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
    contentView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
  }

  /**
   * Returns the dialog so the listener can be set in the same chain as show().
   */
  public FavoriteContactsDialog setListener(ContactListener listener) {
    this.listener = listener;
    return this;
  }

  @Override
  public void show() {
    // Contacts stored in this preference become rows with uid 0 and backup 0, so the backup path
    // uploads them. The preference is removed whether parsing succeeds or not; rows inserted
    // before a bad entry stay.
    if (prefs.getPreferences().contains("favorite_contact_list")) {
      String list = prefs.getPreferences().getString("favorite_contact_list", null);
      if (list != null) {
        try {
          JSONArray contacts = new JSONArray(list);
          for (int i = 0; i < contacts.length(); ++i) {
            JSONObject contact = contacts.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("uid", 0);
            values.put("name", contact.getString("name"));
            values.put("number", contact.getString("phone"));
            values.put("photo_uri", contact.has("photo") ? contact.getString("photo") : "");
            values.put("date_added", System.currentTimeMillis() / 1000); // Unix time in seconds
            values.put("backup", 0);
            database.insert("favorite_contacts", null, values);
          }
        } catch (JSONException e) {
          prefs.getPreferences().edit().remove("favorite_contact_list").apply();
        }
      }
      prefs.getPreferences().edit().remove("favorite_contact_list").apply();
    }
    // Paging is reset by hand instead of through resetList because the adapter and contentView are
    // only created below.
    page = 1;
    loading = false;
    totalPages = 0;

    // contentView, adapter, fab and recyclerView are first assigned in this method, so the other
    // methods that use them rely on show() having run.
    final View v = this.contentView = View.inflate(activity, R.layout.contact_list_dialog, null);
    Toolbar toolbar = v.findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
    if (toolbar.getNavigationIcon() != null) {
      toolbar.getNavigationIcon().setTint(activity.getResources().getColor(R.color.black));
    }

    searchLayout = v.findViewById(R.id.searchLayout);
    searchInput = v.findViewById(R.id.search);
    searchButton = v.findViewById(R.id.button);
    final TextView selectedCount = v.findViewById(R.id.count);
    fab = v.findViewById(R.id.fab);
    adapter = new ContactAdapter();
    v.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);

    toolbar.setNavigationOnClickListener(view -> {
      // In selection mode, back leaves selection mode instead of closing the dialog.
      if (adapter.isSelectionMode()) {
        // Deselects each picked row; selectedPositions itself is left as it is until the next long
        // click clears it.
        for (int position : selectedPositions) {
          final Contact contact = adapter.getItem(position);
          if (contact != null) {
            contact.setSelected(false);
            adapter.updateItem(position, contact);
          }
        }
        adapter.setSelectionMode(false);
        // Clears any filter text on the adapter as selection mode ends.
        adapter.getFilter().filter("");
        searchLayout.setVisibility(View.VISIBLE);
        selectedCount.setVisibility(View.GONE);
        setAddFabMode();
      } else {
        super.dismiss();
      }
    });

    searchInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        searchInput.removeTextChangedListener(this);
        if (backupEnabled) {
          // On the server path, typing only reveals the search button; emptying the field resets
          // paging and reloads the list without a search. On the local path, every change filters
          // the adapter.
          if (s.length() >= 1) {
            searchButton.setVisibility(View.VISIBLE);
          } else {
            searchButton.setVisibility(View.GONE);
            resetList();
            query = "";
            loadContacts();
          }
        } else {
          adapter.getFilter().filter(s.toString());
        }
        searchInput.addTextChangedListener(this);
      }
    });
    // Done runs the server search only when backup is on; returning false otherwise leaves the key
    // to its default handling.
    searchInput.setOnEditorActionListener((textView, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        if (backupEnabled) {
          searchButton.performClick();
          return true;
        }
      }
      return false;
    });

    searchButton.setVisibility(View.GONE);
    searchButton.setOnClickListener(view -> {
      String q = searchInput.getText().toString();
      if (!q.isEmpty()) {
        resetList();
        query = q;
        loadContacts();
      }
    });

    adapter.setOnItemClickListener((position, contact) -> {
      if (adapter.isSelectionMode()) {
        if (contact.isSelected()) {
          // Wrapping the position in a list removes it by value; remove(int) would remove by index
          // instead.
          selectedPositions.removeAll(Collections.singletonList(position));
        } else {
          selectedPositions.add(position);
        }
        contact.setSelected(!contact.isSelected());
        adapter.updateItem(position, contact);
        // Deselecting the last picked row leaves selection mode and restores search and the add
        // FAB.
        if (selectedPositions.size() == 0) {
          adapter.setSelectionMode(false);
          adapter.getFilter().filter("");
          searchLayout.setVisibility(View.VISIBLE);
          selectedCount.setVisibility(View.GONE);
          setAddFabMode();
        }
        // The string resource carries a {NUM} token that is replaced by the number of picked rows.
        selectedCount.setText(activity.getString(R.string._count_selected_contact).replace("{NUM}", String.valueOf(selectedPositions.size())));
      } else {
        // Outside selection mode a tap reports the contact and closes the sheet.
        if (listener != null) {
          listener.onContactSelected(position, contact);
        }
        super.dismiss();
      }
    });
    // A long click enters selection mode with that row as the only pick, hides search and turns
    // the FAB into delete.
    adapter.setOnItemLongClickListener((position, contact) -> {
      if (!adapter.isSelectionMode()) {
        selectedPositions.clear();
        selectedPositions.add(position);
        contact.setSelected(true);
        adapter.updateItem(position, contact);
        adapter.setSelectionMode(true);
        searchLayout.setVisibility(View.GONE);
        selectedCount.setText(activity.getString(R.string._count_selected_contact).replace("{NUM}", String.valueOf(selectedPositions.size())));
        selectedCount.setVisibility(View.VISIBLE);
        setDeleteFabMode();
      }
    });

    final RecyclerView recyclerView = this.recyclerView = v.findViewById(R.id.recyclerView);
    final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(adapter);

    setupSwipeToDelete();

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // The next page is requested once the null footer item is the last visible row, no request
        // is pending and pages remain.
        if (page < totalPages && !loading && adapter.getItem(layoutManager.findLastVisibleItemPosition()) == null) {
          loading = true;
          page++;
          loadContacts();
        }
      }
    });

    super.setContentView(v);
    super.setCancelable(true);
    // Contacts load and the FAB is wired only once the sheet is shown, when contentView has a
    // height for the peek.
    super.setOnShowListener(dlg -> {
      final BottomSheetDialog d = (BottomSheetDialog) dlg;
      FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
      if (bottomSheet != null) {
        BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
      }
      loadContacts();
      fab.setVisibility(View.VISIBLE);
      fab.setColorFilter(Color.WHITE);
      fab.setOnClickListener(view -> {
        if (fab.getTag().equals("delete")) {
          new AlertBuilder(activity)
            .setTitle(R.string.delete_contact)
            .setMessage(activity.getString(R.string.delete_contacts_confirm).replace("{NUM}", String.valueOf(selectedPositions.size())))
            .setNegativeButton(R.string.cancel, (di, i) -> {})
            .setPositiveButton(R.string.delete, (di, i) -> {
              // Remove from the highest position down so earlier positions stay valid
              Collections.sort(selectedPositions, Collections.reverseOrder());
              // The pending-deletion queue is read once before the loop and written once after it;
              // an unparsable stored value is replaced by an empty array.
              JSONArray deleted = null;
              try {
                deleted = new JSONArray(prefs.getPreferences().getString("favorite_contacts_deleted", "[]"));
              } catch (JSONException e) {
                deleted = new JSONArray();
              }
              for (int position : selectedPositions) {
                Contact contact = adapter.getItem(position);
                if (contact != null) {
                  // The id is parsed as an int into the where clause, so an id that is not numeric
                  // throws NumberFormatException here.
                  if (database.delete("favorite_contacts", "id=" + Integer.parseInt(contact.getId()), null) > 0) {
                    adapter.removeItem(position);
                    deleted.put(contact.getUid());
                  }
                }
              }
              prefs.getPreferences().edit().putString("favorite_contacts_deleted", deleted.toString()).apply();

              selectedPositions.clear();
              adapter.setSelectionMode(false);
              // setText runs the TextWatcher above: with backup on it resets and reloads from the
              // server, and with backup off it clears the adapter filter.
              searchInput.setText("");
              searchLayout.setVisibility(View.VISIBLE);
              selectedCount.setVisibility(View.GONE);
              setAddFabMode();
              // Only the local path shows the empty state here, since the server path reloads
              // through the watcher.
              if (adapter.getItemCount() == 0 && !backupEnabled) showEmptyState();
            })
            .show();
        } else {
          showAddContactDialog();
        }
      });
    });
    super.show();
  }

  /**
   * Callbacks to the host screen for a picked contact and for the add form's end icon.
   */
  public interface ContactListener {
    /**
     * position is the adapter position of the tapped row.
     */
    void onContactSelected(int position, Contact contact);
    /**
     * Receives both inputs of the add form, which the caller can read or fill.
     */
    void onAddRequested(final TextInputEditText nameInput, final TextInputEditText phoneNumberInput);
  }
}
