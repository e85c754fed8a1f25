package com.torleza.vertilincres.residences.app.views;

import com.torleza.vertilincres.residences.app.StartActivity;

/**
 * Sign-in screen shown after log-off. The resident signs in again with the same 6-digit code flow as
 * the start screen.
 */
public class Login extends StartActivity {
}
