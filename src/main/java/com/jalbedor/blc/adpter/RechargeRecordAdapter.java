/*
 * Shows top-up payment records in the same paged way, fetching each page from prepayRecords.do. A
 * footer button starts RechargeRecordThread, which raises pageindex, stores it in requestMap and
 * posts the raw reply to RechargeRecordHandler. The handler decrypts and parses the reply, then
 * appends the new items and refreshes the list, or steps the page back and shows a toast. Unlike
 * the charging list, rows cannot be tapped, and paging ends at total / 10 + 1.
 */
package com.jalbedor.blc.adpter;

import android.app.Activity;
import android.content.Context;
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
import com.jalbedor.blc.util.PublicMethod;
import com.solbebex.blc.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeRecordAdapter extends BaseAdapter {
    public Context context;
    private LayoutInflater inflater;
    private JSONArray list;
    PopDialog mPopDialog;
    public Boolean noMore = false;
    public int pageindex = 0;
    Map<String, Object> requestMap;

    /**
     * Bound to the looper of the thread that builds the adapter, so UI work in handleMessage needs
     * that to be the main thread.
     */
    Handler RechargeRecordHandler = new Handler(){
        public void handleMessage(Message msg) {
            if (!((Activity) context).isFinishing()) {
                String responseMsg = (String) msg.obj;
                if (mPopDialog != null && mPopDialog.isShowing()) {
                    mPopDialog.cancel();
                }
                // Replies holding either phrase are shown as plain messages instead of being
                // decrypted, and the page increment is undone.
                if (responseMsg.contains("请检查网络") || responseMsg.contains("失败")) {
                    requestMap.put("pageindex", --pageindex);
                    Toast.makeText(context, responseMsg,
                            Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // Strips JSON string quoting and escapes so decryptDES receives only the
                        // cipher text.
                        responseMsg = responseMsg.replace("\"", "");
                        responseMsg = responseMsg.replace("\\", "");
                        responseMsg = Des.decryptDES(responseMsg, Config.DesCode);
                        Log.i("返回数据","返回数据：解密后"+ responseMsg);
                        JSONObject json = new JSONObject(responseMsg);
                        int errcode = json.getInt("errcode");
                        if (errcode == 200) {
                            JSONArray Data = json.getJSONArray("data");
                            // With total 25, 25 / 10 + 1 = 3, so the button is disabled once page
                            // 3 has loaded; an empty page also ends paging.
                            if (pageindex == json.getInt("total") / 10 + 1 || Data == null
                                    || Data.length() == 0) {
                                noMore = true;
                            }
                            // Appends in place to the caller's array, keeping the pages already
                            // shown.
                            for (int i = 0; i < Data.length(); i++) {
                                list.put(Data.get(i));
                            }
                            notifyDataSetChanged();
                        } else {
                            // An error code undoes the page increment so the next press asks for
                            // the same page again.
                            requestMap.put("pageindex", --pageindex);
                            String errmessage = json.getString("message");
                            Toast.makeText(context,
                                    errmessage,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                    } catch (Exception e) {
                        // Any failure to decrypt or parse also undoes the increment.
                        requestMap.put("pageindex", --pageindex);
                        Toast.makeText(context, "数据解析失败", Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    super.handleMessage(msg);
                }
            }
        }
    } ;



    /**
     * No dialog is made here; mPopDialog stays null until the first press, which the handler's
     * null check allows for.
     */
    public RechargeRecordAdapter(Context context, JSONArray Datalist, Map<String, Object> requestMap, Boolean noMore) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = Datalist;
        this.requestMap=requestMap;
        this.noMore = noMore;

    }

    @Override
    public int getCount() {
        // The extra row is the load-more footer; a null list gives zero rows.
        return list == null ? 0 : list.length() + 1;
    }

    @Override
    public Object getItem(int position) {
        Object o = null;
        try {
            // The footer position is out of range for the array, so this returns null after the
            // exception is caught.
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
        View view = null;
        // The row one past the last record is the footer.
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
                    // A new dialog per press, kept in the field so the handler can cancel it.
                    mPopDialog = new PopDialog(context);
                    mPopDialog.show("加载数据中...");

                    RechargeRecordThread ct = new RechargeRecordThread();
                    new Thread(ct).start();
                }
            });
        } else {
            view = inflater.inflate(R.layout.rechargerecorditem, null);
            ViewHolder vh = new ViewHolder();
            vh.TimeTv = (TextView) view.findViewById(R.id.rechargerecord_time);
            vh.TypeTv = (TextView) view.findViewById(R.id.rechargerecord_type);
            vh.AmountTv = (TextView) view.findViewById(R.id.rechargerecord_amount);

            try {
                final JSONObject ItemInfo = list.getJSONObject(position);
                vh.TimeTv.setText(ItemInfo.getString("time"));
                // 3 maps to WeChat Pay and 2 to Alipay; any other value leaves the layout's
                // default text in TypeTv.
                int type = ItemInfo.getInt("type");
                if (type == 3) {
                    vh.TypeTv.setText("微信支付");}
                else if (type == 2) {
                    vh.TypeTv.setText("支付宝支付");
                }

                // The amount is shown as the raw string followed by the yuan sign.
                vh.AmountTv.setText(ItemInfo.getString("money") + " 元");
            } catch (JSONException e) {
                Log.i("json", "RechargeRecordAdapter：解析失败");
            }
        }
        return view;
    }

    class ViewHolder {
        TextView TimeTv;  //时间
        TextView TypeTv; // 支付类型
        TextView AmountTv; // 金额
    }
    class RechargeRecordThread implements Runnable {
        String responseMsg;

        public void run() {
            String url = Config.URL + "prepayRecords.do";
            // The first request starts from the page the caller stored in requestMap, which must
            // be an Integer.
            if (pageindex == 0) {
                pageindex = (Integer) requestMap.get("pageindex");
            }
            // Raised before the call; a failed reply makes the handler lower it again.
            pageindex = pageindex + 1;
            requestMap.put("pageindex", pageindex);
            // Runs off the UI thread; the handler decides whether the returned string is data or
            // an error message.
            String background = HttpClient.RequestServer(url,
                    PublicMethod.getMapParams(requestMap, context), (Activity) context);
            Message msg = RechargeRecordHandler.obtainMessage();
            msg.obj = background;
            RechargeRecordHandler.sendMessage(msg);

        }
    }
}
