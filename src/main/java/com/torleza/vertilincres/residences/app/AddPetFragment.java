/*
 * Fills a pet form from the TorlezaClass pet_* fields and builds the type spinner from the fixed
 * TYPES list. On save it writes the edited values back into those same fields and then starts
 * process 65. The fields carry data both ways: the opening screen sets them, and the save click
 * overwrites them before the process runs.
 */
package com.torleza.vertilincres.residences.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

/**
 * Add/edit pet screen, opened from PetsFragment (TorlezaClass.EditMode and the pet_* fields say
 * which pet). Back navigation returns to PetsFragment through ModuloActivo. Saving is process 65.
 */
public class AddPetFragment extends Fragment {

    /** The pet types by their text id, as PetsFragment.getType names them. */
    private static final String[] TYPES = {"180", "179", "181", "182", "4562", "4563"};

    View view;
    EditText txtPetName, txtPetBreed, txtPetColor, txtPetWeight, txtPetCountyTag;
    Spinner spPetType;
    Button btn_savePet;
    private TorlezaClass myTorlezaClass = new TorlezaClass();

    public AddPetFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.addpet_fragment, container, false);
        TorlezaClass.ModuloActivo = "AddPetFragment";

        txtPetName = (EditText) view.findViewById(R.id.txtPetName);
        txtPetBreed = (EditText) view.findViewById(R.id.txtPetBreed);
        txtPetColor = (EditText) view.findViewById(R.id.txtPetColor);
        txtPetWeight = (EditText) view.findViewById(R.id.txtPetWeight);
        txtPetCountyTag = (EditText) view.findViewById(R.id.txtPetCountyTag);
        spPetType = (Spinner) view.findViewById(R.id.spPetType);
        btn_savePet = (Button) view.findViewById(R.id.btn_savePet);

        // Each spinner item pairs a type id with its text from consultaresource; the id is the
        // value that gets saved.
        ArrayAdapter<TorlezaClass.clsCategory> types = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Starts at the first type, so a pet with an empty or unknown pet_typeID shows the first
        // entry preselected.
        int selected = 0;
        for (int i = 0; i < TYPES.length; i++) {
            types.add(new TorlezaClass.clsCategory(TYPES[i], myTorlezaClass.consultaresource(TYPES[i])));
            // Matching is by id string, so pet_typeID "181" selects index 2.
            if (TYPES[i].equals(TorlezaClass.pet_typeID)) {
                selected = i;
            }
        }
        spPetType.setAdapter(types);
        spPetType.setSelection(selected);

        txtPetName.setText(TorlezaClass.pet_name);
        txtPetBreed.setText(TorlezaClass.pet_breed);
        txtPetColor.setText(TorlezaClass.pet_color);
        txtPetWeight.setText(TorlezaClass.pet_weight);
        txtPetCountyTag.setText(TorlezaClass.pet_countytag);
        // In edit mode the button reads "Save"; for a new pet it shows two resource texts joined
        // by a space.
        myTorlezaClass.setupButton(btn_savePet, TorlezaClass.EditMode ? "Save"
                : myTorlezaClass.consultaresource("221") + " " + myTorlezaClass.consultaresource("2134"));

        btn_savePet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All six fields are overwritten before the process starts, so it sees the edited
                // values, including the id of the selected spinner type.
                TorlezaClass.pet_name = txtPetName.getText().toString();
                TorlezaClass.pet_typeID = ((TorlezaClass.clsCategory) spPetType.getSelectedItem()).getValue();
                TorlezaClass.pet_breed = txtPetBreed.getText().toString();
                TorlezaClass.pet_color = txtPetColor.getText().toString();
                TorlezaClass.pet_weight = txtPetWeight.getText().toString();
                TorlezaClass.pet_countytag = txtPetCountyTag.getText().toString();
                myTorlezaClass.iniciarproceso(65);
            }
        });

        return view;
    }
}
