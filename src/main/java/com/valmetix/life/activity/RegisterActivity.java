/*
 * Collects an email, a password and its confirmation, checks them on the UI thread, then posts
 * them as a form from a background NetThread. The thread turns the HTTP status, or the server's
 * msgCode, into a Message code for the handler. The handler closes the progress dialog and shows a
 * toast for that code. On code 1 it also returns the email and the typed password to the calling
 * activity as the result and finishes. checkFormat must pass before a thread is started, and it
 * uses isEmail as its email rule.
 */
package com.valmetix.life.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.tool.LogUtils;
import com.valmetix.life.tool.TextTools;
import com.valmetix.life.widget.ActionDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {
	private ImageView backBtn;
	private EditText emailEt, passwordEt, confirmEt;
	private Button registerBtn;
	private String url = "https://api.register-service.example/mysmartfit/user/register.do";
	/**
	 * Built in init; shown once a request thread starts and dismissed by the handler when a result
	 * code arrives.
	 */
	private ActionDialog dialog;// 进度显示加载

	/**
	 * Created as a field initializer, so it is bound to the looper of the thread that builds the
	 * activity. NetThread posts codes here rather than touching views or finishing the activity
	 * itself.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismisses only if the dialog is still showing, so a late message does not act on a
			// dialog that has already closed.
			if(dialog.isShow())
			dialog.dismiss();
			String tips = "";
			switch (msg.what) {
			case 1015:
				tips = "Mailbox has been registered";
				break;
			case 1:
				tips = "Register successfuly";
				// The caller gets the password as typed under user.password, not the encrypted
				// form that NetThread sent.
				Intent intent = new Intent();
				intent.putExtra("user.name", emailEt.getText().toString());
				intent.putExtra("user.password", passwordEt.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 2:
				tips = "Register failed";
				break;
			case 1221:
				tips = "Email format is wrong";
				break;
			}
			Toast.makeText(RegisterActivity.this, tips,
					Toast.LENGTH_LONG).show();
		}

	};
	private NetThread thread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		init();
	}

	private void init() {
		backBtn = (ImageView) findViewById(R.id.register_back_iv);
		backBtn.setOnClickListener(this);
		emailEt = (EditText) findViewById(R.id.enter_email_et);
		passwordEt = (EditText) findViewById(R.id.enter_pd_et);
		confirmEt = (EditText) findViewById(R.id.confirm_pd_et);
		registerBtn = (Button) findViewById(R.id.register_ok_bt);
		registerBtn.setOnClickListener(this);
		dialog = new ActionDialog(this).builder();//实例化dialog
	}

	/**
	 * Keeps only ASCII letters and digits; for example " Ab-1 c! " becomes "Ab1c".
	 */
	public static String stringFilter(String str) throws PatternSyntaxException {
		String regEx = "[^a-zA-Z0-9]";// 清除掉所有特殊字符
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_back_iv:// 返回事件
			finish();
			break;
		case R.id.register_ok_bt:// 注册事件
			// Writes the trimmed email back into the field, so checkFormat, NetThread and the
			// handler all read the same trimmed value.
			emailEt.setText(emailEt.getText().toString().trim());
			if (checkFormat(emailEt.getText().toString(), passwordEt
					.getText().toString(), confirmEt.getText().toString())) {
				// Each valid click starts its own thread, and the dialog is shown right after the
				// start.
				thread = new NetThread();
				thread.start();// 开始访问线程
				dialog.show();
			}
			break;
		}
	}

	private void sendNewNet() {
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", emailEt.getText()
				.toString()));
		params.add(new BasicNameValuePair("password", TextTools
				.encryption(passwordEt.getText().toString())));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			HttpClient web_client = new DefaultHttpClient();
			HttpResponse httpResponse = web_client.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				Toast.makeText(RegisterActivity.this,
						"Register successfuly", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("user.name", emailEt.getText().toString());
				intent.putExtra("user.password", passwordEt.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			} else if (httpResponse.getStatusLine().getStatusCode() == 400) {
				Toast.makeText(RegisterActivity.this,
						"Mailbox has been registered", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(RegisterActivity.this,
						"Register failed", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			LogUtils.e("APP", e.getMessage());
		}

	}

	// 获取下一步信息
	private boolean checkFormat(String email, String password, String confirm) {
		// The body runs once. The email check comes first, so when both inputs are wrong only the
		// email toast appears. An empty password with an empty confirmation passes.
		while (true) {
			if (!isEmail(email)) {
				Toast.makeText(RegisterActivity.this, "The Wrong Email Format"
						 , Toast.LENGTH_SHORT).show();
				return false;
			}
			if (!password.equals(confirm)) {
				Toast.makeText(RegisterActivity.this,
						 " password not match",
						Toast.LENGTH_SHORT).show();
				return false;
			}
			break;
		}
		return true;
	}

	/*
	 * 验证邮箱地址是否正确
	 */
	public static boolean isEmail(String email) {
		String str = "^[\\w-]+(\\.[\\w-]+)*\\@([\\.\\w-]+)+$";
		Pattern p = Pattern.compile(str);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	class NetThread extends Thread {

		@Override
		public void run() {
			// A single Message carries whichever outcome code is reached.
			Message message = new Message();
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userEmail", emailEt.getText()
					.toString()));
			params.add(new BasicNameValuePair("userpwd", TextTools
					.encryption(passwordEt.getText().toString())));

			try {
				// The form body is URL-encoded as UTF-8.
				httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpClient web_client = new DefaultHttpClient();
				HttpResponse httpResponse = web_client.execute(httpPost);
				LogUtils.i("APP", "运行到这里===");
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					JSONObject jsonObject = new JSONObject(EntityUtils
							.toString(httpResponse.getEntity()));
					// The server's msgCode is passed to the handler unchanged. A missing key or a
					// value that is not a JSON int throws, and the catch below turns that into
					// code 2.
					int mes = (Integer) jsonObject.get("msgCode");
					message.what = mes;
					handler.sendMessage(message);
					LogUtils.i("APP", "成功了");
				} else if (httpResponse.getStatusLine().getStatusCode() == 400) {
					// A 400 status is sent as code 0 and any other non-200 status as -1, without
					// reading the body.
					message.what = 0;// 400错误
					handler.sendMessage(message);
					LogUtils.i("APP", "已经注册了");
				} else {
					message.what = -1;// 其他错误分析
					handler.sendMessage(message);
					LogUtils.i("APP", "反馈其他状态码");
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = 2;// no answer, or none it can read: Register failed
				handler.sendMessage(message);
			}
		}
	}
}
