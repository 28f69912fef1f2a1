/*
 * Login screen: it inflates a username and password form, and the login button sends both field
 * values to the GRService singleton while a progress dialog shows. The response callback hides the
 * dialog; on success it starts GRSyncService, asks MainActivity to refresh tab 2 and shows a
 * toast, and on failure it toasts the error message. The register button hands off to
 * GRUtils.redirectToSignUp. Fields and the dialog are set in onCreateView, so clicks rely on it
 * having run first.
 */
package com.valmetix.life.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.gr.GRService;
import com.valmetix.life.gr.GRSyncService;
import com.valmetix.life.gr.GRUtils;
import com.valmetix.life.widget.ActionDialog;

public class GRLoginFragment extends BaseFragment implements View.OnClickListener {
    private EditText loginGR;
    private EditText passwordGR;
    private ActionDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gr_login, container, false);
        View button = view.findViewById(R.id.btn_login);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.btn_register);
        button.setOnClickListener(this);
        ((TextView)button).setText(Html.fromHtml("<u>Register now</u>"));
        loginGR = (EditText) view.findViewById(R.id.username);
        passwordGR = (EditText) view.findViewById(R.id.password);
        dialog = new ActionDialog(getActivity()).builder();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                dialog.show();
                GRService.getInstance().login(loginGR.getText().toString(), passwordGR.getText().toString(), new GRService.ResponseListener() {
                    @Override
                    public void onResponse(boolean success, String errorMessage) {
                        dialog.dismiss();
                        // The response can arrive after the fragment has detached, when
                        // getActivity() is null; the result is then dropped, though the dialog is
                        // still dismissed.
                        if (getActivity() != null) {
                            if (success) {
                                Intent intent = new Intent(getActivity(), GRSyncService.class);
                                getActivity().startService(intent);
                                ((MainActivity) getActivity()).refreshTab(2);
                                Toast.makeText(getActivity(), "You are successfully logged in to GIFTRUNNERS", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), "Failed to login: " + errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                break;
            case R.id.btn_register:
                GRUtils.redirectToSignUp(getActivity());
                break;
        }
    }
}
