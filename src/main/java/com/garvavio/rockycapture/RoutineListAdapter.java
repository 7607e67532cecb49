/*
 * Supplies a routine list of num rows, where row p stands for routine p+1 of the shared
 * MissionPlan. Each row shows its 1-based index, a label chosen by mission type and camera
 * direction, and a reverse checkbox tied to the plan's reverse flag for that routine. That flag is
 * saved on every toggle. Tapping a row makes its routine the flight manager's current mode, asks
 * the application to redraw the route, and highlights the row by inflating a different layout.
 */
package com.garvavio.rockycapture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garvavio.rockygs.MissionPlan;

public class RoutineListAdapter extends BaseAdapter{
	private Context context;
	/**
	 * Highlighted row, or -1 for none. It is changed only through selectItem, which rebuilds the
	 * rows.
	 */
	private int selection = -1;

	private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
	private CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();

	/**
	 * Row count, fixed at construction.
	 */
	private int num = 0;

	public void selectItem(int position){
		selection = position;
		this.notifyDataSetChanged();
	}

	public int  getSelection(){return selection;}

	RoutineListAdapter(Context _context, int _num){
		context=_context;
		num=_num;
	}

	@Override
	public int getCount() {
		return num;
	}

	@Override
	public Object getItem(int position) {
		// Items are just their positions; the routine data lives in mMission.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v;
		// convertView is not reused: each row is inflated fresh because selected and plain rows
		// use different layouts.
		if (position == selection) {
			v = LayoutInflater.from(context).inflate(R.layout.routine_list_seleted_item, null);
		} else {
			v = LayoutInflater.from(context).inflate(R.layout.routine_list_item, null);
		}
		TextView name = v.findViewById(R.id.textName);
		TextView index = v.findViewById(R.id.textIndex);
		CheckBox reverse = v.findViewById(R.id.checkReverse);
		index.setText(String.format("%d", position + 1));

		int missionType=mMission.getMissionType();
		int cameraDirection=mMission.getCameraDirection();
		// Type 0 names five routines for camera direction 0 or 1 and two routines for direction 2,
		// so these branches expect num of at most 5 and 2. Other directions and other types use
		// numbered labels.
		if(missionType==0) {
			switch (cameraDirection) {
				case 0:
				case 1:
					String[] allRoute = {
							context.getString(R.string.ModeVertical),
							context.getString(R.string.ModeFront),
							context.getString(R.string.ModeBack),
							context.getString(R.string.ModeLeft),
							context.getString(R.string.ModeRight)
					};
					name.setText(allRoute[position]);
					break;
				case 2:
					String[] basicRoute = {
							context.getString(R.string.ModeLeftRight),
							context.getString(R.string.ModeFrontBack)
					};
					name.setText(basicRoute[position]);
					break;
				default:
					name.setText(String.format(context.getResources().getString(R.string.index_routine), position+1));
					break;
			}
		} else if(missionType == 5 || missionType == 6){
			// Types 5 and 6 label rows as numbered segments.
			name.setText(String.format(context.getResources().getString(R.string.segment_routine), position+1));
		} else {
			name.setText(String.format(context.getResources().getString(R.string.index_routine), position+1));
		}
		// Set before the listener is attached, so showing the stored flag does not save or redraw.
		reverse.setChecked(mMission.getFlightReverse(position + 1));
		reverse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				mMission.setFlightReverse(position + 1, b);
				mMission.save(context.getApplicationContext());
				// Redraw only when the toggled routine is the current mode.
				if(position + 1 == mFlightManager.getCurrentMode()){
					CaptureApplication.getInstance().drawRoutine();
				}
			}
		});
		name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the routine that is already current does nothing, which avoids a redraw.
				if(mFlightManager.getCurrentMode() != (position + 1)){
					mFlightManager.setCurrentMode(position + 1);
					CaptureApplication.getInstance().drawRoutine();
					selectItem(position);
				}
			}
		});
		// Same action on the whole row, so taps outside the name also select the routine.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mFlightManager.getCurrentMode() != (position + 1)){
					mFlightManager.setCurrentMode(position + 1);
					CaptureApplication.getInstance().drawRoutine();
					selectItem(position);
				}
			}
		});
		return v;
	}
}
