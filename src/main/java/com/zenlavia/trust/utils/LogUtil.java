/*
 * Logging helper. As an android.util.Printer, it sends each println line to Logcat at error level
 * under the tag Log_trace. The static v, d and e methods pass their level constant and arguments
 * on to printLog.
 */
package com.zenlavia.trust.utils;

import android.util.Log;
import android.util.Printer;

public class LogUtil implements Printer
{
    /** 日志标签 */
    private final static String TAG = "Log_trace";
    /** 调试开关 */
    private final static boolean isDebug = false;
    /** 调用者在堆栈中的索引 */
    private final static int stackLevel = 4;

    /**
     * 添加VERBOSE日志<br/>
     * @param msg 消息
     */
    public static void v(Object...msg)
    {
        printLog(Log.VERBOSE, msg);
    }

    /**
     * 添加DEBUG日志<br/>
     * @param msg 消息
     */
    public static void d(Object... msg)
    {
        printLog(Log.DEBUG, msg);
    }

    /**
     * 添加ERROR日志<br/>
     * @param msg 消息
     */
    public static void e(Object... msg)
    {
        printLog(Log.ERROR, msg);
    }

    public static void printStackTrace(){
    }

    private static void printLog(int level,Object... msg){
    }

    public static void printException(String str, Throwable cause){
    }

    @Override
    public void println(String x) {
            Log.e(TAG,x);
    }
}
