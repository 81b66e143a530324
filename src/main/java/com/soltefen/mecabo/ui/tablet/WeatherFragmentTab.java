/*
 * Shows a weather screen for one property: today's conditions in a top panel and later days as
 * columns in a horizontal strip. When the view is created, WeatherAsync shows a progress dialog
 * and fetches JSON over HTTP on a worker thread through checkWeatherResponse. It then hands the
 * body to parseWeatherResult on the UI thread, which fills the today panel, stores later days as
 * MyValues and builds one column per entry with addView. Two buttons convert every shown
 * temperature between Celsius and Fahrenheit, reading bare numbers from view tags and MyValues,
 * with three flags keeping each conversion from repeating.
 */
package com.soltefen.mecabo.ui.tablet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltefen.mecabo.R;
import com.soltefen.mecabo.utils.common.CustomBroadcastReceiver;
import com.soltefen.mecabo.utils.common.FontUtils;
import com.soltefen.mecabo.utils.common.UCConstants;
import com.soltefen.mecabo.utils.common.UConnectUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own click listener for the two unit buttons; the host must be a MainActivityTab,
 * since onAttach casts the activity to it.
 */
public class WeatherFragmentTab extends Fragment implements View.OnClickListener{
	
	private ImageView icon1;
	private Button celToFra;
	private Button FraToCel;
	/**
	 * Forecast days after the first, in response order; conversions rewrite their temperatures in
	 * place and the columns are rebuilt from this list.
	 */
	private List <MyValues> myValuesList =new ArrayList<MyValues>();
	/**
	 * Set in onAttach and cleared in onDetach; code that runs later checks it for null because the
	 * fragment may detach mid-request.
	 */
	private MainActivityTab mainActivityTab;
	private LinearLayout bottemLL;
	/**
	 * True after a Celsius-to-Fahrenheit or a Fahrenheit-to-Celsius conversion respectively; each
	 * blocks repeating its own conversion and is cleared by the other.
	 */
	private boolean iscelToFra;
	private boolean isFraToCel;
	/**
	 * One LayoutParams instance, sized in onCreate, is passed to every forecast column.
	 */
	private LinearLayout.LayoutParams params;
	private static final String TAG = WeatherFragmentTab.class.getSimpleName();
	private TextView locationTV,day1,temp_1,high_low,feels_like,humidity_1,cloud_type_1;
	/**
	 * Set only by a Celsius-to-Fahrenheit conversion; until then the Fahrenheit-to-Celsius button
	 * does nothing, so loaded values are handled as Celsius.
	 */
	private boolean isFirstTime;
	/**
	 * Kept so onDetach can cancel the request and close its dialog.
	 */
	private WeatherAsync weatherAsync;
	
	@Override
	public void onAttach(Activity a){
		super.onAttach(a);
		// Any other host activity makes this cast throw ClassCastException.
		mainActivityTab = (MainActivityTab) a;
	}
	
	@Override
    public void onDetach()
    {
		super.onDetach();
		mainActivityTab =null;
		// The request and its dialog end with the screen, so no result reaches a detached fragment.
		if(weatherAsync!=null){
			weatherAsync.cancel(true);
			weatherAsync.progressDialog.dismiss();
		}
    }
	
