package com.torleza.vertilincres.residences.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Reservation request form, opened after ConsultaLimites() passes. Back navigation returns to
 * the slot or calendar screen through ModuloActivo.
 */
public class ActivitiesRequestFragment extends Fragment {

    View view;

    public ActivitiesRequestFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activitiesrequest_fragment, container, false);
        TorlezaClass.ModuloActivo = "ActivitiesRequestFragment";

        return view;
    }
}
