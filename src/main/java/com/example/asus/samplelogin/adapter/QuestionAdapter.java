/*
 * Shows one question image per row, where each entry of the JSONArray is a server path to an
 * image. A bind first checks that the path maps inside the download directory, then
 * verifyCachedImage decides whether the cached copy can be used, on a worker thread when a file
 * exists. A usable copy goes straight to BitmapLoader; otherwise FileDownloader fetches it with
 * percent updates and BitmapLoader runs once the byte count reaches the maximum. Bitmaps reach the
 * view through AppController.mainHandler, and each update is dropped if the holder has since been
 * recycled for another position. The static counters downloadedCount and failedCount are shared by
 * all adapter instances.
 */
package com.example.asus.samplelogin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.example.asus.sadraschool.R;
import com.example.asus.samplelogin.app.ApiUrls;
import com.example.asus.samplelogin.app.AppController;
import com.example.asus.samplelogin.util.BitmapListener;
import com.example.asus.samplelogin.util.BitmapLoader;
import com.example.asus.samplelogin.util.FileDownloader;
import com.example.asus.samplelogin.util.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class QuestionAdapter extends RecyclerView.Adapter {
    private Context context;
    private JSONArray questions;
    /**
     * downloadedCount counts decodes after a fresh download, including those whose holder was
     * recycled; failedCount counts missing files and size mismatches. Being static, both keep
     * counting across adapters.
     */
    public static volatile int downloadedCount=0,failedCount=0;
    public QuestionAdapter(Context context, JSONArray questions){
        this.context = context;
        this.questions = questions;
    }



    @Override
    public int getItemCount() {
        return questions.length();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createQuestionHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindQuestion((QuestionViewHolder)holder,position);
    }
    public void bindQuestion(final QuestionViewHolder holder, final int position){
        // Reset because a recycled holder may have had the text hidden by an earlier bind.
        holder.percentText.setVisibility(View.VISIBLE);
        try {
            final String path=questions.getString(position);
            // The local path is the download directory plus the server path with every "uploads"
            // removed, e.g. "uploads/q/7.jpg" becomes internalDownloadDir + "/q/7.jpg"; a path
            // that resolves outside that directory is neither read nor downloaded.
            if(!isInsideDownloadDir(AppController.internalDownloadDir+path.replace("uploads",""))){
                holder.percentText.setText("خطا در نمایش تصویر");
                return;
            }
            // onResult runs on the calling thread when the file is missing and on the worker
            // thread otherwise, so this callback changes no views directly.
            verifyCachedImage(path, new LoadCallback() {
                @Override
                public void onResult(boolean isValid) {
                    if(isValid){
                        Log.i("MyAppTag", "isExists: "+isValid);
                        BitmapLoader.enqueue(path, new BitmapListener() {
                            @Override
                            public void onBitmapLoaded(final Bitmap bitmap) {

                                AppController.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // A holder recycled for another question meanwhile is left
                                        // alone. The text is hidden first and shown again with the
                                        // error text if decoding gave no bitmap.
                                        if(holder.getAdapterPosition()!=position)return;
                                        holder.percentText.setVisibility(View.GONE);
                                        if(bitmap==null){
                                            holder.percentText.setVisibility(View.VISIBLE);
                                            holder.percentText.setText("خطا در نمایش تصویر");
                                        }else holder.image.setImage(ImageSource.bitmap(bitmap));


                                    }
                                });
                            }
                        });
                    }else{
                        Log.i("MyAppTag", "isExists: "+isValid);
                        new FileDownloader().setUrl(ApiUrls.baseUrl+path)
                                .setDestination(AppController.internalDownloadDir+path.replace("uploads",""))
                                .setThrottled(false).setProgressListener(new ProgressListener() {
                            @Override
                            public void onProgress(int percent, int bytes, int max) {

                                // Progress is drawn only while the holder still shows this
                                // position.
                                if(holder.getAdapterPosition()==position)holder.percentText.setText(percent+" %");
                                // Reaching the maximum byte count is taken as the end of the
                                // download and starts decoding.
                                if(   bytes == max   ){


                                    BitmapLoader.enqueue(path, new BitmapListener() {
                                        @Override
                                        public void onBitmapLoaded(final Bitmap bitmap) {

                                            AppController.mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Counted before the position check, so a download
                                                    // finishing after the holder moved on still counts.
                                                    downloadedCount++;
                                                    if(holder.getAdapterPosition()!=position)return;
                                                    holder.percentText.setVisibility(View.GONE);
                                                    if(bitmap==null){
                                                        holder.percentText.setVisibility(View.VISIBLE);
                                                        holder.percentText.setText("خطا در نمایش تصویر");
                                                    }else holder.image.setImage(ImageSource.bitmap(bitmap));

                                                }
                                            });
                                        }
                                    });

                                }




                            }
                        }).start();
                    }
                }
            });

        }catch(JSONException e){
            e.printStackTrace();
        }



    }


    /**
     * Carries verifyCachedImage's verdict back to bindQuestion.
     */
    private interface LoadCallback {
        void onResult(boolean isValid);
    }

    /**
     * Both paths are made canonical, so ".." segments and symbolic links are resolved before the
     * check. The walk starts at the file's parent and climbs to the root, returning true at the
     * first ancestor equal to the base; a path equal to the base itself fails, and an IOException
     * also returns false.
     */
    private static boolean isInsideDownloadDir(String localPath) {
        try {
            File base = new File(AppController.internalDownloadDir).getCanonicalFile();
            File parent = new File(localPath).getCanonicalFile().getParentFile();
            while (parent != null) {
                if (parent.equals(base)) return true;
                parent = parent.getParentFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // A cached file counts as valid only when its size in KB matches the server's content length,
    // or when the server can't be reached to tell it
    private void verifyCachedImage(final String path, final LoadCallback callback) {
        String localPath = AppController.internalDownloadDir + path.replace("uploads", "");

        final File file = new File(localPath);
        // A missing file is reported at once, on the caller's thread, with no network call.
        if (!file.exists()) {
            synchronized (QuestionAdapter.class) { failedCount++; }
            callback.onResult(false);
            return;
        }
        // The size check needs a network round trip, so it runs on its own thread and
        // callback.onResult is delivered there.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.baseUrl+path;
                try {
                    URL u = new URL(url);
                    HttpURLConnection huc = (HttpURLConnection)u.openConnection();
                    huc.setRequestMethod("GET");
                    huc.setDoOutput(false);
                    huc.connect();

                    // Both sizes are truncated to whole KB before comparing, so small differences
                    // pass: a 150,000-byte server file gives 146 and a 149,900-byte local file
                    // also gives 146.
                    int serverSizeInKB = huc.getContentLength()/1024;
                    huc.disconnect();

                    int sizeInKB = (int) (file.length() / 1024);

                    if (sizeInKB == serverSizeInKB) {
                        callback.onResult(true);
                    } else {
                        synchronized (QuestionAdapter.class) { failedCount++; }
                        callback.onResult(false);
                    }
                } catch (IOException e) {
                    // Without the server's size the cached file is shown as it is.
                    e.printStackTrace();
                    callback.onResult(true);
                }



            }
        });
        thread.start();



    }








    /**
     * Every row uses the same layout; viewType is ignored.
     */
    public QuestionViewHolder createQuestionHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.rv_questions, parent, false);
        return new QuestionViewHolder(view);
    }

    /**
     * Holds the zoomable image view and the text used for both the percent progress and the error
     * message.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        SubsamplingScaleImageView image;
        TextView percentText;
        public QuestionViewHolder(View itemView) {
            super(itemView);
            image = (SubsamplingScaleImageView) itemView.findViewById(R.id.imgQuestion);
            percentText = (TextView) itemView.findViewById(R.id.txtPercent);
        }
    }





}
