/*
 * Drives a send-money form. onCreateView inflates the form once and requests account data, and
 * AccountLoadCallback fills the fee, the limits, the bank and branch maps, and then calls
 * setupListeners. The submit button validates the input and sends a check request; its reply opens
 * a confirmation, then a password dialog, and finally the send request. One params map travels
 * through check, retry, confirmation and send, gaining keys at each step, and results go to the
 * Listener.
 */
package app.history;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.widget.LoadingDialog;

import app.adapter.ContactAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.dialog.AlertBuilder;
import app.dialog.ErrorDialogs;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;
import app.config.Contact;

import app.network.ApiRequester;
import app.network.AppToast;

import web.id.isipulsa.appkita.R;

public class SendMoneyFragment extends Fragment {
	Activity activity;
	View root;
	/**
	 * fee is the base fee added to each bank's own fee, while min and max bound the typed amount
	 * without fees. All three stay null until a load returns send-money results.
	 */
	Long fee, minAmount, maxAmount;
	ConfigManager config;
	/**
	 * banks maps a bank code to an object with name, fee and status; branches maps a branch id to
	 * its name.
	 */
	JSONObject banks, branches;
	private AutoCompleteTextView bankInput, branchInput;
	private TextInputEditText accountNumberInput;
	private List branchBankCodes;
	private ApiRequester client;
	/**
	 * Both stay null until picked, and picking a new bank does not clear an earlier branch.
	 */
	private String selectedBankCode, selectedBranch;
	private TextView feeText;
	/**
	 * Holds only the last picker sheet shown, which a pick or a field tap dismisses.
	 */
	private BottomSheetDialog bottomSheet;
	private EditText amountInput;
	/**
	 * Created lazily and shared by the check and send requests and their callbacks.
	 */
	LoadingDialog progressDialog;
	/**
	 * Zero until the account load, and refreshed from the reply after each send.
	 */
	long balance = 0;
	// Picasso keeps its targets weakly, so the "powered by" target is held here until it loads.
	com.squareup.picasso.Target poweredByTarget;
	
	/**
	 * May be null; every call site checks it first.
	 */
	Listener listener;
	
	/**
	 * onAttach later replaces the stored activity with the attached one.
	 */
	public SendMoneyFragment(Activity act) {
		activity = act;
	}
	
