package com.torleza.vertilincres.residences.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Add/edit pet screen, opened from PetsFragment (TorlezaClass.EditMode and the pet_* fields say
 * which pet). Back navigation returns to PetsFragment through ModuloActivo.
 */
public class AddPetFragment extends Fragment {

    View view;

    public AddPetFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.addpet_fragment, container, false);
        TorlezaClass.ModuloActivo = "AddPetFragment";

        return view;
    }
}
