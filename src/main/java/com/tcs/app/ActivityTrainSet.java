/*
 * Edits the loco set of one train. The train itself sits in a top row, its linked locos fill a
 * list padded to five rows, and every known train is listed below. A tap in the all-trains list
 * adds that loco to the set, and a tap in the set removes it. When the selected device has version
 * checking disabled, the link is changed in the local model and both lists are rebuilt at once;
 * removals then skip the station entirely. Otherwise the request goes to the station, and the
 * train's value listener calls refreshTrains on later changes. The train field is shared by both
 * listeners and the cancel handler.
 */
package com.tcs.app;

import app.core.Locomotive;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppSettings;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityTrainSet extends AppCompatActivity
{
	AppSettings	displayHelper = null;
	/**
	 * The train being edited. It is null unless the intent had action "TrainSet" and a positive
	 * "TrainID".
	 */
	Locomotive 	train 		  = null;  
	
	
	/**
	 * A tap in the all-trains list adds that loco to this train's set, when there is a train.
	 * Returning true lets the toggle go ahead in every case.
	 */
	private TrainItemView.BeforeToggleListener allTrainsListener = new TrainItemView.BeforeToggleListener()
	{
		@Override public Boolean onBeforeToggle(TrainItemView trainRow) 
		{
			Locomotive loco = trainRow.getTrain();
			
			if (loco != null && train != null)
			{
				TcsProtocol session = TcsManager.getSession();
				
				if (session != null)
				{
					session.sendTrainAddSet(train, loco);
					train.setSelected(false);
					
					// With version checking disabled, the add request is still sent, but the link
					// is also made locally and the views are rebuilt right away.
					if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled())
					{
						train.linkLoco((short)loco.getLocoId());
						refreshTrains(train);
					}
				}
			}
			return true;
		}
	};
	
	
	private TrainItemView.BeforeToggleListener setTrainsListener = new TrainItemView.BeforeToggleListener()
	{
		@Override public Boolean onBeforeToggle(TrainItemView trainRow) 
		{
			Locomotive loco = trainRow.getTrain();
			
			if (loco != null)
			{
				TcsProtocol session = TcsManager.getSession();
				
				if (session != null)
				{
					// In this mode removal is local only: no request goes to the station.
					if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled())
					{
						train.unlinkLoco((short)loco.getLocoId());
						refreshTrains(train);
					}
					else
					{
						// The station is asked to remove the loco and every local link is dropped.
						// No rebuild happens here.
						session.sendTrainRemoveSet(train, loco);
						train.unlinkAll();
						train.setSelected(false);
					}
				}
			}
			return true;
		}
	};
	
	
	/**
	 * Rebuilds lay with one clickable row per non-null loco, decoding the loco's image bytes when
	 * present. The listener, which may be null, decides what a tap does. Returns false without
	 * touching the layout if either the list or the layout is null.
	 */
	private boolean addTrainViews(List<Locomotive> trains, LinearLayout lay, TrainItemView.BeforeToggleListener listener)
	{
		if (trains == null)
		{
			return false;
		}
		
		if (lay == null)
		{
			return false;
		}
		
		// Old rows are removed first, so repeated refreshes do not stack duplicates.
		lay.removeAllViewsInLayout();
		
		for (int i = 0; i < trains.size(); i++)
		{
			Locomotive loco = trains.get(i);
			
			if (loco != null)
			{
				TrainItemView rv = new TrainItemView(this.getApplicationContext(), loco,
												   loco.getName(), loco.getNumber(), loco.getLocoType());
				if (loco.getImage() != null)					
				{
					rv.setImage(BitmapFactory.decodeByteArray(loco.getImage(), 0, loco.getImage().length));					
				}
				
				rv.setClicableOnly(true);
				rv.setChangedListener(listener);
				
				lay.addView(rv);
			}
		}
		return true;
	}
	
	
	/**
	 * Rebuilds the set from the train's linked locos and the full list from
	 * TcsManager.getTrains(). With a null train, the set layout is left as it was.
	 */
	private void refreshTrains(Locomotive train)
	{
		LinearLayout layTrainSet = (LinearLayout) findViewById(R.id.layoutTrainSet);	
		LinearLayout layAllTrains = (LinearLayout) findViewById(R.id.layoutAllTrains);	
		
		if (train != null)
		{
			List<Locomotive> loks = train.getLinkedLocos();
			
			addTrainViews(loks, layTrainSet, setTrainsListener);
			
			// mit leeren Zeilen auf fünf Plätze auffüllen
			if (loks != null)
			{
				int count = train.getLinkedLocos().size();
				
				// Pads the set to five rows. For example, 2 linked locos add 3 empty rows; with 5
				// or more locos the loop runs zero times.
				for (int i = 0; i < (5 -count); i++)
				{
					layTrainSet.addView(new TrainItemView(this, getString(R.string.empty)));
				}	
			}
		}
		
		addTrainViews(TcsManager.getTrains(), layAllTrains, allTrainsListener);
	}
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_train_set); 
        
        displayHelper = new AppSettings(this);
		if (TcsManager.getSelectedDevice() != null)
        {
	        // Hardware versions of 431 or lower get an error. finish() only schedules the close,
	        // so the rest of onCreate still runs.
	        if (TcsManager.getSelectedDevice().getHardwareVersion() <= 431L)
			{
				ActivityError ae = new ActivityError();
				ae.showError(ActivityError.ErrorCode.APP_ERR_TOO_LOW_TCS_VERSION);
				finish();
			}        
        }

        LinearLayout layTrain = (LinearLayout) findViewById(R.id.layoutTrain);    
        Button btnCanc = (Button) findViewById(R.id.btnCanc);      
       
        String action = getIntent().getAction();       
        
        if (action != null && action.equals("TrainSet"))
        {        	           
        	List<Locomotive> loks = null;
        	    	
        	int address = getIntent().getIntExtra("TrainID", -1);
        	
        	// Only a positive ID sets train. With -1 (extra missing), refreshTrains below fills
        	// only the all-trains list.
        	if (address > 0)
        	{
        		loks = new ArrayList<Locomotive>();
        		train = TcsManager.getTrainByAddress(address);
        		loks.add(train);
        		
        		// The top row shows just this train and gets no tap listener.
        		addTrainViews(loks, layTrain, null);
        		
        		// Lok-Änderungen asynchron betrachten:
		        train.setValueListener(new Locomotive.ValueListener()
				{
					@Override public void onValueChanged(Locomotive train, boolean external) 
					{
						refreshTrains(train);
					}              		
				});
        	}
        	
        	refreshTrains(train);
        }	            
        
        btnCanc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) 
            {
            	// The listener is dropped first so later changes don't rebuild the views of a
            	// closed screen. Without a train set in onCreate there is nothing to drop.
            	if (train != null)
            	{
            		train.setValueListener(null);
            		// After the listener is dropped, the train is released on the station and its
            		// inversion is reset before the screen closes.
            		train.releaseOnStation();
            		train.setInverted(false);
            	}
                finish();
            }		
        });	    
	}
}
