/*
 * Shows the shipping addresses stored in the local SQLite table "shipping_address" and lets the
 * user add and delete them. New addresses are entered in a bottom sheet whose province and city
 * dropdowns come from the regional list cached by ConfigManager, which is fetched from the API
 * first when that list is empty. Deleting by swipe or by a row's popup menu removes the item from
 * the in-memory list at once and shows an undo Snackbar. The table row is deleted only when that
 * Snackbar is dismissed, through the shared pendingDeleteId field. The list adapter exists only
 * when the table had rows at creation time; otherwise saving a new address restarts the activity
 * so the list gets built.
 */
package com.w38s;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Map;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

import app.config.Address;
import app.config.City;
import app.config.ConfigManager;
import app.config.Province;

import app.network.ApiRequester;
import app.network.AppDatabaseHelper;
import app.network.AppToast;

import app.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

public class ShippingAddressActivity extends BaseActivity
{
    /**
     * Set to this in onCreate so that anonymous listeners can build dialogs, adapters and toasts
     * without qualifying the outer instance.
     */
    Context context;
    /**
     * Shared ConfigManager; holds the cached regional list and builds the API URL and base request
     * parameters.
     */
    ConfigManager repository;
    /**
     * Opened once in onCreate; every count, query, insert and delete on shipping_address goes
     * through this handle.
     */
    SQLiteDatabase database;
    /**
     * Stays null when the table was empty in onCreate, because no list is set up then; the save
     * and restart paths branch on that.
     */
    AddressAdapter adapter;
    /**
     * Row id removed from the list but still in the table. It is set when a deletion Snackbar
     * appears and reset to 0 by Undo; the dismissal callback deletes the row only while it is
     * non-zero, so 0 means nothing is pending.
     */
    int pendingDeleteId;
    /**
     * Set by dropdown clicks. On save the province field must still name the last picked province,
     * and the city index is taken again from the city field's text.
     */
    private int selectedProvinceIndex, selectedCityIndex;

