/*
 * Adapts a list of CaptureProject entries to rows showing a 1-based index and the project name,
 * with at most one highlighted row. selectItem stores the highlighted position and asks the list
 * to redraw. getView then gives that row a checked icon and accent-coloured text, and every other
 * row an unchecked icon with white text.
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

import com.garvavio.rockygs.CaptureProject;

import java.util.List;

public class ProjectListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private List<CaptureProject> data;
    private Context context;
    /**
     * -1 means no row is highlighted; any position outside the list likewise highlights nothing.
     */
    private int selection = -1;

    /**
     * Keeps the caller's list itself, so later changes to it appear after notifyDataSetChanged.
     */
    ProjectListAdapter(Context context, List<CaptureProject> data) {
        this.context = context;
        this.data = data;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public void selectItem( int pos ) {
        selection = pos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v;
        // A new row is inflated on every call and the recycled view argument is ignored, so no
        // earlier row's icon or colours carry over.
        v=layoutInflater.inflate(R.layout.project_list_item, null);
        ImageView imgCheck = (ImageView) v.findViewById(R.id.imgCheck);
        TextView txtName = (TextView) v.findViewById(R.id.textName);
        TextView txtIndex = (TextView) v.findViewById(R.id.textIndex);

        if( selection==i ) {
            imgCheck.setImageResource(R.drawable.circle_check);
            txtName.setTextColor(context.getResources().getColor(R.color.colorAccent));
            txtIndex.setTextColor(context.getResources().getColor(R.color.colorAccent));
        } else {
            imgCheck.setImageResource(R.drawable.circle_uncheck);
            txtName.setTextColor(Color.WHITE);
            txtIndex.setTextColor(Color.WHITE);
        }

        // The index shown is the position plus one, so row 0 reads 1.
        String indexString = String.format("%d",i+1);
        txtIndex.setText(indexString);
        txtName.setText(data.get(i).name);

        return v;
    }

}
