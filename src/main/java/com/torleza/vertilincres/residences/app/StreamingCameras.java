/*
 * Downloads a camera list as XML from the project server, stores each camera's name, preview and
 * url in the shared static list TorlezaClass.lcameras, and shows that list in a grid whose cells
 * fetch their own preview images. onCreateView has to call RequestInfo before it attaches
 * GridAdapter, because the adapter reads its count and rows straight from that list. Tapping a
 * cell copies the chosen camera into TorlezaClass static fields and then swaps the fragment
 * container to DetailStreamingCameras, so the selection travels through statics rather than
 * fragment arguments.
 */
package com.torleza.vertilincres.residences.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StreamingCameras extends Fragment {
	
    /**
     * Overlay layer whose visibility and tint follow TorlezaClass.velo2Dashboard and the vail
     * colour settings.
     */
    private ConstraintLayout velo;
    /**
     * Container that receives the downloaded background bitmap or, when the download fails, a
     * plain fallback colour.
     */
    private CoordinatorLayout mConstraintLayout;
    private GridView gvCameras;
	
	View view;
	ImageView Camera1, Camera2, Camera3, Camera4;
	
	TextView txtCamera1, txtCamera2, txtCamera3, txtCamera4;
    
    /**
     * Helper created per fragment; onCreateView sets its miact to the host activity before the
     * grid makes any helper call.
     */
    private TorlezaClass myTorlezaClass;
    
	public StreamingCameras() {
		myTorlezaClass = new TorlezaClass();
		
	}
	
    /**
     * Copies the tapped camera into TorlezaClass statics: its index, its name as the title and its
     * stream url. A position of -1 means no item and changes nothing; any other index must lie
     * within lcameras or get throws.
     */
    private void fijarposition(int posx) {
    	 if (posx > -1) {
    		TorlezaClass.myposact = posx;
    		TorlezaClass.TituloCam = TorlezaClass.lcameras.get(posx).get("name");
    		TorlezaClass.CamURLComplete=(TorlezaClass.lcameras.get(posx).get("url"));
    	}
    }
    
    
    /**
     * Reuses a fragment already registered under tag, otherwise creates one from the class name,
     * then puts it in R.id.fragment_container. The transaction is not added to the back stack, and
     * commit schedules it rather than running it at once.
     */
    private void replaceFragment(String fragment, String tag) {

        final FragmentManager manager = getActivity()
                .getSupportFragmentManager();
        Fragment f = manager.findFragmentByTag(tag);
        if (null == f) {
            f = Fragment.instantiate(getActivity(), fragment);
        }
        manager.beginTransaction().replace(R.id.fragment_container, f, tag).commit();
    }
    
    /**
     * Fetches and parses the camera XML on the calling thread and rebuilds TorlezaClass.lcameras
     * from scratch.
     */
    public boolean RequestInfo() {
    	boolean res = false;
    	// Cleared before the download, so when fetching or parsing fails the list stays empty and
    	// the grid shows no cells.
    	TorlezaClass.lcameras.clear();
		
		
		// PROJECT_URL is joined with no separator, so it needs its trailing slash for the path to
		// be well formed.
		String urlBilletaje = String.format("%smobile/xml/streamingcameras.xml", TorlezaClass.PROJECT_URL);
    	try {
    	
    		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    
    
    		// Download the XML file
    		Document doc = db.parse(urlBilletaje);
    		Element elem = doc.getDocumentElement();
    
    		// getElementsByTagName matches camera elements at any depth under the root, in
    		// document order, and each match becomes one grid cell.
    		NodeList cameras = elem.getElementsByTagName("camera");
    		for (int i = 0; i < cameras.getLength(); i++) {
    			Node camera = cameras.item(i);
    			// Missing fields stay empty strings, tag names match case-insensitively, and a
    			// repeated field keeps its last value. For example,
    			// <camera><Name>Lobby</Name><url>u</url></camera> gives name Lobby, an empty
    			// preview and url u.
    			String name = "", preview = "", url = ""; 
    			for (int j=0; j<camera.getChildNodes().getLength(); j++) {
    				Node field = camera.getChildNodes().item(j);
		
    				// Skips the text and whitespace nodes that sit between child elements.
    				if (field.getNodeType() == Node.ELEMENT_NODE) {
    					if (field.getNodeName().equalsIgnoreCase("name"))
    						name = field.getTextContent();
    					if (field.getNodeName().equalsIgnoreCase("preview"))
    						preview = field.getTextContent();
    					if (field.getNodeName().equalsIgnoreCase("url"))
    						url = field.getTextContent();
    				}	
    				
    			}
    			
    			// Create a hash map
    			HashMap<String, String> map = new HashMap<String, String>();
    			map.put("name", name);
    			map.put("preview", preview);
    			map.put("url", url);
    			
    			// Add hash map to the camera list
    			TorlezaClass.lcameras.add(map);
	
    		}

    	} catch (ParserConfigurationException e) {
    		e.printStackTrace();
    		return res;
    	} catch (MalformedURLException e) {
    		e.printStackTrace();
    		return res;
    	} catch (IOException | RuntimeException e) {
    		e.printStackTrace();
    		return res;
    	} catch (SAXException e) {
    		e.printStackTrace();
    		return res;
    	}
    	
    	return false;
    	
    	
    }
    
    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
                
        	ImageView imgBackground3 = new ImageView(this.getContext());
    		myTorlezaClass.miact = this.getActivity();
            view = inflater.inflate(R.layout.streaming_fragment, container, false);
            velo = (ConstraintLayout) view.findViewById(R.id.velo);
            
            // Any value other than "0" shows the overlay, tinted with "#" + alpha + hex in
            // Color.parseColor's #AARRGGBB form. For example, alpha 80 and hex 000000 give
            // #80000000, which is black at about half opacity.
            if (TorlezaClass.velo2Dashboard.equals("0"))
         	   velo.setVisibility(View.GONE);
            else
            {
         	   velo.setVisibility(View.VISIBLE);
         	   velo.setBackgroundColor(Color.parseColor("#"+TorlezaClass.vail_Alpha+TorlezaClass.vail_HEX_Color));
            }
            
            mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);
        	// The background image is fetched on the calling thread. Any I/O or runtime error
        	// falls back to a plain BG_HEX_Color fill.
        	try {
        		URL newurl = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content));  
        		InputStream is = newurl.openConnection().getInputStream();
        		Bitmap mIcon_val = BitmapFactory.decodeStream(is);
        		is.close();
        	Drawable dw = new BitmapDrawable(getResources(), mIcon_val);
        	
        	mConstraintLayout.setBackgroundDrawable(dw);
        	} catch (IOException | RuntimeException e1) {
        		mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
        		e1.printStackTrace();  
        	}
            
        	TorlezaClass.ModuloActivo = "StreamingCameras";
        	
        	
        	
        	// Must run before the adapter is attached, because GridAdapter reads its size and rows
        	// from the list this call fills.
        	RequestInfo();
        	GridView legridview = (GridView)  view.findViewById(R.id.gridCameras);
        	GridAdapter gaGvAdapter = new GridAdapter(getActivity());
    	    legridview.setAdapter(gaGvAdapter);
    	    legridview.setClickable(false);
    	    legridview.setFocusable(false);
    	    legridview.setFocusableInTouchMode(false);
    	    
    	    // Only the position is used. getItemId always returns 0 and getItem returns null, so
    	    // id carries nothing.
    	    legridview.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                       fijarposition(position);
                	replaceFragment(DetailStreamingCameras.class.getName(), "DetailCameras");
                }
                }); 
            
            return view;
        }
    
    /**
     * Reads rows straight from TorlezaClass.lcameras and keeps no copy of its own, so any change
     * to that list needs notifyDataSetChanged before the grid can show it.
     */
    public class GridAdapter extends BaseAdapter {
    	private Context mContext;
    	
    	public GridAdapter(Context context) {
    		super();
    		this.mContext = context;			
    	}

		@Override
		public int getCount() {
			return TorlezaClass.lcameras.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View myConvertView, ViewGroup arg2) {
			// A row is inflated only when the grid offers no recycled view. It is inflated with a
			// null parent, so the layout params set on the row's root are not applied.
			LayoutInflater Inflater = (LayoutInflater)getActivity().getBaseContext().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
	        
			if (myConvertView == null){
				myConvertView = Inflater.inflate(R.layout.list_item_cameras,null);
			}
			
			TextView tvDate = (TextView) myConvertView.findViewById(R.id.listitemTextView1);
			ImageView tvImagen = (ImageView) myConvertView.findViewById(R.id.listitemImageView);
			WebView webview = (WebView) myConvertView.findViewById(R.id.webview);
			myTorlezaClass.setupTexto(tvDate, tvDate.getText().toString());
			LinearLayout lyfondo = (LinearLayout) myConvertView.findViewById(R.id.lyfondo);
			
			tvDate.setText(TorlezaClass.lcameras.get(position).get("name"));
			String imgvertilinc = TorlezaClass.lcameras.get(position).get("preview");
			
			// The preview is downloaded again on every getView call, with no caching. An empty,
			// malformed or unreachable url is only logged, and the image view keeps whatever
			// bitmap it held before.
			try {
				
				URL newurl = new URL(imgvertilinc);  
				InputStream is = (InputStream)newurl.getContent();
				Bitmap mIcon_val = BitmapFactory.decodeStream(is);    
				is.close();
				tvImagen.setImageBitmap(mIcon_val);
				
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}

			return myConvertView;
		}
    }
	
}
