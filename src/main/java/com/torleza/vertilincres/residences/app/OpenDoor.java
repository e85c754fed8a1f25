/*
 * Shows the SALTO key kept in TorlezaClass and opens a lock with it over Bluetooth when the button
 * is tapped. onCreateView builds the Key from mysmobileKeyID and mysmobileKeyData and registers it
 * with HceSdkConfig, together with a result callback. Card-emulation reads and the button's
 * BleLockOpener both report through showResult and showError. Those two post their work with
 * runOnUiThread, so they can be called from any thread, and they do nothing once the fragment has
 * no activity. If the key data can't be read, key stays null, an alert is shown and the button
 * does nothing.
 */
package com.torleza.vertilincres.residences.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.saltosystems.justinmobile.sdk.hce.HceSdkConfig;

import app.hce.protocol.BleLockOpener;
import app.hce.protocol.ResultCallback;
import api.PeripheralFoundCallback;
import errors.BleErrorStatus;
import keys.Key;
import model.AuditInfo;

/**
 * SALTO key holder screen, opened from the dashboard when the unit has a SALTO key. Back
 * navigation returns to the dashboard through ModuloActivo. Open door opens the door in reach over
 * Bluetooth with the key the portal issued; the same key answers NFC readers (app.hce.protocol).
 */
public class OpenDoor extends Fragment {

    /**
     * txtStatus shows each step: searching, found, opened or refused, and is emptied on an error.
     */
    View view;
    TextView txtStatus;
    /**
     * Null when the Key constructor threw; openDoor checks it before any Bluetooth work.
     */
    Key key;
    /**
     * An instance of its own, for the alerts and the button styling; miact is set to this
     * fragment's activity in onCreateView.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();

    public OpenDoor() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.opendoor_fragment, container, false);
        // Records this screen as the one shown, so back navigation knows where it is.
        TorlezaClass.ModuloActivo = "OpenDoor";
        myTorlezaClass.miact = getActivity();

        txtStatus = view.findViewById(R.id.txtDoorStatus);
        ((TextView) view.findViewById(R.id.txtDoorKey)).setText(getString(R.string.door_key, TorlezaClass.mysmobileKeyID));
        // The Key parses the ID and data stored by process 5; a BleErrorStatus there leaves key
        // null and shows why.
        try {
            key = new Key(TorlezaClass.mysmobileKeyID, TorlezaClass.mysmobileKeyData);
        } catch (BleErrorStatus e) {
            myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, e.getMessage());
        }
        // Every key name the emulation layer asks for gets this same key.
        HceSdkConfig.setKeyRetriever(new HceSdkConfig.KeyRetriever() {
            public Key getKey(String keyName) {
                return key;
            }
        });
        // Results of card-emulation reads arrive here, not through the button's callback, and end
        // in the same two methods.
        HceSdkConfig.setResultCallback(new ResultCallback() {
            public void onAuditResult(final AuditInfo auditInfo, String keyName) {
                showResult(auditInfo);
            }

            public void onError(final BleErrorStatus error, String keyName) {
                showError(error);
            }
        });

        Button btnOpen = view.findViewById(R.id.btnOpenDoor);
        myTorlezaClass.setupButton(btnOpen, getString(R.string.door_open));
        btnOpen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openDoor();
            }
        });
        return view;
    }

    /** Asks for the nearby-devices permissions first (Android 12 on); the user taps again once granted. */
    private void openDoor() {
        if (key == null) {
            return;
        }
        // Before Android 12 no runtime permission is checked here; from Android 12 on, a missing
        // BLUETOOTH_CONNECT asks for both scan and connect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Request code 102; the tap ends here, and the user taps again once the permissions
            // are granted.
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 102);
            return;
        }
        txtStatus.setText(R.string.door_searching);
        try {
            // openLock can throw BleErrorStatus at once, caught below; later outcomes come through
            // the callback.
            new BleLockOpener(getActivity()) {
            }.openLock(key, new PeripheralFoundCallback() {
                public void onPeripheralFound() {
                    txtStatus.setText(R.string.door_found);
                }

                public void onSuccess(AuditInfo auditInfo) {
                    showResult(auditInfo);
                }

                public void onFailure(BleErrorStatus error) {
                    showError(error);
                }
            });
        } catch (BleErrorStatus e) {
            showError(e);
        }
    }

    private void showResult(final AuditInfo auditInfo) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // An audit whose getVersion() is 0 shows as opened; any other value shows as
                // refused.
                txtStatus.setText(auditInfo.getVersion() == 0 ? R.string.door_opened : R.string.door_refused);
            }
        });
    }

    private void showError(final BleErrorStatus error) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The status line is emptied so a stale searching or found text does not stay
                // beside the alert.
                txtStatus.setText("");
                myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, error.getMessage());
            }
        });
    }
}
