/*
 * Builds a side menu that shows a stored user name and a head photo, and opens one of five screens
 * when a row is tapped. onCreateView inflates the layout, registers this fragment as the click
 * listener for the five rows, and fills in the name and image views. onResume refreshes both from
 * the "USERS_INFO" preferences and an image file on external storage, using a bundled drawable
 * when no image can be decoded. onResume writes to nameTv and headView, so it relies on
 * onCreateView having run first.
 */
package com.valmetix.life.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmetix.life.R;
import com.valmetix.life.activity.HelpActivity;
import com.valmetix.life.activity.PersonInfoActivity;
import com.valmetix.life.activity.ProgressActivity;
import com.valmetix.life.activity.SettingActivity;
import com.valmetix.life.activity.SharingActivity;
import com.valmetix.life.tool.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class LeftMenuFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = LeftMenuFragment.class.getSimpleName();

    /**
     * Fixed path at the external storage root. It is read again on every resume, so a newer file
     * shows up the next time the menu comes back to the front.
     */
    private static final File tempFile = new File(Environment.getExternalStorageDirectory() + "/js.jpg");
    private RelativeLayout help_view;
    private ImageView headView;
    private Bitmap initPhoto;
    /**
     * Last decoded head image. It stays null until onResume decodes tempFile, so a freshly created
     * view shows the default drawable.
     */
    private Bitmap photo;
    private TextView nameTv;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_menu, container, false);
        getAndSetViews(view);
        return view;
    }

    /**
     * Each id registered here must have a case in onClick, or the tap falls through to the default
     * case and does nothing.
     */
    private void getAndSetViews(View view) {
        view.findViewById(R.id.menu_title_rl).setOnClickListener(this);
        view.findViewById(R.id.menu_progress).setOnClickListener(this);
        view.findViewById(R.id.menu_sharing).setOnClickListener(this);
        view.findViewById(R.id.menu_settings).setOnClickListener(this);
        view.findViewById(R.id.menu_help).setOnClickListener(this);

        nameTv = (TextView) view.findViewById(R.id.user_name);
        SharedPreferences ss = getActivity().getSharedPreferences("USERS_INFO", Context.MODE_PRIVATE);
        // A missing key and an empty stored value both return "", so both show the placeholder
        // "User".
        if (!TextUtils.isEmpty(ss.getString("user_name", ""))) {
            nameTv.setText(ss.getString("user_name", ""));
        } else {
            nameTv.setText("User");
        }
        headView = (ImageView) view.findViewById(R.id.menu_imageButton);
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.demo);
        initPhoto = bd.getBitmap();
        // If the view is rebuilt after an earlier resume, the photo decoded then is reused until
        // onResume decodes the file again.
        if (photo == null) {
            headView.setImageBitmap(initPhoto);
        } else {
            headView.setImageBitmap(photo);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {

            // Each case starts its activity and then calls overridePendingTransition. The
            // transition call must come right after startActivity to apply the push-left animation
            // to that launch.
            case R.id.menu_title_rl:
                Intent personIntent = new Intent(getActivity(), PersonInfoActivity.class);
                startActivity(personIntent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.menu_progress:
                Intent progressIntent = new Intent(getActivity(), ProgressActivity.class);
                startActivity(progressIntent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.menu_sharing:
                Intent intentSharing = new Intent(getActivity(), SharingActivity.class);
                startActivity(intentSharing);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.menu_settings:
                Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
                startActivity(settingIntent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.menu_help:
                LogUtils.i(TAG, "menu_help click");
                intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The name is read again here so that a value saved while another screen was in front
        // shows on return.
        SharedPreferences ss = getActivity().getSharedPreferences("USERS_INFO", Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(ss.getString("user_name", ""))) {
            nameTv.setText(ss.getString("user_name", ""));
        } else {
            nameTv.setText("User");
        }
        // The file is decoded on every resume. A missing file gives null, which selects the
        // default image below.
        photo = decodeUriAsBitmap(Uri.fromFile(tempFile));
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.demo);
        initPhoto = bd.getBitmap();
        if (photo == null) {
            headView.setImageBitmap(initPhoto);
        } else {
            headView.setImageBitmap(photo);
        }
    }

    /**
     * Returns null when the file cannot be opened, because FileNotFoundException is caught. It
     * also returns null when BitmapFactory cannot decode the data. Callers treat null as "use the
     * default image".
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver()
                    .openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
}
