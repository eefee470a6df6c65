/*
 * Fills the views of profile_fragment from an Account and does no editing. Both setAccount and
 * onCreateView call render, which does nothing until both the inflated view and the account exist,
 * so the two calls may come in either order and the later one fills the views.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.config.Account;

import web.id.isipulsa.appkita.R;

/**
 * The "Profil" tab of the account screen: the account's details, read only.
 */
public class ProfileFragment extends Fragment {
    /**
     * May be set by setAccount before onCreateView runs. render then waits until rootView exists
     * too.
     */
    private Account account;
    private View rootView;

    public ProfileFragment() {
    }

    public void setAccount(Account account) {
        this.account = account;
        render();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        render();
        return rootView;
    }

    private void render() {
        // Returns without drawing while either piece is missing. The next call to setAccount or
        // onCreateView fills every field.
        if (rootView == null || account == null) return;
        ((TextView) rootView.findViewById(R.id.username)).setText(account.getUsername());
        ((TextView) rootView.findViewById(R.id.name)).setText(account.getName());
        ((TextView) rootView.findViewById(R.id.email)).setText(account.getEmail());
        ((TextView) rootView.findViewById(R.id.phone)).setText(account.getPhone());
        // Only "male" and "female" are swapped for localized strings. Any other value, including
        // null, is shown as it stands.
        String gender = account.getGender();
        ((TextView) rootView.findViewById(R.id.gender)).setText(
                "male".equals(gender) ? getString(R.string.male) : "female".equals(gender) ? getString(R.string.female) : gender);
        ((TextView) rootView.findViewById(R.id.address)).setText(account.getAddress());
        ((TextView) rootView.findViewById(R.id.balance)).setText(account.getBalanceStr());
        ((TextView) rootView.findViewById(R.id.regDate)).setText(account.getRegDate());
    }
}
