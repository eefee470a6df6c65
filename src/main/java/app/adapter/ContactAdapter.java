/*
 * Keeps two lists: allItems, the full set in insertion order, and visibleItems, the rows shown,
 * which publishResults replaces with a filtered subset. Each mutator changes both lists but
 * signals positions in visibleItems only. updateItem, removeItem and insertItem find the matching
 * entry in allItems through indexOf or remove(Object), so they match by equals. Selection mode is
 * a flag read at bind time, so toggling it rebinds every row.
 */
package app.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.config.Contact;

import web.id.isipulsa.appkita.R;

/**
 * Rows of contacts (phone book, favorites, or banks and branches in SendMoneyFragment). A null
 * item is the loading footer shown while the next page is fetched. The filter narrows the rows by
 * name or number; positions given to the listeners are positions in the rows shown.
 */
public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    public interface OnItemClickListener {
        void onItemClick(int position, Contact contact);
    }

    private static final int TYPE_ITEM = 0, TYPE_FOOTER = 1;

    /**
     * Source for every filter run; after filtering it may hold entries that visibleItems does not.
     */
    private final ArrayList<Contact> allItems;
    private ArrayList<Contact> visibleItems;
    private OnItemClickListener clickListener, longClickListener;
    private boolean selectionMode;

    public ContactAdapter() {
        this(new ArrayList<>(), null);
    }

    /**
     * Both lists are new ArrayLists built from contacts, so adding to or removing from the passed
     * list later does not change the adapter. The raw parameter type is why the unchecked warning
     * is suppressed.
     */
    @SuppressWarnings("unchecked")
    public ContactAdapter(ArrayList contacts, OnItemClickListener listener) {
        this.allItems = new ArrayList<>(contacts);
        this.visibleItems = new ArrayList<>(allItems);
        this.clickListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemClickListener listener) {
        this.longClickListener = listener;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Appends to both lists without checking the current query, so while a filter is active the
     * new contact shows until the next filter run. Passing null appends the loading footer.
     */
    public void addItem(Contact contact) {
        allItems.add(contact);
        visibleItems.add(contact);
        notifyItemInserted(visibleItems.size() - 1);
    }

    /**
     * Each list's last entry is checked on its own. A non-empty query drops the null footer from
     * the shown rows while allItems still ends with it, whereas an empty query keeps it in both.
     */
    public void removeLoadingFooter() {
        int last = visibleItems.size() - 1;
        if (last >= 0 && visibleItems.get(last) == null) {
            visibleItems.remove(last);
            notifyItemRemoved(last);
        }
        if (!allItems.isEmpty() && allItems.get(allItems.size() - 1) == null) {
            allItems.remove(allItems.size() - 1);
        }
    }

    public void clear() {
        allItems.clear();
        visibleItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions give null, including RecyclerView.NO_POSITION (-1) from an unbound
     * holder; the footer row also gives null. The click handlers rely on this to ignore such taps.
     */
    public Contact getItem(int position) {
        if (position < 0 || position >= visibleItems.size()) return null;
        return visibleItems.get(position);
    }

    /**
     * The first allItems entry equal to the old contact is replaced; if none matches, only the
     * shown row changes.
     */
    public void updateItem(int position, Contact contact) {
        if (position < 0 || position >= visibleItems.size()) return;
        int index = allItems.indexOf(visibleItems.get(position));
        if (index >= 0) allItems.set(index, contact);
        visibleItems.set(position, contact);
        notifyItemChanged(position);
    }

    public void removeItem(int position) {
        if (position < 0 || position >= visibleItems.size()) return;
        // ArrayList.remove(Object) drops the first equal entry from allItems.
        allItems.remove(visibleItems.remove(position));
        notifyItemRemoved(position);
    }

    public void insertItem(int position, Contact contact) {
        // Clamps into 0..size: -3 becomes 0, and 9 with five rows becomes 5, which appends.
        position = Math.max(0, Math.min(position, visibleItems.size()));
        // In the full list the contact goes before the row that now holds its place.
        int index = position < visibleItems.size() ? allItems.indexOf(visibleItems.get(position)) : -1;
        // With shown rows [A, C] and allItems [A, B, C], inserting X at 1 finds C at index 2,
        // giving allItems [A, B, X, C] and shown rows [A, X, C].
        if (index >= 0) allItems.add(index, contact);
        else allItems.add(contact);
        visibleItems.add(position, contact);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return visibleItems.get(position) == null ? TYPE_FOOTER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            return new FooterHolder(inflater.inflate(R.layout.contact_list_footer, parent, false));
        }
        return new ContactHolder(inflater.inflate(R.layout.contact_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ContactHolder)) return;
        ContactHolder h = (ContactHolder) holder;
        Contact contact = visibleItems.get(position);
        String name = contact.getName() != null ? contact.getName() : "";
        h.name.setText(name);

        // The number wins. A row without one, such as a bank, shows its description, and the line
        // is hidden when both are missing or empty.
        String detail = contact.getNumber() != null ? contact.getNumber() : contact.getDescription();
        h.number.setText(detail);
        h.number.setVisibility(detail == null || detail.isEmpty() ? View.GONE : View.VISIBLE);

        // Cleared first so a recycled holder does not keep the previous contact's picture;
        // hasPhoto then reflects only this contact. An icon resource takes priority over a photo
        // URI.
        h.photo.setImageDrawable(null);
        if (contact.getIconResId() != 0) {
            h.photo.setImageResource(contact.getIconResId());
        } else if (contact.getPhoto() != null && !contact.getPhoto().isEmpty()) {
            h.photo.setImageURI(Uri.parse(contact.getPhoto()));
        }
        boolean hasPhoto = h.photo.getDrawable() != null;
        h.photo.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
        h.initial.setVisibility(hasPhoto ? View.GONE : View.VISIBLE);
        // The first character is uppercased, and an empty name shows "#".
        h.initial.setText(name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase());

        h.check.setVisibility(selectionMode && contact.isSelected() ? View.VISIBLE : View.GONE);
        h.itemView.setActivated(selectionMode && contact.isSelected());

        h.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind, so it stays right
            // after inserts and removals.
            int pos = h.getAdapterPosition();
            Contact c = getItem(pos);
            if (clickListener != null && c != null) clickListener.onItemClick(pos, c);
        });
        h.itemView.setOnLongClickListener(v -> {
            int pos = h.getAdapterPosition();
            Contact c = getItem(pos);
            // Returning false without a listener leaves the long press unconsumed.
            if (longClickListener == null || c == null) return false;
            longClickListener.onItemClick(pos, c);
            return true;
        });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The query is lowercased and trimmed, so " 0812 " becomes "0812". Names match
                // case-insensitively as substrings, while numbers are searched as stored. An empty
                // query keeps every entry, including the null footer.
                String query = charSequence.toString().toLowerCase().trim();
                ArrayList<Contact> list = new ArrayList<>();
                for (Contact item : allItems) {
                    if (query.isEmpty()) {
                        list.add(item);
                    } else if (item != null && ((item.getName() != null && item.getName().toLowerCase().contains(query))
                            || (item.getNumber() != null && item.getNumber().contains(query)))) {
                        list.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = list;
                results.count = list.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                // The whole row list is swapped, so earlier positions no longer apply; that is why
                // every row is rebound.
                visibleItems = (ArrayList<Contact>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ContactHolder extends RecyclerView.ViewHolder {
        final ImageView photo, check;
        final TextView initial, name, number;

        ContactHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.photo);
            check = view.findViewById(R.id.check);
            initial = view.findViewById(R.id.initial);
            name = view.findViewById(R.id.name);
            number = view.findViewById(R.id.number);
        }
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(View view) {
            super(view);
        }
    }
}