	@Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        DisplayMetrics display = UConnectUtils.getDisplayMetrics(getActivity());
        int width = display.widthPixels;
        int margin=10;
        // Splits the screen width into six columns after reserving six 10-pixel margins plus 10
        // more; for a 1280-pixel screen, (1280 - 70) / 6 = 201.67, truncated to 201, so six
        // columns with margins take 1266 pixels.
        int mWidth=(int)((width-(6*margin+10))/6f);
        // Columns fill the strip's height and get a 10-pixel left margin only.
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        params.width=mWidth;
        params.setMargins(margin, 0, 0, 0);
        params.gravity=Gravity.RIGHT;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.weather, container,false);
		// A recreated view fetches again, so old entries and unit flags are dropped here; otherwise
		// the forecast columns would be added twice and loaded values taken as converted.
		myValuesList.clear();
		iscelToFra=isFraToCel=isFirstTime=false;
		bottemLL =(LinearLayout)v.findViewById(R.id.bottem_ll);
		locationTV=(TextView)v.findViewById(R.id.location);
		day1=(TextView)v.findViewById(R.id.day1);
		temp_1=(TextView)v.findViewById(R.id.temp_1);
		high_low=(TextView)v.findViewById(R.id.high_low);
		feels_like=(TextView)v.findViewById(R.id.feels_like);
		humidity_1=(TextView)v.findViewById(R.id.humidity_1);
		cloud_type_1=(TextView)v.findViewById(R.id.cloud_type_1);
		icon1=(ImageView)v.findViewById(R.id.weather_img_today);
		celToFra=(Button)v.findViewById(R.id.celToFra);
		FraToCel=(Button)v.findViewById(R.id.FraToCel);
		TextView weatherFore=(TextView)v.findViewById(R.id.weatherForecast);
		TextView highlowweather=(TextView)v.findViewById(R.id.highlowweather);
		TextView feelslikeweather=(TextView)v.findViewById(R.id.feelslikeweather);
		TextView  humiditywea=(TextView)v.findViewById(R.id.humiditywea);
		TextView  currentCond=(TextView)v.findViewById(R.id.currentCondition);
		
		if(UCConstants.REQUIRED_CUSTOM_FONT){
			FontUtils.setTextViewFont(day1,getActivity());
			FontUtils.setTextViewFont(temp_1,getActivity());
			FontUtils.setTextViewFont(high_low,getActivity());
			FontUtils.setTextViewFont(locationTV,getActivity());
			FontUtils.setTextViewFont(feels_like,getActivity());
			FontUtils.setTextViewFont(humidity_1,getActivity());
			FontUtils.setTextViewFont(cloud_type_1,getActivity());
			FontUtils.setTextViewFont(weatherFore,getActivity());
			FontUtils.setTextViewFont(highlowweather,getActivity());
			FontUtils.setTextViewFont(feelslikeweather,getActivity());
			FontUtils.setTextViewFont(humiditywea,getActivity());
			FontUtils.setTextViewFont(currentCond,getActivity());
		}
		// The request starts only while attached, while the host returns a non-empty connection
		// string, and when the arguments carry a property id; otherwise the panels stay as
		// inflated. getArguments() must not be null here.
		if(mainActivityTab!=null && !mainActivityTab.getConnection(null).equalsIgnoreCase("")){
			weatherAsync = new WeatherAsync();
			String propertyId=getArguments().getString("PROPERTY_ID_KEY");
			if(propertyId != null){
				weatherAsync.execute(propertyId);
			}
		}
		// Listeners are set even without a fetch; with an empty list both conversions then do
		// nothing.
		FraToCel.setOnClickListener(this);
		celToFra.setOnClickListener(this);
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	/**
	 * Runs on the WeatherAsync worker thread and returns the raw response body, or null after any
	 * exception so onPostExecute skips parsing.
	 */
	private String checkWeatherResponse(String property_id) {
		String returnString = null;
		String url = "http://rest.weather-api.example/cms/v1.0/weather?propertyId="+property_id;
		
		try {
			HttpClient httpclient = UConnectUtils.getHttpclient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpclient.execute(httpGet);
			returnString = EntityUtils.toString(httpResponse.getEntity());
		
		} catch (Exception e) {
			// The alert is posted to the UI thread, and the host is checked again inside run
			// because onDetach may clear it before the posted task runs.
			if(mainActivityTab!=null){
				mainActivityTab.runOnUiThread(new Runnable() {
			        public void run() {
			        	if(mainActivityTab!=null){
			        		UConnectUtils.showTimeoutAlert(mainActivityTab);
			        	}
			        }
				});
			}
			Log.e(TAG, ">>> Exception:+ checkPlanCode(,,)" + e);
			e.printStackTrace();
		}
		return returnString;
	}
	
	/**
	 * Groups one column's views while addView fills them; a new holder is made for each column and
	 * not kept.
	 */
	static class ViewHolder {
		public TextView week,day,temp,humidity,cloudeType,weatherType;
		public ImageView icon;
	}
	
	
	/**
	 * Maps a numeric condition code to a drawable, taking the large variant whenever bigOne is
	 * non-null (the today panel) and the small one otherwise. The code must be a non-empty integer
	 * string, since charAt and parseInt both run before the switch.
	 */
	private Drawable selectIcon(String url,String bigOne){
		Drawable d = null;
    	char first = url.charAt(0);
    	int code = Integer.parseInt(url);
    	// The first digit picks the group; the parsed value refines groups 5 and 8.
    	switch(first){
    	case '2':if(bigOne!=null){d = getResources().getDrawable(R.drawable.w_200big);}
    	else{d = getResources().getDrawable(R.drawable.w_200);}
    	break;
    	case '3':if(bigOne!=null){d = getResources().getDrawable(R.drawable.w_300big);}
    	else{d = getResources().getDrawable(R.drawable.w_300);}
    	break;
    	// In group 5, 500-504 and 520-522 map to w_500 and 511 to w_600; any other 5xx code leaves
    	// d null, which clears the ImageView.
    	case '5':
    		if(code>=500 && code<=504){
    			if(bigOne!=null){d = getResources().getDrawable(R.drawable.w_500big);}
    	    	else{d = getResources().getDrawable(R.drawable.w_500);}
    		}
    		else if(code==511){
    			if(bigOne!=null){d = getResources().getDrawable(R.drawable.w_600big);}
    	    	else{d = getResources().getDrawable(R.drawable.w_600);}
    		}
    		else if(code>=520 && code<=522){
    			if(bigOne!=null){d = getResources().getDrawable(R.drawable.w_500big);}
    	    	else{d = getResources().getDrawable(R.drawable.w_500);}
    		}
    		break;
    	case '6':if(bigOne!=null){d = getResources().getDrawable(R.drawable.w_600big);}
    	else{d = getResources().getDrawable(R.drawable.w_600);}
    	break;
    	// 804 reuses the 803 drawables; any other 8xx code returns null.
    	case '8':
    		if(code==800)
    		{if(bigOne!=null){d = getResources().getDrawable(R.drawable.w_800big);}
        	else{d = getResources().getDrawable(R.drawable.w_800);}
    		}
    		else if(code==801)
    		{if(bigOne!=null){d = getResources().getDrawable(R.drawable.w_801big);}
        	else{d = getResources().getDrawable(R.drawable.w_801);}
    		}
    		else if(code==802)
    		{if(bigOne!=null){d = getResources().getDrawable(R.drawable.w_802big);}
        	else{d = getResources().getDrawable(R.drawable.w_802);}
    		}
    		else if(code==803)
    		{if(bigOne!=null){d = getResources().getDrawable(R.drawable.w_803big);}
        	else{d = getResources().getDrawable(R.drawable.w_803);}
    		}
    		else if(code==804)
    		{if(bigOne!=null){d = getResources().getDrawable(R.drawable.w_803big);}
        	else{d = getResources().getDrawable(R.drawable.w_803);}
    		}
    		break;
    	// A code starting with any other digit falls back to the w_500 drawables.
    	default:Log.e(TAG,"Taking default icon for weather");
    	if(bigOne!=null){d = getResources().getDrawable(R.drawable.w_500big);}
    	else{d = getResources().getDrawable(R.drawable.w_500);}
    		break;
    	}
    	return d;
	}

	/**
	 * Inflates one forecast column for mv and appends it to parent; called once per MyValues entry
	 * after a parse and again after each unit conversion.
	 */
	private void addView(LinearLayout parent,MyValues mv){
		ViewHolder holder = new ViewHolder();
		View v = getActivity().getLayoutInflater().inflate(R.layout.weather_column,null); 
		holder.week=(TextView)v.findViewById(R.id.week_2);
		holder.day=(TextView)v.findViewById(R.id.day_2);
		holder.temp=(TextView)v.findViewById(R.id.temp_2);
		holder.humidity=(TextView)v.findViewById(R.id.humidity_2);
		holder.cloudeType=(TextView)v.findViewById(R.id.cloud_type_2);
		holder.weatherType=(TextView)v.findViewById(R.id.weather_type_2);
		holder.icon=(ImageView)v.findViewById(R.id.weather_img_2);
		// The day text must hold a comma followed by at least two space-separated words: the part
		// before the comma becomes the weekday label, and the first two words after it, joined by
		// ", ", the second label.
		String [] splitedOne=mv.getDay().split(",");
		String [] sp=splitedOne[1].trim().split(" ");
		holder.week.setText(splitedOne[0]);
		holder.day.setText(sp[0]+", "+sp[1]);
		holder.temp.setText(mv.getMaxTemp()+"°/"+mv.getMinTemp()+"°");
		holder.cloudeType.setText(mv.getCloudType());
		holder.humidity.setText(mv.getHumidity()+"%");
		// selectIcon calls getResources(), which needs an attached fragment, so the icon is
		// skipped once detached.
		if(isAdded()){
			Drawable selectedIcon=selectIcon(mv.getUrl(), null);
			holder.icon.setImageDrawable(selectedIcon);
		}
		if(UCConstants.REQUIRED_CUSTOM_FONT){
			FontUtils.setTextViewFont(holder.week,getActivity());
			FontUtils.setTextViewFont(holder.day,getActivity());
			FontUtils.setTextViewFont(holder.temp,getActivity());
			FontUtils.setTextViewFont(holder.humidity,getActivity());
			FontUtils.setTextViewFont(holder.cloudeType,getActivity());
			FontUtils.setTextViewFont(holder.weatherType,getActivity());
		}
		parent.addView(v,params);
		parent.requestLayout();
	}

	/**
	 * Parses a temperature string, returning 0 when it is not a number; "abc" or "" gives 0f,
	 * which then converts as 0 degrees.
	 */
	private static float getFloatValue(String temp){
		float f=0f;
		try{
			f=Float.valueOf(temp);
		}catch(NumberFormatException nfe){
		}
		return f;
	}

	public class WeatherAsync extends AsyncTask<String,Void,String>{
		
		/**
		 * Built from getActivity() when the task is constructed, so the task must be created while
		 * the fragment is attached.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(getActivity());
		
		public WeatherAsync(){
			progressDialog.setIndeterminate(false);
			// Non-cancelable while being set up; onPreExecute relaxes this after show(), so back
			// press can then close the dialog.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Please wait...");
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
			progressDialog.setCancelable(true);
		}

		@Override
		protected String doInBackground(String... params) {
			// Only the first parameter, the property id, is used.
			return checkWeatherResponse(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Closes the dialog on success and failure alike; a null body means
			// checkWeatherResponse already reported the error. After onDetach cancels the task,
			// AsyncTask does not call this method.
			progressDialog.dismiss();
			if(result!=null){
				parseWeatherResult(result);
			}
		}
	}

	//----------------------values for one forecast column-----------------
	private class MyValues {
		/**
		 * Fields keep the JSON strings as received; only minTemp and maxTemp change later,
		 * rewritten by the unit conversions.
		 */
		String day;
		String minTemp;
		String maxTemp;
		String humidity;
		String cloudType;
		String url;
		
		public MyValues (String day,String minTemp,String maxTemp,String humidity,String cloudType,String url) {
			this.day=day;
			this.minTemp=minTemp;
			this.maxTemp=maxTemp;
			this.humidity=humidity;
			this.cloudType=cloudType;
			this.url=url;
		}

		public String getDay() {
			return day;
		}

		public String getMinTemp() {
			return minTemp;
		}

		public String getMaxTemp() {
			return maxTemp;
		}
		
		public String getHumidity() {
			return humidity;
		}

		public String getCloudType() {
			return cloudType;
		}

		public String getUrl() {
			return url;
		}

		public void setMinTemp(String minTemp) {
			this.minTemp = minTemp;
		}

		public void setMaxTemp(String maxTemp) {
			this.maxTemp = maxTemp;
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; only the two unit buttons are registered with this listener.
		switch (v.getId()) {
		case R.id.celToFra:
			convertCelTempToFraTemp();
			break;
		case R.id.FraToCel:
			convertFraTempToCelTemp();
			break;

		default:
			break;
		}		
	}
	
	/**
	 * Converts every shown temperature from Fahrenheit back to Celsius. It acts only when the
	 * connection string is non-empty, a Celsius-to-Fahrenheit conversion has run, the last
	 * conversion was not already this one, and forecast columns exist.
	 */
	private void convertFraTempToCelTemp(){
		
		if(!CustomBroadcastReceiver.getCurrentConnection().equalsIgnoreCase("")){
			if(isFirstTime){
				if(!isFraToCel){
					if(myValuesList!=null && myValuesList.size() > 0){
						// Reads the bare number from the tag rather than the text, then writes
						// both text and tag so the next conversion starts from the new value.
						String temp =(String)temp_1.getTag();
						float temparature = getFloatValue(temp);
						String newTemp = UConnectUtils.convertFahrenheitToCelsius(temparature);
						temp_1.setText(newTemp+"°");
						temp_1.setTag(newTemp);
						// temperature in high_low
						String arr[]=((String)high_low.getTag()).split("/");
						String hTemp= UConnectUtils.convertFahrenheitToCelsius(getFloatValue(arr[0]));
						String lTemp = UConnectUtils.convertFahrenheitToCelsius(getFloatValue(arr[1]));
						high_low.setText(hTemp+"°/"+lTemp+"°");
						high_low.setTag(hTemp+"/"+lTemp);
						//temperature in feels_like
						String feelLike=(String)feels_like.getTag();
						String feelLikeTemp=UConnectUtils.convertFahrenheitToCelsius(getFloatValue(feelLike));
						feels_like.setText(feelLikeTemp+"°");
						feels_like.setTag(feelLikeTemp);

						// List values are rewritten first and every column is then rebuilt from
						// them, since columns keep no tags of their own.
						for(MyValues myv:myValuesList){
							String maxT = UConnectUtils.convertFahrenheitToCelsius(getFloatValue(myv.getMaxTemp()));
							String minT = UConnectUtils.convertFahrenheitToCelsius(getFloatValue(myv.getMinTemp()));
							myv.setMaxTemp(maxT);
							myv.setMinTemp(minT);
						}
						bottemLL.removeAllViews();
						for(MyValues myv:myValuesList){
							addView(bottemLL,myv);
						}
						// Flag trace: after loading both flags are false; C-to-F sets iscelToFra
						// and isFirstTime; a second C-to-F tap is ignored; F-to-C then runs and
						// clears iscelToFra, allowing C-to-F again.
						isFraToCel=true;
						iscelToFra=false;
						// Swaps the button backgrounds to mark which unit is shown.
						celToFra.setBackgroundResource(R.drawable.f2);
						FraToCel.setBackgroundResource(R.drawable.c);
					}//inner most if
				}
			}
		}
	}
	
	/**
	 * Converts every shown temperature from Celsius to Fahrenheit through the same tag and list
	 * steps as the reverse conversion; it needs a non-empty connection string, no C-to-F
	 * conversion still in effect, and at least one forecast column.
	 */
	private void convertCelTempToFraTemp(){
		
		if(!CustomBroadcastReceiver.getCurrentConnection().equalsIgnoreCase("")){
			if(!iscelToFra){
				if(myValuesList!=null && myValuesList.size() > 0){
					String temp =(String)temp_1.getTag();
					float temparature = getFloatValue(temp);
					String newTemp = UConnectUtils.convertCelsiusToFahrenheit(temparature);
					temp_1.setText(newTemp+"°");
					temp_1.setTag(newTemp);
					// temperature in high_low
					String arr[]=((String)high_low.getTag()).split("/");
					String hTemp=UConnectUtils.convertCelsiusToFahrenheit(getFloatValue(arr[0]));
					String lTemp = UConnectUtils.convertCelsiusToFahrenheit(getFloatValue(arr[1]));
					high_low.setText(hTemp+"°/"+lTemp+"°");
					high_low.setTag(hTemp+"/"+lTemp);
					//temperature in feels_like
					String feelLike=(String)feels_like.getTag();
					String feelLikeTemp = UConnectUtils.convertCelsiusToFahrenheit(getFloatValue(feelLike));
					feels_like.setText(feelLikeTemp+"°");
					feels_like.setTag(feelLikeTemp);

					for(MyValues myv:myValuesList){
						String maxT = UConnectUtils.convertCelsiusToFahrenheit(getFloatValue(myv.getMaxTemp()));
						String minT = UConnectUtils.convertCelsiusToFahrenheit(getFloatValue(myv.getMinTemp()));
						myv.setMaxTemp(maxT);
						myv.setMinTemp(minT);
					}
					bottemLL.removeAllViews();
					for(MyValues myv:myValuesList){
						addView(bottemLL,myv);
					}
					iscelToFra=true;
					isFraToCel=false;
					// Unlocks the Fahrenheit-to-Celsius button; only onCreateView resets this
					// flag.
					isFirstTime = true;
					celToFra.setBackgroundResource(R.drawable.f);
					FraToCel.setBackgroundResource(R.drawable.c2);
				}//inner most if
			}
		}
	}
	
	/**
	 * Expects an object whose "days" array holds strings and whose "weather" array holds, at index
	 * j, an object keyed by days[j]; entry 0 fills the today panel and later entries become
	 * columns.
	 */
	private void parseWeatherResult(String result) {
		try{
			JSONObject object = (JSONObject) new JSONTokener(result).nextValue();
			JSONArray totalDays = object.getJSONArray("days");
			List<String> totalDaysList =new ArrayList<String>();
			for(int i=0;i< totalDays.length();i++){
				String s=(String)totalDays.get(i);
				totalDaysList.add(s);
			}
			String location = object.optString("location");
			JSONArray weatherArray = object.getJSONArray("weather");
			for(int j=0;j<weatherArray.length();j++){
				JSONObject w=weatherArray.getJSONObject(j);
				// "weather" must not be longer than "days", and each entry must contain its day's
				// key, or the index lookup or the null object stops the parse.
				JSONObject weatherForDay = w.optJSONObject(totalDaysList.get(j));
				String day = weatherForDay.optString("day");
				String minTemp =weatherForDay.optString("minTemp");
				String maxTemp = weatherForDay.optString("maxTemp");
				String humidity = weatherForDay.optString("humidity");
				String cloudType=weatherForDay.optString("cloudType");
				String url=weatherForDay.optString("icon");
				if(j==0){
					// for today's data : populating first view only//
					locationTV.setText(location);
					day1.setText(day);
					// Tags hold the bare numbers so the unit conversions need not strip the degree
					// sign; high/low is kept as "max/min", as either may hold a minus sign.
					temp_1.setTag(maxTemp);
					temp_1.setText(maxTemp+'°');
					high_low.setText(maxTemp+'°'+"/"+minTemp+'°');
					high_low.setTag(maxTemp+"/"+minTemp);
					feels_like.setText(maxTemp+'°');
					feels_like.setTag(maxTemp);
					humidity_1.setText(humidity+'%');
					cloud_type_1.setText(cloudType);
					if(isAdded()){
						Drawable d1=selectIcon(url,"BigOne");
						icon1.setImageDrawable(d1);
					}
				}else{
					MyValues mv = new MyValues(day, minTemp, maxTemp, humidity,cloudType, url);
					myValuesList.add(mv);
				}
			}//end of big for loop
			// Columns are added only after every entry is parsed, so a JSON error midway leaves
			// the strip empty.
			for(int i=0;i<myValuesList.size();i++){
				addView(bottemLL, myValuesList.get(i));
			}
		}catch(ClassCastException cce){
			cce.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
