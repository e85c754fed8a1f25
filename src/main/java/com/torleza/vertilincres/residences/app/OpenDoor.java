package com.torleza.vertilincres.residences.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * SALTO key holder screen, opened from the dashboard when the unit has a SALTO key. Back
 * navigation returns to the dashboard through ModuloActivo.
 */
public class OpenDoor extends Fragment {

    View view;

    public OpenDoor() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.opendoor_fragment, container, false);
        TorlezaClass.ModuloActivo = "OpenDoor";

        return view;
    }
}
