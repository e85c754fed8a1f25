/*
 * Builds the resident's identity screen: name, unit and user-type labels, a WebView showing the
 * user's photo from the project server, an optional QR code, and a downloaded background with an
 * optional tinted overlay. onCreateView does all of this in order and must run first, because it
 * binds imgQR2 and the labels that generarQR and the setup steps write to. Values come from static
 * TorlezaClass fields, and a per-fragment TorlezaClass helper styles the labels and supplies
 * resource strings. getRotation and its byte readers pull the EXIF orientation straight from a
 * JPEG stream, while the MediaStore helpers resolve image orientation, URIs and file paths.
 */
package com.torleza.vertilincres.residences.app;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class UserFragment extends Fragment {
	View view;
	TextView Nombre, Unidad, TipoUsuario, Residencia;
	
	ImageView imgQR2;
	
	public WebView webView;
	WebView sWebView;
	ImageView ImgPrincipal;

    private ConstraintLayout velo;
    private CoordinatorLayout mConstraintLayout;

    private LinearLayout linearlayout1;
    private LinearLayout linearlayout2; 
    
    /**
     * onCreateView sets this helper's miact to the host activity before it makes any helper call.
     */
    private TorlezaClass myTorlezaClass;
    
	public UserFragment() {
		myTorlezaClass = new TorlezaClass();
		
	}
	
	/**
	 * Returns the data of the element's first child only when that child is a text or CDATA node.
	 * An empty element, or one that starts with a nested element, gives an empty string.
	 */
	public static String getCharacterDataFromElement(Element e) {
	    Node child = e.getFirstChild();
	    if (child instanceof CharacterData) {
	      CharacterData cd = (CharacterData) child;
	      return cd.getData();
	    }
	    return "";
	  }
	
	/**
	 * Reads the orientation column for one MediaStore image and returns -1 when the query gives
	 * any row count other than one. The cursor is used without a null check.
	 */
	private static int getOrientation(Context c, Uri uri) {
        String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
        Cursor cursor = c.getContentResolver().query(uri, projection, null, null, null);
        if (cursor.getCount() != 1) {
            cursor.close();
            return -1;
        }
        cursor.moveToFirst();
        int orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }

    // Reads the EXIF orientation flag from a JPEG stream: -2 if the stream does not start
    // with a JPEG APP1 marker, -1 if no valid orientation entry is found.
    public static int getRotation(InputStream is)
            throws IOException {
        // At most the first 100 bytes of TIFF data are buffered, so the orientation entry is found
        // only when it lies within those bytes.
        int size = 100;
        int orientation = -1;
        int[] d = new int[size];

        for (int i2 = 0; i2 < 4; i2++) {
            d[i2] = readByte(is);
        }

        // FF D8 is the JPEG start-of-image marker and FF E1 is the APP1 marker that carries Exif.
        // A stream that is too short reads -1 here and fails this check.
        if (d[0] != 0xff || d[1] != 0xd8 || d[2] != 0xff || d[3] != 0xe1) {
            return -2;
        }

        // The big-endian APP1 length counts its own 2 bytes; subtracting 8 removes those and the
        // 6-byte Exif header, which leaves the TIFF data length.
        int length = read2bytes(is);
        if (length < 8) return -1;
        length -= 8;

        for (int i2 = 0; i2 < 6; i2++) {
            d[i2] = is.read();
        }

        if (d[0] != 'E' || d[1] != 'x' || d[2] != 'i' || d[3] != 'f' ||
                d[4] != '\0' || d[5] != '\0') {
            return -1;
        }

        // size becomes the number of TIFF bytes actually read, capped at 100.
        if (length <= size) size = length;

        for (int i3 = 0; i3 < size; i3++) {
            d[i3] = is.read();
        }

        if (length < 12) return -1;

        // II marks little-endian and MM big-endian TIFF data, and every later multi-byte value is
        // assembled by this flag.
        int byte_order = d[0];
        boolean motorola_byte_order;
        if (byte_order == 'I' && d[1] == 'I') {
            motorola_byte_order = false;
        } else if (byte_order == 'M' && d[1] == 'M') {
            motorola_byte_order = true;
        } else {
            return -1;
        }

        if (motorola_byte_order) {
            if (d[2] != 0) return -1;
            if (d[3] != 0x2a) return -1;
        } else {
            if (d[3] != 0) return -1;
            if (d[2] != 0x2a) return -1;
        }

        int offset;

        // The IFD0 offset is a 4-byte value counted from d[0]. Its high 16 bits must be zero, and
        // only the low 16 are used.
        if (motorola_byte_order) {
            if (d[4] != 0) return -1;
            if (d[5] != 0) return -1;
            offset = (d[6] << 8) + d[7];
        } else {
            if (d[7] != 0) return -1;
            if (d[6] != 0) return -1;
            offset = (d[5] << 8) + d[4];
        }

        // The 2-byte entry count must fit inside the buffer.
        if (offset > size - 2) return -1;

        int numberofentries;

        if (motorola_byte_order) {
            numberofentries = (d[offset] << 8) + d[offset + 1];
        } else {
            numberofentries = (d[offset + 1] << 8) + d[offset];
        }

        if (numberofentries == 0) return -1;

        // Each IFD entry is 12 bytes, and a short value such as the orientation sits at +8. With
        // size 100 and offset 8, the loop checks i4 = 10, 22, ... 82, which is at most seven
        // entries.
        for (int i4 = 2 + offset; i4 <= size - 12; i4 += 12) {
            int tag;

            if (motorola_byte_order) {
                tag = (d[i4] << 8) + d[i4 + 1];
            } else {
                tag = (d[i4 + 1] << 8) + d[i4];
            }

            // 0x0112 is the Exif Orientation tag. A value above 8, or a non-zero high byte,
            // returns -1.
            if (tag == 0x0112) {
                int set_flag;
                if (motorola_byte_order) {
                    if (d[i4 + 8] != 0) return -1;
                    set_flag = d[i4 + 9];
                } else {
                    if (d[i4 + 9] != 0) return -1;
                    set_flag = d[i4 + 8];
                }
                if (set_flag > 8) return -1;
                System.out.println("set_flag " + set_flag);
                orientation = set_flag;
                return orientation;

            }
            // Stops once the declared entry count is used up, so bytes after the IFD are never
            // read as entries.
            numberofentries--;
            if (numberofentries == 0) return -1;
        }

        return -1;
    }
 
    /**
     * Combines two reads big-endian: bytes 0x00 and 0x10 give 16. An end-of-stream -1 is not
     * detected here.
     */
    private static final int read2bytes(InputStream is)
            throws IOException {
        int b1 = is.read();
        int b2 = is.read();

        return (b1 << 8) | b2;
    }

    private static final int readByte(InputStream is)
            throws IOException {
        return is.read();
    }
    
	/**
	 * Writes the bitmap as a quality-100 JPEG named name.jpg in the app's files directory and
	 * replaces any file of that name. Every exception is ignored, so the caller gets no sign that
	 * the write failed.
	 */
	private void persistImage(Bitmap bitmap, String name) {
        File filesDir = getActivity().getFilesDir();
        File imageFile = new File(filesDir, name + ".jpg");

        OutputStream os;
        try {
            os = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();

       } catch (Exception e) {
        }
    }
	
	/**
	 * Sends imgQR to the server as given in the query string, reads the Base64 text of the first
	 * data element in the XML reply, and shows the decoded bitmap in imgQR2. When no data element
	 * exists, the NullPointerException that follows is caught, and the method returns "" with the
	 * image left unchanged.
	 */
	public String generarQR (String imgQR){
		String urlgenerarQR = String.format("%ssystem/generateQR.aspx?data=%s", TorlezaClass.PROJECT_URL, imgQR);
		DocumentBuilder db;
		System.out.println("urlDeletePhotoPet :"+ urlgenerarQR);
		String Result ="";
		try {
			db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(urlgenerarQR);
			Result = doc.getElementsByTagName("data").item(
					0).getFirstChild().getNodeValue();
			
			// imgQR2 is bound in onCreateView, so this line works only after that method has set
			// it.
			imgQR2.setImageBitmap(myTorlezaClass.Base64Tobitmap(Result));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		return Result;
	}
	
	 /**
	  * Adds the bitmap to MediaStore images under the title "Title" and parses the URI string that
	  * insertImage returns.
	  */
	 public Uri getImageUri(Context inContext, Bitmap inImage) {
		    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		    inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		    String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		    return Uri.parse(path);
		}
	 
	 /**
	  * Returns the path stored in the DATA column for the URI, or null when the query gives no
	  * cursor or no rows.
	  */
	 public String getRealPathFromURI(Uri uri) {
		    String[] projection = { MediaStore.Images.Media.DATA };
		    Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null); 
		    if(cursor ==null){
		      return null;
		    }else{
		      int column_index = 
		      cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		      if (cursor.moveToFirst()) {
		        return cursor.getString(column_index);
		      }
		      return null;
		    }
		}
	
    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
                
        	myTorlezaClass.miact = this.getActivity();
        	view = inflater.inflate(R.layout.userid_fragment, container, false);
        	
        	imgQR2 =  (ImageView) view.findViewById(R.id.imgQR2);
        	Nombre = (TextView) view.findViewById(R.id.txt_name);
        	Unidad = (TextView) view.findViewById(R.id.txt_unidad);
        	TipoUsuario = (TextView) view.findViewById(R.id.txt_userType);
        	
        	ImageView imgBackground1 = new ImageView(this.getContext());
            ImageView imgBackground3 = new ImageView(this.getContext());
            
        	
            mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);
            linearlayout1 = (LinearLayout) view.findViewById(R.id.linearlayout1);
            linearlayout2 = (LinearLayout) view.findViewById(R.id.linearlayout2);
        	TorlezaClass.ModuloActivo = "UserIDFragment";
            
            
            
        	myTorlezaClass.setupTitulo(Nombre, TorlezaClass.NameUserID);
        	 webView = (WebView) view.findViewById(R.id.webview);
        	 webView.getSettings().setJavaScriptEnabled(true);
             
                 WebSettings webSettings = webView.getSettings();
                 webSettings.setJavaScriptEnabled(true);
                 webSettings.setUseWideViewPort(false);
                 webSettings.setLoadWithOverviewMode(true);
                 webSettings.setPluginState(WebSettings.PluginState.ON);
                 
                 webSettings.setAllowFileAccess(true);
                 webSettings.setAllowContentAccess(true);

                 	webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                 
                 webSettings.setDefaultTextEncodingName("utf-8");
                 webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR); 
               
                	 webView.setBackgroundColor(Color.TRANSPARENT);
                
                     sWebView = webView;
                 // The photo URL takes the form <PROJECT_URL>graphics/users/U<UserID>.jpg, and the
                 // inline style stretches it to the page width.
                 String urlPrefix = String.format("%sgraphics/users/U%s.jpg",TorlezaClass.PROJECT_URL,TorlezaClass.UserID);      
                 String paramText = "<img src=\"" + urlPrefix + "\" style=\"width: 100%;\"  /> ";
                String text = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /></head><body>"
  					+ paramText + "</body></html>";
                   
                 String encoding = "UTF-8";
                 sWebView.loadDataWithBaseURL(null, text, "text/html", encoding, null);
            // The QR code appears only when residentsQRCode is "1". generarQR catches its own
            // parse and network errors, so exceptions that reach this handler come mostly from
            // generating the resident's QR text, and they are shown in an alert.
            if(myTorlezaClass.ConsultarVariableWebConfig("residentsQRCode").equals("1")){
                
            	 imgQR2.setVisibility(View.VISIBLE); 
            	 try {
            	 generarQR(myTorlezaClass.generateQRCodingForResident());
            	 Drawable dQR = imgQR2.getDrawable();
            	}
            	 catch (Exception e){
            		 myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, e.toString());
            		 e.printStackTrace();
            	 }
               }
        	
        	// Background image is fetched on the calling thread, and any I/O or runtime error
        	// falls back to a BG_HEX_Color fill.
        	try {
        		URL newurl = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content));  
        		InputStream is = newurl.openConnection().getInputStream();
        		Bitmap mIcon_val = BitmapFactory.decodeStream(is);
        		is.close();
        	Drawable dw = new BitmapDrawable(getResources(), mIcon_val);
        	
        	mConstraintLayout.setBackgroundDrawable(dw);
        	} catch (IOException | RuntimeException e) {
        		mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
        		e.printStackTrace();  
        	}
            
            velo = (ConstraintLayout) view.findViewById(R.id.velo);
            
            // The overlay is hidden when velo2Dashboard is "0"; otherwise it is tinted with "#" +
            // vail_Alpha + vail_HEX_Color, read as #AARRGGBB.
            if (TorlezaClass.velo2Dashboard.equals("0"))
            	velo.setVisibility(View.GONE);
            else
            {
            	velo.setVisibility(View.VISIBLE);
            	velo.setBackgroundColor(Color.parseColor("#"+TorlezaClass.vail_Alpha+TorlezaClass.vail_HEX_Color));
            }
        	
            
            myTorlezaClass.setupTexto(Unidad, TorlezaClass.unit);
            
        	// Maps userType codes to resource string keys. Code "5" joins two labels with a space,
        	// and a code that matches no branch leaves the label as inflated.
        	if (TorlezaClass.userType.equals("0"))
        		myTorlezaClass.setupTexto(TipoUsuario, myTorlezaClass.consultaresource("584"));
        	else if (TorlezaClass.userType.equals("1"))
        		myTorlezaClass.setupTexto(TipoUsuario, myTorlezaClass.consultaresource("1695"));
        	else if (TorlezaClass.userType.equals("2"))
        		myTorlezaClass.setupTexto(TipoUsuario, myTorlezaClass.consultaresource("1701"));
        	else if (TorlezaClass.userType.equals("5"))
        		myTorlezaClass.setupTexto(TipoUsuario, myTorlezaClass.consultaresource("1701")+ " " + myTorlezaClass.consultaresource("1695"));
        	else if (TorlezaClass.userType.equals("3"))
        		myTorlezaClass.setupTexto(TipoUsuario, myTorlezaClass.consultaresource("1704"));
        	else if (TorlezaClass.userType.equals("-3"))
        		myTorlezaClass.setupTexto(TipoUsuario, myTorlezaClass.consultaresource("3017"));
        	else if (TorlezaClass.userType.equals("4"))
        		myTorlezaClass.setupTexto(TipoUsuario, myTorlezaClass.consultaresource("2304"));
            
            // INVISIBLE rather than GONE keeps the space of both layouts when unitStatus is "0".
            if (TorlezaClass.unitStatus.equals("0")){
                linearlayout1.setVisibility(View.INVISIBLE);
                linearlayout2.setVisibility(View.INVISIBLE);
        		} else {
        			 linearlayout1.setVisibility(View.VISIBLE);
                     linearlayout2.setVisibility(View.VISIBLE);
        		}
            
            return view;
        }

    /**
     * Wraps the given markup in a minimal page and loads it Base64-encoded, so that characters
     * such as # and % are not read as URL syntax by loadData. getBytes uses the platform default
     * charset.
     */
    public void putInWebview(String myHtml,WebView webview) {
    	String html = "<head><meta name='viewport' content='width=device-width, shrink-to-fit=YES' user-scalable='no'></head><body style=\"font-size:100%; font-family: Arial \"  > " + myHtml + "</body></html>";
    	String base64 = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
    	webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    	webview.getSettings().setJavaScriptEnabled(true);
    	webview.loadData(base64, "text/html", "base64");
    }
    
}
