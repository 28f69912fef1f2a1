/*
 * Collects an email, a new password and its confirmation, checks them locally, then POSTs the
 * email and the TextTools-encrypted password through Volley while an ActionDialog is shown. The
 * JSON reply's msgCode picks the message: 1 closes the activity with a transition, while 2 and
 * 1012 report failure. A network error dismisses the dialog and shows a generic failure toast.
 */
package com.valmetix.life.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.tool.TextTools;
import com.valmetix.life.widget.ActionDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindWordActivity extends Activity implements OnClickListener {
	
	private ImageView backIv;
	protected EditText emailEt;
	protected EditText passwordEt;
	private EditText confirmEt;
	/**
	 * Built once in init, shown before the request and dismissed in both the success and error
	 * listeners.
	 */
	protected ActionDialog dialog;
	/**
	 * 找回密码服务器地址
	 */
	private String FindPwd_url="https://www.fitness-server.example/app/user/retrieve.do";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findpassword_view);
		init();

	}

	/**
	 * 初始化
	 */
	private void init() {
		emailEt = (EditText) findViewById(R.id.enter_email_etf);
		passwordEt = (EditText) findViewById(R.id.enter_pd_etf);
		confirmEt = (EditText) findViewById(R.id.confirm_pd_etf);
		dialog = new ActionDialog(this).builder();
		findViewById(R.id.bt_findpwd_ok).setOnClickListener(this);
		backIv= (ImageView) findViewById(R.id.register_back_ivf);
		backIv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_back_ivf://退出
			 finish();
			break;
		case R.id.bt_findpwd_ok://找回密码
				toFindPwd();
			break;

		default:
			break;
		}
	}

	/**
	 * 检查格式
	 */
	private boolean checkFormat() {
		// Returns true only when all three fields are non-empty and the password equals the
		// confirmation exactly; otherwise it shows a toast with the reason.
		boolean result = false;
		String email = emailEt.getText().toString();
		String passWord = passwordEt.getText().toString();
		String confirmPwd = confirmEt.getText().toString();
		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(passWord) || TextUtils.isEmpty(confirmPwd)) {
			Toast.makeText(FindWordActivity.this, "Please fill in all required information",
					Toast.LENGTH_SHORT).show();
		} else if(!passWord.equals(confirmPwd)){
			Toast.makeText(FindWordActivity.this, "Password not the same",
					Toast.LENGTH_SHORT).show();	
		}else{
			result = true;
		}
		return result;

	}

	/**
	 * 找回密码
	 */
	private void  toFindPwd() {
		if(checkFormat()){
			dialog.show();
			// A new request queue is created on each tap that passes validation.
			RequestQueue queue = Volley.newRequestQueue(this);
			StringRequest sr=new StringRequest(Request.Method.POST,FindPwd_url,new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					System.out.println(response);
					String tips = "";
					try {
						JSONObject  jsonObject = new JSONObject(response);
						// For a code other than 1, 2 or 1012, tips stays "" and the toast below
						// shows empty text.
						int  status=(Integer) jsonObject.get("msgCode");
						if(status==1){
							tips = "findpassword successfully";
							// finish does not stop this callback; the dialog dismiss and the toast
							// below still run.
							finish();
							overridePendingTransition(
									R.anim.activity_open_in_anim,
									R.anim.activity_close_in_anim);
						}else if(status==2){
							tips = "findpassword failed";
						}else if(status==1012){
							tips = "findpassword failed,User does not exist";
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dialog.dismiss();
					Toast.makeText(FindWordActivity.this, tips, Toast.LENGTH_SHORT).show();
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					dialog.dismiss();
					Toast.makeText(FindWordActivity.this, "findpassword failed", Toast.LENGTH_SHORT).show();

				}
			}){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map=new HashMap<String, String>();
					map.put("userEmail", emailEt.getText().toString());
					map.put("userpwd",TextTools.encryption(passwordEt.getText().toString()));
					return map;
				}
			};
			queue.add(sr);
		}
	}

}
