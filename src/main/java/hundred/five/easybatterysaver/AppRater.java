package hundred.five.easybatterysaver;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AppRater 
{
	private final static int LAUNCHES_UNTIL_PROMPT = 0;
	private final static int DAYS_UNTIL_PROMPT = 0;
	private Boolean showDialog = true;
	private Context context;
	private SharedPreferences prefs;
	
	public AppRater(Context context) 
	{
		this.context = context;
		prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns true when this call showed no dialog, and false when it showed one or the launch
	 * threshold is not yet met. With both thresholds at 0, a call that stores launch_count 1
	 * passes both checks, since date_firstlaunch defaults to 0, and shows the dialog. This
	 * instance then returns true because showDialog is false, but a new instance shows the dialog
	 * again unless the opt-out flag is set.
	 */
	public Boolean doRate() 
	{
		if(!showDialog || prefs.getBoolean("dontshowagain", false)) return true;
		
		SharedPreferences.Editor editor = prefs.edit();	
	     	
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		editor.commit();
		
		// Wait for enough launches before prompting
		if(LAUNCHES_UNTIL_PROMPT > launch_count) 
		{
			return false;
		}

		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if(launch_count >= LAUNCHES_UNTIL_PROMPT)
		{
			if(System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 
					24 * 60 * 60 * 1000))
			{
				showRateDialog(editor);
				editor.putLong("date_firstlaunch", System.currentTimeMillis());
		    		// save new date firstlaunch to prefs
		    		editor.commit();
		    		showDialog = false;
		    		return false;
			}
		}

		return true;
	}

	public void showRateDialog(final SharedPreferences.Editor editor) 
	{
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rate_dialog);
		
		Button ilove = (Button) dialog.findViewById(R.id.i_love_it);
		ilove.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
						"market://details?id=" + context.getPackageName())));
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dontshowagain", true);
		     	editor.commit();
				dialog.dismiss();
			}
		});
	
		// Only dismisses, so the opt-out flag stays unset.
		Button later = (Button) dialog.findViewById(R.id.maybe_later);
		later.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});

		Button another = (Button) dialog.findViewById(R.id.another_cool_app_btn);
		another.setVisibility(View.GONE);
		
		dialog.show();
	}
}
