/*
 * Drives one upload's progress row inside the activity. The constructor chooses the label from the
 * media type and single or multiple upload, and wires a cancel icon that asks for confirmation
 * before cancelling currentCall. transferred adds the current file's bytes to those of earlier
 * files and posts a percentage to the main thread. check is called after each file's response and
 * carries the byte count forward. When the object is finalized, its view is removed from
 * uploaderLayout.
 */
package com.prirovio.stand.alone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Uploader implements CountingFileRequestBody.ProgressListener {

    /**
     * Assigned outside this class; the cancel dialog calls cancel(true) on it.
     */
    AsyncCallback.callPost currentCall;

    View myV;

    static final int TYPE_PHOTO=1;
    static final int TYPE_VIDEO=2;
    static final int TYPE_AUDIO=3;

    AzaParseReceiverAct act;
    int currentType=0;
    Handler handler;
    /**
     * Bytes of files already finished; realnum adds the current file's bytes, and maxSize is the
     * total for the whole upload.
     */
    long current;
    public Uploader(View v, AzaParseReceiverAct c,int type,boolean multiple)
    {
        myV=v;
        act=c;
        // Bound to the main looper so that work posted from upload callbacks can safely touch the
        // views.
        handler=new Handler(c.getMainLooper());
        currentType=type;
        ImageView imCancel=(ImageView)myV.findViewById(R.id.imagecancel);
        imCancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.Warning);
                builder.setMessage(R.string.interuptUpload);
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        currentCall.cancel(true);
                        dialog.cancel();
                    }});
                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }});
                builder.show();


            }

        });
        TextView t=(TextView)myV.findViewById(R.id.text);
        // A type other than the three constants leaves the label text unchanged.
        if(currentType==TYPE_PHOTO)
        {
            if(multiple)
                t.setText(R.string.uploadMultiplePhoto);
            else
                t.setText(R.string.uploadPhoto);
        }
        else
        if(currentType==TYPE_VIDEO)
        {
            if(multiple)
                t.setText(R.string.uploadMultipleVideo);
            else
                t.setText(R.string.uploadVideo);
        }
        else
        if(currentType==TYPE_AUDIO)
        {
            if(multiple)
                t.setText(R.string.uploadMultipleAudio);
            else
                t.setText(R.string.uploadAudio);
        }

    }
    long realnum;

    long maxSize;
    @Override
    public void transferred(long num) {
        realnum=current+num;
        handler.post(new Runnable() {
            @Override
            public void run() {

                if(myV!=null) {
                    ProgressBar p = (ProgressBar) myV.findViewById(R.id.progress);
                    TextView t = (TextView) myV.findViewById(R.id.percentage);
                    // For example, current 1000, num 500 and maxSize 3000 give realnum 1500, which
                    // shows as 50 %.
                    int per = (int) ((double) realnum / maxSize * 100);
                    if (t != null) t.setText(per + " %");
                    if (p != null) p.setProgress(per);
                }
            }
        });
    }
    public boolean check(XmlObject response)
    {
        // The count carries forward whatever the status is, so the next file's progress adds onto
        // it.
        current=realnum;
        if(response!=null)
        {
            String status=response.getDataString("status");
            // Only a status of exactly "OK" counts as success; a null response or a missing status
            // returns false.
            if(status!=null)
            if(status.equals("OK"))
                return true;
        }
        return false;
    }
    @Override
    public void finalize()
    {
        // The removal is posted to the main thread because finalization does not run on it.
        handler.post(new Runnable() {
            @Override
            public void run() {

                LinearLayout l=(LinearLayout)act.findViewById(R.id.uploaderLayout);
                if(l!=null) l.removeView(myV);

            }
        });

    }



}
