/*
 * Builds the password-change screen, applies the shared background and veil settings, and starts
 * the change from the button. When no dashboard background is set, it copies the content
 * background and veil into the dashboard fields. The veil is shown or hidden from those fields,
 * and the background image is downloaded synchronously with a plain-colour fallback. On submit,
 * the typed old and new passwords go into static TorlezaClass fields, the two new-password entries
 * are compared, and process 6 runs on the helper only when they match.
 */
package com.torleza.vertilincres.residences.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Screen for changing the password: the old password and the new one typed twice. The values reach
 * the change process through static fields of TorlezaClass.
 */
public class ChangePasswordActivity extends androidx.appcompat.app.AppCompatActivity {
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    EditText oldPassword;
    EditText newPassword;
    EditText retypeNewPassword;
    Button btnChangePass;
    Button btnCancel;



    private ConstraintLayout velo;
    private RelativeLayout mConstraintLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView searchicon;

        // The helper is given this activity as its miact before any helper method below is called.
        myTorlezaClass.miact = this;

        oldPassword = (EditText)findViewById(R.id.txtOldPass);
        newPassword = (EditText)findViewById(R.id.txtNewPass);
        retypeNewPassword = (EditText)findViewById(R.id.txtNewPassAgain);
        btnChangePass = (Button)findViewById(R.id.button_change);
        btnCancel = (Button)findViewById(R.id.button_cancel);

        // Both buttons get an opaque white background, so any theme colour for these buttons is
        // replaced.
        btnChangePass.setBackgroundColor(Color.rgb(255, 255, 255));
        btnCancel.setBackgroundColor(Color.rgb(255, 255, 255));

           searchicon = findViewById(R.id.img_toolbar);
           searchicon.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               myTorlezaClass.steptoactivity(ExampleActivity.class);
           }
           });


        ImageView imgItem = new ImageView(getApplicationContext());

        mConstraintLayout = findViewById(R.id.relativelayout);
        velo = findViewById(R.id.velo);

        // An empty dashboard background means none was chosen, so the content background and its
        // veil flag are copied in together. velo2Dashboard is therefore never read below without a
        // value from one source or the other.
        if(TorlezaClass.background2Dashboard.equals("")){
            TorlezaClass.background2Dashboard = TorlezaClass.background3Content;
            TorlezaClass.velo2Dashboard = TorlezaClass.velo3Content;
        }

        // A veil flag of "0" removes the veil from layout entirely. Any other value shows it, with
        // its colour built as "#" + alpha + hex; for example, alpha "80" with hex "000000" gives
        // "#80000000", the ARGB form Color.parseColor accepts.
        if(TorlezaClass.velo2Dashboard.equals("0")){
            velo.setVisibility(View.GONE);
        }else{
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
        }

        InputStream inputStream = null;
        try {
            // PROJECT_URL is joined directly to "mobile/graphics/backgrounds/" with no separator
            // in between. The file name comes from background3Content, not from the dashboard
            // field set above.
            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL,TorlezaClass.background3Content));
            inputStream = url.openConnection().getInputStream();

            Bitmap bm = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            Drawable dr = new BitmapDrawable(getResources(), bm);
            mConstraintLayout.setBackgroundDrawable(dr);


        } catch (IOException | RuntimeException e) {
            // Any failure while opening or reading the image leaves a plain BG_HEX_Color
            // background.
            mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }

        btnChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both passwords are written to the static fields before the match check. A
                // rejected attempt therefore still leaves the typed values in TorlezaClass.oldPass
                // and newPass.
                TorlezaClass.oldPass = oldPassword.getText().toString();
                TorlezaClass.newPass = newPassword.getText().toString();
                String retypeNewPassStr = retypeNewPassword.getText().toString();

                // The comparison is an exact, case-sensitive String.equals. Two empty entries
                // count as a match and go on to process 6.
                if(!TorlezaClass.newPass.equals(retypeNewPassStr)){
                    //newPassword and retypeNewPassword not match
                    Toast.makeText(getApplicationContext(), "The new password confirmation is invalid, Verify", Toast.LENGTH_SHORT).show();
                    return;
                }
                //Change Password
                myTorlezaClass.iniciarproceso(6);


            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home is set to true before moving to ExampleActivity, so the flag is already in
                // place when that screen starts.
                TorlezaClass.Home = true;
                myTorlezaClass.steptoactivity(ExampleActivity.class);
            }
        });
    }

}
