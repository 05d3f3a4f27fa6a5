/*
 * Base class for the mark, route and track editors. It looks up the name, notes, category, flag
 * and date views that each layout shares, and always passes true to MMDialog.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

public class DlgEditSyncable extends MMDialog {
	/**
	 * Each subclass layout needs these ids, because the lookups run for every subclass.
	 */
	public TextView 	name = 		(TextView)findViewById(R.id.name);
	public TextView 	notes = 	(TextView)findViewById(R.id.notes);
	
	public TextView 	category = 	(TextView)findViewById(R.id.category);
	public CompoundButton locked = 	(CompoundButton)findViewById(R.id.locked);
	public CompoundButton visible = (CompoundButton)findViewById(R.id.visible);
	public CompoundButton syncable =(CompoundButton)findViewById(R.id.syncable);

	public TextView created = 		(TextView)findViewById(R.id.created);
	public TextView modified = 		(TextView)findViewById(R.id.modified);
	
	public DlgEditSyncable(View parent, String title, int id) {
		super(parent, title, id, true);
	}
}
