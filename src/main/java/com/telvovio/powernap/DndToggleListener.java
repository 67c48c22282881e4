package com.telvovio.powernap;

import android.view.View;

import com.telvovio.powernap.dnd.DndHelper;

class DndToggleListener implements View.OnClickListener {
	
	final AlarmSetView alarmSetView;

	DndToggleListener(AlarmSetView alarmSetView) {
		this.alarmSetView = alarmSetView;
	}
	
	//Toggles the do not disturb setting when clicked
    public void onClick(View view) {
        	
        //first - does this app actually have permission? If yes continue, if no they need to give it permission
        if(DndHelper.getInstance().hasAccess(alarmSetView)) {
    		//YAY PERMISSION
        	Settings.dndEnabled=!Settings.dndEnabled;
        	alarmSetView.updateDndButton();
        } else {
        	//ask for permission
        	DndHelper.getInstance().requestAccess(alarmSetView);
        }  	
    }
	
}
