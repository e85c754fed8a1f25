/*
 * Shows the label of each Mobile Key on the phone in a simple list, plus a note when there are
 * none. The host activity provides the Mobile Keys API through MobileKeysApiFacade, checked in
 * onAttach. onViewCreated looks up the views and onStart calls listKeys, so the list is rebuilt
 * each time the fragment starts. An unpersonalized endpoint is passed back to the host; any other
 * failure becomes a snackbar whose retry, if offered, calls listKeys again.
 */
package com.torleza.vertilincres.residences.app.keys;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.torleza.vertilincres.residences.app.ExampleActivity;
import com.torleza.vertilincres.residences.app.MobileKeysApiFacade;
import com.torleza.vertilincres.residences.app.R;
import com.torleza.vertilincres.residences.app.views.SnackbarFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Mobile Keys of this phone. The host activity must implement MobileKeysApiFacade; an
 * endpoint that is not set up yet is handed back to it.
 */
public class KeysFragment extends Fragment {

    private static final String TAG = KeysFragment.class.getName();

    /**
     * Set in onAttach from the host context; listKeys relies on it being non-null.
     */
    private MobileKeysApiFacade mobileKeysApiFacade;
    private SnackbarFactory snackbarFactory;
    private ListView keysList;
    private TextView txtNoKeys;

    /**
     * Given to the snackbar as its retry action; pressing it runs the listing again.
     */
    private final View.OnClickListener listKeysRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listKeys();
        }
    };

    public KeysFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejecting other hosts at attach time lets every later call through mobileKeysApiFacade
        // assume it is set.
        if (context instanceof MobileKeysApiFacade) {
            mobileKeysApiFacade = (MobileKeysApiFacade) context;
        } else {
            throw new IllegalArgumentException("Error: attaching to context that doesn't implement MobileKeysApiFacade");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_keys, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        snackbarFactory = new SnackbarFactory(view);
        keysList = view.findViewById(R.id.keysList);
        txtNoKeys = view.findViewById(R.id.txtNoKeys);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onViewCreated has set the views, so keys added while the fragment was stopped
        // show up when it starts again.
        listKeys();
    }

    private void listKeys() {
        final List<MobileKey> keys;
        try {
            keys = mobileKeysApiFacade.getMobileKeys().listMobileKeys();
        } catch (MobileKeysException e) {
            Log.e(TAG, "Failed to list keys: " + e.getErrorCode(), e);
            // An endpoint that is not personalized cannot list keys, so the host takes over and no
            // snackbar is shown.
            if (e.getErrorCode() == MobileKeysException.ErrorCode.ENDPOINT_NOT_PERSONALIZED) {
                mobileKeysApiFacade.endpointNotPersonalized();
            } else {
                // A null listener gives a snackbar with no retry action, for errors that
                // shouldRetry rejects.
                snackbarFactory.createAndShow(e, ExampleActivity.shouldRetry(e) ? listKeysRetryListener : null);
            }
            // The list and the empty note keep whatever the previous listing showed.
            return;
        }

        final List<String> labels = new ArrayList<>();
        for (MobileKey key : keys) {
            labels.add(key.getLabel());
        }

        // A fresh adapter each time replaces the previous contents rather than updating them.
        keysList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
        // The note appears only when the listing succeeded with zero keys.
        txtNoKeys.setVisibility(keys.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
