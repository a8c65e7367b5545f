/*
 * Static helpers for an Android app. They cover connectivity and density checks, date
 * reformatting, reading an HTTP body and mapping it with Gson, a shared progress dialog, snackbars
 * and a styled alert, password rules, and the flows that end a session on forbidden or
 * unauthorized responses. getGenericResult reads through deserializeStream, and
 * buildQueryParameterURI builds on splitQuery. The failure handlers either show a snackbar or
 * clear stored credentials and restart at SplashActivity or AuthActivity. The only shared state is
 * the static dialog field: both progress methods replace it and dismissProgressDialog closes it.
 */
package it.ralsalor.cesenafc.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.SplashActivity;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.auth.AuthActivity;
import it.ralsalor.cesenafc.squads.Squad;
import it.ralsalor.cesenafc.squads.TeamSquad;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Utilities {

	/**
	 * Holds the dialog opened last by either progress method. It is never set back to null, so a
	 * later dismissProgressDialog call acts on the same, already closed instance.
	 */
	private static Dialog dialog;
	/**
	 * Log tag used by deserializeStream.
	 */
	private static final String TAG = "DeserializeResponse";

    /**
	 * Verify if internet connection is active
	 * @param c
	 * @return boolean
	 * */
	public static final boolean checkInternetConnection(Context c) 
	{
	    // getActiveNetworkInfo returns null when there is no default network, which is why the
	    // null check comes before isConnected.
	    ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    if (activeNetwork != null && activeNetwork.isConnected()) {
	    	// Only Wi-Fi and mobile count, so a connected network of any other type yields false.
	    	if ((activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
	                || (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
	    		return true;
	        }
	    }
	    return false;
	}
	
	/**This method converts dp unit to equivalent pixels, depending on device density. 
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A float value to represent px equivalent to dp depending on device density*/ 
    public static float convertDpToPixel(float dp){
        // The scale is densityDpi divided by DENSITY_DEFAULT (160). For example, 10 dp at 480 dpi
        // gives 10 * 3 = 30. The result is rounded to a whole number despite the float return
        // type, and it uses the system display metrics rather than those of a given context.
        return Math.round(dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }
	
	/**
	 * Delete local file
	 * @param filePath
	 * @return boolean
	 * */
	public static final boolean deleteLocalFile(String filePath) 
	{
		File file = new File(filePath);
		// File.delete reports failure, including a missing file, by returning false rather than
		// throwing.
		boolean deleted = file.delete();
		return deleted;
	}
	
	/**
	 * Reads the whole stream as text in the platform default charset and appends "\n" after every
	 * line, so a non-empty result always ends with a newline. The stream is not closed here;
	 * getGenericResult closes it. The full body is logged.
	 */
	public static String deserializeStream(InputStream s) throws Exception {
        StringBuffer jsonresponse = new StringBuffer();
        String line = "";

        /* Read the response. */
        BufferedReader rd = new BufferedReader(new InputStreamReader(s));
        while ((line = rd.readLine()) != null) {
            jsonresponse.append(line + "\n");
        }

        // An empty stream yields an empty string, which is only logged.
        if (jsonresponse.length() == 0)
            Log.i(TAG, "jsonresponse length zero");

        String json = jsonresponse.toString();
        Log.i(TAG, "jsonresponse " + json);
        return json;
    }
	
	/**
	 * Format date time string "yyyy-MM-dd'T'HH:mm:ss" to
	 * "dd/MM/yyyy"; returns null if it cannot be parsed
	 * @param str_date
	 * */
	public static final String formatLocalDateTime(String str_date)
	{
		// SimpleDateFormat.parse reads from the start of the text and ignores anything after the
		// seconds, such as fractions or a zone suffix. Both formats use the default time zone, so
		// the calendar day is kept.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// This initial Date is never used, because a failed parse returns null.
		Date date = new Date();
		try {
			date = sdf.parse(str_date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		
	    String formattedDate = new SimpleDateFormat("dd/MM/yyyy").format(date);
		
		return formattedDate;
	}
	
	/**
	 * Turns day/month/year text into year-month-day and returns null when parsing fails. Parsing
	 * is lenient by default, so day 32 of month 01 rolls over to day 1 of month 02.
	 */
	public static final String formatToDateTimeGlobal(String str_date){
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date date = new Date();

		try {
			date = sdf.parse(str_date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
		return formattedDate;
	}


	/**
	 * A 200 status is read from getInputStream and any other status from getErrorStream. The JSON
	 * text is then mapped to tClass with a default Gson. The result is null when the error stream
	 * is null, the body is empty, or mapping fails.
	 */
	public static <T> T getGenericResult(HttpURLConnection urlConnection,
                                         Class<T> tClass)
	{
		T res = null;
		
		try 
		{
			// getResponseCode performs the request; an IOException here reaches the outer catch,
			// which returns null.
			InputStream httpResult = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ? urlConnection
	                .getInputStream() : urlConnection.getErrorStream();
	                
			if (httpResult != null) 
			{
				try 
				{
					String responseStringBuffer = Utilities.deserializeStream(httpResult);
					GsonBuilder builder_result = new GsonBuilder();
					Gson gson_result = builder_result.create();
					res = gson_result.fromJson(responseStringBuffer, tClass);
					Log.i("getGenericResult", "GSON CONVERT OK");
				}
				catch(Exception e)
				{
					Log.i("getGenericResult", e.toString());
				}
				finally 
				{
					// The finally block closes the stream and disconnects after both success and a
					// mapping failure. If close throws, the outer catch returns null even when
					// mapping succeeded.
					if (httpResult != null) 
						httpResult.close();
					if (urlConnection != null) 
						urlConnection.disconnect();
				}
			}
			else if (urlConnection != null)
				urlConnection.disconnect();
		}
		catch (Exception e) 
		{
			Log.i("getGenericResult", e.toString());
			return null;
		}
		return res;
	}
	
	public static String getHostFromUrl(String url)
	{	
		try
		{
			// Only the host part of a well-formed URL is returned; text that URL cannot parse
			// comes back unchanged.
			URL u = new URL(url);
			return u.getHost();
		}
		catch(Exception e)
		{
			return url;
		}
	}

	public static void getSnackbarGenericError(final Context c, RelativeLayout containerSnackBar)
	{
		// Shows an error-type snackbar with the info title and the oops message; the trailing 0 is
		// passed through to CesenaSnackbar.make.
		CesenaSnackbar cs = CesenaSnackbar.make(containerSnackBar, "popupType_ERROR", c.getString(R.string.info), c.getString(R.string.oops), 0);
		cs.show();
	}

	public static int getStatusBarHeight(Context c){
		int result = 0;
		Resources myResources = c.getResources();
		// getIdentifier returns 0 when the platform dimension is missing. The else branch then
		// estimates 24 dp from API 23 and 25 dp before, times density, rounded up. For example,
		// density 2.75 with 24 dp gives ceil(66.0) = 66 px.
		int resourceId = myResources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
			result = myResources.getDimensionPixelSize(resourceId);
        } else {
			float density = myResources.getDisplayMetrics().density;
			int heightDp = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
					? 24 : 25;
			result = (int)Math.ceil(heightDp * density);
        }
        return result;
	}
	
	public static void setStatusBarColor(final AppCompatActivity activity, int color)
	{	
		// Window.setStatusBarColor exists only from API 21, so earlier versions keep their bar
		// color.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			activity.getWindow().setStatusBarColor(color);
	}
	
	
	/**
	 * Neither back nor an outside touch can close this dialog, so every caller must end it with
	 * dismissProgressDialog.
	 */
	public static void showProgressDialog(Context c)
	{
		// Only one reference is kept: an earlier dialog still showing is closed first.
		dismissProgressDialog(c);
		dialog = new Dialog(c);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(View.inflate(c,R.layout.cesena_progressdialog, null));
		dialog.findViewById(R.id.progressBar).setVisibility(View.VISIBLE); 
		// The transparent window background leaves only the inflated layout visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}

	/**
	 * Works like showProgressDialog with the news layout. Both methods share the static field, so
	 * one dismiss call closes whichever dialog was shown last.
	 */
	public static void showProgressNewsDialog(Context c){
		dismissProgressDialog(c);
		dialog = new Dialog(c);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(View.inflate(c,R.layout.cesena_news_progressdialog, null));
		dialog.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static void dismissProgressDialog(final Context c)
	{
		if (dialog != null){
			// cancel is called before dismiss; cancel would also notify a cancel listener, though
			// none is set here.
			dialog.cancel();
			dialog.dismiss();
		}
		
	}

	/**
	 * Decodes each key and value as UTF-8 into insertion-ordered pairs. A repeated key keeps its
	 * first position but takes the later value: "a=1&b=x%20y&a=2" gives {a=2, b="x y"}. A URL with
	 * no query, or a pair without "=", raises an exception, which buildQueryParameterURI catches.
	 */
	public static Map<String,String> splitQuery(URL url) throws UnsupportedEncodingException
	{
	    Map<String, String> query_pairs = new LinkedHashMap<String, String>();
	    String query = url.getQuery();
	    String[] pairs = query.split("&");
	    for (String pair : pairs)
	    {
	        int idx = pair.indexOf("=");
	        query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
	    }
	    return query_pairs;
	}
	
	/**
	 * splitQuery finishes before the loop starts, so an exception there adds no parameters. The
	 * builder re-encodes each decoded pair as it appends it.
	 */
	public static void buildQueryParameterURI(Uri.Builder uri, URL url)
	{
		try 
		{
			for (Map.Entry<String, String> entry : splitQuery(url).entrySet())
			{ 
			    uri.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * popupType is passed through as given, for example "popupType_ERROR".
	 */
	public static void showSnackbarCustom(final Context ctx, String popupType, String message, RelativeLayout containerSnackBar){
		CesenaSnackbar cs = CesenaSnackbar.make(containerSnackBar, popupType, ctx.getString(R.string.info), message, 0);
		cs.show();
	}


	public static final boolean isValidEmail(CharSequence target) {
		// Null or empty input returns false before the pattern is tried.
		return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}



	/**
	 * The alert is restyled after show(), because its window, message view and buttons exist only
	 * then. Width is 80% of the screen using integer division first: 1080 px gives 10 * 80 = 864,
	 * and 1079 px gives 800.
	 */
	public static void createAndShowAlertDialog(final AppCompatActivity activity, String title, String msg, String btnText, final boolean mustCloseActivity){

		 TextView tv = new TextView(activity);
		 tv.setText(title);
		 tv.setGravity(Gravity.CENTER_HORIZONTAL);
		 tv.setTextSize(18);
		 tv.setTextColor(ContextCompat.getColor(activity,R.color.black));
		 tv.setTypeface(Utilities.getGothamFontRegular(activity));


		 AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.CustomAlertDialog);
		 builder.setCustomTitle(tv);
		 builder.setMessage(msg);
		 builder.setCancelable(true);
		 builder.setNeutralButton(btnText, new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 dialog.cancel();
			 }
		 });

		 final AlertDialog adAlert = builder.create();
		 adAlert.show();
		 
		 DisplayMetrics displayMetrics = new DisplayMetrics();
		 activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		 WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

		 // Copies the current window attributes so that only the width changes.
		 lp.copyFrom(adAlert.getWindow().getAttributes());

		 lp.width = displayMetrics.widthPixels /100 * 80;
		 adAlert.getWindow().setAttributes(lp);


		 // android.R.id.message is the platform's message view; it is null-checked in case the
		 // lookup finds nothing.
		 TextView txtMsg = (TextView)adAlert.findViewById(android.R.id.message);
		 if (txtMsg != null){
			 txtMsg.setGravity(Gravity.CENTER);
			 txtMsg.setTypeface(Utilities.getGothamFontRegular(activity));
		 }


		 LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		 // These margins are raw pixels, not dp.
		 lpTitle.setMargins(20, 40, 20, 0);
	 	tv.setLayoutParams(lpTitle);

		 //custom button
		 Button btn_ok = adAlert.getButton(DialogInterface.BUTTON_NEUTRAL);
		 if (btn_ok != null){
			 LinearLayout.LayoutParams lpButton = (LinearLayout.LayoutParams)btn_ok.getLayoutParams();
			 lpButton.setMargins(20, 0, 20, 0);
			 lpButton.gravity =  Gravity.CENTER;

			 btn_ok.setLayoutParams(lpButton);
			 btn_ok.setTypeface(Utilities.getGothamFontBold(activity));
			 btn_ok.setTextSize(18);

			 // Centers the button bar and hides its child at index 1.
			 LinearLayout l = (LinearLayout) btn_ok.getParent();
			 l.setGravity(Gravity.CENTER_HORIZONTAL);
			 l.getChildAt(1).setVisibility(View.GONE);
		 }

		// Replacing the button's click listener supersedes the builder's one. A tap therefore
		// dismisses the alert, and when mustCloseActivity is true it also finishes the activity.
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adAlert.dismiss();
				if (mustCloseActivity)
					activity.finish();
			}
		});

	}

	public static Typeface getGothamFontRegular(AppCompatActivity context){
		// Each call loads the font from assets again; nothing is cached.
		Typeface typeface = Typeface.createFromAsset(context.getAssets(),"fonts/GothamRegular.ttf");
		return typeface;
	}

	public static Typeface getGothamFontBold(AppCompatActivity context){
		Typeface typeface = Typeface.createFromAsset(context.getAssets(),"fonts/GothamBold.otf");
		return typeface;

	}

	public static Typeface getGothamFontBook(AppCompatActivity context){
		Typeface typeface = Typeface.createFromAsset(context.getAssets(),"fonts/GothamBook.otf");
		return typeface;
	}

	public static void setErrorStyleFormControl(Context ctxt, GothamBookEditText et){
		if (et != null){
			// mutate gives this field its own drawable, so the red SRC_ATOP tint does not reach
			// other views sharing that background. A null field is ignored.
			et.getBackground().mutate().setColorFilter(ctxt.getResources().getColor( R.color.brick_red ), PorterDuff.Mode.SRC_ATOP );
		}
	}

	/**
	 * Sets the white tint now and again on every text change. Each call adds another watcher, so
	 * repeated calls on one field stack listeners.
	 */
	public static void restoreDefaultStyleEditTextLogin(final Context ctxt, final GothamBookEditText et) {
		et.getBackground().mutate().setColorFilter(ctxt.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				et.getBackground().mutate().setColorFilter(ctxt.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	public static String getDeviceLanguage(){
		// Returns the default locale's language code, for example "it".
		return Locale.getDefault().getLanguage();
	}

	public static String getTimeZone(){
		// Returns the default zone ID, or an empty string if the lookup throws.
		String tz  = "";
		try {
			tz = TimeZone.getDefault().getID();
		} catch (Exception e) {

		}
		return tz;
	}

	/**
	 * Rules are checked in order: empty, under 6 characters, over 32, then at least one digit and
	 * one uppercase letter. The first failure sets the message and returns. "abc123" fails only
	 * the last rule, while "Abc123" is valid.
	 */
	public static Validation isValidPassword(Context ctxt, String Password){
		Validation v = new Validation();
		v.setValid(true);

		// Must not be empty.
		// Length between 6 and 32 chars.
		// including upper case and numbers

		if (TextUtils.isEmpty(Password)){
			v.setValid(false);
			v.setErrorMessage(ctxt.getResources().getString(R.string.password_mandatory));
			return v;
		}

		if (Password.length() < 6){
			v.setValid(false);
			v.setErrorMessage(ctxt.getResources().getString(R.string.password_too_short));
			return v;
		}

		if (Password.length() > 32){
			v.setValid(false);
			v.setErrorMessage(ctxt.getResources().getString(R.string.password_too_long));
			return v;
		}
		boolean containUpper = false;
		boolean containDigit = false;
		for (int i = 0; i < Password.length(); i++) {
			char c = Password.charAt(i);

			// isDigit and isUpperCase also accept non-ASCII digits and capitals.
			if (Character.isDigit(c)){
				containDigit = true;
			} else if (Character.isUpperCase(c)){
				containUpper = true;
			}
		}

		if (!containUpper || !containDigit){
			v.setValid(false);
			v.setErrorMessage(ctxt.getResources().getString(R.string.password_need_number_and_capitalletter));
			return v;
		}

		return v;
	}

	public static void showSnackbarInternetConnectionError(final Context ctx, RelativeLayout containerSnackBar)
	{
		CesenaSnackbar cs = CesenaSnackbar.make(containerSnackBar, "popupType_ERROR", ctx.getString(R.string.info), ctx.getString(R.string.no_internet_connection), 0);
		cs.show();
	}

	/**
	 * A null response, a missing error object, or an empty message shows the generic snackbar. A
	 * non-empty message shows the error string resource in an error-type snackbar.
	 */
	public static <T> void onFailureAction(Context ctx, Response<T> response, RelativeLayout containerSnackBar ){
		if (response != null) {
			if (response.getResponseError() != null){
				String errorMsg = response.getResponseError().getMessage();
				if (errorMsg == null || errorMsg.isEmpty())
					getSnackbarGenericError(ctx, containerSnackBar);
				else
					Utilities.showSnackbarCustom(ctx, "popupType_ERROR", ctx.getResources().getString(R.string.error), containerSnackBar);
			}
			else
				getSnackbarGenericError(ctx, containerSnackBar);
		} else {
			getSnackbarGenericError(ctx, containerSnackBar);
		}
	}

	/**
	 * ctx must be an AppCompatActivity, or the cast throws ClassCastException. The method then
	 * finishes it and starts SplashActivity with popupType and the trial-expired message as
	 * extras.
	 */
	public static void onForbiddenAction(Context ctx){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edt = settings.edit();
		edt.putString("accessToken", "");
		edt.putString("refreshToken", "");
		edt.putString("tokenType", "");
		edt.putString("password", "");
		// commit writes synchronously, so the blanked tokens and password are stored before the
		// next activity starts.
		edt.commit();

		Preferences.clearFacebookPrefs(ctx);

		((AppCompatActivity)ctx).finish();
		Bundle b = new Bundle();
		b.putString("popupType","popupType_ERROR");
		b.putString("popupMessage",ctx.getResources().getString(R.string.trial_expired));
		Intent intent = new Intent(ctx,SplashActivity.class);
		intent.putExtras(b);
		ctx.startActivity(intent);
	}

	/**
	 * Clears all preferences first. Only the exact auth error "privacy not accepted" opens
	 * AuthActivity without popup extras; every other case, including a null response or no auth
	 * error, goes to onUnauthorizedAction.
	 */
	public static <T> void onUnauthorizedResponse(Context ctx, Response<T> response, SharedPreferences settings){
		Preferences.clearAllPreferences(ctx);
		if (response != null){
			if (response.getAuthError() != null){
				String authError = response.getAuthError().getError();
				if (authError.equals("privacy not accepted")){
					Intent intent = new Intent(ctx,AuthActivity.class);
					// NEW_TASK together with CLEAR_TASK removes the task's existing activities, so
					// back does not return to them.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					ctx.startActivity(intent);
					((AppCompatActivity)ctx).finish();
				} else {
					onUnauthorizedAction(ctx);
				}
			} else {
				onUnauthorizedAction(ctx);
			}
		} else {
			onUnauthorizedAction(ctx);
		}
	}

	/**
	 * Clears auth preferences, logs out of Facebook, finishes the activity and opens AuthActivity
	 * in a fresh task carrying an unauthorized error popup.
	 */
	public static void onUnauthorizedAction(Context ctx){
		Preferences.clearAuthPreferences(ctx);
		_facebookLogout(ctx);
		((AppCompatActivity)ctx).finish();
		Bundle b = new Bundle();
		b.putString("popupType","popupType_ERROR");
		b.putString("popupMessage",ctx.getString(R.string.unauthorized));
		Intent intent = new Intent(ctx,AuthActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtras(b);
		ctx.startActivity(intent);
	}

	public static void _facebookLogout(Context ctx){

		try {
			// Facebook prefs are cleared and logOut called only when both a token and a profile
			// exist. Exceptions are ignored so the unauthorized flow continues.
			if(AccessToken.getCurrentAccessToken() != null && (Profile.getCurrentProfile() != null)) {
				Preferences.clearFacebookPrefs(ctx);
				LoginManager.getInstance().logOut();
			}
		} catch (Exception e) {
		}
	}

	public static byte[] getByteFromBitmap(Bitmap bitmap){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Compresses as JPEG at quality 100; JPEG has no alpha channel, so transparency is lost.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Returns an empty string when no squad is stored or the stored text maps to null.
	 */
	public static String getCurrentSquadId(Context ctx){
		String squadId = "";
		GsonBuilder builder = new GsonBuilder();
		Gson gson = builder.create();
		Squad squad = null;
		String currentSquad = Preferences.getCurrentSquad(ctx);
		if (currentSquad != null){
			squad = gson.fromJson(currentSquad, new TypeToken<Squad>() {}.getType());
		}
		if (squad != null)
			squadId = squad.getSquadId();
		return squadId;
	}

	/**
	 * Returns null when no team is stored or the stored text maps to null.
	 */
	public static TeamSquad getCurrentSquadTeam(Context ctx){
		GsonBuilder builder = new GsonBuilder();
		Gson gson = builder.create();
		TeamSquad currentTeam = null;
		String cTeam = Preferences.getCurrentTeam(ctx);
		if (cTeam != null){
			currentTeam = gson.fromJson(cTeam, new TypeToken<TeamSquad>() {}.getType());
		}
		return currentTeam;
	}
}
