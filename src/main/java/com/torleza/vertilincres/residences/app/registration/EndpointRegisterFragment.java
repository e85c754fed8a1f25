/*
 * Lets the user enter an invitation code and start endpoint setup through the mobile keys API,
 * which reports back to this fragment as its MobileKeysCallback. The host activity must implement
 * MobileKeysApiFacade; onAttach enforces this, and the facade is then used to reach the mobile
 * keys instance and to signal completion. A click hides the keyboard, shows the spinner and
 * disables the button until a result arrives; on failure the UI is unlocked after a delay and a
 * snackbar reports the error. The typed code survives recreation through saved state.
 */
package com.torleza.vertilincres.residences.app.registration;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.torleza.vertilincres.residences.app.ExampleActivity;
import com.torleza.vertilincres.residences.app.MobileKeysApiFacade;
import com.torleza.vertilincres.residences.app.R;
import com.torleza.vertilincres.residences.app.TorlezaClass;
import com.torleza.vertilincres.residences.app.views.InviteCodeEditText;
import com.torleza.vertilincres.residences.app.views.SnackbarFactory;
import com.torleza.vertilincres.residences.app.views.TextEditText;

public class EndpointRegisterFragment extends Fragment
    implements MobileKeysCallback, View.OnClickListener {

    /**
     * Milliseconds, so a failed setup unlocks the UI one second later.
     */
    private static final int UNLOCK_UI_DELAY = 1000;

    private static final String TAG = EndpointRegisterFragment.class.getName();

    private static final String INVITATION_CODE_KEY = "inivationCodeBundleKey";

    Button btnCancel;
    Button btnRequestKey;
    Button btnTransferKey;
    Button btnValidationCode;
    TextEditText edtCode;
    LinearLayout layoutKey;
    TextView txtMessage;

    private SwipeRefreshLayout swipeRefreshLayout;
    private Button endpointSetupButton;
    private InviteCodeEditText invitationCodeView;
    private MobileKeysApiFacade mobileKeysApiFacade;
    private SnackbarFactory snackbarFactory;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted to a main-looper handler, so it runs on the UI thread; the isVisible check skips
     * touching views if the fragment is no longer shown by then.
     */
    private final Runnable unlockUiRunnable = new Runnable() {

        @Override
        public void run() {
            if (isVisible()) {
                hideRefreshing();
                enableSetupButton();
            }
        }
    };

    /**
     * Both flags are cleared so the button neither reacts to taps nor looks active while setup
     * runs.
     */
    private void disableSetupButton() {
        Log.d(TAG, "disableSetupButton()");
        endpointSetupButton.setClickable(false);
        endpointSetupButton.setEnabled(false);
    }

    private void enableSetupButton() {
        Log.d(TAG, "enableSetupButton()");
        endpointSetupButton.setEnabled(true);
        endpointSetupButton.setClickable(true);
    }

    private void hideKeyboard() {
        Log.d(TAG, "hideKeyboard()");
        final View view = getActivity().getCurrentFocus();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void hideRefreshing() {
        Log.d(TAG, "hideRefreshing()");
        // Disabling the layout as well prevents a swipe from starting a refresh; it is enabled
        // only while showRefreshing displays the spinner.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setRefreshing(false);
    }

    private void showRefreshing() {
        Log.d(TAG, "showRefreshing()");
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setRefreshing(true);
    }

    private void submitInvitationCode() {
        showRefreshing();

        final Editable invitationCodeEditable = invitationCodeView.getText();
        final String invitationCodeString = invitationCodeEditable.toString();

        Log.d(TAG, "Endpoint setup started");
        // The result comes back through the two handleMobileKeysTransaction callbacks; the button
        // stays disabled until the failure path or onStart enables it.
        mobileKeysApiFacade
            .getMobileKeys()
            .endpointSetup(
                this,
                invitationCodeString,
                new EndpointSetupConfiguration.Builder().build()
            );

        disableSetupButton();
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
        // If the fragment is not visible the completion is dropped here, and onStart later catches
        // up by checking isEndpointSetUpComplete.
        if (isVisible()) {
            mobileKeysApiFacade.onEndpointSetUpComplete();
        }
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException ex) {
        if (isVisible()) {
            handler.postDelayed(unlockUiRunnable, UNLOCK_UI_DELAY);
            Log.e(TAG, "Endpoint setup failed: " + ex.getErrorCode(), ex);
            // A retry listener is passed only when ExampleActivity.shouldRetry accepts the error;
            // otherwise the snackbar gets null.
            snackbarFactory.createAndShow(ex, ExampleActivity.shouldRetry(ex) ? this : null);
        }
    }

    private TorlezaClass mygaleclass=new TorlezaClass();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onViewCreated has already run by this point, so invitationCodeView is set.
        if (savedInstanceState != null) {
            final String invitationCode = savedInstanceState.getString(
                INVITATION_CODE_KEY
            );
            invitationCodeView.setText(invitationCode);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast, because every later step relies on the facade.
        if (context instanceof MobileKeysApiFacade) {
            this.mobileKeysApiFacade = (MobileKeysApiFacade) context;
        } else {
            throw new IllegalArgumentException(
                "Error: attaching to context that doesn't implement MobileKeysApiFacade"
            );
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.endpointSetupButton) {
            hideKeyboard();
            submitInvitationCode();
        }
    }

    @Nullable
    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.endpoint_setup_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        final Editable invitationCodeEditable = invitationCodeView.getText();
        outState.putString(INVITATION_CODE_KEY, invitationCodeEditable.toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.endpoint_setup_title);
        hideKeyboard();
        hideRefreshing();
        enableSetupButton();
        // Forwards a completion that happened while the fragment was not visible.
        if (mobileKeysApiFacade.isEndpointSetUpComplete()) {
            mobileKeysApiFacade.onEndpointSetUpComplete();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View container = view.findViewById(R.id.container);
        snackbarFactory = new SnackbarFactory(container);

        // These views must be bound here, before onActivityCreated, onSaveInstanceState and
        // onClick use them.
        endpointSetupButton = (Button) view.findViewById(R.id.endpointSetupButton);
        endpointSetupButton.setOnClickListener(this);
        invitationCodeView = (InviteCodeEditText) view.findViewById(R.id.invitationCode);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
    }
}
