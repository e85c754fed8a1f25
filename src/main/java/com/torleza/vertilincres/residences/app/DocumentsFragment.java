/*
 * Shows a list of documents read from a local SQLite database. The user can pick a category in a
 * spinner or search by name. Picking a category sets categoryID and TorlezaClass.Orderby, then
 * calls onlistviewdocuments. That method chooses one of several queries and stores the result in
 * the static cursor TorlezaClass.myrs, which SpecialAdapter binds to the ListView. Clicking a row
 * calls fijarposition, which copies the row's ids and file name into fields. A row whose id is "0"
 * is a category, and clicking it lists that category's contents. Any other row opens its file,
 * either through the helper's process 50 or in BrowserFragment. onCreateView must run before any
 * listener fires, because the listeners read the views it assigns.
 */
package com.torleza.vertilincres.residences.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Lists documents from the local database by category, with a text search. The rows come from the
 * shared cursor TorlezaClass.myrs, which the list and the click handlers both read.
 */
public class DocumentsFragment extends Fragment {

    /**
     * Holds the view with id R.id.container. onCreateView gives it either the downloaded
     * background image or the fallback color.
     */
    private CoordinatorLayout mConstraintLayout;
    /**
     * Helper instance whose opendb and closedb calls wrap every query. myrs is read statically as
     * TorlezaClass.myrs, so it is a static field, and writes through this instance land in the
     * same cursor the adapter reads.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    /**
     * Set from the spinner item's getValue(), or from cursor column 1 by fijarposition. It is
     * passed as the f argument of onlistviewdocuments.
     */
    public String categoryID;
    private ConstraintLayout velo;
    ListView lv;
    /**
     * Runs on every spinner selection and reloads the list for the chosen category.
     */
    private AdapterView.OnItemSelectedListener myOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onNothingSelected(AdapterView<?> adapterView) {
        }

        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
            if (i > -1) {
                DocumentsFragment.this.categoryID = ((TorlezaClass.clscategorias) sp_categorias.getSelectedItem()).getValue();
                String categoryText = ((TorlezaClass.clscategorias) sp_categorias.getSelectedItem()).toString();
                // This must run before the list call, because it sets TorlezaClass.Orderby,
                // which the call then reads.
                DocumentsFragment.this.fijarpositionCategory(i);
                // A label containing "-" sends Direccion "1" and any other label sends "0". In
                // usesConnect mode "1" lists documents by subcategoryID and "0" lists child
                // categories by level. Outside that mode the query does not read Direccion.
                if (categoryText.contains("-")) {
                    DocumentsFragment.this.onlistviewdocuments(DocumentsFragment.this.categoryID, TorlezaClass.Orderby, "1");
                } else {
                    DocumentsFragment.this.onlistviewdocuments(DocumentsFragment.this.categoryID, TorlezaClass.Orderby, "0");
                }
            }
        }
    };
    /**
     * Moves the cursor to the pressed row before the menu opens, so an Edit choice works on that
     * row's docID, categoryID and filename. Returning true consumes the long press.
     */
    private AdapterView.OnItemLongClickListener listContentOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
            DocumentsFragment.this.fijarposition(i);
            DocumentsFragment documentsFragment = DocumentsFragment.this;
            documentsFragment.registerForContextMenu(documentsFragment.view);
            DocumentsFragment.this.getActivity().openContextMenu(DocumentsFragment.this.view);
            return true;
        }
    };
    /**
     * Returning false for every column leaves SimpleCursorAdapter to do its default text binding.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder = new SimpleCursorAdapter.ViewBinder() {
        public boolean setViewValue(View view, Cursor cursor, int i) {
            return false;
        }
    };
    /**
     * Copied from cursor column 3 (fileName). It is an empty string for category rows.
     */
    public String filename;
    /**
     * Copied from cursor column 0 (_id). Category rows carry the literal 0, which getString
     * returns as "0".
     */
    public String docID;
    /**
     * The errorTextWeb3 view. Any change to its text reloads the list for the current spinner
     * selection.
     */
    public TextView textView5;
    /**
     * Set when this instance's view is created; the listeners below read it.
     */
    private Spinner sp_categorias;
    View view;
    /**
     * Last trimmed search text. It is updated even when empty.
     */
    String buscarcliente = "";
    // search controls
    EditText txtBusqueda;

    /**
     * Toggle between spinner mode and search mode.
     */
    ImageView btn_search, btn_cancel;
    private Handler handler;
    private ProgressDialog dialog;
    private static int pcli;

    /**
     * Empty or all-space input runs no query, so the list keeps its previous contents.
     */
    private void busqueda() {
        String trim = txtBusqueda.getText().toString().trim();
        buscarcliente = trim;
        if (trim.length() != 0) {
            DocumentsFragment.this.onlistviewdocuments2(buscarcliente);
        }
    }

    /**
     * A position of -1 maps to the first row. Column indices follow the SELECT order shared by
     * every query: 0 is _id, 1 is categoryID and 3 is fileName. The position is also saved to
     * TorlezaClass.pcli.
     */
    private void fijarposition(int i) {
        if (i == -1) {
            TorlezaClass.myrs.moveToFirst();
        } else {
            TorlezaClass.myrs.moveToPosition(i);
        }
        TorlezaClass.pcli = TorlezaClass.myrs.getPosition();
        this.categoryID = TorlezaClass.myrs.getString(1);
        this.docID = TorlezaClass.myrs.getString(0);
        this.filename = TorlezaClass.myrs.getString(3);
    }

    /**
     * The spinner index is used directly as a row position in myrscategory, so the spinner items
     * must follow that cursor's row order. Column 2 of the matched row becomes Orderby.
     */
    private void fijarpositionCategory(int i) {
        if (i == -1) {
            TorlezaClass.myrscategory.moveToFirst();
        } else {
            TorlezaClass.myrscategory.moveToPosition(i);
        }
        TorlezaClass.Orderby = TorlezaClass.myrscategory.getString(2);
    }

    /**
     * Reuses a fragment already registered under tag str2, or else creates one from class name
     * str. It then replaces the contents of fragment_container. No addToBackStack call is made.
     */
    private void replaceFragment(String str, String str2) {
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = supportFragmentManager.findFragmentByTag(str2);
        if (fragment == null) {
            fragment = Fragment.instantiate(getActivity(), str);
        }
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, str2).commit();
    }

    public void getDocumentFile(String str, String str2) {
    }

    /**
     * Handles the Delete and Edit items inflated from context_menu. Other ids go to the
     * superclass. Both items first ask for confirmation in a dialog.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        int itemId = menuItem.getItemId();
        if (itemId != R.id.delete) {
            if (itemId != R.id.edit) {
                return super.onContextItemSelected(menuItem);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // setCancelable(false) keeps the dialog open until a button is pressed. Yes sets
            // EditMode and shows AddVisitorFragment under tag "AddVisitor".
            builder.setMessage("Are you sure you want to modify?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    TorlezaClass.EditMode = true;
                    DocumentsFragment.this.replaceFragment(AddVisitorFragment.class.getName(), "AddVisitor");
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.create().show();
        } else {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
            builder2.setMessage("Are you sure you want to delete?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder2.create().show();
        }
        return true;
    }

    /**
     * Serves both registrations, the root view from the long press and lv below.
     */
    public void onCreateContextMenu(ContextMenu contextMenu, View view2, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view2, contextMenuInfo);
        getActivity().getMenuInflater().inflate(R.menu.context_menu, contextMenu);
    }

    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // Set first, before any helper call made during view creation.
        myTorlezaClass.miact = getActivity();
        this.view = layoutInflater.inflate(R.layout.documents_fragment, viewGroup, false);
        lv=view.findViewById( R.id.lv_documents);
        lv.setOnItemLongClickListener(listContentOnItemLongClickListener);
        new ImageView(getContext());
        mConstraintLayout = view.findViewById( R.id.container);
        try {
            // The background image is fetched from PROJECT_URL + "mobile/graphics/backgrounds/" +
            // background3Content. A failed download falls back to the plain color.
            InputStream is = new URL(String.format("%smobile/graphics/backgrounds/%s", new Object[]{TorlezaClass.PROJECT_URL, TorlezaClass.background3Content})).openConnection().getInputStream();
            Bitmap decodeStream = BitmapFactory.decodeStream(is);
            is.close();
            BitmapDrawable bmd = new BitmapDrawable(getResources(), decodeStream);
            mConstraintLayout.setBackgroundDrawable(bmd);
        } catch (IOException | RuntimeException e) {
            // The catch covers IOException and RuntimeException, so a malformed URL (a
            // MalformedURLException is an IOException) also gets the color.
            mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }

        // Records this module as the active one in shared state.
        TorlezaClass.ModuloActivo = "DocumentsFragment";
        velo = view.findViewById(R.id.velo);

        // A velo3Content of "0" hides the overlay. Otherwise alpha and color are joined into
        // #AARRGGBB form, so alpha "80" with color "000000" gives "#80000000".
        if (TorlezaClass.velo3Content.equals("0")) {
            velo.setVisibility(View.GONE);
        } else {
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
        }
        try {
            // Any exception while reading the setting falls back to "19000101".
            TorlezaClass.CONNECT_HIDE_DOCUMENTS_PRIOR = myTorlezaClass.ConsultarVariableWebConfig("CONNECT_HIDE_DOCUMENTS_PRIOR");

        } catch (Exception e2) {
            TorlezaClass.CONNECT_HIDE_DOCUMENTS_PRIOR = "19000101";
        }
        myTorlezaClass.iniciarproceso(12);
        TextView texto_errorTextWeb3 = view.findViewById( R.id.errorTextWeb3);
        this.textView5 = texto_errorTextWeb3;
        this.textView5.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            // Unlike the spinner listener, this does not call fijarpositionCategory, so Orderby
            // keeps the value from the last selection.
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                DocumentsFragment.this.categoryID = ((TorlezaClass.clscategorias) sp_categorias.getSelectedItem()).getValue();
                String categoryText = ((TorlezaClass.clscategorias) sp_categorias.getSelectedItem()).toString();
                if (categoryText.contains("-")) {
                    DocumentsFragment.this.onlistviewdocuments(DocumentsFragment.this.categoryID, TorlezaClass.Orderby, "1");
                } else {
                    DocumentsFragment.this.onlistviewdocuments(DocumentsFragment.this.categoryID, TorlezaClass.Orderby, "0");
                }
            }
        });
        ((ListView) this.view.findViewById(R.id.lv_documents)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // docID "0" marks a category row built by a "Select 0 as _id" query. Clicking it
            // relists with that row's categoryID and Direccion "1". Other rows open the document.
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                DocumentsFragment.this.fijarposition(i);
                if (DocumentsFragment.this.docID.equals("0")) {
                    DocumentsFragment.this.onlistviewdocuments(DocumentsFragment.this.categoryID, TorlezaClass.Orderby, "1");
                } else if (DocumentsFragment.this.myTorlezaClass.usesConnect()) {
                    // In connect mode the file name goes to fileNamefull and opening is left to
                    // process 50.
                    TorlezaClass.fileNamefull = DocumentsFragment.this.filename;
                    DocumentsFragment.this.myTorlezaClass.iniciarproceso(50);
                } else {
                    String str = DocumentsFragment.this.filename;
                    // The extension is taken from the last "." onward; a file name with no "."
                    // has none.
                    String substring = str.contains(".") ? str.substring(str.lastIndexOf(".")) : "";
                    // For docID "42" and filename "report.pdf" the target is PROJECT_URL +
                    // "graphics/" + PROJECT_ID + "/42.pdf". A name without an extension gives just
                    // the docID.
                    String str2 = TorlezaClass.PROJECT_URL + "graphics/" + TorlezaClass.PROJECT_ID + "/" + DocumentsFragment.this.docID + substring;
                    // These statics are set before the fragment swap, so they already hold when
                    // BrowserFragment is shown.
                    TorlezaClass.NivelMenu = "3";
                    TorlezaClass.Home = false;
                    TorlezaClass.Target = str2;
                    DocumentsFragment.this.replaceFragment(BrowserFragment.class.getName(), "Browser");
                }
            }
        });
        sp_categorias = (Spinner) this.view.findViewById(R.id.sp_categorias);
        // The adapter is stored in TorlezaClass.categorias and starts empty.
        TorlezaClass.categorias = new ArrayAdapter<>(getContext(), R.layout.spinner);
        TorlezaClass.categorias.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
        // The listener is attached after the adapter, so selections fire only against a ready
        // adapter.
        sp_categorias.setAdapter(TorlezaClass.categorias);
        sp_categorias.setOnItemSelectedListener(myOnItemSelectedListener);
        // Opens the category dropdown automatically, but only when not in connect mode.
        if (!myTorlezaClass.usesConnect()) {
            sp_categorias.performClick();
        }

        txtBusqueda = (EditText) this.view.findViewById(R.id.edtxtbusqueda);


        btn_search = (ImageView) this.view.findViewById(R.id.imb_search) ;
        // Swaps the spinner for the search field. The query runs only if the field already has
        // text, so the first tap just reveals the field.
        btn_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sp_categorias.setVisibility(View.GONE);
                txtBusqueda.setVisibility(View.VISIBLE);
                btn_cancel.setVisibility(View.VISIBLE);
                if (txtBusqueda.length() > 0) {
                    DocumentsFragment.this.busqueda();
                }
            }
        });

        // Assigned after the search listener is created. This works because that listener reads
        // btn_cancel only when clicked.
        btn_cancel = (ImageView) this.view.findViewById(R.id.imb_cancel);
        txtBusqueda.setVisibility(View.GONE);
        btn_cancel.setVisibility(View.GONE);
        // Clears the search, restores the spinner and relists the selected category with Direccion
        // "0" and the current Orderby.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                txtBusqueda.setText("");
                sp_categorias.setVisibility(View.VISIBLE);
                txtBusqueda.setVisibility(View.GONE);
                btn_cancel.setVisibility(View.GONE);
                categoryID = ((TorlezaClass.clscategorias) sp_categorias.getSelectedItem()).getValue();
                DocumentsFragment.this.onlistviewdocuments(DocumentsFragment.this.categoryID, TorlezaClass.Orderby, "0");
            }
        });

        // Registers the list itself for the context menu, in addition to the root view registered
        // on long press.
        registerForContextMenu(lv);

        return this.view;
    }


    /**
     * Every branch selects the same eight columns in the same order with _id first. That keeps the
     * adapter mapping and fijarposition's column indices valid whichever query ran. An f of "-1"
     * returns the ten highest-ID documents and ignores Orderby and Direccion.
     */
    public  void onlistviewdocuments(String f, String Orderby, String Direccion) {
        String sQeury;

        myTorlezaClass.opendb();   //ABRO LA BASE DE DATOS


        if (f.equals("-1")) {
            sQeury = String.format("Select docID as _id,categoryID,documentName, fileName, category,"+
                    "keyWords,expirationDate,postedOn from Documents order by ID desc limit 10");
            myTorlezaClass.myrs = myTorlezaClass.db2.rawQuery(sQeury, null);
        } else if (myTorlezaClass.usesConnect()) {
            // The two Orderby branches build the same pair of queries, so in connect mode only
            // Direccion changes the result.
            if (Orderby.equals("1")) {
                if (Direccion.equals("1")) {
                    sQeury = String.format("Select docID as _id,categoryID,documentName, fileName, category," +
                            "keyWords,expirationDate,postedOn from Documents where subcategoryID= ? " +
                            " order by ID desc");
                    myTorlezaClass.myrs = myTorlezaClass.db2.rawQuery(sQeury, new String[]{f});
                } else { // categorias hijas
                    // Builds category rows: _id is 0, categoryID comes from subcategoryof, the
                    // name comes from category, and the other columns are blank. Here f is
                    // compared with level, not with a category id.
                    sQeury = String.format("Select 0 as _id,subcategoryof as categoryID,category as documentName, " +
                            "'' as fileName, '' as category, '' as keyWords, '' as expirationDate, " +
                            "'' as postedOn " +
                            "from CATEGORIAS where level= ? and subcategoryof<>'0' order by category asc");
                    myTorlezaClass.myrs = myTorlezaClass.db2.rawQuery(sQeury, new String[]{f});
                }
            } else {
                if (Direccion.equals("1")) {
                    sQeury = String.format("Select docID as _id,categoryID,documentName, fileName, category," +
                            "keyWords,expirationDate,postedOn " +
                            "                        from Documents where subcategoryID= ?" +
                            "order by ID desc");
                    myTorlezaClass.myrs = myTorlezaClass.db2.rawQuery(sQeury, new String[]{f});
                } else {
                    // categorias hijas
                    sQeury = String.format("Select 0 as _id,subcategoryof as  categoryID,category as documentName, " +
                            "'' as fileName, '' as category, '' as keyWords, '' as expirationDate, " +
                            "'' as postedOn " +
                            "from CATEGORIAS where level= ? and subcategoryof<>'0' order by category asc");
                    myTorlezaClass.myrs = myTorlezaClass.db2.rawQuery(sQeury, new String[]{f});
                }
            }
        } else {
            // The union has three parts: documents in category f, child categories of f that have
            // documents, and child categories of f listed in subcategorias. UNION drops duplicate
            // rows, so a child matching both category parts appears once. All three placeholders
            // are bound to f.
            if (Orderby.equals("1")) {
                sQeury = String.format("Select docID as _id,categoryID,documentName, fileName, category,keyWords,expirationDate,postedOn from Documents where categoryID= ? " +
                        "union " +
                        "Select 0 as _id,categoryID,category as documentName, '' as fileName, '' as category, '' as keyWords, '' as expirationDate, '' as postedOn from CATEGORIAS where subCategoryOf= ? and categoryID in (Select categoryID from Documents)   " +
                        "union Select 0 as _id,categoryID,category as documentName, '' as fileName, '' as category, '' as keyWords, '' as expirationDate, '' as postedOn from CATEGORIAS where subCategoryOf= ? and categoryID in (Select categoryID from subcategorias) " +
                        "order by documentName asc");
                myTorlezaClass.myrs = myTorlezaClass.db2.rawQuery(sQeury, new String[]{f, f, f});
            } else {
                // Same union as above, but sorted by documentName descending. Any Orderby other
                // than "1" lands here.
                sQeury = String.format("Select docID as _id,categoryID,documentName, fileName, category,keyWords,expirationDate,postedOn " +
                        "                        from Documents where categoryID= ? union " +
                        "                        Select 0 as _id,categoryID,category as documentName, '' as fileName, '' as category, " +
                        "                        '' as keyWords, '' as expirationDate, '' as postedOn from CATEGORIAS where subCategoryOf= ? and categoryID in (Select categoryID from Documents)   " +
                        "union Select 0 as _id,categoryID,category as documentName, '' as fileName, '' as category, '' as keyWords, '' as expirationDate, '' as postedOn from CATEGORIAS where subCategoryOf= ? and categoryID in (Select categoryID from subcategorias) order by documentName desc");
                myTorlezaClass.myrs = myTorlezaClass.db2.rawQuery(sQeury, new String[]{f, f, f});
            }
        }

        // Maps _id, documentName, postedOn and category to the four TextViews of each row.
        SpecialAdapter ad = new SpecialAdapter(getContext(), R.layout.list_documents,
                TorlezaClass.myrs, new String[]{"_id",
                "documentName", "postedOn", "category"},
                new int[]{R.id.txt_docID, R.id.txt_name, R.id.txt_postedOn, R.id.txt_category});

        ad.setViewBinder(myViewBinder);

        ListView listView01;
        // Looks the list up through the activity, not through this.view.
        listView01 = (ListView) getActivity().findViewById(R.id.lv_documents);
        // changeCursor(null) detaches the old adapter's cursor, which CursorAdapter closes, before
        // the new adapter is set.
        if (listView01.getAdapter() instanceof SimpleCursorAdapter)
            ((SimpleCursorAdapter) listView01.getAdapter()).changeCursor(null);
        listView01.setAdapter(ad);

        myTorlezaClass.closedb();
    }

    /**
     * Matches documentName anywhere in the text: "tax" becomes "%tax%". Results come newest
     * postedOn first. The text is bound as a parameter, so a % or _ typed by the user still acts
     * as a LIKE wildcard.
     */
    public void onlistviewdocuments2(String searchQuery) {

        String sQeury;

        myTorlezaClass.opendb();   //ABRO LA BASE DE DATOS
        sQeury = String.format("Select docID as _id,categoryID,documentName, fileName, category,keyWords,expirationDate,postedOn " +
                "from Documents where  documentName  like  ? " +
                "order by postedOn desc");

        TorlezaClass.myrs = myTorlezaClass.db2.rawQuery(sQeury,
                new String[]{String.valueOf("%" + searchQuery + "%")});

        SpecialAdapter ad = new SpecialAdapter(getContext(),
                R.layout.list_documents, TorlezaClass.myrs,
                new String[]{"_id",
                        "documentName",
                        "postedOn",
                        "category"},
                new int[]{R.id.txt_docID,
                        R.id.txt_name,
                        R.id.txt_postedOn,
                        R.id.txt_category});

        ad.setViewBinder(myViewBinder);

        ListView listView01;
        listView01 = (ListView)getActivity().findViewById(R.id.lv_documents);
        if (listView01.getAdapter() instanceof SimpleCursorAdapter)
            ((SimpleCursorAdapter) listView01.getAdapter()).changeCursor(null);
        listView01.setAdapter(ad);

        myTorlezaClass.closedb();

        // The alert is shown after the empty list has already been attached.
        if (TorlezaClass.myrs.getCount() <= 0) {
            myTorlezaClass.showalert("Documents", "There are no documents matching this search criteria");
        }
    }

    /**
     * Binds rows through the default SimpleCursorAdapter path, then styles them with the helper.
     */
    public class SpecialAdapter extends SimpleCursorAdapter {

        public SpecialAdapter(Context c, int resource, Cursor cursor,
                              String[] from, int[] to) {
            super(c, resource, cursor, from, to);
        }

        /**
         * super.getView binds the row's text first. Only when no recycled view was passed are the
         * postedOn, name and category texts passed through setupTexto with their bound values.
         * Recycled rows skip that step.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);

            if (convertView == null) {
                // inflate the layout
                LayoutInflater inflater = (LayoutInflater) DocumentsFragment.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_documents, null, true);

                TextView docID = (TextView) row.findViewById(R.id.txt_docID);
                TextView postedOn = (TextView) row.findViewById(R.id.txt_postedOn);
                TextView name = (TextView) row.findViewById(R.id.txt_name);
                TextView category = (TextView) row.findViewById(R.id.txt_category);

                myTorlezaClass.setupTexto(postedOn, postedOn.getText().toString());
                myTorlezaClass.setupTexto(name, name.getText().toString());
                myTorlezaClass.setupTexto(category, category.getText().toString());

                String currentID = docID.getText().toString();
            }

            return (row);
        }


    }

    /**
     * Callbacks for a tap on a card or on either of its two buttons, each given the tapped view
     * and its list position.
     */
    public interface OnItemTouchListener {
        public void onCardViewTap(View view, int position);

        public void onButton1Click(View view, int position);

        public void onButton2Click(View view, int position);
    }

}
