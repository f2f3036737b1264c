/*
 * Shows a list of exams from a JSONArray as cards and lets the user check or start each one. Each
 * card shows the Persian start and finish dates and a colour based on how much time remains.
 * Tapping a card calls checkExamStatus, which posts an "exam" request; the answer shows a
 * countdown toast, opens ExamActivity, or asks whether to start. Confirming the start calls
 * registerStudent, which posts "insertStudentEntry" and then checks the status again. Both
 * requests send the session's uid and temp_key, and each successful reply stores the new temp_key
 * that the next request sends. A single progress dialog is shared by both requests.
 */
package com.example.asus.samplelogin.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.example.asus.sadraschool.R;
import com.example.asus.samplelogin.activity.ExamActivity;
import com.example.asus.samplelogin.activity.LoginActivity;
import com.example.asus.samplelogin.app.ApiUrls;
import com.example.asus.samplelogin.app.AppController;
import com.example.asus.samplelogin.app.StringRequest;
import com.example.asus.samplelogin.util.FontHelper;
import com.example.asus.samplelogin.util.PersianCalendar;
import com.example.asus.samplelogin.util.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw RecyclerView.Adapter; onBindViewHolder casts each holder to ExamViewHolder, the only holder
 * type buildViewHolder creates.
 */
public class ExamAdapter extends RecyclerView.Adapter{
	private Context context;
	/**
	 * Each element is an object read for exam_datetime, exam_finishtime, exam_name,
	 * exam_time_minute, remainingTime and exam_id, and the adapter position indexes it directly.
	 */
	private JSONArray exams;
	private SessionManager session;
	/**
	 * One dialog is shared by both requests; it is not cancelable, so the user cannot dismiss it
	 * while a request is pending.
	 */
	private ProgressDialog progressDialog;

	public ExamAdapter(Context context, JSONArray exams) {
		super();
		this.context = context;
		this.exams = exams;
		session = new SessionManager(context);
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(
				context.getResources().getString(R.string.loading));
	}

	/**
	 * The isShowing check stops a second request, such as from a double tap, from calling show on
	 * a dialog that is already visible.
	 */
	private void showProgress(){
		if(!progressDialog.isShowing())
			progressDialog.show();
	}

