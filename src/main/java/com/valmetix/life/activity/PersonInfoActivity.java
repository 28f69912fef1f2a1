/*
 * Loads the stored name into a text field. Back discards any edit, while save writes the trimmed
 * text to the same preference key and then closes.
 */
package com.valmetix.life.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.valmetix.life.R;

/** Edits the user name the drawer menu shows (prefs USERS_INFO / user_name). */
public class PersonInfoActivity extends Activity {

    private EditText nameEt;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.person_info_page);
        sp = getSharedPreferences("USERS_INFO", Context.MODE_PRIVATE);
        nameEt = (EditText) findViewById(R.id.person_name_et);
        // If the key is absent the default is "", so a first visit shows an empty field.
        nameEt.setText(sp.getString("user_name", ""));
        findViewById(R.id.person_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without writing, so anything typed since opening is dropped.
                finish();
            }
        });
        findViewById(R.id.person_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are removed first, so "  abc " is stored as "abc" and an
                // all-space entry is stored as "". commit() writes synchronously, so the value is
                // saved before finish() runs.
                sp.edit().putString("user_name", nameEt.getText().toString().trim()).commit();
                finish();
            }
        });
    }
}
