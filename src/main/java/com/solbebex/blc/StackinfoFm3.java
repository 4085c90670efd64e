/*
 * Loads the comments for one site and shows them in a list. Each onResume starts a background
 * thread that posts type "2" and the host activity intent's "StackId" extra, then passes the raw
 * response to MyHandler on the main thread. The handler shows a toast for replies containing the
 * checked text and decrypts the rest. It then reads errcode and message, and on errcode 200 binds
 * the "data" array to the list through a new CommentItemAdater. onAttach must have created
 * mPopDialog and onActivityCreated must have found CommentList before any reply is handled.
 */
package com.solbebex.blc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.jalbedor.blc.adpter.CommentItemAdater;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StackinfoFm3 extends Fragment {
	PopDialog mPopDialog;
	ListView CommentList;
	
	public StackinfoFm3() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The handler cancels this dialog whenever it is showing, so it has to exist before the
		// first reply arrives.
		mPopDialog = new PopDialog(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Tab","StackInfoFm3____onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("Tab","StackInfoFm3____onCreateView");
		View mView=inflater.inflate(R.layout.stackinfofm3, container, false);
		return mView;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looked up once here and reused by every reply the handler binds.
		CommentList=(ListView) getView().findViewById(R.id.commentlist);
	}

	public void onStart() {
		super.onStart();
		Log.i("Tab","StackInfoFm3____onStart");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("Tab","StackInfoFm3____onResume");
		// Runs on every resume, so coming back to the fragment starts a new thread, fetches again
		// and replaces the adapter.
		MyThread mT=new MyThread();
		Thread tr=new Thread(mT);
		tr.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i("Tab","StackInfoFm3____onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("Tab","StackInfoFm3____onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i("Tab","StackInfoFm3____onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("Tab","StackInfoFm3____onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("Tab","StackInfoFm3____onDetach");
	}
	
	class MyThread implements Runnable{

		@Override
		public void run() {
			String url=Config.URL+"getcommentreply.do";
			Map<String, Object> requestMap=new HashMap<String, Object>();
			requestMap.put("type", "2");
			// A missing extra sends an empty siteid rather than null.
			requestMap.put("siteid", getActivity().getIntent().hasExtra("StackId")?getActivity().getIntent().getStringExtra("StackId"):"");
			LogUtil.Log("i", "getcommenttreply", url+"?"+requestMap.toString());
			// Blocks until the server answers, which is why run() executes on its own thread and
			// not on the main thread.
			String ResponseStr=HttpClient.RequestServer(url, PublicMethod.getMapParams(requestMap, getActivity()),getActivity());
			if (MyHandler != null) {
				Message msg = MyHandler.obtainMessage();
				// what=1 is the only case the handler's switch acts on.
				msg.what=1;
				msg.obj=ResponseStr;
				MyHandler.sendMessage(msg);
			}
		
		}
		
	}
	/**
	 * Built when the fragment is constructed, so handleMessage runs on that thread and may update
	 * views; its fields keep values from the last reply.
	 */
	Handler MyHandler=new Handler()
	{
		String responseMsg="";
		int errcode=0;
		String message="";
		JSONObject json;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mPopDialog.isShowing()) 
				mPopDialog.cancel();
			try
			{
				responseMsg=(String)msg.obj;
				// A reply containing this literal text is shown as-is in a toast and is never
				// decrypted.
				if(responseMsg.contains("服务器"))
					Toast.makeText(getActivity(), responseMsg, Toast.LENGTH_SHORT).show();
				else
				{
					// Quote and backslash characters are removed before the text goes to
					// Des.decryptDES with Config.DesCode.
					responseMsg=Des.decryptDES(responseMsg.replace("\"", "").replace("\\", ""), Config.DesCode);
					LogUtil.Log("i", "responseMsg", responseMsg);
					json=new JSONObject(responseMsg);
					errcode=json.getInt("errcode");
					message=json.getString("message");
					// Only errcode 200 reaches the switch; any other code shows the server's
					// message instead.
					if(errcode==200)
					{
						switch (msg.what) {
						case 1:
							CommentItemAdater mAdater=new CommentItemAdater(getActivity(), json.getJSONArray("data"));
							CommentList.setAdapter(mAdater);
							break;
						
						default:
							break;
						}
					}
					else 
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Toast.makeText(getActivity(), "数据解析失败", Toast.LENGTH_LONG).show();
			}
		}
		
	};
}
