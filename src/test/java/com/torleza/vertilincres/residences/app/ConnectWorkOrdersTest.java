package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Connect-mode resident's maintenance requests are the Connect host's work orders (process 49, issue 12). */
@RunWith(RobolectricTestRunner.class)
public class ConnectWorkOrdersTest {

    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    private static Fragment shown(ExampleActivity app) {
        Portal.idleUntil(() -> !app.getSupportFragmentManager().executePendingTransactions());
        return app.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aConnectResidentSeesAndSubmitsWorkOrders() {
        ExampleActivity app = Portal.open("561834", true);
        app.findViewById(R.id.imageButton4).performClick();
        assertTrue(shown(app) instanceof MaintenanceFragment);
        ListView list = app.findViewById(R.id.lv_maintenance);
        Portal.idleUntil(() -> list.getAdapter() != null);
        assertEquals("Plumbing", row(list, 0, android.R.id.text1));
        assertEquals("01/12/2026  In Process", row(list, 0, android.R.id.text2));
        int before = list.getAdapter().getCount();
        app.findViewById(R.id.btn_newRequest).performClick();
        shown(app);
        Portal.idleUntil(() -> TorlezaClass.servicios.getCount() > 0);
        ((EditText) app.findViewById(R.id.edt_email)).setText("The hall light flickers.");
        app.findViewById(R.id.btnSubmit).performClick();
        Portal.idleUntil(() -> shown(app) instanceof MaintenanceFragment
                && ((ListView) app.findViewById(R.id.lv_maintenance)).getAdapter() != null
                && ((ListView) app.findViewById(R.id.lv_maintenance)).getAdapter().getCount() == before + 1);
        ListView after = app.findViewById(R.id.lv_maintenance);
        assertEquals(before + 1, after.getAdapter().getCount());
        assertEquals("Appliance repair", row(after, before, android.R.id.text1));
        assertTrue(row(after, before, android.R.id.text2).endsWith("Open"));
    }
}
