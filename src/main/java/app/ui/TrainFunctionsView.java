/*
 * Builds the function panel for one locomotive: its address, its picture and a horizontally
 * scrolling row of toggle buttons, one per function. Tapping a button stores the new state on the
 * Locomotive and calls its sendFunction. In admin mode a long press opens a popup where that
 * function's kind, order position and on flag can be changed. Each change is sent to the current
 * TcsManager session when one exists, and the buttons are then rebuilt or restyled. The
 * constructor sets the locomotive and the shared button array that each rebuild reads.
 */
package app.ui;

import app.core.Locomotive;
import app.core.Locomotive.FunctionKind;
import app.core.Locomotive.LocoFunction;
import app.core.TcsManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.tcs.app.R;
import com.tcs.app.TrainItemView;

import java.util.Collections;
import java.util.List;

public class TrainFunctionsView extends RelativeLayout
{
	private HorizontalScrollView functionScroll;
	
	/**
	 * Function count taken from the locomotive and reset to the list size on each rebuild.
	 */
	private int functionCount = 0;
	
	/**
	 * The locomotive shown; it stays null when the constructor gets none, and then no buttons are
	 * built.
	 */
	private Locomotive train;
	
	private final Context context;
	/**
	 * Supplies the pixel sizes, via dpToPx, for every button, margin and row.
	 */
	private AppSettings dimens;
	
	/**
	 * Static, so all instances share one array; each constructor call with a locomotive replaces
	 * it.
	 */
	private static ToggleButton[] functionButtons;

	public TrainFunctionsView(Context context, Locomotive loco)
	{
		super(context);
		
		// Lets this layout run its own drawing, which ViewGroups skip by default.
		setWillNotDraw(false);

		LayoutInflater vInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vInflater.inflate(R.layout.seek_view_set, this);
		
		this.context = context;
		
		if (loco != null)
		{
			train = loco;
			
			functionCount = loco.getFunctionCount();
			functionButtons = new ToggleButton[functionCount];
			
			showAddress(loco); 
			showImage(loco);
		}
		
		// Must exist before rebuildFunctionButtons, which sizes every cell through it.
		dimens = new AppSettings(context);
		
		// Needed by the scroll listener that rebuildFunctionButtons may register.
		functionScroll = this.findViewById(R.id.layoutFuncScroll);
		
		// Builds the buttons with -1 as the selection; a scroll is requested only for a function
		// whose number equals it.
		rebuildFunctionButtons(-1);
	}
	
	
	private void showAddress(Locomotive loco)
	{
		if (loco == null) return;
		
		TextView addressTB = this.findViewById(R.id.trainAddress);
		
		if (addressTB == null) return;
		
		// Appending an empty string turns the number into text.
		addressTB.setText(loco.getNumber() + "");
	}
	
	 
	private void showImage(Locomotive loco)
	{
		if (loco == null) return;
		
		ImageView imageIV = this.findViewById(R.id.trainImage);

		if (imageIV == null) return;
		
		// A stored photo is decoded and rounded with radius 15; without one, a placeholder is
		// chosen by type, and other_white stays in res as the fallback.
		if (loco.getImage() != null)
		{
			Bitmap bmp = BitmapFactory.decodeByteArray(loco.getImage(), 0, loco.getImage().length);
			imageIV.setImageBitmap(TrainItemView.roundBitmap(bmp, 15));
		}
		else 
		{
			int res = R.drawable.other_white;
			// This local hides the field; every branch sets it to the view's context before the
			// drawable is loaded.
			Context context = null;
			
			switch (loco.getLocoType())
			{
				case STEAM:
				{
					context = this.context; res = R.drawable.train_none_steam;
				} break;
				case ELECTRIC:
				{
					context = this.context; res = R.drawable.train_none_electric;
				} break;
				case DIESEL:
				{
					context = this.context; res = R.drawable.train_none_diesel;
				} break;
				case WAGON:
				{
					context = this.context; res = R.drawable.train_none_wagon;
				} break;
				case MOTOR_UNIT:
				{
					context = this.context; res = R.drawable.train_none_motor_unit;
				} break;
				case ELECTRIC_UNIT:
				{
					context = this.context; res = R.drawable.train_none_electric_unit;
				} break;
				default:
				{
					context = this.context;
				} break;
			}
			
			imageIV.setImageDrawable(ContextCompat.getDrawable(context, res));
		}
	}
	
