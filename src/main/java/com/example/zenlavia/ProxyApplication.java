package com.example.zenlavia;

import android.app.Application;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;

import org.zenlavia.Bundle.bundlerpc.BundleRPCAgent;
import org.zenlavia.Bundle.bundlerpc.functions.Action1;
import org.zenlavia.Bundle.bundlerpc.functions.Action2;
import org.zenlavia.Bundle.dispatch.DispatchAgent;
import org.zenlavia.Bundle.dispatch.WorkerCallback;
import org.zenlavia.app.FrameworkFactory;
import org.osgi.framework.BundleContext;

public class ProxyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        this.getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getMetrics writes into the DisplayMetrics object that Resources returned, updating it in
        // place.
        display.getMetrics(this.getResources().getDisplayMetrics());

        try {
            // we have to initialize it before we can do anything else.
            FrameworkFactory.getInstance().start(MyApplication.getInstance(this), this);
            final BundleContext context = FrameworkFactory.getInstance()
                    .getFrame().getSystemBundleContext();

            final BundleRPCAgent rpcAgent = new BundleRPCAgent(context);
            // Registration must come before syncCall on the same URI, and MainActivity's syncCall
            // on this URI depends on it being done here.
            rpcAgent.register(context, "zenlavia://login",
                    ProcessorRPC.class);
            testrpc testrpc = rpcAgent.syncCall("zenlavia://login",
                    testrpc.class);
            //测试异步消息返回，机制，客户端直接传一个回调函数过来，我们去执行它
            class LoginCallback implements Action2<UserBean, Action2<UserBean, String>> {
                @Override
                public void call(UserBean userBean, Action2<UserBean,String> replyCallback) {
                    System.err.println("userBean : "+userBean.getUserName());
                    userBean.setUserName("测试用户");
                    replyCallback.call(userBean,"ok");
                }
            }
            //测试异步消息返回，机制，客户端直接传一个回调函数过来，我们去执行它
            testrpc.login(1, new LoginCallback());
            ////////////////测试异步消息返回，机制，客户端直接传一个对象过来，我们去执行它//////////////////
            class MyUserBean implements UserBean{
                @Override
                public String getUserName() {
                    return "sssfsffff";
                }

                @Override
                public void setUserName(String ss) {

                }
            };
            // ProcessorRPC.logout answers at once with the same bean and "logout success".
            testrpc.logout(new MyUserBean(), new logoutcallback() {
                @Override
                public void callback(UserBean userBean, String ss) {
                    System.err.println("登出状态 : "+userBean.getUserName()+" "+ss);
                }
            });
            ////////////////分享逻辑//////////////////
            testrpc.share("分享测试", new Action2<UserBean, String>() {
                @Override
                public void call(UserBean s, String s2) {
                    // Prints the bean's toString, not its name.
                    System.err.println("分享成功 : "+s+" " + s2);
                }
            }, new Action1<Throwable>(){
                @Override
                public void call(Throwable throwable) {
                    System.err.println("分享失败 : "+throwable.getMessage());
                }
            });
            ////////////////消息分发：TestProcessor//////////////////
            final DispatchAgent dispatchAgent = new DispatchAgent(context);
            dispatchAgent.register(context, "zenlavia://test/hello", TestProcessor.class);
            // The query ss=1 travels in the URI while the parameter map is empty, so TestProcessor
            // sees the path /hello and the query ss=1.
            dispatchAgent.call("zenlavia://test/hello?ss=1", new HashMap<String, Object>(), new WorkerCallback() {
                @Override
                public void reply(URI uri, Object... replyObj) {
                    System.err.println("dispatch reply : " + Arrays.toString(replyObj));
                }

                @Override
                public void timeout(URI uri) {
                    System.err.println("dispatch timeout : " + uri);
                }

                @Override
                public void Exception(URI uri, Throwable e) {
                    System.err.println("dispatch failed : " + e);
                }
            }, 5);
        } catch (Exception e) {
            System.err.println("Could not create : " + e);
            e.printStackTrace();
            android.os.Process.myPid();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
