/*
 * Base fragment that writes an info log line at each of six lifecycle callbacks (attach, create,
 * start, stop, destroy, detach), tagged with the runtime subclass's simple name, and exposes the
 * host activity as its context.
 */
package com.valmetix.life.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valmetix.life.tool.LogUtils;

public class BaseFragment extends Fragment {
	/**
	 * Evaluated per instance with getClass(), so a subclass such as the login fragment logs under
	 * its own class name.
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * Returns null whenever the fragment is not attached, because it reads getActivity().
	 */
	public Context getContext() {
		return getActivity();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtils.i(TAG, ">>>onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.i(TAG, ">oncreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.i(TAG, "--OnDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LogUtils.i(TAG, "--onDetach");
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtils.i(TAG, ">>>onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtils.i(TAG, "===onStop");
	}
}