	private void hideProgress(){
		if(progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * Posts the insertStudentEntry call; on success it stores the returned key and runs the status
	 * check again with the new key. If the reply has error true, or the JSON fails to parse, only
	 * the dialog is hidden.
	 */
	private void registerStudent(final int examId){
		showProgress();
		StringRequest strReq = new StringRequest(Request.Method.POST,
				ApiUrls.insertFunctionsUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				hideProgress();
				Log.i("MyAppTag", "onResponse: " +response);
				try {
					JSONObject jObj = new JSONObject(response);
					boolean error = jObj.getBoolean("error");
					if (!error){
						// The key must be stored before checkExamStatus runs, because that
						// request's getParams reads it back from the session.
						session.setTempKey(jObj.getString("temp_key"));
						checkExamStatus(examId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgress();
				Log.i("MyAppTag", "onErrorResponse: "+ error.toString());
			}
		}
		){

			@Override
			protected Map<String, String> getParams() {
				// These map entries are the POST fields; uid and temp_key come from the session
				// rather than being passed in.
				Map<String, String> params = new HashMap<String, String>();
				params.put("function", "insertStudentEntry");
				params.put("exam_id", examId+"");
				params.put("uid", session.getUid());
				params.put("temp_key", session.getTempKey());
				return params;
			}

		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, "req_login");
	}

	/**
	 * Only the positive button leads to registerStudent; the negative button has an empty handler,
	 * so the dialog simply closes.
	 */
	private void showStartDialog(final int examId){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		// Setting the question text
		alertDialog.setMessage("آیا مایل به شروع آزمون هستید ؟");

		// Setting "start exam" button
		alertDialog.setPositiveButton("شروع آزمون",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						registerStudent(examId);
					}
				});

		// Setting "no" button
		alertDialog.setNegativeButton("خیر",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Clears both session values before opening LoginActivity and finishing this screen. The cast
	 * requires the adapter's context to be an Activity; any other context throws
	 * ClassCastException here.
	 */
	private void logout(){
	    session.setTempKey("");
	    session.setUid("");
		Activity activity = (Activity)context;
		Intent intent = new Intent(activity, LoginActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Asks the server for this exam's state and chooses among three outcomes: a countdown toast,
	 * opening the exam, or the start dialog. If the error flag is set, the reply is checked for a
	 * logout signal instead.
	 */
	private void checkExamStatus(final int examId){
		showProgress();
		StringRequest strReq = new StringRequest(Request.Method.POST,
				ApiUrls.getFunctionsUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.i("MyAppTag", "onResponse: " + response);
				hideProgress();
				try {
					JSONObject jObj = new JSONObject(response);
					boolean error = jObj.getBoolean("error");

					// Check for error node in json
					if (!error) {
						session.setTempKey(jObj.getString("temp_key"));

						// Negative values are seconds until the start. For example, -3725 becomes
						// 3725, giving hour 1, minute (3725-3600)/60 = 2 and second 3725-3600-120
						// = 5, so the toast reads 1 hour, 2 minutes and 5 seconds.
						int remainingTime = jObj.getInt("remaining_time");
						// a negative value is the time left until the exam starts
						if(remainingTime < 0){
							remainingTime *= -1;
							int hour = remainingTime / 3600;
							int minute = (remainingTime - 3600*hour) / 60;
							int second = remainingTime - 3600*hour - 60*minute;
							String time = hour + " ساعت و " + minute + " دقیقه" +
								" و " + second + " ثانیه";
							Toast.makeText(context,
									"تا شروع آزمون " + time + " باقیمانده است.",
									Toast.LENGTH_LONG).show();
							// Returning here skips the is_start check, so an exam that has not
							// begun can never open or show the start dialog.
							return;
						}

						//check is_start
						if(jObj.getBoolean("is_start")){
							//is start --> start exam
							Log.i("MyAppTag", "isStart: true");
							Intent intent = new Intent(context, ExamActivity.class);
							// The whole raw reply is passed on, so ExamActivity gets the exam data
							// from this same response.
							intent.putExtra("response", response);
							context.startActivity(intent);
						}
						else{
							Log.i("MyAppTag", "isStart: false");
							showStartDialog(examId);
						}
					} else {
						// Only error_msg "1" logs the user out; any other error message leaves the
						// screen unchanged.
						if(jObj.getString("error_msg").equals("1"))
							logout();
					}
				} catch (JSONException e) {
					// JSON error
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("MyAppTag", "onErrorResponse: " + error.toString());
				hideProgress();
			}
		}
		){

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("function", "exam");
				params.put("exam_id", examId+"");
				params.put("uid", session.getUid());
				params.put("temp_key", session.getTempKey());

				return params;
			}

		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, "req_login");
	}

	@Override
	public int getItemCount() {
		// The count follows the length of the array given to the constructor.
		return exams.length();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return buildViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindExamItem((ExamViewHolder) viewHolder, position);
	}

	/**
	 * Fills and shows a full-width popup under the long-pressed card, with the name, the "from"
	 * and "to" texts and the duration.
	 */
	public void showExamInfoPopup(View v, String examName, String examDate, String examFinish, String examTime) {
		PopupWindow popUp = new PopupWindow(context);

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View popupView = layoutInflater.inflate(R.layout.exam_info_popup, null);
		TextView txtName = (TextView)popupView.findViewById(R.id.txtExamName);
		TextView txtDate = (TextView)popupView.findViewById(R.id.txtExamDate);
		TextView txtFinish = (TextView)popupView.findViewById(R.id.txtExamFinish);
		TextView txtTime = (TextView)popupView.findViewById(R.id.txtExamTime);

		txtName.setText(examName);
		txtDate.setText(examDate);
		txtFinish.setText(examFinish);
		txtTime.setText(examTime);

		txtName.setTypeface(FontHelper.getTypeface(context));
		txtDate.setTypeface(FontHelper.getTypeface(context));
		txtFinish.setTypeface(FontHelper.getTypeface(context));
		txtTime.setTypeface(FontHelper.getTypeface(context));

		popUp.setContentView(popupView);
		popUp.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		popUp.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);

		// Outside-touchable plus focusable lets a tap outside the popup close it; the transparent
		// background drawable is set along with them.
		popUp.setOutsideTouchable(true);
		popUp.setFocusable(true);
		popUp.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		//display the popup
		popUp.showAsDropDown(v);
	}

	/**
	 * Converts the exam's start and finish into Persian date strings and 24-hour times, then
	 * chooses the card's text and background from remainingTime. It also attaches the long-press
	 * and click handlers.
	 */
	public void bindExamItem( ExamViewHolder viewHolder, int position){
		try {

			// Both timestamps must match this pattern, such as "yyyy-MM-dd HH:mm:ss" with
			// zero-padded fields; otherwise parse throws and the ParseException catch below is
			// reached.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JSONObject jsonObject = exams.getJSONObject(position);

			String start = jsonObject.getString("exam_datetime");
			String finish = jsonObject.getString("exam_finishtime");
			final String name = jsonObject.getString("exam_name");
			final String time = jsonObject.getString("exam_time_minute") + " دقیقه";

			viewHolder.timeDetail.setTypeface(FontHelper.getTypeface(context));
			viewHolder.dayDetail.setTypeface(FontHelper.getTypeface(context));
			viewHolder.examTitle.setTypeface(FontHelper.getTypeface(context));


			Date startDate = fmt.parse(start);
			Date finishDate = fmt.parse(finish);
			Calendar calStart = new GregorianCalendar();
			Calendar calFinish = new GregorianCalendar();
			calStart.setTime(startDate);
			calFinish.setTime(finishDate);
			int startYear = calStart.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so 1 is added to pass months numbered 1 to 12 to
			// gregorianToPersian.
			int startMonth = calStart.get(Calendar.MONTH) + 1;
			int startDay = calStart.get(Calendar.DAY_OF_MONTH);
			int finishYear = calFinish.get(Calendar.YEAR);
			int finishMonth = calFinish.get(Calendar.MONTH) + 1;
			int finishDay = calFinish.get(Calendar.DAY_OF_MONTH);
			int[] persianStart = PersianCalendar.gregorianToPersian(startYear, startMonth, startDay);
			int[] persianFinish = PersianCalendar.gregorianToPersian(finishYear, finishMonth, finishDay);
			// Index 2 is printed first, then the month name for index 1, then the last two digits
			// of index 0. For example, 1399 prints as 99 and 1405 as 05.
			final String startStr = persianStart[2] + " " + PersianCalendar.getMonthName(persianStart[1]) + " " + String.valueOf(persianStart[0]).substring(2);
			final String finishStr = persianFinish[2] + " " + PersianCalendar.getMonthName(persianFinish[1]) + " " + String.valueOf(persianFinish[0]).substring(2);
			// Calendar.HOUR_OF_DAY is the 24-hour clock and minutes are padded, so 14:05 prints as
			// "14:05".
			final String startTime = calStart.get(Calendar.HOUR_OF_DAY) + ":" + (calStart.get(Calendar.MINUTE) < 10 ? "0" : "") + calStart.get(Calendar.MINUTE);
			final String finishTime = calFinish.get(Calendar.HOUR_OF_DAY) + ":" + (calFinish.get(Calendar.MINUTE) < 10 ? "0" : "") + calFinish.get(Calendar.MINUTE);


			viewHolder.examTitle.setText(name);
			// This list uses the key "remainingTime", while the status reply uses
			// "remaining_time". Zero means the exam is over, a negative value means it has not
			// started (showing the start date and time), and a positive value means it is running
			// (showing the finish time). The last two cases share the in_process_exam background.
			final int remainingTime = jsonObject.getInt("remainingTime");
			if(remainingTime == 0){
				viewHolder.dayDetail.setText(startStr);
				viewHolder.timeDetail.setText("آزمون پایان یافته است");
				viewHolder.card.setBackgroundResource(R.drawable.endless_exam);
			}
			else if(remainingTime < 0) {
				viewHolder.dayDetail.setText(startStr);
				viewHolder.timeDetail.setText("ساعت " + startTime);
				viewHolder.card.setBackgroundResource(R.drawable.in_process_exam);
			}
			else{
				viewHolder.dayDetail.setText("در حال برگزاری");
				viewHolder.timeDetail.setText("تا ساعت " + finishTime);
				viewHolder.card.setBackgroundResource(R.drawable.in_process_exam);
			}

			viewHolder.card.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showExamInfoPopup(v, name, "از " + startStr + " ساعت " + startTime,
							"تا " + finishStr + " ساعت " + finishTime, time);
					// Returning true consumes the long press, so releasing the finger doesn't also
					// fire the click listener and start a status check.
					return true;
				}
			});

			// Each bind sets new listeners on the card, replacing those left from the item a
			// recycled holder showed before, so clicks use this position's exam_id.
			final int examId = jsonObject.getInt("exam_id");
			viewHolder.card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkExamStatus(examId);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public ExamViewHolder buildViewHolder(ViewGroup viewGroup, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The view is inflated against the parent for layout params, but attachToRoot is false
		// because RecyclerView attaches item views itself.
		View view = inflater.inflate(R.layout.rv_exam_list, viewGroup, false);
		return new ExamViewHolder(view);
	}

	/**
	 * Looks up the card and its three text views once, so each bind can set them without searching
	 * the layout again.
	 */
	public class ExamViewHolder extends RecyclerView.ViewHolder{
		CardView card;
		TextView dayDetail, examTitle, timeDetail;

		public ExamViewHolder(View itemView) {
			super(itemView);

			card = (CardView)itemView.findViewById(R.id.crdGoToExam);
			dayDetail                = (TextView)itemView.findViewById(R.id.txtExamDayDetail);
			examTitle                = (TextView)itemView.findViewById(R.id.txtExamTitle);
			timeDetail               = (TextView)itemView.findViewById(R.id.txtExamTimeDetail);
		}
	}
}
