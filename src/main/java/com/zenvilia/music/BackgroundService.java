/*
 * Runs the app's background work from one Timer that calls LoopCycle every 5 seconds on the timer
 * thread. Each cycle stops download work when a manual connection was requested or the download
 * window was exceeded. It then asks UmixData whether update control allows work and starts new
 * AsyncTasks on the shared thread pool for both buffer channels, the main download manager, both
 * player zones and the buffer failover, skipping any task that is still running. The workers are
 * built once in onCreate and shared by every cycle and by bound clients. A clock change pauses
 * cycles and rebuilds the timer; an invalid serial number cancels it until ManualMakeConnection
 * schedules again.
 */
package com.zenvilia.music;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zenvilia.music.data.AsyncTaskArguments;
import com.zenvilia.music.data.BufferDMThread;
import com.zenvilia.music.data.BufferFailOver;
import com.zenvilia.music.data.DownloadManager;
import com.zenvilia.music.data.PlayerManager;
import com.zenvilia.music.data.UmixData;
import com.zenvilia.music.db.DatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundService extends Service {
    public static final String TAG = "BackgroundService";
    private final IBinder mBinder = new ServiceBinder();
    /**
     * Set by ManualMakeConnection and cleared by LoopCycle only when it was already true at the
     * start of a cycle, so a request that arrives mid-cycle survives to the next one.
     */
    public boolean ManualConnection = false;
    public BufferDMThread BufferDMThreadA;
    public BufferDMThread BufferDMThreadB;
    public DownloadManager DownloadManagerMain;
    public PlayerManager PlayerManagerZoneA;
    public PlayerManager PlayerManagerZoneB;
    public BufferFailOver BufferFOTask;
    /**
     * 15 * 60 * 1000 = 900,000 milliseconds, that is 15 minutes.
     */
    int RestartHangThreadMaxLimit = (15 * 60 * 1000);
    /**
     * A cancelled Timer can't take new tasks, so every restart path creates a new instance before
     * ScheduleDownload. StopThreadDuetoInvalidSerialNumber sets it to null, which tells
     * ManualMakeConnection that it must rebuild it.
     */
    Timer timer = new Timer();
    private DatabaseHelper dbHelper;
    /**
     * The service itself is the context handed to every worker and to every log call.
     */
    private Context mContext = this;
    /**
     * True until the first cycle that update control lets through, or until ApplyAdvUpdateControl
     * is "1". While it is true, a cycle needs an internet connection and counts as a manual
     * connection.
     */
    private boolean FirstLaunch = true;
    /**
     * Makes StartHelperAppIfNotRunning launch the helper once per service creation, even when its
     * process is already found.
     */
    private boolean HelperExecutedOnce = false;
    /**
     * These first instances are never executed and stay PENDING, so the first cycle replaces each
     * one. An AsyncTask can be executed only once, which is why every relaunch creates a new
     * object.
     */
    BufferDMAsyncTaskA dmasyncctaskA = new BufferDMAsyncTaskA();
    BufferDMAsyncTaskB dmasyncctaskB = new BufferDMAsyncTaskB();
    DownloadManagerAsyncTaskMain dmasynctaskMain = new DownloadManagerAsyncTaskMain();
    PlayerManagerAsyncTaskA pmaskynctaskA = new PlayerManagerAsyncTaskA();
    PlayerManagerAsyncTaskB pmaskynctaskB = new PlayerManagerAsyncTaskB();
    BufferFailOverAsyncTask bufferfoasynctask = new BufferFailOverAsyncTask();
    /**
     * Used both as the timer period and as the delay before the timer is rebuilt after a clock
     * change.
     */
    private int FiveSecInterval = 5000;
    private final MyDateChangeReceiver mDateReceiver = new MyDateChangeReceiver();
    /**
     * While true, LoopCycle returns at its next checkpoint without starting tasks, so nothing
     * launches during the 5-second wait before the timer is replaced.
     */
    private boolean RestartTimerTask = false;
    /**
     * Registered in onCreate for time, date and timezone changes. It pauses the cycle at once; 5
     * seconds later it resets UmixData's sync state, replaces the timer, prunes old temp files and
     * restarts the schedule.
     */
    public class MyDateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            Log.d("UMix", "Time changed......................................!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            UmixData.AppLogEntry(mContext,"BackgroundService","Timer Changed..!!!");
            RestartTimerTask = true;
            // The Handler binds to the looper of the thread that receives the broadcast, the main
            // thread for a receiver registered without a handler, so the delayed work runs there
            // and not on the timer thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UmixData.ResetSyncExecutionVariables(mContext);
                    UmixData.AppLogEntry(mContext,"BackgroundService","postDelayed due to Timer Changed");
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    // Timer.schedule throws IllegalStateException on a cancelled Timer, so a fresh
                    // one is needed before ScheduleDownload.
                    timer = new Timer();
                    // Cleared before ScheduleDownload, whose first run has no delay, so that run
                    // isn't cut short by the early return.
                    RestartTimerTask = false;
                    UmixData.AppLogEntry(mContext, "BackgroundService", "Reset RestartTimerTask Variable: " + RestartTimerTask);
                    CleanTempData();
                    ScheduleDownload();
                }
            }, FiveSecInterval);
        }
    }
    public BackgroundService() {
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, and ServiceBinder.getService hands back this
        // instance.
        return mBinder;
    }
    @Override
    public void onCreate() {
        // UmixData.CloseApp is static and outlives this instance; clearing it lets
        // StartHelperAppIfNotRunning launch the helper again.
        UmixData.CloseApp = false;
        HelperExecutedOnce = false;
        FirstLaunch = true;
        Log.d("UMix", "Service - onCreate");
        UmixData.GetSerialNumber(mContext);
        super.onCreate();
        // The database helper must exist before CorrectTable and before the workers below, which
        // all receive it.
        dbHelper = DatabaseHelper.getHelper(mContext);
        UmixData.ClearCacheAndMLFolders(mContext);
        CleanTempData();
        Log.d("UMix", "Service - onCreate");
        dbHelper.CorrectTable();
        // The buffer threads and player zones get one channel name each, while the main download
        // manager uses the channel A name.
        BufferDMThreadA = new BufferDMThread(mContext, dbHelper,UmixData.ChannelAName);
        BufferDMThreadB = new BufferDMThread(mContext,dbHelper,UmixData.ChannelBName);
        DownloadManagerMain = new DownloadManager(mContext, dbHelper,UmixData.ChannelAName);
        PlayerManagerZoneA = new PlayerManager(mContext, dbHelper,UmixData.ChannelAName);
        PlayerManagerZoneB = new PlayerManager(mContext, dbHelper,UmixData.ChannelBName);
        BufferFOTask = new BufferFailOver(mContext, dbHelper);
        // Starts the timer with zero delay, so the first cycle can run on the timer thread at
        // once.
        ScheduleDownload();
        // FirstLaunch is always true here, so this only flags a manual connection. The timer is
        // non-null, so no second schedule is made.
        if(FirstLaunch){
            ManualMakeConnection();
        }
        // Any of the three clock actions triggers the same pause-and-rebuild in
        // MyDateChangeReceiver.
        IntentFilter msgfilter = new IntentFilter();
        msgfilter.addAction(android.content.Intent.ACTION_TIMEZONE_CHANGED);
        msgfilter.addAction(Intent.ACTION_TIME_CHANGED);
        msgfilter.addAction(Intent.ACTION_DATE_CHANGED);
        registerReceiver(mDateReceiver, msgfilter);
        UmixData.AppLogEntry(mContext,"BackgroundService","onCreate Called..!!!");
    }
    /**
     * Schedules LoopCycle with no initial delay and a fixed 5,000 ms delay between runs. Timer
     * runs its tasks on one thread, so a slow cycle delays the next one and two cycles never
     * overlap.
     */
    private void ScheduleDownload() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LoopCycle();
            }
        }, 0, FiveSecInterval);
    }
    /**
     * Runs at the end of each cycle that doesn't return early, and acts only when both
     * invalid-serial flags of the download manager are set. Timer.cancel called from a timer task
     * lets the current run finish as the last one. Setting the timer to null lets
     * ManualMakeConnection reschedule later.
     */
    private void StopThreadDuetoInvalidSerialNumber(){
        if(DownloadManagerMain.InvalidSerialNumber && DownloadManagerMain.InvalidSerialNumberDisplayRedText){
            // Stop the scheduled cycle while the serial number is invalid
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timer = null;
            // Stop all running work immediately
            if(dmasynctaskMain != null && dmasynctaskMain.getStatus()== AsyncTask.Status.RUNNING){
                DownloadManagerMain.StopLastProcess();
            }
            if(dmasyncctaskA != null && dmasyncctaskA.getStatus()== AsyncTask.Status.RUNNING){
                BufferDMThreadA.StopLastProcess("BackgroundServiceA ManualConnection");
            }
            if(dmasyncctaskB != null && dmasyncctaskB.getStatus()== AsyncTask.Status.RUNNING){
                BufferDMThreadB.StopLastProcess("BackgroundServiceB ManualConnection");
            }
            PlayerManagerZoneA.closePlayer(false);
            PlayerManagerZoneB.closePlayer(false);
        }
    }
    /**
     * One pass of the schedule, on the timer thread, in fixed order: helper check, stopping work,
     * state logging, update-control-gated download launches, clearing the manual flag, then player
     * and failover launches. RestartTimerTask is checked again between stages, so a clock change
     * stops new launches partway through.
     */
    private void LoopCycle() {
        Log.d("UMix", "LoopCycle.........................................");
        // Returning here also skips the serial-number check at the end.
        if (RestartTimerTask)
            return;
        // Any exception inside the try silently ends the remaining stages, but the serial-number
        // check after the try still runs.
        try {
            StartHelperAppIfNotRunning();
            // Value at the start of this cycle; ManualConnection may be set again meanwhile
            boolean ManualConnectionAtStart = ManualConnection;
            // A manual connection stops all running download work so it can restart in manual
            // mode. A task that still reports RUNNING after the stop request is relaunched by a
            // later cycle, because launches below need FINISHED or PENDING.
            if (ManualConnectionAtStart) {
                if (dmasynctaskMain != null && dmasynctaskMain.getStatus() == AsyncTask.Status.RUNNING) {
                    DownloadManagerMain.StopLastProcess();
                }
                if (dmasyncctaskA != null && dmasyncctaskA.getStatus() == AsyncTask.Status.RUNNING) {
                    BufferDMThreadA.StopLastProcess("BackgroundServiceA ManualConnection");
                }
                if (dmasyncctaskB != null && dmasyncctaskB.getStatus() == AsyncTask.Status.RUNNING) {
                    BufferDMThreadB.StopLastProcess("BackgroundServiceB ManualConnection");
                }
            } else if (UmixData.ExceedExecutionUnderDownloadWindow(mContext)) {
                Log.d("DownloadManager", "ExceedExecutionUnderDownloadWindow: true");
                if (dmasyncctaskA != null && dmasyncctaskA.getStatus() == AsyncTask.Status.RUNNING) {
                    BufferDMThreadA.StopLastProcess("BackgroundServiceA ExceedExecution");
                }
                if (dmasyncctaskB != null && dmasyncctaskB.getStatus() == AsyncTask.Status.RUNNING) {
                    BufferDMThreadB.StopLastProcess("BackgroundServiceB ExceedExecution");
                }
            }
            UmixData.AppLogEntry(mContext, "BackgroundService - ScheduleDownload", "AStatus: " + dmasyncctaskA.getStatus() +
                    "------BStatus: " + dmasyncctaskB.getStatus() +
                    "------MainStatus: " + dmasynctaskMain.getStatus() +
                    "------pmaskynctaskA: " + pmaskynctaskA.getStatus() +
                    "------pmaskynctaskB: " + pmaskynctaskB.getStatus() +
                    "------bufferfoasynctask: " + bufferfoasynctask.getStatus());
            Log.d("DownloadManager", "AStatus: " + dmasyncctaskA.getStatus() +
                    "------BStatus: " + dmasyncctaskB.getStatus() +
                    "------MainStatus: " + dmasynctaskMain.getStatus());
            // With ApplyAdvUpdateControl set to "1", the first-launch handling is dropped from
            // this cycle on.
            if(UmixData.ApplyAdvUpdateControl.equals("1"))
                FirstLaunch = false;// If false, then connection is based on adv update control settings otherwise automatic
            // && binds before ||. With FirstLaunch false the block is always entered; with
            // FirstLaunch true it is entered only with an internet connection, otherwise the
            // download stage waits for a later cycle.
            if(!FirstLaunch || FirstLaunch && UmixData.CheckInternetConnection(mContext)){
                boolean ManualConnectionForAdvUpdateControl = false;
                // Reads as (manual at cycle start and still manual) or first launch.
                if(ManualConnectionAtStart && ManualConnection || FirstLaunch)
                    ManualConnectionForAdvUpdateControl = true;
                // A result above zero allows work; the download manager's failed sync time is
                // passed in as well.
                int UpdateControlFlag = UmixData.AllowExecutionUnderDownloadWindow(mContext, ManualConnectionForAdvUpdateControl,DownloadManagerMain.FailSyncTime);
                Log.d("DownloadManager", "AllowExecutionUnderDownloadWindow: " + UpdateControlFlag);
                if (UpdateControlFlag > 0) {
                    Log.d("BackgroundService", "LoopCycle: inside updatecontrol");
                    if (RestartTimerTask)
                        return;
                    // Cleared only once update control allows work, so first-launch handling
                    // (internet required, manual mode) repeats until then.
                    FirstLaunch = false;
                    // The channel buffers need this second permission, while the main download
                    // manager below needs only UpdateControlFlag > 0.
                    if ((UmixData.AllowUploadDownloadByUpdateControl(ManualConnectionForAdvUpdateControl, UpdateControlFlag, false, false))) {
                        UmixData.AppLogEntry(mContext, "AllowUploadDownloadByUpdateControl", "For Channel A&B");
                        if (dmasyncctaskA.getStatus() == AsyncTask.Status.FINISHED || dmasyncctaskA.getStatus() == AsyncTask.Status.PENDING) {
                            dmasyncctaskA = new BufferDMAsyncTaskA();
                            // THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of
                            // queueing on AsyncTask's serial default. The argument carries the
                            // current ManualConnection, not the value captured at cycle start.
                            dmasyncctaskA.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskArguments(ManualConnection, ManualConnectionForAdvUpdateControl, UpdateControlFlag));
                        }
                        if (dmasyncctaskB.getStatus() == AsyncTask.Status.FINISHED || dmasyncctaskB.getStatus() == AsyncTask.Status.PENDING) {
                            dmasyncctaskB = new BufferDMAsyncTaskB();
                            dmasyncctaskB.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskArguments(ManualConnection, ManualConnectionForAdvUpdateControl, UpdateControlFlag));
                        }
                    }
                    if (RestartTimerTask)
                        return;
                    if (dmasynctaskMain.getStatus() == AsyncTask.Status.FINISHED || dmasynctaskMain.getStatus() == AsyncTask.Status.PENDING) {
                        dmasynctaskMain = new DownloadManagerAsyncTaskMain();
                        dmasynctaskMain.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskArguments(ManualConnection, ManualConnectionForAdvUpdateControl, UpdateControlFlag));
                    }
                }
            }
            // Cleared only if the flag was set for the whole cycle; a request made after the cycle
            // began stays true for the next cycle.
            if(ManualConnectionAtStart && ManualConnection) {
                ManualConnection = false;
            }
            if (RestartTimerTask)
                return;
            // Player zones and failover run only while the serial number is valid, and each is
            // relaunched only after its previous run has ended.
            if (!DownloadManagerMain.InvalidSerialNumber) {
                if (pmaskynctaskA.getStatus() == AsyncTask.Status.FINISHED || pmaskynctaskA.getStatus() == AsyncTask.Status.PENDING) {
                    pmaskynctaskA = new PlayerManagerAsyncTaskA();
                    pmaskynctaskA.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (pmaskynctaskB.getStatus() == AsyncTask.Status.FINISHED || pmaskynctaskB.getStatus() == AsyncTask.Status.PENDING) {
                    pmaskynctaskB = new PlayerManagerAsyncTaskB();
                    pmaskynctaskB.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (bufferfoasynctask.getStatus() == AsyncTask.Status.FINISHED || bufferfoasynctask.getStatus() == AsyncTask.Status.PENDING) {
                    bufferfoasynctask = new BufferFailOverAsyncTask();
                    bufferfoasynctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } catch (Exception ignored) {
        }
        StopThreadDuetoInvalidSerialNumber();
    }
    /**
     * Sets the status message and the flag that LoopCycle reads. It rebuilds the schedule only
     * when the invalid-serial stop has set the timer to null. After StopServices or onDestroy the
     * timer is cancelled but not null, so no new schedule is made here.
     */
    public void ManualMakeConnection() {
        // ManualConnection is reset to false by LoopCycle once a cycle has handled it
        UmixData.UpdateMessage = "Please wait...";
        Log.d("DownloadManagerChannelA", "ManualMakeConnection: "+ManualConnection);
        UmixData.AppLogEntry(mContext,"BackgroundService","ManualMakeConnection Called..!!!");
        ManualConnection = true;
        // Create new timer task and schedule it
        if (timer == null) {
            timer = new Timer();
            //Allow the Schedule process to run every 5 seconds which will call LoopCycle
            ScheduleDownload();
        }
    }
    /**
     * Interrupts the main download task only while it is RUNNING: cancel(true) interrupts its
     * worker thread, and errors are logged rather than thrown. LoopCycle relaunches the task once
     * it reports FINISHED; the two channel versions below work the same way.
     */
    public void StopDownloadManagerThreadForceFully() {
        if (dmasynctaskMain != null && dmasynctaskMain.getStatus() == AsyncTask.Status.RUNNING) {
            try {
                dmasynctaskMain.cancel(true);
            }catch (Exception ex){
                UmixData.AppLogEntry(mContext,"StopDownloadManagerThreadForceFully","Error:" + ex.getMessage());
            }
        }
    }
    public void StopChannelAThreadForceFully(){
        if (dmasyncctaskA != null && dmasyncctaskA.getStatus() == AsyncTask.Status.RUNNING){
            try {
                dmasyncctaskA.cancel(true);
            }catch (Exception ex){
                UmixData.AppLogEntry(mContext,"StopChannelAThreadForceFully","Error:" + ex.getMessage());
            }
        }
    }
    public void StopChannelBThreadForceFully(){
        if (dmasyncctaskB != null && dmasyncctaskB.getStatus() == AsyncTask.Status.RUNNING){
            try {
                dmasyncctaskB.cancel(true);
            }catch (Exception ex){
                UmixData.AppLogEntry(mContext,"StopChannelBThreadForceFully","Error:" + ex.getMessage());
            }
        }
    }
    /**
     * Cancels the timer, requests cancellation of all six tasks, then asks each worker to stop or
     * close. The task fields always hold an instance, so the cancel calls need no null check.
     */
    public void StopServices() {
        if (timer != null) {
            timer.cancel();
        }
        dmasyncctaskA.cancel(true);
        dmasyncctaskB.cancel(true);
        dmasynctaskMain.cancel(true);
        pmaskynctaskA.cancel(true);
        pmaskynctaskB.cancel(true);
        bufferfoasynctask.cancel(true);
        BufferDMThreadA.StopLastProcess("StopServicesA");
        BufferDMThreadB.StopLastProcess("StopServicesB");
        DownloadManagerMain.StopLastProcess();
        PlayerManagerZoneA.closePlayer(false);
        PlayerManagerZoneB.closePlayer(false);
        BufferFOTask.StopThread();
        UmixData.AppLogEntry(mContext,"BackgroundService","StopServices Called..!!!");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UmixData.AppLogEntry(mContext,"BackgroundService - onStartCommand","");
        // START_NOT_STICKY means that if the system kills the process, the service isn't recreated
        // until it is started again.
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("DevTrace","onTaskRemoved");
        UmixData.AppLogEntry(mContext,"BackgroundService - onTaskRemoved","");
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        } catch (Exception e) {
            UmixData.AppLogEntry(mContext,"onTaskRemoved","Error:" + e.getMessage());
        }
    }
    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
        // so its failure is ignored.
        try {
            if (mDateReceiver != null) {
                unregisterReceiver(mDateReceiver);
            }
        } catch (Exception ignored){}
        // Without StopServices first, the timer would go on running cycles for a destroyed service.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
        UmixData.AppLogEntry(mContext,"BackgroundService - onDestroy","");
    }
    /**
     * Lets a client bound in the same process reach this instance and call ManualMakeConnection or
     * the stop methods directly.
     */
    public class ServiceBinder extends Binder {
        BackgroundService getService() {
            return BackgroundService.this;
        }
    }
    @Override
    public void onLowMemory() {
        UmixData.AppLogEntry(mContext,"BackgroundService - onLowMemory","");
    }
    /**
     * Called at the start of every cycle, and does nothing while the app is closing or the helper
     * package isn't installed. Otherwise it looks for a running process named after the package.
     * The helper's MainActivity is launched on the first call whatever the scan finds, and
     * afterwards only when no match is found. FLAG_ACTIVITY_NEW_TASK is required to start an
     * activity from a service.
     */
    private void StartHelperAppIfNotRunning(){
        Log.d("DevTrace","StartHelperAppIfNotRunning: "+FirstLaunch);
        if(UmixData.CloseApp)
            return;
        String pkgn = UmixData.HelperAppPkgName;
        if(isAppInstalled(pkgn)){
            //check if the helper app process is running
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> services = manager.getRunningAppProcesses();
            boolean isServiceFound = false;
            if (services != null) {
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i).processName.equals(pkgn)) {
                        isServiceFound = true;
                        break;
                    }
                }
            }
            if(HelperExecutedOnce && isServiceFound){
                Log.d("DevTrace","HelperAppRunning...!!!");
                return;
            }
            HelperExecutedOnce = true;
            Log.d("DevTrace","Launch HelperApp..................................................!!!");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName(pkgn,pkgn+".MainActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cn);
            startActivity(intent);
        }
    }
    /**
     * A lookup that throws NameNotFoundException means the package isn't installed; any successful
     * lookup counts as installed.
     */
    private boolean isAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    /**
     * Deletes files named "temp…" in the internal temp folder that are at least 7 days old, up to
     * 5 per call. Called on create and after each clock change. An exception in one file's date
     * handling is logged and the scan goes on; any other exception is logged and ends the scan.
     */
    private void CleanTempData() {
        Log.d("DevTrace","CleanTempData Start");
        try {
            int CountFileCleanedPerRestart = 5; // Maximum 5 file will be cleaned
            String Internalpath = UmixData.GetInternalFilesPath(mContext, UmixData.TempFolder);
            String fname;
            long SystemFileDated;
            long days;
            File filetodelete;
            File directory = new File(Internalpath);
            String[] files = directory.list();
            for (int i = 0; i < files.length; i++) {
                if(CountFileCleanedPerRestart > 0) {
                    fname = files[i];
                    if (fname.startsWith("temp")) {
                        filetodelete = new File(Internalpath + fname);
                        if (filetodelete.exists()) {
                            days = 0;
                            SystemFileDated = filetodelete.lastModified();
                            // Formatting and parsing again with this pattern drops milliseconds,
                            // so both times are compared to the whole second.
                            SimpleDateFormat FlashDateFormat = new SimpleDateFormat("M/d/yyyy h:m:s a");
                            try {
                                Date SystemDate = FlashDateFormat.parse(FlashDateFormat.format(SystemFileDated));
                                Date ServerDate = FlashDateFormat.parse(FlashDateFormat.format(new Date()));
                                long diff = ServerDate.getTime() - SystemDate.getTime();
                                long seconds = diff / 1000;
                                long minutes = seconds / 60;
                                long hours = minutes / 60;
                                // Integer division floors each step. 6 days 23 hours gives 167
                                // hours, so days = 6 and the file is kept; 7 days 3 hours gives
                                // 171 hours, so days = 7 and it is deleted.
                                days = hours / 24;
                                if (days >= 7) {
                                    Log.d("DevTrace", "CleanTempData fname: " + fname);
                                    filetodelete.delete();
                                    // The budget counts delete attempts whether or not delete()
                                    // succeeds; after 5, the loop breaks.
                                    CountFileCleanedPerRestart--;
                                }
                            } catch (Exception ex) {
                                UmixData.AppLogEntry(mContext,"CleanTempData","ParseException:" + ex.getMessage());
                            }
                        }
                    }
                }
                else
                    break;
            }
        }catch(Exception ex){
            UmixData.AppLogEntry(mContext, "CleanTempData", "ParseException:" + ex.getMessage());
        }
        Log.d("DevTrace", "CleanTempData End");
    }
    /**
     * Runs one pass of channel A's buffer download on the thread pool, using only the first
     * argument's ManualConnectionArg. The empty hooks add no main-thread work.
     */
    private class BufferDMAsyncTaskA extends AsyncTask<AsyncTaskArguments,Void,String> {
        @Override
        protected String doInBackground(AsyncTaskArguments... strings) {
            Log.d("DownloadManager", "BufferDMAsyncTaskA doInBackground...!!!");
            BufferDMThreadA.StartBufferDMThread(strings[0].ManualConnectionArg);
            return null;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(String s) {
        }
        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Same as the channel A task, but drives BufferDMThreadB.
     */
    private class BufferDMAsyncTaskB extends AsyncTask<AsyncTaskArguments,Void,String>{
        @Override
        protected String doInBackground(AsyncTaskArguments... strings) {
            BufferDMThreadB.StartBufferDMThread(strings[0].ManualConnectionArg);
            return null;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(String s) {
        }
        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Passes the whole argument set, including UpdateControlFlag, to the main download manager.
     */
    private class DownloadManagerAsyncTaskMain extends AsyncTask<AsyncTaskArguments,Void,String> {
        @Override
        protected String doInBackground(AsyncTaskArguments... strings) {
            DownloadManagerMain.StartExecute(strings[0]);
            return null;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(String s) {
        }
        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Runs one player-manager pass for zone A; it takes no arguments and is launched only while
     * the serial number is valid.
     */
    private class PlayerManagerAsyncTaskA extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... strings) {
            PlayerManagerZoneA.StartPlayerManager();
            return null;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(String s) {
        }
        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Same as the zone A task, but drives PlayerManagerZoneB.
     */
    private class PlayerManagerAsyncTaskB extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... strings) {
            PlayerManagerZoneB.StartPlayerManager();
            return null;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(String s) {
        }
        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Runs one buffer failover pass; StopServices ends it through BufferFOTask.StopThread.
     */
    private class BufferFailOverAsyncTask extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... strings) {
            BufferFOTask.StartBufferFailOver();
            return null;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(String s) {
        }
        @Override
        protected void onCancelled() {
        }
    }
}
