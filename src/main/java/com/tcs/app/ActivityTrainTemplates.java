/*
 * Lets the user pick a loco from bundled templates grouped by manufacturer and add it to the
 * station. In image-only mode it instead hands back just the chosen loco's image and closes. One
 * layout switches between three states: the manufacturer list (showTemplateList), one
 * manufacturer's locos filtered by category and search text (showTrains), and a
 * name/address/speed-step form (showTrainForm) whose save starts addTrain. Back and Cancel are
 * re-bound on each state change, and selectedTemplate carries the chosen manufacturer between
 * states. Adding a train is a chain of station callbacks: added, image upload, functions, release,
 * and finally a new train listing.
 */
package com.tcs.app;

import app.core.Locomotive;
import app.core.Locomotive.LocoType;
import app.core.NamedImage;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppSettings;
import app.ui.HelpPopup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ActivityTrainTemplates extends AppCompatActivity
{
	/**
	 * Supplies manufacturers, template locos and the asset base path. It is created in onCreate
	 * before the first list is drawn.
	 */
	private LocoTemplateStore 	templateStore = null;
	private LinearLayout 		templateLayout   = null;
	private LinearLayout 		addTrainLayout   = null;
	private Button 				backButton    = null;
	private Button 				cancelButton    = null;
	private TextView 			headerText    = null;
	private TextView 			infoText    = null;
	private RadioGroup 			categoryGroup = null;
	private EditText 			findEdit      = null;
	private TableRow 			findRow       = null;
	private ProgressBar 		progressBar   = null;
	private AppSettings 		displayHelper = null;
	/**
	 * Comes from the "selAddress" extra. getInt yields 0 when the key is missing, and only values
	 * above 0 prefill the form.
	 */
	int selectedAddress = 0;

	
	/**
	 * True only when the "OnlyImage" extra equals "true". A loco tap then returns its image
	 * instead of opening the form.
	 */
	private boolean onlyImage = false;
	/**
	 * The manufacturer whose locos are listed. It is null on the manufacturer list, and category
	 * changes only redraw while it is set.
	 */
	private NamedImage selectedTemplate = null;


	// Lädt das Bild der Lok asynchron und setzt es in die Zeile
	private void loadTrainImage(final Locomotive train, final TrainItemView trainRow)
	{		
		// Runs on the thread pool so several rows can load at once. The result goes to applyImage,
		// which ignores a null bitmap.
		ImageLoadTask task = new ImageLoadTask(getBaseContext(), true);
		
		task.setListener(bitmap -> applyImage(train, trainRow, bitmap));
				
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, train.getImageName());
	}
	
		
	/**
	 * Switches to the form state, prefilled from the template loco. Back returns to the unfiltered
	 * loco list, and the Cancel button is relabelled and bound to save.
	 */
	private void showTrainForm(final Locomotive train)
	{
		final EditText trainName;
		final EditText trainAddress;
		final Spinner trainSteps;
		

		findRow.setVisibility(View.GONE);   
		progressBar.setVisibility(View.GONE);  
		categoryGroup.setVisibility(View.GONE); 
		templateLayout.setVisibility(View.GONE);   
		addTrainLayout.setVisibility(View.VISIBLE);  
		
		trainName = (EditText) findViewById(R.id.editName);
		trainAddress = (EditText) findViewById(R.id.editAddress);
		trainSteps = (Spinner) findViewById(R.id.spinMaxSpeedSteps);
		
		trainSteps.setAdapter(new ArrayAdapter<String>(this, 
		        									   R.layout.default_spinner_item, 
		        									   getResources().getStringArray(R.array.train_max_speed_steps)));
		
		int ssteps = train.getSpeedSteps();
		// Maps speed steps to a spinner index: up to 15 gives 0, 29 to 128 gives 2, and anything
		// else gives 1. For example, 14 gives 0, 28 gives 1, 128 gives 2 and 200 gives 1.
		trainSteps.setSelection(ssteps <= 15 ? 0 : (ssteps > 28 && ssteps <= 128) ? 2 : 1); 
		trainName.setText(train.getName());
		trainAddress.requestFocus();
 		// The address is prefilled only when the caller passed a positive one.
 		if(selectedAddress>0)
 		{
 			trainAddress.setText(""+selectedAddress);
 		}
				
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				onShowAllClicked(arg0);
			}
		});
		
		
		cancelButton.setText(R.string.textTrainSave);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				saveTrainForm(trainName, trainAddress, train, trainSteps, arg0);
			}
		});		
	}
	
	
	// Fügt den Zug zum System hinzu
	private void addTrain(final Locomotive newTrain)
	{
		// Hides every other state and shows the spinner while the add runs. Back returns to the
		// form with the same loco object.
		findRow.setVisibility(View.GONE);  		
		categoryGroup.setVisibility(View.GONE); 
		templateLayout.setVisibility(View.GONE);   
		addTrainLayout.setVisibility(View.GONE);  
		progressBar.setVisibility(View.VISIBLE);			
		
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				onEditTrainClicked(newTrain, arg0);
			}
		});
		
		// Done stays disabled until the train is added: on the demo at once, otherwise when
		// onRelease enables it.
		cancelButton.setEnabled(false);
		cancelButton.setText(R.string.textDone);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View arg0) 
			{
				onDoneClicked(arg0);
			}
		});
		
		
		final TcsProtocol session = TcsManager.getSession();		
		if (session == null)
		{
			// Nothing can be sent, so the wait ends and Done closes the screen.
			cancelButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
			return;
		}
		
		// With version checking disabled, the loco is appended to the list from
		// TcsManager.getTrains() and reported done without contacting the station.
		if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled())
		{
			final List<Locomotive> trains = TcsManager.getTrains(); 
			trains.add(newTrain);			
			infoText.setText(R.string.txtTemplateInfoTrainAddingDone);
			infoText.setVisibility(View.VISIBLE);
			cancelButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
		}
		else
		{
			// The listener is set before addToStation below, because the station's replies drive
			// each later step.
			session.setTrainListener(new TcsProtocol.TrainListener()
			{
				@Override public void onTrainsListed() { }
				@Override public void onTrainInited(Locomotive train) 
				{
					// View changes from these callbacks go through runOnUiThread.
					runOnUiThread( () -> showAddingFunctions());	
					
					// Sends the kind and on/off state of each function slot of newTrain. The loop
					// count comes from the inited train argument. The loco is then released on the
					// station.
					for(int i=0; i<train.getFunctionCount(); i++)
					{
						session.sendTrainFunctionType(newTrain.getNumber(), newTrain.getLocoId(), i, newTrain.getFunctionKind(i), newTrain.isFunctionOn(i));
					}
					
					newTrain.releaseOnStation();
				}  
				@Override public void onTrainChanged(Locomotive train) 		{ }
				@Override public void onTrainRemoved(int trainNumber)  		{ }
				@Override public void onTrainUpdated(Locomotive train) 		{ }
				@Override public void onDeinit() 		 					{ }
				// Each onImageAdded is answered with another sendTrainImage call for the new loco.
				@Override public void onImageAdded(byte imageLen) 			
				{
					session.sendTrainImage(newTrain);
				}
				@Override public void onImageDeleted(byte imageLen) 		{ }
				@Override public void onAddSet() 							{ }
				@Override public void onRemoveSet() 						{ }
								
				@Override public void onTrainImageUpdated(Locomotive train) 
				{					
				}
				
				
				@Override 
				public void onTrainAdded(int address) 		
				{					
					runOnUiThread( () ->  showAddingImage());					
					// The address reported by the station becomes the loco id before any image is
					// sent.
					newTrain.setLocoId(address);
					// Without an image (not loaded yet, or its load failed) nothing is uploaded, and
					// the step that follows an upload is taken at once.
					if (newTrain.sendImage(0, newTrain.getImage() != null ? newTrain.getImage().length : 0) < 0)
					{
						session.sendTrainImage(newTrain);
					}
				}
				
				
				@Override 
				public void onTrainAccessory(Locomotive train) 
				{
					
				}				
				
				
				private void showAddingImage()
				{
					infoText.setText(R.string.txtTemplateInfoTrainAddingImage);
					infoText.setVisibility(View.VISIBLE);
				}
				
				
				private void showAddingFunctions()
				{
					infoText.setText(R.string.txtTemplateInfoTrainAddingFunctions);
					infoText.setVisibility(View.VISIBLE);
				}
				
				private void showAddingDone()
				{
					infoText.setText(R.string.txtTemplateInfoTrainAddingDone);
					infoText.setVisibility(View.VISIBLE);
					cancelButton.setEnabled(true);
					progressBar.setVisibility(View.GONE);
				}
				
				@Override 
				public void onRelease() 
				{
					// Requests a fresh listing of all trains (LocoType.NONE, 0), then shows the
					// done text and enables Done on the UI thread.
					session.sendListTrains(Locomotive.LocoType.NONE, 0);					
					runOnUiThread( () ->  showAddingDone());
				}
			});
			
			// addToStation starts the chain. This first info text stays until a callback replaces
			// it.
			newTrain.addToStation();			
			infoText.setText(R.string.txtTemplateInfoTrainAdding);
			infoText.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Adds one manufacturer button with a logo read from assets at base path plus image name. If
	 * the asset cannot be opened, IOException reaches the caller and stops the loop in
	 * showTemplateList, so later buttons are not added.
	 */
	private void addTemplateButton(NamedImage template) throws IOException
	{
		Button templateButton = null;
		
		String path = templateStore.getBasePath() + template.getImage();
		Drawable templateLogo = Drawable.createFromStream(getAssets().open(path), null);
		
		templateButton = new Button(getBaseContext());		
		templateButton.setBackgroundResource(R.drawable.custom_layout);
		
		// The logo is drawn at 130 by 30 dp, shifted 25 dp from the left, inside a 200 by 50 dp
		// button with 5 dp margins top and bottom. All sizes pass through dpToPx.
		int sizeX = (int)displayHelper.dpToPx(130); 
		int sizeY = (int)displayHelper.dpToPx(30);
		int shiftX = (int)displayHelper.dpToPx(25);
		
		templateLogo.setBounds(shiftX, 0, sizeX + shiftX, sizeY);		
		templateButton.setCompoundDrawables(templateLogo, null, null, null);		
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)displayHelper.dpToPx(200), 
																		 (int)displayHelper.dpToPx(50));
		int margin = (int)displayHelper.dpToPx(5);
		params.setMargins(0, margin, 0, margin);
		templateButton.setLayoutParams(params);
		
		templateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onTemplateClicked(template, v);
			}
		});
		
		templateLayout.addView(templateButton);
	}
	
	
	private void showTemplateList() throws IOException
	{
		// Resets to the manufacturer state. Back and the category filter are hidden, the search
		// row stays, and Cancel is bound to close the screen.
		selectedTemplate = null;
		templateLayout.removeAllViews();
		templateLayout.setVisibility(View.VISIBLE);
		addTrainLayout.setVisibility(View.GONE); 
		findRow.setVisibility(View.VISIBLE); 
		backButton.setVisibility(View.GONE);   
		categoryGroup.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);  
		headerText.setText(R.string.textNewTrainFromTemplate);
		infoText.setText("");
		infoText.setVisibility(View.GONE);
		
		if(onlyImage)
		{
			headerText.setText(R.string.textTrainImageFromTemplate);
		}
		
		List<NamedImage> items = templateStore.getManufacturers();
		
		for (int i = 0; i < items.size(); i++)
		{
			addTemplateButton(items.get(i));
		}	
		
		cancelButton.setText(R.string.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onBackClicked(v);
			}
		});
	}
	
	
	private void addTrainView(Locomotive loco)
	{
		final TrainItemView trainRow;
		
		// The row label is the name with the manufacturer id in brackets, and -1 is passed where
		// the other screens pass the train number.
		trainRow = new TrainItemView(getBaseContext(), loco, loco.getName() + " (" + loco.getManufacturerId() + ")", -1, 
									loco.getLocoType());	
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																		 LinearLayout.LayoutParams.WRAP_CONTENT);
		
		int margin = (int)displayHelper.dpToPx(5);
		params.setMargins(margin, margin, margin, margin);
		trainRow.setLayoutParams(params);
		
		// Without stored bytes the image is loaded asynchronously, and applyImage also stores it
		// on the loco.
		if (loco.getImage() == null)
		{
			loadTrainImage(loco, trainRow);
		}
		else
		{
			trainRow.setImage(BitmapFactory.decodeByteArray(loco.getImage(), 0, loco.getImage().length));
		}
		
		// An unknown manufacturer leaves the row without a logo. An unreadable logo asset is only
		// logged.
		NamedImage man = templateStore.findManufacturerByName(loco.getManufacturer()); 
		
		if (man != null)
		{			
			String path = templateStore.getBasePath() + man.getImage(); 
		
			try 
			{
				trainRow.setLogo(Drawable.createFromStream(getAssets().open(path), null));
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		templateLayout.addView(trainRow);
		
		trainRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onTrainClick(trainRow, loco, v);
			}
		});
		
		
		trainRow.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v) 
			{
				return onTrainLongClick(loco, trainRow, v);
			}
		});
	}
	
	
	/**
	 * Redraws the loco list. A loco is kept only if it passes three checks: category (NONE means
	 * all), search text found case-insensitively in its name or manufacturer id, and manufacturer
	 * equal to the template name (a null template means any). For example, with category STEAM and
	 * filter "re", a steam loco named "Rex" is kept and a diesel named "Rex" is not.
	 */
	private void showTrains(NamedImage template, String filter)
	{
		selectedTemplate = template;
		templateLayout.removeAllViews();
		templateLayout.setVisibility(View.VISIBLE);
		addTrainLayout.setVisibility(View.GONE); 
		findRow.setVisibility(View.VISIBLE); 
		backButton.setVisibility(View.VISIBLE);  
		categoryGroup.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE); 
		headerText.setText(R.string.textNewTrainFromTemplate);
		infoText.setText("");
		infoText.setVisibility(View.GONE);
		
		List<Locomotive> items = templateStore.getLocomotives();
		LocoType type = categoryForId(categoryGroup.getCheckedRadioButtonId());
		int displays = 0;
		
		for (int i = 0; i < items.size(); i++)
		{
			Locomotive loco =  items.get(i);
			
			if ((type == LocoType.NONE) || (loco.getLocoType() == type))
			{
				// Lowercasing with Locale.ROOT keeps matching independent of the device language,
				// such as the Turkish dotted-i rules.
				if ((filter == null) || (filter.isEmpty()) || 
					(loco.getName().toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT)) ||
					loco.getManufacturerId().toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))))
				{
					if ((template == null) || (loco.getManufacturer().equals(template.getName())))
					{
						addTrainView(loco);
						displays++;
					}
				}
			}
		}
		
		// An empty store and a filter that hides every loco get different messages.
		if (items.size() <= 0)
		{
			infoText.setText(R.string.txtTemplateInfoNoTrains);
			infoText.setVisibility(View.VISIBLE);			
		}
		else if (displays == 0)
		{
			infoText.setText(R.string.txtTemplateInfoNoTrainsInCategory);
			infoText.setVisibility(View.VISIBLE);
		}
		
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onBackToTemplatesClicked(v);
			}
		});	
		
		cancelButton.setText(R.string.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onCancelClicked(v);
			}
		});
	}
	
	
	/**
	 * Maps the checked radio button to a loco type. An unknown id, including the -1 RadioGroup
	 * reports when nothing is checked, falls back to NONE, which shows all types.
	 */
	private LocoType categoryForId(int id)
	{
		switch (id)
		{
			case R.id.train_category_all 		 : return LocoType.NONE;
			case R.id.train_category_steam 		 : return LocoType.STEAM;
			case R.id.train_category_diesel 	 : return LocoType.DIESEL;
			case R.id.train_category_electric 	 : return LocoType.ELECTRIC;
			case R.id.train_category_electric_unit: return LocoType.ELECTRIC_UNIT;
			case R.id.train_category_motor_unit  : return LocoType.MOTOR_UNIT;
			case R.id.train_category_wagon 		 : return LocoType.WAGON;
		}
		
		return LocoType.NONE;
	}
	
	
	/**
	 * Stores the bitmap on the loco as JPEG bytes and shows it on the row. Image-only taps and the
	 * add flow read those bytes later. A null bitmap from a failed load changes nothing.
	 */
	private void applyImage(Locomotive train, TrainItemView trainRow, Bitmap bitmap)
	{
		if (bitmap != null)
		{
			train.setImage(displayHelper.encodeJpeg(bitmap));
			trainRow.setImage(bitmap);
		}
	}
	
	
	// ********** CALLBACKS *********
	private void onCategoryChanged(RadioGroup group, int checkedId) 
	{
		// Redrawing with a null filter drops the search text from the list, even if the search
		// field still holds it.
		if (selectedTemplate != null)
		{
			showTrains(selectedTemplate, null);
		}
	}
	
	private void onFinishClicked(View v)
	{
		finish();
	}
	
	private void onShowAllClicked(View v)
	{
		// An empty filter lists every loco of the selected manufacturer and category.
		showTrains(selectedTemplate, "");
	}
	
	
	/**
	 * Writes name, address and speed steps into the template loco itself, then starts addTrain.
	 * The address and the spinner text must be numeric because Integer.valueOf parses them.
	 */
	private void saveTrainForm(EditText trainName, EditText trainAddress, Locomotive train, Spinner trainSteps, View v)
	{
		String sName = null;
		String sAddress = null;
		
		sName = trainName.getText().toString();
		sAddress = trainAddress.getText().toString();
		
		// An empty field gets an error mark, and the method returns before the loco is changed.
		if (TextUtils.isEmpty(sName) == true)
		{
			trainName.setError(getString(R.string.errorNoName));
			return;
		}
		
		
		if (TextUtils.isEmpty(sAddress) == true)
		{
			trainAddress.setError(getString(R.string.errorNoAddress));				
			return;
		}
		
		train.setName(sName);		
		train.setNumber(Integer.valueOf(sAddress));
		train.setSpeedSteps(Integer.valueOf(trainSteps.getSelectedItem().toString()));
		
		addTrain(train);
	}	
	
	
	private void onEditTrainClicked(Locomotive train, View v)
	{
		showTrainForm(train);
	}
	
	
	private void onDoneClicked(View v)
	{
		finish();
	}
	
	
	private void onTemplateClicked(NamedImage man, View v)
	{
		showTrains(man, null);
	}
	
	
	private void onBackClicked(View v)
	{
		finish();
	}
	
	
	/**
	 * Toggles whether the template is kept in the store: a loco whose isChanged is true is
	 * removed, otherwise it is saved. The row's saved mark then follows isChanged as it stands
	 * after the store call. Returning true consumes the long press, so no normal click follows.
	 */
	private boolean onTrainLongClick(Locomotive train, TrainItemView trainRow, View v)
	{
		if (train.isChanged())
		{
			templateStore.removeLocomotive(train);
		}
		else
		{
			templateStore.saveLocomotive(train);
		}
		
		trainRow.setSaved(train.isChanged());		
		return true;
	}
	
	
	private void onTrainClick(TrainItemView trainRow, Locomotive train, View v)
	{
		trainRow.setChecked(false);
		
		// Nur das Lokbild übernehmen
		if(onlyImage)
		{
			// The bytes are null when no image has been stored on this loco yet.
			ActivityItemPicture.setPendingBitmapBytes(train.getImage());
			finish();
		} else {
			// Lok, ganz normal
			showTrainForm(train);	
		}
	}
	
	
	private void onBackToTemplatesClicked(View arg0) 
	{
		try 
		{
			// An IOException is only logged, so the manufacturer list may be left partial.
			showTemplateList();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	
	private void onCancelClicked(View v)
	{
		finish();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
				
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_train_template); 
		
		displayHelper = new AppSettings(this);         
	    Bundle bundle = getIntent().getExtras(); 
	    
	    if (bundle != null)
	    {
	    	 String extra = bundle.getString("OnlyImage");
	    	 
	    	 if (extra != null)
	         {
		         if (extra.equals("true"))
		         {
		        	onlyImage = true;	
		         }
	         }
	    	 selectedAddress= bundle.getInt("selAddress");
	    }
	    
		backButton = (Button) findViewById(R.id.btnBack);    
		cancelButton = (Button) findViewById(R.id.btnCanc); 
		templateLayout = (LinearLayout) findViewById(R.id.layoutTemplateList);	
		addTrainLayout = (LinearLayout) findViewById(R.id.layoutAddTrain);	
		headerText = (TextView) findViewById(R.id.txtHeader);
		infoText = (TextView) findViewById(R.id.txtInfo);
		categoryGroup = (RadioGroup) findViewById(R.id.trainCategory);
		findEdit = (EditText) findViewById(R.id.editFind);
		findRow = (TableRow) findViewById(R.id.rowFind);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		Button btnClose = (Button) findViewById(R.id.btnClose);
		Button btnHelp = (Button) findViewById(R.id.btnHelp);
		
		
		progressBar.setVisibility(View.GONE);
		// The store must exist before showTemplateList runs below.
		templateStore = new LocoTemplateStore(getBaseContext());
		categoryGroup.setOnCheckedChangeListener((radioGroup, id) -> onCategoryChanged(radioGroup, id));
		
		try 
		{
			showTemplateList();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		findEdit.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{				
				// Every keystroke rebuilds the list. On the manufacturer list selectedTemplate is
				// null, so typing shows matching locos of all manufacturers.
				showTrains(selectedTemplate, s.toString());				
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
			}
		});
		
		btnHelp.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View view) 
            {
            	new HelpPopup(ActivityTrainTemplates.this, getString(R.string.helpTemplates), view, Gravity.TOP);
            }
		});	
		
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) 
            {
                finish();
            }		
        });	        
        
        // Replaces the Cancel binding made by showTemplateList. Both bindings close the screen.
        cancelButton.setOnClickListener((v) -> onFinishClicked(v));  
	}
}
