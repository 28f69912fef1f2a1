/*
 * Runs the login screen: it fills the email and password fields from a saved file or from the
 * registration result, then posts them to a login endpoint through a Volley string request. The
 * server's JSON reply decides what happens next: on success it opens GuideActivity and, if the
 * remember toggle is on, saves the credentials; otherwise it shows a message. A progress dialog
 * covers the request and is dismissed by whichever listener fires. The rememberMe flag is shared
 * between the toggle image's click handler and the success branch of the response.
 */
package com.valmetix.life.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.tool.FileService;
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

/*
    登陆界面
 */
public class LogInActivity extends Activity implements View.OnClickListener {
    private TextView exitTv,registerTv,forgetPassTv;
    private EditText emailEt,passwordEt;
    private ImageView image;
    /**
     * Starts false on each launch and flips on each tap of the image; it is read only when a login
     * succeeds, to decide whether to save the credentials.
     */
    private boolean rememberMe;
    private String userEmail,userPassword;
    private Button loginBtn;
    private FileService fileService;
    private ActionDialog dialog;

    /**
     * Endpoint that receives the POST with the email and the encoded password.
     */
    private static String LOGIN_URL = "https://www.login-host.example/mysmartfit/user/login.do";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.mylife_init );
        init();
    }

    @Override
    protected void onActivityResult( int requestCode , int resultCode , Intent data ) {
        super.onActivityResult( requestCode , resultCode , data );
        if(resultCode==RESULT_OK){
            if(requestCode==100){
                String user = data.getStringExtra("user.name");
                String pass = data.getStringExtra("user.password");
                emailEt.setText(user);
                passwordEt.setText(pass);
            }
        }
    }

    /**
     * Finds the views, attaches this activity as their click listener and prefills the fields, so
     * it must run after setContentView.
     */
    private void init(){
        dialog = new ActionDialog(this).builder();
        loginBtn = (Button) findViewById(R.id.mylife_login);
        loginBtn.setOnClickListener(this);
        exitTv = (TextView) findViewById( R.id.mylife_exit_tv );
        exitTv.setOnClickListener( this );
        registerTv = (TextView) findViewById( R.id.mylife_register_tv );
        registerTv.setOnClickListener( this );
        image = (ImageView) findViewById( R.id.mylife_no_iv );
        image.setOnClickListener( this );
        rememberMe = false;
        forgetPassTv = (TextView) findViewById( R.id.ml_password_tv );
        forgetPassTv.setOnClickListener( this );
        emailEt = (EditText) findViewById( R.id.ml_user_et );
        passwordEt= (EditText) findViewById( R.id.init_edit_password );
        fileService = new FileService(this);
        // The file is written only after a successful login with remember on; a null map leaves
        // the fields empty, and any Throwable is printed so the screen still opens.
        try {
            Map<String,String> map = fileService.readFile("private.txt");
            if(map!=null){
                emailEt.setText(map.get("name"));
                passwordEt.setText(map.get("pass"));
            }
        } catch ( Throwable throwable ) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onClick( View v ) {
        switch ( v.getId() ){
            case R.id.mylife_login:
                final String name = emailEt.getText().toString();
                final String pass = passwordEt.getText().toString();
                // Stops before any network work when either field is empty, so no dialog is shown
                // and no request is made.
                if(TextUtils.isEmpty(name)||TextUtils.isEmpty(pass)){
                    Toast.makeText(this,"Account or password cannot be empty",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stays visible until the response or error listener dismisses it.
                dialog.show();
                // A new queue is built on each tap; requests are not shared across taps.
                RequestQueue queue = Volley.newRequestQueue(LogInActivity.this);
                StringRequest sr = new StringRequest( Request.Method.POST, LOGIN_URL,
                        new Response.Listener<String>() {
                    @Override
                    public void onResponse( String response ) {
                        System.out.println(response);//响应返回的String值
                        String tips = "";
                        try {
                            JSONObject obj = new JSONObject(response);
                            // The reply must hold an integer msgCode: 1 means success, 1013 wrong
                            // credentials, 1012 unknown user.
                            int status = (int) obj.get("msgCode");
                            // Any other code, or a JSONException, leaves tips empty, and that
                            // empty text is still shown in the toast below.
                            if (status==1) {
                                tips = "login successfully";
                                Intent intent = new Intent(LogInActivity.this,GuideActivity.class);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.activity_open_in_anim, R.anim.activity_close_in_anim);
                                // Saves name and pass as they were captured at the moment of the
                                // tap, not what the fields hold now.
                                if(rememberMe){
                                   fileService.saveToRom(name,pass,"private.txt");
                                }

                            } else if (status==1013) {
                                tips = "login failed,Account or Password Wrong";
                            }else if (status==1012) {
                                tips = "login failed,User does not exist";
                            }
                        } catch ( JSONException e ) {
                            e.printStackTrace();
                        }
                        // Runs after every parse outcome, success or not, so the dialog never
                        // stays open once a reply arrives.
                        dialog.dismiss();
                        Toast.makeText(LogInActivity.this,tips,Toast.LENGTH_SHORT).show();
                    }
                },new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse( VolleyError error ) {
                        dialog.dismiss();
                        Toast.makeText(LogInActivity.this,"login failed",Toast.LENGTH_SHORT).show();
                    }
                }){
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String,String> map = new HashMap<>();
                        map.put("userEmail",emailEt.getText().toString());
                        map.put("userpwd",TextTools.encryption(passwordEt.getText().toString()));//进行数据封装
                        return map;
                    }
                };
                queue.add(sr);//加入请求队列
                break;
            case R.id.ml_password_tv:
                Intent intent3 = new Intent( this , FindWordActivity.class );
                startActivity( intent3 );
                break;
            case R.id.mylife_register_tv:
                Intent intent2 = new Intent(this,RegisterActivity.class);
                // Launched for a result with code 100 so onActivityResult can prefill the new
                // account.
                startActivityForResult(intent2, 100 );
                break;
            case R.id.mylife_exit_tv:
                finish();
                break;
            case R.id.mylife_no_iv:
                // Swaps the background between the two drawables and keeps rememberMe in step with
                // what is shown.
                if(!rememberMe){
                    image.setBackground( getResources().getDrawable( R.drawable.select_yes ));
                    rememberMe = true;
                }else {
                    image.setBackground( getResources().getDrawable( R.drawable.select_no ));
                    rememberMe = false;
                }
                break;
            default:
                break;
        }
    }
}
