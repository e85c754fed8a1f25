/*
 * Builds an alert that shows one endpoint's id with an Unregister button. A click asks the host's
 * Mobile Keys instance to unregister the endpoint. On success the host is told through
 * DidUnregisterCallback; a failure is shown as a snackbar. The id travels in the fragment's
 * arguments bundle, written by getInstance and read in onCreateDialog.
 */
package com.torleza.vertilincres.residences.app.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.torleza.vertilincres.residences.app.MobileKeysApiFacade;

/**
 * Shows the endpoint details and offers to unregister this phone. The host activity must implement
 * MobileKeysApiFacade and DidUnregisterCallback; it is looked up again through getActivity(), so the
 * dialog survives being recreated.
 */
public class EndpointInfoDialogFragment extends DialogFragment {

    private static final String ENDPOINT_ID_KEY = "endpointId";

    /** Told once the endpoint has been unregistered. */
    public interface DidUnregisterCallback {
        void didUnregister(DialogFragment dialog);
    }

    /**
     * Only the endpoint id goes into the arguments, so the fragment can be rebuilt from its Bundle
     * after recreation without the EndpointInfo object.
     */
    public static EndpointInfoDialogFragment getInstance(DidUnregisterCallback host, EndpointInfo endpointInfo) {
        final EndpointInfoDialogFragment fragment = new EndpointInfoDialogFragment();
        final Bundle args = new Bundle();
        args.putString(ENDPOINT_ID_KEY, endpointInfo.getEndpointId());
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the id saved by getInstance; a fragment made any other way has no arguments and
        // fails here.
        final String endpointId = getArguments().getString(ENDPOINT_ID_KEY);
        return new AlertDialog.Builder(getActivity())
                .setTitle("Endpoint details")
                .setMessage("Endpoint ID: " + endpointId)
                .setPositiveButton("Unregister", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unregister();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void unregister() {
        // The dialog closes on the click, so the activity is kept for the callback.
        final FragmentActivity activity = getActivity();
        ((MobileKeysApiFacade) activity).getMobileKeys().unregisterEndpoint(new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                ((DidUnregisterCallback) activity).didUnregister(EndpointInfoDialogFragment.this);
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                // No retry listener is passed, so the snackbar uses the long duration and has no
                // Retry action.
                new SnackbarFactory(activity.findViewById(android.R.id.content)).createAndShow(e, null);
            }
        });
    }
}
