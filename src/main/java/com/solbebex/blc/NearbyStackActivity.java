/*
 * Shows a list of charging stations near a point and re-runs the server search when the user
 * submits a keyword or toggles the free-only checkbox. The start point comes from the
 * latitude/longitude intent extras, or else from the first location fix; a list passed in as
 * NearbyStackListData is shown without any request. Each search runs ElectNearbyThread on a new
 * background thread. That thread reads the shared fields latitude, longitude and CityStr, the
 * search text and the checkbox tag, then posts the raw response to ElectNearbyHandler, which
 * decrypts, parses and binds it to the list on the UI thread. onDestroy nulls the handler so that
 * responses arriving later are dropped.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.jalbedor.blc.adpter.ChargeStackItemAdapter;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Constant;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.PublicMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyStackActivity extends Activity {
	/**
	 * Keyword field; its trimmed text is sent as keyword in every search, so searches started by
	 * location or the checkbox also carry whatever text it holds, possibly empty.
	 */
	EditText SearchView;
	private ListView NearbyStackList;
	private Button Back;
	/**
	 * Holds the most recently parsed response between parsing and binding; it is reset to null
	 * after a successful bind.
	 */
	private JSONObject json = null;
	/**
	 * 0.0 acts as "no position": onCreate searches straight away only when both coordinates are
	 * nonzero.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	private PopDialog mPopDialog;
	LocationClient mLocClient;
	String AddrStr = "";
	String CityStr = "";
	String SearchKey;
	CheckBox isFree;
	/**
	 * Lets only the first location fix start a search; later fixes, requested every 60 seconds,
	 * just update the coordinates and city used by the next search.
	 */
	boolean Isfrist = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPopDialog=new PopDialog(this);
		setContentView(R.layout.nearbystack);
		SearchView=(EditText)findViewById(R.id.main_search);
		// A missing extra defaults to 0.0, which routes onCreate to the location-client path.
		latitude=getIntent().getDoubleExtra("latitude", 0.0);
		longitude=getIntent().getDoubleExtra("longitude", 0.0);
		Back=(Button)findViewById(R.id.nearbystack_back);
		Back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both this button and onBackPressed reset Constant.currentTab to 0 before
				// closing.
				Constant.currentTab=0;
				NearbyStackActivity.this.finish();
			}
		});
		SearchView.setOnEditorActionListener(new OnEditorActionListener() {  
		    @Override  
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
		        // The keyboard is hidden only for the search action, but the blank check below
		        // runs for every editor action.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		         	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		        } 
		        // A blank keyword returns false, leaving the event unconsumed; a non-blank one
		        // shows progress, starts a search and returns true.
		        if(SearchView.getText().toString().trim().equals("")){
					Toast.makeText(NearbyStackActivity.this, "\u8bf7\u8f93\u5165\u5173\u952e\u5b57\uff01", Toast.LENGTH_LONG).show();
					return false;
				}else{
					mPopDialog.show("\u641c\u7d22\u4e2d...");
					ElectNearbyThread electNearbyThread=new ElectNearbyThread();
				    new Thread(electNearbyThread).start();
					return true;
				}	        
		    }  
		});  
		isFree=(CheckBox)findViewById(R.id.isfree);
		// The tag carries the isfree request value as an Integer, 0 or 1; it is set before the
		// listener is attached, so a search sends 0 unless the box has been checked.
		isFree.setTag(0);
		isFree.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					isFree.setTag(1);
				}else{
					isFree.setTag(0);
				}
				// Every toggle starts a new search with the current keyword and coordinates.
				mPopDialog.show("");
				ElectNearbyThread electNearbyThread=new ElectNearbyThread();
			    new Thread(electNearbyThread).start();
			}
		});
		// setChecked(true) here fires the listener above, which sets the tag to 1 and starts a
		// search before the list branch below runs.
		if(getIntent().hasExtra("Isfree")){
			isFree.setChecked(true);
		}
		NearbyStackList=(ListView)findViewById(R.id.nearbystack_list);
		if(getIntent().hasExtra("NearbyStackListData")){
			try {
				// The extra must be a JSON object with a "data" array; if parsing fails, only a
				// stack trace is printed and the list stays empty.
				JSONArray Data = new JSONObject(getIntent().getStringExtra("NearbyStackListData")).getJSONArray("data");
				ChargeStackItemAdapter ChargeStackItem=new ChargeStackItemAdapter(NearbyStackActivity.this,Data,new LatLng(latitude,longitude));
				NearbyStackList.setAdapter(ChargeStackItem);
				NearbyStackList.setDivider(null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			if(latitude!=0.0 && longitude!=0.0){
				electNearbyThread=new ElectNearbyThread();
				new Thread(electNearbyThread).start();
			}else{
				// no coordinates were passed in, so locate the device first
				mLocClient = new LocationClient(this);
				mLocClient.registerLocationListener( new BDLocationListener() {

					public void onReceiveLocation(BDLocation location) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						CityStr = location.getCity();
						AddrStr = location.getAddrStr();
						// search only on the first fix
						if(Isfrist){
							Isfrist=false;
							electNearbyThread=new ElectNearbyThread();
							new Thread(electNearbyThread).start();
						}
					}

					public void onConnectHotSpotMessage(String arg0, int arg1) {
						
					}
				});
				LocationClientOption option = new LocationClientOption();
				option.setOpenGps(true);
				option.setCoorType("bd09ll");
				// The scan span is in milliseconds, so 60000 asks for a fix once a minute while
				// the client runs.
				option.setScanSpan(60000);
				mLocClient.setLocOption(option);
				mLocClient.start();
				// The dialog stays up until ElectNearbyHandler cancels it after the first search
				// response.
				mPopDialog.show("");
			}
		}
		
	}
	Handler ElectNearbyHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Responses that arrive after the activity starts finishing are ignored.
			if (NearbyStackActivity.this.isFinishing()) {
				return;
			}
			if(mPopDialog!=null && mPopDialog.isShowing()) mPopDialog.cancel();
			String responseMsg=(String) msg.obj;
			// A response containing this fixed text is shown raw as a toast, without decryption.
			if(responseMsg.contains("\u670d\u52a1\u5668")){
				Toast.makeText(NearbyStackActivity.this, responseMsg, Toast.LENGTH_LONG).show();
			}else{
				int errcode;
				String message;
				try{
					// responses arrive DES-encrypted
					responseMsg=Des.decryptDES(responseMsg.replace("\"","").replace("\\",""), Config.DesCode);
					Log.i("\u8fd4\u56de\u6570\u636e", "\u8fd4\u56de\u6570\u636e\uff1a\u89e3\u5bc6\u540e"+responseMsg);
					json = new JSONObject(responseMsg);
					errcode = json.getInt("errcode");
					message = json.getString("message");
				}catch(Exception e){
					Toast.makeText(NearbyStackActivity.this, "\u6570\u636e\u89e3\u6790\u5931\u8d25", Toast.LENGTH_LONG).show();
					return;
				}
				// errcode 200 replaces the list adapter with the new rows; 1 and every other code
				// only toast, so the previous list stays visible.
				if (errcode == 200) {
					try {
						JSONArray Data = json.getJSONArray("data");
						Log.i("\u8fd4\u56de\u6570\u636e   data", json.getString("data"));
						ChargeStackItemAdapter ChargeStackItem=new ChargeStackItemAdapter(NearbyStackActivity.this,Data,new LatLng(latitude,longitude));
						NearbyStackList.setAdapter(ChargeStackItem);
						NearbyStackList.setDivider(null);
						json=null;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (errcode == 1) {
					Toast.makeText(NearbyStackActivity.this,"\u672a\u641c\u7d22\u5230\u7ed3\u679c\u8fd4\u56de\u503c\uff08\u8ddd\u79bb\u5750\u6807\u6700\u8fd1\u7684\u4e00\u4e2a\u5145\u7535\u7ad9\uff09",Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(NearbyStackActivity.this, message, Toast.LENGTH_LONG).show();
				}
				super.handleMessage(msg);
			}
		}
	};
	@Override
	protected void onDestroy() {
		mPopDialog.dismiss();
		// ElectNearbyThread reads this field into a local and skips posting when it is null.
		ElectNearbyHandler=null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Resumes the updates stopped in onStop; because Isfrist is already false, new fixes do
		// not start another search.
		if(mLocClient!=null)mLocClient.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		if(mLocClient!=null)mLocClient.stop();
		super.onStop();
	}
	public void onBackPressed() {
		super.onBackPressed();
		Constant.currentTab=0;
		this.finish();

	}
	
	/**
	 * Holds the most recently created Runnable; each search creates a new one.
	 */
	ElectNearbyThread electNearbyThread;
	class ElectNearbyThread implements Runnable{
	    String responseMsg;
	    @Override
	    public void run()
	    {
	        String url =Config.URL+"nearelectricitysearch.do"; 	        
	        Map<String, Object> requestMap=new HashMap<String, Object>();
	        requestMap.put("lat", latitude);
	        requestMap.put("lng", longitude);
	        requestMap.put("city", CityStr);
	        requestMap.put("keyword", SearchView.getText().toString().trim());
	        requestMap.put("userid", Config.UserId);
	        requestMap.put("isfree", isFree.getTag());
	        // Blocks this background thread until the server call returns a string.
	        String ResponseStr = HttpClient.RequestServer(url,PublicMethod.getMapParams(requestMap,NearbyStackActivity.this),NearbyStackActivity.this);
	        // Read once into a local so that the null check and the later calls use the same
	        // reference even if onDestroy clears the field in between.
	        Handler handler = ElectNearbyHandler;
	        if(handler!=null){
		        Message msg = handler.obtainMessage();
		        msg.obj=ResponseStr;
		        handler.sendMessage(msg);
	        }
	    }
	}
}
