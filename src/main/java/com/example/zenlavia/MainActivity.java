package com.example.zenlavia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.zenlavia.Bundle.bundlerpc.BundleRPCAgent;
import org.zenlavia.Bundle.bundlerpc.ObjectPool;
import org.zenlavia.Bundle.bundlerpc.functions.Action2;
import org.zenlavia.app.FrameworkFactory;
import org.osgi.framework.BundleContext;

public class MainActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final BundleContext context = FrameworkFactory.getInstance().getFrame()
				.getSystemBundleContext();
		final BundleRPCAgent rpcAgent = new BundleRPCAgent(context);
		testrpc testrpc = null;
		try {
			// syncCall looks up the service under this URI. ProxyApplication registers
			// ProcessorRPC under it during application start.
			testrpc = rpcAgent.syncCall("zenlavia://login",
					testrpc.class);
			//测试异步消息返回，机制，客户端直接传一个回调函数过来，我们去执行它
			testrpc.login(1, new Action2<UserBean, Action2<UserBean, String>>() {
				@Override
				public void call(UserBean userBean, Action2<UserBean,String> replyCallback) {
					System.err.println("userBean : "+userBean.getUserName());
					userBean.setUserName("测试用户");
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The extra key must match the "callback" key that LoginActivity reads.
					intent.putExtra("callback", new ObjectPool(replyCallback));
					// 成功调启页面程序
					MainActivity.this.startActivity(intent);
				}
			});
		} catch (Throwable e1) {
			e1.printStackTrace();
		}

	}
}
