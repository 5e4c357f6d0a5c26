/*
 * Renames an automation group by rewriting the name of each switch macro whose group equals the
 * "group" extra to "newName:shortName". Each rewritten macro is sent to the session as a
 * replacement, and the automation list is then requested once. The screen closes in every case;
 * without a session nothing is sent.
 */
package com.tcs.app;

import app.core.Macro;
import app.core.TcsManager;
import app.core.TcsProtocol;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityRenameGroup extends AppCompatActivity {

    private void onCancelClick(View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_autocontrol_group_rename);

        final EditText    editGroup =  findViewById(R.id.editGroup);
        final Button      btnSave   =  findViewById(R.id.btnSave);
        final Button      btnCanc   =  findViewById(R.id.btnCanc);

        Bundle extras = getIntent().getExtras();

        final String group;
        if (extras != null) {
           group = extras.getString("group");
           editGroup.setText(group);
        } else {
           // Without extras, only macros whose group equals "" are renamed.
           group = "";
        }

        btnCanc.setOnClickListener(this::onCancelClick);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editGroup.getText().toString();
                TcsProtocol tcs = TcsManager.getSession();
                if (tcs != null) {
                    for (int i = 0; i < TcsManager.getSwitches().size(); i++) {
                        Macro s = TcsManager.getSwitches().get(i);
                        if (s.getGroup().equals(group)) {
                            // Example: new name "Depot" and short name "S1" give "Depot:S1".
                            s.setName(name + ":" + s.getShortName());
                            tcs.sendAutomationReplace(s);
                        }
                    }
                    // The list is re-requested once, after all replacements are sent.
                    tcs.sendAutomationList();
                }
                finish();
            }
        });
    }
}
