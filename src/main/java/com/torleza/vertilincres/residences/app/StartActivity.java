/*
 * Shows the code-entry screen. Pressing login checks that the trimmed code is exactly six
 * characters long, shows an alert when it is empty or the wrong length, and otherwise stores it in
 * TorlezaClass.Codigo and calls iniciarproceso(19). Alerts and the process both go through a
 * TorlezaClass instance that is given this activity in onCreate.
 */
package com.torleza.vertilincres.residences.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

public class StartActivity extends AppCompatActivity {

  Button btnLogin;
  TextInputEditText edtPassword;
  private TorlezaClass myTorlezaClass = new TorlezaClass();

  private View.OnClickListener myLoginOnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The password is stored trimmed, and only after validation passes.
      if (v.getId() == R.id.btnLogin) {
        String password = edtPassword.getText().toString();

        if (validateLogin(password)) {
          TorlezaClass.Codigo = password.trim();
          myTorlezaClass.iniciarproceso(19);
        }
      }
    }
  };

  /**
   * Check if the code is OK. If it is not, displays a message to the user for each
   * error.
   */
  private boolean validateLogin(String password) {
    boolean result = true;
    // The check is on trimmed length alone: " 12345 " trims to five characters and fails, while
    // "abcdef" passes. Exactly one alert is shown per failed attempt.
    if (password.trim().length() == 0) {
      result = false;
      myTorlezaClass.showalert(
        TorlezaClass.PROJECT_NAME,
        "Please enter a Code"
      );
    } else {
      if (
        password.trim().length() < 6 ||
        password.trim().length() > 6
      ) {
        result = false;
        myTorlezaClass.showalert(
          TorlezaClass.PROJECT_NAME,
          "The code must have 6 digits"
        );
      }
    }
    return result;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_start);

    myTorlezaClass.miact = this;
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    edtPassword = findViewById(R.id.txtPass);
    btnLogin = findViewById(R.id.btnLogin);

    findViewById(R.id.btnLogin).setOnClickListener(myLoginOnClick);
  }
}
