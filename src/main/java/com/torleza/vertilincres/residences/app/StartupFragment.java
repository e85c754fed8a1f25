/*
 * Runs the mobile-keys startup and styles the startup screen. onAttach requires a host that
 * implements MobileKeysApiFacade. onActivityCreated then calls mobileKeysStartup, which sets
 * TorlezaClass.HaveKey from the stored keys and calls applicationStartup with this fragment as
 * callback. Success reports back through onStartUpComplete on the facade. A failure shows a
 * snackbar that offers a retry only when ExampleActivity.shouldRetry allows it. onViewCreated
 * builds the snackbar factory before startup begins and loads the background with Picasso.
 */
package com.torleza.vertilincres.residences.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.torleza.vertilincres.residences.app.views.SnackbarFactory;

import java.util.List;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class StartupFragment extends Fragment implements MobileKeysCallback {

    private static final String TAG = StartupFragment.class.getName();

    private SnackbarFactory snackbarFactory;
    private MobileKeysApiFacade mobileKeysApiFacade;

    private CoordinatorLayout mConstraintLayout;

    private ConstraintLayout velo;

    /**
     * Retrying re-runs the whole of mobileKeysStartup, so HaveKey is recomputed before startup is
     * attempted again.
     */
    private final View.OnClickListener mobileKeysStartupFailedRetryListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mobileKeysStartup();
                }
            };


    private void mobileKeysStartup()
    {
        // Relies on mobileKeysApiFacade, which is set in onAttach; that runs before
        // onActivityCreated calls this method.
        MobileKeys mobileKeys = mobileKeysApiFacade.getMobileKeys();

        List<MobileKey> keys = null;
        try {
            keys = mobileKeys.listMobileKeys();
        } catch (MobileKeysException e) {
            Log.e(TAG, "Failed to list keys", e);
        }

        // A failed listing leaves keys null, so it counts as no key, the same as an empty list.
        // Startup still proceeds in both cases.
        if (keys == null || keys.size() == 0) {
            TorlezaClass.HaveKey = false;
        } else {
            TorlezaClass.HaveKey = true;
        }

        mobileKeys.applicationStartup(this);
    }

    @Override
    public void handleMobileKeysTransactionCompleted()
    {
        Log.d(TAG, "Application startup success");
        mobileKeysApiFacade.onStartUpComplete();
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException mobileKeysException)
    {
        Log.e(TAG, "Application startup failed: "  + mobileKeysException.getErrorCode(), mobileKeysException);

        // With a null listener the snackbar is created without a retry action.
        View.OnClickListener snackbarClickListener = ExampleActivity.shouldRetry(mobileKeysException)
                ? mobileKeysStartupFailedRetryListener : null;

        snackbarFactory.createAndShow(mobileKeysException, snackbarClickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mobileKeysStartup();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if(context instanceof MobileKeysApiFacade) {
            mobileKeysApiFacade = (MobileKeysApiFacade) context;
        } else {
            // Attaching to any other host fails at once rather than at the first facade call.
            throw new IllegalArgumentException("Error: attaching to context that doesn't implement MobileKeysApiFacade");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.startup_fragment, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        getActivity().setTitle(R.string.app_startup_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        View openBookingFragmentView = view.findViewById(R.id.container);
        snackbarFactory = new SnackbarFactory(openBookingFragmentView);

        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);

        ImageView imgBKGrd = new ImageView(getContext());

        velo = (ConstraintLayout) view.findViewById(R.id.velo);

        // With no dashboard background set, both the background and the overlay setting are copied
        // from the content values, so the checks below see those.
        if (TorlezaClass.background2Dashboard.equals("")){
            TorlezaClass.background2Dashboard = TorlezaClass.background3Content;
            TorlezaClass.velo2Dashboard = TorlezaClass.velo3Content;
        }

        if (TorlezaClass.velo2Dashboard.equals("0")) {
            velo.setVisibility(View.GONE);
        } else {
            velo.setVisibility(View.VISIBLE);
            // Unlike the request-key screen, the overlay here is always black, tinted only by
            // vail_Alpha; for example "80" gives "#80000000". vail_Alpha must be two hex digits
            // for parseColor to accept it.
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + "000000"));
        }

        // The image is loaded into an ImageView that is never shown, and on success its drawable
        // is copied onto the container. On error nothing changes, so the layout's own background
        // stays.
        Picasso.with(imgBKGrd.getContext()).load(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background2Dashboard)).into(imgBKGrd, new Callback() {
            @Override
            public void onError() {}

            @Override
            public void onSuccess() {
                mConstraintLayout.setBackground(imgBKGrd.getDrawable());
            }
        });
    }
}
