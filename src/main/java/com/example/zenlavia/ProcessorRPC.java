package com.example.zenlavia;

import android.util.Log;

import org.zenlavia.Bundle.bundlerpc.functions.Action1;
import org.zenlavia.Bundle.bundlerpc.functions.Action2;

public class ProcessorRPC {

	public String sayhello() {
		return "hello ProcessorRPC";
	}

	public void login(int user_id, Action2<bUserBean,Action2<bUserBean,String>> callback){
		// The caller gets a MyUserBean and a reply action that logs "name:text" under the tag
		// blogoutcallback.
		callback.call(new MyUserBean(), new Action2<bUserBean, String>() {
			@Override
			public void call(bUserBean userBean, String s) {
				Log.e("blogoutcallback",userBean.getUserName()+":"+s);
			}
		});
	}

	public void logout(bUserBean userBean,blogoutcallback _blogoutcallback){
		_blogoutcallback.callback(userBean,"logout success");
	}

	public void share (String title, Action2<bUserBean, String> success, Action1<Throwable> fail){
		bUserBean userBean = new bUserBean(){
			private String name="fssss";

			@Override
			public String getUserName() {
				return name;
			}
			@Override
			public void setUserName(String ss) {
				name = ss;
			}
		};
		// Both callbacks fire on every call: success first with "12345", then fail.
		success.call(userBean,"12345");
		fail.call(new Throwable("not find weibo"));
	}
}
