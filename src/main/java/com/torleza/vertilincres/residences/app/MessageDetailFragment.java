/*
 * Shows one message and lets the user open its attachments or its HTML body, delete it, or reply
 * to it. onCreateView fetches a background image by URL and falls back to a solid color if that
 * fails. It then shows or hides the velo overlay, calls myTorlezaClass.iniciarproceso(15), labels
 * the buttons with consultaresource texts and wires their handlers. Handlers read the static
 * TorlezaClass fields lmessages, latach and messageID. Before swapping in BrowserFragment through
 * replaceFragment, they write Target, Mes, NivelMenu and Home. A reply stores its text and
 * recipient in TorlezaClass before iniciarproceso(16), and a confirmed delete calls
 * iniciarproceso(17).
 */
package com.torleza.vertilincres.residences.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the message at index 0 of TorlezaClass.lmessages and offers attachment, HTML, delete and
 * reply actions. Every handler reads that first entry, so the list must not be empty when they
 * run.
 */
public class MessageDetailFragment extends Fragment {
    /**
     * Root view R.id.container, a CoordinatorLayout despite the field name. onCreateView sets its
     * background to either the downloaded image or the fallback color.
     */
    private CoordinatorLayout mConstraintLayout;
    View view;
    View myviewcq;
    Button btn_reply;
    ListView lv;
    /**
     * Holds the attachment-list dialog built by the most recent tap on btn_attachments. The row
     * listeners in SpecialAdapter15 close the list through this field, so it must point at the
     * dialog whose rows are shown.
     */
    AlertDialog attachmentDialog;
    public interface OnItemTouchListener {
        void onCardViewTap(View view, int position);
        void onButton1Click(View view, int position);
        void onButton2Click(View view, int position);
    }

    private ConstraintLayout velo;

