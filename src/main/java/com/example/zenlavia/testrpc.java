package com.example.zenlavia;

import org.zenlavia.Bundle.bundlerpc.functions.Action1;
import org.zenlavia.Bundle.bundlerpc.functions.Action2;

public interface testrpc {
    public String sayhello();
    public void login(int user_id, Action2<UserBean,Action2<UserBean,String>> callback);
    public void logout(UserBean userBean, logoutcallback _blogoutcallback);


    public void share (String title, Action2<UserBean,String> success, Action1<Throwable> fail);
}
