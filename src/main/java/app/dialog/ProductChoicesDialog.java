/*
 * Presents server-supplied product options in a bottom sheet as a single-choice list and submits
 * the chosen option for a transaction. show() builds the list and labels from the JSON given to
 * the constructor and wires the buttons once the sheet appears. The positive button calls
 * submitOrder, which shows a loading dialog and posts to the url from that JSON with
 * PurchaseResponseHandler as the callback. The handler reads progressDialog and bottomSheetDialog
 * directly and may call submitOrder again, so those fields are package-visible and shared between
 * the two classes.
 */
package app.dialog;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;

import app.network.ApiRequester;
import app.network.AppToast;

import app.widget.LoadingDialog;

import web.id.isipulsa.appkita.R;

public class ProductChoicesDialog {

	final Activity activity;
	/**
	 * Sent with every order as the transaction_id parameter.
	 */
	private final int transactionId;
	/**
	 * Keys read from this object: items, title, url, button.order_negative and
	 * button.order_positive, plus the optional message and button.show_list.
	 */
	private final JSONObject data;
	/**
	 * Non-null from the first submitOrder until dismissProgress runs; PurchaseResponseHandler
	 * drops any response that arrives while it is null.
	 */
	LoadingDialog progressDialog;
	BottomSheetDialog bottomSheetDialog;

	public ProductChoicesDialog(final Activity activity,
								final int transactionId,
								final JSONObject data) {
		this.activity = activity;
		this.transactionId = transactionId;
		this.data = data;
	}

