/*
 * Lets the user write or change a classified ad. It loads the category list and, in edit mode, the
 * stored ad from the local database, then on save copies the form into the TorlezaClass Select*
 * fields and starts process 56. The database is opened once, used for both queries and closed
 * before the listeners are set, so the click handlers do no database work. In edit mode a second
 * button swaps in the comments screen.
 */
package com.torleza.vertilincres.residences.app;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Post/edit classified screen, opened from ClassifiedFragment (TorlezaClass.CL_Edit and
 * SelectClassifiedID say which classified). Back navigation returns to ClassifiedFragment through
 * ModuloActivo. Saving is process 56; an edited classified also opens its comments
 * (ClassifiedCommentsFragment, whose back returns here).
 */
public class ClassifiedAddFragment extends Fragment {

    View view;
    EditText txt_Title, txt_Body, txt_Price;
    Spinner spcategory;
    Button btn_save, btn_comments;
    private TorlezaClass myTorlezaClass = new TorlezaClass();

    public ClassifiedAddFragment() {
        // Required empty public constructor
    }

    /**
     * Reuses a fragment already registered under tag if there is one, otherwise creates the named
     * class, and puts it in fragment_container in place of this screen; the transaction adds no
     * back-stack entry.
     */
    private void replaceFragment(String clase, String tag) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment frag = fragmentManager.findFragmentByTag(tag);
        if (frag == null) {
            frag = Fragment.instantiate(getActivity(), clase);
        }
        fragmentManager.beginTransaction().replace(R.id.fragment_container, frag, tag).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.classifiedadd_fragment, container, false);
        TorlezaClass.ModuloActivo = "ClassifiedAdd";

        txt_Title = (EditText) view.findViewById(R.id.txt_Title);
        txt_Body = (EditText) view.findViewById(R.id.txt_Body);
        txt_Price = (EditText) view.findViewById(R.id.txt_Price);
        spcategory = (Spinner) view.findViewById(R.id.spcategory);
        btn_save = (Button) view.findViewById(R.id.btn_save);
        btn_comments = (Button) view.findViewById(R.id.btn_comments);
        myTorlezaClass.setupButton(btn_save, myTorlezaClass.consultaresource("4703"));
        myTorlezaClass.setupButton(btn_comments, myTorlezaClass.consultaresource("4712"));

        // The board's categories as "group - category", from CATEGORYLIST filled by ClassifiedFragment
        ArrayAdapter<TorlezaClass.clsCategory> categories = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        categories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        myTorlezaClass.opendb();
        // Empty CATEGORYIDs are left out, and group by keeps one row per id, ordered by group and
        // then by category name.
        Cursor rs = myTorlezaClass.db2.rawQuery("select CATEGORYID, trim(GROUPP) || ' - ' || trim(CATEGORY) from CATEGORYLIST where CATEGORYID<>'' group by CATEGORYID order by GROUPID, CATEGORY", null);
        while (rs.moveToNext()) {
            categories.add(new TorlezaClass.clsCategory(rs.getString(0), rs.getString(1)));
        }
        rs.close();
        spcategory.setAdapter(categories);

        // CL_Edit decides both whether the stored ad is loaded here and whether the comments
        // button is shown below.
        if (TorlezaClass.CL_Edit) {
            rs = myTorlezaClass.db2.rawQuery("select title, body, price, CATEGORYID from Classifieds where classifiedID=?", new String[]{TorlezaClass.SelectClassifiedID});
            // If no row matches SelectClassifiedID, the form stays blank but remains in edit mode.
            if (rs.moveToFirst()) {
                txt_Title.setText(rs.getString(0));
                txt_Body.setText(rs.getString(1));
                // The stored price is shown as "$ 1,234.50"
                txt_Price.setText(rs.getString(2).replace("$ ", "").replace(",", ""));
                // Every item is checked and the last matching id is selected; if none matches, the
                // spinner stays on its first item.
                for (int i = 0; i < categories.getCount(); i++) {
                    if (categories.getItem(i).getValue().equals(rs.getString(3))) {
                        spcategory.setSelection(i);
                    }
                }
            }
            rs.close();
        }
        // Closed only after both queries, once their cursors are closed.
        myTorlezaClass.closedb();

        btn_comments.setVisibility(TorlezaClass.CL_Edit ? View.VISIBLE : View.GONE);
        btn_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(ClassifiedCommentsFragment.class.getName(), "ClassifiedCommentsFragment");
            }
        });
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TorlezaClass.SelectCTitle = txt_Title.getText().toString();
                TorlezaClass.SelectCBody = txt_Body.getText().toString();
                TorlezaClass.SelectCPrice = txt_Price.getText().toString();
                // The category id is saved, not the label shown in the spinner.
                TorlezaClass.SelectCCategoryID = ((TorlezaClass.clsCategory) spcategory.getSelectedItem()).getValue();
                myTorlezaClass.iniciarproceso(56);
            }
        });

        return view;
    }
}