    /**
     * Opens the add sheet, or fetches the regional list first when it is empty. Province picks
     * rebuild the city dropdown, and Save validates all fields, inserts a row and updates the
     * list.
     */
    private void showAddDialog()
    {
        // The regional list is cached in preferences; while it is empty it is fetched first.
        if(repository.getRegionalList().isEmpty())
        {
            loadRegions();
            return;
        }
        // Final because the Save listener dismisses it after a successful insert.
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        final View dialogView = View.inflate(context,R.layout.shipping_address_add_dialog,null);
        final TextInputEditText nameField = dialogView.findViewById(R.id.name);
        final TextInputEditText phoneField = dialogView.findViewById(R.id.phoneNumber);
        final AutoCompleteTextView provinceField = dialogView.findViewById(R.id.provinsi);
        final AutoCompleteTextView cityField = dialogView.findViewById(R.id.kota);
        final TextInputEditText postalField = dialogView.findViewById(R.id.kodePos);
        final TextInputEditText addressField = dialogView.findViewById(R.id.alamat);
        final ArrayList<Province> regions = repository.getRegionalList();
        // listRegion matches regions index for index. listCities is refilled on each province pick
        // and matches that province's cities, so an index found by name in either list also
        // indexes the Province or City objects.
        final ArrayList<String> listRegion = new ArrayList<>(), listCities = new ArrayList<>();
        for (int i = 0; i < regions.size(); i++)
        {
            String listData = regions.get(i).getName();
            listRegion.add(listData);
        }
        ArrayAdapter<String> arrayRegion = new ArrayAdapter<>(context,android.R.layout.simple_spinner_dropdown_item,listRegion);
        provinceField.setAdapter(arrayRegion);
        provinceField.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l)
            {
                // A city and postal code chosen earlier belong to the previous province, so they
                // are cleared before the new city list is built.
                cityField.setText("");
                postalField.setText("");
                listCities.clear();
                // index is a position in the filtered dropdown; the name gives the full list index.
                selectedProvinceIndex = listRegion.indexOf(adapterView.getItemAtPosition(index));
                Province region = regions.get(selectedProvinceIndex);
                ArrayList<City> cities = region.getCities();
                for (int i = 0; i < cities.size(); i++)
                {
                    String listData = cities.get(i).getName();
                    listCities.add(listData);
                }
                // A new adapter is created on each pick, while listCities stays the same object
                // that the Save step searches by name.
                ArrayAdapter<String> arrayCities = new ArrayAdapter<>(context,android.R.layout.simple_spinner_dropdown_item,listCities);
                cityField.setAdapter(arrayCities);
            }
        });
        cityField.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l)
            {
                // The index into the current province's city list, which the save step reads
                // again through selectedProvinceIndex, comes from the picked name.
                selectedCityIndex = listCities.indexOf(adapterView.getItemAtPosition(index));
                // A postal code typed for another city is dropped whenever a city is picked.
                postalField.setText("");
            }
        });
        dialogView.findViewById(R.id.saveAddress).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Editable nama, telepon;
                String provinsi, kota;
                Editable kodePos, alamat;
                nama = nameField.getText();
                telepon = phoneField.getText();
                provinsi = provinceField.getText().toString();
                kota = cityField.getText().toString();
                kodePos = postalField.getText();
                alamat = addressField.getText();
                // Every field is checked even after a failure, so all error messages appear at
                // once rather than one per tap.
                boolean hasError = false;
                //Periksa nama penerima
                if (nama == null || nama.length() == 0)
                {
                    // Reaches the TextInputLayout two levels up from the edit field; the cast
                    // depends on that nesting in the layout file.
                    TextInputLayout layout = (TextInputLayout) nameField.getParent().getParent();
                    layout.setError(getString(R.string.error_recipient_name_empty));
                    hasError = true;
                }
                //Periksa nomor telepon
                if (telepon == null || telepon.length() == 0)
                {
                    TextInputLayout layout = (TextInputLayout) phoneField.getParent().getParent();
                    layout.setError(getString(R.string.error_shipping_phone));
                    hasError = true;
                }
                //Periksa provinsi
                if (listRegion.indexOf(provinsi) != selectedProvinceIndex)
                {
                    TextInputLayout layout = (TextInputLayout) provinceField.getParent().getParent();
                    layout.setError(getString(R.string.error_shipping_province));
                    hasError = true;
                }
                //Periksa kota
                selectedCityIndex = listCities.indexOf(kota);
                if (selectedCityIndex < 0)
                {
                    TextInputLayout layout = (TextInputLayout) cityField.getParent().getParent();
                    layout.setError(getString(R.string.error_shipping_city));
                    hasError = true;
                }
                //Periksa kode pos
                if (kodePos == null || kodePos.length() != 5)
                {
                    TextInputLayout layout = (TextInputLayout) postalField.getParent().getParent();
                    layout.setError(getString(R.string.error_postal_code_length));
                    hasError = true;
                }
                //Periksa alamat
                if (alamat == null || alamat.length() == 0)
                {
                    TextInputLayout layout = (TextInputLayout) addressField.getParent().getParent();
                    layout.setError(getString(R.string.error_shipping_address));
                    hasError = true;
                }
                //Lanjutkan pemrosesan jika tidak ada masalah
                if(!hasError)
                {
                    //Konversi nomor telepon seperti "+628" menjadi "08"
                    String phone = telepon.toString().replaceAll("[^\\d.]", "");
                    // Guards substring(0,3), which would throw on inputs shorter than three
                    // characters such as "62".
                    if(phone.length() >= 3)
                    {
                        String prefix = phone.substring(0,3);
                        if(prefix.equals("628"))
                        {
                            phone = "08" + phone.substring(3);
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("name",nama.toString());
                    values.put("phone",phone);
                    // Both ids come from the validated indices: the province from the last pick
                    // and the city from the name lookup just above.
                    values.put("province_id",regions.get(selectedProvinceIndex).getId());
                    values.put("province",provinsi);
                    values.put("city_id",regions.get(selectedProvinceIndex).getCities().get(selectedCityIndex).getId());
                    values.put("city",kota);
                    values.put("postal_code",kodePos.toString());
                    values.put("address",alamat.toString());
                    // SQLiteDatabase.insert returns the new row id, or -1 on error; that value
                    // becomes the list item's id used for later deletes.
                    long rowId = database.insert("shipping_address",null,values);
                    AppToast.makeToast(context,getString(R.string.shipping_address_added),Toast.LENGTH_SHORT,AppToast.TYPE_SUCCESS).show();
                    if(adapter != null)
                    {
                        // Built from the same ContentValues that were inserted, so the list item
                        // matches the stored row without querying it back.
                        Address address = new Address();
                        address.setId((int) rowId);
                        address.setName(values.getAsString("name"));
                        address.setPhone(values.getAsString("phone"));
                        address.setProvinceId(values.getAsInteger("province_id"));
                        address.setProvince(values.getAsString("province"));
                        address.setCityId(values.getAsInteger("city_id"));
                        address.setCity(values.getAsString("city"));
                        address.setPostalCode(values.getAsString("postal_code"));
                        address.setAddress(values.getAsString("address"));
                        // addItem appends at the end, while onCreate loads rows newest first, so
                        // the new address sits at the bottom until the activity reloads.
                        adapter.addItem(address);
                        findViewById(R.id.empty).setVisibility(View.GONE);
                        dialog.dismiss();
                    } else
                    {
                        // With no adapter, the activity restarts so onCreate builds the list from
                        // the table. The "add" extra is set to false so the restarted activity
                        // does not open the sheet again.
                        startActivity(getIntent().putExtra("add",false));
                        finish();
                    }
                }
            }
        });
        dialog.setContentView(dialogView);
        // The sheet's size is known only once it is shown. Setting the peek height to the content
        // height makes the sheet open at full height instead of partly collapsed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface d)
            {
                BottomSheetDialog sheetDialog = (BottomSheetDialog) d;
                // design_bottom_sheet is the Material library's id for the sheet container; if it
                // is missing, the default peek height stays.
                FrameLayout sheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
                if(sheet != null)
                {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
                    behavior.setPeekHeight(dialogView.getHeight());
                }
                dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        d.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Fetches the provinces and cities for the add sheet, stores them and then opens the sheet.
     */
    private void loadRegions()
    {
        // Not cancelable, so the user cannot act until the request returns through onSuccess or
        // onError, both of which dismiss it.
        final LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        loading.show();
        // Starts from the repository's base parameters; the "regional" request is added as the
        // first entry of the requests array.
        Map params = repository.buildRequestParams();
        params.put("requests[0]","regional");
        new ApiRequester(this).request(repository.buildApiUrl("get"),params,new ApiRequester.ApiCallback()
        {
            @Override
            public void onSuccess(String result)
            {
                loading.dismiss();
                try
                {
                    JSONObject object = new JSONObject(result);
                    // Success is checked at two levels: the whole response, then the "regional"
                    // entry inside it. Each failure shows its own message.
                    if(!object.getBoolean("success"))
                    {
                        AppToast.makeToast(context,object.getString("message"),Toast.LENGTH_SHORT,AppToast.TYPE_ERROR).show();
                    } else if(!object.getJSONObject("regional").getBoolean("success"))
                    {
                        AppToast.makeToast(context,object.getJSONObject("regional").getString("message"),Toast.LENGTH_SHORT,AppToast.TYPE_ERROR).show();
                    } else
                    {
                        repository.setRegionalList(object.getJSONObject("regional").getJSONArray("results"));
                        // The list is read back after storing it, and the sheet opens only if it
                        // is not empty. An empty result therefore ends here instead of calling
                        // showAddDialog, which would fetch again.
                        if(!repository.getRegionalList().isEmpty())
                        {
                            showAddDialog();
                        }
                    }
                } catch (JSONException e)
                {
                    // Raised when the body is not JSON or lacks an expected key; its message is
                    // shown as an error toast.
                    AppToast.makeToast(context,e.getMessage(),Toast.LENGTH_SHORT,AppToast.TYPE_ERROR).show();
                }
            }

            @Override
            public void onError(String message)
            {
                loading.dismiss();
                AppToast.makeToast(context,message,Toast.LENGTH_SHORT,AppToast.TYPE_ERROR).show();
            }
        });
    }

    /**
     * Wires swipe-to-delete for the list. It is attached only when onCreate built a list.
     */
    private void attachSwipeToDelete(RecyclerView recyclerView)
    {
        // 0 disables drag; swiping either left or right deletes.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0,ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT)
        {
            @Override
            public void onChildDraw(Canvas canvas, RecyclerView rv, RecyclerView.ViewHolder vh, float dX, float dY, int actionState, boolean isCurrentlyActive)
            {
                // Paints the danger-colored background and delete icon behind the row. The row
                // itself is then drawn by the default implementation.
                RecyclerViewSwipeDecorator helper = new RecyclerViewSwipeDecorator.Builder(context,canvas,rv,vh,dX,dY,actionState,isCurrentlyActive)
                                               .addBackgroundColor(ContextCompat.getColor(context,R.color.danger))
                                               .addActionIcon(R.drawable.ic_delete_forever_white_24dp)
                                               .create();
                helper.decorate();
                super.onChildDraw(canvas,rv,vh,dX,dY,actionState,isCurrentlyActive);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder vh, int direction)
            {
                // The position is captured at swipe time; Undo puts the item back at this same
                // index.
                final int position = vh.getAdapterPosition();
                final Address address = adapter.getItem(position);
                // The item leaves the list at once, but its table row stays until the Snackbar is
                // dismissed without Undo.
                adapter.removeItem(position);
                final Snackbar snackbar = Snackbar.make(vh.itemView,R.string.shipping_address_deleted,Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.cancel,new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Clicking the action also dismisses the Snackbar. Resetting the id here
                        // first makes onDismissed skip the delete.
                        pendingDeleteId = 0;
                        adapter.restoreItem(position,address);
                    }
                });
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>()
                {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event)
                    {
                        super.onDismissed(transientBottomBar,event);
                        // Runs for every dismissal, whether by timeout, swipe or action, and
                        // deletes only if the id was not cleared by Undo.
                        if(pendingDeleteId != 0)
                        {
                            // The id is an int, so concatenating it gives a where clause such as
                            // "id=7".
                            database.delete("shipping_address","id=" + pendingDeleteId,null);
                            // Once the last row is gone, the empty view is shown again.
                            if(Long.compare(DatabaseUtils.queryNumEntries(database,"shipping_address"),0) == 0)
                            {
                                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onShown(Snackbar transientBottomBar)
                    {
                        super.onShown(transientBottomBar);
                        // The pending id is set when the Snackbar appears, not when the row is
                        // swiped.
                        pendingDeleteId = address.getId();
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target)
            {
                // Rows cannot be reordered; this callback is used only for swipes.
                return false;
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }

    /**
     * Asks for confirmation, then empties the table and restarts the activity so the list and the
     * empty view are rebuilt from the database.
     */
    private void confirmDeleteAll()
    {
        DialogInterface.OnClickListener handleYes = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                database.delete("shipping_address",null,null);
                AppToast.makeToast(context,getString(R.string.shipping_address_deleted),Toast.LENGTH_SHORT,AppToast.TYPE_SUCCESS).show();
                // Restarts with the same intent, which keeps its extras, including "add".
                startActivity(getIntent());
                finish();
            }
        };
        DialogInterface.OnClickListener handleNo = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //No action
            }
        };
        new MaterialAlertDialogBuilder(context).setTitle(R.string.delete_all).setMessage(getString(R.string.confirm_message_1)).setPositiveButton(R.string.yes,handleYes).setNegativeButton(R.string.no,handleNo).show();
    }

    private void showInfoDialog()
    {
        new MaterialAlertDialogBuilder(context).setTitle(R.string.informations).setMessage(getString(R.string.shipping_address_info)).setPositiveButton(R.string.close,new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //No action
            }
        }).show();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Uses the same fade as onCreate for leaving.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        setContentView(R.layout.shipping_address_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;
        repository = ConfigManager.getInstance(this);
        // This single handle is used for inserts and deletes as well as reads.
        database = new AppDatabaseHelper(context).getReadableDatabase();
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setColorFilter(Color.WHITE);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The limit is checked against the table on each tap. With 50 rows the warning
                // shows, with "{MAX}" replaced by "50"; with 49 rows the sheet opens.
                long count = DatabaseUtils.queryNumEntries(database,"shipping_address");
                final int DATA_LIMIT = 50;
                if(Long.compare(count,DATA_LIMIT) >= 0)
                {
                    AppToast.makeToast(context,getString(R.string.shipping_address_error_max).replace("{MAX}",String.valueOf(DATA_LIMIT)),Toast.LENGTH_SHORT,AppToast.TYPE_WARNING).show();
                } else
                {
                    showAddDialog();
                }
            }
        });
        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        long count = DatabaseUtils.queryNumEntries(database,"shipping_address");
        // With no rows, only the empty view is shown: no layout manager, adapter or swipe helper
        // is set, and adapter stays null.
        if(Long.compare(count,0) == 0)
        {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        } else
        {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            adapter = new AddressAdapter();
            recyclerView.setAdapter(adapter);
            attachSwipeToDelete(recyclerView);
            // Newest rows come first because ids are read in descending order.
            Cursor cursor = database.rawQuery("select * from shipping_address order by id desc",null);
            // Walks the cursor by its count, starting from moveToFirst; each row becomes an
            // Address appended in cursor order.
            int itemCount = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < itemCount; i++)
            {
                Address data = new Address();
                data.setId(cursor.getInt(cursor.getColumnIndex("id")));
                data.setName(cursor.getString(cursor.getColumnIndex("name")));
                data.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                data.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
                data.setProvince(cursor.getString(cursor.getColumnIndex("province")));
                data.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
                data.setCity(cursor.getString(cursor.getColumnIndex("city")));
                data.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
                data.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                adapter.addItem(data);
                cursor.moveToNext();
            }
            cursor.close();
        }
        // Set by the caller to open the add sheet right after the list is built; the restart after
        // a save clears it.
        if(getIntent().getBooleanExtra("add",false))
        {
            showAddDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Both items are added in code and always stay in the overflow menu.
        MenuItem menuItem = menu.add(R.string.delete_all);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                confirmDeleteAll();
                return true;
            }
        });
        menuItem = menu.add(R.string.informations);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        menuItem.setIcon(R.drawable.ic_delete_forever_white_24dp);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                showInfoDialog();
                return true;
            }
        });
        // Returns the superclass result so the menu is shown as usual.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Keeps the Address objects in memory in display order. A position passed to its methods
     * indexes items directly.
     */
    class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder>
    {
        ArrayList<Address> items = new ArrayList<>();

        @Override
        public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shipping_address_list2,parent,false);
            return new AddressViewHolder(view);
        }

        public void addItem(Address item)
        {
            items.add(item);
            // After the append, the new item's position is the last index, size - 1.
            notifyItemInserted(getItemCount() - 1);
        }

        public void removeItem(int position)
        {
            items.remove(position);
            notifyItemRemoved(position);
            // Rows after the removed one rebind, so click handlers that captured positions at bind
            // time get their new positions. For example, removing position 1 of 4 rebinds the rows
            // now at 1 and 2.
            notifyItemRangeChanged(position,items.size());
        }

        public void restoreItem(int position, Address item)
        {
            items.add(position,item);
            notifyItemInserted(position);
            // Rows after the restored one rebind, as after a removal, so their menu positions stay
            // right.
            notifyItemRangeChanged(position,items.size());
        }

        public Address getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(AddressViewHolder holder, int position)
        {
            bindItem(holder,position);
        }

        /**
         * The popup's delete action captures position at bind time. It stays right only because
         * removeItem and restoreItem rebind the rows after the change.
         */
        public void bindItem(AddressViewHolder holder, final int position)
        {
            final Address address = items.get(position);
            holder.receiverName.setText(address.getName());
            holder.phoneNumber.setText(address.getPhone());
            // Formats the address as "street, city, province postal code", with a space before the
            // postal code and commas elsewhere.
            StringBuilder fullAddress = new StringBuilder();
            fullAddress.append(address.getAddress()).append(", ");
            fullAddress.append(address.getCity()).append(", ");
            fullAddress.append(address.getProvince()).append(" ");
            fullAddress.append(address.getPostalCode());
            holder.addressText.setText(fullAddress.toString());
            holder.menuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PopupMenu popupMenu = new PopupMenu(context,view);
                    MenuItem item = popupMenu.getMenu().add(R.string.delete);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem mi)
                        {
                            // Same deferred delete as a swipe: the item leaves the list now and
                            // the table row goes when the Snackbar is dismissed.
                            removeItem(position);
                            final Snackbar snackbar = Snackbar.make(holder.itemView,R.string.shipping_address_deleted,Snackbar.LENGTH_LONG);
                            snackbar.setAction(R.string.cancel,new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    pendingDeleteId = 0;
                                    // adapter is the same instance as this adapter, so the item
                                    // returns at its bind-time position.
                                    adapter.restoreItem(position,address);
                                }
                            });
                            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>()
                            {
                                @Override
                                public void onDismissed(Snackbar transientBottomBar, int event)
                                {
                                    super.onDismissed(transientBottomBar,event);
                                    if(pendingDeleteId != 0)
                                    {
                                        database.delete("shipping_address","id=" + pendingDeleteId,null);
                                        if(Long.compare(DatabaseUtils.queryNumEntries(database,"shipping_address"),0) == 0)
                                        {
                                            findViewById(R.id.empty).setVisibility(View.VISIBLE);
                                        }
                                    }
                                }

                                @Override
                                public void onShown(Snackbar transientBottomBar)
                                {
                                    super.onShown(transientBottomBar);
                                    // Marks the row as pending only once the Snackbar is visible,
                                    // as the swipe path does.
                                    pendingDeleteId = address.getId();
                                }
                            });
                            snackbar.setActionTextColor(Color.YELLOW);
                            snackbar.show();
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }

        /**
         * Looks up the row's text views and menu button once, so binding only sets their values.
         */
        class AddressViewHolder extends RecyclerView.ViewHolder
        {
            private TextView receiverName, phoneNumber, addressText;
            private ImageButton menuButton;

            AddressViewHolder(View itemView)
            {
                super(itemView);
                receiverName = itemView.findViewById(R.id.shippingReceiver);
                phoneNumber = itemView.findViewById(R.id.shippingPhone);
                addressText = itemView.findViewById(R.id.shippingAddress);
                menuButton = itemView.findViewById(R.id.button);
            }
        }
    }
}
