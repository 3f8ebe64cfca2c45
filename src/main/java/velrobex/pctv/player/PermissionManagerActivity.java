/*
 * Keeps the user on a screen until every permission in a fixed list is granted. onCreate asks the
 * system for the missing ones, and the answer arrives in onRequestPermissionsResult. That method
 * closes the activity on a full grant, or else shows an info text and a button to the app's system
 * settings page. Returning from settings lands in onActivityResult, which checks the whole list
 * again and closes once nothing is missing. The back key opens an exit confirmation dialog instead
 * of leaving the screen.
 */
package velrobex.pctv.player;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class PermissionManagerActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * 运行时权限检查
     */
    private static final String TAG = "PermissionManagerA";

    /**
     * Both checkPermissions and requestPermissions walk this list in order, so adding an entry
     * makes this screen demand it and removing one stops it from being checked.
     */
    private static String[] PERMISSION_LIST = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.KILL_BACKGROUND_PROCESSES,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,

    };

    private TextView mTv_permissions_info;
    private Button mSettings_btn;
    private AlertDialog mAlertDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_manager);
        mTv_permissions_info = findViewById(R.id.tv_permissions_info);
        mSettings_btn = findViewById(R.id.settings_btn);
        mSettings_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAppSettings();
            }
        });
        // Only the denied subset is requested, under request code 1, and the answer comes back
        // through onRequestPermissionsResult.
        requestPermissions(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, String.format("request: %d", requestCode));

        for (String permission : permissions) {
            Log.i(TAG, "permission: " + permission);
        }

        // An empty grantResults (an interrupted request) grants nothing, so the activity stays.
        boolean isAllPermissionsGranted = grantResults.length > 0;
        // A single refusal keeps the flag false; results {GRANTED, DENIED} leave the activity open
        // and reveal the settings path.
        for (int result : grantResults) {
            Log.i(TAG, "result: " + result);
            if (result != PackageManager.PERMISSION_GRANTED) {
                isAllPermissionsGranted = false;
            }
        }
        if (isAllPermissionsGranted) {
            finish();
        } else {
            mTv_permissions_info.setVisibility(View.VISIBLE);
            mSettings_btn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult--- requestCode: " + requestCode + ", resultCode: " + resultCode);
        // Request code 1 is also used for the permission request, but that answer arrives through
        // onRequestPermissionsResult, so here it means the settings page has returned. That page
        // carries no grant data, so the current state is read again from the system.
        if (requestCode == 1) {
            boolean isAllPermissionsGranted = checkPermissions(this);
            if (isAllPermissionsGranted) {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Only the first press, with repeat count 0, opens the dialog and consumes the
                // key; held-key repeats fall through to the default handling.
                if (event.getRepeatCount() == 0) {
                    showExitAppWindow();
                    ret = true;
                } else {
                    ret = super.onKeyDown(keyCode, event);
                }
                break;
            }

            default: {
                ret = super.onKeyDown(keyCode, event);
            }
        }
        return ret;
    }

    /**
     * Stops at the first denied entry and returns false; if the third entry is denied, the last
     * four are never checked. It returns true only after every entry passes, and an empty list
     * would give false.
     */
    public static boolean checkPermissions(Activity activity) {
        boolean isAllPermissionsGranted = false;
        ArrayList<String> requestPermissions = new ArrayList<>();
        //检查权限
        for (String permission : PERMISSION_LIST) {
            if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                requestPermissions.add(permission);
                Log.w(TAG, permission + ": denied");
                return false;
            } else {
                isAllPermissionsGranted = true;
            }
        }
        return isAllPermissionsGranted;
    }

    public void requestPermissions(Activity activity) {
        ArrayList<String> requestPermissions = new ArrayList<>();
        //请求权限
        for (String permission : PERMISSION_LIST) {
            if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                requestPermissions.add(permission);
                Log.w(TAG, permission + ": denied");
            }
        }
        // When nothing is denied, no request is made, so no result callback follows.
        if (requestPermissions.size() > 0) {
            // The array keeps list order, and grantResults in the callback follows that same
            // order.
            String[] requestPermissionsstr = requestPermissions.toArray(new String[requestPermissions.size()]);
            ActivityCompat.requestPermissions(activity, requestPermissionsstr, 1);
        }
    }

    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the details screen at this app rather than at a general settings
        // list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        // Code 1 is the value onActivityResult matches before it checks the permissions again.
        startActivityForResult(intent,1);
    }

    public void showExitAppWindow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                PermissionManagerActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(R.string.str_dtv_exit_question);
        builder.setTitle(R.string.str_dtv_exit_title);
        // Being cancelable lets back or an outside touch dismiss the dialog without sending the
        // exit broadcast.
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.str_dtv_exit_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming does not finish this activity itself; it sends an exit
                        // broadcast and leaves the closing to whatever receives it.
                        PermissionManagerActivity.this.sendBroadcast(new Intent("com.soldalio.exitapp"));
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.str_dtv_exit_decline,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        mAlertDlg = builder.create();
        // Focus moves to the decline button once the dialog is shown, so an immediate confirm
        // keypress cancels rather than exits.
        mAlertDlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button negativeButton = mAlertDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.requestFocus();
            }
        });
        mAlertDlg.show();
    }
}
