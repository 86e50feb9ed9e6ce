/*
 * Lists the files in the folder at Constants.folder_URL, sends their contents to a server, and
 * deletes the ones already sent. Each file name carries a status digit just before its first dot,
 * and getfiledata reads it to build filelist and to set the buttons. Files with status 0 or 2 are
 * sent on upload, and status 1 is skipped. The upload click reads each pending file and splits it
 * into whitespace-separated tokens. It starts one AsyncTaskRunner per file, which posts the tokens
 * one by one, renames the file with _1 or _2 and updates its row. While a batch runs,
 * flag_backpressed blocks back navigation.
 */
package in.pridetra.app.focus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.pridetra.app.focus.Adapter.uploadDataAdapter;
import in.pridetra.app.focus.Model.filePojo;
import in.pridetra.app.focus.R;
import in.pridetra.app.focus.internetconnection.ConnectionDetector;
import in.pridetra.app.focus.retrofit.ApiService;
import in.pridetra.app.focus.retrofit.Constants;
import in.pridetra.app.focus.retrofit.JsonRequest;
import in.pridetra.app.focus.retrofit.RetroClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;

public class upload_activity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Rows shown in the list, one per file in the folder, rebuilt by getfiledata. The upload tasks
     * use the indexes of this list as their positions.
     */
    List<filePojo> filelist=new ArrayList<>();
    /**
     * Pending entries gathered on each upload click, used only to check whether anything is left
     * to send.
     */
    List<filePojo> filelist_forupload=new ArrayList<>();
    RecyclerView rv_filelist;
    LinearLayoutManager layoutManager;
    uploadDataAdapter adapter;
    TextView txt_no_data;
    LinearLayout btnupload,btnclear,lin_btn;
    RelativeLayout lin_label;
    ApiService api;
    File directory;
    JsonRequest jsonRequest;
    /**
     * Scroll state of the list, saved on each scroll and restored whenever the adapter is rebuilt.
     * It is null until the first scroll.
     */
    Parcelable recyclerViewState;
    Toolbar toolbar;
    /**
     * True while uploads are running; onBackPressed ignores the back key then.
     */
    boolean flag_backpressed=false;
    /**
     * Index in filelist of the last pending file whose task was started. Each task compares its
     * own position against it to know whether it closes the batch.
     */
    int last_upload_position;


    /**
     * Picks the largest 1024-based unit not above the size, with index = floor(log10(size) /
     * log10(1024)). For 1536 bytes the index is 1, so 1536 / 1024 = 1.5 gives "1.5 KB", and 500
     * bytes gives "500 B". Sizes of zero or less return "0" with no unit.
     */
    public static String getReadableSize(long size){
        if (size <= 0) {
            Log.e("TAG","filesizeeee=="+size);
            return "0";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int index = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, index)) + " " + units[index];
    }

    /**
     * Binds the views, sets up the API client and the folder, then loads the list once with
     * getfiledata. The upload and clear buttons both use this activity's onClick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(" Upload ");
        lin_btn=findViewById(R.id.lin_btn);
        lin_label=findViewById(R.id.lin_label);
        rv_filelist=findViewById(R.id.rv_upload);
        layoutManager = new LinearLayoutManager(upload_activity.this);

        txt_no_data=findViewById(R.id.txt_no_data);
        btnupload=findViewById(R.id.btnupload);
        btnclear=findViewById(R.id.btnclear);

        btnupload.setOnClickListener(this);
        btnclear.setOnClickListener(this);
        api = RetroClient.getApiService();
        jsonRequest = new JsonRequest();
        directory = new File(Constants.folder_URL);
    // The scroll listener on a View needs API 23. On older devices no scroll state is ever saved,
    // so recyclerViewState stays null.
    if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
          // remember the scroll position so it survives the adapter being rebuilt
          rv_filelist.setOnScrollChangeListener(new View.OnScrollChangeListener() {
              @Override
              public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
              recyclerViewState = rv_filelist.getLayoutManager().onSaveInstanceState();
          }
          });
      }
        getfiledata();
    }

    /**
     * Only warns with a toast when offline. The list still loads, and the upload click checks the
     * connection again.
     */
    @Override
    protected void onResume() {
        ConnectionDetector connectionDetector=new ConnectionDetector(this);
        if(!connectionDetector.isConnectingToInternet())
        {
            Toast.makeText(upload_activity.this,"Internet connection is not available",Toast.LENGTH_SHORT).show();
        }
        super.onResume();
    }

    /**
     * Parses a millisecond epoch string and formats it in the device's default time zone and
     * locale as day, short month and four-digit year. A non-numeric string throws
     * NumberFormatException.
     */
    private String convertDate(String dateInMilliseconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(dateInMilliseconds));
        return new SimpleDateFormat("dd MMM yyyy").format(cal.getTime());
    }

    /**
     * Parses the same way as convertDate, but formats a 12-hour clock time with an AM/PM marker.
     */
    private String convertTime(String Timeinmilliseconds) {

        SimpleDateFormat format = new SimpleDateFormat("hh:mm aa");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(Timeinmilliseconds));
        return format.format(calendar.getTime());
    }

    /**
     * Dispatches on the view id: upload sends every pending file, and clear asks for confirmation
     * before deleting sent files.
     */
    @Override
    public void onClick(View view) {
      if (view.getId() == R.id.btnupload)
        {
            try {
                ConnectionDetector connectionDetector = new ConnectionDetector(this);
                if (connectionDetector.isConnectingToInternet()) {
                    // Collects every entry whose status is not 1, so statuses 0, 2 and the
                    // in-progress 3 all count as pending here.
                    for(filePojo temppojo:filelist){
                    if(temppojo.getImgsts() == 1){
                      Log.e("TAG","already file uploaded");
                    }
                    else {
                        filelist_forupload.add(temppojo);
                      }
                    }

                    Log.e("TAG","fileforuploadd=="+filelist_forupload.toString());
                    // With something to send, both buttons are locked and back is blocked before
                    // any task starts, so a second batch cannot be started on top of this one.
                    if(filelist_forupload!=null && filelist_forupload.size()>0) {
                        flag_backpressed=true;
                        setBtnuploadDisable();
                        setbtnclearuploaddisable();
                        // last_upload_position is overwritten at each pending index, so after the
                        // loop it holds the highest one. The whole loop runs on the main thread,
                        // so the value is final before any onPostExecute can run.
                        for (int i = 0; i < filelist.size(); i++) {
                            if (filelist.get(i).getImgsts() == 1) {
                                Log.e("TAG", "file alredy uploaded");
                            } else {
                                last_upload_position = i;
                                // readDataFromfile only starts the file's task and returns false,
                                // so this log never shows the upload outcome.
                                Log.e("TAG", "readDataFromfile==" + readDataFromfile(filelist.get(i).getOriginalfilename(), i));
                            }
                        }
                    }
                    else
                    {
                        flag_backpressed=false;
                        Toast.makeText(getApplicationContext(), "All Files already uploaded to server", Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    flag_backpressed=false;
                    Toast.makeText(getApplicationContext(), "Internet not available", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                flag_backpressed=false;
                setBtnuploadenable();
                Log.e("TAG", "error==" + e.toString());
            }

       }
    else if (view.getId() == R.id.btnclear) {
        // Both buttons stay disabled while the dialog is open. "No" and "Yes" both lead to
        // getfiledata, which sets both buttons again from the list.
        setbtnclearuploaddisable();
        setBtnuploadDisable();
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Delete Files");
            alert.setMessage("Do you really want to delete all files ?");
            // Yes deletes only files with status 1, and deletefiles reloads the list afterwards.
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    deletefiles();
                }
            });
            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    setbtnclearuploadenable();
                    getfiledata();
                }
            });
            alert.create().show();
        }
    }
    /**
     * Deletes each file in the folder whose status digit is 1 and shows a toast for each file with
     * any other status. getfiledata runs after every file, so the list is rebuilt once per file.
     */
    private void deletefiles(){
        // directory.list() returns null if the folder is missing or unreadable; getfiledata then
        // shows that there are no files.
        String[] data=directory.list();
        if (data == null) {
            getfiledata();
            return;
        }
        for (int i = 0; i < data.length; i++) {
            File myFile = new File(directory, data[i]);
            String duplicateName=myFile.getName();
            // the digit right before the extension holds the upload status
            char sts=duplicateName.charAt(duplicateName.indexOf(".")-1);
            // A name whose character before the first dot is not a digit throws
            // NumberFormatException here.
            int imgsts=Integer.parseInt(String.valueOf(sts));
            if(imgsts==1){
                Log.e("TAG","files for delete=="+duplicateName);
                myFile.delete();
                getfiledata();
            }else{
                Toast.makeText(getApplicationContext(), "Can't delete files which are not uploaded on server", Toast.LENGTH_SHORT).show();
                getfiledata();
            }
        }
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it is blocked during uploads as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(flag_backpressed) {
            Log.e("TAg","backpressed not allowed");
        }
        else{
                Log.e("TAg","backpressed allowed");
                super.onBackPressed();

        }

    }

    /**
     * Reads the whole file, joins its lines with newlines and splits on runs of whitespace, so
     * each token becomes one request. A leading blank yields an empty first token, which the task
     * skips. On an IOException no task starts, the row keeps its status and back navigation is
     * unlocked.
     */
    public boolean  readDataFromfile(String filename, int position) {
        boolean result=false;
        File file = new File(directory,filename);
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            String[] temp=text.toString().split("\\s+");
            Log.e("TAG", "posittion==" +position);
            if (temp!=null && temp.length>0){
                try{
                    // Each file's task carries its own tokens and its index in filelist, and the
                    // tasks are started in list order.
                    new AsyncTaskRunner(temp,position).execute();
                } catch (Exception e) {
                    flag_backpressed=false;
                    e.printStackTrace();
                }
                result = false;
                Log.e("TAG","result==="+result);
                // The reader is closed after the task has been handed the token array. The task
                // never touches the file itself.
                br.close();
        }
        } catch (IOException e) {
            flag_backpressed=false;
            Log.e("TAG", "errror=" + e.toString());
        }
        return result;
    }

    /**
     * Called from doInBackground on the worker thread, so the row change is posted to the UI
     * thread. Status 3 marks the row as in progress.
     */
    private void progressShow(int position){
        Log.e("TAG", "progressshow=" + position);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                set_rvlist(position,3);
            }
        });

    }
    /**
     * Replaces the row at pos with a new filePojo built from the old one's fields and the new
     * status. It then builds a new adapter and restores the saved scroll state before attaching
     * it. It must run on the UI thread, and pos must be a valid index in filelist.
     */
    public void set_rvlist(int pos, int sts){
        Log.e("TAG", "onProgressUpdate===" +sts);
        filePojo temp=filelist.get(pos);
        filelist.set(pos,new filePojo(temp.getDate(),temp.getTime(),temp.getFilesize(),temp.getFilename(),temp.getEpochtime(),sts,temp.getOriginalfilename()));
        adapter = new uploadDataAdapter(upload_activity.this, filelist);
        Log.e("TAG","adapter settt===" +sts);
        rv_filelist.setLayoutManager(layoutManager);
        rv_filelist.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        rv_filelist.setAdapter(adapter);
    }

    /**
     * These four helpers set both the colour and the clickability of a button. Disabling greys the
     * button out and makes it ignore taps.
     */
    public void setBtnuploadDisable() {
        btnupload.setBackgroundColor(getResources().getColor(R.color.site_gray));
        btnupload.setClickable(false);
        btnupload.setEnabled(false);
    }
    public void setbtnclearuploaddisable(){
        btnclear.setBackgroundColor(getResources().getColor(R.color.site_gray));
        btnclear.setClickable(false);
        btnclear.setEnabled(false);
    }
    public void setBtnuploadenable(){
        btnupload.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        btnupload.setClickable(true);
        btnupload.setEnabled(true);
    }
    public void setbtnclearuploadenable(){
        btnclear.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        btnclear.setClickable(true);
        btnclear.setEnabled(true);
    }

    /**
     * If renameTo fails, the file keeps its old name, and therefore its old status digit, for the
     * next getfiledata.
     */
    public void changefilename(String oldName, String name) {
        File from = new File(directory,oldName);
        File to = new File(directory,name);
        from.renameTo(to);
    }

    /**
     * Deletes empty files first, then rebuilds filelist from the folder. For each file it reads
     * the status digit before the first dot and strips the two characters before the dot to get
     * the display name. It takes the date, time and size from the file. Upload is enabled only if
     * some file has status 0 or 2, and clear is enabled in every outcome.
     */
    public void getfiledata() {
        deletefilesIf_zerokb();
        File[] files = directory.listFiles();
        Log.e("TAG","filepath=="+directory.toString());
        if(files != null) {
            if (filelist.size() > 0) {
                filelist.clear();
            }
            Log.d("Files", "Size: " + files.length);
            boolean flag=false;
            for (int i = 0; i < files.length; i++) {
                Log.d("Files", "FileName:" + files[i].getName());
                Log.d("Files", "modififed date time:" + files[i].lastModified());

             String duplicateName=files[i].getName();
             // For example, "log_0.txt" shows as "log.txt" with status 0. Every name needs its
             // first dot at index 2 or later, or substring throws.
             String dname=duplicateName.substring(0,duplicateName.indexOf(".")-2)+".txt";
                String timefrommilisec = String.valueOf(files[i].lastModified());

                char sts=duplicateName.charAt(duplicateName.indexOf(".")-1);
                int imgsts=Integer.parseInt(String.valueOf(sts));
                // Status 1 and any other digit leave flag unchanged.
                if(imgsts == 0 || imgsts == 2){
                    flag = true;
                }
                Log.e("TAG","imgsts=="+imgsts+"\tindexslkfsd 0=="+duplicateName.indexOf("."));
                Log.e("TAG","dateforconvertt=="+timefrommilisec);
                String date=  convertDate(timefrommilisec);
                String time=  convertTime(timefrommilisec);
                String size;
                if(getReadableSize(files[i].length())!=null) {
                     size= getReadableSize(files[i].length());
                }
                else{
                    size="0";
                }
                filelist.add(new filePojo(date,time,size,dname, Long.parseLong(timefrommilisec),imgsts,files[i].getName()));
            }
            if (filelist.size() > 0) {
                txt_no_data.setVisibility(View.GONE);
                rv_filelist.setVisibility(View.VISIBLE);
                adapter = new uploadDataAdapter(upload_activity.this, filelist);
                // A new layout manager is set on each reload, and the saved scroll state is
                // restored into it after the adapter is attached.
                rv_filelist.setLayoutManager(new LinearLayoutManager(upload_activity.this));
                rv_filelist.setAdapter(adapter);
                rv_filelist.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                lin_btn.setVisibility(View.VISIBLE);
                lin_label.setVisibility(View.VISIBLE);
                if(flag){
                    setBtnuploadenable();
                }else{
                    setBtnuploadDisable();
                }
                setbtnclearuploadenable();
            }
            else{
                Log.e("TAG","filelist empty");
                txt_no_data.setVisibility(View.VISIBLE);
                rv_filelist.setVisibility(View.GONE);
                lin_btn.setVisibility(View.GONE);
                lin_label.setVisibility(View.GONE);
                setbtnclearuploadenable();
                setBtnuploadDisable();
            }
        }
        else{
            Log.e("TAG","no files in the directory");
            txt_no_data.setVisibility(View.VISIBLE);
            rv_filelist.setVisibility(View.GONE);
            lin_btn.setVisibility(View.GONE);
            lin_label.setVisibility(View.GONE);
            setbtnclearuploadenable();
            setBtnuploadDisable();
        }

    }
    /**
     * Removes files of zero length so they never appear as rows. It runs at the start of every
     * getfiledata.
     */
    public void deletefilesIf_zerokb(){
        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].length() <= 0) {
                    files[i].delete();
                    Log.e("TAG","deletefilesIf_zerokb delete==");
                }
            }
        }

    }
    /**
     * Uploads one file's tokens off the UI thread and keeps the outcome in flag. onPostExecute
     * reads the field instead of its parameter, and both hold the same value.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, Boolean> {

        String[] temp;
        int position;
        /**
         * Outcome of the upload. It stays false if every token is empty, as with a file holding
         * only whitespace, so such a file is marked failed.
         */
        boolean flag=false;

        public AsyncTaskRunner(String[] temp, int position) {
            this.temp=temp;
            this.position=position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            progressShow(position);
            // Tokens are sent one by one, synchronously, on the background thread. Any reply other
            // than success or CRC failure, a null/empty body included, stops the loop and the
            // file is marked failed.
            for (String strring : temp) {

                // Empty tokens, such as a leading one from split, are skipped without sending a
                // request.
                if (strring != null && strring.length() > 0) {
                    try {
                        // The token becomes a request string through jsonRequest and is sent with
                        // Retrofit's blocking execute. Blocking is allowed here because this runs
                        // off the UI thread.
                        String uploadrequest = jsonRequest.makeuploadrequest(strring);
                        Call<String> call = api.getUpload(uploadrequest);
                        String result = call.execute().body();
                        Log.e("TAG", "uploadrequest===" + uploadrequest);
                        Log.e("TAG", "responseeee===" + result);
                        if (result != null) {
                            if (result.length() > 0) {
                                Log.e("TAG", "resulttttt" + result);
                                // a CRC failure is treated as delivered
                                if(result.equalsIgnoreCase("BT_UL_SUCCESS")){
                                    // flag is set for each token, so it ends true only if every
                                    // non-empty token got one of the two accepted replies.
                                    flag=true;
                                }
                                else if (result.equalsIgnoreCase("BT_UL_CRC_FAIL"))
                                {
                                    flag=true;
                                    Log.e("TAG", "BT_UL_CRC_FAIL");
                                }
                                else {
                                    flag=false;
                                    break;
                                }
                            } else {
                                flag=false;
                                break;
                            }
                        } else {
                            // A null body, like an exception below, unlocks back navigation at
                            // once from this worker thread, before onPostExecute runs.
                            flag_backpressed=false;
                            Log.e("TAG", "resulttttt null");
                            flag=false;
                            break;
                        }
                    } catch (Exception e) {
                        flag=false;
                        flag_backpressed=false;
                        Log.e("TAG", "error=" + e.toString());
                        break;
                    }
                }
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (flag) {
                String filename = filelist.get(position).getOriginalfilename();
                String dataname=filename.substring(0,filename.indexOf(".")-2)+"_1.txt";
                changefilename(filelist.get(position).getOriginalfilename(),dataname);
                Log.e("TAG","flag==="+flag);
                set_rvlist(position,1);
				// A full refresh and unlocking back navigation happen only when the task of the
				// last file sent succeeds. The tasks run one after another, so it finishes last.
				if (position == last_upload_position) {
                    getfiledata();
                    flag_backpressed=false;
                }
            } else {
                String filename = filelist.get(position).getOriginalfilename();
                String dataname=filename.substring(0,filename.indexOf(".")-2)+"_2.txt";
                changefilename(filelist.get(position).getOriginalfilename(),dataname);
                Log.e("TAG","flag==="+flag);
                set_rvlist(position,2);
                // Any failure unlocks back navigation right away. The folder is re-read only
                // after the task of the last file sent, since the tasks still queued hold their
                // indexes in filelist.
                flag_backpressed=false;
                if (position == last_upload_position) {
                    getfiledata();
                }
            }
        }
    }
}
