/*
 * Fetches a property's weather forecast and shows it on a phone screen, with a header for today
 * and a list of later days. onCreateView clears earlier data and starts WeatherAsync, which runs
 * an HTTP GET off the UI thread and hands the JSON text to parseWeatherResult on the UI thread.
 * Entry 0 fills the header views and stores raw numbers in their tags, and later entries go into
 * myValuesList, which WeatherAdapter renders. Two buttons rewrite every shown temperature in place
 * between units, and flags make each direction apply only once in turn. Detaching cancels the task
 * and dismisses its dialog.
 */
package com.soltefen.mecabo.ui.home.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltefen.mecabo.R;
import com.soltefen.mecabo.ui.phone.MainActivityPhone;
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
 * Acts as the click listener for both unit buttons, so onClick tells them apart by view id.
 */
public class WeatherFragmentPhone extends Fragment implements View.OnClickListener {
    private MainActivityPhone mainActivityPhone;
    private static final String TAG = WeatherFragmentPhone.class.getSimpleName();
    private TextView day1, temp1, highLow1, highLowPhone;
    private ImageView icon1;
    private ListView listView;
    private Button celToFra, FraToCel;
    /**
     * Keys read from the "days" array, in order; entry j names the object to read inside
     * weather[j].
     */
    private List<String> totalDaysList = new ArrayList<String>();
    private WeatherAdapter weatherAdapter;
    /**
     * Forecast rows after today; the adapter reads only this list, and the unit conversions edit
     * its entries in place.
     */
    private List<MyValues> myValuesList = new ArrayList<MyValues>();
    /**
     * iscelToFra and isFraToCel record which conversion ran last; isFirstTime turns true after the
     * first Celsius-to-Fahrenheit conversion and stays true until the view is recreated.
     */
    private boolean iscelToFra, isFraToCel, isFirstTime;
    private WeatherAsync weatherAsync;

    private TextView weaStatus;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivityPhone, or this cast throws ClassCastException.
        mainActivityPhone = (MainActivityPhone) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Null marks the fragment as detached; checkWeatherResponse checks this before showing its
        // alert.
        mainActivityPhone = null;
        // The request and its dialog end with the screen, so no result reaches a detached fragment.
        if (weatherAsync != null) {
            weatherAsync.cancel(true);
            weatherAsync.progressDialog.dismiss();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.weather_phone, container, false);
        // A recreated view fetches again, so the old days, rows and unit flags are dropped here.
        totalDaysList.clear();
        myValuesList.clear();
        iscelToFra = isFraToCel = isFirstTime = false;
        // The request starts only when attached and getConnection returns a non-empty string;
        // otherwise no data arrives, the list stays empty, and onClick ignores both buttons.
        if (mainActivityPhone !=null && !mainActivityPhone.getConnection(null).equalsIgnoreCase("")) {
            weatherAsync = new WeatherAsync(getActivity());
            // getArguments must be non-null here; a missing id skips execute, but the task still
            // exists, so onDetach can still cancel it.
            String propertyId = getArguments().getString("PROPERTY_ID_KEY");
            if (propertyId != null) {
                weatherAsync.execute(propertyId);
            }

        }

        day1 = (TextView) v.findViewById(R.id.day1);
        temp1 = (TextView) v.findViewById(R.id.temp_1);
        highLow1 = (TextView) v.findViewById(R.id.high_low);
        highLowPhone = (TextView) v.findViewById(R.id.highlow);
        icon1 = (ImageView) v.findViewById(R.id.today_weather_image);
        celToFra = (Button) v.findViewById(R.id.celToFra);
        FraToCel = (Button) v.findViewById(R.id.FraToCel);
        weaStatus=(TextView)v.findViewById(R.id.day1_status);
        // Custom fonts apply only when the constant is set, and the rows in getView repeat this
        // check.
        if (UCConstants.REQUIRED_CUSTOM_FONT) {
            FontUtils.setTextViewFont(day1, getActivity());
            FontUtils.setTextViewFont(temp1, getActivity());
            FontUtils.setTextViewFont(highLow1, getActivity());
            FontUtils.setTextViewFont(weaStatus, getActivity());
            FontUtils.setTextViewFont(highLowPhone, getActivity());
        }
        listView = (ListView) v.findViewById(R.id.wea_listview);

        celToFra.setOnClickListener(this);
        FraToCel.setOnClickListener(this);


