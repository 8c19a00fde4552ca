/*
 * Package-level bUserBean with a fixed name; setUserName changes nothing.
 */
package com.example.zenlavia;

class MyUserBean implements bUserBean {
    @Override
    public String getUserName() {
        return "MyUserBean";
    }

    @Override
    public void setUserName(String ss) {

    }
};
