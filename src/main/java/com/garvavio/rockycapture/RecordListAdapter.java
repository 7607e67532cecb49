/*
 * Supplies rows for a list of flight records, one row per record in list order. Each row shows a
 * one-based number, a checked or unchecked icon for the single selected index, and the record's t
 * value followed by its duration as hours, minutes and seconds.
 */
package com.garvavio.rockycapture;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavio.rockygs.FlightRecorder;

import java.util.List;

public class RecordListAdapter  extends BaseAdapter {

    private Context context=null;
    /**
     * Index of the highlighted row; -1 means none is highlighted.
     */
    private int selection = -1;
    private LayoutInflater layoutInflater=null;
    private List<FlightRecorder.FlightRecord> data;

    RecordListAdapter(Context context, List<FlightRecorder.FlightRecord> list)
    {
        this.context=context;
        this.data=list;
        this.layoutInflater=LayoutInflater.from(context);
    }

    /**
     * Stores the index and asks the list to redraw, so the previous and the new row both refresh.
     */
    public void selectItem(int index){
        selection = index;

        notifyDataSetChanged();
    }

    public int getCount()
    {
        //返回需要显示Item的总个数
        return data.size();
    }
     public Object getItem(int position)
    {
        //得到Item的对象
        return data.get(position);
    }

     public long getItemId(int position)
    {
        //得到Item的位置
        return position;
    }
     /**
      * A fresh row is inflated from the project list item layout for each call.
      */
     public View getView(int position, View convertView, ViewGroup parent)
    {
        //自定义一个视图
        convertView = layoutInflater.inflate(R.layout.project_list_item,null);
        //取得ID
        ImageView imgCheck = (ImageView)convertView.findViewById(R.id.imgCheck);
        TextView textName = (TextView)convertView.findViewById(R.id.textName);
        TextView textIndex = (TextView)convertView.findViewById(R.id.textIndex);
        // The selected row gets the checked icon and accent-colored text; every other row gets the
        // unchecked icon and white text.
        if( selection == position) {
            imgCheck.setImageResource(R.drawable.circle_check);
            textName.setTextColor(context.getResources().getColor(R.color.colorAccent));
            textIndex.setTextColor(context.getResources().getColor(R.color.colorAccent));
        } else {
            imgCheck.setImageResource(R.drawable.circle_uncheck);
            textName.setTextColor(Color.WHITE);
            textIndex.setTextColor(Color.WHITE);
        }
        //填入序号
        String strIndex = String.format("%d", position+1);
        textIndex.setText(strIndex);

        //显示名称
        double during = data.get(position).during / 1000.0;
        int hour = (int)Math.floor(during/3600);
        during = during - hour*3600;
        int min = (int)Math.floor(during/60);
        int sec = (int)Math.floor(during-min*60);

        String strName = String.format("%s | %dh%02dm%02ds", data.get(position).t, hour, min, sec);
        textName.setText(strName);

        return convertView;
    }
}
