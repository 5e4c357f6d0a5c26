/*
 * Shows a full-screen list of all known trains. When the intent action contains "trainToSet" and
 * the "Train" extra resolves to a train, a tap on a row asks the station to add that loco to the
 * given train's set. The adapter and the click handler share one list from TcsManager.getTrains(),
 * so a row position is also a list index.
 */
package com.tcs.app;

import app.core.Locomotive;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.TrainAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class ActivityTrainList extends AppCompatActivity  
{
	private Activity activity = null;	
	/**
	 * The train whose set receives the tapped locos. It stays null unless the action matches and
	 * getTrain finds the number.
	 */
	private Locomotive train = null;
	private TrainAdapter adapter = null;
	private List<Locomotive> trains = null;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_devices);
        
        activity = this;
        trains = TcsManager.getTrains();        
        
        ListView listTrains =  (ListView) findViewById(R.id.listDevices);
        ProgressBar progressWait = (ProgressBar) findViewById(R.id.progressWait);
        TextView infoText = (TextView) findViewById(R.id.textInfo);
        TextView headerText = (TextView) findViewById(R.id.textHeader);
        Button btnClose = (Button) findViewById(R.id.btnClose);    
        
        headerText.setText(getString(R.string.trainToSetHeader)); 
        // Nothing is awaited on this screen, so the layout's wait spinner is hidden at once.
        progressWait.setVisibility(View.GONE);  
        
        String action = getIntent().getAction();
        
        if (action != null && action.contains("trainToSet"))
        {
	        // The default is -1 when the extra is absent. Taps are only wired up if getTrain
	        // returns a non-null train.
	        int trainNr = getIntent().getIntExtra("Train", -1);
	        train = TcsManager.getTrain(trainNr);
	        
	        // The adapter is set even when no train is found, so the list still shows but taps do
	        // nothing.
	        adapter = new TrainAdapter(this, R.layout.list_trains_set, trains);
	        listTrains.setAdapter(adapter);
        
	        if (train != null)
	        {
	        	infoText.setText(getString(R.string.trainToSetList, train.getName(), train.getNumber())); 
		        listTrains.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			    {
	                @Override
					public void onItemClick(AdapterView<?> parent, View view, int position,  long id) 
	                {
					  	// The position indexes the same list the adapter was built from, so the
					  	// row and the loco match while that list is unchanged.
					  	Locomotive loco = trains.get(position);
					  	TcsProtocol session = TcsManager.getSession();
					  	
					  	// Without a session the tap is dropped without any feedback.
					  	if (session != null)
					  	{
					  		// Die gewählte Lok dem Verbund dieses Zuges zuweisen
					  		session.sendTrainAddSet(train, loco);
					  	}
	                }
			    });
	        }
        }
        
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) 
            {
            	finish();
            }		
        });
	}
}
