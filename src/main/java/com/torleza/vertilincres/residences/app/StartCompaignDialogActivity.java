/*
 * Shows a push message from TorlezaClass.PushTitle and PushBody in a cancelable dialog with a
 * custom button view. The go button, labelled through consultaresource("1459"), dismisses the
 * dialog and moves on to ExampleActivity through steptoactivity. The discard button only dismisses
 * it.
 */
package com.torleza.vertilincres.residences.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that hosts a dialog inflated from dialogpush. The activity finishes when the dialog
 * goes, by either button or back.
 */
public class StartCompaignDialogActivity extends AppCompatActivity {

  Button yes, no;
  Dialog dialog;
  private TorlezaClass mygaleclass = new TorlezaClass();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mygaleclass.miact = this;

    AlertDialog.Builder builder = new AlertDialog.Builder(
      this
    );
    View v = getLayoutInflater().inflate(R.layout.dialogpush, null);
    builder.setView(v);
    builder.setTitle(TorlezaClass.PushTitle);
    builder.setMessage(TorlezaClass.PushBody);
    builder.setCancelable(true);
    final AlertDialog dialog = builder.create();
    // Every exit path dismisses the dialog, so this listener is what ends the activity in each
    // case.
    dialog.setOnDismissListener(d -> finish());
    dialog.show();
    // The buttons belong to the inflated dialog view, so they are found in v and not in the
    // activity.
    Button deny = v.findViewById(R.id.btnDiscard);
    Button start = v.findViewById(R.id.btnGo);
    start.setText(mygaleclass.consultaresource("1459"));

    start.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          mygaleclass.steptoactivity(ExampleActivity.class);
        }
      }
    );
    deny.setOnClickListener(
      new View.OnClickListener() {
        public void onClick(View v) {
          dialog.dismiss();
        }
      }
    );
  }
}
