/*
 * Shows a page with two tappable rows that open alarm screens, and a header image. The header
 * image is read from a fixed JPEG on external storage, and a bundled drawable is used when that
 * file cannot be read. onCreateView inflates the layout and wires the clicks through init.
 * onResume reloads the image each time the fragment returns to the front, so a picture written to
 * that file in the meantime shows up on return.
 */
package com.valmetix.life.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valmetix.life.R;
import com.valmetix.life.activity.AlarmActivityActivity;
import com.valmetix.life.activity.AlarmColorActivity;

import java.io.File;
import java.io.FileNotFoundException;

public class AlarmFragment extends BaseFragment implements View.OnClickListener {
	private RelativeLayout activityAlarmRl;
	private RelativeLayout clockAlarmRl;
	private ImageView headView;

	private Context mContext;
	/**
	 * This is a static fixed path under the external storage root, so every instance shares it;
	 * this class only reads it.
	 */
	private static final File tempFile = new File(Environment.getExternalStorageDirectory() + "/js.jpg");
	private LinearLayout topLinear;

	private Bitmap initPhoto;
	private Bitmap photo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alram_page, container, false);
		init(view);

		return view;
	}

	/**
	 * This must run before onResume, which uses headView. Both rows route their taps to this
	 * fragment's onClick.
	 */
	private void init(View view) {
		activityAlarmRl = (RelativeLayout) view.findViewById(R.id.alarm_page_activity);
		activityAlarmRl.setOnClickListener(this);

		clockAlarmRl = (RelativeLayout) view.findViewById(R.id.alarm_page_clock);
		clockAlarmRl.setOnClickListener(this);

		headView = (ImageView) view.findViewById(R.id.alram_imageview);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The result is null when the file is missing (FileNotFoundException) or when
		// BitmapFactory cannot decode its bytes, and either case falls back to the bundled
		// drawable.
		photo = decodeUriAsBitmap(Uri.fromFile(tempFile));
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.demo);
		initPhoto = bd.getBitmap();

		if (null == photo) {
			headView.setImageBitmap(initPhoto);
		} else {
			headView.setImageBitmap(photo);
		}
	}

	/**
	 * The stream is opened through the hosting activity's ContentResolver, so this needs the
	 * fragment to be attached.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarm_page_activity: {
			Intent intent = new Intent(getActivity(), AlarmActivityActivity.class);
			startActivity(intent);
		}
			// The break sits after the case's closing brace but still ends the case.
			break;

		case R.id.alarm_page_clock: {
			Intent intentNormal = new Intent(getActivity(), AlarmColorActivity.class);
			startActivity(intentNormal);
			break;
		}
		}
	}
}
