package com.torleza.vertilincres.residences.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Post/edit classified screen, opened from ClassifiedFragment (TorlezaClass.CL_Edit and
 * SelectClassifiedID say which classified). Back navigation returns to ClassifiedFragment through
 * ModuloActivo.
 */
public class ClassifiedAddFragment extends Fragment {

    View view;

    public ClassifiedAddFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.classifiedadd_fragment, container, false);
        TorlezaClass.ModuloActivo = "ClassifiedAdd";

        return view;
    }
}