	/**
	 * Shows the edit popup for one function at screen point x, y. It offers kind buttons, an order
	 * mode with move buttons and an on/off switch, and the type and order toggles swap which of
	 * these groups is visible. functionButton is the button that opened the popup and is restyled
	 * when the kind changes.
	 */
	private void showFunctionPopup(final int x, final int y, final Locomotive loco, final int function, final View functionButton)
	{
		 LinearLayout viewGroup = findViewById(R.id.popup);
		    
		 LayoutInflater layoutInflater = (LayoutInflater)context
		      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
		 final View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
		 
		 ((TextView)layout.findViewById(R.id.textFunc)).setText("F" + function);
		 
		 // Focusable popup sized to its content that also receives touches outside it.
		 final PopupWindow popup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		 
		 popup.setOutsideTouchable(true);
		 popup.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
		 popup.showAtLocation(layout, Gravity.NO_GRAVITY, x, y);
		 
		 LinearLayout layoutButtons = layout.findViewById(R.id.lFuncEditType);
		 
		 // one button per function kind to change the type of this function
		 for (final FunctionKind kind : FunctionKind.values())
		 {
			 // Each kind button is a 50 dp square with a 5 dp gap on its right.
			 int size = (int)dimens.dpToPx(50);
			 int padding = (int)dimens.dpToPx(5);
			 
			 LayoutParams params = new LayoutParams(size, size);
			 params.setMargins(0, 0, padding, 0);
			 
			 Button button = new Button(context);
			 
			 button.setBackgroundResource(R.drawable.custom_layout);
			 button.setLayoutParams(params);
			 
			 int iconResource = 0;
			 
			 // The locomotive's user data is read as a ThrottleState that maps a kind to an icon
			 // resource; 0 means no icon, and the button then shows the function label.
			 ThrottleState mapper = (ThrottleState)(loco.getUserData());
			 
			 if (mapper != null)
				 iconResource = mapper.iconFor(kind);
			 
			 if (iconResource == 0)
				 button.setText("F" + function);
			 else
			 {
				 int iconSize = (int)dimens.dpToPx(20);
				 
				 Drawable drawable = ContextCompat.getDrawable(context, iconResource);
				 
				 ScaleDrawable scale = new ScaleDrawable(drawable, 0, iconSize, iconSize);
				 drawable = scale.getDrawable();
				 
				 int left = (int)dimens.dpToPx(5);
				 
				 // The icon is 20 dp square, inset 5 dp from the button's left edge.
				 drawable.setBounds(left, 0, left + iconSize, iconSize);
				 
				 button.setCompoundDrawables(drawable, null, null, null);
			 }
			 
			 // The kind the function already has is disabled so it cannot be picked again.
			 if (loco.getFunctionKind(function) == kind)
				 button.setEnabled(false);
			 
			 // Without a session the click does nothing and the popup stays open. With one, it
			 // sends the new kind with the current on flag, updates the locomotive, restyles the
			 // existing button in place and closes the popup.
			 button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					int address = loco.getNumber();
					int locoId = loco.getLocoId();
					
					if (TcsManager.getSession() != null)
					{
						TcsManager.getSession().sendTrainFunctionType(address, locoId, function, kind, loco.isFunctionOn(function));
						
						loco.setFunctionKind(function, kind);
						
						createFunctionButton(context, loco, function, (ToggleButton) functionButton); 
						
						popup.dismiss();
					}
				}
			});

			 layoutButtons.addView(button);
		 }
		 
		 final ToggleButton typeButton = layout.findViewById(R.id.btnTrainFuncEditType);
		 final HorizontalScrollView kindScroll = layout.findViewById(R.id.scrollFuncEditType);
		 final ToggleButton orderButton = layout.findViewById(R.id.btnTrainFuncEditOrder);
		 final LinearLayout moveButtons = layout.findViewById(R.id.lFuncMoveButtons);
		 final LinearLayout onOffLayout = layout.findViewById(R.id.LayoutFuncOnOff);
		 
		 final ImageButton moveLeftButton = layout.findViewById(R.id.btnTrainFuncEditMoveLeft);
		 final ImageButton moveRightButton = layout.findViewById(R.id.btnTrainFuncEditMoveRight);
		 
		 Switch swFuncOnOff = layout.findViewById(R.id.swFuncOnOFF);
		 
		 // Checked shows the kind buttons and hides the order and on/off controls; unchecked
		 // brings them back.
		 typeButton.setOnClickListener(new View.OnClickListener() 
		 {
			 @Override  
		     public void onClick(final View view)  
		     {  
		    	 ToggleButton button = (ToggleButton)view;
		    	 
		    	 if (button.isChecked())
		    	 {
		    		 kindScroll.setVisibility(View.VISIBLE);
		    		 orderButton.setVisibility(View.GONE);
		    		 onOffLayout.setVisibility(View.GONE);
		    	 }
		    	 else
		    	 {
		    		 kindScroll.setVisibility(View.GONE);
		    		 orderButton.setVisibility(View.VISIBLE);
		    		 onOffLayout.setVisibility(View.VISIBLE);
		    	 }
		     }
		 });
		 
		 // Checked shows the move buttons and hides the type and on/off controls; the kind list is
		 // hidden in both states.
		 orderButton.setOnClickListener(new View.OnClickListener() 
		 {
			 @Override  
		     public void onClick(final View view)  
		     {  
		    	 kindScroll.setVisibility(View.GONE);
		    	 
		    	 ToggleButton button = (ToggleButton)view;
		    	 
		    	 if (button.isChecked())
		    	 {
		    		 typeButton.setVisibility(View.GONE);
		    		 onOffLayout.setVisibility(View.GONE);
		    		 moveButtons.setVisibility(View.VISIBLE);
		    	 }
		    	 else
		    	 {
		    		 typeButton.setVisibility(View.VISIBLE);
		    		 onOffLayout.setVisibility(View.VISIBLE);
		    		 moveButtons.setVisibility(View.GONE);
		    	 }
		     }
		 });
		 
		 moveLeftButton.setOnClickListener(new View.OnClickListener() 
		 {
			 @Override  
		     public void onClick(final View view)  
		     { 
		    	 // -1 moves left; only when moveFunction reports a move are the new order sent and
		    	 // the row rebuilt with this function scrolled into view.
		    	 if(loco.moveFunction(function, -1))
		    	 {
		    	 	if (TcsManager.getSession() != null)
		    		 	TcsManager.getSession().sendTrainFunctionOrder(loco);
		    		
		    		rebuildFunctionButtons(function);
		    	 }
		     }
		 });
		 
		 moveRightButton.setOnClickListener(new View.OnClickListener() 
		 {
			 @Override  
		     public void onClick(final View view)  
		     {  
		    	 if(loco.moveFunction(function, 1))
		    	 {
		    		 if (TcsManager.getSession() != null)
		    			 TcsManager.getSession().sendTrainFunctionOrder(loco);
		    		 
		    		 rebuildFunctionButtons(function);
		    	 }
		     }
		 });

		 
		swFuncOnOff.setTrackResource(R.drawable.custom_switch_track);
		swFuncOnOff.setThumbResource(R.drawable.custom_switch_thumb);
		swFuncOnOff.setVisibility(View.VISIBLE); 
		
		// The state is set before the listener is attached, so this call sends nothing.
		swFuncOnOff.setChecked(loco.isFunctionOn(function));
		
		// Stores the flag on the locomotive first, then sends it with the function's current kind
		// and rebuilds the row.
		swFuncOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{  
		  @Override
		  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		  {
			  int address = loco.getNumber();
			  int locoId = loco.getLocoId();
			  
			  loco.setFunctionOn(function, isChecked);
			   
			  if (TcsManager.getSession() != null)
				  TcsManager.getSession().sendTrainFunctionType(address, locoId, function, loco.getFunctionKind(function), isChecked);
			  
			  rebuildFunctionButtons(function);
		  }
	 });
	}
	 
	/**
	 * With a null button, creates and wires a new one; in every case it then applies the icon,
	 * text size and padding for the function's current kind. Passing an existing button restyles
	 * it after a kind change. The id is the function number, which both listeners read back from
	 * the view.
	 */
	private ToggleButton createFunctionButton(final Context context, final Locomotive loco, final int function, ToggleButton button)
	{
		if (button == null)
		{
			button = new ToggleButton(context);
			
			button.setBackgroundResource(R.drawable.custom_layout);
			
			button.setId(function);
			// A new button starts pressed only when the function is on and its stored state is
			// true.
			button.setChecked(loco.isFunctionOn(function) && loco.isFunctionState(function));
			
			button.setText("F" + function);
			button.setTextOn("F" + function);
			button.setTextOff("F" + function);
			
			// Cells are 80 by 40 dp with a 2 dp right margin.
			int cellSizeX = (int)dimens.dpToPx(80);
			int cellSizeY = (int)dimens.dpToPx(40);
			int padding = (int)dimens.dpToPx(2);
			
			TableRow.LayoutParams params = new TableRow.LayoutParams(cellSizeX, cellSizeY);
			params.setMargins(0, 0, padding, 0);
			
			button.setLayoutParams(params);
			

			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{  
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{  
		    		int pnum = buttonView.getId();
		    		
					if (loco != null)
					{
						loco.setFunctionState(pnum, isChecked);
						
						loco.sendFunction(pnum);
					
						// a function that is switched off cannot stay pressed
						if (loco.getFunctionKind(pnum) != null && !loco.isFunctionOn(pnum))
						{
							// Unchecking calls this listener again with false, which stores and
							// sends the false state; its own setChecked(false) then changes
							// nothing, so the calls stop there.
							buttonView.setChecked(false);
							return;
						}
					}
				}
			});
			
			button.setOnLongClickListener(new OnLongClickListener() 
			{
				@Override
				public boolean onLongClick(View v)
				{
					// Only admin mode opens the popup, at the button's left screen edge just below
					// it; the long press is consumed in every mode.
					if (TcsManager.isAdminMode())
					{
						int funcnum = v.getId();
						
						int[] location = new int[2];
					    
					    v.getLocationOnScreen(location);
					    
					    int x = location[0];
					    int y = location[1];
						
						showFunctionPopup(x, y + v.getMeasuredHeight(), train, funcnum, v);
					}
					
					return true;
				}
			});
		}
		
		// Styling reads the field train rather than the loco argument, so icons follow the kind
		// stored on the locomotive shown.
		if (train != null)
		{
			ThrottleState mapper = (ThrottleState)train.getUserData();
			
			int iconResource = 0;
			
			if (mapper != null)
				iconResource = mapper.iconFor(train.getFunctionKind(function));
			
			if (iconResource != 0)
			{
				int topPadding = (int)dimens.dpToPx(7);
				int iconSize = (int)dimens.dpToPx(20);
				
				Drawable drawable = ContextCompat.getDrawable(context, iconResource);
			 
				ScaleDrawable scale = new ScaleDrawable(drawable, 0, 1, 1);
				drawable = scale.getDrawable();
				
				// The icon is 20 dp square, shifted up by 7 dp and drawn below the label.
				drawable.setBounds(0, -topPadding, iconSize, iconSize - topPadding);
				
				button.setCompoundDrawables(null, null, null, drawable);
			}
			
			int paddingY = (int)dimens.dpToPx(3);
			int paddingX = (int)dimens.dpToPx(5);
			
			// The label is 10 dp, top-left, with 5 dp side padding and 3 dp top and bottom
			// padding.
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			button.setGravity(Gravity.TOP | Gravity.LEFT);
			button.setPadding(paddingX, paddingY, paddingX, paddingY);
		}
		
		return button;
	}
	
	/**
	 * Rebuilds all function buttons from the train's functions, sorted in place by their natural
	 * order. If a function's number equals selected, the row scrolls to show its button after
	 * layout. Without a train, nothing is built.
	 */
	private void rebuildFunctionButtons(int selected)
	{
		if (train == null) return;
		
		LinearLayout layout = this.findViewById(R.id.layoutFunc);
		// Each table row is 40 dp high and as wide as its content.
		int cellHeight = (int)dimens.dpToPx(40);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, cellHeight);
		
		// Old buttons are removed; every rebuild creates new ones.
		layout.removeAllViews();
		
		final List<LocoFunction> functions = train.getFunctions();
		Collections.sort(functions);
		
		functionCount = functions.size();
		
		// With one column and no extra rows there is a single TableRow, so all buttons sit in one
		// horizontal line.
		int rows    = 0;
		int columns = 1;
		
		TableLayout tableLayout = new TableLayout(context);
		layout.addView(tableLayout);
		
		int padding = (int)dimens.dpToPx(3);
		
		TableRow[] horzLayout = new TableRow[columns];
		
		for (int f = 0; f < columns; f++)
		{
			horzLayout[f] = new TableRow(context);
			horzLayout[f].setPadding(padding, padding, padding, padding);
			horzLayout[f].setLayoutParams(params);
			horzLayout[f].setOrientation(LinearLayout.HORIZONTAL);
			
			tableLayout.addView(horzLayout[f]);
		}
		 
		// The shared array is reallocated only when the function count changed; otherwise its
		// slots are overwritten.
		if (functionButtons.length != functions.size())
			functionButtons = new ToggleButton[functions.size()];
		
		for (int c = 0; c < functions.size(); c++) 
		{ 
			LocoFunction fn = functions.get(c);
			// A null entry is given function number 0.
			int pnum = fn != null ? fn.getNumber() : 0;
			
			functionButtons[c] = createFunctionButton(context, train, pnum, null);
			
			// r only takes the value 0 and (c - 0) % 1 is always 0, so each button is added to row
			// 0.
			for (int r = 0; r < rows + columns; r++)
			{
				if ((c - r) % 1 == 0)
				{
					horzLayout[r].addView(functionButtons[c]);
				}
			}
			
			if (selected == pnum)
			{
				final ToggleButton     lastButton = functionButtons[c];
				
				// once laid out, scroll so that the selected function button is visible
				functionScroll.addOnLayoutChangeListener(new OnLayoutChangeListener() {
					
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom,
							int oldLeft, int oldTop, int oldRight, int oldBottom)
					{
						// Removes itself so the check runs only on the first layout after this
						// rebuild.
						functionScroll.removeOnLayoutChangeListener(this);
						
						int cLeft = lastButton.getLeft();
						// Holds the button's right edge, not its width.
						int cWidth = lastButton.getRight();
						int s = functionScroll.getScrollX();
						
						// Scrolls when the button lies outside the visible part. Example: scroll
						// view from 0 to 400, scrolled 0, button from 480 to 560; 400 < 560, so it
						// scrolls to 480.
						if (((right + s) < cWidth) || ((left + s) > cLeft))
							functionScroll.scrollTo(cLeft, 0);
					}
				});
			}
		}
	}
}
