/*
 * Shows a resident's account for a unit by fetching account XML from the server with a DOM parser
 * and keeping the results in shared static state on TorlezaClass. Per-unit detail maps go into
 * lunits, spinner entries into units, and one unit's ledger entries into the SQLite TRANSACTIONS
 * table. onCreateView binds every view, applies localized labels, loads images, creates the units
 * adapter and wires the pay button and the units spinner. Picking a unit sets myunitID and calls
 * viewinfo, which refreshes the ledger list from SQLite and fills the detail panel from the
 * matching map. RequestAccount builds the unit list and picks the layout from the unit count.
 * RequestTransactions rebuilds the ledger table for one unit and then calls viewinfo, and the pay
 * button reads TorlezaClass.myURL and myallowPay as viewinfo left them.
 */
package com.torleza.vertilincres.residences.app;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Views are kept as fields because viewinfo, RequestAccount, RequestTransactions and
 * onlistviewtransactions toggle the same layouts long after binding. These fields are assigned
 * only in onCreateView, so calling any of those methods before the view exists dereferences null
 * fields.
 */
public class AccountFragment extends Fragment {
    TextView lblMyAccount,lblUnit,lblAccountLedger;
    /**
     * Within this class it is written only by the spinner listener, and it is the sole bind
     * argument of the TRANSACTIONS query in onlistviewtransactions. It therefore decides which
     * unit's ledger rows the list shows, whatever unit viewinfo is asked to display.
     */
    public String myunitID;
    /**
     * ly is the no-information panel and linear the account detail panel. After onCreateView hides
     * both, every later toggle in this class sets one to VISIBLE and the other to GONE.
     */
    LinearLayout ly;
    LinearLayout lyunits;
    LinearLayout linear;
    LinearLayout lyprogressbar;
    LinearLayout lyBtnPay;
    ListView lv;
    private Handler handler;
    private ProgressDialog dialog;
    public static int mypos=-1;
    View view;
    private Spinner sp_units;
    /**
     * Aging balance rows, one per bucket; viewinfo hides each row whose value string is empty.
     */
    LinearLayout ly30,ly60,ly90,ly120;
    LinearLayout lyCurrentBalance;
    LinearLayout lyAllowPay;
    LinearLayout lyBillingAddress;
    Button btn_pay;
    TextView AccountName,Owner ,BillingAddress,AllowPay ,CurrentBalance,Balance30,Balance60,Balance90,Balance120;
    TextView lit_AccountName,lit_Owner,lit_BillingAddress,lit_AllowPay,lit_CurrentBalance,lit_Balance30,lit_Balance60,lit_Balance90,lit_Balance120,lit_NoInfoAvailable,lit_PaymentHistory,lit_AccountInfo;
    TextView textView33;
    private CoordinatorLayout mConstraintLayout;
    ImageView icon;
    private ProgressBar miprogress;
    private ConstraintLayout velo;
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    /**
     * Filled by getJenarkAccountInfo, with allowpay also written by both history methods. Each
     * keeps its default when the XML lacks the element. BillingA is also overwritten by
     * RequestAccount and RequestTransactions for every account they parse, so it ends up holding
     * whichever address was composed last.
     */
    String Name="";
    String BillingA= "0";
    String  Balance= "0";
    String BalCurr= "0";
    String  Bal30= "0";
    String  Bal60= "0";
    String  Bal90= "0";
    String  Bal120= "0";
    String allowpay = "no";

