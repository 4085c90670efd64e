/*
 * Shows the user's saved items: it waits for one location fix, then sends a request off the main
 * thread and fills a ListView with the result. The listener's first fix starts MyCollectThread,
 * which posts the coordinates, page size 10, page index 0 and the user id to "mycollect.do". The
 * raw response string goes through MyCollectHandler back to the main thread, which DES-decrypts
 * it, parses it as JSON and sets a MyCollectItemAdapter or shows an empty view or toast. The
 * loading dialog shown in onCreate also acts as a flag: the handler acts only while it is still
 * showing.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.jalbedor.blc.adpter.MyCollectItemAdapter;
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

/**
 * 我的收藏
 */

public class MyCollectActivity extends Activity {

    LocationClient mLocClient;
    /**
     * Cleared on the first fix so that the request is sent only once, although the client keeps
     * scanning.
     */
    boolean Isfrist = true;

    private double latitude = 0, longitude = 0;

    private ListView MyCollectList;
    private JSONObject json = null;

    private PopDialog mPopDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mycollect);

        mPopDialog = new PopDialog(this);
        mPopDialog.show(getString(R.string.later_on));

        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {
                // Updated on every fix; the adapter later receives whatever values these hold when
                // the handler runs.
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                if (Isfrist) {
                    Isfrist = false;
                    // The network call must not run on the main thread, so it goes to a new
                    // Thread.
                    tr = new MyCollectThread();
                    new Thread(tr).start();
                }
            }

            @Override
            public void onConnectHotSpotMessage(String arg0, int arg1) {

            }
        });

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        // Scan span of 300000 ms; later fixes only refresh the coordinates.
        option.setScanSpan(300000);
        mLocClient.setLocOption(option);
        mLocClient.start();

        MyCollectList = (ListView) findViewById(R.id.mycollect_list);
        MyCollectList.setDivider(null);

        Button Back = (Button) findViewById(R.id.mycollect_back);
        Back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Sets the tab index before leaving, the same as onBackPressed does.
                Constant.currentTab = 2;
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        mLocClient.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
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
        super.onStop();
    }

    /**
     * Builds the request map, calls HttpClient.RequestServer synchronously on the worker thread,
     * and hands the raw string to the handler.
     */
    public class MyCollectThread implements Runnable {

        String responseMsg;

        @Override
        public void run() {
            String url = Config.URL + "mycollect.do";
            Map<String, Object> requestMap = new HashMap<>();
            requestMap.put("lat", latitude);
            requestMap.put("lng", longitude);
            requestMap.put("pagesize", 10);
            requestMap.put("pageindex", 0);
            requestMap.put("userid", Config.UserId);

            String ResponseStr = HttpClient.RequestServer(url, PublicMethod.getMapParams(requestMap, MyCollectActivity.this), MyCollectActivity.this);
            // MyCollectHandler was created on the main thread with the no-argument constructor, so
            // the message is handled on the main looper.
            Message msg = MyCollectHandler.obtainMessage();
            msg.obj = ResponseStr;
            MyCollectHandler.sendMessage(msg);
        }
    }

    Handler MyCollectHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Skips the response if the activity is finishing or the dialog was already dismissed.
            if (!isFinishing() && mPopDialog != null && mPopDialog.isShowing()) {
                mPopDialog.cancel();
                int errcode = 0;
                String message = "", responseMsg = (String) msg.obj;
                // A response containing this fixed text is shown as-is, without decryption or
                // parsing.
                if (responseMsg.contains("服务器")) {
                    Toast.makeText(MyCollectActivity.this, responseMsg,
                            Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // Removes every double quote and backslash from the raw text, then
                        // decrypts it with Config.DesCode.
                        responseMsg = Des.decryptDES(responseMsg.replace("\"", "").replace("\\", ""), Config.DesCode);
                        Log.i("返回数据", "返回数据：解密后" + responseMsg);
                        json = new JSONObject(responseMsg);
                        errcode = json.getInt("errcode");
                        errcode = json.getInt("errcode");
                        message = json.getString("message");
                    } catch (Exception e) {
                        e.printStackTrace();
                        message = "数据解析失败";
                    }
                    if (errcode == 200) {
                        // 正常返回
                        try {
                            JSONArray Datalist = json.getJSONArray("data");
                            // An empty data array reveals the list_null view and returns without
                            // setting an adapter.
                            if (Datalist.length() == 0) {
                                Toast.makeText(MyCollectActivity.this, "收藏记录为空", Toast.LENGTH_SHORT).show();
                                findViewById(R.id.list_null).setVisibility(
                                        View.VISIBLE);
                                return;
                            }
                            Boolean noMore = false;
                            // Integer division: a total of 7 gives 0, so noMore is true; a total
                            // of 10 or 25 gives 1 or 2, so noMore is false.
                            if (json.getInt("total") / 10 == 0)
                                noMore = true;

                            MyCollectItemAdapter MyCollectItem = new MyCollectItemAdapter(MyCollectActivity.this, Datalist, latitude, longitude, noMore);

                            MyCollectList.setAdapter(MyCollectItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (errcode == 1) {
                        Toast.makeText(MyCollectActivity.this, "", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MyCollectActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                    super.handleMessage(msg);
                }
            }
        }
    };
    public MyCollectThread tr;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Constant.currentTab = 2;
        finish();
    }
}
