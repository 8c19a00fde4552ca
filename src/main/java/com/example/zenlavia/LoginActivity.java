/*
 * Shows the main layout, takes the reply callback that MainActivity put in the "callback" extra,
 * and answers it at once with a fixed user bean named demo_user and the text "LoginActivity".
 */
package com.example.zenlavia;

import android.app.Activity;
import android.os.Bundle;

import org.zenlavia.Bundle.bundlerpc.ObjectPool;
import org.zenlavia.Bundle.bundlerpc.functions.Action2;

public class LoginActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This needs the "callback" extra. If the activity starts without it, callback is null and
        // the call below throws.
        ObjectPool<Action2<UserBean,String>> callback = (ObjectPool<Action2<UserBean, String>>) getIntent().getSerializableExtra("callback");
        //测试异步消息返回，机制，客户端直接传一个回调函数过来，我们去执行它
        callback.popObject().call(new UserBean() {
            @Override
            public String getUserName() {
                return "demo_user";
            }

            @Override
            public void setUserName(String ss) {

            }
        },"LoginActivity");
    }
}