    /**
     * Reuses a fragment already registered under tag and instantiates class_name only when none is
     * found. It then swaps that fragment into fragment_container. Repeated pay taps therefore
     * reuse the same Browser instance while the manager still holds it.
     */
    private void replaceFragment(String class_name, String tag) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(tag);
        if (null == f) {
            f = Fragment.instantiate(getActivity(), class_name);
        }
        fm.beginTransaction()
                .replace(R.id.fragment_container, f, tag)
                .commit();
    }

    /**
     * Returning false makes SimpleAdapter perform its default binding for every view, so attaching
     * this binder changes nothing about how rows are drawn.
     */
    private SimpleAdapter.ViewBinder myViewBinder = new SimpleAdapter.ViewBinder() {
        @Override public boolean setViewValue(View view, Object data,
                                              String textRepresentation) {
            boolean isButton = view instanceof Button;
            return false;
        }
    };
    /**
     * Returning false leaves each column to SimpleCursorAdapter's default text or image binding.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder2 = new SimpleCursorAdapter.ViewBinder() {
        @Override public boolean setViewValue(View view, Cursor cursor,
                                              int columnIndex) {
              return false;

        }
    };


    /**
     * Fires when the units spinner selection changes. The selected clsunits entry's value is
     * stored in myunitID before viewinfo runs. That order matters because viewinfo's list refresh
     * queries by myunitID rather than by the argument it receives.
     */
    private AdapterView.OnItemSelectedListener myOnItemSelectedListener= new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if (position > -1) {
                TorlezaClass.clsunits mykeyValue =(TorlezaClass.clsunits) sp_units.getSelectedItem();
                myunitID =mykeyValue.getValue();
                viewinfo(myunitID);

            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    /**
     * Refreshes the ledger list, then scans every map in TorlezaClass.lunits and fills the detail
     * panel from each map whose unitID equals vlunit. If several maps share the id, the last one's
     * values remain on screen; an id with no map leaves every view as it was. The maps come from
     * RequestAccount and RequestTransactions, which store "" rather than null for missing data.
     * The equals and length calls below depend on that.
     */
    private void viewinfo(String vlunit){
        String  unitID2="";
        String unit="";
        String  legal;
        String  currentBalance;
        String balance30;
        String balance60;
        String balance90;
        String balance120;
        String accountNumber;
        String  block ;
        String accountName;
        String URL;
        String allowPay;
        String payOnline;
        String unitTitle;
        String billingA;

        onlistviewtransactions();  //para rellenar el listview
        // All keys are read before the id comparison, so every map in lunits must contain them.
        // accountNumber, block and payOnline are always stored as "" for this reason.
        for (int i = 0; i < TorlezaClass.lunits.size(); i++) {
            unitID2 =TorlezaClass.lunits.get(i).get("unitID");
            unit=TorlezaClass.lunits.get(i).get("unit");
            legal =TorlezaClass.lunits.get(i).get("legal");
            currentBalance=TorlezaClass.lunits.get(i).get("currentBalance");
            balance30=TorlezaClass.lunits.get(i).get("balance30");
            balance60=TorlezaClass.lunits.get(i).get("balance60");
            balance90=TorlezaClass.lunits.get(i).get("balance90");
            balance120=TorlezaClass.lunits.get(i).get("balance120");
            accountNumber =TorlezaClass.lunits.get(i).get("accountNumber");
            block =TorlezaClass.lunits.get(i).get("block");
            accountName =TorlezaClass.lunits.get(i).get("accountName");
            billingA =TorlezaClass.lunits.get(i).get("BillingA");
            unitTitle=TorlezaClass.lunits.get(i).get("unitTitle");
            allowPay=TorlezaClass.lunits.get(i).get("allowPay");
            payOnline=TorlezaClass.lunits.get(i).get("payOnline");
            URL=TorlezaClass.lunits.get(i).get("URL");
            // Only the matching unit changes the views; other entries are read and discarded.
            if (vlunit.equals(unitID2)) {
                // legal "0" shows the account details, and "1000" shows the no-information panel
                // with resource 4560. Any other value leaves both panels in their current state.
                if (legal.equals("0")) {
                    ly.setVisibility(View.GONE);
                    linear.setVisibility(View.VISIBLE);
                    // When usesConnect() is false, the address row is hidden if the composed
                    // address is " ,  ". RequestAccount produces exactly that when address, city,
                    // state and zip are all empty: "" + " " + "" + ", " + "" + " " + "". When it
                    // is true, the text is written without touching the row's visibility.
                    if (!this.myTorlezaClass.usesConnect()) {
                        if (billingA.equals(" ,  ")) {
                            lyBillingAddress.setVisibility(View.GONE);
                        } else {
                            lyBillingAddress.setVisibility(View.VISIBLE);
                            this.myTorlezaClass.setupTexto(BillingAddress, billingA);
                        }
                    } else {
                        this.myTorlezaClass.setupTexto(BillingAddress, billingA);
                    }
                    this.myTorlezaClass.setupTexto(Owner, unitTitle);
                    // An empty current balance hides its row; otherwise the value is written
                    // through setupTexto.
                    if (currentBalance.equals("")) {
                        lyCurrentBalance.setVisibility(View.GONE);
                    } else {
                        lyCurrentBalance.setVisibility(View.VISIBLE);
                        this.myTorlezaClass.setupTexto(CurrentBalance, currentBalance);
                    }
                    // First pass over the payment rows: "no" or an empty value hides the pay
                    // button row and the allow-pay row. Any other value shows both, writes the
                    // value with its first letter capitalized via ucFirst, and publishes URL in
                    // TorlezaClass.myURL for the pay handler.
                    if (allowPay.equals("no") || allowPay.equals("")) {
                        lyBtnPay.setVisibility(View.GONE);
                        lyAllowPay.setVisibility(View.GONE);
                    } else {
                        lyBtnPay.setVisibility(View.VISIBLE);
                        lyAllowPay.setVisibility(View.VISIBLE);
                        this.myTorlezaClass.setupTexto(AllowPay, this.myTorlezaClass.ucFirst(allowPay));
                        TorlezaClass.myURL = URL;
                        // Inside the visible branch, the button itself appears only when a payment
                        // URL was supplied.
                        if (URL.length() != 0) {
                            btn_pay.setVisibility(View.VISIBLE);
                        } else {
                            btn_pay.setVisibility(View.GONE);
                        }
                    }

                    this.myTorlezaClass.setupTexto(AccountName, accountName);
                    // Each aging row is hidden when its value is empty. A non-empty value is
                    // written with plain setText and replaces the label that onCreateView put
                    // there from resources 1157 to 1160.
                    if (balance30.equals("")) {
                        ly30.setVisibility(View.GONE);
                    } else {
                        ly30.setVisibility(View.VISIBLE);
                        Balance30.setText(balance30);
                    }
                    if (balance60.equals("")) {
                        ly60.setVisibility(View.GONE);
                    } else {
                        ly60.setVisibility(View.VISIBLE);
                        Balance60.setText(balance60);
                    }
                    if (balance90.equals("")) {
                        ly90.setVisibility(View.GONE);
                    } else {
                        ly90.setVisibility(View.VISIBLE);
                        Balance90.setText(balance90);
                    }
                    if (balance120.equals("")) {
                        ly120.setVisibility(View.GONE);
                    } else {
                        ly120.setVisibility(View.VISIBLE);
                        Balance120.setText(balance120);
                    }

                    // Second pass over the payment rows, decided by URL alone. Because it runs
                    // last it overrides the first pass: allowPay "no" with a non-empty URL ends
                    // with both rows and the button visible. TorlezaClass.myallowPay is assigned
                    // only in the non-empty branch, so an empty URL leaves it at whatever an
                    // earlier call stored.
                    TorlezaClass.myURL = URL;
                    if (URL.length() == 0) {
                        lyBtnPay.setVisibility(View.GONE);
                        lyAllowPay.setVisibility(View.GONE);
                    } else {
                        TorlezaClass.myallowPay = allowPay;
                        lyBtnPay.setVisibility(View.VISIBLE);
                        lyAllowPay.setVisibility(View.VISIBLE);
                        AllowPay.setText(this.myTorlezaClass.ucFirst(allowPay));
                        btn_pay.setVisibility(View.VISIBLE);
                    }
                }

                else if (legal.equals("1000")) {
                    // Restricted account: only the notification panel shows, with text from
                    // resource 4560.
                    linear.setVisibility(View.GONE);
                    ly.setVisibility(View.VISIBLE);
                    this.myTorlezaClass.setupTexto(lit_NoInfoAvailable, this.myTorlezaClass.consultaresource("4560"));
                }
            }
        }
    }

    /**
     * Fallback used when a request method did not finish parsing: it stops the progress row and
     * shows only the notification panel.
     */
    private void showNoInfo() {
        lyprogressbar.setVisibility(View.GONE);
        ly.setVisibility(View.VISIBLE);
        linear.setVisibility(View.GONE);
    }

    /**
     * Downloads the account XML for TorlezaClass.UserID and TorlezaClass.unitID. Every unitAccount
     * element becomes a detail map appended to TorlezaClass.lunits and a clsunits entry added to
     * TorlezaClass.units, and the layout is then chosen from the size of lunits. Parser, URL and
     * I/O exceptions are caught and only printed, after which showNoInfo runs. The returned flag
     * is false on every path, so callers learn the outcome only from the visible panels.
     */
    public boolean RequestAccount()  {
        // Empties the spinner adapter so it lists only the units from this response.
        TorlezaClass.units.clear();
        boolean vlresult = false;
        boolean vlloaded = false;
        Document doc = null;
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        String  unitID2;
        String unit;
        String  legal;
        String  currentBalance;
        String balance30;
        String balance60;
        String balance90;
        String balance120;
        String accountName;
        String URL;
        String allowPay;
        String billingA;
        String billingC;
        String billingS;
        String billingZ;

        try {

            dbf = DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();
            // The address is the account_url string resource followed by the endpoint path, with
            // both ids concatenated as query parameters. DocumentBuilder.parse(String) treats the
            // string as a URI, then fetches and parses it synchronously on the calling thread.
            doc = db.parse(getString(R.string.account_url) + "system/getAccountInformation.aspx?userID=" + TorlezaClass.UserID + "&unitID=" + TorlezaClass.unitID);

            Element docEle = doc.getDocumentElement();

            // Values are matched to a unitAccount by position. The i-th unit, accountInfo,
            // accountName, billing, payment and URL elements anywhere in the document are read as
            // belonging to the i-th unitAccount. The response must therefore carry exactly one of
            // each per account, in the same order.
            NodeList nl = docEle.getElementsByTagName("unitAccount");
            for (int i = 0; i < nl.getLength(); ++i) {
                Node element1 = nl.item(i);
                HashMap<String, String> lista = new HashMap<>();
                // Each value starts as "" and is replaced only when its attribute or text node
                // exists, so the map never holds null for these keys.
                unitID2="";
                if (element1.getAttributes().getNamedItem("unitID") != null) {
                    unitID2 = element1.getAttributes().getNamedItem("unitID").getNodeValue();
                }
                legal="";
                if (element1.getAttributes().getNamedItem("legal") != null) {
                    legal = element1.getAttributes().getNamedItem("legal").getNodeValue();
                }
                unit="";
                // getFirstChild is null for an empty element such as one with no text, which keeps
                // the default "".
                if (doc.getElementsByTagName("unit").item(i).getFirstChild() != null) {
                    unit = doc.getElementsByTagName("unit").item(i).getFirstChild().getNodeValue();
                }
                currentBalance="";
                // The four balance buckets and the current balance are attributes of the same
                // accountInfo element. The lookup is repeated per attribute, each time taking item
                // i of the document-wide list.
                if (doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("currentBalance") != null) {
                    currentBalance=doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("currentBalance").getNodeValue();
                }
                balance30="";
                if (doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance30") != null) {
                    balance30=doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance30").getNodeValue();
                }
                balance60="";
                if (doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance60") != null) {
                    balance60=doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance60").getNodeValue();
                }
                balance90="";
                if (doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance90") != null) {
                    balance90=doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance90").getNodeValue();
                }
                balance120="";
                if (doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance120") != null) {
                    balance120=doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance120").getNodeValue();
                }
                accountName ="";
                if (doc.getElementsByTagName("accountName").item(i).getFirstChild() != null) {
                    accountName =doc.getElementsByTagName("accountName").item(i).getFirstChild().getNodeValue();
                }
                billingA="";
                if (doc.getElementsByTagName("billingAddress").item(i).getFirstChild() != null) {
                    billingA = doc.getElementsByTagName("billingAddress").item(i).getFirstChild().getNodeValue();
                }
                billingC="";
                if (doc.getElementsByTagName("billingCity").item(i).getFirstChild() != null) {
                    billingC = doc.getElementsByTagName("billingCity").item(i).getFirstChild().getNodeValue();
                }
                billingS="";
                // The tag name billingSate is matched literally; changing the spelling here
                // changes which element, if any, supplies the state.
                if (doc.getElementsByTagName("billingSate").item(i).getFirstChild() != null) {
                    billingS = doc.getElementsByTagName("billingSate").item(i).getFirstChild().getNodeValue();
                }
                billingZ="";
                if (doc.getElementsByTagName("billingZip").item(i).getFirstChild() != null) {
                    billingZ = doc.getElementsByTagName("billingZip").item(i).getFirstChild().getNodeValue();
                }
                allowPay="";
                // allowPay is an attribute of the i-th payment element, while URL below is the
                // text of the i-th URL element.
                if (doc.getElementsByTagName("payment").item(i).getAttributes().getNamedItem("allowPay") != null) {
                    allowPay = doc.getElementsByTagName("payment").item(i).getAttributes().getNamedItem("allowPay").getNodeValue();
                }
                URL ="";
                if (doc.getElementsByTagName("URL").item(i).getFirstChild() != null) {
                    URL = doc.getElementsByTagName("URL").item(i).getFirstChild().getNodeValue();
                }
                // Builds the display address as address, space, city, comma and space, state,
                // space, zip. With every part empty the result is " ,  ", the value viewinfo
                // treats as no address.
                BillingA= billingA+" "+billingC+", "+ billingS+" "+billingZ;
                lista.put("unitID", unitID2);
                lista.put("unit", unit);
                lista.put("legal", legal);
                lista.put("currentBalance", currentBalance);
                lista.put("balance30", balance30);
                lista.put("balance60", balance60);
                lista.put("balance90",  balance90);
                lista.put("balance120",  balance120);
                // Keys with no source in this response are stored as "" so viewinfo's reads find a
                // value for every key.
                lista.put("accountNumber", "");
                lista.put("block", "");
                lista.put("accountName", accountName);
                lista.put("BillingA", BillingA);
                lista.put("allowPay", allowPay);
                lista.put("payOnline", "");
                lista.put("URL",  URL);
                TorlezaClass.lunits.add(lista);
                // The spinner entry is built from the same id and unit text stored in the map,
                // which lets the listener's selected value be compared against map ids in
                // viewinfo.
                TorlezaClass.units.add(new TorlezaClass.clsunits(unitID2, unit));
            }


            // Zero accounts: only the notification panel is left visible.
            if (TorlezaClass.lunits.size()==0){
                lyprogressbar.setVisibility(View.GONE);
                ly.setVisibility(View.VISIBLE);
                linear.setVisibility(View.GONE);
            }
            else {
                // Exactly one account: the unit picker row and textView33 are hidden and the
                // account-info title is shown, because there is nothing to choose.
                if (TorlezaClass.lunits.size()==1) {
                    textView33.setVisibility(View.GONE);
                    lit_AccountInfo.setVisibility(View.VISIBLE);
                    ly.setVisibility(View.GONE);
                    linear.setVisibility(View.VISIBLE);
                    lyunits.setVisibility(View.GONE);
                    lyprogressbar.setVisibility(View.GONE);
                }
                else{
                    // Several accounts: the unit picker row and textView33 are shown instead of
                    // the single-account title.
                    if (TorlezaClass.lunits.size()>1) {
                        textView33.setVisibility(View.VISIBLE);
                        lit_AccountInfo.setVisibility(View.GONE);
                        ly.setVisibility(View.GONE);
                        lyunits.setVisibility(View.VISIBLE);
                        ly.setVisibility(View.GONE);
                        linear.setVisibility(View.VISIBLE);
                        lyprogressbar.setVisibility(View.GONE);
                    }
                }}
            // Set only after parsing and layout selection complete, so any caught exception leaves
            // it false and triggers showNoInfo below.
            vlloaded = true;
        } catch (SAXParseException err) {
            err.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (MalformedURLException mfe) {
            mfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        if (!vlloaded) showNoInfo();
        return vlresult;
    }
    /**
     * Rebuilds the local ledger for one unit. It opens the database, deletes all TRANSACTIONS rows
     * and downloads the XML for unitID. For each unitAccount carrying that id, it appends a detail
     * map to lunits, inserts every entry child as a row, and calls viewinfo. Layout selection,
     * error handling and the always-false return match RequestAccount.
     */
    public boolean RequestTransactions( String unitID) {
        TorlezaClass.ltransactions.clear();
        boolean vlresult= false;
        boolean vlloaded = false;
        Document doc=null;
        NodeList entries;
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        String unitID2;
        String unit;
        String currentBalance;
        String balance30;
        String balance60;
        String balance90;
        String balance120;
        String accountName;
        String URL;
        String allowPay;
        String billingA;
        String billingC;
        String billingS;
        String billingZ;
        String legal;

        try
        {
            // The database must be open before execSQL. Deleting every row first means the table
            // afterwards holds only the rows inserted below, for this one unit.
            this.myTorlezaClass.opendb(); //open database
            this.myTorlezaClass.db2.execSQL("DELETE FROM TRANSACTIONS"); //usado para borrar los datos para que no se sigan acumulando

            dbf = DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();
            doc = db.parse(getString(R.string.account_url) + "system/getAccountInformation.aspx?userID=" + TorlezaClass.UserID + "&unitID=" + unitID);

            Element docEle = doc.getDocumentElement();
            NodeList nodes = docEle.getElementsByTagName("unitAccount");

            // The same positional rule applies: the i-th document-wide unit, accountInfo and
            // billing elements are read for the i-th unitAccount, even though only matching ones
            // are kept.
            for (int i = 0; i < nodes.getLength(); i++) {
                unitID2="";
                Node element = nodes.item(i);
                HashMap<String, String> lista = new HashMap<>();
                if (element.getAttributes().getNamedItem("unitID") != null) {
                    unitID2 = element.getAttributes().getNamedItem("unitID").getNodeValue();
                }

                // Elements for other units are skipped entirely, so only the requested unit
                // reaches lunits and the table.
                if (unitID2.equals(unitID)) { //pasamos la informacion al array
                    legal="";
                    if (element.getAttributes().getNamedItem("legal") != null) {
                        legal = element.getAttributes().getNamedItem("legal").getNodeValue();
                    }
                    unit="";
                    if (doc.getElementsByTagName("unit").item(i).getFirstChild() != null) {
                        unit = doc.getElementsByTagName("unit").item(i).getFirstChild().getNodeValue();
                    }
                    currentBalance="";
                    if (doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("currentBalance") != null) {
                        currentBalance = doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("currentBalance").getNodeValue();
                    }
                    balance30="";
                    if (doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance30") != null) {
                        balance30 = doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance30").getNodeValue();
                    }
                    balance60="";
                    if (doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance60") != null) {
                        balance60 = doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance60").getNodeValue();
                    }
                    balance90="";
                    if (doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance90") != null) {
                        balance90 = doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance90").getNodeValue();
                    }
                    balance120="";
                    if (doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance120") != null) {
                        balance120 = doc.getElementsByTagName("accountInfo").item(i).getAttributes().getNamedItem("balance120").getNodeValue();
                    }
                    accountName ="";
                    if (doc.getElementsByTagName("accountName").item(i).getFirstChild() != null) {
                        accountName = doc.getElementsByTagName("accountName").item(i).getFirstChild().getNodeValue();
                    }
                    billingA="";
                    if (doc.getElementsByTagName("billingAddress").item(i).getFirstChild() != null) {
                        billingA = doc.getElementsByTagName("billingAddress").item(i).getFirstChild().getNodeValue();
                    }
                    billingC="";
                    if (doc.getElementsByTagName("billingCity").item(i).getFirstChild() != null) {
                        billingC = doc.getElementsByTagName("billingCity").item(i).getFirstChild().getNodeValue();
                    }
                    billingS="";
                    if (doc.getElementsByTagName("billingSate").item(i).getFirstChild() != null) {
                        billingS = doc.getElementsByTagName("billingSate").item(i).getFirstChild().getNodeValue();
                    }
                    billingZ="";
                    if (doc.getElementsByTagName("billingZip").item(i).getFirstChild() != null) {
                        billingZ = doc.getElementsByTagName("billingZip").item(i).getFirstChild().getNodeValue();
                    }
                    allowPay="";
                    if (doc.getElementsByTagName("payment").item(i).getAttributes().getNamedItem("allowPay") != null) {
                        allowPay = doc.getElementsByTagName("payment").item(i).getAttributes().getNamedItem("allowPay").getNodeValue();
                    }
                    URL="";
                    if (doc.getElementsByTagName("URL").item(i).getFirstChild() != null) {
                        URL = doc.getElementsByTagName("URL").item(i).getFirstChild().getNodeValue();
                    }
                    BillingA= billingA+" "+billingC+", "+ billingS+" "+billingZ;
                    lista.put("unitID", unitID2);
                    lista.put("unit", unit);
                    lista.put("legal", legal);
                    lista.put("currentBalance", currentBalance);
                    lista.put("balance30", balance30);
                    lista.put("balance60", balance60);
                    lista.put("balance90",  balance90);
                    lista.put("balance120",  balance120);
                    lista.put("accountNumber", "");
                    lista.put("block", "");
                    lista.put("accountName", accountName);
                    lista.put("BillingA", BillingA);
                    lista.put("allowPay", allowPay);
                    lista.put("payOnline", "");
                    lista.put("URL",  URL);
                    TorlezaClass.lunits.add(lista);

                    // Entries are searched under this unitAccount only, unlike the document-wide
                    // lookups above, so one unit's entries never mix with another's.
                    entries = ((Element) element).getElementsByTagName("entry");
                    String sdate = "";
                    String _date="";
                    String _amount="";
                    String _description="";

                    for (int y=0; y<entries.getLength();y++){
                    Element nodeEntry = (Element) entries.item(y);

                        // Only the first date, amount and description child of each entry is read.
                        Element date = (Element)nodeEntry.getElementsByTagName("date").item(0);
                        if (date != null) {
                            sdate = TorlezaClass.getCharacterDataFromElement(date);
                            _date=sdate;
                        }
                        // substring throws StringIndexOutOfBoundsException for text shorter than
                        // eight characters. That exception is not among those caught below, so it
                        // leaves the method.
                        String dia=_date.substring(4, 6);
                        String mes= _date.substring(6, 8);
                        String anio= _date.substring(0, 4);

                        // yyyyMMdd -> MM/dd/yyyy
                        _date =  dia + "/" + mes  + "/" +anio;

                        Element amount = (Element)nodeEntry.getElementsByTagName("amount").item(0);
                        if (amount != null) {
                            String samount;
                            samount = TorlezaClass.getCharacterDataFromElement(amount);
                            _amount = samount;
                        }
                        Element description = (Element)nodeEntry.getElementsByTagName("description").item(0);
                        if (description != null) {
                            String sdescription;
                            sdescription = TorlezaClass.getCharacterDataFromElement(description);

                            _description = sdescription;
                        }
                        // ID is the entry's position y, so ordering by ID in
                        // onlistviewtransactions reproduces document order. Positions restart at 0
                        // for each matching unitAccount.
                        ContentValues valores = new ContentValues();
                        valores.put("ID",y);
                        valores.put("unitID", unitID2);
                        valores.put("date",  _date);
                        valores.put("amount", _amount);
                        valores.put("description", _description);
                        myTorlezaClass.db2.insert("TRANSACTIONS", null, valores);
                    }
                    // Called after the inserts so the list refresh inside viewinfo reads the new
                    // rows. That refresh filters by myunitID, while the detail panel is filled for
                    // unitID2.
                    viewinfo(unitID2);
                }

            }

            // Same three-way layout choice as in RequestAccount, based on how many maps lunits now
            // holds.
            if (TorlezaClass.lunits.size()==0){
                lyprogressbar.setVisibility(View.GONE);
                ly.setVisibility(View.VISIBLE);
                linear.setVisibility(View.GONE);
            }
            else {
                if (TorlezaClass.lunits.size()==1) {
                    textView33.setVisibility(View.GONE);
                    lit_AccountInfo.setVisibility(View.VISIBLE);
                    ly.setVisibility(View.GONE);
                    linear.setVisibility(View.VISIBLE);
                    lyprogressbar.setVisibility(View.GONE);
                    lyunits.setVisibility(View.GONE);
                }
                else{
                    if (TorlezaClass.lunits.size()>1) {
                        textView33.setVisibility(View.VISIBLE);
                        lit_AccountInfo.setVisibility(View.GONE);
                        lyunits.setVisibility(View.VISIBLE);
                        ly.setVisibility(View.GONE);
                        ly.setVisibility(View.GONE);
                        linear.setVisibility(View.VISIBLE);
                        lyprogressbar.setVisibility(View.GONE);
                    }
                }
            }
            // Reached only when nothing above threw one of the caught exceptions.
            vlloaded = true;

        } catch (SAXParseException err) {
            err.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (MalformedURLException mfe) {
            mfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        if (!vlloaded) showNoInfo();
        return vlresult;
    }
    /**
     * Parse, network and configuration exceptions propagate to the caller instead of being caught.
     * The method reads the first allowpay element's text into allowpay, then turns each
     * Transaction element into a five-field map appended to the freshly cleared
     * TorlezaClass.ltransactions. Fields are taken by position from document-wide lists, as in
     * RequestAccount, and the method returns false.
     */
    public boolean getAccountHistory() throws IOException, ParserConfigurationException,
            SAXException {
        boolean vlresult = false;
        TorlezaClass.ltransactions.clear();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        String tran_date = "";
        String tran_type = "";
        String charge_code = "";
        String charge_desc = "";
        String amount = "";
        Document doc = db.parse(getString(R.string.account_url) + "system/getAccountInformation.aspx?userID=" + TorlezaClass.UserID + "&unitID=" + TorlezaClass.unitID);

        // The guard checks only that an allowpay element exists; if it exists but is empty,
        // getFirstChild returns null and the call throws NullPointerException.
        if (doc.getElementsByTagName("allowpay").item(0) != null) {
            allowpay = doc.getElementsByTagName("allowpay").item(0).getFirstChild().getNodeValue();
        }
        Element docEle = doc.getDocumentElement();
        NodeList nl = docEle.getElementsByTagName("Transaction");
        // The loop count comes from Transaction elements, so each of the five field tags must
        // occur at least that many times for item(i) to be non-null.
        for (int i = 0; i < nl.getLength(); ++i) {
            if (doc.getElementsByTagName("tran_date").item(i).getFirstChild() != null) {
                tran_date = doc.getElementsByTagName("tran_date").item(i).getFirstChild().getNodeValue();
            }
            if (doc.getElementsByTagName("tran_type").item(i).getFirstChild() != null) {
                tran_type = doc.getElementsByTagName("tran_type").item(i).getFirstChild().getNodeValue();
            }
            if (doc.getElementsByTagName("charge_code").item(i).getFirstChild() != null) {
                charge_code = doc.getElementsByTagName("charge_code").item(i).getFirstChild().getNodeValue();
            }
            if (doc.getElementsByTagName("charge_desc").item(i).getFirstChild() != null) {
                charge_desc = doc.getElementsByTagName("charge_desc").item(i).getFirstChild().getNodeValue();
            }
            if (doc.getElementsByTagName("amount").item(i).getFirstChild() != null) {
                amount = doc.getElementsByTagName("amount").item(i).getFirstChild().getNodeValue();
            }
            HashMap<String, String> lista = new HashMap<>();
            lista.put("tran_date", tran_date);
            lista.put("tran_type", tran_type);
            lista.put("charge_code", charge_code);
            lista.put("charge_desc", charge_desc);
            lista.put("amount", amount);
            TorlezaClass.ltransactions.add(lista);
        }
        return vlresult;
    }
    /**
     * Same parsing as getAccountHistory, but the source is the jenark module under PROJECT_URL
     * with action AllAccountInfo and only the unit id. It ends by refreshing the list from SQLite,
     * which does not read the ltransactions list built here.
     */
    public boolean getJenarkAccountHistory() throws IOException, ParserConfigurationException,
            SAXException {
        boolean vlresult = false;
        TorlezaClass.ltransactions.clear();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); //parse XML
        DocumentBuilder db = dbf.newDocumentBuilder();
        String tran_date = "";
        String tran_type= "";
        String charge_code= "";
        String charge_desc= "";
        String amount= "";
        // PROJECT_URL is prefixed directly to the path, so it must end with a slash for the two to
        // join into one URL.
        String url = String.format("%smodules/jenark/jenark.aspx?fAction=AllAccountInfo&vllUnitID=%s", TorlezaClass.PROJECT_URL, TorlezaClass.unitID);
        Document doc = db.parse(url); //leemos la informacion
        if (doc.getElementsByTagName("allowpay").item(0) != null) {
            allowpay = doc.getElementsByTagName("allowpay").item(0).getFirstChild().getNodeValue();
        }
        Element docEle = doc.getDocumentElement();
        NodeList nl = docEle.getElementsByTagName("Transaction");
        for (int i = 0; i < nl.getLength(); ++i)
        {
            if (doc.getElementsByTagName("tran_date").item(i).getFirstChild() != null) {
                tran_date = doc.getElementsByTagName("tran_date").item(i).getFirstChild().getNodeValue();
            }
            if (doc.getElementsByTagName("tran_type").item(i).getFirstChild() != null) {
                tran_type = doc.getElementsByTagName("tran_type").item(i).getFirstChild().getNodeValue();
            }
            if (doc.getElementsByTagName("charge_code").item(i).getFirstChild() != null) {
                charge_code = doc.getElementsByTagName("charge_code").item(i).getFirstChild().getNodeValue();
            }
            if (doc.getElementsByTagName("charge_desc").item(i).getFirstChild() != null) {
                charge_desc = doc.getElementsByTagName("charge_desc").item(i).getFirstChild().getNodeValue();
            }
            if (doc.getElementsByTagName("amount").item(i).getFirstChild() != null) {
                amount = doc.getElementsByTagName("amount").item(i).getFirstChild().getNodeValue();
            }
            HashMap<String, String> lista = new HashMap<>();
            lista.put("tran_date", tran_date);
            lista.put("tran_type", tran_type);
            lista.put("charge_code", charge_code);
            lista.put("charge_desc", charge_desc);
            lista.put("amount", amount);
            TorlezaClass.ltransactions.add(lista);
        }
        onlistviewtransactions();  //para rellenar el listview
        return vlresult;
    }
    /**
     * Fetches the aging export for TorlezaClass.unitID. Only when both a FirstName and a Balance
     * element exist does it copy the owner name, the composed billing address and the six balance
     * figures into this fragment's fields. Otherwise those fields keep their previous values. It
     * returns false.
     */
    public boolean getJenarkAccountInfo() throws IOException, ParserConfigurationException,
            SAXException {
        boolean vlresult = false;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        String url = String.format("%smodules/jenark/jenark.aspx?fAction=ExportAccountAging&vllUnitID=%s", TorlezaClass.PROJECT_URL, TorlezaClass.unitID);
        Document doc = db.parse(url);
        String firstName= "";
        String lastName = "";
        String Address = "";
        String City = "";
        String State = "";
        String Zip = "";
        // Only FirstName and Balance are checked. The other tags are read unchecked from item(0),
        // so each must be present and non-empty whenever those two are, or a NullPointerException
        // propagates.
        if (doc.getElementsByTagName("FirstName").item(0) != null && doc.getElementsByTagName("Balance").item(0) != null){
            firstName = doc.getElementsByTagName("FirstName").item(0).getFirstChild().getNodeValue();
            lastName = doc.getElementsByTagName("LastName").item(0).getFirstChild().getNodeValue();
            Address = doc.getElementsByTagName("Address").item(0).getFirstChild().getNodeValue();
            City = doc.getElementsByTagName("City").item(0).getFirstChild().getNodeValue();
            State = doc.getElementsByTagName("State").item(0).getFirstChild().getNodeValue();
            Zip = doc.getElementsByTagName("Zip").item(0).getFirstChild().getNodeValue();
            // Composed the same way as in the request methods: address, city, comma, state, zip.
            BillingA= Address+" "+City+", "+ State+" "+Zip;
            Balance = doc.getElementsByTagName("Balance").item(0).getFirstChild().getNodeValue();
            BalCurr = doc.getElementsByTagName("BalCurr").item(0).getFirstChild().getNodeValue();
            Bal30 = doc.getElementsByTagName("Bal30").item(0).getFirstChild().getNodeValue();
            Bal60 = doc.getElementsByTagName("Bal60").item(0).getFirstChild().getNodeValue();
            Bal90 = doc.getElementsByTagName("Bal90").item(0).getFirstChild().getNodeValue();
            Bal120 = doc.getElementsByTagName("Bal120").item(0).getFirstChild().getNodeValue();
            Name = firstName+" "+lastName;

        }
        return vlresult;
    }

    /**
     * Inflates account_fragment, binds every view, applies localized labels, loads the background
     * and icon over the network, and prepares the units adapter and listeners. Panels start hidden
     * until a request method or viewinfo reveals one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assigned before any helper call below, which gives the shared helper this fragment's
        // activity for the whole setup.
        this.myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.account_fragment, container, false);

        lv = view.findViewById(R.id.lv_payments);

        ly=view.findViewById(R.id.lynotification);
        lyunits=view.findViewById(R.id.lyunits);
        linear= view.findViewById(R.id.linear);
        lyprogressbar= view.findViewById(R.id.lyprogressbar);
        lyBtnPay= view.findViewById(R.id.lyBtnPay);
        ly30= view.findViewById(R.id.ly30);
        ly60= view.findViewById(R.id.ly60);
        ly90= view.findViewById(R.id.ly90);
        ly120= view.findViewById(R.id.ly120);
        lyCurrentBalance=view.findViewById(R.id.lyCurrentBalance);
        lyAllowPay=view.findViewById(R.id.lyAllowPay);
        lyBillingAddress=view.findViewById(R.id.lyBillingAddress);
        icon=view.findViewById(R.id.imageView4);
        lblMyAccount=(TextView) view.findViewById(R.id.lblMyAccount);
        lblUnit=(TextView) view.findViewById(R.id.lblUnit);
        lblAccountLedger=(TextView) view.findViewById(R.id.lblAccountLedger);
        // Labels come from consultaresource keyed by numeric ids, then styled by setupTitulo or
        // setupTexto.
        this.myTorlezaClass.setupTitulo(lblAccountLedger, this.myTorlezaClass.consultaresource("1165"));
        this.myTorlezaClass.setupTitulo(lblMyAccount, this.myTorlezaClass.consultaresource("22101"));
        this.myTorlezaClass.setupTexto(lblUnit, this.myTorlezaClass.consultaresource("2338"));

        new ImageView(getContext());
        mConstraintLayout = view.findViewById(R.id.container);

        TorlezaClass.ModuloActivo="MyAccountFragment";

        // obtenemos el background principal es decir para todos los demas
        String ipath = String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content);

        // Downloads the shared content background synchronously. On any IOException or
        // RuntimeException, the catch falls back to a solid color built from "#" + BG_HEX_Color,
        // which Color.parseColor accepts as six or eight hex digits.
        try {
            InputStream inbk = new URL(ipath).openConnection().getInputStream();
            Bitmap bmpbk = BitmapFactory.decodeStream(inbk);
            inbk.close();
            Drawable bkgForAll = new BitmapDrawable(getResources(), bmpbk);
            mConstraintLayout.setBackgroundDrawable(bkgForAll);
        } catch (IOException | RuntimeException e) {
            mConstraintLayout.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }

        // Hidden at start; the request methods and viewinfo decide which panel becomes visible.
        ly.setVisibility(View.GONE); //para que no salga
        linear.setVisibility(View.GONE);
        lyprogressbar.setVisibility(View.GONE);
        Owner = (TextView) view.findViewById(R.id.Owner);
        lit_AccountInfo = (TextView) view.findViewById(R.id.lit_AccountInfo);
        lit_Owner = (TextView) view.findViewById(R.id.lit_Owner);
        lit_AccountName = (TextView) view.findViewById(R.id.lit_AccountName);
        AccountName = (TextView) view.findViewById(R.id.AccountName);
        lit_BillingAddress = (TextView) view.findViewById(R.id.lit_BillingAddress);
        BillingAddress = (TextView) view.findViewById(R.id.BillingAddress);
        lit_AllowPay=(TextView) view.findViewById(R.id.lit_AllowPay);
        AllowPay= (TextView) view.findViewById(R.id.AllowPay);
        lit_CurrentBalance = (TextView)view.findViewById(R.id.lit_CurrentBalance);
        CurrentBalance = (TextView) view.findViewById(R.id.CurrentBalance);
        btn_pay = (Button) view.findViewById(R.id.btn_Pay);
        this.myTorlezaClass.setupButton(btn_pay, this.myTorlezaClass.consultaresource("4532"));
        lit_Balance30 = (TextView) view.findViewById(R.id.lit_Balance30);
        Balance30= (TextView) view.findViewById(R.id.Balance30);
        lit_Balance60 = (TextView)view.findViewById(R.id.lit_Balance60);
        Balance60= (TextView) view.findViewById(R.id.Balance60);
        lit_Balance90= (TextView)view.findViewById(R.id.lit_Balance90);
        Balance90 = (TextView) view.findViewById(R.id.Balance90);
        lit_Balance120= (TextView)view.findViewById(R.id.lit_Balance120);
        Balance120 = (TextView) view.findViewById(R.id.Balance120);
        lit_NoInfoAvailable=(TextView) view.findViewById(R.id.lit_NoInfoAvailable);
        lit_PaymentHistory=(TextView) view.findViewById(R.id.lit_PaymentHistory);
        miprogress=(ProgressBar)view.findViewById(R.id.progressBar);
        velo=view.findViewById(R.id.velo);

        //Al arrancar la primera vez, se asignan los valores por defecto
        if (TorlezaClass.background2Dashboard.equals("")){
            TorlezaClass.background2Dashboard=TorlezaClass.background3Content;
            TorlezaClass.velo2Dashboard=TorlezaClass.velo3Content;
        }

        // velo3Content "0" hides the veil. Otherwise the veil is tinted with "#" + vail_Alpha +
        // vail_HEX_Color, which parseColor reads as #AARRGGBB. For example, alpha "80" with color
        // "000000" gives a half-transparent black.
        if (TorlezaClass.velo3Content.equals("0")){
            velo.setVisibility(View.GONE);
        }
        else{
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#"+TorlezaClass.vail_Alpha+TorlezaClass.vail_HEX_Color));
        }

        // obtenemos el background principal es decir para todos los demas
         String ipathbk2 = String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content);

        // Same image path as the first load; whichever call succeeds last leaves its bitmap as the
        // background.
        try {
            InputStream inbk2 = new URL(ipathbk2).openConnection().getInputStream();
            Bitmap bmpbk2 = BitmapFactory.decodeStream(inbk2);
            inbk2.close();
            Drawable bkgForAll2 = new BitmapDrawable(getResources(), bmpbk2);
            mConstraintLayout.setBackgroundDrawable(bkgForAll2);

        } catch (IOException | RuntimeException e) {
            mConstraintLayout.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }

        for (int i = 0; i < TorlezaClass.lmenu2.size(); i++) {
            if (TorlezaClass.lmenu2.get(i).get("Target").equals("accountInformation.aspx")) {
                String vlfinpantall = TorlezaClass.lmenu2.get(i).get("Icon");
                vlfinpantall=  vlfinpantall.substring( vlfinpantall.indexOf(" ")+1);
                break;
            }
        }


        new ImageView(getContext());

        // The query suffix is sent literally as part of the address. A failed load leaves the icon
        // with no background and only prints the exception.
        String ipath2 = String.format("%smobile/graphics/buttons_80x80/%s%s", TorlezaClass.PROJECT_URL,"fa-file-invoice-dollar.png","?flag=now()");
        try {
            InputStream in = new URL(ipath2).openConnection().getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            Drawable background = new BitmapDrawable(getResources(), bmp);
            icon.setBackgroundDrawable(background);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        // The <UNIT> placeholder in resource 3724 is replaced with "Unit # " followed by
        // TorlezaClass.unit.
        this.myTorlezaClass.setupTitulo(lit_AccountInfo, this.myTorlezaClass.consultaresource("3724").replace("<UNIT>","Unit # " + TorlezaClass.unit));
        this.myTorlezaClass.setupTexto(Balance30, this.myTorlezaClass.consultaresource("1157"));
        this.myTorlezaClass.setupTexto(Balance60, this.myTorlezaClass.consultaresource("1158"));
        this.myTorlezaClass.setupTexto(Balance90, this.myTorlezaClass.consultaresource("1159"));
        this.myTorlezaClass.setupTexto(Balance120, this.myTorlezaClass.consultaresource("1160"));
        this.myTorlezaClass.setupTexto(lit_Owner, this.myTorlezaClass.consultaresource("563"));
        this.myTorlezaClass.setupTexto(lit_AccountName, this.myTorlezaClass.consultaresource("2873"));
        // usesConnect() chooses the billing-address label (4620 or 4530) and whether the allow-pay
        // row starts visible. viewinfo may change that row again later.
        if (this.myTorlezaClass.usesConnect()) {
            lyAllowPay.setVisibility(View.GONE);
            this.myTorlezaClass.setupTexto(lit_BillingAddress, this.myTorlezaClass.consultaresource("4620"));
        } else {
            lyAllowPay.setVisibility(View.VISIBLE);
            this.myTorlezaClass.setupTexto(lit_BillingAddress, this.myTorlezaClass.consultaresource("4530"));
        }
        this.myTorlezaClass.setupTexto(lit_AllowPay, this.myTorlezaClass.consultaresource("4531"));
        // The <BALANCEDATE> placeholder is replaced with month/day/year from the helper's date
        // getters, joined with slashes.
        this.myTorlezaClass.setupTexto(lit_CurrentBalance, this.myTorlezaClass.consultaresource("1156").replace("<BALANCEDATE>",this.myTorlezaClass.getMonth()+"/"+this.myTorlezaClass.getDay()+"/"+this.myTorlezaClass.getYear()));
        this.myTorlezaClass.setupTexto(lit_NoInfoAvailable, this.myTorlezaClass.consultaresource("4533"));
        this.myTorlezaClass.setupTitulo(lit_PaymentHistory, this.myTorlezaClass.consultaresource("1161"));

        sp_units=(Spinner)view.findViewById(R.id.sp_units);
        // A new adapter replaces TorlezaClass.units before process 46 starts. RequestAccount
        // clears and fills TorlezaClass.units, so entries added later go into this instance.
        TorlezaClass.units = new ArrayAdapter<TorlezaClass.clsunits>(getContext(), R.layout.textview_spinner); // creamos el adaptador de las opciones del spinner del listado combo
        myTorlezaClass.iniciarproceso(46);

        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // myallowPay is written only by viewinfo's non-empty-URL branch. "no" shows
                // resource 4560 in an alert. Any other value stores myURL as the target, sets menu
                // level 3 and Home false, then swaps in BrowserFragment under the tag "Browser".
                if (TorlezaClass.myallowPay.equals("no"))
                {
                    myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME,myTorlezaClass.consultaresource("4560"));
                }
                else{
                    TorlezaClass.NivelMenu="3";
                    TorlezaClass.Target = TorlezaClass.myURL;
                    TorlezaClass.Home = false;
                    replaceFragment(BrowserFragment.class.getName(), "Browser");
                }
            }
        });

        // Registered last, once every view and TorlezaClass.units exist, because a selection
        // triggers viewinfo, which touches them.
        sp_units.setOnItemSelectedListener(myOnItemSelectedListener); //el evento por el cual seleccionamos un registro

        return this.view;

    }
    /**
     * Queries TRANSACTIONS for myunitID and shows date, amount and description through a
     * SimpleCursorAdapter on the list_transactions row layout. unitID is aliased to _id because
     * CursorAdapter requires a column of that name. With rows present, the cursor stays open for
     * the adapter, and changeCursor(null) closes the previous adapter's cursor. With no rows, the
     * cursor is closed and the list keeps its current adapter.
     */
    public void onlistviewtransactions() {
        String Sql_SQLITE = "";
        Sql_SQLITE = String.format("Select unitID as _id, date, amount,  description from TRANSACTIONS where unitID =? order by ID asc");
        this.myTorlezaClass.opendb();
        TorlezaClass.myrs = this.myTorlezaClass.db2.rawQuery(Sql_SQLITE, new String[]{myunitID});
        if (TorlezaClass.myrs.getCount() > 0) {
            String [] vl = {"date","amount","description"};
            // Each column in vl is shown in the view at the same index in vl2: date in txt_date,
            // amount in txt_amount, description in txt_desc.
            int vl2 [] = {R.id.txt_date,R.id.txt_amount,R.id.txt_desc};
            SimpleCursorAdapter msca = new SimpleCursorAdapter(getContext(), R.layout.list_transactions, TorlezaClass.myrs, vl, vl2);
            if (lv.getAdapter() instanceof SimpleCursorAdapter) {
                ((SimpleCursorAdapter) lv.getAdapter()).changeCursor(null);
            }
            lv.setAdapter(msca);
        } else {
            TorlezaClass.myrs.close();
        }
        this.myTorlezaClass.closedb();



    }


    /**
     * Callback contract for row interaction: a tap on the card or on either of two buttons reports
     * the touched view and the row position.
     */
    public interface OnItemTouchListener {
        public void onCardViewTap(View view, int position);

        public void onButton1Click(View view, int position);

        public void onButton2Click(View view, int position);



    }
    /**
     * getView returns the superclass view unchanged, so rows render exactly as with a plain
     * SimpleAdapter bound with the same from/to arrays.
     */
    public class SpecialAdapter extends SimpleAdapter {

        public SpecialAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            return view;
        }
    }


}