	/**
	 * An existing loading dialog is reused, so repeated submissions from the handler's retry do
	 * not create a new dialog each time.
	 */
	final void submitOrder(final String url,
						   final ChoicesAdapter.Choice item) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog.LoadingDialogBuilder(activity)
					.setMessage(activity.getString(R.string.processing))
					.setCancelable(false)
					.build();
		}
		// On a retry the dialog is still showing, so show() is skipped.
		if (!progressDialog.isShowing())
			progressDialog.show();

		ConfigManager config = ConfigManager.getInstance(activity);

		Map<String, String> params = config.buildRequestParams();
		params.put("transaction_id", String.valueOf(transactionId));
		// Only the selected choice's id is sent, together with the transaction id.
		params.put("id", item.getId());

		new ApiRequester(activity)
				.request(url, params, new PurchaseResponseHandler(this, config, url, item));
	}

	/**
	 * Falls back to a fixed label when the data has no button.show_list.
	 */
	public String getShowListText() {
		try {
			return data.getJSONObject("button").getString("show_list");
		} catch (JSONException e) {
			return "TAMPILKAN DAFTAR";
		}
	}

	/**
	 * Stays true after the handler merely dismisses the loading dialog; only dismissProgress makes
	 * it false again.
	 */
	public boolean isLoading() {
		return progressDialog != null;
	}

	/**
	 * Throws JSONException before the sheet is shown if items, title or the two button labels are
	 * missing or of the wrong type.
	 */
	public ProductChoicesDialog show() throws JSONException {
		View view = View.inflate(activity, R.layout.product_choices_dialog, null);

		RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
		ChoicesAdapter adapter = new ChoicesAdapter();
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		// A row click toggles its selection through selectItem.
		adapter.setItemClickListener(adapter::selectItem);

		JSONArray items = data.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			ChoicesAdapter.Choice item = new ChoicesAdapter.Choice();
			item.setId(o.getString("id"));
			item.setName(o.getString("name"));
			// Each item must have id, name, description and price keys, or getString throws out of
			// show(); the description may still be an empty string.
			item.setDescription(o.getString("description"));
			item.setPrice(o.getString("price"));
			adapter.addItem(item);
		}

		((TextView) view.findViewById(R.id.title)).setText(data.getString("title"));
		// The message is optional. On Android N and later the HTML is parsed with the legacy mode
		// flag, and on older versions with the one-argument call.
		if (data.has("message") && !data.getString("message").isEmpty()) {
			final TextView message = view.findViewById(R.id.message);
			message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
					Html.fromHtml(data.getString("message"),
							Html.FROM_HTML_MODE_LEGACY) :
					Html.fromHtml(data.getString("message")));
			message.setVisibility(View.VISIBLE);
		}
		MaterialButton negativeButton = view.findViewById(R.id.sButton2);
		negativeButton.setText(data.getJSONObject("button").getString("order_negative"));
		MaterialButton positiveButton = view.findViewById(R.id.sButton1);
		positiveButton.setText(data.getJSONObject("button").getString("order_positive"));

		bottomSheetDialog = new BottomSheetDialog(activity);
		bottomSheetDialog.setContentView(view);
		// The buttons are wired only once the sheet is shown. Setting the peek height to the
		// content's measured height lets the whole content show without dragging the sheet up.
		bottomSheetDialog.setOnShowListener(dialog -> {
			FrameLayout sheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
			if (sheet != null) {
				BottomSheetBehavior.from(sheet).setPeekHeight(view.getHeight());
			}
			negativeButton.setOnClickListener(v -> bottomSheetDialog.dismiss());
			try {
				// If url is missing, the positive button gets no listener and the parse error is
				// shown as a toast.
				final String url = data.getString("url");
				positiveButton.setOnClickListener(v -> {
					ChoicesAdapter.Choice item = adapter.getSelectedItem();
					// With nothing selected no request is made; the user only sees an error toast.
					if (item == null) {
						AppToast.makeToast(activity,
								"Silakan pilih item terlebih dahulu!",
								Toast.LENGTH_SHORT,
								AppToast.TYPE_ERROR).show();
					} else {
						ProductChoicesDialog.this.submitOrder(url, item);
					}
				});
			} catch (JSONException e) {
				AppToast.makeToast(activity, e.getMessage(), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
			}
		});

		bottomSheetDialog.show();

		return this;
	}

	public boolean isShowing() {
		return bottomSheetDialog != null && bottomSheetDialog.isShowing();
	}

	public void dismiss() {
		if (bottomSheetDialog != null) {
			bottomSheetDialog.dismiss();
		}
	}

	/**
	 * Clearing the field as well as closing the dialog makes isLoading false and causes
	 * PurchaseResponseHandler to ignore later responses, which also stops its retry.
	 */
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Holds the list of choices, with at most one selected at a time; the selection is kept in
	 * each Choice's selected flag rather than in a separate index.
	 */
	static class ChoicesAdapter extends RecyclerView.Adapter {

		ArrayList<Choice> items = new ArrayList<>();
		ChoicesAdapter.OnChoiceClickListener itemClickListener;

		public void addItem(Choice item) {
			items.add(item);
			// Only the new row is notified, so it is inserted without rebinding the others.
			notifyItemInserted(items.size() - 1);
		}

		/**
		 * Linear scan that returns the first selected choice, or null when none is selected.
		 */
		public Choice getSelectedItem() {
			for (int i = 0; i < items.size(); i++) {
				Choice c = items.get(i);
				if (c.isSelected())
					return c;
			}
			return null;
		}

		@Override
		public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.product_choices_list_item,
							parent,
							false);
			return new ChoiceViewHolder(v);
		}

		/**
		 * A selected row uses the primary colour for the stroke, icon and divider and shows its
		 * HTML description if it has one. An unselected row uses gray and hides its body.
		 */
		public void bindItem(final ChoiceViewHolder holder, final int position) {
			Choice item = items.get(position);
			holder.nameText.setText(item.getName());
			holder.priceText.setText(item.getPrice());
			int color;
			MaterialCardView card = (MaterialCardView) holder.itemView;
			if (item.isSelected()) {
				color = holder.itemView.getContext().getResources().getColor(R.color.colorPrimary);
				card.setStrokeColor(color);
				if (item.getDescription() != null && !item.getDescription().isEmpty()) {
					holder.descriptionText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
							? Html.fromHtml(item.getDescription(),
							Html.FROM_HTML_MODE_LEGACY)
							: Html.fromHtml(item.getDescription()));
					holder.bodyLayout.setVisibility(View.VISIBLE);
				} else {
					holder.descriptionText.setText("");
					holder.bodyLayout.setVisibility(View.GONE);
				}
			} else {
				color = holder.itemView.getContext().getResources().getColor(R.color.gray);
				card.setStrokeColor(color);
				holder.descriptionText.setText("");
				holder.bodyLayout.setVisibility(View.GONE);
			}
			holder.iconView.setImageTintList(ColorStateList.valueOf(color));
			holder.dividerView.setBackgroundColor(color);
			if (itemClickListener != null) {
				// The click reports the position this row was bound with.
				holder.itemView.setOnClickListener(view -> itemClickListener.onItemClick(position));
			}
		}

		public void setItemClickListener(OnChoiceClickListener listener) {
			itemClickListener = listener;
		}

		// Clears the current selection; selects the clicked item unless it was the one already selected.
		public void selectItem(final int position) {
			// selectedPosition stays Integer.MAX_VALUE when nothing was selected, and that never
			// equals a valid position. Example: with item 2 selected, clicking 2 leaves nothing
			// selected, while clicking 4 clears 2 and selects 4.
			int i, selectedPosition = Integer.MAX_VALUE;
			Choice item;
			for (i = 0; i < items.size(); i++) {
				item = items.get(i);
				if (item.isSelected()) {
					item.setSelected(false);
					items.set(i, item);
					notifyItemChanged(i);
					selectedPosition = i;
				}
			}
			if (selectedPosition != position) {
				item = items.get(position);
				item.setSelected(true);
				items.set(position, item);
				notifyItemChanged(position);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The cast holds because onCreateViewHolder only ever returns a ChoiceViewHolder.
			bindItem((ChoiceViewHolder) holder, position);
		}

		static class ChoiceViewHolder extends RecyclerView.ViewHolder {

			private final TextView nameText;
			private final TextView priceText;
			private final ImageView iconView;
			private final LinearLayout bodyLayout;
			private final TextView descriptionText;
			private final View dividerView;

			ChoiceViewHolder(View itemView) {
				super(itemView);
				nameText = itemView.findViewById(R.id.name);
				priceText = itemView.findViewById(R.id.price);
				iconView = itemView.findViewById(R.id.icon);
				bodyLayout = itemView.findViewById(R.id.body);
				dividerView = itemView.findViewById(R.id.divider);
				descriptionText = itemView.findViewById(R.id.description);
			}
		}

		interface OnChoiceClickListener {
			void onItemClick(int position);
		}

		/**
		 * Value holder for one option; selected defaults to false, so a newly added choice starts
		 * unselected.
		 */
		static class Choice {

			private String id;
			private String name;
			private String description;
			private String price;
			private boolean selected;

			public String getDescription() {
				return description;
			}

			public String getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public String getPrice() {
				return price;
			}

			public boolean isSelected() {
				return selected;
			}

			public void setDescription(String description) {
				this.description = description;
			}

			public void setId(String id) {
				this.id = id;
			}

			public void setName(String name) {
				this.name = name;
			}

			public void setPrice(String price) {
				this.price = price;
			}

			public void setSelected(boolean selected) {
				this.selected = selected;
			}
		}
	};
}
