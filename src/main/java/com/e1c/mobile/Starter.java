/*
 * Receives a broadcast and turns it into a command line for native code. Nothing happens unless
 * the developer asset check passes. A START_TEMPLATE action builds the command from the
 * "templatepath" and "debugUrl" extras, and a START_CMD action takes the "cmd" extra as it is. The
 * command goes to native startCmd right away when the activity exists and has a content view.
 * Without an activity, the launcher activity is started and the command stays in the static
 * pendingCommand field.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;

public class Starter extends BroadcastReceiver
{
    /**
     * Reset on every accepted broadcast and set back to null once the command has been handed to
     * startCmd.
     */
    static String pendingCommand;

    static native void startCmd(String pCmd);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Utils.logInfo(this + ".onReceive( " + context + ", " + intent + " )");
        Utils.logInfo("context.getPackageName() = " + context.getPackageName());
        if (!Utils.hasDeveloperAsset(context))
            return;

        String action = intent.getAction();
        Utils.logInfo("intent.getAction() = " + action);
        Utils.logInfo("App.sActivity = " + App.sActivity);

        pendingCommand = null;
        if (action.equals("com.e1c.mobile.START_TEMPLATE"))
        {
            String templatePath = intent.getStringExtra("templatepath");
            String debugUrl = intent.getStringExtra("debugUrl");
            Utils.logInfo("templatePath = " + templatePath);
            Utils.logInfo("debugUrl = " + debugUrl);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && templatePath != null) {
                try {
                    // read a single byte to check that the file can be opened
                    File f = new File(templatePath);
                    if (f.exists()) {
                        FileInputStream fis = new FileInputStream(f);
                        fis.read();
                        fis.close();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            pendingCommand = "";
            if (templatePath != null)
                pendingCommand = "/Ufile://" + templatePath;
            if (debugUrl != null)
                pendingCommand += " /DEBUGGERURL" + debugUrl;
        }
        else if (action.equals("com.e1c.mobile.START_CMD"))
        {
            pendingCommand = intent.getStringExtra("cmd");
            Utils.logInfo("sCmdLine = " + pendingCommand );
        }
        if (pendingCommand != null)
        {
            // If the activity exists but its content view is still null, the command is neither
            // run nor followed by a launch; it stays in pendingCommand.
            if (App.sActivity != null)
            {
                if (App.sActivity.contentView != null)
                {
                    startCmd(pendingCommand);
                    pendingCommand = null;
                }
            }
            else
            {
                Intent mainIntent = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);
            }
            // For an ordered broadcast, receivers of lower priority do not get it, and the sender
            // sees the fixed result code.
            if (isOrderedBroadcast()) {
                setResultCode(12345);
                abortBroadcast();
            }
        }
    }
}