    public String categoryID;
    /**
     * Instance whose iniciarproceso, setupButton, setupTexto and consultaresource calls drive this
     * screen. onCreateView assigns its miact to the host activity before any of those calls run.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();

    String type = "0";
    private ProgressDialog dialog;
    private Handler handler;
    private TextView txtSubject,txtBody, lblFrom,lblDate,lblSubject,txtFrom,txtDate;
    Button btn_browser,btn_attachments,btn_delete;

    /**
     * Builds the reply dialog, addressed to the "from" field of the first message in
     * TorlezaClass.lmessages.
     */
    private void message() {
        // The view is inflated with a null parent because the dialog builder takes it. myviewcq
        // keeps it so the send handler can later read txtmessage from this same view.
        myviewcq = LayoutInflater.from(getContext()).inflate(R.layout.replymessage, null);
        // The sender's "from" value is only displayed as the recipient. The send handler addresses
        // the reply with the separate "fromID" field.
        String from=TorlezaClass.lmessages.get(0).get("from");
        TextView t=(TextView)myviewcq.findViewById(R.id.txtto);
        t.setText(from);

        // create the popup window
    AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(getContext());
        dialogBuilder2.setTitle("Reply Message");

        dialogBuilder2.setView(myviewcq);
        dialogBuilder2.setCancelable(true);
        // This empty listener is still needed: without setPositiveButton the dialog would have no
        // SEND button to look up after show().
        dialogBuilder2.setPositiveButton(
                "SEND",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        dialogBuilder2.setNegativeButton(
                "CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog replyDialog = dialogBuilder2.create();
        replyDialog.show();

        // replaces the default handler so the reply is sent before the dialog closes
        Button b = replyDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText txtmessage =  (EditText)myviewcq.findViewById(R.id.txtmessage);

                // The inputs travel in static TorlezaClass fields rather than as arguments, so all
                // three must be set before iniciarproceso(16). successSendMessage is reset to "0"
                // on every send.
                TorlezaClass.BodyMessage = txtmessage.getText().toString();
                TorlezaClass.BodyTo = TorlezaClass.lmessages.get(0).get("fromID");
                TorlezaClass.successSendMessage = "0";
                myTorlezaClass.iniciarproceso(16);
                replyDialog.dismiss();
            }
        });
    }

    /**
     * findFragmentByTag returns a fragment only while one with FragTag is still attached to the
     * manager. Otherwise a new instance is created from the class name by Fragment.instantiate.
     * Either way it replaces whatever is in R.id.fragment_container, and no back-stack entry is
     * added.
     */
    private void replaceFragment(String FragClassName, String FragTag) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(FragTag);

        if (fragment == null) {

            fragment = Fragment.instantiate(getActivity(), FragClassName);

        }

        fm.beginTransaction()
                .replace(R.id.fragment_container, fragment, FragTag)
                .commit();
    }
    /**
     * Returning false for every view leaves all binding to SimpleAdapter's default, which writes
     * each row's "archivo" value into txtMessage.
     */
    private SimpleAdapter.ViewBinder myViewBinder = new SimpleAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
                return false;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // miact must be set before the iniciarproceso and setup calls further down run.
        myTorlezaClass.miact=getActivity();
        view = inflater.inflate(R.layout.messagedetail_fragment, container, false);

        ImageView iv = new ImageView(getContext());

        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);

        try {
            URL url = null;
            // The URL is PROJECT_URL followed by mobile/graphics/backgrounds/ and
            // background3Content. For example, background3Content "bg.jpg" gives a path ending in
            // mobile/graphics/backgrounds/bg.jpg.
            url = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content));

            InputStream is = url.openConnection().getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            BitmapDrawable bit = new BitmapDrawable(getResources(), bitmap);
            mConstraintLayout.setBackgroundDrawable(bit);
        } catch (IOException | RuntimeException e) {

            // Any I/O or runtime failure while opening or decoding the image leaves the container
            // on a solid color instead. BG_HEX_Color is stored without "#", so "336699" becomes
            // "#336699".
            mConstraintLayout.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BG_HEX_Color));
            e.printStackTrace();

        }
        // Records this screen's name in the shared TorlezaClass state.
        TorlezaClass.ModuloActivo = "MessageDetailFragment";
        velo=(ConstraintLayout)view.findViewById(R.id.velo);
        // velo3Content "0" hides the overlay. Any other value shows it, tinted with alpha and
        // color joined: vail_Alpha "80" and vail_HEX_Color "000000" give "#80000000", black at
        // about half opacity.
        if (TorlezaClass.velo3Content.equals("0")) velo.setVisibility(View.GONE);
        else{
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#"+TorlezaClass.vail_Alpha+TorlezaClass.vail_HEX_Color));
        }

        myTorlezaClass.iniciarproceso(15);
        btn_attachments = (Button) view.findViewById(R.id.btn_attachments);
        btn_browser = (Button) view.findViewById(R.id.btn_browser);
        btn_delete = (Button) view.findViewById(R.id.btn_delete);
        myTorlezaClass.setupButton(btn_delete,myTorlezaClass.consultaresource("1427"));
        // The label joins two resource texts with a space. The dialog title below reuses key
        // "1966" on its own.
        myTorlezaClass.setupButton(btn_attachments,myTorlezaClass.consultaresource("1559") + " " + myTorlezaClass.consultaresource("1966"));
        myTorlezaClass.setupButton(btn_browser,myTorlezaClass.consultaresource("4730"));
        btn_attachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // several attachments are separated by "^" and listed in a dialog
                if (TorlezaClass.lmessages.get(0).get("attachments").contains("^")) {

                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View dialogLayout = inflater.inflate(R.layout.dialogatach, null);

                    // This local lv belongs to the dialog layout and shadows the field of the same
                    // name.
                    ListView lv = (ListView) dialogLayout.findViewById(R.id.list_);
                    TextView t = (TextView) dialogLayout.findViewById(R.id.textView18);
                    Button btn = (Button) dialogLayout.findViewById(R.id.btnCancel);
                    btn.setText(myTorlezaClass.consultaresource("187"));

                    t.setText(myTorlezaClass.consultaresource("1966"));

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setView(dialogLayout);
                    dialogBuilder.setCancelable(true);

                    // Rows come from TorlezaClass.latach, with each map's "archivo" value shown
                    // in txtMessage. The "attachments" string itself is only tested for "^".
                    SimpleAdapter m = new SpecialAdapter15(getContext(), TorlezaClass.latach, R.layout.list_attach, new String[]{"archivo"}, new int[]{R.id.txtMessage});
                    m.setViewBinder(myViewBinder);
                    lv.setAdapter(m);
                    attachmentDialog = dialogBuilder.create();
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        attachmentDialog.dismiss();
                        }
                    });
                    attachmentDialog.show();
                }
                else{
                    String atach=TorlezaClass.lmessages.get(0).get("attachments");
                    // messageID must contain "~", because the folder is its part before the first
                    // "~". For example, "42~7" gives "42"; a value without "~" makes indexOf
                    // return -1 and substring throw.
                    String mf = TorlezaClass.messageID.substring(0,TorlezaClass.messageID.indexOf("~"));
                    // With mf "42" and attachments "plan.pdf", the target is PROJECT_URL plus
                    // modules/infocenter/messaging/attachments/42/plan.pdf.
                    String Url  = String.format("%smodules/infocenter/messaging/attachments/%s/%s", TorlezaClass.PROJECT_URL, mf,atach);
                    // These statics are written before replaceFragment, so they already hold this
                    // attachment's values when the transaction is committed. Html is left
                    // unchanged on this path.
                    TorlezaClass.Mes=true;
                    TorlezaClass.NivelMenu = "3";
                    TorlezaClass.Home = false;
                    TorlezaClass.Target = Url;
                    replaceFragment(BrowserFragment.class.getName(), "Browser");
                }
            }
        });

        btn_browser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // the HTML body encodes tags as "|^" and "^|"
                if (TorlezaClass.lmessages.get(0).get("htmlBody").contains("^")){
                    // Only the tag markers are decoded: "|^b^|Hi|^/b^|" becomes "<b>Hi</b>". When
                    // htmlBody has no "^" at all, the tap does nothing.
                    TorlezaClass.Target = TorlezaClass.lmessages.get(0).get("htmlBody").replace("|^", "<").replace("^|", ">");
                    // Html is set to true only on this path; both attachment paths leave it as it
                    // was.
                    TorlezaClass.Html = true;
                    TorlezaClass.Mes=true;
                    TorlezaClass.NivelMenu = "3";
                    TorlezaClass.Home = false;
                    replaceFragment(BrowserFragment.class.getName(), "Browser");
                }
            }
        });

        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Because the dialog is not cancelable, it closes only through Yes, which calls
                // iniciarproceso(17), or No.
                builder.setMessage("Are you sure to delete the message??")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                myTorlezaClass.iniciarproceso(17);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        btn_reply = (Button) view.findViewById(R.id.btn_reply);

        myTorlezaClass.setupButton(btn_reply,myTorlezaClass.consultaresource("4375"));
        btn_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap builds a new dialog and reinflates replymessage, so text typed into an
                // earlier reply is not kept.
                message();
            }
        });

        lblFrom = (TextView) view.findViewById(R.id.lblFrom);
        lblDate = (TextView) view.findViewById(R.id.lblDate);
        lblSubject = (TextView) view.findViewById(R.id.lblSubject);

        txtFrom = (TextView) view.findViewById(R.id.txt_from);
        txtDate = (TextView) view.findViewById(R.id.txt_date);
        txtSubject = (TextView) view.findViewById(R.id.txt_subject);

        txtBody = (TextView) view.findViewById(R.id.txt_body);

        // Label texts come from consultaresource keys. The value views txt_from, txt_date,
        // txt_subject and txt_body are only looked up in this method, not filled.
        myTorlezaClass.setupTexto(lblFrom,myTorlezaClass.consultaresource("209"));
        myTorlezaClass.setupTexto(lblDate,myTorlezaClass.consultaresource("236"));
        myTorlezaClass.setupTexto(lblSubject,myTorlezaClass.consultaresource("1613"));
        return view;
    }

    /**
     * Hands the URL to whichever activity handles ACTION_VIEW for it. startActivity throws
     * ActivityNotFoundException when no activity does.
     */
    public void showaURLexterno(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
    /**
     * Inner class so its row listeners can call getActivity and replaceFragment and reach
     * attachmentDialog. It adds a click listener to each row on top of SimpleAdapter's usual
     * binding.
     */
    public class SpecialAdapter15 extends SimpleAdapter {
        public SpecialAdapter15(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // super.getView reuses convertView when one is passed, so item is the row that is
            // wired and returned in both cases.
            View item = super.getView(position, convertView, parent);
            final Integer finalPos = position;
            if (convertView == null) {


                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogLayout = inflater.inflate(R.layout.list_attach, null, true);
            }
                LinearLayout ly = (LinearLayout)item.findViewById(R.id.lymessage);
                TextView tmessage = (TextView)item.findViewById(R.id.txtMessage);
                // The listener is set on every call, not just for new rows, so a recycled row
                // always carries the position it now shows.
                ly.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // finalPos indexes TorlezaClass.latach, so the list must still hold the
                        // shown entries when the row is tapped.
                        String atach=TorlezaClass.latach.get(finalPos).get("archivo");
                        // Same URL scheme as the single-attachment path, except that the file name
                        // is the tapped row's "archivo" value.
                        String mf = TorlezaClass.messageID.substring(0,TorlezaClass.messageID.indexOf("~"));
                        String Url  = String.format("%smodules/infocenter/messaging/attachments/%s/%s", TorlezaClass.PROJECT_URL, mf,atach);
                        TorlezaClass.Mes=true;
                        TorlezaClass.NivelMenu = "3";
                        TorlezaClass.Home = false;
                        TorlezaClass.Target = Url;
                        replaceFragment(BrowserFragment.class.getName(), "Browser");
                        // Closes the list once the fragment swap has been committed.
                        attachmentDialog.dismiss();
                    }
                });



            return item;
        }
    }

}