        // Once the list is laid out, size each row so that the forecast fills its height
        ViewTreeObserver observer = listView.getViewTreeObserver();
        // The adapter is built only after layout, because the row height depends on the list's
        // measured height, which is zero before then.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int mHeight = listView.getHeight();
                // Six rows share the height, each less 1.2 dividers. Example: height 600 and
                // divider 5 give 600 / 6 - 6 = 94 pixels per row.
                int itemHeight = (int) ((mHeight / 6.0f) - (getResources().getDimension(R.dimen.devider_height_weather) * 1.2f));
                weatherAdapter = new WeatherAdapter(getActivity(), itemHeight);
                listView.setAdapter(weatherAdapter);
                // The listener is removed after its first call, so the adapter is built only once;
                // the older method name serves API 15 and below.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });


        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Runs checkWeatherResponse in the background and passes its text to parseWeatherResult on the
     * UI thread.
     */
    public class WeatherAsync extends AsyncTask<String, Void, String> {
        /**
         * The dialog cannot be cancelled, so it blocks the screen until onPostExecute, or the
         * fragment's detach, dismisses it, whether or not the request succeeded.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        public WeatherAsync(FragmentActivity activity) {
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Please wait...");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the first argument, the property id, is used.
            return checkWeatherResponse(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A null result means the request failed, and that failure has already posted a
            // timeout alert, so parsing is skipped.
            if (result != null) {
                parseWeatherResult(result);
            }
        }
    }


    /**
     * Runs on the background thread and returns the whole response body as text, or null if
     * anything throws.
     */
    private String checkWeatherResponse(String propertyId) {
        String responseString = null;
        try {
            HttpClient httpclient = UConnectUtils.getHttpclient();
            HttpGet httpGet = new HttpGet("http://rest.weather-service.example/cms/v1.0/weather?propertyId=" + propertyId);
            HttpResponse httpResponse = httpclient.execute(httpGet);
            responseString = EntityUtils.toString(httpResponse.getEntity());
        } catch (Exception e) {
            // The alert must be shown on the UI thread, so it is posted to the activity instead of
            // shown here.
            if(mainActivityPhone!=null){

            mainActivityPhone.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the fragment may detach between posting and running.
                    if (mainActivityPhone != null) {
                        UConnectUtils.showTimeoutAlert(mainActivityPhone);
                    }
                }
            });

        }
            Log.e(TAG, ">>> Exception:+ checkPlanCode(,,)" + e);
            e.printStackTrace();
        }
        return responseString;
    }

    /**
     * The first digit of the code picks a group and the full number picks within the 5xx and 8xx
     * groups; any non-null big selects the large drawable. Example: "511" takes case '5', and i =
     * 511 gives the w_600 icon.
     */
    public Drawable selectIcon(String iconString, String big) {
        Drawable d = null;
        // An empty string throws at charAt, and a non-numeric string throws at parseInt; neither
        // is caught here.
        char c = iconString.charAt(0);
        int i = Integer.parseInt(iconString);
        switch (c) {
            case '2':
                if (big != null)
                    d = getResources().getDrawable(R.drawable.w_200big);
                else
                    d = getResources().getDrawable(R.drawable.w_200);

                break;
            case '3':
                if (big != null)
                    d = getResources().getDrawable(R.drawable.w_300big);
                else
                    d = getResources().getDrawable(R.drawable.w_300);
                break;

            case '5':
                // Codes 500 to 504 and 520 to 522 share one icon.
                if (i >= 500 && i <= 504) {
                    if (big != null)
                        d = getResources().getDrawable(R.drawable.w_500big);
                    else
                        d = getResources().getDrawable(R.drawable.w_500);
                    break;

                } else if (i == 511) {
                    if (big != null)
                        d = getResources().getDrawable(R.drawable.w_600big);
                    else
                        d = getResources().getDrawable(R.drawable.w_600);
                    break;
                } else if (i >= 520 && i <= 522) {
                    if (big != null)
                        d = getResources().getDrawable(R.drawable.w_500big);
                    else
                        d = getResources().getDrawable(R.drawable.w_500);
                    break;
                }
                // Any other 5xx code reaches here with d still null, so the caller gets null.
                break;
            case '6':
                if (big != null)
                    d = getResources().getDrawable(R.drawable.w_600big);
                else
                    d = getResources().getDrawable(R.drawable.w_600);
                break;
            case '8':
                if (i == 800) {
                    if (big != null)
                        d = getResources().getDrawable(R.drawable.w_800big);
                    else
                        d = getResources().getDrawable(R.drawable.w_800);
                    break;
                } else if (i == 801) {
                    if (big != null)
                        d = getResources().getDrawable(R.drawable.w_801big);
                    else
                        d = getResources().getDrawable(R.drawable.w_801);
                    break;
                } else if (i == 802) {
                    if (big != null)
                        d = getResources().getDrawable(R.drawable.w_802big);
                    else
                        d = getResources().getDrawable(R.drawable.w_802);
                    break;
                } else if (i == 803) {
                    if (big != null)
                        d = getResources().getDrawable(R.drawable.w_803big);
                    else
                        d = getResources().getDrawable(R.drawable.w_803);
                    break;
                } else if (i == 804) {
                    // 804 reuses the 803 drawables.
                    if (big != null)
                        d = getResources().getDrawable(R.drawable.w_803big);
                    else
                        d = getResources().getDrawable(R.drawable.w_803);
                    break;
                }
                // 8xx codes above 804 return null.
                break;

            // Every first digit other than 2, 3, 5, 6 and 8 falls back to the 500 icon.
            default:
                Log.e(TAG, "Taking default icon for weather");
                if (big != null)
                    d = getResources().getDrawable(R.drawable.w_500big);
                else
                    d = getResources().getDrawable(R.drawable.w_500);
                break;
        }

        return d;
    }

    /**
     * Posts the refresh to the looper of the calling thread, which is the UI thread for both of
     * its callers, so it runs after the current work.
     */
    private void updateListView() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Before the layout listener runs there is no adapter; the adapter built later
                // reads myValuesList itself, so nothing is lost.
                if (weatherAdapter != null) {
                    weatherAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * One forecast day, with each value as the text received; only min and max have setters,
     * because the unit conversions rewrite them.
     */
    public class MyValues {
        String day;
        String temp;
        String minTemp;
        String maxTemp;
        String humidity;
        String cloudType;
        String url;

        public MyValues(String day, String temp, String minTemp,
                        String maxTemp, String humidity, String cloudType,
                        String url) {
            this.day = day;
            this.temp = temp;
            this.minTemp = minTemp;
            this.maxTemp = maxTemp;
            this.humidity = humidity;
            this.cloudType = cloudType;
            this.url = url;
        }

        public String getDay() {
            return day;
        }

        public String getTemp() {
            return temp;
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

    /**
     * Caches a row's four views so that findViewById runs once for each inflated row, not on every
     * bind.
     */
    static class ViewHolder {
        public TextView day, minMaxTemp, cloudeType;
        public ImageView icon;

    }

    /**
     * Passes no resource and no array to ArrayAdapter, and overrides the count and item methods so
     * that every row comes from myValuesList.
     */
    private class WeatherAdapter extends ArrayAdapter<MyValues> {

        private int itemHeight;

        public WeatherAdapter(Context context, int itemHeight) {
            super(context, 0);
            this.itemHeight = itemHeight;
        }

        @Override
        public int getCount() {
            // The count follows myValuesList, so notifyDataSetChanged shows rows added or
            // converted there.
            return myValuesList.size();
        }

        @Override
        public MyValues getItem(int position) {
            return myValuesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, because rows have no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final ViewHolder holder;
            // A new row gets its holder stored under VIEW_HOLDER_ID, and a recycled row reads it
            // back from the same key.
            if (convertView == null) {
                rowView = getActivity().getLayoutInflater().inflate(R.layout.weather_column_phone, parent, false);
                holder = new ViewHolder();
                holder.day = (TextView) rowView.findViewById(R.id.weather_day);
                holder.minMaxTemp = (TextView) rowView.findViewById(R.id.high_low_temp);
                holder.icon = (ImageView) rowView.findViewById(R.id.weather_image);
                holder.cloudeType = (TextView) rowView.findViewById(R.id.weather_status);
                rowView.setTag(R.id.VIEW_HOLDER_ID, holder);
            } else {
                holder = (ViewHolder) rowView.getTag(R.id.VIEW_HOLDER_ID);
            }
            if (rowView != null) {
                // Set on each bind so recycled rows also keep the height computed from the list.
                rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
                MyValues mv = myValuesList.get(position);
                if (mv != null) {
                    // The day must contain a comma, and the text after it a space, or the array
                    // indexing throws. Example: "Mon, Jan 5" yields "Mon Jan, 5".
                    String[] splitedOne = mv.getDay().split(",");
                    String[] splittedDay = splitedOne[1].trim().split(" ");
                    holder.day.setText(splitedOne[0] + " " + splittedDay[0] + ", " + splittedDay[1]);
                    holder.minMaxTemp.setText(mv.getMaxTemp() + "\u00B0/" + mv.getMinTemp() + "\u00B0");
                    holder.cloudeType.setText(mv.getCloudType());
                    // A null size picks the small drawable for rows.
                    Drawable selectedIcon = selectIcon(mv.getUrl(), null);
                    holder.icon.setImageDrawable(selectedIcon);
                    if (UCConstants.REQUIRED_CUSTOM_FONT) {
                        FontUtils.setTextViewFont(holder.day, getActivity());
                        FontUtils.setTextViewFont(holder.minMaxTemp, getActivity());
                        FontUtils.setTextViewFont(holder.cloudeType, getActivity());
                    }
                }
            }
            return rowView;
        }

    }

    /**
     * Both buttons do nothing without a current connection or before any forecast row exists; a
     * row existing also means the parser has set the header tags read by the conversions.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.celToFra:
                if (!CustomBroadcastReceiver.getCurrentConnection().equalsIgnoreCase("") && myValuesList != null && myValuesList.size() > 0) {
                    convertCelToFra();
                }
                break;

            case R.id.FraToCel:
                if (!CustomBroadcastReceiver.getCurrentConnection().equalsIgnoreCase("") && myValuesList != null && myValuesList.size() > 0) {
                    convertFraToCel();
                }
                break;

        }
    }

    /**
     * Converts the header and every row from Fahrenheit back to Celsius, starting from the values
     * held in the tags and rows.
     */
    private void convertFraToCel() {
        // Runs only after a Celsius-to-Fahrenheit conversion and not twice in a row, so the values
        // are converted only while they are in Fahrenheit.
        if (isFirstTime && !isFraToCel) {
            String temp = (String) temp1.getTag();
            float temparature = getFloatValue(temp);
            String newTemp = UConnectUtils.convertFahrenheitToCelsius(temparature);
            temp1.setText(newTemp + "\u00B0");
            temp1.setTag(newTemp);
            // The tag holds "max/min" as written by the parser or by the previous conversion, and
            // it is split back into its two numbers.
            String arr[] = ((String) highLow1.getTag()).split("/");
            String hTemp = UConnectUtils.convertFahrenheitToCelsius(getFloatValue(arr[0]));
            String lTemp = UConnectUtils.convertFahrenheitToCelsius(getFloatValue(arr[1]));
            highLow1.setText(hTemp + "\u00B0/" + lTemp + "\u00B0");
            highLow1.setTag(hTemp + "/" + lTemp);

            // Rows are changed in place, so the adapter shows the new values on its next bind.
            for (MyValues myv : myValuesList) {
                String maxT = UConnectUtils.convertFahrenheitToCelsius(getFloatValue(myv.getMaxTemp()));
                String minT = UConnectUtils.convertFahrenheitToCelsius(getFloatValue(myv.getMinTemp()));
                myv.setMaxTemp(maxT);
                myv.setMinTemp(minT);
            }
            // Setting the adapter again drops the rows already bound so they are built afresh with
            // the new values.
            if (myValuesList != null && myValuesList.size() > 0) {
                listView.setAdapter(weatherAdapter);
                updateListView();
            }
            // Clearing iscelToFra lets the Celsius-to-Fahrenheit button work again.
            isFraToCel = true;
            iscelToFra = false;
            celToFra.setBackgroundResource(R.drawable.f2);
            FraToCel.setBackgroundResource(R.drawable.c);
        }

    }

    /**
     * Converts the header and every row from Celsius to Fahrenheit; the values shown after parsing
     * are taken to be Celsius.
     */
    private void convertCelToFra() {

        // Blocks a second conversion of values that are already Fahrenheit.
        if (!iscelToFra) {
            String temp = (String) temp1.getTag();
            float temparature = getFloatValue(temp);
            String newTemp = UConnectUtils.convertCelsiusToFahrenheit(temparature);
            temp1.setText(newTemp + "\u00B0");
            temp1.setTag(newTemp);
            // Example: a tag of "20/12" splits into "20" and "12", which are converted one at a
            // time and written back joined by "/".
            String arr[] = ((String) highLow1.getTag()).split("/");
            String hTemp = UConnectUtils.convertCelsiusToFahrenheit(getFloatValue(arr[0]));
            String lTemp = UConnectUtils.convertCelsiusToFahrenheit(getFloatValue(arr[1]));
            highLow1.setText(hTemp + "\u00B0/" + lTemp + "\u00B0");
            highLow1.setTag(hTemp + "/" + lTemp);

            for (MyValues myv : myValuesList) {
                String maxT = UConnectUtils.convertCelsiusToFahrenheit(getFloatValue(myv.getMaxTemp()));
                String minT = UConnectUtils.convertCelsiusToFahrenheit(getFloatValue(myv.getMinTemp()));
                myv.setMaxTemp(maxT);
                myv.setMinTemp(minT);
            }
            if (myValuesList != null && myValuesList.size() > 0) {
                listView.setAdapter(weatherAdapter);
                updateListView();
            }
            // Setting isFirstTime here is what lets convertFraToCel run at all.
            iscelToFra = true;
            isFraToCel = false;
            isFirstTime = true;
            celToFra.setBackgroundResource(R.drawable.f);
            FraToCel.setBackgroundResource(R.drawable.c2);
        }

    }

    /**
     * Text that is not a number yields 0. Example: "12.5" gives 12.5, and "abc" gives 0.
     */
    private static float getFloatValue(String temp) {
        float f = 0.0f;
        try {
            f = Float.valueOf(temp);
        } catch (NumberFormatException e) {
            f = 0.0f;
        }
        return f;
    }

    /**
     * Expects "days" as an array of strings and "weather" as an array of the same order, where
     * weather[j] holds one object keyed by days[j]. Entry 0 fills the today header and later
     * entries become list rows. totalDaysList is cleared for each new view, so index j lines up
     * with the one parse of that view.
     */
    private void parseWeatherResult(String result) {
        try {
            // A top-level value that is not an object throws ClassCastException, which is caught
            // below.
            JSONObject object = (JSONObject) new JSONTokener(result).nextValue();
            JSONArray totalDays = object.getJSONArray("days");
            for (int i = 0; i < totalDays.length(); i++) {
                String s = (String) totalDays.get(i);
                totalDaysList.add(s);
            }
            String location = object.optString("location");
            JSONArray weatherArray = object.getJSONArray("weather");
            for (int j = 0; j < weatherArray.length(); j++) {
                JSONObject weatherForDay = weatherArray.getJSONObject(j);
                // The object inside weather[j] is looked up by the key at the same index of
                // "days".
                JSONObject dayObject = weatherForDay.optJSONObject(totalDaysList.get(j));
                String day = dayObject.optString("day");
                // Each row's temp is filled from maxTemp.
                String temp = dayObject.optString("maxTemp");
                String minTemp = dayObject.optString("minTemp");
                String maxTemp = dayObject.optString("maxTemp");
                String humidity = dayObject.optString("humidity");
                String cloudType = dayObject.optString("cloudType");
                String url = dayObject.optString("icon");
                // Only the first entry fills the header; its raw numbers go into the tags that the
                // conversions read.
                if (j == 0) {
                    day1.setText(day + " " + location);
                    temp1.setText(maxTemp + '\u00B0');
                    temp1.setTag(maxTemp);
                    highLow1.setText(maxTemp + '\u00B0' + "/" + minTemp + '\u00B0');
                    // "max/min" is the tag format that both conversion methods split on "/", as
                    // either number may hold a minus sign.
                    highLow1.setTag(maxTemp + "/" + minTemp);
                    weaStatus.setText(cloudType);
                    // Any non-null size argument selects the large drawables, so this literal only
                    // needs to be non-null.
                    Drawable d1 = selectIcon(url, "BigOne");
                    icon1.setImageDrawable(d1);
                } else {
                    // Rows keep the received text; a row's day text must hold a comma followed by
                    // two words, or getView throws when it splits it.
                    MyValues mv = new MyValues(day, temp, minTemp, maxTemp, humidity, cloudType, url);
                    myValuesList.add(mv);

                    // Each new row posts its own refresh, and all of them run after parsing ends.
                    updateListView();

                }
            }
        } catch (ClassCastException cce) {
            // A parse failure leaves any rows added before it in the list and shows no message.
            cce.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
