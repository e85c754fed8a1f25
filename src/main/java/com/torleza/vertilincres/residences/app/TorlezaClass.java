/*
 * Holds the app's session as static fields and the helpers that read and change it: server
 * lookups, a local SQLite cache, theme styling, date formats, saved preferences and a set of
 * numbered background processes. Each screen sets miact on its own instance, and the helpers use
 * it for dialogs, preferences, the database and for finding views and fragments.
 * iniciarproceso(code) runs proceso(code) on a worker thread, where ask() or connect() fetch the
 * portal's XML or the Connect host's JSON into static fields, lists, cursors or tables, and
 * returns a Runnable that the main thread runs once the progress dialog closes. Login (process 19)
 * fills the session through ConsultaInfoResidentes, which copies each session setting into the
 * static field of the same name by reflection.
 */
package com.torleza.vertilincres.residences.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Picasso;
import com.torleza.vertilincres.residences.app.data.Globals;
import com.torleza.vertilincres.residences.app.entities.allowedAccess;
import com.torleza.vertilincres.residences.app.entities.session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The app's shared session, settings and helpers: every screen makes its own instance, sets
 * {@link #miact} and calls the helpers through it.
 */
public class TorlezaClass {

    // ---------------------------------------------------------------------------------------
    // 1. Configuration constants, colours and feature flags
    // ---------------------------------------------------------------------------------------

    public static String PROJECT_NAME = "Residences";

    /** Base URL of the project's server, ending in '/'; set from the app's settings. */
    public static String PROJECT_URL = "";

    /**
     * Numeric text and the first part of the endpoint name PROJECT_ID_unitID_UserID sent to the
     * key services, as well as of the resident's QR text.
     */
    public static String PROJECT_ID = "0";
    public static String projectIndex = "";
    public static String cssPage = "";

    // Theme: colours are hex text without '#', alpha separate ("#" + alpha + hex).
    public static String BG_HEX_Color = "";
    public static String vail_Alpha = "";
    public static String vail_HEX_Color = "";
    public static String velo3Content = "0";
    public static String velo2Dashboard = "0";
    public static String background3Content = "";
    public static String background2Dashboard = "";
    /**
     * Must be empty or two hex digits: setupButton and setupSwich build "#" + alpha + colour, and
     * Color.parseColor accepts only #RRGGBB or #AARRGGBB, so "80" with "FF0000" gives #80FF0000,
     * half-transparent red.
     */
    public static String BUTTON_BG_Alpha = "";
    public static String BUTTON_BG_HEX_Color = "";
    /**
     * Six hex digits without '#'; empty keeps the button's own text colour.
     */
    public static String BUTTON_TEXT_Color = "";
    /**
     * Read by style() and setupSwich; empty keeps the layout's colour, any other text must be a
     * hex colour or Color.parseColor throws IllegalArgumentException.
     */
    public static String TEXT_Color = "";
    /**
     * Modes of Capi: "1", "2" or "3"; the empty default and any other value leave captions as
     * written.
     */
    public static String BUTTON_capitalization = "";
    /**
     * Used for body text by setupTexto and both setupTextoList variants; titles use
     * titulo_capitalization.
     */
    public static String text_capitalization = "";
    public static String titulo_capitalization = "";
    public static String text_alignment = "0";

    // Dashboard layout codes.
    public static String dashboard = "0";
    public static String dashboard_align = "";
    public static String skin = "";
    public static String icons_vail = "";
    public static String image_tint = "";
    public static String menu_Alpha = "";

    // Feature flags, "0"/"1".
    public static String APP_USES_EVENTS = "0";
    public static String usesBeacons = "0";
    public static String usesMobileKeys = "0";
    public static String visitorParkingPass = "0";
    public static String visitorsVehicleAndLicense = "0";
    public static String HIDE_PERMANENT_VISITORS = "0";
    public static String allowOpenUnit = "0";
    public static String allowOpenUnitForServices = "0";
    public static String allowVisitorAccess = "0";
    public static String useClassifieds = "0";
    public static String hasPackages = "0";
    /**
     * Flag text compared with "1" by callers, as the other flags are.
     */
    public static String esV4 = "0";
    public static String valetInfoOnly = "0";
    public static String getGuestCar = "0";
    public static String NOT_FEELING_WELL = "0";

    // Connect and web-config values.
    public static String CONNECT_USES_VISITORS = "0";
    public static String CONNECT_USES_PACKAGES = "0";
    /**
     * When "1", process 25 (maintenance only) creates a Connect work order through saveWorkOrder
     * and never calls the portal's setRequest.
     */
    public static String CONNECT_USES_WORKORDERS = "0";
    public static String CONNECT_HIDE_DOCUMENTS_PRIOR = "";
    public static String WORKORDER_NO_DUEDATE = "0";
    public static String GET_MY_CAR_ALWAYS_AVAILABLE = "0";
    public static String maxTimeAllowed = "0";

    // Dashboard call button and widgets.
    public static String makeCall = "";
    public static String makeCall_Legend = "";
    public static String makeCallNumber = "";
    public static String includeCall = "0";
    public static String inbox = "";
    public static String nest = "";
    public static String battery = "";
    public static boolean viewinbox = false;
    public static boolean viewnest = false;
    public static boolean viewbatteryLevel = false;

    public static String provider = "";
    public static boolean visitorsQRCode = false;
    public static boolean Multiproyecto = false;
    public static boolean THIS_PROJECT_USES_INVITATION_CODE = false;

    /** Minutes between two actions of one beacon when the beacon gives no period. */
    public static Integer defaultBeaconsWaitPeriod = 5;

    // Codes shared with the server. Visitor access types, as the visitor screens read them.
    public static String ACCESS_TYPE_PERMANENT = "3";
    /**
     * loadVisitors stores every Connect guest with this type; setVisitorInVLL sends the same "1"
     * for non-permanent guests and "3" for permanent ones.
     */
    public static String ACCESS_TYPE_TEMPORARY = "1";
    public static String ACCESS_TYPE_ONETIME = "-1";
    public static String ACCESS_TYPE_DENIED = "0";

    // Beacon actions (beaconAction.aspx "action") and proximities (its "proximity" parameter).
    public static String BEACONS_ACTION_IMAGE = "1";
    public static String BEACONS_ACTION_TEXT = "2";
    public static String BEACONS_ACTION_URL = "3";
    public static Integer BEACONS_PROXIMITY_UNKNOWN = 0;
    public static Integer BEACONS_PROXIMITY_FAR_INBOUND = 1;
    public static Integer BEACONS_PROXIMITY_FAR_OUTBOUND = 2;
    public static Integer BEACONS_PROXIMITY_NEAR_INBOUND = 3;
    public static Integer BEACONS_PROXIMITY_NEAR_OUTBOUND = 4;
    public static Integer BEACONS_PROXIMITY_IMMEDIATE = 5;

    // Department ids, notification types and the guest user type.
    public static String DEPARTMENT_ADMIN = "1";
    public static String DEPARTMENT_CONCIERGE = "2";
    public static String DEPARTMENT_FRONT_DESK = "3";
    public static String TYPE_PACKAGES = "1";
    public static String TYPE_VISITORS = "2";
    public static String TYPE_CLASSIFIEDS = "3";
    public static String TYPE_MANAGEMENT = "4";
    public static String USER_TYPE_GUEST = "4";

    // ---------------------------------------------------------------------------------------
    // 2. Session and user state
    // ---------------------------------------------------------------------------------------

    public static String UserID = "0";
    /**
     * Sent with most portal queries here and part of the key endpoint name; LogOff resets it to
     * "0".
     */
    public static String unitID = "0";
    public static String unit = "";
    public static String unitStatus = "";
    public static String NameUserID = "";
    public static String userName = "";
    public static String userType = "";
    public static String ProfileID = "0";
    /**
     * Set by login() from the authentication answer; login treats the session as loaded only when
     * the session's settings carry this same value. LogOff clears it and sends the old value to
     * doLogOut.
     */
    public static String SessionId = "";
    public static String myEmail = "";
    public static String myMobile = "";
    public static String my_Phone = "";
    public static String mailingAddress = "";
    public static String emailAdministration = "";
    /**
     * Language code sent with login and with the resource load; a saved "IDIOMA" preference
     * overrides it in cargaSettings and guardaridiomas.
     */
    public static String PREF_USER_IDIOMA = "0";

    /** The code typed on the login screen, the input of process 19. */
    public static String Codigo = "";

    // Key registration.
    public static String Code = "";
    public static String Key = "";
    public static String invitationCode = "";
    public static String mensajelogin = "";
    public static String leaseBegins = "";
    public static String contractEndingDate = "";
    public static String AAHSEOSEndpointID = "0";
    /**
     * The endpoint id that process 4 sends when it asks to move the key.
     */
    public static String VLLSEOSEndpointID = "0";
    /**
     * Set together with mysmobileKeyData by process 5; OpenDoor builds its Key from the pair and
     * shows this ID.
     */
    public static String mysmobileKeyID = "0";
    /** The SALTO key's data as the portal issued it (hex TLVs, read by keys.Key). */
    public static String mysmobileKeyData = "";
    /**
     * Set by SolicitarLLave from the portal's success attribute; a request that throws leaves the
     * previous value.
     */
    public static boolean HaveKey = false;
    public static boolean TransKey = false;
    public static boolean firstregister = false;
    public static boolean Registro = false;
    public static boolean Complete = false;
    public static boolean NoPhone = false;
    public static boolean Salir = false;
    public static boolean logOff = false;
    /**
     * SolicitudCodigoInvitacion adds one for each refusal and for each failed request.
     */
    public static int intentos = 0;
    /**
     * The portal's explanation of the last refused key or invitation request; SolicitarLLave
     * empties it when the key is issued.
     */
    public static String Respuesta = "";

    // Device registration (setMobileDevice.aspx).
    public static String token = "";
    /**
     * Filled by cargaPush from the saved "DeviceToken" preference; guardarPush alone does not
     * change it.
     */
    public static String myprevDeviceToken = "";
    public static String apppush = "";
    /**
     * Sent with UserID by getUserDeviceUUIDFromVLL.
     */
    public static String deviceID = "0";
    public static String deviceName = "";
    public static String deviceType = "";
    public static String deviceUUID = "";
    public static String lastLogin = "";

    public static String getGuestHostID = "0";
    public static String openResult = "";
    public static String keyDescription = "";
    public static String DoorId = "0";

    // Connect API.
    public static String connectURL = "";
    /**
     * Bearer token of every Connect request here (connect() and the guest list); usesConnect
     * checks the session setting of this name, not this field.
     */
    public static String connectUserToken = "";
    public static String connectPropertyID = "";
    /**
     * Must be numeric text for saveWorkOrder, which passes it to Long.parseLong; the Connect guest
     * and work-order lists send it as text.
     */
    public static String ConnectUnitID = "";
    /**
     * Numeric text too: saveWorkOrder parses it with Long.parseLong, and empty text throws
     * NumberFormatException.
     */
    public static String ConnectresidentID = "";

    public static String user_URL_PC = "";

    // Directory sharing: flags "0"/"1"; mycalls is "0" or the phone id; receiveCalls and type
    // are the stored directory settings (cargaSettings).
    public static String shareName = "0";
    public static String myshareResidence = "0";
    public static String myshareEmail = "0";
    public static String myshareTelephone = "0";
    public static String myshareCellPhone = "0";
    public static String mycalls = "0";
    public static String mymsg = "0";
    public static String myphone = "";
    public static String receiveCalls = "0";
    public static String type = "";
    public static int TotalPhones = 0;
    public static String newidtype = "";
    public static String newnumbr = "";
    public static String newtype = "";
    public static String selectedPhone = "";

    // Thermostat, battery and dashboard counters (numeric text).
    public static String unitTemperature = "0";
    public static String unitMinTemperature = "0";
    public static String unitMaxTemperature = "0";
    public static String temperatureScale = "";
    public static String outsideTemperature = "0";
    public static String outsideHumidity = "0";
    public static String batteryLevel = "";
    public static String totalNewMessages = "0";
    public static String totalNewPackages = "0";
    public static String totalReservations = "0";
    public static Integer TotMsj = 0;

    // ---------------------------------------------------------------------------------------
    // 3. Screen-to-screen state: selections, form inputs and navigation flags
    // ---------------------------------------------------------------------------------------

    // Navigation.
    public static boolean Home = false;
    public static String NivelMenu = "1";
    public static String Target = "";
    public static String Titulo = "";
    public static String Icon = "";
    public static String IconDocuments = "";
    public static String SeleccionMenu = "";
    /**
     * Name of the screen shown; OpenDoor sets it to "OpenDoor" when its view is built.
     */
    public static String ModuloActivo = "";
    /**
     * The module a push message named, as stored by the messaging service when the message has
     * one.
     */
    public static String Module = "";
    public static boolean Module_Info = false;
    public static boolean Doc = false;
    public static boolean Mes = false;
    public static boolean Html = false;
    public static boolean Slot = false;
    /**
     * savePet sets it back to false after the portal accepted the pet.
     */
    public static boolean EditMode = false;
    /**
     * true makes saveClassified send SelectClassifiedID and edit that classified; false sends "0"
     * so the portal posts a new one.
     */
    public static boolean CL_Edit = false;
    /**
     * When false, saveVisitor sends empty parkingDate and parkingDuration whatever they hold.
     */
    public static boolean ISparking = false;
    /**
     * Sent as "1" or "0" in saveVisitor's revokeKey parameter.
     */
    public static boolean revokeKey = false;
    public static String EditModerequest = "0";

    // Amenities and reservations.
    public static String ActivityID = "0";
    public static String activityTypeID = "0";
    public static String Activity = "";
    public static String usesTimeSlotsAvailability = "0";
    public static String acknowledgement = "";
    public static boolean myusesAcknowledgement = false;
    public static boolean myusesWaiver = false;
    public static boolean mywaiverSigned = false;
    public static boolean mywaiverAdditionalInfo = false;
    /**
     * Sent as createWaiver by saveRequest, which sets it back to false once the portal accepts the
     * request.
     */
    public static boolean blnCreateWaiver = false;
    public static String facility = "";
    public static String facilityID = "0";
    public static String notes = "";
    public static Date SelectDate = new Date();
    public static String selectedDate = "";
    public static String SelectDay = "";
    /**
     * The day ConsultaLimites sends as date.
     */
    public static String dateSeleccionada = "";
    /**
     * ConsultaFacilities fills it, when empty, with the current year and month followed by six
     * zeros, and asks the server for that month.
     */
    public static String dateReservation = "";
    /**
     * With reservation_recurrenceID, the reservation DeleteReservations2 removes.
     */
    public static String reservationID = "0";
    public static String reservation_recurrenceID = "0";
    public static String reserfrom = "";
    public static String MyHour = "";
    public static String MyCap = "";
    public static String ADHour = "";
    public static String ADCap = "";
    public static String ShiftCourt = "";
    public static int Capacity = 0;
    public static int Reservas = 0;
    public static int TotalHoras = 0;
    public static int HorasOcupadas = 0;
    public static int maxTimePermitted = 0;
    /**
     * Weekday flags set by ConsultaFacility: open[1] goes to Domingo and so on to open[7] for
     * Sabado, true when the activity has at least one shift with that dayNum.
     */
    public static boolean Domingo = false;
    public static boolean Lunes = false;
    public static boolean Martes = false;
    public static boolean Miercoles = false;
    public static boolean Jueves = false;
    public static boolean Viernes = false;
    public static boolean Sabado = false;

    // Selected list positions.
    public static int mypos = 0;
    public static int myposact = 0;
    public static int myposdoc = 0;
    public static int pcli = 0;

    // Visitors (inputs of processes 9 and 11; dates yyyyMMddHHmm).
    public static String myVisitorID = "0";
    /**
     * Sent as userID when process 11 deletes a visitor, while saveVisitor sends Add_userID.
     */
    public static String myUserID = "0";
    /**
     * visitorID of saveVisitor and deleteVisitor; saveVisitor sends whatever it holds, "0" by
     * default.
     */
    public static String Add_visitorID = "0";
    public static String Add_visitorName = "";
    public static String Add_visitorLastname = "";
    public static String Add_visitorEMail = "";
    public static String Add_visitorMobile = "";
    public static String Add_visitorType = "";
    public static String Add_isOneTimeVisitor = "0";
    public static String Add_preAuthorizedBy = "";
    public static String Add_invitedMe = "";
    public static String Add_unitID = "0";
    public static String Add_userID = "0";
    public static String Add_userLogin = "";
    /**
     * Sent as the allowEntrance parameter of saveVisitor.
     */
    public static String Add_allowEntrace = "0";
    public static String Add_receivePackages = "0";
    public static String Add_sendElectronicKey = "0";
    public static String Add_eKey = "0";
    public static String Add_Vehicle = "";
    public static String Add_License = "";
    public static String Add_fromDate = "";
    public static String Add_toDate = "";
    public static String Add_fromYear = "";
    public static String Add_fromMonth = "";
    public static String Add_fromDay = "";
    public static String Add_fromHour = "";
    public static String Add_fromMinutes = "";
    public static String Add_toYear = "";
    public static String Add_toMonth = "";
    public static String Add_toDay = "";
    public static String Add_toHour = "";
    public static String Add_toMinutes = "";
    public static String passID = "0";
    /**
     * Sent only when ISparking is true, as is parkingDuration.
     */
    public static String parkingDate = "";
    public static String parkingDuration = "";

    // Connect guest form (api/Guests).
    public static String CategoryConnect = "";
    public static String ScheduleConnect = "";
    public static String C_FirstName = "";
    public static String C_LastName = "";
    public static String C_Email = "";
    public static String C_CellPhone = "";
    public static String C_WorkPhone = "";
    public static String C_OtherPhone = "";
    public static String C_CompanyName = "";
    public static String C_Notes = "";
    /**
     * Read as yyyy-MM-ddTHH:mm:ss by setVisitorInVLL; text in any other form becomes an empty
     * date, so the portal gets just "0000".
     */
    public static String C_StartDate = "";
    public static String C_EndDate = "";
    /**
     * setVisitorInVLL compares it with "Permanent" and "OneTime"; any other value is sent as a
     * temporary, not one-time, guest.
     */
    public static String C_Category = "";
    public static String C_ScheduleType = "";
    public static String C_Type = "";

    // Requests (inputs of processes 25 and 69) and the selected request.
    public static String txtService = "";
    public static String txtDescription = "";
    /**
     * Starts with yyyyMMdd: saveWorkOrder keeps its first eight characters, and shorter text
     * throws StringIndexOutOfBoundsException there.
     */
    public static String strWhen = "";
    /**
     * For Connect work orders it must read MM/dd/yyyy HH:mm, else the DueDate sent is empty.
     */
    public static String strUntil = "";
    public static String authorizeToEnter = "0";
    public static String myNote = "";
    public static String mySignature = "";
    /**
     * With recurrenceID, the request process 23 cancels.
     */
    public static String EditrequestID = "0";
    public static String EditrecurrenceID = "0";
    public static String EditrequestDate = "";
    public static String Editservice = "";
    public static String Editnote = "";
    public static String EditauthorizeToEnter = "0";
    public static String Status = "";
    /**
     * The request the photos belong to: set by saveRequest or saveWorkOrder, read by savePhotos
     * and requestPhotos.
     */
    public static String NewRequestID = "0";
    public static String recurrenceID = "0";
    public static String maintenance_comentario = "";
    public static String maintenance_success = "0";

    // Messaging and directory recipient.
    public static String messageID = "";
    /**
     * Body of setMessage and replyViolation; URL-encoded into the query by ask().
     */
    public static String BodyMessage = "";
    public static String BodyTo = "";
    /**
     * Only ever set to "1" here; a refused or failed send leaves the previous value.
     */
    public static String successSendMessage = "0";
    /**
     * The neighbour process 44 writes to.
     */
    public static String UserID_Directory = "";
    public static String UserID_To = "";
    public static String devices = "";
    public static String deviceAPI = "";

    // Violations.
    public static String violationID = "0";
    public static String ViolationName = "";
    public static String vNotes = "";
    public static String belongsToID = "";

    // Classifieds.
    public static String SelectClassifiedID = "0";
    public static String SelectCTitle = "";
    public static String SelectCBody = "";
    public static String SelectCEmail = "";
    public static String SelectCTelphone = "";
    public static String SelectCCelphone = "";
    public static String SelectCShowEmail = "0";
    public static String SelectCShowTelphone = "0";
    public static String SelectCShowCelphone = "0";
    /**
     * The note process 58 or 59 adds to SelectClassifiedID; also stored as the local note's text.
     */
    public static String SelectNewComment = "";

    // Marketplace (tag "-1" = all).
    public static String mytag = "";
    /**
     * saveClassified sets it back to "-1" after a successful save.
     */
    public static String mytagID = "-1";
    public static String Company = "";
    public static String CompanyID = "0";
    public static String CompanyLogo = "";
    public static String companyAddress = "";
    public static String companyPhone = "";
    public static String companyWebsite = "";
    public static String companyZip = "";
    public static String promotionID = "0";

    // Community calendar.
    public static String CC_ID = "0";
    public static String CC_Titulo = "";
    public static String CC_Descripcion = "";
    public static String CC_Fecha = "";
    public static String CC_RSVP = "0";
    public static String CC_RSVP_text = "";
    public static String CC_Confirmacion = "0";
    public static String CC_UserID = "0";
    public static String CC_recurrenceID = "0";

    // Documents, cameras and pets.
    public static String Orderby = "0";
    /**
     * Path under the Connect api/Documents route, encoded there; process 50 also uses it as the
     * file name in the cache directory.
     */
    public static String fileNamefull = "";
    /**
     * Set by process 50 once the file is written, before the viewer opens.
     */
    public static File fileDownload = null;
    public static String CamURLComplete = "";
    public static String TituloCam = "";
    public static String pet_petID = "0";
    public static String pet_name = "";
    public static String pet_typeID = "";
    public static String pet_breed = "";
    public static String pet_color = "";
    public static String pet_weight = "";
    public static String pet_countytag = "";

    // Valet, account, beacons and thermostat.
    public static String RequestType = "";
    public static String valetparam1 = "";
    public static String myPhone = "";
    public static String myURL = "";
    public static String myallowPay = "0";
    public static String action = "";
    public static String actionData = "";
    public static Integer beaconProximity = 0;
    /**
     * Degrees sent by setUnitTemperature; copied into unitTemperature only when the thermostat
     * accepted them.
     */
    public static Integer NewTemperature = 0;
    /**
     * setUnitTemperature sets it back to false once the portal answered, accepted or not; an
     * exception before the answer leaves it set.
     */
    public static boolean blnChagingTemperature = false;

    // Profile edit (inputs of processes 6 and 47).
    public static String origen = "";
    /**
     * true also saves the mailing address in process 47 and shows the portal's answer even on
     * success.
     */
    public static boolean Alert = false;
    public static String tmpMobile = "";
    public static String tmpPhone = "";
    public static String tmpeMail = "";
    /**
     * Its line breaks become ^ both in the request and in the mailingAddress kept after a save.
     */
    public static String tmpmailingAddress = "";
    /**
     * URL-encoded with newPass into process 6's query.
     */
    public static String oldPass = "";
    public static String newPass = "";

    /**
     * Never null once the messaging service set it: a missing title becomes "".
     */
    public static String PushTitle = "";
    public static String PushBody = "";

    // ---------------------------------------------------------------------------------------
    // 4. Lists, cursors and spinner adapters
    // ---------------------------------------------------------------------------------------

    public static ArrayList<HashMap<String, String>> lmenu = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> lmenu2 = new ArrayList<>();
    /**
     * Attributes of each facility element of getActivity.aspx, in document order.
     */
    public static ArrayList<HashMap<String, String>> Activitie = new ArrayList<>();
    /**
     * Attributes of each limit element of getLimits.aspx; ConsultaLimites empties it before every
     * request.
     */
    public static ArrayList<HashMap<String, String>> llimites = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> lshifts = new ArrayList<>();
    /**
     * Each item has code and description; ConsultaFacilities swaps a reservation's activity code
     * for the matching description, so ConsultaFacility must have filled this list first.
     */
    public static ArrayList<HashMap<String, String>> lliterales = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> lallreservation_facility = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> ldocuments_facility = new ArrayList<>();
    /**
     * Filled on the main thread by the screen part of process 24 or 68; saveWorkOrder looks
     * service names up in it.
     */
    public static ArrayList<HashMap<String, String>> lservices = new ArrayList<>();
    /**
     * Photos waiting to upload: each map has "Origen" ("Camera" means File is a name in the public
     * Pictures folder, anything else a full path) and "File".
     */
    public static ArrayList<HashMap<String, String>> lphotos = new ArrayList<>();
    /**
     * One map per unit account of process 46, each with the balances, billing address and
     * allowPay.
     */
    public static ArrayList<HashMap<String, String>> lunits = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> ltransactions = new ArrayList<>();
    /**
     * Item 0 is the message opened by process 15; sendMessage reads its subject.
     */
    public static ArrayList<HashMap<String, String>> lmessages = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> latach = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> lnotifications = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> lmyphone = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> lfavoritos = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> lcameras = new ArrayList<>();
    /**
     * Replaced as a whole on the main thread by RequestMessageDashboard.
     */
    public static ArrayList<HashMap<String, String>> lDashboardData = new ArrayList<>();
    /**
     * Process 20 also fills it, with the valet screen's cars.
     */
    public static ArrayList<HashMap<String, String>> lvisitors = new ArrayList<>();

    // Spinner adapters; the screens create them with their own context.
    public static ArrayAdapter<clscategorias> categorias;
    public static ArrayAdapter<clsCategory> categories;
    public static ArrayAdapter<clsduration> durations;
    public static ArrayAdapter<clsSchedule> Schedule;
    /**
     * iniciarproceso creates it when still null, so processes 24 and 68 can fill it.
     */
    public static ArrayAdapter<clsservicios> servicios;
    /**
     * Must exist before process 46's screen part runs, which clears and refills it.
     */
    public static ArrayAdapter<clsunits> units;

    // Cursors kept between screens; closedb() leaves them open for the adapters bound to them.
    public static Cursor myrs;
    public static Cursor myrsdetailvisitors;
    public static Cursor myrsvisitors;
    public static Cursor myrsdirectory;
    public static Cursor myrsdirectoryfav;
    public static Cursor myrsinfo;
    public static Cursor myrscla;
    public static Cursor myrspiccla;
    public static Cursor myrsnotes;
    public static Cursor myrstags;
    public static Cursor myrsCategory;
    public static Cursor myrsCompany;
    public static Cursor myrsSlot;
    public static Cursor myrsshifts;
    public static Cursor myrsviolations;
    public static Cursor myrspets;
    public static Cursor myrsPromotion;
    public static Cursor myrsactivity;
    public static Cursor myrsmaintenance;
    /**
     * messages() closes the previous inbox cursor before putting the new one here.
     */
    public static Cursor myrsmessage;
    /**
     * Set by process 20 only when the valet screen is shown.
     */
    public static Cursor myrsvalet;
    /**
     * Process 12 closes the previous cursor when it puts a different one here.
     */
    public static Cursor myrscategory;

    // ---------------------------------------------------------------------------------------
    // Instance state
    // ---------------------------------------------------------------------------------------

    /** The screen this instance works for: the context of its dialogs. */
    public Activity miact;

    /** This instance's connection to the app database, set by {@link #opendb()}. */
    public SQLiteDatabase db2;

    /**
     * Static fields are shared by every instance; only miact and db2 belong to one.
     */
    public TorlezaClass() {
    }

    // ---------------------------------------------------------------------------------------
    // 5. SQLite database: the app's own cache of server data, every value stored as text
    // ---------------------------------------------------------------------------------------

    private static final String DATABASE_NAME = "residences.db";
    /**
     * Raising it makes onUpgrade drop and recreate every table listed in TABLES, so all cached
     * rows are lost and must be reloaded from the server.
     */
    private static final int DATABASE_VERSION = 1;

    /** Table name, then its columns. */
    private static final String[][] TABLES = {
            {"TRANSACTIONS", "ID", "unitID", "date", "amount", "description"},
            {"FACILITIES", "reservationID", "recurrenceID", "activityID", "facilityID", "userID",
                    "activity", "year", "month", "day", "facility", "fromm", "too", "from_", "to_",
                    "note", "horas"},
            {"SHIFTS", "facilityID", "shiftsID", "facility", "capacity", "daynum", "hourFrom"},
            {"RESERVATIONS", "reservationID", "facilityID", "daynum", "hourFrom", "fromm"},
            {"EVENTOS", "buildingEventID", "confirmedAssistance", "RSVP", "residentEvent",
                    "recurrenceUntil", "whenn", "recurrence", "userID", "datePosted", "until", "date",
                    "fecha", "recurrenceID", "buildingEvent", "Description", "Estado"},
            {"VISITORS", "UNITID", "VISITORID", "USERID", "EKEYHOLDER", "PERMISSIONID", "NAME",
                    "LASTNAME", "PHONE", "allowEntrance", "receivePackages", "accessType", "fromm", "too",
                    "photo", "accessUntil", "passid", "duration", "parkingDate", "requestedDate",
                    "Vehicle", "License", "NAMEFULL", "ACCESS_DESCRIPTION", "ACCESS_DESCRIPTION2",
                    "DESCRIPTION3", "userLogin", "email"},
            {"PACKAGES", "ID", "fromm", "courier", "deliveredDate", "location", "type"},
            {"Documents", "ID", "docID", "categoryID", "subcategoryID", "documentName", "fileName",
                    "category", "keyWords", "expirationDate", "postedOn"},
            {"CATEGORIAS", "categoryID", "category", "subCategoryOf", "level"},
            {"subcategorias", "categoryID"},
            {"CATEGORYLIST", "GROUPID", "GROUPP", "CATEGORYID", "CATEGORY"},
            {"Classifieds", "GROUPID", "GROUPP", "CATEGORYID", "CATEGORY", "userID", "classifiedID",
                    "type", "image", "url", "expirationDate", "postedOn", "fecha", "price", "approved",
                    "showEmail", "email", "showTelephone", "telephone", "showCellPhone", "cellPhone",
                    "views", "title", "body", "notes", "postedFor"},
            {"ClassifiedsGroup", "GROUPID", "GROUPP", "classifiedID"},
            {"PICTURESCLASSIFIEDS", "pictureID", "caption", "timeStamp", "classifiedID"},
            {"NOTESCLASSIFIEDS", "noteID", "classifiedID", "userID", "timeStamp", "date", "note", "user"},
            {"COMPANIES", "companyID", "companyName", "logo", "address", "zipCode", "telephone",
                    "website", "owner", "companyTags", "promotionID", "typeID", "fromm", "datePlaced",
                    "until", "promotionName", "type", "discount", "condition", "additionalInformation",
                    "link"},
            {"TAGS", "tagID", "tag"},
            {"DIRECTORY", "directoryID", "userID", "calls", "msg", "shareResidence", "shareEmail",
                    "shareTelephone", "shareCellPhone", "fullName", "residence", "phone", "devices",
                    "deviceAPI", "favority"},
            {"PETS", "petID", "name", "typeID", "type", "breed", "color", "weight", "tagExpirationDate",
                    "zipCode", "country", "complex", "levelID", "city", "state", "level", "unitID",
                    "phone", "mobile", "unitStatus", "unit", "photo", "complexID", "address",
                    "buildingTag", "countyTag", "notes"},
            {"REQUESTMESSAGES", "messageID", "requestID", "recurrenceID", "postedBy", "timeStamp",
                    "postedByName", "message", "date"},
            {"VIOLATIONS", "ID", "violationID", "unitID", "violationDate", "categoryID", "category",
                    "fineAssessed", "amountOfFine", "fineDueDate", "finePaid", "userID", "sentByID",
                    "status", "belongsToID", "hasPicture", "codeID", "description", "violationCode",
                    "violationCodeDescription", "sentBy", "Notes", "ViolationName"},
            {"sys_Users", "userID", "publicDataForMessaging"},
            {"MESSAGES", "messageID", "fromID", "fromm", "date", "subject"},
    };

    /** Creates the app's tables; their rows are refilled from the server, so an upgrade rebuilds them. */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column is TEXT, so numbers come back as strings; {"TAGS", "tagID", "tag"} runs
            // CREATE TABLE IF NOT EXISTS TAGS (tagID TEXT, tag TEXT).
            for (String[] table : TABLES) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table[0]).append(" (");
                for (int i = 1; i < table.length; i++) {
                    // A comma goes before each column but the first.
                    if (i > 1) {
                        sql.append(", ");
                    }
                    sql.append(table[i]).append(" TEXT");
                }
                db.execSQL(sql.append(")").toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops only the tables listed now, then recreates them all with their current
            // columns.
            for (String[] table : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table[0]);
            }
            onCreate(db);
        }
    }

    public void opendb() {
        // Each call opens a new helper and replaces db2, so pair every opendb() with closedb()
        // before the next one.
        db2 = new DatabaseHelper(miact).getWritableDatabase();
    }

    public void closedb() {
        // db2 keeps pointing at the closed database; the next opendb() replaces it.
        if (db2 != null) {
            db2.close();
        }
    }

    /** UPDATE table SET column=value WHERE keyColumn=keyValue, on a connection of its own. */
    public void updateFieldValue(String table, String column, String value, String keyColumn, String keyValue) {
        // Values are bound as arguments, while table and column names are pasted into the SQL, so
        // they must be names from TABLES.
        SQLiteDatabase db = new DatabaseHelper(miact).getWritableDatabase();
        try {
            db.execSQL("UPDATE " + table + " SET " + column + "=? WHERE " + keyColumn + "=?", new Object[]{value, keyValue});
        } finally {
            db.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // 6. UI helpers (acting on miact)
    // ---------------------------------------------------------------------------------------

    public void setupTexto(TextView tv, String text) {
        // Body text uses text_capitalization; setupTitulo differs only in using
        // titulo_capitalization.
        style(tv, text, text_capitalization);
    }

    public void setupTitulo(TextView tv, String text) {
        style(tv, text, titulo_capitalization);
    }

    public void setupTextoList(TextView tv, String text) {
        style(tv, text, text_capitalization);
    }

    public void setupTextoList2(TextView tv, String text) {
        style(tv, text, text_capitalization);
    }

    /** Sets the text in the given capitalisation mode and the theme's text colour. */
    private void style(TextView tv, String text, String mode) {
        tv.setText(Capi(text, mode));
        // An empty colour keeps the view's own; other text must parse as a hex colour.
        if (TEXT_Color.length() > 0) {
            tv.setTextColor(Color.parseColor("#" + TEXT_Color));
        }
    }

    public void setupButton(Button b, String caption) {
        if (BUTTON_BG_HEX_Color.length() > 0) {
            // With no colour set, the button keeps its background drawable.
            b.setBackgroundColor(Color.parseColor("#" + BUTTON_BG_Alpha + BUTTON_BG_HEX_Color));
        }
        if (BUTTON_TEXT_Color.length() > 0) {
            b.setTextColor(Color.parseColor("#" + BUTTON_TEXT_Color));
        }
        b.setText(Capi(caption, BUTTON_capitalization));
    }

    /** Theme colours only: the callers set the checked state and the listeners. */
    public void setupSwich(Switch s) {
        if (TEXT_Color.length() > 0) {
            s.setTextColor(Color.parseColor("#" + TEXT_Color));
        }
        if (BUTTON_BG_HEX_Color.length() > 0) {
            // Only the thumb is tinted; the track keeps its drawable's colours.
            s.getThumbDrawable().setColorFilter(Color.parseColor("#" + BUTTON_BG_Alpha + BUTTON_BG_HEX_Color), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /** Capitalisation modes: "1" upper case, "2" lower case, "3" first letter upper; others as given. */
    public String Capi(String text, String mode) {
        // mode must not be null, since equals is called on it; text must not be null for modes 1
        // to 3.
        if (mode.equals("1")) {
            return text.toUpperCase();
        } else if (mode.equals("2")) {
            return text.toLowerCase();
        } else if (mode.equals("3")) {
            return ucFirst(text);
        }
        return text;
    }

    public String ucFirst(String text) {
        // Only the first character changes, so "hello world" becomes "Hello world" and an already
        // upper-case rest stays as it is.
        if (text.length() == 0) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public void showalert(String title, String message) {
        // Needs miact to be a live activity; the OK button only closes the dialog.
        new AlertDialog.Builder(miact)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void showtoastshort(String message) {
        Toast.makeText(miact, message, Toast.LENGTH_SHORT).show();
    }

    public void showtoastlong(String message) {
        Toast.makeText(miact, message, Toast.LENGTH_LONG).show();
    }

    /** Shows the image at the given address in a dialog (beacon IMAGE action). */
    public void showImage(String url) {
        ImageView image = new ImageView(miact);
        image.setAdjustViewBounds(true);
        // Picasso loads in the background, so the dialog opens at once and the picture appears
        // when it arrives.
        Picasso.with(miact).load(url).into(image);
        new AlertDialog.Builder(miact)
                .setTitle(PROJECT_NAME)
                .setView(image)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** A circular crop of the bitmap (the centred square), for photos in lists. */
    public static Bitmap getRoundBitmap(Bitmap bitmap) {
        // Worked: a 300x200 photo gives size 200, left 50 and top 0, so the source square spans x
        // 50 to 250 and becomes a 200-pixel circle.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle goes down first; SRC_IN then keeps the photo's pixels only where the circle
        // is drawn.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    public Bitmap Base64Tobitmap(String base64) {
        // Base64.decode throws IllegalArgumentException on bad input; BitmapFactory returns null
        // for bytes that are no image.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Starts cls and closes the current screen. */
    public void steptoactivity(Class<?> cls) {
        // finish() closes the current screen, so Back does not return to it.
        miact.startActivity(new Intent(miact, cls));
        miact.finish();
    }

    // ---------------------------------------------------------------------------------------
    // 7. Date helpers (device time zone; server dates are yyyyMMdd[HHmm] text)
    // ---------------------------------------------------------------------------------------

    private static String now(String pattern) {
        // Locale.US keeps ASCII digits whatever the device language; the time zone is the
        // device's.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public String getYear() {
        return now("yyyy");
    }

    public String getMonth() {
        return now("MM");
    }

    public String getDay() {
        return now("dd");
    }

    public String getHour() {
        return now("HH");
    }

    public String getMinutes() {
        return now("mm");
    }

    public int getAno() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** 1-based month. */
    public int getMes() {
        // Calendar.MONTH counts from 0, hence the + 1.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public int getDia() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public Date getDate() {
        return new Date();
    }

    /** The current time as yyyyMMddHHmmss (cache-busting URL parameter). */
    public String getDateTime() {
        return now("yyyyMMddHHmmss");
    }

    public Date getDateTime2() {
        return new Date();
    }

    /** True when now falls inside the lease: from its first day to the end of its last day. */
    public boolean evaluarfechas(Date now, String leaseBegins, String contractEndingDate) {
        try {
            // Non-lenient, so an impossible date such as a thirteenth month fails instead of
            // rolling over.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            format.setLenient(false);
            Date begins = format.parse(leaseBegins.trim().substring(0, 8));
            // The end is moved one day later so any moment of the last day still counts; now equal
            // to the start counts as inside too.
            Date ends = sumarDias(format.parse(contractEndingDate.trim().substring(0, 8)), 1);
            return !now.before(begins) && now.before(ends);
        } catch (ParseException | IndexOutOfBoundsException e) {
            return false;
        }
    }

    /** "MM/dd/yyyy" to "yyyyMMdd". */
    public String formatDateToXMLFormat(String date) {
        // Unreadable input gives "" (the fallback), not the input.
        return convert(date, "MM/dd/yyyy", "yyyyMMdd", "");
    }

    /** "MM/dd/yyyy" to the JSON date of the Connect API (yyyy-MM-ddT00:00:00). */
    public String datetojson(String date) {
        return convert(date, "MM/dd/yyyy", "yyyy-MM-dd'T'00:00:00", "");
    }

    /** A server date (yyyyMMdd...) for display as MM/dd/yyyy; other text is returned as it is. */
    public String formatofecha(String date) {
        if (date.length() < 8) {
            return date;
        }
        // Only the first eight characters are parsed, so time parts are dropped; a failed parse
        // returns the whole text unchanged.
        return convert(date.substring(0, 8), "yyyyMMdd", "MM/dd/yyyy", date);
    }

    /**
     * ParseException returns fallback; the parser is non-lenient, so values such as a month 13
     * fail instead of rolling over.
     */
    private static String convert(String date, String from, String to, String fallback) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat(from, Locale.US);
            parser.setLenient(false);
            return new SimpleDateFormat(to, Locale.US).format(parser.parse(date));
        } catch (ParseException e) {
            return fallback;
        }
    }

    /** A money amount as 1,234.50; text that is not a number is returned as it is. */
    public String formatamount(String amount) {
        try {
            // Worked: "1234.5" becomes "1,234.50"; US symbols keep the comma and dot on any
            // device, and DecimalFormat rounds to two places half-even.
            return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(amount.trim()));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    /** Epoch milliseconds of the start of a "MM/dd/yyyy" day; 0 when it can't be read. */
    public long milliseconds(String date) {
        try {
            // Unlike convert(), this parser is lenient, so a month 13 rolls into the next year
            // rather than giving 0.
            return new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public Date sumarDias(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_YEAR addition carries across month and year ends; a negative count goes back.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    public Date sumarRestarAnoFecha(Date date, int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A 29 February plus one year lands on 28 February.
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }

    // ---------------------------------------------------------------------------------------
    // 8. Lookups, settings, server work, keys, permissions and session
    // ---------------------------------------------------------------------------------------

    /** The element's text or CDATA child, "" if it has none. */
    public static String getCharacterDataFromElement(Element e) {
        // Only the first child counts: text after a child element is not read.
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            return ((CharacterData) child).getData();
        }
        return "";
    }

    // Lookups answered by the server.

    /** The portal's texts in the user's language, by resource id; loaded at login. */
    private static final HashMap<String, String> resources = new HashMap<>();

    /** The session's settings by name; loaded at login. */
    private static final HashMap<String, String> settings = new HashMap<>();

    /** Pending counts by menu target; loaded at login. */
    private static final HashMap<String, String> notifications = new HashMap<>();

    /**
     * An unknown id gives "", which callers can show as it is.
     */
    public String consultaresource(String resourceId) {
        String text = resources.get(resourceId);
        return text == null ? "" : text;
    }

    /** The phone number of a department (DEPARTMENT_*) from the portal; "" when it has none or can't be reached. */
    public String consultaphone(String department) {
        try {
            // Network I/O on the calling thread; on Android's main thread that throws
            // NetworkOnMainThreadException, so call it from a worker thread.
            return getCharacterDataFromElement(ask("system/getPhone.aspx?department=%s", department));
        } catch (ParserConfigurationException | IOException | SAXException e) {
            return "";
        }
    }

    public String consultarnotificacion(String menuTarget) {
        String count = notifications.get(menuTarget);
        // A target with no count reads "0".
        return count == null ? "0" : count;
    }

    /** The name of the resident with that user id, from the portal; "" when it has none or can't be reached. */
    public String consultaNombre(String userID) {
        try {
            return getCharacterDataFromElement(ask("system/getResidentName.aspx?userID=%s", userID));
        } catch (ParserConfigurationException | IOException | SAXException e) {
            return "";
        }
    }

    /** The portal's web.config value for key; "0" when the portal has none or can't be reached. */
    public String ConsultarVariableWebConfig(String key) {
        try {
            // The answer is searched at any depth for an element named after the key itself; its
            // text is the value.
            NodeList values = ask("system/getWebConfigConfiguration.aspx?key=%s", key).getElementsByTagName(key);
            return values.getLength() == 0 ? "0" : getCharacterDataFromElement((Element) values.item(0));
        } catch (ParserConfigurationException | IOException | SAXException e) {
            return "0";
        }
    }

    /** True when this session gave a token of the Connect host. */
    public boolean usesConnect() {
        // Reads the session's settings map, so before any login it is false.
        String token = settings.get("connectUserToken");
        return token != null && token.length() > 0;
    }

    // Saved settings: the SharedPreferences of the app, keys as the callers name them.

    private static final String PREFERENCES = "settings";

    /** Saved session keys that LogOff() forgets. */
    private static final String[] LOGIN_KEYS = {"UserID", "Codigo"};

    private SharedPreferences preferences() {
        // A private preferences file named "settings", shared by all screens of the app.
        return miact.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void save(String[] keys, String[] values) {
        SharedPreferences.Editor editor = preferences().edit();
        // Pairs keys and values by index up to the shorter array; three keys with two values save
        // two pairs.
        for (int i = 0; i < Math.min(keys.length, values.length); i++) {
            editor.putString(keys[i], values[i]);
        }
        // apply() writes to disk in the background, while reads through preferences() see the new
        // values at once.
        editor.apply();
    }

    /** Saves key/value pairs (extra keys or values without a partner are ignored) and reloads them. */
    public void guardarsettings(String[] keys, String[] values) {
        save(keys, values);
        cargaSettings();
    }

    /** Saves the language, tells the portal, and reloads the portal's texts in it. */
    public void guardaridiomas(String[] keys, String[] values) {
        save(keys, values);
        // Read back, so an "IDIOMA" key among the saved ones becomes the session language; without
        // it the language stays.
        PREF_USER_IDIOMA = preferences().getString("IDIOMA", PREF_USER_IDIOMA);
        try {
            // Network calls, so this method must run off the main thread; a failure leaves the
            // texts in the old language.
            ask("system/setUserInformation.aspx?userID=%s&language=%s", UserID, PREF_USER_IDIOMA);
            loadTexts();
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
        }
    }

    /** Saves the push tokens; myprevDeviceToken keeps its value until the next cargaPush(). */
    public void guardarPush(String[] keys, String[] values) {
        save(keys, values);
    }

    /** The token saved at the last device registration becomes the previous token. */
    public void cargaPush() {
        myprevDeviceToken = preferences().getString("DeviceToken", "");
    }

    public void cargaSettings() {
        SharedPreferences settings = preferences();
        // What was never saved keeps the value the session loaded.
        receiveCalls = settings.getString("receiveCalls", receiveCalls);
        type = settings.getString("type", type);
        batteryLevel = settings.getString("battery", batteryLevel);
        PREF_USER_IDIOMA = settings.getString("IDIOMA", PREF_USER_IDIOMA);
    }

    /** A saved setting, else the session's value of that name, else "0". */
    public String ConsultarSettings(String key) {
        // Lookup order: the saved preference, then the session setting of that name, then "0".
        String value = settings.get(key);
        return preferences().getString(key, value == null ? "0" : value);
    }

    public String ConsultarVariable(String key) {
        // Only the saved preference, "" when none; unlike ConsultarSettings, session settings are
        // not consulted.
        return preferences().getString(key, "");
    }

    // Loaders and actions run against the server.

    /** Columns of myrsactivity, in the order the activities screen reads them (4 is the adapter's _id). */
    private static final String[] ACTIVITY_COLUMNS = {"activityTypeID", "activityID", "activity", "usesWaiver", "_id",
            "waiverSigned", "waiverAdditionalInfo", "usesAcknowledgement", "acknowledgement", "usesTimeSlotsAvailability"};

    /** Loads the community's activities and amenities into myrsactivity and shows them. */
    public void ConsultaActivities() {
        // A MatrixCursor holds its rows in memory, so the grid can read it without the database
        // open.
        MatrixCursor activities = new MatrixCursor(ACTIVITY_COLUMNS);
        try {
            NodeList found = ask("modules/activities/getActivities.aspx?userID=%s&unitID=%s", UserID, unitID).getElementsByTagName("activity");
            for (int a = 0; a < found.getLength(); a++) {
                Element activity = (Element) found.item(a);
                Object[] row = new Object[ACTIVITY_COLUMNS.length];
                for (int i = 0; i < row.length; i++) {
                    // getAttribute gives "" for a missing attribute, so every column has a value.
                    row[i] = activity.getAttribute(ACTIVITY_COLUMNS[i]);
                }
                // Column 4 is _id, which SimpleCursorAdapter needs; it takes the activityID, so
                // activityID "12" also gives _id "12".
                row[4] = row[1];
                activities.addRow(row);
            }
        } catch (ParserConfigurationException | IOException | SAXException e) {
            // On failure the rows read so far, possibly none, still become myrsactivity and fill
            // the grid.
            e.printStackTrace();
        }
        myrsactivity = activities;
        onlistviewActivities();
    }

    /** Fills the activities grid of miact with myrsactivity, once the screen is shown. */
    public void onlistviewActivities() {
        // Posted to the main looper because views must be changed there, while ConsultaActivities
        // may run on a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                GridView grid = miact.findViewById(R.id.gridActivities);
                // No grid means another screen is shown; nothing is bound, and the cursor stays in
                // myrsactivity.
                if (grid == null || myrsactivity == null) {
                    return;
                }
                SimpleCursorAdapter adapter = new SimpleCursorAdapter(miact, R.layout.list_item_activities, myrsactivity,
                        new String[]{"activity", "activityID"}, new int[]{R.id.listitemTextView1, R.id.listitemImageView1}, 0);
                adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                    public boolean setViewValue(View view, Cursor cursor, int column) {
                        if (!(view instanceof ImageView)) {
                            return false;
                        }
                        // The activityID column fills the image from PROJECT_URL +
                        // graphics/activities/A-<activityID>.jpg; the text column is left to the
                        // default binding.
                        Picasso.with(miact).load(String.format("%sgraphics/activities/A-%s.jpg", PROJECT_URL, cursor.getString(column))).into((ImageView) view);
                        return true;
                    }
                });
                grid.setAdapter(adapter);
            }
        });
    }

    /**
     * Loads the selected activity: its facilities with their limits (Activitie), documents, hourly shifts
     * (lshifts, SQLite SHIFTS and the open weekdays) and the literals; then shows Documents when there are some.
     */
    public void ConsultaFacility() {
        Activitie.clear();
        ldocuments_facility.clear();
        lshifts.clear();
        lliterales.clear();
        // Indexed by dayNum, 1 to 7; index 0 stays unused.
        boolean[] open = new boolean[8];
        opendb();
        // Emptied before the request, so a failed request leaves no shifts at all rather than
        // another activity's.
        db2.delete("SHIFTS", null, null);
        try {
            // "*" lists every element at any depth in document order, so each kind is found
            // wherever it sits and keeps the server's order.
            NodeList all = ask("modules/activities/getActivity.aspx?activityID=%s&userID=%s", ActivityID, UserID).getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                HashMap<String, String> item = attributes(e);
                switch (e.getTagName()) {
                    case "facility":
                        Activitie.add(item);
                        break;
                    case "document":
                        ldocuments_facility.add(item);
                        break;
                    case "literal":
                        lliterales.add(item);
                        break;
                    case "shift":
                        lshifts.add(item);
                        // Every shift needs a numeric dayNum; parseInt throws otherwise.
                        open[Integer.parseInt(item.get("dayNum"))] = true;
                        ContentValues shift = new ContentValues();
                        for (String column : new String[]{"facilityID", "shiftsID", "facility", "capacity", "hourFrom"}) {
                            shift.put(column, item.get(column));
                        }
                        // The table column is lower-case daynum while the attribute is dayNum.
                        shift.put("daynum", item.get("dayNum"));
                        db2.insert("SHIFTS", null, shift);
                        break;
                }
            }
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
        }
        closedb();
        Domingo = open[1];
        Lunes = open[2];
        Martes = open[3];
        Miercoles = open[4];
        Jueves = open[5];
        Viernes = open[6];
        Sabado = open[7];
        // The button is only made visible here; with no documents it keeps the visibility it had.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                View documents = miact.findViewById(R.id.btn_documents);
                if (documents != null && ldocuments_facility.size() > 0) {
                    documents.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /** Reloads the reservations of the month dateReservation (yyyyMM000000) into SQLite FACILITIES and RESERVATIONS. */
    public void ConsultaFacilities() {
        if (dateReservation.equals("")) {
            dateReservation = getYear() + getMonth() + "000000";
        }
        opendb();
        // Both tables are emptied first, so they hold only the month just requested.
        db2.delete("FACILITIES", null, null);
        db2.delete("RESERVATIONS", null, null);
        try {
            NodeList items = ask("modules/activities/getReservationsForApp.aspx?userID=0&date=%s&activityID=%s", dateReservation, ActivityID)
                    .getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                HashMap<String, String> r = attributes((Element) items.item(i));
                // from and to are yyyyMMddHHmm; the substring calls below need all twelve
                // characters.
                String from = r.get("from");
                String to = r.get("to");
                ContentValues row = new ContentValues();
                for (String column : new String[]{"reservationID", "recurrenceID", "activityID", "facilityID", "userID", "facility", "note"}) {
                    row.put(column, r.get(column));
                }
                // Every matching literal writes the value, so the last match wins; with no match
                // the row has no activity.
                for (HashMap<String, String> literal : lliterales) {
                    if (literal.get("code").equals(r.get("activity"))) {
                        row.put("activity", literal.get("description"));
                    }
                }
                row.put("year", from.substring(0, 4));
                row.put("month", from.substring(4, 6));
                row.put("day", from.substring(6, 8));
                row.put("fromm", from);
                row.put("too", to);
                // from_ reads "On MM/dd/yyyy" and to_ "From HH:mm until HH:mm".
                row.put("from_", "On " + formatofecha(from));
                row.put("to_", "From " + from.substring(8, 10) + ":" + from.substring(10, 12) + " until " + to.substring(8, 10) + ":" + to.substring(10, 12));
                // Length in minutes: from 0930 to 1115 gives 11*60 + 15 - 9*60 - 30 = 105.
                row.put("horas", String.valueOf(Integer.parseInt(to.substring(8, 10)) * 60 + Integer.parseInt(to.substring(10, 12))
                        - Integer.parseInt(from.substring(8, 10)) * 60 - Integer.parseInt(from.substring(10, 12))));
                db2.insert("FACILITIES", null, row);
                // GregorianCalendar counts months from 0, hence the - 1; DAY_OF_WEEK then gives 1
                // for Sunday to 7 for Saturday.
                Calendar day = new GregorianCalendar(Integer.parseInt(from.substring(0, 4)), Integer.parseInt(from.substring(4, 6)) - 1,
                        Integer.parseInt(from.substring(6, 8)));
                ContentValues booked = new ContentValues();
                booked.put("reservationID", r.get("reservationID"));
                booked.put("facilityID", r.get("facilityID"));
                booked.put("daynum", String.valueOf(day.get(Calendar.DAY_OF_WEEK)));
                // Only the starting hour is kept, "09" for a reservation starting at 0930.
                booked.put("hourFrom", from.substring(8, 10));
                booked.put("fromm", from);
                db2.insert("RESERVATIONS", null, booked);
            }
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
        }
        closedb();
    }

    /** Loads, per facility of the activity, the unit's and the user's reservations, all and of the day dateSeleccionada. */
    public void ConsultaLimites() {
        // Emptied before the request, so a failure leaves no limits at all.
        llimites.clear();
        try {
            NodeList limits = ask("modules/activities/getLimits.aspx?userID=%s&unitID=%s&activityID=%s&date=%s",
                    UserID, unitID, ActivityID, dateSeleccionada).getElementsByTagName("limit");
            for (int i = 0; i < limits.getLength(); i++) {
                llimites.add(attributes((Element) limits.item(i)));
            }
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
        }
    }

    /** Removes the reservation reservationID (of its recurrence) of the user. */
    public void DeleteReservations2() {
        try {
            // The answer is not read; only a failure to reach or parse it is logged.
            ask("modules/activities/deleteReservation.aspx?reservationID=%s&recurrenceID=%s&userID=%s", reservationID, reservation_recurrenceID, UserID);
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
        }
    }

    /** Loads the session SessionId from the portal: the resident's own information (name, unit, e-mail, phones) and the settings. */
    public void ConsultaInfoResidentes() {
        try {
            // execute() runs the request on this thread, so this method must run off the main
            // thread.
            session loaded = Globals.restAPI.getSession(String.format(
                    "%ssystem/getSession.aspx?sessionID=%s", PROJECT_URL, SessionId)).execute().body();
            // A missing or unsuccessful session leaves settings and every static field as they
            // were.
            if (loaded == null || loaded.success != 1) {
                return;
            }
            // Replaced as a whole, so a key missing from this session no longer answers
            // ConsultarSettings or usesConnect.
            settings.clear();
            settings.putAll(loaded.settings);
            // Each setting named like a public static field sets it through applySetting; a
            // setting "unitID" with "17" sets unitID to "17".
            for (Map.Entry<String, String> setting : loaded.settings.entrySet()) {
                applySetting(setting.getKey(), setting.getValue());
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Loads the unit's concierge requests into myrsmaintenance and the list of the screen on miact. */
    public void RequestConcierge() {
        showRequests("concierge");
    }

    /** Loads the unit's maintenance requests into myrsmaintenance and the list of the screen on miact. */
    public void RequestMaintenance2() {
        showRequests("maintenance");
    }

    /**
     * Loads the community's message board (titles, synopses, links) into lDashboardData, then has the
     * dashboard on miact show its summary panels and the board.
     */
    public void RequestMessageDashboard() throws ParserConfigurationException, IOException, SAXException {
        // Network or parse failures go to the caller.
        NodeList items = ask("system/getMessageDashboard.aspx?userID=%s", UserID).getElementsByTagName("item");
        // Built here and swapped into lDashboardData on the main thread, so a shown list never
        // sees it half-filled.
        final ArrayList<HashMap<String, String>> board = new ArrayList<>();
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            HashMap<String, String> message = new HashMap<>();
            message.put("title", item.getAttribute("title"));
            message.put("synopsis", item.getAttribute("synopsis"));
            message.put("InAppMessage", item.getAttribute("InAppMessage"));
            board.add(message);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                lDashboardData.clear();
                lDashboardData.addAll(board);
                // Refreshes only the fragment tagged "Dashboard" whose view exists; otherwise the
                // data waits in lDashboardData.
                Fragment shown = ((FragmentActivity) miact).getSupportFragmentManager().findFragmentByTag("Dashboard");
                if (shown instanceof DashboardFragment && shown.getView() != null) {
                    ((DashboardFragment) shown).getDashboardData();
                }
            }
        });
    }

    /** Reads the unit's thermostat and the weather outside; an unreachable server leaves them as they are. */
    public void getNestData() throws JSONException {
        String text;
        // An IOException leaves all six fields as they were, but an answer lacking one key throws
        // JSONException after the earlier fields changed.
        try (InputStream in = new URL(String.format("%smodules/nest/getNestData.aspx?unitID=%s", PROJECT_URL, unitID)).openStream()) {
            text = new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            return;
        }
        JSONObject nest = new JSONObject(text);
        unitTemperature = nest.getString("unitTemperature");
        unitMinTemperature = nest.getString("unitMinTemperature");
        unitMaxTemperature = nest.getString("unitMaxTemperature");
        temperatureScale = nest.getString("temperatureScale");
        outsideTemperature = nest.getString("outsideTemperature");
        outsideHumidity = nest.getString("outsideHumidity");
    }

    /** "1" when the thermostat took NewTemperature. */
    public String setUnitTemperature() throws ParserConfigurationException, IOException, SAXException {
        // A missing success attribute reads "" and counts as refused.
        String success = ask("modules/nest/setUnitTemperature.aspx?unitID=%s&temperature=%s", unitID, String.valueOf(NewTemperature))
                .getAttribute("success");
        if (success.equals("1")) {
            unitTemperature = NewTemperature.toString();
        }
        blnChagingTemperature = false;
        return success;
    }

    /** Cancels the open request for the vehicle (the caller reloads the list). */
    public void cancelValetRequest(String vehicleID, String flag) {
        try {
            ask("modules/valet/cancelRequest.aspx?userID=%s&vehicleID=%s&flag=%s", UserID, vehicleID, flag);
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
        }
    }

    /** Counts a view of the classified on the server; a failure is not shown. */
    public void ActualizarView(String classifiedID) {
        try {
            // Catches every Exception, so even a runtime failure is only logged.
            ask("modules/infocenter/classifieds/setClassifiedView.aspx?classifiedID=%s&userID=%s", classifiedID, UserID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Has the portal mail body (its ^ are line breaks) to "to" with that subject; a failure is not shown. */
    public void sendEMailThruProjectServer(String to, String subject, String body) {
        try {
            // to, subject and body are URL-encoded by ask().
            ask("system/sendEMail.aspx?to=%s&subject=%s&body=%s", to, subject, body);
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
        }
    }

    /** After a guest is saved at the Connect host: the guest (the C_* fields) becomes a visitor of the unit at the portal too. */
    public void setVisitorInVLL() {
        // Permanent guests get type "3" and the fixed end 500001010000; other categories get type
        // "1" and the end day at 2359.
        boolean permanent = C_Category.equals("Permanent");
        try {
            ask("modules/visitors/setVisitor.aspx?visitorID=0&unitID=%s&userID=%s&visitorName=%s&visitorLastname=%s&visitorEMail=%s"
                            + "&visitorMobile=%s&visitorType=%s&isOneTimeVisitor=%s&fromDate=%s&toDate=%s&allowEntrance=1",
                    unitID, UserID, C_FirstName, C_LastName, C_Email, C_CellPhone, permanent ? "3" : "1", C_Category.equals("OneTime") ? "1" : "0",
                    convert(C_StartDate, "yyyy-MM-dd'T'HH:mm:ss", "yyyyMMdd", "") + "0000",
                    permanent ? "500001010000" : convert(C_EndDate, "yyyy-MM-dd'T'HH:mm:ss", "yyyyMMdd", "") + "2359");
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
        }
    }

    // Keys and device.

    /** After set-up: the portal keeps the endpoint set up on this phone as the one of this resident's Mobile Key. */
    public void GuardarEndpointeKeyChain() {
        try {
            // miact must be an activity implementing MobileKeysApiFacade, else the cast throws and
            // the catch only logs it; endpoint reads like "3_45_678".
            ask("modules/assaAbloy/setEndpoint.aspx?endpoint=%s_%s_%s&endpointID=%s", PROJECT_ID, unitID, UserID,
                    ((MobileKeysApiFacade) miact).getMobileKeys().getEndpointInfo().getEndpointId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** After set-up with invitationCode: asks the portal for this resident's key; HaveKey once issued, else Respuesta says why. */
    public void SolicitarLLave() {
        try {
            Element issued = ask("modules/assaAbloy/issueKey_C.aspx?forceJoiner=1&forcePrimary=0&endpoint=%s_%s_%s&invitationCode=%s",
                    PROJECT_ID, unitID, UserID, invitationCode);
            // A refusal's explanation is the element's own text.
            HaveKey = issued.getAttribute("success").equals("1");
            Respuesta = HaveKey ? "" : getCharacterDataFromElement(issued);
        } catch (ParserConfigurationException | IOException | SAXException e) {
            // On failure HaveKey and Respuesta keep their previous values.
            e.printStackTrace();
        }
    }

    /** Asks the portal for an invitation code for this resident's endpoint; a refusal counts in intentos. */
    public boolean SolicitudCodigoInvitacion() {
        try {
            // The same request as SolicitarLLave but without an invitation code; the code comes
            // back as the element's text.
            Element issued = ask("modules/assaAbloy/issueKey_C.aspx?forceJoiner=1&forcePrimary=0&endpoint=%s_%s_%s", PROJECT_ID, unitID, UserID);
            if (issued.getAttribute("success").equals("1")) {
                invitationCode = getCharacterDataFromElement(issued);
                return true;
            }
            Respuesta = getCharacterDataFromElement(issued);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a refusal and after any exception, so both count as an attempt.
        intentos++;
        return false;
    }

    /** The device UUID the portal keeps for this user's device deviceID; "" when it has none or can't be reached. */
    public String getUserDeviceUUIDFromVLL() {
        try {
            // "" also when the answer lacks deviceUUID.
            return ask("system/getMobileDevice.aspx?userID=%s&deviceID=%s", UserID, deviceID).getAttribute("deviceUUID");
        } catch (ParserConfigurationException | IOException | SAXException e) {
            return "";
        }
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** What the resident's ID code holds: the community, the unit and the resident. */
    public String generateQRCodingForResident() {
        // PROJECT_ID "3", unitID "45" and UserID "678" give "3-45-678": hyphens here, underscores
        // in the key endpoint name.
        return String.format("%s-%s-%s", PROJECT_ID, unitID, UserID);
    }

    /** Has the portal send the visitor's QR code again to the Add_* e-mail or phone; true when it did. */
    public boolean ResendQR() {
        try {
            // A missing success attribute and an unreachable server both give false.
            return ask("modules/visitors/resendQR.aspx?visitorID=%s&unitID=%s&email=%s&mobile=%s&fromDate=%s&toDate=%s", myVisitorID,
                    Add_unitID, Add_visitorEMail, Add_visitorMobile, Add_fromDate, Add_toDate).getAttribute("success").equals("1");
        } catch (ParserConfigurationException | IOException | SAXException e) {
            return false;
        }
    }

    // Permissions, checked and requested on miact.

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_CONTACTS = 100;

    private boolean granted(String permission) {
        // Checks the current state only, without asking the user.
        return ContextCompat.checkSelfPermission(miact, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isPermissionCamera() {
        return granted(Manifest.permission.CAMERA);
    }

    /** Asks for the camera; true only if it is already granted (the answer comes later). */
    public boolean isRequestPermissionCamera() {
        // The dialog is asynchronous and its answer goes to miact with code 1; the value returned
        // is the state before the user answers.
        ActivityCompat.requestPermissions(miact, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        return granted(Manifest.permission.CAMERA);
    }

    public boolean isStoragePermissionContact() {
        return granted(Manifest.permission.READ_CONTACTS);
    }

    /** Asks for the contacts for the screen shown; true only if they are already readable (the answer comes to it later). */
    public boolean RequestPermissionContact() {
        ((FragmentActivity) miact).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS);
        // The fragment in fragment_container asked, so it receives the answer with code 100; the
        // value returned is the state before the user answers.
        return granted(Manifest.permission.READ_CONTACTS);
    }

    // Session.

    /** Forgets the session and the saved login; safe to call twice. */
    public boolean LogOff() {
        // Clears the identity fields only; settings, keys and other session fields keep their
        // values until replaced.
        UserID = "0";
        unitID = "0";
        unit = "";
        unitStatus = "";
        NameUserID = "";
        userName = "";
        userType = "";
        ProfileID = "0";
        myEmail = "";
        myMobile = "";
        my_Phone = "";
        mailingAddress = "";
        Codigo = "";
        // Kept in a local so the thread can log out the old session after SessionId is emptied.
        final String session = SessionId;
        SessionId = "";
        if (session.length() > 0) {
            // The logout request gets a thread of its own, so LogOff returns at once; its failure
            // is only logged.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Globals.restAPI.doLogOut(String.format("%ssystem/doLogOut.aspx?sessionID=%s", PROJECT_URL, session)).execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, "LogOff").start();
        }
        SharedPreferences.Editor editor = preferences().edit();
        // Only UserID and Codigo are removed; other preferences such as IDIOMA stay.
        for (String key : LOGIN_KEYS) {
            editor.remove(key);
        }
        editor.apply();
        return true;
    }

    /**
     * Runs process {@code code}: its server work on a background thread behind a progress dialog, then
     * what it shows on the screen, on the main thread.
     */
    public void iniciarproceso(final int code) {
        if (servicios == null) {
            // The request screens read servicios before their process fills it.
            servicios = new ArrayAdapter<>(miact, R.layout.textview_spinner);
        }
        // Indeterminate and not cancelable, so the user waits until the screen part runs.
        final ProgressDialog progress = ProgressDialog.show(miact, PROJECT_NAME, "Please wait...", true, false);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(null, new Runnable() {
            public void run() {
                Runnable result;
                try {
                    // Any exception, network or parse, replaces the screen part with the generic
                    // alert, even if the process changed some state first.
                    result = proceso(code);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = new Runnable() {
                        public void run() {
                            showalert(PROJECT_NAME, "The server could not be reached. Please try again.");
                        }
                    };
                }
                final Runnable updateGUI = result;
                handler.post(new Runnable() {
                    public void run() {
                        // The dialog closes on the main thread before the screen part runs, also
                        // when that part is null.
                        progress.dismiss();
                        if (updateGUI != null) {
                            updateGUI.run();
                        }
                    }
                });
            }
        }, "Background").start();
    }

    /** The background part of a process; returns its screen part, or null. */
    private Runnable proceso(int code) throws Exception {
        // A code with no case returns null: the dialog closes and nothing else happens. Codes 14
        // and 61, 58 and 59, 24 and 68, 25 and 69 share handlers.
        switch (code) {
            case 50:
                return connectDocument();
            case 12:
                return documents();
            case 44:
                return directoryMessage();
            case 49:
                return workOrders();
            case 14:
            case 61:
                return messages(code);
            case 15:
                return message();
            case 16:
                return sendMessage();
            case 17:
                return deleteMessage();
            case 5:
                return requestSaltoKey();
            case 20:
                return myCars();
            case 21:
                return requestCar();
            case 6:
                return changePassword();
            case 46:
                return account();
            case 47:
                return saveMyInformation();
            case 55:
                return confirmEvent();
            case 56:
                return saveClassified();
            case 58:
            case 59:
                return addComment();
            case 62:
                return loadViolations();
            case 63:
                return replyViolation();
            case 64:
                return new Runnable() {
                    public void run() {
                        if (shown() instanceof PetsFragment) {
                            ((PetsFragment) shown()).RequestPets();
                        }
                    }
                };
            case 65:
                return savePet();
            case 8:
                return loadVisitors();
            case 9:
                return saveVisitor();
            case 11:
                // Deletes the Add_visitorID visitor, then reloads the list as process 8 does.
                ask("modules/visitors/deleteVisitor.aspx?visitorID=%s&unitID=%s&userID=%s", Add_visitorID, Add_unitID, myUserID);
                return loadVisitors();
            case 13:
                // Each package element's attributes become a PACKAGES row through fill(); a row
                // with a name that is no column fails to insert and is skipped by
                // SQLiteDatabase.insert.
                fill("PACKAGES", rows(ask("modules/packages/getPackages.aspx?unitID=%s", unitID).getElementsByTagName("package")));
                return new Runnable() {
                    public void run() {
                        Fragment shown = ((FragmentActivity) miact).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if (shown instanceof PackagesFragment && shown.getView() != null) {
                            ((PackagesFragment) shown).onlistviewpackages(((PackagesFragment) shown).type);
                        }
                    }
                };
            case 23:
                return cancelRequest();
            case 24:
                return services("maintenance");
            case 68:
                return services("concierge");
            case 25:
                return saveRequest("maintenance");
            case 69:
                return saveRequest("concierge");
            case 40:
                // Uploads only the last photo added; an empty lphotos makes subList(-1, 0) throw,
                // which ends as the generic alert.
                return savePhotos(lphotos.subList(lphotos.size() - 1, lphotos.size()));
            case 27:
                return requestPhotos();
            case 4:
                return transferKey();
            case 19:
                return login();
            default:
                return null;
        }
    }

    /** Process 19: logs in with Codigo, loads the session, the settings and the texts, then opens the app. */
    private Runnable login() throws Exception {
        // Codigo is URL-encoded into the query; the call runs on the worker thread.
        final allowedAccess access = Globals.restAPI.getAuthentication(String.format(
                "%ssystem/getAuthentication.aspx?code=%s&language=%s", PROJECT_URL, Uri.encode(Codigo), PREF_USER_IDIOMA)).execute().body();
        // A missing answer shows an empty alert, a refusal the server's description.
        if (access == null || access.success != 1) {
            return new Runnable() {
                public void run() {
                    showalert(PROJECT_NAME, access == null ? "" : access.description);
                }
            };
        }
        SessionId = access.sessionID;
        ConsultaInfoResidentes();
        // ConsultaInfoResidentes swallows its own failures, so a session named in the loaded
        // settings is the only sign it worked; otherwise the generic alert appears.
        if (!SessionId.equals(settings.get("SessionId"))) {
            throw new IOException("no session");
        }
        loadTexts();
        // Pending counts by menu target replace those of any earlier login.
        NodeList counts = ask("system/getNotifications.aspx?userID=%s", UserID).getElementsByTagName("item");
        notifications.clear();
        for (int i = 0; i < counts.getLength(); i++) {
            Element count = (Element) counts.item(i);
            notifications.put(count.getAttribute("target"), count.getAttribute("count"));
        }
        return new Runnable() {
            public void run() {
                // Saved only after everything loaded, so a failed login never replaces the saved
                // one.
                save(LOGIN_KEYS, new String[]{UserID, Codigo});
                steptoactivity(ExampleActivity.class);
            }
        };
    }

    /** The portal's texts in the resident's language, by id. */
    private static void loadTexts() throws ParserConfigurationException, IOException, SAXException {
        // The map is emptied only after the answer parsed, so a failure keeps the old texts.
        NodeList texts = ask("system/getResources.aspx?language=%s", PREF_USER_IDIOMA).getElementsByTagName("resource");
        resources.clear();
        for (int i = 0; i < texts.getLength(); i++) {
            Element text = (Element) texts.item(i);
            resources.put(text.getAttribute("id"), getCharacterDataFromElement(text));
        }
    }

    /** Sets the static field of that name from a session value: text as is (an empty one, parsed as null, as ""), "1" as true, numbers as Integer. */
    private static void applySetting(String name, String value) {
        try {
            // getField finds public fields only; a setting with no such field is logged and
            // skipped.
            Field field = TorlezaClass.class.getField(name);
            if (!Modifier.isStatic(field.getModifiers())) {
                return;
            }
            if (field.getType() == String.class) {
                // null from the session becomes "".
                field.set(null, value == null ? "" : value);
            } else if (field.getType() == boolean.class) {
                // "1" is true; anything else, null included, is false.
                field.setBoolean(null, "1".equals(value));
            } else if (field.getType() == Integer.class) {
                // A value that is no integer is logged and the field kept; fields of other types,
                // such as int or lists, are not set.
                field.set(null, Integer.valueOf(value));
            }
        } catch (NoSuchFieldException | IllegalAccessException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads chunks of up to 4096 bytes until read returns -1 (or 0).
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Process 44: sends BodyMessage to the neighbour UserID_Directory; successSendMessage is "1" once sent. */
    private Runnable directoryMessage() throws Exception {
        // The subject is resource 4420 followed by the sender's name.
        return setMessage(UserID_Directory, consultaresource("4420") + " " + NameUserID);
    }

    /** Processes 14 and 61: loads the inbox into MESSAGES (61 deletes every message first) and lists it, or the empty text. */
    private Runnable messages(int code) throws Exception {
        if (code == 61) {
            // Process 61 asks the server to delete every message before reloading.
            ask("modules/infocenter/messaging/deleteAllMessages.aspx?userID=%s&sessionID=%s", UserID, SessionId);
        }
        NodeList rows = ask("modules/infocenter/messaging/getMessages.aspx?userID=%s&unitID=%s&sessionID=%s", UserID, unitID, SessionId)
                .getElementsByTagName("message");
        opendb();
        db2.delete("MESSAGES", null, null);
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            ContentValues values = new ContentValues();
            values.put("messageID", row.getAttribute("messageID"));
            values.put("fromID", row.getAttribute("fromID"));
            values.put("fromm", row.getAttribute("from"));
            values.put("date", formatofecha(row.getAttribute("date")));
            values.put("subject", row.getAttribute("subject"));
            db2.insert("MESSAGES", null, values);
        }
        // rowid is aliased to _id for SimpleCursorAdapter and keeps the insertion order, which is
        // the server's.
        final Cursor inbox = db2.rawQuery("SELECT messageID, fromm, date, subject, rowid AS _id FROM MESSAGES ORDER BY rowid", null);
        // Counting makes the cursor read its rows now, while the database is open; the screen part
        // uses them after closedb().
        final int count = inbox.getCount();
        closedb();
        return new Runnable() {
            public void run() {
                // The previous inbox cursor is closed here, on the main thread, before the new one
                // replaces it.
                if (myrsmessage != null) {
                    myrsmessage.close();
                }
                myrsmessage = inbox;
                // No list means the inbox is not shown; the cursor is kept anyway.
                ListView list = (ListView) miact.findViewById(R.id.lv_messages);
                if (list == null) {
                    return;
                }
                list.setAdapter(new SimpleCursorAdapter(miact, R.layout.list_messages, inbox,
                        new String[]{"fromm", "subject", "date"}, new int[]{R.id.txt_Titulo, R.id.txttitle, R.id.txt_date}, 0));
                // The empty-inbox notice shows only with zero messages.
                miact.findViewById(R.id.lynotification).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            }
        };
    }

    /** Process 15: opens messageID; lmessages[0] gets from, fromID, subject, attachments and htmlBody, latach its files. */
    private Runnable message() throws Exception {
        Element found = ask("modules/infocenter/messaging/getMessage.aspx?messageID=%s&userID=%s&sessionID=%s", messageID, UserID, SessionId);
        final HashMap<String, String> shown = new HashMap<>();
        for (String key : new String[]{"from", "fromID", "date", "subject", "attachments", "htmlBody"}) {
            shown.put(key, found.getAttribute(key));
        }
        NodeList body = found.getElementsByTagName("body");
        // The body comes from a child element, the other fields from attributes.
        shown.put("body", body.getLength() == 0 ? "" : getCharacterDataFromElement((Element) body.item(0)));
        final ArrayList<HashMap<String, String>> files = new ArrayList<>();
        // Names are split on ^ and empty pieces skipped: "a.pdf^^b.jpg" gives two files.
        for (String file : shown.get("attachments").split("\\^")) {
            if (file.length() > 0) {
                HashMap<String, String> attachment = new HashMap<>();
                attachment.put("archivo", file);
                files.add(attachment);
            }
        }
        return new Runnable() {
            public void run() {
                lmessages.clear();
                lmessages.add(shown);
                latach.clear();
                latach.addAll(files);
                TextView from = (TextView) miact.findViewById(R.id.txt_from);
                // Without the message screen the data is still kept in lmessages and latach.
                if (from == null) {
                    return;
                }
                from.setText(shown.get("from"));
                ((TextView) miact.findViewById(R.id.txt_date)).setText(formatofecha(shown.get("date")));
                ((TextView) miact.findViewById(R.id.txt_subject)).setText(shown.get("subject"));
                ((TextView) miact.findViewById(R.id.txt_body)).setText(shown.get("body"));
            }
        };
    }

    /** Process 16: sends BodyMessage to BodyTo as a reply to lmessages[0]; successSendMessage is "1" once sent. */
    private Runnable sendMessage() throws Exception {
        // Throws IndexOutOfBoundsException when no message was opened by process 15.
        return setMessage(BodyTo, "RE: " + lmessages.get(0).get("subject"));
    }

    /** Sends BodyMessage to the user "to" with that subject, then shows the portal's answer; successSendMessage is "1" once sent. */
    private Runnable setMessage(String to, String subject) throws Exception {
        // Each %s is URL-encoded by ask(); the other parameters are sent blank or fixed.
        Element answer = ask("modules/infocenter/messaging/setMessage.aspx?unitID=%s&userID=%s&sentBy=%s&linkedResources=&to=%s&toUnit=&subject=%s&body=%s&requestProof=0&urgent=0&fromBO=0&visitorNotification=&sender=&attachments=&forwardMessage=0&emails=&voice=0&sms=0&htmlBody=&sessionID=%s",
                unitID, UserID, UserID, to, subject, BodyMessage, SessionId);
        final String text = described(answer);
        if (answer.getAttribute("success").equals("1")) {
            successSendMessage = "1";
        }
        return new Runnable() {
            public void run() {
                showalert(PROJECT_NAME, text);
            }
        };
    }

    /** Process 17: deletes messageID, then shows the inbox again. */
    private Runnable deleteMessage() throws Exception {
        ask("modules/infocenter/messaging/deleteMessage.aspx?messageID=%s&userID=%s&sessionID=%s", messageID, UserID, SessionId);
        return new Runnable() {
            public void run() {
                ((FragmentActivity) miact).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new MessageFragment(), "Messages").commit();
            }
        };
    }

    /** Process 5: the portal issues the resident's SALTO key, which is kept, and the door screen opens. */
    private Runnable requestSaltoKey() throws Exception {
        final Element key = ask("modules/salto/requestKey.aspx?sessionID=%s&userID=%s&unitID=%s", SessionId, UserID, unitID);
        if (!key.getAttribute("success").equals("1")) {
            return new Runnable() {
                public void run() {
                    showalert(PROJECT_NAME, key.getAttribute("description"));
                }
            };
        }
        // Kept only after success; OpenDoor builds its key from these two fields.
        mysmobileKeyID = key.getAttribute("keyID");
        mysmobileKeyData = key.getAttribute("keyData");
        return new Runnable() {
            public void run() {
                // Switches to the door screen only inside ExampleActivity.
                if (miact instanceof ExampleActivity) {
                    ((ExampleActivity) miact).replaceFragment(OpenDoor.class.getName(), "OpenDoor");
                }
            }
        };
    }

    /**
     * Process 12: loads the community's categories and documents into CATEGORIAS, subcategorias and
     * Documents, then fills the category list (top categories, in myrscategory's order); the spinner's
     * selection then lists the first one.
     */
    private Runnable documents() throws Exception {
        Element answer = ask("modules/documents/getDocuments.aspx?userID=%s&unitID=%s", UserID, unitID);
        opendb();
        for (String table : new String[]{"CATEGORIAS", "subcategorias", "Documents"}) {
            db2.delete(table, null, null);
        }
        NodeList categories = answer.getElementsByTagName("category");
        // rows() turns the same elements into rows by index, so rows.get(i) matches
        // categories.item(i).
        ArrayList<ContentValues> rows = rows(categories);
        for (int i = 0; i < categories.getLength(); i++) {
            Element category = (Element) categories.item(i);
            db2.insert("CATEGORIAS", null, rows.get(i));
            // Each subcategory adds its parent's id, once per child, so a parent with three
            // subcategories appears three times.
            if (!category.getAttribute("subCategoryOf").equals("0")) {
                ContentValues parent = new ContentValues();
                parent.put("categoryID", category.getAttribute("subCategoryOf"));
                db2.insert("subcategorias", null, parent);
            }
        }
        ArrayList<ContentValues> documents = rows(answer.getElementsByTagName("document"));
        for (int i = 0; i < documents.size(); i++) {
            ContentValues row = documents.get(i);
            // ID numbers the documents 1, 2, 3 and so on, in the order received.
            row.put("ID", String.valueOf(i + 1));
            db2.insert("Documents", null, row);
        }
        // '1' as Orderby adds a constant column; tops are the categories whose subCategoryOf is
        // "0", by name.
        final Cursor tops = db2.rawQuery("Select categoryID, category, '1' as Orderby from CATEGORIAS where subCategoryOf='0' order by category", null);
        // Counting reads the rows now, while the database is still open; the screen part reads
        // them after closedb().
        tops.getCount();
        closedb();
        return new Runnable() {
            public void run() {
                if (myrscategory != null && myrscategory != tops) {
                    myrscategory.close();
                }
                myrscategory = tops;
                // categorias is not created here, so the screen must have made it before process
                // 12 runs.
                categorias.clear();
                for (tops.moveToFirst(); !tops.isAfterLast(); tops.moveToNext()) {
                    categorias.add(new clscategorias(tops.getString(0), tops.getString(1)));
                }
            }
        };
    }

    /** Process 50: downloads the Connect document fileNamefull into fileDownload, then hands it to a PDF app. */
    private Runnable connectDocument() throws Exception {
        // fileNamefull becomes a file name in the cache directory as it is, so any folders in it
        // must exist there.
        final File file = new File(miact.getCacheDir(), fileNamefull);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // A null body makes connect() send a GET; an HTTP error throws from getInputStream.
            out.write(connect("api/Documents/" + Uri.encode(fileNamefull), null));
        }
        fileDownload = file;
        return new Runnable() {
            public void run() {
                // The authority is the package name + ".fileprovider", declared by the app for the
                // cache directory; without a PDF app startActivity throws
                // ActivityNotFoundException.
                miact.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(miact,
                        miact.getPackageName() + ".fileprovider", file), "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
        };
    }

    /** Process 6: the portal checks oldPass and keeps newPass; its answer is shown. */
    private Runnable changePassword() throws Exception {
        // Both passwords are URL-encoded into the query; the answer is read as XML.
        InputStream answer = Globals.restAPI.changePassword(String.format("%ssystem/changePassword.aspx?userID=%s&oldPassword=%s&newPassword=%s",
                PROJECT_URL, UserID, Uri.encode(oldPass), Uri.encode(newPass))).execute().body().byteStream();
        final String text = described(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(answer).getDocumentElement());
        return new Runnable() {
            public void run() {
                showalert(PROJECT_NAME, text);
            }
        };
    }

    /** Process 47: saves the contact details (the mailing address too when Alert); an alert when Alert or on failure. */
    private Runnable saveMyInformation() throws Exception {
        // Copied so the screen part sees the value used for the request.
        final boolean alert = Alert;
        // The mailing-address placeholder is added only when alert; without it String.format
        // ignores the fifth value.
        Element answer = ask("system/setUserInformation.aspx?userID=%s&email=%s&mobile=%s&phone=%s" + (alert ? "&mailingAddress=%s" : ""),
                UserID, tmpeMail, tmpMobile, tmpPhone, tmpmailingAddress.replace("\n", "^"));
        final boolean saved = answer.getAttribute("success").equals("1");
        final String text = described(answer);
        if (saved) {
            myEmail = tmpeMail;
            myMobile = tmpMobile;
            my_Phone = tmpPhone;
            if (alert) {
                mailingAddress = tmpmailingAddress.replace("\n", "^");
            }
        }
        return new Runnable() {
            public void run() {
                // A saved change without Alert shows nothing; a refusal always shows the server's
                // description.
                if (alert || !saved) {
                    showalert(PROJECT_NAME, text);
                }
            }
        };
    }

    private static String described(Element answer) {
        // The first description element at any depth; "" when the answer has none.
        NodeList description = answer.getElementsByTagName("description");
        return description.getLength() == 0 ? "" : getCharacterDataFromElement((Element) description.item(0));
    }

    /** The element's first child of that name, its text; "" when there is none. */
    private static String childText(Element parent, String name) {
        NodeList found = parent.getElementsByTagName(name);
        return found.getLength() == 0 ? "" : getCharacterDataFromElement((Element) found.item(0));
    }

    /**
     * Process 46: the accounts of the resident's units (lunits) and their payments (TRANSACTIONS), from the
     * account host; then the account screen lists the units, and choosing one shows it.
     */
    private Runnable account() throws Exception {
        // The account host's base URL is a string resource, not PROJECT_URL, and the values are
        // put in as they are, not encoded as ask() does.
        NodeList accounts = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(String.format(
                "%ssystem/getAccountInformation.aspx?userID=%s&unitID=%s", miact.getString(R.string.account_url), UserID, unitID))
                .getElementsByTagName("unitAccount");
        final ArrayList<clsunits> found = new ArrayList<>();
        lunits.clear();
        opendb();
        try {
            db2.execSQL("DELETE FROM TRANSACTIONS");
            for (int i = 0; i < accounts.getLength(); i++) {
                Element account = (Element) accounts.item(i);
                // Each unitAccount needs an accountInfo and a payment element; item(0) of a
                // missing one is null and the reads below throw.
                Element info = (Element) account.getElementsByTagName("accountInfo").item(0);
                HashMap<String, String> unit = new HashMap<>();
                unit.put("unitID", account.getAttribute("unitID"));
                unit.put("legal", account.getAttribute("legal"));
                for (String name : new String[]{"unit", "unitTitle", "accountName", "URL"}) {
                    unit.put(name, childText(account, name));
                }
                for (String name : new String[]{"currentBalance", "balance30", "balance60", "balance90", "balance120"}) {
                    unit.put(name, info.getAttribute(name));
                }
                unit.put("BillingA", childText(account, "billingAddress") + " " + childText(account, "billingCity") + ", "
                        + childText(account, "billingSate") + " " + childText(account, "billingZip"));
                unit.put("allowPay", ((Element) account.getElementsByTagName("payment").item(0)).getAttribute("allowPay"));
                // Fields the screens read but this answer lacks are set empty.
                unit.put("accountNumber", "");
                unit.put("block", "");
                unit.put("payOnline", "");
                lunits.add(unit);
                found.add(new clsunits(unit.get("unitID"), unit.get("unit")));
                NodeList entries = account.getElementsByTagName("entry");
                for (int y = 0; y < entries.getLength(); y++) {
                    Element entry = (Element) entries.item(y);
                    ContentValues row = new ContentValues();
                    // ID restarts at 0 for each unit, so only ID with unitID names an entry.
                    row.put("ID", y);
                    row.put("unitID", unit.get("unitID"));
                    row.put("date", formatofecha(childText(entry, "date")));
                    row.put("amount", formatamount(childText(entry, "amount")));
                    row.put("description", childText(entry, "description"));
                    db2.insert("TRANSACTIONS", null, row);
                }
            }
        } finally {
            // The database closes even when parsing an account throws.
            closedb();
        }
        return new Runnable() {
            public void run() {
                Spinner spinner = miact.findViewById(R.id.sp_units);
                if (spinner == null) {
                    return;
                }
                units.clear();
                units.addAll(found);
                miact.findViewById(R.id.lyprogressbar).setVisibility(View.GONE);
                miact.findViewById(R.id.lynotification).setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
                miact.findViewById(R.id.linear).setVisibility(found.isEmpty() ? View.GONE : View.VISIBLE);
                // The unit spinner shows for two or more units; with one, the account label shows
                // instead.
                miact.findViewById(R.id.lyunits).setVisibility(found.size() > 1 ? View.VISIBLE : View.GONE);
                miact.findViewById(R.id.lit_AccountInfo).setVisibility(found.size() > 1 ? View.GONE : View.VISIBLE);
                spinner.setAdapter(units);
                // A single unit's spinner stays hidden, and a hidden spinner reports no selection: show it here.
                if (!found.isEmpty()) {
                    // Position 0 goes to the listener the screen set on the spinner, with a null
                    // view.
                    spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
                }
            }
        };
    }

    /** Columns of myrsvalet: 0 the vehicle, 10 the time it went out ("1900..." while parked), 11 its open request (0 none). */
    private static final String[] VALET_COLUMNS = {"vehicleID", "unitID", "make", "model", "color", "license", "ticket",
            "timeIn", "status", "location", "timeOut", "requestID"};

    /** Process 20: the unit's parked cars into myrsvalet and lvisitors (same order), then the valet screen lists them. */
    private Runnable myCars() throws Exception {
        NodeList cars = ask("modules/valet/getMyCars.aspx?userID=%s&unitID=%s", UserID, unitID).getElementsByTagName("car");
        final MatrixCursor rows = new MatrixCursor(VALET_COLUMNS);
        final ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (int i = 0; i < cars.getLength(); i++) {
            Element car = (Element) cars.item(i);
            Object[] row = new Object[VALET_COLUMNS.length];
            for (int c = 0; c < row.length; c++) {
                row[c] = car.getAttribute(VALET_COLUMNS[c]);
            }
            rows.addRow(row);
            HashMap<String, String> shown = new HashMap<>();
            // UNITID holds the unit's name, not its id.
            shown.put("UNITID", unit);
            shown.put("NAME", car.getAttribute("make") + " " + car.getAttribute("model") + " " + car.getAttribute("color"));
            shown.put("ACCESS_DESCRIPTION", car.getAttribute("status"));
            shown.put("FROM", car.getAttribute("license"));
            shown.put("TO", car.getAttribute("location"));
            list.add(shown);
        }
        // Cars loaded while another screen is shown are dropped; myrsvalet and lvisitors then keep
        // their old contents.
        return new Runnable() {
            public void run() {
                Fragment shown = ((FragmentActivity) miact).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (!(shown instanceof ValetFragment) || shown.getView() == null) {
                    return;
                }
                myrsvalet = rows;
                lvisitors.clear();
                lvisitors.addAll(list);
                shown.getView().findViewById(R.id.lynotification).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                ((ValetFragment) shown).visitorsonlistview();
            }
        };
    }

    /** Process 21: asks for the car (RequestType "1" a vehicle, "2" a guest's ticket), then shows the answer and the cars again. */
    private Runnable requestCar() throws Exception {
        final String text = described(ask("modules/valet/requestCar.aspx?userID=%s&unitID=%s&requestType=%s&param=%s",
                UserID, unitID, RequestType, valetparam1));
        return new Runnable() {
            public void run() {
                // Starts process 20 again, which shows its own dialog, then shows the answer of
                // this request.
                iniciarproceso(20);
                showalert(PROJECT_NAME, text);
            }
        };
    }

    /** The classified being posted or edited (ClassifiedAddFragment), beside the SelectC* fields. */
    public static String SelectCPrice = "";
    public static String SelectCCategoryID = "";

    /** The root of the portal's XML answer to PROJECT_URL + path, a format whose %s are the given values, encoded. */
    private static Element ask(String path, String... values) throws ParserConfigurationException, IOException, SAXException {
        // PROJECT_URL fills the leading %s; each value is URL-encoded, so "a b&c" becomes
        // "a%20b%26c" and can't add parameters.
        Object[] args = new Object[values.length + 1];
        args[0] = PROJECT_URL;
        for (int i = 0; i < values.length; i++) {
            args[i + 1] = Uri.encode(values[i]);
        }
        // parse(String) fetches the URI itself; an HTTP error or non-XML answer throws IOException
        // or SAXException.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(String.format("%s" + path, args)).getDocumentElement();
    }

    /** The screen part of a refused save: the server's description in an alert. */
    private Runnable refused(Element answer) {
        NodeList description = answer.getElementsByTagName("description");
        final String text = description.getLength() == 0 ? "" : getCharacterDataFromElement((Element) description.item(0));
        return new Runnable() {
            public void run() {
                showalert(PROJECT_NAME, text);
            }
        };
    }

    /** The fragment on screen in the app's main activity. */
    private Fragment shown() {
        return ((FragmentActivity) miact).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A row of the table from the element: each column from the attribute of that name, else from the child element. */
    private static ContentValues row(String table, Element e) {
        ContentValues values = new ContentValues();
        // Finds the table's column list in TABLES; an unknown table gives an empty row.
        for (String[] columns : TABLES) {
            for (int i = 1; columns[0].equals(table) && i < columns.length; i++) {
                NodeList child = e.getElementsByTagName(columns[i]);
                // Attribute first, then the first child element of that name at any depth, then
                // "".
                values.put(columns[i], e.hasAttribute(columns[i]) ? e.getAttribute(columns[i])
                        : child.getLength() > 0 ? getCharacterDataFromElement((Element) child.item(0)) : "");
            }
        }
        return values;
    }

    /** Process 55: confirms the user's attendance to event CC_ID, then reloads the calendar. */
    private Runnable confirmEvent() throws Exception {
        Element answer = ask("system/setEventConfirmation.aspx?buildingEventID=%s&recurrenceID=%s&userID=%s&sessionID=%s",
                CC_ID, CC_recurrenceID, UserID, SessionId);
        if (!answer.getAttribute("success").equals("1")) {
            return refused(answer);
        }
        return new Runnable() {
            public void run() {
                if (shown() instanceof CommunityCalendarFragment) {
                    ((CommunityCalendarFragment) shown()).Consultaeventos();
                }
                showalert(PROJECT_NAME, consultaresource("4723"));
            }
        };
    }

    /** Process 56: posts a classified (CL_Edit false) or saves the user's SelectClassifiedID, then shows the board. */
    private Runnable saveClassified() throws Exception {
        Element answer = ask("modules/infocenter/classifieds/setClassified.aspx?classifiedID=%s&userID=%s&sessionID=%s&categoryID=%s&title=%s&body=%s&price=%s",
                CL_Edit ? SelectClassifiedID : "0", UserID, SessionId, SelectCCategoryID, SelectCTitle, SelectCBody, SelectCPrice);
        if (!answer.getAttribute("success").equals("1")) {
            return refused(answer);
        }
        return new Runnable() {
            public void run() {
                // Back to all tags, so the board shows the new classified whatever filter was
                // chosen.
                mytagID = "-1";
                show(ClassifiedFragment.class, "ClassifiedFragment");
                showalert(PROJECT_NAME, consultaresource("4306"));
            }
        };
    }

    /** Processes 58 and 59: adds SelectNewComment to SelectClassifiedID and lists it on the screen that asked. */
    private Runnable addComment() throws Exception {
        Element answer = ask("modules/infocenter/classifieds/setClassifiedNote.aspx?classifiedID=%s&userID=%s&sessionID=%s&note=%s",
                SelectClassifiedID, UserID, SessionId, SelectNewComment);
        if (!answer.getAttribute("success").equals("1")) {
            // A refused comment shows nothing and stores nothing.
            return null;
        }
        String stamp = answer.getAttribute("timeStamp");
        ContentValues note = new ContentValues();
        note.put("noteID", answer.getAttribute("noteID"));
        note.put("classifiedID", SelectClassifiedID);
        note.put("userID", UserID);
        note.put("timeStamp", stamp);
        // A timeStamp ending 1430 shows its date with 02:30 PM; a stamp in another form is shown
        // as it came.
        note.put("date", convert(stamp, "yyyyMMddHHmm", "MM/dd/yyyy hh:mm a", stamp));
        note.put("note", SelectNewComment);
        note.put("user", NameUserID);
        opendb();
        db2.insert("NOTESCLASSIFIEDS", null, note);
        closedb();
        return new Runnable() {
            public void run() {
                // Relists on whichever of the two classified screens asked; any other screen is
                // left alone.
                if (shown() instanceof ClassifiedDetailFragment) {
                    ((ClassifiedDetailFragment) shown()).onlistviewCompany();
                } else if (shown() instanceof ClassifiedCommentsFragment) {
                    ((ClassifiedCommentsFragment) shown()).onlistviewCompany();
                }
            }
        };
    }

    /** Process 62: loads the unit's violations, each status as its text, and lists the open ones. */
    private Runnable loadViolations() throws Exception {
        NodeList violations = ask("modules/hoa/violations/getViolations.aspx?unitID=%s&userID=%s", unitID, UserID)
                .getElementsByTagName("violation");
        opendb();
        db2.execSQL("DELETE FROM VIOLATIONS");
        for (int i = 0; i < violations.getLength(); i++) {
            // Columns come from the VIOLATIONS entry of TABLES, by attribute or child element.
            ContentValues violation = row("VIOLATIONS", (Element) violations.item(i));
            // The status code is swapped for the portal text with that id; an unknown code becomes
            // "".
            violation.put("status", consultaresource(violation.getAsString("status")));
            db2.insert("VIOLATIONS", null, violation);
        }
        closedb();
        return new Runnable() {
            public void run() {
                if (shown() instanceof ViolationsFragment) {
                    ViolationsFragment screen = (ViolationsFragment) shown();
                    screen.onlistviewviolations(screen.type);
                }
            }
        };
    }

    /** Process 63: sends BodyMessage to the violation's sender BodyTo. */
    private Runnable replyViolation() throws Exception {
        Element answer = ask("modules/hoa/violations/setViolationReply.aspx?to=%s&userID=%s&sessionID=%s&body=%s",
                BodyTo, UserID, SessionId, BodyMessage);
        if (!answer.getAttribute("success").equals("1")) {
            return refused(answer);
        }
        // Set only after the portal accepted the reply.
        successSendMessage = "1";
        return new Runnable() {
            public void run() {
                showalert(PROJECT_NAME, consultaresource("4306"));
            }
        };
    }

    /** Process 65: adds the pet in the pet_* fields (pet_petID "0") or saves it, then lists the pets. */
    private Runnable savePet() throws Exception {
        Element answer = ask("system/setPetInfo.aspx?petID=%s&unitID=%s&sessionID=%s&name=%s&typeID=%s&breed=%s&color=%s&weight=%s&countyTag=%s",
                pet_petID, unitID, SessionId, pet_name, pet_typeID, pet_breed, pet_color, pet_weight, pet_countytag);
        if (!answer.getAttribute("success").equals("1")) {
            return refused(answer);
        }
        return new Runnable() {
            public void run() {
                // Leaves edit mode before the pets list is shown again.
                EditMode = false;
                show(PetsFragment.class, "PetsFragment");
                showalert(PROJECT_NAME, consultaresource("4306"));
            }
        };
    }

    /** The element's attributes by name. */
    private static HashMap<String, String> attributes(Element e) {
        HashMap<String, String> values = new HashMap<>();
        // Every attribute of the element, whatever its name, keyed by name.
        NamedNodeMap all = e.getAttributes();
        for (int i = 0; i < all.getLength(); i++) {
            values.put(all.item(i).getNodeName(), all.item(i).getNodeValue());
        }
        return values;
    }

    /** Each element's attributes as the columns of one row. */
    private static ArrayList<ContentValues> rows(NodeList elements) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (int i = 0; i < elements.getLength(); i++) {
            ContentValues row = new ContentValues();
            // Every attribute becomes a column, so each name must exist in the target table for
            // the insert to succeed.
            for (Map.Entry<String, String> attribute : attributes((Element) elements.item(i)).entrySet()) {
                row.put(attribute.getKey(), attribute.getValue());
            }
            rows.add(row);
        }
        return rows;
    }

    /** Replaces the rows of table, on a connection of its own: the screen may be reading db2 meanwhile. */
    private void fill(String table, ArrayList<ContentValues> rows) {
        SQLiteDatabase db = new DatabaseHelper(miact).getWritableDatabase();
        try {
            // Rows with a key that is no column of the table fail to insert and are skipped by
            // SQLiteDatabase.insert.
            db.delete(table, null, null);
            for (ContentValues row : rows) {
                db.insert(table, null, row);
            }
        } finally {
            db.close();
        }
    }

    /** Process 8: the unit's visitors, or its guests at the Connect host, into VISITORS; then the list shows them. */
    private Runnable loadVisitors() throws Exception {
        if (CONNECT_USES_VISITORS.equals("1")) {
            // Uses the Connect host with the session's token; an HTTP error throws from
            // getInputStream.
            java.net.URLConnection request = new URL(String.format("%sapi/Guests?unitId=%s", connectURL, Uri.encode(ConnectUnitID))).openConnection();
            request.setRequestProperty("Authorization", "Bearer " + connectUserToken);
            JSONArray guests;
            try (InputStream in = request.getInputStream()) {
                guests = new JSONArray(new String(readAll(in), "UTF-8"));
            }
            ArrayList<ContentValues> rows = new ArrayList<>();
            for (int i = 0; i < guests.length(); i++) {
                JSONObject guest = guests.getJSONObject(i);
                // yyyy-MM-ddTHH:mm:ss becomes MM/dd/yyyy; any other form becomes "".
                String from = convert(guest.optString("StartDate"), "yyyy-MM-dd'T'HH:mm:ss", "MM/dd/yyyy", "");
                String until = convert(guest.optString("EndDate"), "yyyy-MM-dd'T'HH:mm:ss", "MM/dd/yyyy", "");
                ContentValues row = new ContentValues();
                row.put("UNITID", unitID);
                // Id is required (getString throws JSONException); the other fields default to ""
                // through optString.
                row.put("VISITORID", guest.getString("Id"));
                row.put("USERID", "0");
                row.put("NAME", guest.optString("FirstName"));
                row.put("LASTNAME", guest.optString("LastName"));
                row.put("PHONE", guest.optString("CellPhone"));
                row.put("email", guest.optString("Email"));
                row.put("accessType", ACCESS_TYPE_TEMPORARY);
                row.put("fromm", from);
                row.put("too", until);
                row.put("passid", "0");
                row.put("NAMEFULL", guest.optString("FirstName") + " " + guest.optString("LastName"));
                row.put("ACCESS_DESCRIPTION", guest.optString("Category"));
                row.put("ACCESS_DESCRIPTION2", guest.optString("Type"));
                // DESCRIPTION3 joins both dates with " - ".
                row.put("DESCRIPTION3", from + " - " + until);
                rows.add(row);
            }
            fill("VISITORS", rows);
        } else {
            fill("VISITORS", rows(ask("modules/visitors/getVisitors.aspx?unitID=%s&userID=%s", unitID, UserID).getElementsByTagName("visitor")));
        }
        return new Runnable() {
            public void run() {
                Fragment shown = ((FragmentActivity) miact).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // Relists only when the visitors screen and its view exist; otherwise the rows
                // wait in VISITORS.
                if (shown instanceof VisitorsFragment && shown.getView() != null) {
                    ((VisitorsFragment) shown).onlistview(((VisitorsFragment) shown).past);
                }
            }
        };
    }

    /** Process 9: adds or changes the visitor of the Add_* fields (with its e-key and parking pass), then the list. */
    private Runnable saveVisitor() throws Exception {
        // Every value goes through ask()'s encoding; revokeKey is sent as "1" or "0".
        final Element answer = ask("modules/visitors/setVisitor.aspx?visitorID=%s&unitID=%s&userID=%s&visitorName=%s&visitorLastname=%s"
                        + "&visitorEMail=%s&visitorMobile=%s&visitorType=%s&isOneTimeVisitor=%s&fromDate=%s&toDate=%s&eKey=%s"
                        + "&sendElectronicKey=%s&revokeKey=%s&allowEntrance=%s&receivePackages=%s&invitedMe=%s&preAuthorizedBy=%s"
                        + "&vehicle=%s&license=%s&passID=%s&parkingDate=%s&parkingDuration=%s",
                Add_visitorID, Add_unitID, Add_userID, Add_visitorName, Add_visitorLastname, Add_visitorEMail, Add_visitorMobile,
                Add_visitorType, Add_isOneTimeVisitor, Add_fromDate, Add_toDate, Add_eKey, Add_sendElectronicKey, revokeKey ? "1" : "0",
                Add_allowEntrace, Add_receivePackages, Add_invitedMe, Add_preAuthorizedBy, Add_Vehicle, Add_License, passID,
                ISparking ? parkingDate : "", ISparking ? parkingDuration : "");
        return new Runnable() {
            public void run() {
                // Success is checked on the main thread; the visitors screen is then built anew.
                if (answer.getAttribute("success").equals("1")) {
                    ((FragmentActivity) miact).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new VisitorsFragment(), "Visitors").commit();
                    showalert(PROJECT_NAME, consultaresource("4306"));
                } else {
                    NodeList description = answer.getElementsByTagName("description");
                    showalert(PROJECT_NAME, description.getLength() == 0 ? "" : getCharacterDataFromElement((Element) description.item(0)));
                }
            }
        };
    }

    /** The screen's part runs once the screen that called is on miact; an unreachable server shows no rows. */
    private void showRequests(String department) {
        Runnable show;
        try {
            // Any failure becomes an empty cursor, so the screen shows its empty-list notice, not
            // an alert.
            show = requests(department);
        } catch (Exception e) {
            e.printStackTrace();
            show = requests(new MatrixCursor(REQUEST_COLUMNS));
        }
        new Handler(Looper.getMainLooper()).post(show);
    }

    /** myrsmaintenance's columns: 0 recurrenceID, 1 requestID, 2 service, 4 requestDate, 6 status, 7 note, 8 authorizeToEnter. */
    private static final String[] REQUEST_COLUMNS = {"recurrenceID", "requestID", "service", "_id", "requestDate",
            "detail", "status", "note", "authorizeToEnter"};

    private Runnable requests(String department) throws Exception {
        // Network work on the calling thread; showRequests catches its failures.
        NodeList rows = ask("modules/concierge/getRequests.aspx?unitID=%s&department=%s", unitID, department).getElementsByTagName("request");
        MatrixCursor cursor = new MatrixCursor(REQUEST_COLUMNS);
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            String date = formatofecha(row.getAttribute("requestDate"));
            // requestID fills both requestID and _id; detail is the date, two spaces and the
            // status.
            cursor.addRow(new Object[]{row.getAttribute("recurrenceID"), row.getAttribute("requestID"),
                    row.getAttribute("service"), row.getAttribute("requestID"), date, date + "  " + row.getAttribute("status"),
                    row.getAttribute("status"), row.getAttribute("note"),
                    consultaresource(row.getAttribute("authorizeToEnter").equals("1") ? "188" : "189")});
        }
        return requests(cursor);
    }

    /** Shows the rows in lv_maintenance, or the empty-list notice when there are none. */
    private Runnable requests(final MatrixCursor cursor) {
        return new Runnable() {
            public void run() {
                // Stored even when the list is not on screen.
                myrsmaintenance = cursor;
                ListView list = miact.findViewById(R.id.lv_maintenance);
                if (list == null) {
                    return;
                }
                list.setAdapter(new SimpleCursorAdapter(miact, android.R.layout.simple_list_item_2, cursor,
                        new String[]{"service", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
                miact.findViewById(R.id.lynotification).setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        };
    }

    /** Processes 24 and 68: the department's services into lservices, then into servicios on the screen's spinner. */
    private Runnable services(String department) throws Exception {
        NodeList rows = ask("modules/concierge/getServices.aspx?unitID=%s&department=%s", unitID, department).getElementsByTagName("service");
        final ArrayList<HashMap<String, String>> found = new ArrayList<>();
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            HashMap<String, String> service = new HashMap<>();
            for (String key : new String[]{"serviceID", "service", "usesAcknowledgement", "acknowledge", "usesWaiver",
                    "waiverSigned", "waiverAdditionalInfo"}) {
                service.put(key, row.getAttribute(key));
            }
            found.add(service);
        }
        return new Runnable() {
            public void run() {
                // The screen empties lservices after starting this process: fill it here, before the spinner.
                lservices.clear();
                lservices.addAll(found);
                // servicios must exist; iniciarproceso creates it when null.
                servicios.clear();
                for (HashMap<String, String> service : found) {
                    servicios.add(new clsservicios(service.get("serviceID"), service.get("service")));
                }
                Spinner spinner = miact.findViewById(R.id.spservices);
                if (spinner != null) {
                    spinner.setAdapter(servicios);
                }
            }
        };
    }

    /** Processes 25 and 69: saves the new request with its waiver, uploads its photos, then shows them or the list. */
    private Runnable saveRequest(final String department) throws Exception {
        // With Connect work orders on, maintenance requests go to the Connect host only; concierge
        // requests still go to the portal.
        if (CONNECT_USES_WORKORDERS.equals("1") && department.equals("maintenance")) {
            return saveWorkOrder();
        }
        Element answer = ask("modules/concierge/setRequest.aspx?userID=%s&unitID=%s&serviceID=%s&description=%s&when=%s&until=%s"
                        + "&authorizeToEnter=%s&createWaiver=%s&signature=%s&note=%s", UserID, unitID,
                txtService, txtDescription, strWhen, strUntil, authorizeToEnter, blnCreateWaiver ? "1" : "0", mySignature, myNote);
        if (!answer.getAttribute("success").equals("1")) {
            // A refusal throws, so the generic alert shows instead of the server's description.
            throw new IOException("request not saved");
        }
        blnCreateWaiver = false;
        NewRequestID = answer.getAttribute("requestID");
        // Decides the next screen: the photos view when any photo was attached.
        final boolean withPhotos = lphotos.size() > 0;
        // Uploads every photo in lphotos; a failing upload throws, and the request stays saved
        // without the remaining photos.
        savePhotos(lphotos);
        return new Runnable() {
            public void run() {
                showalert(PROJECT_NAME, consultaresource("4306"));
                if (department.equals("concierge")) {
                    show(ConciergeFragment.class, "ConciergeFragment");
                } else if (withPhotos) {
                    show(MaintenancePhotoFragment.class, "MaintenancePhoto");
                } else {
                    show(MaintenanceFragment.class, "maintenance");
                }
            }
        };
    }

    /** Process 40 and the end of 25/69: uploads the photos (Base64 in a posted form) to NewRequestID, then shows them. */
    private Runnable savePhotos(List<HashMap<String, String>> photos) throws Exception {
        for (HashMap<String, String> photo : photos) {
            // "Camera" means File is a name in the public Pictures folder; otherwise File is a
            // full path.
            File file = photo.get("Origen").equals("Camera")
                    ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.get("File"))
                    : new File(photo.get("File"));
            byte[] bytes;
            try (InputStream in = new FileInputStream(file)) {
                bytes = readAll(in);
            }
            // The file name travels URL-encoded in the query; the image goes in the body as a form
            // field.
            HttpURLConnection post = (HttpURLConnection) new URL(String.format(
                    "%smodules/concierge/setRequestPhoto.aspx?requestID=%s&fileName=%s", PROJECT_URL, NewRequestID,
                    Uri.encode(file.getName()))).openConnection();
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = post.getOutputStream()) {
                // Base64 without line breaks, then URL-encoded so that '+', '/' and '=' survive
                // form decoding.
                out.write(("photo=" + Uri.encode(Base64.encodeToString(bytes, Base64.NO_WRAP))).getBytes("UTF-8"));
            }
            // The answer is read and dropped; reading it sends the request and turns an HTTP error
            // into an IOException.
            try (InputStream in = post.getInputStream()) {
                readAll(in);
            }
        }
        return new Runnable() {
            public void run() {
                show(MaintenancePhotoFragment.class, "MaintenancePhoto");
            }
        };
    }

    /** Process 27: the photos of request NewRequestID in lv_photos. */
    private Runnable requestPhotos() throws Exception {
        NodeList rows = ask("modules/concierge/getRequestPhotos.aspx?requestID=%s", NewRequestID).getElementsByTagName("photo");
        final ArrayList<HashMap<String, Object>> found = new ArrayList<>();
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            HashMap<String, Object> photo = new HashMap<>();
            photo.put("caption", row.getAttribute("caption"));
            // A value that is not Base64 throws; Base64 that is no image gives a null bitmap.
            photo.put("photo", Base64Tobitmap(row.getAttribute("photo")));
            found.add(photo);
        }
        return new Runnable() {
            public void run() {
                SimpleAdapter adapter = new SimpleAdapter(miact, found, R.layout.list_item, new String[]{"photo", "caption"},
                        new int[]{R.id.listitemImageView1, R.id.listitemTextView1});
                adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                    // Bitmaps are set here directly; SimpleAdapter's default binding handles only
                    // text, resource ids and image URIs.
                    public boolean setViewValue(View view, Object data, String text) {
                        if (view instanceof ImageView) {
                            ((ImageView) view).setImageBitmap((Bitmap) data);
                            return true;
                        }
                        return false;
                    }
                });
                ((ListView) miact.findViewById(R.id.lv_photos)).setAdapter(adapter);
            }
        };
    }

    /** Process 23: cancels the selected request, then shows the requests list as the screen's Back does. */
    private Runnable cancelRequest() throws Exception {
        Element answer = ask("modules/concierge/cancelRequest.aspx?requestID=%s&recurrenceID=%s", EditrequestID, recurrenceID);
        // A refusal throws, so the generic alert shows and the screen stays.
        if (!answer.getAttribute("success").equals("1")) {
            throw new IOException("request not cancelled");
        }
        return new Runnable() {
            public void run() {
                show(MaintenanceFragment.class, "maintenance");
            }
        };
    }

    /** Puts the screen of that class in the activity's fragment container, reusing the one with that tag. */
    private void show(Class<? extends Fragment> screen, String tag) {
        FragmentManager manager = ((FragmentActivity) miact).getSupportFragmentManager();
        // A fragment already known by that tag is reused with its state; otherwise one is built by
        // class name.
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(miact, screen.getName());
        }
        manager.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
    }

    /** Process 4: the portal issues the code that moves this resident's Mobile Key to this phone; it is kept in Code. */
    private Runnable transferKey() throws Exception {
        final Element issued = ask("modules/assaAbloy/transferKey.aspx?endpoint=%s_%s_%s&endpointID=%s", PROJECT_ID, unitID, UserID,
                VLLSEOSEndpointID);
        return new Runnable() {
            public void run() {
                // Checked on the main thread; a refusal shows the portal's text under the title
                // "Transfer Key".
                if (!issued.getAttribute("success").equals("1")) {
                    showalert("Transfer Key", getCharacterDataFromElement(issued));
                    return;
                }
                // The transfer code is kept, then its field and the validation button become
                // visible.
                Code = getCharacterDataFromElement(issued);
                miact.findViewById(R.id.txtCode).setVisibility(android.view.View.VISIBLE);
                miact.findViewById(R.id.btnValidationCode).setVisibility(android.view.View.VISIBLE);
            }
        };
    }

    // ---------------------------------------------------------------------------------------
    /** Process 49: the unit's work orders at the Connect host into myrsmaintenance and lv_maintenance. */
    private Runnable workOrders() throws Exception {
        // null body makes connect() send a GET; the answer must be a JSON array.
        JSONArray orders = new JSONArray(new String(connect("api/WorkOrders?unitId=" + Uri.encode(ConnectUnitID), null), "UTF-8"));
        MatrixCursor cursor = new MatrixCursor(REQUEST_COLUMNS);
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            String date = convert(order.optString("RequestDate"), "yyyy-MM-dd'T'HH:mm:ss", "MM/dd/yyyy", "");
            // Connect orders have no recurrence ("0") and always show resource 189.
            cursor.addRow(new Object[]{"0", order.getString("Id"), order.optString("Category"), order.getString("Id"), date,
                    date + "  " + order.optString("Status"), order.optString("Status"), order.optString("Description"),
                    consultaresource("189")});
        }
        return requests(cursor);
    }

    /** Process 25 with Connect work orders: the request goes to the Connect host as a work order, then the list. */
    private Runnable saveWorkOrder() throws Exception {
        // The category is the name of the service whose serviceID equals txtService; with no match
        // the id itself is sent.
        String category = txtService;
        for (HashMap<String, String> service : lservices) {
            if (txtService.equals(service.get("serviceID"))) {
                category = service.get("service");
            }
        }
        // Long.parseLong throws NumberFormatException for empty or non-numeric ConnectUnitID or
        // ConnectresidentID.
        JSONObject order = new JSONObject().put("PropertyId", connectPropertyID).put("UnitId", Long.parseLong(ConnectUnitID))
                .put("ResidentId", Long.parseLong(ConnectresidentID)).put("Category", category).put("Description", txtDescription)
                .put("RequestDate", convert(strWhen.substring(0, 8), "yyyyMMdd", "yyyy-MM-dd'T'00:00:00", ""))
                .put("DueDate", convert(strUntil, "MM/dd/yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:00", ""));
        // The new work order's Id becomes NewRequestID.
        NewRequestID = new JSONObject(new String(connect("api/WorkOrders", order.toString()), "UTF-8")).getString("Id");
        return new Runnable() {
            public void run() {
                showalert(PROJECT_NAME, consultaresource("4306"));
                show(MaintenanceFragment.class, "maintenance");
            }
        };
    }

    /** The Connect host's answer at path (with the session's token), a JSON body posted when there is one. */
    private static byte[] connect(String path, String body) throws IOException {
        // path is appended to connectURL as it is, so connectURL must end in '/'.
        HttpURLConnection request = (HttpURLConnection) new URL(connectURL + path).openConnection();
        request.setRequestProperty("Authorization", "Bearer " + connectUserToken);
        // A body turns the request into a POST with JSON content.
        if (body != null) {
            request.setDoOutput(true);
            request.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = request.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // An HTTP error status throws IOException from getInputStream.
        try (InputStream in = request.getInputStream()) {
            return readAll(in);
        }
    }

    // Spinner items: getValue() is the key, toString() the label the adapter shows
    // ---------------------------------------------------------------------------------------

    /** The shape of every spinner item class below. */
    public static class SpinnerItem {
        private final String value;
        private final String label;

        public SpinnerItem(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Adapters display toString(), so the spinner shows the label while getValue() gives
            // the key.
            return label;
        }
    }

    /**
     * Each subclass only gives a spinner adapter field its own element type.
     */
    public static class clsCategory extends SpinnerItem {
        public clsCategory(String value, String label) {
            super(value, label);
        }
    }

    public static class clsSchedule extends SpinnerItem {
        public clsSchedule(String value, String label) {
            super(value, label);
        }
    }

    public static class clsduration extends SpinnerItem {
        public clsduration(String value, String label) {
            super(value, label);
        }
    }

    public static class clsunits extends SpinnerItem {
        public clsunits(String value, String label) {
            super(value, label);
        }
    }

    public static class clscategorias extends SpinnerItem {
        public clscategorias(String value, String label) {
            super(value, label);
        }
    }

    public static class clsservicios extends SpinnerItem {
        public clsservicios(String value, String label) {
            super(value, label);
        }
    }
}
