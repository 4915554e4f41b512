/*
 * Inflates the account layout and copies the User's name, e-mail and mobile into its three text
 * views. newInstance puts the User in a plain field, so the fragment must be built through it
 * before onCreateView runs.
 */
package me.evvivex.alsafadi;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.evvivex.alsafadi.models.User;

/**
 * Profile tab showing the user's name, e-mail and mobile.
 */
public class AccountInfoFragment extends Fragment {
    User user;

    /**
     * The user must be non-null, because onCreateView calls its getters without a check.
     */
    public static AccountInfoFragment newInstance(User user) {
        AccountInfoFragment fragment = new AccountInfoFragment();
        fragment.user = user;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_info, container, false);
        ((TextView) view.findViewById(R.id.user_name)).setText(user.getName());
        ((TextView) view.findViewById(R.id.user_email)).setText(user.getEmail());
        ((TextView) view.findViewById(R.id.user_mobile)).setText(user.getMobile());
        return view;
    }
}