	/** The system recreates the fragment (rotation, process restore) with this one; onAttach gives it its activity. */
	public SendMoneyFragment() {
		this(null);
	}
	
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		activity = requireActivity();
	}
	
	/**
	 * Picking a bank records its code, clears the branch error and shows the total fee. The total
	 * is the bank fee plus the base fee, so 2500 + 1000 shows 3500; the dot3 string is shown if
	 * the bank entry cannot be read. It also toggles the branch field, fills the bank field and
	 * closes the sheet. Each edit of the filter field narrows the list.
	 */
	private void setupBankList(EditText filterView, RecyclerView rv, ArrayList contacts) {
		ContactAdapter adapter = new ContactAdapter(contacts, (int position, Contact c) -> {
			selectedBankCode = c.getId();
			// The text field sits two levels under its TextInputLayout, so the layout is reached
			// with two getParent calls.
			TextInputLayout parent = (TextInputLayout) branchInput.getParent().getParent();
			parent.setErrorEnabled(false);
			
			try {
				feeText.setText(config.formatCurrency(banks.getJSONObject(c.getId()).getLong("fee") + fee));
			} catch(JSONException ex) {
				feeText.setText(R.string.dot3);
			}
			
			// the branch field is only shown for banks that need a branch
			if(branchBankCodes.contains(c.getId())) {
				parent.setVisibility(View.VISIBLE);
			} else {
				parent.setVisibility(View.GONE);
			}
			
			bankInput.setText(c.getName());
			if(bankInput.isFocused()) bankInput.setSelection(c.getName().length());
			if(bottomSheet != null) bottomSheet.dismiss();
		});
		
		filterView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				adapter.getFilter().filter(s.toString());
			}
		});
		
		rv.setLayoutManager(new LinearLayoutManager(activity));
		rv.setItemAnimator(new DefaultItemAnimator());
		rv.setAdapter(adapter);
	}
	
	/**
	 * Same wiring as setupBankList, but a pick only records the branch id, fills the branch field
	 * and closes the sheet.
	 */
	private void setupBranchList(EditText filterView, RecyclerView rv, ArrayList contacts) {
		ContactAdapter adapter = new ContactAdapter(contacts, (int position, Contact c) -> {
			selectedBranch = c.getId();
			branchInput.setText(c.getName());
			if(branchInput.isFocused()) branchInput.setSelection(c.getName().length());
			if(bottomSheet != null) bottomSheet.dismiss();
		});
		
		filterView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				adapter.getFilter().filter(s.toString());
			}
		});
		
		rv.setLayoutManager(new LinearLayoutManager(activity));
		rv.setItemAnimator(new DefaultItemAnimator());
		rv.setAdapter(adapter);
	}
	
	/**
	 * Does nothing while banks or branches is null, so it must run after AccountLoadCallback has
	 * set them.
	 */
	final void setupListeners() {
		if(banks == null || branches == null) return;
		
		amountInput.requestFocus();
		amountInput.addTextChangedListener(createAmountWatcher());
		
		// A tap opens the bank sheet only while the dropdown popup is showing, and otherwise
		// closes any open sheet; the end icon opens the sheet on every tap.
		bankInput.setOnClickListener(v -> {
			if(bankInput.isPopupShowing()) {
				try {
					showBankPicker();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(bottomSheet != null) {
				bottomSheet.dismiss();
			}
		});
		
		((TextInputLayout) bankInput.getParent().getParent()).setEndIconOnClickListener(v -> {
			try {
				showBankPicker();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
		
		branchInput.setOnClickListener(v -> {
			if(branchInput.isPopupShowing()) {
				try {
					showBranchPicker();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(bottomSheet != null) {
				bottomSheet.dismiss();
			}
		});
		
		((TextInputLayout) branchInput.getParent().getParent()).setEndIconOnClickListener(v -> {
			try {
				showBranchPicker();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
		
		root.findViewById(R.id.button).setOnClickListener(v -> {
			boolean errorExist = false;
			// Non-digits are stripped, so a formatted 1.500.000 becomes 1500000.
			String amount = amountInput.getText().toString().replaceAll("[^\\d]", "");
			String accountNumber = accountNumberInput.getText().toString().replaceAll("[^\\d]", "");
			TextInputLayout bankLayout = (TextInputLayout) bankInput.getParent().getParent();
			TextInputLayout branchLayout = (TextInputLayout) branchInput.getParent().getParent();
			TextInputLayout accountLayout = (TextInputLayout) accountNumberInput.getParent().getParent();
			
			bankLayout.setErrorEnabled(false);
			branchLayout.setErrorEnabled(false);
			accountLayout.setErrorEnabled(false);
			
			if(amount.isEmpty()) {
				AppToast.makeToast(activity, getString(R.string.error_transfer_amount), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
				errorExist = true;
			} else {
				long amo = Long.parseLong(amount);
				long totalAmo;
				// Adds the chosen bank's fee and the base fee. For example, 100000 + 2500 + 1000
				// gives 103500, which must not exceed the balance. If no bank entry can be read,
				// the total falls back to the amount alone.
				try {
					totalAmo = amo + banks.getJSONObject(selectedBankCode).getLong("fee") + fee;
				} catch(JSONException ignored) {
					totalAmo = amo;
				}
				
				// The range check uses the amount without fees, and the balance is checked only
				// when the range passes, so at most one amount toast shows.
				if(minAmount > amo || maxAmount < amo) {
					AppToast.makeToast(activity, getString(R.string.err_send_money_2)
							.replace("{MIN}", config.formatCurrency(minAmount))
							.replace("{MAX}", config.formatCurrency(maxAmount)), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
					errorExist = true;
				} else if(totalAmo > balance) {
					AppToast.makeToast(activity, getString(R.string.err_transfer).replace("{RP}", config.formatCurrency(totalAmo)), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
					errorExist = true;
				}
			}
			
			if(selectedBankCode == null) {
				bankLayout.setError(getString(R.string.err_send_money_3));
				bankLayout.setErrorEnabled(true);
				errorExist = true;
			}
			
			// Every check runs, so all field errors show together; a branch is required only for
			// codes in branchBankCodes.
			if(selectedBankCode != null && branchBankCodes.contains(selectedBankCode) && selectedBranch == null) {
				branchLayout.setError(getString(R.string.err_send_money_4));
				branchLayout.setErrorEnabled(true);
				errorExist = true;
			}
			
			// After non-digits are stripped, the account number needs at least six digits.
			if(accountNumber.length() < 6) {
				accountLayout.setError(getString(R.string.err_send_money_5));
				accountLayout.setErrorEnabled(true);
				errorExist = true;
			}
			
			if(!errorExist) submitCheck(amount, selectedBankCode, selectedBranch, accountNumber);
		});
	}
	
	/**
	 * Shows the shared dialog and sends the check. On retry it adds the inquiry flag only if it is
	 * absent. AccountInquiryCallback closes the dialog.
	 */
	final void requestAccountInquiry(Map params, boolean retry) {
		if(progressDialog == null) {
			progressDialog = new LoadingDialog.LoadingDialogBuilder(activity)
					.setMessage(getString(R.string.processing))
					.setCancelable(false).build();
		}
		
		if(!progressDialog.isShowing()) {
			progressDialog.show();
		}
		
		if(retry && !params.containsKey("requests[send_money][get_account_inquiry]")) {
			params.put("requests[send_money][get_account_inquiry]", "1");
		}
		
		client.request(config.buildApiUrl("get"), params, new AccountInquiryCallback(this, params));
	}
	
	/**
	 * Asks for the account block and send-money info in one call; AccountLoadCallback parses the
	 * reply.
	 */
	private void loadAccount() {
		Map params = config.buildRequestParams();
		params.put("requests[0]", "account");
		params.put("requests[send_money][action]", "get");
		
		client.request(config.buildApiUrl("get"), params, new AccountLoadCallback(this));
	}
	
	/**
	 * Three sentinel names end the flow with an error showing the name with spaces, such as
	 * INVALID ACCOUNT NUMBER. Any other name is shown next to the account number in a confirmation
	 * dialog.
	 */
	final void showConfirmation(final Map params, String name) throws JSONException {
		switch(name) {
			case "INVALID_ACCOUNT_NUMBER":
			case "SUSPECTED_ACCOUNT":
			case "BLACK_LISTED":
				ErrorDialogs.showError(activity, name.replaceAll("_", " "), false);
				return;
			
			default:
				View contentView = View.inflate(activity, R.layout.sm_details, null);
				((TextView) contentView.findViewById(R.id.amount)).setText(config.formatCurrency(Long.parseLong(params.get("requests[send_money][amount]").toString())));
				((TextView) contentView.findViewById(R.id.bank)).setText(banks.getJSONObject(params.get("requests[send_money][bank]").toString()).getString("name"));
				
				// The branch row shows only when a branch was sent and the bank is in
				// branchBankCodes; otherwise the row and its divider are hidden. submitCheck
				// stores an empty string rather than null, so toString is safe to call here.
				if(!params.get("requests[send_money][branch]").toString().isEmpty() && branchBankCodes.contains(params.get("requests[send_money][bank]"))) {
					((TextView) contentView.findViewById(R.id.branch)).setText(branches.getString(params.get("requests[send_money][branch]").toString()));
				} else {
					contentView.findViewById(R.id.divider).setVisibility(View.GONE);
					contentView.findViewById(R.id.branchLayout).setVisibility(View.GONE);
				}
				
				((TextView) contentView.findViewById(R.id.accountNumber)).setText(params.get("requests[send_money][account_number]") + " - " + name);
				((TextView) contentView.findViewById(R.id.fee)).setText(config.formatCurrency(banks.getJSONObject(params.get("requests[send_money][bank]").toString()).getLong("fee") + fee));
				
				// The dialog cannot be cancelled: close dismisses it, and confirm goes on to the
				// password step with the same params.
				final AlertDialog ad = new AlertBuilder(activity).setCancelable(false).setView(contentView).create();
				
				ad.setOnShowListener(dialog -> {
					contentView.findViewById(R.id.close).setOnClickListener(view -> {
						ad.dismiss();
					});
					
					contentView.findViewById(R.id.button).setOnClickListener(v -> {
						ad.dismiss();
						showPasswordDialog(params, name);
					});
				});
				
				ad.show();
				break;
		}
	}
	
	/**
	 * Regroups the amount on every edit using the in-ID locale, for example turning 1500000 into
	 * 1.500.000, and moves the cursor to the end.
	 */
	private TextWatcher createAmountWatcher() {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The watcher detaches before setText and reattaches afterwards, because setText
				// would otherwise call it again recursively.
				amountInput.removeTextChangedListener(this);
				
				try {
					String originalString = s.toString().replaceAll("[^\\d]", "");
					DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
					decimalFormat.applyPattern("#,##0.###");
					// An empty field or a number too large for a long makes parseLong throw; the
					// exception is caught and the text stays as typed.
					String formattedString = decimalFormat.format(Long.parseLong(originalString));
					amountInput.setText(formattedString);
					amountInput.setSelection(amountInput.getText().length());
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}

				amountInput.addTextChangedListener(this);
			}
		};
	}
	
	/**
	 * Closing the dialog returns to the confirmation, and confirming with an empty password does
	 * nothing. Otherwise the password is added to the same params map before sendTransfer.
	 */
	private void showPasswordDialog(Map params, String name) {
		final View contentView = View.inflate(activity, R.layout.sm_dialog_password, null);
		TextInputEditText passwordInput = contentView.findViewById(R.id.password);
		final AlertDialog ad = new AlertBuilder(activity).setCancelable(false).setView(contentView).create();
		
		ad.setOnShowListener(dialog -> {
			contentView.findViewById(R.id.close).setOnClickListener(view -> {
				ad.dismiss();
				
				try {
					showConfirmation(params, name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			});
			
			contentView.findViewById(R.id.button).setOnClickListener(view -> {
				if(passwordInput.getText() == null || passwordInput.getText().toString().isEmpty()) return;
				
				ad.dismiss();
				params.put("requests[send_money][password]", passwordInput.getText().toString());
				sendTransfer(params);
			});
		});
		
		ad.show();
	}
	
	/**
	 * Lists only the bank entries that are objects with status OPERATIONAL, each described by a
	 * fixed text followed by its total fee.
	 */
	private void showBankPicker() throws JSONException {
		View contentView = View.inflate(activity, R.layout.contact_list_dialog, null);
		Toolbar tb = contentView.findViewById(R.id.toolbar);
		tb.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
		
		if(tb.getNavigationIcon() != null)
			tb.getNavigationIcon().setTint(getResources().getColor(R.color.black));
		
		EditText searchInput = contentView.findViewById(R.id.search);
		searchInput.setHint(R.string.search_bank);
		RecyclerView rv = contentView.findViewById(R.id.recyclerView);
		ArrayList<Contact> contacts = new ArrayList<>();
		Iterator<?> keys = banks.keys();
		
		while(keys.hasNext()) {
			String key = (String) keys.next();
			
			if(banks.get(key) instanceof JSONObject) {
				if(banks.getJSONObject(key).getString("status").equals("OPERATIONAL")) {
					Contact c = new Contact();
					c.setId(key);
					c.setName(banks.getJSONObject(key).getString("name"));
					c.setDescription("Biaya layanan " + config.formatCurrency(banks.getJSONObject(key).getLong("fee") + fee));
					c.setIconResId(R.drawable.ic_baseline_account_balance_24);
					contacts.add(c);
				}
			}
		}
		
		setupBankList(searchInput, rv, contacts);
		
		// Overwrites the field, so later picks and taps dismiss only this newest sheet.
		bottomSheet = new BottomSheetDialog(activity);
		bottomSheet.setContentView(contentView);
		bottomSheet.setCancelable(true);
		// On show, the peek height is set to the content's height and the toolbar's back arrow
		// closes the sheet.
		bottomSheet.setOnShowListener(dialog -> {
			FrameLayout parentLayout = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
			if(parentLayout != null) {
				BottomSheetBehavior<View> behaviour = BottomSheetBehavior.from(parentLayout);
				behaviour.setPeekHeight(contentView.getHeight());
			}
			
			tb.setNavigationOnClickListener(v -> dialog.dismiss());
		});
		bottomSheet.show();
	}
	
	/**
	 * Builds the same kind of sheet as showBankPicker, but lists every branch id and name with no
	 * status filter and an empty description.
	 */
	private void showBranchPicker() throws JSONException {
		View contentView = View.inflate(activity, R.layout.contact_list_dialog, null);
		Toolbar tb = contentView.findViewById(R.id.toolbar);
		tb.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
		
		if(tb.getNavigationIcon() != null)
			tb.getNavigationIcon().setTint(getResources().getColor(R.color.black));
		
		EditText searchInput = contentView.findViewById(R.id.search);
		searchInput.setHint(R.string.search_branch);
		RecyclerView rv = contentView.findViewById(R.id.recyclerView);
		ArrayList<Contact> contacts = new ArrayList<>();
		Iterator<?> keys = branches.keys();
		
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Contact c = new Contact();
			c.setId(key);
			c.setName(branches.getString(key));
			c.setDescription("");
			c.setIconResId(R.drawable.ic_baseline_pin_drop_24);
			contacts.add(c);
		}
		
		setupBranchList(searchInput, rv, contacts);
		
		bottomSheet = new BottomSheetDialog(activity);
		bottomSheet.setContentView(contentView);
		bottomSheet.setCancelable(true);
		bottomSheet.setOnShowListener(dialog -> {
			FrameLayout parentLayout = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
			if(parentLayout != null) {
				BottomSheetBehavior<View> behaviour = BottomSheetBehavior.from(parentLayout);
				behaviour.setPeekHeight(contentView.getHeight());
			}
			
			tb.setNavigationOnClickListener(v -> dialog.dismiss());
		});
		bottomSheet.show();
	}
	
	/**
	 * Starts the flow with action check and no inquiry flag. A null branch is stored as an empty
	 * string, which showConfirmation expects.
	 */
	private void submitCheck(String amount, String bankCode, String branch, String account) {
		Map params = config.buildRequestParams();
		params.put("requests[send_money][action]", "check");
		params.put("requests[send_money][amount]", amount);
		params.put("requests[send_money][bank]", bankCode);
		params.put("requests[send_money][branch]", branch == null ? "" : branch);
		params.put("requests[send_money][account_number]", account);
		requestAccountInquiry(params, false);
	}
	
	/**
	 * Reuses the confirmed params: it drops the inquiry flag, switches the action from check to
	 * send, and also asks for the account block so the reply carries the new balance.
	 */
	private void sendTransfer(Map params) {
		if(progressDialog == null) {
			progressDialog = new LoadingDialog.LoadingDialogBuilder(activity)
					.setMessage(getString(R.string.processing))
					.setCancelable(false).build();
		}
		
		if(!progressDialog.isShowing()) {
			progressDialog.show();
		}
		
		params.remove("requests[send_money][get_account_inquiry]");
		params.remove("requests[send_money][action]");
		params.put("requests[send_money][action]", "send");
		params.put("requests[0]", "account");
		
		client.request(config.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
			@Override
			public void onSuccess(String response) {
				progressDialog.dismiss();
				
				try {
					JSONObject mainObj = new JSONObject(response);
					
					if(mainObj.getBoolean("success")) {
						// The balance is refreshed before the send-money flag is read, so it
						// updates even when the transfer fails.
						JSONObject accObj = mainObj.getJSONObject("account").getJSONObject("results");
						balance = accObj.getLong("balance");
						
						if(listener != null) {
							listener.onBalanceUpdated(accObj.getString("balance_str"));
						}
						
						JSONObject sendObj = mainObj.getJSONObject("send_money");
						
						if(sendObj.getBoolean("success")) {
							// On success only the account number is cleared; the amount and bank
							// choice stay as entered.
							accountNumberInput.setText("");
							
							if(listener != null) {
								listener.onTransferCompleted(sendObj.getJSONObject("results").getInt("id"),
										sendObj.getJSONObject("results").getString("message"));
							}
						} else {
							ErrorDialogs.showError(activity, sendObj.getString("message"), false);
						}
					} else {
						ErrorDialogs.showError(activity, mainObj.getString("message"), false);
					}
				} catch (JSONException ex) {
					ErrorDialogs.showError(activity, Objects.requireNonNull(ex.getMessage()), false);
				}
			}
			
			@Override
			public void onError(String error) {
				progressDialog.dismiss();
				ErrorDialogs.showError(activity, error, false);
			}
		});
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the kept view when the view is recreated, so inputs, choices and listeners
		// survive and the account is not loaded again.
		if(root != null) return root;
		root = inflater.inflate(R.layout.sm_fragment_send, container, false);
		
		config = ConfigManager.getInstance(activity);
		client = new ApiRequester(activity);
		// Bank codes for which the branch field is shown and required.
		branchBankCodes = Arrays.asList("bni", "bsm", "cimb");
		
		amountInput = root.findViewById(R.id.amount);
		bankInput = root.findViewById(R.id.bank);
		branchInput = root.findViewById(R.id.branch);
		accountNumberInput = root.findViewById(R.id.accountNumber);
		feeText = root.findViewById(R.id.fee);
		
		((TextInputLayout) accountNumberInput.getParent().getParent()).setEndIconOnClickListener(v -> {
			if(listener != null) listener.onAccountIconClicked(accountNumberInput);
		});
		
		loadAccount();
		
		return root;
	}
	
	/**
	 * Callbacks to the host: the balance text after the load and after each send, the info bundle,
	 * the transfer id and message, and taps on the account field's end icon.
	 */
	public interface Listener {
		void onBalanceUpdated(String balance);
		
		void onInfoLoaded(JSONObject info);
		
		void onTransferCompleted(int accountId, String message);
		
		void onAccountIconClicked(TextInputEditText v);
	}
}
