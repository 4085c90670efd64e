/*
 * Shows a growing list of charging records from a shared JSONArray, plus one extra last row that
 * holds a load-more button. Pressing the button shows a progress dialog and starts ChargeThread on
 * a new thread. That thread raises pageindex, writes it into the shared requestMap, calls
 * chargerecord.do and posts the raw reply to ChargeHandler. The handler strips the quoting,
 * DES-decrypts the reply, appends the "data" items and refreshes the list; on any failure it steps
 * pageindex back by one and shows a toast. Tapping a record row opens ChargeRecordActivity.
 */
package com.jalbedor.blc.adpter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;
import com.solbebex.blc.ChargeRecordActivity;
import com.solbebex.blc.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentItemAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's array itself, so pages appended here also show up in the caller's reference.
     */
    private JSONArray list;
    PopDialog mPopDialog;
    /**
     * Read by getView to disable the footer button, so a change only shows after
     * notifyDataSetChanged redraws the list.
     */
    public Boolean noMore = false;
    /**
     * Zero means no request has been made yet; ChargeThread then takes the start page from
     * requestMap.
     */
    public int pageindex = 0;
    String TAG = "返回数据 充电记录接口";
    Map<String, Object> requestMap;

    /**
     * Built without a Looper argument, so it runs on the thread that built the adapter; toasts and
     * notifyDataSetChanged need that to be the UI thread.
     */
    Handler ChargeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The context must be an Activity for this cast; a finishing activity gets no dialog
            // changes or toasts.
            if (!((Activity) context).isFinishing()) {
                if (mPopDialog != null && mPopDialog.isShowing()) {
                    mPopDialog.cancel();
                }
                String responseMsg = (String) msg.obj;
                // A reply holding this text is shown as a plain message instead of being
                // decrypted, and the page number is stepped back so the next press asks for the
                // same page.
                if (responseMsg.contains("服务器")) {
                    requestMap.put("pageindex", --pageindex);
                    Toast.makeText(context, responseMsg, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // Removes JSON string quoting and escape backslashes so only the cipher
                        // text reaches decryptDES.
                        responseMsg = responseMsg.replace("\"", "");
                        responseMsg = responseMsg.replace("\\", "");
                        responseMsg = Des.decryptDES(responseMsg, Config.DesCode);
                        LogUtil.Log("i", TAG, responseMsg);
                        JSONObject json = new JSONObject(responseMsg);
                        String message = json.getString("message");
                        if (json.getInt("errcode") == 200) {
                            try {
                                mPopDialog.cancel();
                                JSONArray Data = json.getJSONArray("data");
                                // Integer division: with total 25, 25 / 10 = 2, so the button is
                                // disabled once page 2 has loaded; an empty page also ends paging.
                                if (pageindex == (json.getInt("total")) / 10 || Data == null || Data.length() == 0) {
                                    noMore = true;

                                }
                                // Earlier pages are kept, and the footer row moves down as the
                                // list grows.
                                for (int i = 0; i < Data.length(); i++) {
                                    list.put(Data.get(i));
                                }
                                notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A non-200 errcode undoes the page increment and shows the server's
                            // message; return skips super.handleMessage.
                            requestMap.put("pageindex", --pageindex);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Decryption or parse errors also undo the increment, so a retry asks for
                        // the same page.
                        requestMap.put("pageindex", --pageindex);
                        Toast.makeText(context, "数据解析失败", Toast.LENGTH_LONG).show();
                        return;
                    }
                    super.handleMessage(msg);
                }
            }
        }
    };

    public RecentItemAdapter(Context context, JSONArray datalist,
            Map<String, Object> requestMap, Boolean noMore) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = datalist;
        // Created up front so the handler's cancel and isShowing checks have an object even before
        // the first press.
        this.mPopDialog = new PopDialog(context);
        this.requestMap = requestMap;
        this.noMore = noMore;
    }

    @Override
    public int getCount() {
        if (list != null) {
            // One row more than the records, for the load-more footer; a null list shows nothing,
            // not even the footer.
            return list.length() + 1;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        Object o = null;
        try {
            // For the footer position the index is out of range, so JSONArray throws, the
            // exception is caught and null is returned.
            o = list.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every row is inflated fresh.
        View view = null;
        if (position == list.length()) {
            view = inflater.inflate(R.layout.checkmore, null);
            Button morebtn = (Button) view.findViewById(R.id.morebtn);
            if (noMore) {
                morebtn.setEnabled(false);
                morebtn.setText("*****没有更多了*****");
            }
            morebtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Replacing the field lets the handler cancel the dialog that this press
                    // showed.
                    mPopDialog = new PopDialog(context);
                    mPopDialog.show("加载数据中...");

                    ChargeThread ct = new ChargeThread();
                    new Thread(ct).start();
                }
            });
        } else {
            view = inflater.inflate(R.layout.recentitem_new, null);

            ViewHolder vh = new ViewHolder();
            vh.SiteName = (TextView) view.findViewById(R.id.chargeinfo_stackinfo);
            vh.Time = (TextView) view.findViewById(R.id.chargeinfo_time);
            vh.TotalElectricity = (TextView) view
                    .findViewById(R.id.chargeinfo_totalelectricity);
            try {
                final JSONObject ItemInfo = list.getJSONObject(position);
                vh.SiteName.setText(ItemInfo.getString("sitename"));
                // Keeps the text before the second colon, so "A:B:C" shows as "A:B"; the value
                // needs at least one colon for tmp[1] to exist.
                String[] tmp = ItemInfo.getString("startChargingTime").split(":");
                vh.Time.setText(tmp[0] + ":" + tmp[1]);
                // A double is appended as text, so 12 shows as "12.0KWH".
                vh.TotalElectricity.setText(ItemInfo.getDouble("totalelectricity") + "KWH");
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mIntent = new Intent();
                        mIntent.setClass(context, ChargeRecordActivity.class);
                        // Sends the whole record as JSON text; the receiving activity must parse
                        // it back.
                        mIntent.putExtra("ItemInfo", ItemInfo.toString());
                        context.startActivity(mIntent);
                    }
                });
            } catch (JSONException e) {
                // On a parse error the row is still returned, with whatever fields were already
                // filled.
                Log.i("json", "RechargeRecordAdapter：解析失败");
            }
        }
        return view;
    }

    class ViewHolder {
        TextView Time;  //时间
        TextView SiteName; // 场地站名
        TextView TotalElectricity; // 总电量
    }

    class ChargeThread implements Runnable {
        String responseMsg;

        public void run() {
            String url = Config.URL + "chargerecord.do";
            // On the first press the start page comes from the caller's map; it must hold an
            // Integer. For example, a stored 1 makes this request ask for page 2.
            if (pageindex == 0) {
                pageindex = (Integer) requestMap.get("pageindex");
            }
            // Raised before the request; the handler lowers it again if the reply fails.
            pageindex++;
            requestMap.put("pageindex", pageindex);

            // Blocking call made off the UI thread; its string is always posted, even when it is
            // an error message.
            String ResponseStr = HttpClient.RequestServer(url,
                    PublicMethod.getMapParams(requestMap, context),
                    (Activity) context);
            Message msg = ChargeHandler.obtainMessage();
            msg.obj = ResponseStr;
            ChargeHandler.sendMessage(msg);
        }
    }
}
