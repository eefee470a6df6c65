/*
 * Activity base that lets subclasses fill a phone field from contacts, through the system phone
 * picker or an in-app searchable list built from device contacts and cached as JSON in
 * preferences. A request goes through startContactSelection, which stores the callback in the
 * shared listener field, then requestContactPermission, which asks for READ_CONTACTS when needed,
 * then launchContactPicker, which picks one of the two sources by config. Both sources answer
 * through that one listener, so only the latest request gets a result. The list and its cache are
 * reloaded on create, restart and resume, and cleared on API 23 and later when the permission is
 * missing.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import android.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.color.MaterialColors;

import app.adapter.ContactAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.config.Contact;
import app.config.PermissionHelper;
import app.dialog.AlertBuilder;
import app.dialog.FavoriteContactsDialog;
import app.dialog.PrivacyBottomSheet;
import app.dialog.TosBottomSheet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

public abstract class ContactPicker extends BaseActivity {
    /**
     * Callback for the current selection. It is set by startContactSelection and read by both the
     * list adapter and the picker result handler, so a new request replaces any earlier one.
     */
    ContactSelectListener listener;
    private ActivityResultLauncher<Intent> pickContactLauncher;
    private ActivityResultLauncher<String> permissionLauncher;
    /**
     * Kept so that a tap in the custom list can dismiss the sheet that showed it.
     */
    private BottomSheetDialog bottomSheet;
    private PermissionHelper.PermissionMessageProvider rationale;


    /**
     * Raw list of Contact objects. It is created in onCreate before the first cache load, then
     * filled from preferences or replaced by a freshly loaded list.
     */
    protected ArrayList contacts;

    /**
     * Wires a loaded list into the dialog. Tapping a row reports only its number, with name and
     * photo null, and then closes the sheet. Typing in the search field filters the adapter.
     */
    private void setupContactList(EditText editText, RecyclerView recyclerView, ArrayList contacts) {
        ContactAdapter adapter = new ContactAdapter(contacts, (position, contact) -> {
            if(listener != null)
                listener.onContactSelected(contact.getNumber(), null, null);
            if(bottomSheet != null)
                bottomSheet.dismiss();
        });

        // Filter logic
        editText.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                // The watcher detaches itself while the filter runs, so a text change made during
                // filtering cannot call it again recursively.
                editText.removeTextChangedListener(this);
                adapter.getFilter().filter(s.toString());
                editText.addTextChangedListener(this);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(baseContext));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds the bottom sheet for the custom list. The cached list is used when present. Otherwise
     * a progress view is shown, and the device contacts are read in the background, saved to
     * preferences and then attached. Search stays disabled until a list is attached, so filtering
     * never runs before an adapter exists.
     */
    private void showContactDialog() {
        View dialogView = View.inflate(baseContext, R.layout.contact_list_dialog, null);
        Toolbar toolbar = dialogView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if(toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setTint(MaterialColors.getColor(baseContext, R.attr.colorOnSurface, Color.BLACK));

        EditText edSearch = dialogView.findViewById(R.id.search);
        LinearLayout progress = dialogView.findViewById(R.id.progressLayout);
        edSearch.setEnabled(false);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);

        loadContactsFromPrefs();
        if(contacts == null || contacts.isEmpty()) {
            progress.setVisibility(View.VISIBLE);
            new LoadContactsTask(baseContext, loadedContacts -> {
                progress.setVisibility(View.GONE);
                try {
                    saveContacts(loadedContacts);
                } catch (JSONException ignored) {}
                contacts = loadedContacts;
                edSearch.setEnabled(true);
                setupContactList(edSearch, recyclerView, contacts);
            }).execute(new Void[0]);
        } else {
            edSearch.setEnabled(true);
            setupContactList(edSearch, recyclerView, contacts);
        }

        bottomSheet = new BottomSheetDialog(baseContext);
        bottomSheet.setContentView(dialogView);
        bottomSheet.setCancelable(true);
        // Once the sheet is shown, its peek height is set to the content height, so the collapsed
        // sheet shows the whole content. The toolbar back arrow is wired here to dismiss it.
        bottomSheet.setOnShowListener((dialogInterface) -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout frameLayout = d.findViewById(R.id.design_bottom_sheet);
            if (frameLayout != null) {
                BottomSheetBehavior.from(frameLayout).setPeekHeight(dialogView.getHeight());
            }
            toolbar.setNavigationOnClickListener(view -> dialogInterface.dismiss());
        });
        bottomSheet.show();
    }

    private void launchContactPicker() {
        // Reads the custom_contact_list config flag, default false. The system picker is opened on
        // phone rows, so the URI it returns names a phone entry that the result handler in
        // onCreate looks up by its _ID.
        final Boolean useCustomList = (Boolean) appConfig.getConfig("custom_contact_list", false);
        if(useCustomList) {
            showContactDialog();
        } else {
            unregisterLockReceiver();
            final Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            pickContactLauncher.launch(pickContactIntent);
        }
    }


    /**
     * Reads all device contacts off the main thread and delivers them, sorted by name, on the main
     * thread through the callback.
     */
    private static class LoadContactsTask extends AsyncTask {
        public interface ContactsLoadedListener {
            void onContactsLoaded(ArrayList contacts);
        }

        private final Context context;
        private final ContactsLoadedListener callback;

        public LoadContactsTask(Context context, ContactsLoadedListener callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * Yields one Contact per distinct normalized number of each contact whose HAS_PHONE_NUMBER
         * is set, using the number as its id. Duplicates are removed only within one contact: +62
         * 812-3456-7890 and 081234567890 on the same contact both normalize to 081234567890 and
         * give one entry, while the same number on two contacts gives two. A null or empty cursor
         * gives an empty list.
         */
        protected ArrayList loadContacts(Void... voids) {
            ArrayList contacts = new ArrayList<>();
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            if ((cursor != null ? cursor.getCount() : 0) > 0) {
                while (cursor.moveToNext()) {
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

                    if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        String[] selectionArgs = {contactId};
                        // Each contact with a number costs one extra query over its phone rows,
                        // matched by CONTACT_ID.
                        Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", selectionArgs, null);
                        List phoneNumbers = new ArrayList<>();

                        if (phoneCursor != null) {
                            while (phoneCursor.moveToNext()) {
                                String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                phoneNumber = normalizePhone(phoneNumber);
                                if (!phoneNumbers.contains(phoneNumber)) {
                                    phoneNumbers.add(phoneNumber);
                                    contacts.add(new Contact().setId(phoneNumber).setName(contactName).setNumber(phoneNumber).setPhoto(photoUri));
                                }
                            }
                            phoneCursor.close();
                        }
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
            return contacts;
        }

        protected void deliverContacts(ArrayList contacts) {
            super.onPostExecute(contacts);
            // String.compareTo makes the ordering case-sensitive, with uppercase letters before
            // lowercase.
            Collections.sort(contacts, (first, second) -> ((Contact) first).getName().compareTo(((Contact) second).getName()));
            callback.onContactsLoaded(contacts);
        }

        /**
         * These adapt the raw AsyncTask signature to the typed loadContacts and deliverContacts
         * methods.
         */
        @Override protected Object doInBackground(Object[] objects) { return loadContacts((Void[]) objects); }
        @Override protected void onPostExecute(Object arrayList) { deliverContacts((ArrayList) arrayList); }
    }

    /**
     * Fills contacts from the contact_list preference only when the list is empty, so repeated
     * calls from onCreate, onRestart and onResume never add entries twice. On API 23 and later, a
     * missing READ_CONTACTS permission clears both the list and the cache, dropping contacts read
     * earlier.
     */
    private void loadContactsFromPrefs() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                contacts.clear();
                appConfig.getPreferences().edit().remove("contact_list").apply();
                return;
            }
        }
        String json = appConfig.getPreferences().getString("contact_list", null);
        if (json != null && (contacts == null || contacts.isEmpty())) {
            try {
                JSONArray contactsArray = new JSONArray(json);
                for (int i = 0; i < contactsArray.length(); i++) {
                    JSONObject contact = contactsArray.getJSONObject(i);
                    contacts.add(new Contact().setId(contact.getString("phone")).setName(contact.getString("name")).setNumber(contact.getString("phone")).setPhoto(contact.getString("photo")));
                }
            } catch (JSONException e) {
                // A malformed entry discards everything read so far and the cache, so the next
                // dialog reloads from the device.
                contacts.clear();
                appConfig.getPreferences().edit().remove("contact_list").apply();
            }
        }
    }

    /**
     * The rationale dialog launches the system permission request only on Next. The outcome
     * arrives in permissionLauncher's callback in onCreate, which then opens the picker. With the
     * permission already held, or below API 23, the picker opens at once.
     */
    private void requestContactPermission() {
        unregisterLockReceiver();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            String reason = rationale.getRequestMessage();
            View dialogView = View.inflate(baseContext, R.layout.custom_alert_dialog_message, null);
            TextView message = dialogView.findViewById(R.id.message);
            // Html.fromHtml yields Spanned text, which createLinkClickListener casts to.
            message.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(reason, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(reason));
            message.setOnTouchListener(createLinkClickListener(message));
            new AlertBuilder(baseContext)
                    .setCancelable(false)
                    .setTitle(R.string.permission_request)
                    .setView(dialogView)
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {/* do nothing*/})
                    .setPositiveButton(R.string.next, (dialogInterface, i) -> permissionLauncher.launch(Manifest.permission.READ_CONTACTS))
                    .show();
        } else {
            launchContactPicker();
        }
    }

    // Helper method to normalize phone numbers
    public static String normalizePhone(String phone) {
        // Keeps only digits and dots, then rewrites a 10 to 14 character result that starts with
        // 628 so that it starts with 08. For example, +62 812-3456-7890 becomes 6281234567890 (13
        // characters) and then 081234567890. An empty input is returned unchanged, and a result
        // outside the length range keeps just its stripped digits.
        if(phone.isEmpty()) return phone;
        phone = phone.replaceAll("[^\\d.]", "");
        if(phone.length() >= 10 && phone.length() <= 14 && phone.startsWith("628")) {
            phone = "08" + phone.substring(3);
        }
        return phone;
    }

    // Helper method to save the contacts
    private void saveContacts(ArrayList contacts) throws JSONException {
        // Each entry stores name, phone and photo. A null photo is written as an empty string
        // because org.json's put with a null value removes the key, and the reload reads photo
        // with getString, which throws on a missing key. After a reload, such a photo is empty
        // rather than null.
        JSONArray contactsArray = new JSONArray();
        for (int i = 0; i < contacts.size(); i++) {
            JSONObject contact = new JSONObject()
                    .put("name", ((Contact) contacts.get(i)).getName())
                    .put("phone", ((Contact) contacts.get(i)).getNumber())
                    .put("photo", (((Contact) contacts.get(i)).getPhoto() != null) ? ((Contact) contacts.get(i)).getPhoto() : "");
            contactsArray.put(contact);
        }
        appConfig.getPreferences().edit().putString("contact_list", contactsArray.toString()).apply();
    }

    /**
     * The link hrefs "tos" and "privacy-policy" open the in-app bottom sheets. Any other href goes
     * to appConfig.handleUrl. The cast to Spanned relies on the text having been set from
     * Html.fromHtml.
     */
    private View.OnTouchListener createLinkClickListener(TextView message) {
        // Runs for every touch event on the message. The touched character offset comes from
        // appConfig.getOffsetAtPoint. A touch on a link returns false, leaving the event
        // unconsumed, and any other touch returns true.
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = message.getText();
                int offset = appConfig.getOffsetAtPoint(message, event.getX(), event.getY());
                Spanned buff = ((Spanned) text);
                URLSpan[] spans = buff.getSpans(offset, offset, URLSpan.class);
                if (spans.length > 0) {
                    if (spans[0].getURL().equals("tos")) {
                        // The sheets are only shown; their agree and disagree choices are not
                        // acted on here.
                        new TosBottomSheet(ContactPicker.this, true)
                                .setListener(new TosBottomSheet.TosListener() {
                                    @Override public void onAgree() {}
                                    @Override public void onDisagree() {}
                                }).show();
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        new PrivacyBottomSheet(ContactPicker.this, true)
                                .setListener(new PrivacyBottomSheet.PrivacyListener() {
                                    @Override public void onAgree() {}
                                    @Override public void onDisagree() {}
                                }).show();
                    } else {
                        appConfig.handleUrl(spans[0].getURL());
                    }
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * A null anchor shows a dialog that uses ContactFillListener. Otherwise a popup menu is
     * anchored to the view and uses ContactFillAltListener. A phone book pick goes to the given
     * listener, or, without one, fills the field.
     */
    protected void showContactOptions(View anchorView, EditText editText, ContactSelectListener picked) {
        if(anchorView == null) {
            View contactOptView = View.inflate(baseContext, R.layout.get_contact_option_dialog, null);
            AlertBuilder builder = new AlertBuilder(baseContext);
            builder.setCancelable(true);
            builder.setView(contactOptView);

            AlertDialog dialog = builder.create();
            // Button handlers are attached once the dialog is shown. The phone book button
            // dismisses after starting selection, while the favorite button dismisses before
            // opening the favorites dialog.
            dialog.setOnShowListener(dialogInterface -> {
                contactOptView.findViewById(R.id.button).setOnClickListener(view -> {
                    // Without a caller callback, the picked number is written into editText with
                    // the caret at its end.
                    startContactSelection(picked != null ? picked : (phone, name, photoUri) -> setTextAndSelect(editText, phone));
                    dialog.dismiss();
                });
                contactOptView.findViewById(R.id.favorite).setOnClickListener(view -> {
                    dialog.dismiss();
                    FavoriteContactsDialog favoriteContactsDialog = new FavoriteContactsDialog(ContactPicker.this);
                    favoriteContactsDialog.setListener(new ContactFillListener(ContactPicker.this, editText));
                    favoriteContactsDialog.show();
                });
            });
            dialog.show();
            return;
        }
        final PopupMenu popup = new PopupMenu(baseContext, anchorView);
        // setForceShowIcon needs API 29, so it is skipped on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) popup.setForceShowIcon(true);
        final Menu menu = popup.getMenu();

        final MenuItem contact = menu.add(R.string.phone_book);
        contact.setIcon(R.drawable.baseline_contacts_primary_24);
        contact.setOnMenuItemClickListener((menuItem) -> {
            startContactSelection(picked != null ? picked : (phone, name, photoUri) -> setTextAndSelect(editText, phone));
            return true;
        });

        final MenuItem favorite = menu.add(R.string.favorite_contacts);
        favorite.setIcon(R.drawable.baseline_favorite_primary_24);
        favorite.setOnMenuItemClickListener((menuItem) -> {
            FavoriteContactsDialog favoriteContactsDialog = new FavoriteContactsDialog(ContactPicker.this);
            favoriteContactsDialog.setListener(new ContactFillAltListener(ContactPicker.this, editText));
            favoriteContactsDialog.show();
            return true;
        });
        popup.show();
    }

    public interface ContactSelectListener {
        void onContactSelected(String phone, String name, String photoUri);
    }

    /**
     * Always uses the dialog form of showContactOptions, because the anchor is null.
     */
    public void showContactPicker(EditText editText, ContactSelectListener listener) {
        showContactOptions(null, editText, listener);
    }

    /**
     * Entry point for one selection: the listener set here receives the result from whichever
     * source launchContactPicker chooses.
     */
    public void startContactSelection(ContactSelectListener listener) {
        this.listener = listener;
        requestContactPermission();
    }

    /**
     * Used by the picker result handler, so a number chosen there is normalized the same way as
     * entries in the custom list.
     */
    public String formatPhone(String phone) {
        return normalizePhone(phone);
    }

    /**
     * Moves the caret to the end only when the field has focus, since setSelection is only applied
     * to a focused field here.
     */
    public void setTextAndSelect(EditText editText, String text) {
        editText.setText(text);
        if(editText.isFocused())
            editText.setSelection(text.length());
    }

    @Override
    @SuppressLint("Range")
    protected void onCreate(Bundle savedInstanceState) {
        // The launchers are registered here because registerForActivityResult must be called
        // before the activity is started. contacts is created before loadContactsFromPrefs runs,
        // because that method clears or adds to it. rationale must be set before any permission
        // request reads it.
        super.onCreate(savedInstanceState);
        rationale = appConfig.getPermissions().getContactsMessages();
        contacts = new ArrayList<>();
        // Handles the system picker. Nothing happens when it is cancelled, returns no data, or no
        // listener is set. The last URI segment is the phone row id, used to read that row's
        // number, display name and photo URI. The number passes through formatPhone before
        // reaching the listener.
        pickContactLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            if (result.getResultCode() == RESULT_OK && listener != null) {
                if (result.getData() == null) return;
                final Uri contactUri = result.getData().getData();
                if (contactUri != null) {
                    final String[] contactId = {contactUri.getLastPathSegment()};
                    final Cursor cursor = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI },
                            ContactsContract.CommonDataKinds.Phone._ID + "=?", contactId, null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            final String phone = formatPhone(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            final String photo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                            listener.onContactSelected(phone, name, photo);
                        }
                        cursor.close();
                    }
                }
            }
        });
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                launchContactPicker();
            } else {
                // An empty denied message suppresses the dialog, so the denial then ends silently.
                // Otherwise the positive button opens this app's system settings page, where the
                // permission can be granted by hand.
                String reason = rationale.getDeniedMessage();
                if(!reason.isEmpty()) {
                    View dialogView = View.inflate(baseContext, R.layout.custom_alert_dialog_message, null);
                    TextView message = dialogView.findViewById(R.id.message);
                    message.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(reason, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(reason));
                    message.setOnTouchListener(createLinkClickListener(message));
                    new AlertBuilder(baseContext)
                            .setCancelable(false)
                            .setTitle(R.string.permission_request)
                            .setView(dialogView)
                            .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {/* do nothing*/})
                            .setPositiveButton(R.string.open_permissions, (dialogInterface, i) -> {
                                final Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + baseContext.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                baseContext.startActivity(intent);
                            }).show();
                }
            }
        });
        loadContactsFromPrefs();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloading on restart and resume picks up a permission change made in settings meanwhile;
        // a revoked permission clears both the list and the cache.
        loadContactsFromPrefs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs after onRestart, yet adds nothing twice, since the load only fills an
        // empty list.
        loadContactsFromPrefs();
    }
}
