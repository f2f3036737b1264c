/*
 * Lists the exams sent by MainActivity in the "response" extra. It reads that JSON string's
 * "exams" array and passes it to ExamAdapter, which fills a vertical RecyclerView.
 */
package com.example.asus.samplelogin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.example.asus.sadraschool.R;
import com.example.asus.samplelogin.adapter.ExamAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_list);
        RecyclerView examListView = (RecyclerView) findViewById(R.id.rvExamList);
        String jsonResponse = getIntent().getStringExtra("response");
        try {
            JSONObject object = new JSONObject(jsonResponse);
            JSONArray examArray = object.getJSONArray("exams");
            ExamAdapter adapter = new ExamAdapter(this,examArray);
            examListView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
            examListView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
