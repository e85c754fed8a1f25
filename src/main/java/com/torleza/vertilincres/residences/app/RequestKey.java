/*
 * Builds the key-request screen and starts the door process once the needed permission is held.
 * onCreateView does all the setup. It records "RequestKey" in TorlezaClass.ModuloActivo, styles
 * the overlay and the background from static TorlezaClass settings, and labels the two buttons
 * through consultaresource. The request button checks a version-dependent permission and either
 * explains it in a dialog or calls iniciarproceso(5). The cancel button swaps DashboardFragment
 * into fragment_container through replaceFragment.
 */
package com.torleza.vertilincres.residences.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.net.URL;

public class RequestKey extends Fragment {

  View view;
  private CoordinatorLayout mConstraintLayout;
  private Button btnCancel;
  private Button btnRequest;
  private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

  private ConstraintLayout velo;

  private TorlezaClass myTorlezaClass = new TorlezaClass();

  /**
   * Looks up a fragment by the tag first and reuses it, so the screen is not recreated. For
   * example, cancel passes the tag "Dashboard": if the manager already holds a fragment under that
   * tag, that one is shown again; otherwise a new one is instantiated from the class name. The
   * replace keeps the tag, so the next lookup finds it.
   */
  private void replaceFragment(String newClass, String title) {
    FragmentManager fm = getActivity().getSupportFragmentManager();
    Fragment destinationFragment = fm.findFragmentByTag(title);
    if (destinationFragment == null) {
      destinationFragment = Fragment.instantiate(getActivity(), newClass);
    }

    fm.beginTransaction().replace(R.id.fragment_container, destinationFragment, title)
      .commit();
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState
  ) {
    // Inflate the layout for this fragment
    myTorlezaClass.miact = getActivity();
    view = inflater.inflate(R.layout.fragment_request_key, container, false);
    myTorlezaClass.miact = getActivity();
    TorlezaClass.ModuloActivo = "RequestKey";

    mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);

    ImageView imgBKGrd = new ImageView(getContext());

    velo = (ConstraintLayout) view.findViewById(R.id.velo);

    // The overlay is hidden only for the exact string "0". Otherwise its colour is "#" + alpha +
    // hex; for example alpha "80" and hex "000000" give "#80000000", half-transparent black.
    // Color.parseColor accepts only #RRGGBB or #AARRGGBB, so vail_Alpha must be two hex digits and
    // vail_HEX_Color six, or it throws.
    if (TorlezaClass.velo2Dashboard.equals("0")) {
      velo.setVisibility(View.GONE);
    } else {
      velo.setVisibility(View.VISIBLE);
      velo.setBackgroundColor(
        Color.parseColor(
          "#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color
        )
      );
    }

    try {
      // The image address is PROJECT_URL followed directly by "mobile/graphics/backgrounds/" and
      // the file name, so PROJECT_URL must end with a slash. The download and decode run inline,
      // before the view is returned.
      Bitmap bitmap = BitmapFactory.decodeStream(
        new URL(
          String.format(
            "%smobile/graphics/backgrounds/%s",
            TorlezaClass.PROJECT_URL,
            TorlezaClass.background3Content
          )
        )
          .openConnection()
          .getInputStream()
      );
      BitmapDrawable background = new BitmapDrawable(
        getResources(),
        bitmap
      );
      mConstraintLayout.setBackgroundDrawable(background);
    } catch (IOException | RuntimeException e) {
      // Any failed download, including a malformed URL, falls back to a plain colour, so BG_HEX_Color
      // must be six hex digits.
      mConstraintLayout.setBackgroundColor(
        Color.parseColor("#" + TorlezaClass.BG_HEX_Color)
      );
      e.printStackTrace();
    }

    btnCancel = (Button) view.findViewById(R.id.btnCancel);

    btnRequest = (Button) view.findViewById(R.id.btnRequestKey);

    // Labels are looked up by key through consultaresource before the listeners are attached.
    myTorlezaClass.setupButton(
      btnRequest,
      myTorlezaClass.consultaresource("4357")
    );
    myTorlezaClass.setupButton(
      btnCancel,
      myTorlezaClass.consultaresource("187")
    );

    btnRequest.setOnClickListener(
      new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          AlertDialog.Builder alertDialogBuilder;
          AlertDialog.Builder alertDialogBuilder1;
          // From TIRAMISU, where it exists, the gate is NEARBY_WIFI_DEVICES; below it,
          // ACCESS_FINE_LOCATION. Both branches show the same dialog and call iniciarproceso(5)
          // only once the permission is granted.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (
              ContextCompat.checkSelfPermission(
                getActivity(),
                Manifest.permission.NEARBY_WIFI_DEVICES
              ) !=
              PackageManager.PERMISSION_GRANTED
            ) {
              alertDialogBuilder = new AlertDialog.Builder(
                getContext()
              );
              // setPositiveButton returns the same builder, so alertDialogBuilder1 and
              // alertDialogBuilder are one object. That is why create() on alertDialogBuilder also
              // carries the No button. setCancelable(false) leaves Yes and No as the only ways to
              // close the dialog.
              alertDialogBuilder1 =
                alertDialogBuilder.setMessage(
                    "You must activate location permissions to operate the door"
                  )
                  .setCancelable(false)
                  .setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                      public void onClick(
                        DialogInterface dialog,
                        int id
                      ) {
                        // The request goes through the activity with code 101, so the result
                        // reaches the activity and not this fragment. Granting here does not
                        // itself start the process; iniciarproceso(5) runs on a later press that
                        // finds the permission already granted.
                        ActivityCompat.requestPermissions(
                          getActivity(),
                          new String[] {
                            Manifest.permission.NEARBY_WIFI_DEVICES,
                          },
                          101
                        );
                      }
                    }
                  );
              alertDialogBuilder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                  }
                }
              );
              AlertDialog alertDialog = alertDialogBuilder.create();
              alertDialog.show();
            } else {
              myTorlezaClass.iniciarproceso(5);
            }
          } else {
            if (
              ContextCompat.checkSelfPermission(
                getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
              ) !=
              PackageManager.PERMISSION_GRANTED
            ) {
              alertDialogBuilder = new AlertDialog.Builder(
                getContext()
              );
              alertDialogBuilder1 =
                alertDialogBuilder.setMessage(
                    "You must activate location permissions to operate the door"
                  )
                  .setCancelable(false)
                  .setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                      public void onClick(
                        DialogInterface dialog,
                        int id
                      ) {
                        // Same flow as the newer-version branch, with ACCESS_FINE_LOCATION and the
                        // same request code 101.
                        ActivityCompat.requestPermissions(
                          getActivity(),
                          new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                          },
                          101
                        );
                      }
                    }
                  );
              alertDialogBuilder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                  }
                }
              );
              AlertDialog alertDialog = alertDialogBuilder.create();
              alertDialog.show();
            } else {
              myTorlezaClass.iniciarproceso(5);
            }
          }
        }
      }
    );

    btnCancel.setOnClickListener(
      new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          replaceFragment(
            DashboardFragment.class.getName(),
            "Dashboard"
          );
        }
      }
    );

    return view;
  }
}
