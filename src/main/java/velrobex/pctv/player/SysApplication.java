/*
 * Application subclass that tracks open activities in a stack, so the app can finish them
 * together, go back to MainActivity, or relaunch itself. Activities push themselves in onCreate
 * and remove themselves in onDestroy. It also holds app-wide flags (EPG update, local mode) and
 * the files directory path, which onCreate sets before building DataContainer.
 */
package velrobex.pctv.player;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.Stack;

/**
 * 扩充Application类，用于相关变量的操作。
 */
public class SysApplication extends Application
{
    /**
     * Set in onCreate with a trailing separator; null until then. Static so getAppFilePath works
     * without an instance.
     */
    private static String m_FileFolder = null;

    /**
     * The top holds the most recently added activity; addActivity keeps each instance in the stack
     * at most once.
     */
    private Stack<Activity> mStack = new Stack<Activity>();

    private boolean mNeedUpdateEPG = true;

    /** 添加一个Activity到打开Activity堆栈 */
    public void addActivity(Activity activity)
    {
        // Add if not exist (判断activity是否在栈中，在则不添加，相当于只添加一次)
        if (activity != null && !mStack.contains(activity))
        {
            // Add into activity stack.
            try
            {
                mStack.push(activity);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /** 移除栈中指定的Activity */
    public void removeActivity(Activity activity)
    {
        // Remove from stack if exists (判断activity是否在栈中，在则弹出)
        if (mStack.contains(activity))
        {
            assert activity != null;

            // New stack to push each Activity.
            Stack<Activity> stack = new Stack<Activity>();
            // Pops into a temporary stack until the target is found, then pushes the rest back so
            // their order is kept. Example: [A,B,C] with C on top, removing B: C moves to temp, B
            // matches and is dropped, C is pushed back, giving [A,C].
            try
            {
                // Push each Activity until pop Activity which should be removed.
                while (mStack.size() != 0)
                {
                    Activity act = mStack.pop();
                    if (act == activity)
                    {
                        break;
                    }
                    stack.push(act);
                }

                // Push back each Activity.
                while (stack.size() != 0)
                {
                    Activity act = stack.pop();
                    mStack.push(act);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /** 关闭堆栈中所有Activity */
    public String exit()
    {
        // Pops every activity, clearing MainActivity's cache before finishing it. The finally
        // block ends the process even if a finish throws.
        String infos = "<";
        try
        {
            while (mStack.size() != 0)
            {
                Activity act = mStack.pop();
                infos += act.getClass().getSimpleName() + "\r\n";
                // MainActivity is matched by simple class name before the cast.
                if (act.getClass().getSimpleName().equals("MainActivity"))
                {
                    ((MainActivity) act).ClearCache();
                }
                act.finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            System.exit(0);
        }

        return infos + ">";
    }

    public void backToMain()
    {
        try
        {
            // Finishes activities above the topmost MainActivity and pushes that one back so it
            // stays tracked. If there is no MainActivity, all activities are finished and the
            // stack ends empty.
            while (mStack.size() != 0)
            {
                Activity act = mStack.pop();
                if (act.getClass().getSimpleName().equals("MainActivity"))
                {
                    mStack.push(act);
                    break;
                }
                act.finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void restart()
    {
        try
        {
            // Same teardown as exit, but without ending the process.
            while (mStack.size() != 0)
            {
                Activity act = mStack.pop();
                if (act.getClass().getSimpleName().equals("MainActivity"))
                {
                    ((MainActivity) act).ClearCache();
                }
                act.finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                    getBaseContext().getPackageName());
            // NEW_TASK is needed because startActivity is called from the Application context, not
            // from an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    public void closeSDK()
    {
        // Walks from the bottom of the stack and clears the cache of the first MainActivity found,
        // without finishing any activity.
        for (Activity act : mStack)
        {
            if (act == null)
            {
                continue;
            }

            if (act.getClass().getSimpleName().equals("MainActivity"))
            {
                ((MainActivity) act).ClearCache();
                break;
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        System.gc();
    }

    public boolean needUpdateEPG()
    {
        return mNeedUpdateEPG;
    }

    public void setUpdateEPG(boolean bUpdate)
    {
        mNeedUpdateEPG = bUpdate;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        m_FileFolder = getFilesDir().getAbsolutePath();
        m_FileFolder += File.separator;

        // DataContainer is built once per process, after the files path is known.
        DataContainer.buildDatContainer(getApplicationContext());
    }

    public static String getAppFilePath()
    {
        return m_FileFolder;
    }

    /**
     * Set true by tapping the local-mode text in TunerActivity and false when TunerActivity
     * resumes or deinits. WelcomeActivity finishes on resume while it is true.
     */
    private boolean m_LocalMode = false;

    public boolean localMode()
    {
        return m_LocalMode;
    }

    public void setLocalMode(boolean enable)
    {
        m_LocalMode = enable;
    }

    public boolean isMainActivityCreated()
    {
        boolean isMainCreated = false;
        String infos = "<";
        // Scans from the top of the stack down and stops at the first MainActivity.
        for (int i = mStack.size() - 1; i >= 0; --i)
        {
            Activity act = mStack.get(i);
            if (act == null)
            {
                continue;
            }
            infos += act.getClass().getSimpleName() + "\r\n";
            if (act.getClass().getSimpleName().equals("MainActivity"))
            {
                isMainCreated = true;
                break;
            }
        }

        return isMainCreated;
    }

    public boolean isMemoryLost()
    {
        // Reports loss whenever no MainActivity is in the tracked stack.
        if (!isMainActivityCreated())
        {
            return true;
        }

        return false;
    }
}
